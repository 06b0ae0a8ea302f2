package pl.dormezo.mpp.mp.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.Parameter;

/**
 * Copies one Parameter's state onto another in place, including its level and category
 * collections.
 */
@Component
public class ParameterSynchronizer {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Copies the state of {@code next} into {@code curr}.
     *
     * @param curr - parameter to update
     * @param next - parameter providing the new state
     */
    public void sync(Parameter curr, Parameter next) {
        log.debug("enter sync");

        // Both states are logged before any setter runs, so the debug output shows curr as it was
        // before the sync.
        print("curr", curr);
        print("next", next);

        curr.setName(next.getName());
        curr.setLabel(next.getLabel());
        curr.setDescription(next.getDescription());

        curr.setSort(next.getSort());
        curr.setNullable(next.isNullable());
        curr.setCacheable(next.isCacheable());
        curr.setArchive(next.isArchive());
        curr.setLastUpdate(next.getLastUpdate());
        curr.setDigest(next.getDigest());
        curr.setSlave(next.isSlave());
        curr.setMasterName(next.getMasterName());
        curr.setDistinct(next.isDistinct());

        curr.setExternalSource(next.isExternalSource());
        curr.setExternalInMemQuery(next.getExternalInMemQuery());
        curr.setExternalNonMemQuery(next.getExternalNonMemQuery());
        curr.setExternalDataSource(next.getExternalDataSource());

        curr.setAutoRefresh(next.isAutoRefresh());
        curr.setAutoRefreshPeriod(next.getAutoRefreshPeriod());

        // Each collection on curr is emptied and then refilled from next through curr's add
        // methods, so an empty collection on next leaves curr's collection empty too.
        curr.getInputParameterLevels().clear();
        for (InputLevel level : next.getInputParameterLevels()) {
            curr.addInputLevel(level);
        }
        curr.getOutputParameterLevels().clear();
        for (OutputLevel level : next.getOutputParameterLevels()) {
            curr.addOutputLevel(level);
        }

        curr.getCategories().clear();
        for (Category cat : next.getCategories()) {
            curr.addCategory(cat);
        }
    }

    /**
     * The levels are fetched even when debug logging is off, because arguments are evaluated
     * before log.debug runs; a null parameter throws NullPointerException.
     */
    private void print(String message, Parameter p) {
        log.debug("{}: \n{}{}", message, p, p.getAllParameterLevels());
    }
}
