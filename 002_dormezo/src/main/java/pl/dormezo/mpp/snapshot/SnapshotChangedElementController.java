/*
 * Change controller passed to work-session publishing. When asked to decide, it records one
 * unpublished change for each domain object among the elements to be rebased. Each change carries
 * a localized message built from that element's details. The facade reads the collected map after
 * publishing.
 */
package pl.dormezo.mpp.snapshot;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;
import pl.dormezo.mpp.utils.Messages;

public class SnapshotChangedElementController implements ChangedElementController {

    /**
     * Insertion-ordered, allows several changes per element, and only the DOMAIN key is ever
     * filled. Entries build up across calls and are never cleared.
     */
    private MultiValueMap<SnapshotElement, UnpublishedChange> unpublishedChangesOfElements = new LinkedMultiValueMap<>();

    /**
     * The handler is ignored.
     */
    @Override
    public void setHandler(ProcessHandler handler) {

    }

    /**
     * Only toRebaseElements is inspected; changedElements is not used.
     */
    @Override
    public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                              Collection<WorkSessionChangedElementDto> toRebaseElements) {
        List<WorkSessionChangedElementDto> domainObjects = getConflictedDomainElements(toRebaseElements);
        if (domainObjects.isEmpty()) {
            return;
        }
        for (WorkSessionChangedElementDto dto : domainObjects) {
            unpublishedChangesOfElements.add(SnapshotElement.DOMAIN,
                    new UnpublishedChange(dto.getCode(), buildErrorMessage(dto)));
        }
    }

    private List<WorkSessionChangedElementDto> getConflictedDomainElements(
            Collection<WorkSessionChangedElementDto> toRebaseElements
    ) {
        return toRebaseElements.stream()
                .filter(el -> MpElementType.DOMAIN_OBJECT == el.getElementType())
                .collect(Collectors.toList());
    }

    private String buildErrorMessage(WorkSessionChangedElementDto changedElement) {
        // StringUtils.isEmpty is true for null or "", which selects the message without a region
        // version. Otherwise the region version is passed as the first argument.
        if (StringUtils.isEmpty(changedElement.getRegionVersion())) {
            return Messages.message("snapshot.import.domain.cantBePublished.details",
                    changedElement.getModifiedBy(),
                    changedElement.getOperationDate(),
                    changedElement.getOperation());
        }
        return Messages.message("snapshot.import.domain.cantBePublished.details.regionVersion",
                changedElement.getRegionVersion(),
                changedElement.getModifiedBy(),
                changedElement.getOperationDate(),
                changedElement.getOperation());
    }

    /**
     * Always asks for details, which the messages above depend on.
     */
    @Override
    public boolean needDetails() {
        return true;
    }

    @Override
    public void refresh() {
        //not implemented yet
    }

    public MultiValueMap<SnapshotElement, UnpublishedChange> getUnpublishedChangesOfElements() {
        return unpublishedChangesOfElements;
    }
}
