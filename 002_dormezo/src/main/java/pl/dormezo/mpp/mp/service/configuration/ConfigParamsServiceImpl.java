/*
 * Reads and saves configuration parameters through ConfigParamsDao, converting entities to DTOs
 * with a ConfigParamsConverter. Lookups and getAll run in read-only transactions, and the flag
 * check builds on the area-and-code lookup with the fixed MPP area. saveAll reconciles the full
 * list sent from the UI against every stored row in one transaction: rows missing from the list
 * are deleted, rows with an id are updated in place when changed, and rows without an id are
 * inserted.
 */
package pl.dormezo.mpp.mp.service.configuration;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.ConfigParamsDao;
import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.service.converter.ConfigParamsConverter;

@Service
public class ConfigParamsServiceImpl implements ConfigParamsService {

    /**
     * Splits converted UI rows into new ones, which have no id, and existing ones; saveAll uses
     * this predicate and its negation.
     */
    private static Predicate<ConfigParams> idIsNull = (configParams) -> configParams.getId() == null;
    private static final Logger log = LoggerFactory.getLogger(ConfigParamsServiceImpl.class);
    @Autowired
    private ConfigParamsDao configParamsDao;
    private ConfigParamsConverter converter = new ConfigParamsConverter();

    @Override
    @Transactional(readOnly = true)
    public ConfigParamsDto findByAreaAndParamCode(String area, String paramCode) {
        return converter.toDto(configParamsDao.findByAreaAndParamCode(area, paramCode));
    }

    @Override
    public boolean isGravatarDisplayingActive() {
        return getGlobalBoolean("gravatarsActive");
    }

    /**
     * Only the exact, case-sensitive text "true" enables a flag, so "TRUE", "yes", an empty value
     * or a missing row all give false.
     */
    private boolean getGlobalBoolean(String paramCode) {
        ConfigParamsDto paramValue = findByAreaAndParamCode(MPP_AREA, paramCode);
        // if no config value -> no icons shown
        if (paramValue == null || StringUtils.isEmpty(paramValue.getParamValue())) {
            return false;
        }
        return StringUtils.equals("true", paramValue.getParamValue());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ConfigParamsDto> getAll() {
        return converter.toDto(Lists.<ConfigParams>newArrayList(configParamsDao.findAll()));
    }

    @Override
    @Transactional
    public void saveAll(List<ConfigParamsDto> newListAll, String modificatingUserName) {
        log.debug("entering saveAll method");
        // saving changes from UI:
        List<ConfigParams> models = converter.toModel(newListAll);
        // Snapshot of every stored row keyed by id, taken before any delete; Guava's uniqueIndex
        // throws if two rows share a key.
        ImmutableMap<Integer, ConfigParams> fromBase =
                Maps.uniqueIndex(configParamsDao.findAll(), ConfigParams::getId);

        // first delete deleted in UI
        Set<ConfigParams> deleted = new HashSet<>(fromBase.values());
        // Which stored rows count as still present depends on ConfigParams equality. Example:
        // stored ids 1, 2 and 3 with a UI list holding ids 1 and 3 plus one new row leave only row
        // 2 here.
        deleted.removeAll(models); // deleted - elements that exist in base but not in data sent from UI
        if (!deleted.isEmpty()) {
            log.info("deleting ConfigParams: {}", deleted);
            configParamsDao.delete(deleted);
        }

        Iterable<ConfigParams> added = filter(models, idIsNull);
        Iterable<ConfigParams> existingFromUI = filter(models, idIsNull.negate());

        // modify changed:
        for (ConfigParams c : existingFromUI) {
            modify(c, fromBase, modificatingUserName);
        }

        // now add new ones
        add(added, modificatingUserName);
    }

    private static Iterable<ConfigParams> filter(List<ConfigParams> models, Predicate<ConfigParams> predicate) {
        return models.stream()
                .filter(predicate).collect(Collectors.toList());
    }

    private void add(Iterable<ConfigParams> added, String modificatingUserName) {
        // An empty list makes no save call; otherwise every new row is stamped with the user name
        // and saved in one batch.
        if (added.iterator().hasNext()) {
            for (ConfigParams c : added) {
                c.setModifiedBy(modificatingUserName);
            }
            log.info("adding new ConfigParams: {}", added);
            configParamsDao.save(added);
        }
    }

    private void modify(ConfigParams fromUI, ImmutableMap<Integer, ConfigParams> allFromBase, String modificatingUserName) {
        ConfigParams fromBase = allFromBase.get(fromUI.getId());
        // When the snapshot lacks this id, the UI row itself is saved with a fresh creation date
        // instead of being merged into a stored row.
        if (fromBase == null) { // if it was deleted meanwhile
            log.info("id {} not found in database - it was deleted in meantime. New ConfigParam will be added: {}", fromUI.getId(), fromUI);
            fromUI.setCreatedDate(new Date());
            configParamsDao.save(fromUI);
            return;
        }

        // Only area, code, value and modifier are copied, and only when wasModified reports a
        // difference; the entity loaded in this transaction is changed in place, with no save
        // call.
        if (fromBase.wasModified(fromUI)) {
            log.info("modifying ConfigParam: {}", fromUI);
            fromBase.setModifiedBy(modificatingUserName);
            fromBase.setArea(fromUI.getArea());
            fromBase.setParamCode(fromUI.getParamCode());
            fromBase.setParamValue(fromUI.getParamValue());
        }
    }
}
