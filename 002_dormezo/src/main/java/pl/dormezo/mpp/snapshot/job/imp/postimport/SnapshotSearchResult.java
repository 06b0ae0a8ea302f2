/*
 * Holds the outcome of a usage search: the system elements to be removed for each snapshot
 * element, and the elements that cannot be removed, each with one message. Both maps are created
 * empty with the object and are filled only through its package-level add methods.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class SnapshotSearchResult {

    private final MultiValueMap<SnapshotElement,  Parameterisable> elementsToBeRemoved = new LinkedMultiValueMap<>();
    private final Map<Parameterisable, String> elementsThatCantBeRemovedWithMessages = new HashMap<>();

    List<Parameterisable> getElementsToBeRemovedFor(SnapshotElement element) {
        // A snapshot element with nothing recorded yields an immutable empty list, never null.
        return elementsToBeRemoved.getOrDefault(element, Collections.emptyList());
    }

    void addElementToBeRemovedFor(SnapshotElement element, Parameterisable elementToBeRemoved) {
        elementsToBeRemoved.add(element, elementToBeRemoved);
    }

    void addDependedElementsMessages(Parameterisable elementIdentifier, String message) {
        // putIfAbsent keeps the first message recorded for an element; later messages for the same
        // element are dropped.
        elementsThatCantBeRemovedWithMessages.putIfAbsent(elementIdentifier, message);
    }

    /**
     * True as soon as at least one element has a message recorded.
     */
    boolean wasSomethingDepended() {
        return !elementsThatCantBeRemovedWithMessages.isEmpty();
    }
}
