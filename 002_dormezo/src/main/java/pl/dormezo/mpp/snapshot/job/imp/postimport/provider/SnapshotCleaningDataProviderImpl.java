/*
 * Combines the function and parameter cleaning providers into one CleaningDataProvider. Because it
 * is primary, it is the bean injected wherever a CleaningDataProvider is requested without a
 * qualifier. Each call asks both delegates with the same configuration and import result and
 * concatenates their answers.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.postimport.CleaningDataProvider;

@Primary
@Service
class SnapshotCleaningDataProviderImpl implements CleaningDataProvider {

    private final CleaningDataProvider functionRemovableDataProvider;
    private final CleaningDataProvider parameterRemovableDataProvider;

    @Autowired
    SnapshotCleaningDataProviderImpl(@Qualifier("functionDataProvider") CleaningDataProvider functionRemovableDataProvider,
                                     @Qualifier("parameterDataProvider") CleaningDataProvider parameterRemovableDataProvider) {
        this.functionRemovableDataProvider = functionRemovableDataProvider;
        this.parameterRemovableDataProvider = parameterRemovableDataProvider;
    }

    @Override
    public List<Parameterisable> findElementsForRemoval(ImportConfiguration importConfiguration,
                                                        SnapshotImportResult snapshotImportResult) {
        List<Parameterisable> elementsForRemoval = new ArrayList<>();
        // Functions come first, then parameters. Duplicates are not removed, and a delegate whose
        // removal flag is off contributes nothing.
        elementsForRemoval.addAll(functionRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        elementsForRemoval.addAll(parameterRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        return elementsForRemoval;
    }
}
