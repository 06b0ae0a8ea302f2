/*
 * Runs after a snapshot import to remove elements the import left behind. It asks the cleaning
 * data provider for removal candidates. The global searcher then looks for their usages within the
 * domain profiles chosen for import, and also within matrices when the parameter or function
 * configuration allows it. The search result goes to the cleaner and then into the import result.
 * The cleaner and the enricher share that one search result, and they run in that order, so the
 * report matches what was marked for deletion.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.PostImportProcessor;

@Service
class CommonPostImportProcessor implements PostImportProcessor {

    private static final Logger log = LoggerFactory.getLogger(CommonPostImportProcessor.class);
    private final CleaningDataProvider dataProvider;
    private final SnapshotGlobalSearcher snapshotGlobalSearcher;
    private final SnapshotCleaner snapshotCleaner;
    private final SearchElementsResultEnricher searchElementsResultEnricher;

    @Autowired
    CommonPostImportProcessor(CleaningDataProvider dataProvider, SnapshotGlobalSearcher snapshotGlobalSearcher, SnapshotCleaner snapshotCleaner, SearchElementsResultEnricher searchElementsResultEnricher) {
        this.dataProvider = dataProvider;
        this.snapshotGlobalSearcher = snapshotGlobalSearcher;
        this.snapshotCleaner = snapshotCleaner;
        this.searchElementsResultEnricher = searchElementsResultEnricher;
    }

    @Override
    public void afterImport(ImportConfiguration configuration, SnapshotImportResult snapshotImportResult) throws ExecutionException, InterruptedException {
        List<Parameterisable> elementsForRemoval = dataProvider.findElementsForRemoval(configuration, snapshotImportResult);
        // An empty or null candidate list ends the step early: no search runs and the import
        // result is left untouched.
        if (CollectionUtils.isEmpty(elementsForRemoval)) return;
        final Set<String> profilesToImport = getProfiles(configuration);
        final boolean canSearchWithinMatrix = canSearchWithinMatrix(configuration);

        SnapshotSearchResult verify = snapshotGlobalSearcher.searchUsagesOf(elementsForRemoval, profilesToImport, canSearchWithinMatrix);
        snapshotCleaner.deleteElements(verify);
        searchElementsResultEnricher.enrichResult(snapshotImportResult, verify);
    }

    private Set<String> getProfiles(ImportConfiguration configuration) {
        // With no domain configuration the profile set is empty rather than null.
        return configuration.findConfigurationFor(SnapshotElement.DOMAIN).map(FilterUtils::getProfiles).orElse(Collections.emptySet());
    }

    private boolean canSearchWithinMatrix(ImportConfiguration configuration) {
        // Matrix search is on if either element type asks for it; a missing configuration counts
        // as false.
        return canSearchWithinMatrixForElement(configuration, SnapshotElement.PARAM) || canSearchWithinMatrixForElement(configuration, SnapshotElement.FUNCTION);
    }

    private boolean canSearchWithinMatrixForElement(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element).map(FilterUtils::isSearchWithinMatrix).orElse(false);
    }

}
