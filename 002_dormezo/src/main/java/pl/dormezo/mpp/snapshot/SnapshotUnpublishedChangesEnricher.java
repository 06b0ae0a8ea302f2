/*
 * Applies collected unpublished changes to a snapshot import result once the import has finished.
 * enrichResult always marks autocommit as enabled. It then either marks the import PUBLISHED when
 * nothing is left unpublished, or attaches the DOMAIN changes to the domain job result. Finally it
 * lets the result recompute its own status from that state.
 */
package pl.dormezo.mpp.snapshot;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.postimport.ResultEnricher;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;
import pl.dormezo.mpp.utils.Messages;

@Service
class SnapshotUnpublishedChangesEnricher implements ResultEnricher<MultiValueMap<SnapshotElement, UnpublishedChange>> {

    private static final Logger log = LoggerFactory.getLogger(SnapshotUnpublishedChangesEnricher.class);

    @Override
    public void enrichResult(SnapshotImportResult result, MultiValueMap<SnapshotElement, UnpublishedChange> elementsForEnrichment) {
        log.info("Enriching result {} with some changes", result);
        result.setWasAutocommitEnabled(true);

        // Spring's CollectionUtils.isEmpty treats a null map the same as an empty one, so both
        // lead to PUBLISHED. A non-empty map skips this branch even when it holds no DOMAIN entry,
        // and then the status is not set here at all.
        if (CollectionUtils.isEmpty(elementsForEnrichment)) {
            result.setImportStatus(GeneralImportStatus.PUBLISHED);
            log.info("Changes status of result to be PUBLISHED");
        } else {
            processUnpublishedElementsOfDomain(result, elementsForEnrichment);
        }

        // Runs on both branches, after the status or the domain error has been set, so the
        // recomputation sees them.
        result.recalculateStatusAfterPublishing();
        log.info("Enriched status with published information", result);
    }

    private void processUnpublishedElementsOfDomain(SnapshotImportResult result, MultiValueMap<SnapshotElement, UnpublishedChange> unpublishedChangesOfElements) {
        List<UnpublishedChange> unpublishedChangesForDomain = unpublishedChangesOfElements.getOrDefault(SnapshotElement.DOMAIN, Collections.emptyList());
        // computeIfPresent runs the lambda only when the result already holds a non-null DOMAIN
        // job result. The lambda returns the same object, so the entry stays in place. Changes
        // listed under other elements are not attached here.
        result.getJobResults().computeIfPresent(SnapshotElement.DOMAIN, (key, value) -> {
            DomainJobResult jobResult = (DomainJobResult) value;
            if (!unpublishedChangesForDomain.isEmpty()) {
                jobResult.addUnpublishedChanges(unpublishedChangesForDomain);
                jobResult.setError(Messages.message("snapshot.import.domain.cantBePublished"));
            }
            return jobResult;
        });
    }
}
