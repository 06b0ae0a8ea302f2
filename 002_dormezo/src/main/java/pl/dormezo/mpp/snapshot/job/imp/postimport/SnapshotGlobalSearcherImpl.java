/*
 * Finds where elements slated for removal are still used by running a global search over them and
 * passing the hits to the results analyzer. searchUsagesOf first builds a search configuration
 * from the elements' codes, the current work session and per-category filters. It then runs the
 * search with a new collecting listener and blocks until the search completes. Finally it hands
 * the collected entries, with the original elements, to GlobalSearchResultsAnalyzer.verify. The
 * three injected collaborators are the only shared state, and each call builds its own
 * configuration and listener.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.search.global.GlobalSearcher;
import pl.dormezo.mpp.mp.search.global.configuration.FullGlobalSearchConfigurationFactory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElementFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.configuration.ProfileFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class SnapshotGlobalSearcherImpl implements SnapshotGlobalSearcher {

    private final GlobalSearcher globalSearcher;
    private final GlobalSearchResultsAnalyzer searchResultsAnalyzer;
    private final WorkSessionService workSessionService;

    @Autowired
    SnapshotGlobalSearcherImpl(GlobalSearcher globalSearcher,
                               GlobalSearchResultsAnalyzer searchResultsAnalyzer,
                               WorkSessionService workSessionService) {
        this.globalSearcher = globalSearcher;
        this.searchResultsAnalyzer = searchResultsAnalyzer;
        this.workSessionService = workSessionService;
    }

    /**
     * The configuration is fully built before the search starts, and the analyzer receives every
     * collected entry; ExecutionException and InterruptedException from the search are not caught
     * here and reach the caller unchanged.
     */
    @Override
    public SnapshotSearchResult searchUsagesOf(List<Parameterisable> elementsForRemoval,
                                               Set<String> profiles,
                                               boolean canSearchWithinMatrix) throws ExecutionException, InterruptedException {

        List<GlobalSearchEntry> foundEntries = searchForDependentEntries(elementsForRemoval, profiles, canSearchWithinMatrix);

        return searchResultsAnalyzer.verify(elementsForRemoval, foundEntries);
    }

    private List<GlobalSearchEntry> searchForDependentEntries(List<Parameterisable> elementsForRemoval, Set<String> profiles, boolean canSearchWithinMatrix) throws ExecutionException, InterruptedException {
        GlobalSearchConfiguration searchConfig = buildGlobalConfigSearch(elementsForRemoval, profiles, canSearchWithinMatrix);

        // A new listener per call keeps entries from separate searches apart, since a listener
        // accumulates every entry it is given.
        SnapshotImportGlobalSearcherListener listener = new SnapshotImportGlobalSearcherListener();

        searchWith(searchConfig, listener);

        return listener.getFoundEntries();
    }

    private void searchWith(GlobalSearchConfiguration searchConfig,
                            SnapshotImportGlobalSearcherListener listener) throws ExecutionException, InterruptedException {
        // RandomUtils.nextInt() returns a non-negative int below Integer.MAX_VALUE, used as the
        // job id passed with this search.
        int globalSearchID = RandomUtils.nextInt();
        // get() blocks until the search finishes, so the listener holds its complete results when
        // searchForDependentEntries reads them; a failure inside the search surfaces as
        // ExecutionException, and interruption while waiting as InterruptedException.
        globalSearcher.search(globalSearchID, searchConfig, listener).get();
    }

    private GlobalSearchConfiguration buildGlobalConfigSearch(Collection<Parameterisable> elementsForRemoval,
                                                              Set<String> profiles,
                                                              boolean canSearchWithinMatrix) {

        // The work session is read at the moment the configuration is built and is handed to the
        // full configuration factory.
        WorkSession currentWorkSession = workSessionService.getWorkSession(false);
        // The base configuration takes the set of element codes, so two elements sharing a code
        // contribute it once.
        GlobalSearchConfiguration searchConfig = FullGlobalSearchConfigurationFactory.buildFullConfig(getCodes(elementsForRemoval), canSearchWithinMatrix, currentWorkSession);

        // Each category gets only the elements of its own type: for [FunctionDto F1, ParameterDto
        // P1], FUNCTION gets {F1} and PARAMETER gets {P1}, while both codes are already in the
        // base configuration. Elements of neither type take part only through their codes.
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.FUNCTION, parameterisable -> parameterisable instanceof FunctionDto);
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.PARAMETER, parameterisable -> parameterisable instanceof ParameterDto);
        // The DOMAIN category is narrowed to the given profiles, wrapped in a profile filter item
        // inside its own container.
        searchConfig.addExtraFilterToConfiguration(GlobalSearchCategory.DOMAIN, buildDomainConfig(profiles));

        return searchConfig;
    }

    private BasicConfigurationContainer<GlobalSearchCategory> buildDomainConfig(Set<String> profiles) {
        BasicConfigurationContainer<GlobalSearchCategory> domainConfig = new BasicConfigurationContainer<>();
        domainConfig.addSingleConfigurationItem(new ProfileFilterConfigurationItem(profiles));

        return domainConfig;

    }

    /**
     * Wraps the type-matching subset in an element filter item inside a fresh container and
     * registers it for the category; an empty subset still produces a filter, holding an empty
     * set.
     */
    private void buildConfigFor(GlobalSearchConfiguration searchConfig,
                                Collection<Parameterisable> elementsForRemoval,
                                GlobalSearchCategory category,
                                Predicate<Parameterisable> properType) {
        BasicConfigurationContainer<GlobalSearchCategory> basicConfig = new BasicConfigurationContainer<>();
        basicConfig.addSingleConfigurationItem(new GlobalSearchElementFilterConfigurationItem(getElements(elementsForRemoval, properType)));
        searchConfig.addExtraFilterToConfiguration(category, basicConfig);
    }

    /**
     * Collecting into a Set drops any element equal to one already collected.
     */
    private Set<Parameterisable> getElements(Collection<Parameterisable> elementsForRemoval, Predicate<Parameterisable> properType) {
        return elementsForRemoval.stream().filter(properType).collect(Collectors.toSet());
    }

    private Set<String> getCodes(Collection<Parameterisable> elementsForRemoval) {
        return elementsForRemoval.stream()
                .map(Parameterisable::getCode)
                .collect(Collectors.toSet());
    }
}
