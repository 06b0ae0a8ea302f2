/*
 * Marks for deletion the functions and parameters that a snapshot search result lists as
 * removable. Function ids go to the function manager as one list, and parameter ids go one at a
 * time to the parameter manager.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Service
public class DefaultSnapshotCleaner implements SnapshotCleaner {

    private final FunctionManager functionManager;
    private final ParameterManager parameterManager;

    public DefaultSnapshotCleaner(FunctionManager functionManager, ParameterManager parameterManager) {
        this.functionManager = functionManager;
        this.parameterManager = parameterManager;
    }

    @Override
    public void deleteElements(SnapshotSearchResult elementsToBeRemoved) {
        functionManager.markFunctionsToDelete(getElementsIds(elementsToBeRemoved, SnapshotElement.FUNCTION));
        getElementsIds(elementsToBeRemoved, SnapshotElement.PARAM).forEach(parameterManager::markParameterToDelete);
    }

    private List<Integer> getElementsIds(SnapshotSearchResult elementsToBeRemoved, SnapshotElement element) {
        // Collects the ids of the elements the search result files under the given type.
        return elementsToBeRemoved.getElementsToBeRemovedFor(element).stream().map(Parameterisable::getId).collect(Collectors.toList());
    }
}
