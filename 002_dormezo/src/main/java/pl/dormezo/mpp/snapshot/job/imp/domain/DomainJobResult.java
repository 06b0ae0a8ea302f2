/*
 * Collects domain import results keyed by string, plus a list of unpublished changes. Counters are
 * derived from the stored results on every call rather than kept as fields. Single results cannot
 * be added; whole maps are merged through addToImportResultsToProfiles. Skipped and deleted counts
 * are always absent.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import static pl.dormezo.mpp.imports.GeneralImportStatus.OK;
import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DomainJobResult extends ImportJobResult<DomainImportResult> {
    /**
     * Keyed by string; a later putAll with the same key replaces the earlier result.
     */
    private Map<String, DomainImportResult> profileImportResults = new HashMap<>();
    private List<UnpublishedChange> unPublishDomainElements = new ArrayList<>();
    /**
     * Starts with status OK, no message and an empty map.
     */
    public DomainJobResult() {
        this(OK, null, new HashMap<>());
    }
    public DomainJobResult(GeneralImportStatus jobStatus, String message) {
        super(DOMAIN, jobStatus, message);
    }

    /**
     * Stores the caller's map itself, so later merges write into that map.
     */
    public DomainJobResult(GeneralImportStatus jobStatus, String message, Map<String, DomainImportResult> profileImportResults) {
        super(DOMAIN, jobStatus, message);
        this.profileImportResults = profileImportResults;
    }


    public Map<String, DomainImportResult> getProfileImportResults() {
        return profileImportResults;
    }


    public void addToImportResultsToProfiles(Map<String, DomainImportResult> results) {
        profileImportResults.putAll(results);
    }

    @Override
    public int getImportCounter() {
        // Sums the import counters of all stored results; an empty map gives 0.
        return profileImportResults.values().stream().mapToInt(DomainImportResult::getImportCounter).sum();
    }

    @Override
    public int getInvalidCounter() {
        return countValidationErrors();
    }

    /**
     * Only results that are not OK and have a validation result count. Example: an OK result with
     * 3 messages is ignored, and a failed one with 2 messages gives 2.
     */
    private int countValidationErrors() {
        return profileImportResults.values().stream()
                .filter(result -> result.getImportStatus() != OK && result.getValidationResult() != null)
                .mapToInt(result -> result.getValidationResult().getValidationErrorMessages().size())
                .sum();
    }

    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.empty();
    }

    @Override
    public Collection<DomainImportResult> getResults() {
        // Returns the map's live values view.
        return profileImportResults.values();
    }

    @Override
    public void addImportResult(DomainImportResult importResult) {
        // Results must go through addToImportResultsToProfiles because each one needs its key.
        throw new UnsupportedOperationException("Domain import doesn't support method addImportResult");
    }

    /**
     * Appends in the given collection's iteration order; duplicates are kept.
     */
    public void addUnpublishedChanges(Collection<UnpublishedChange> unpublishedChanges) {
        unPublishDomainElements.addAll(unpublishedChanges);
    }

    @Override
    public Collection<UnpublishedChange> getUnpublishedChanges() {
        return unPublishDomainElements;
    }

    @Override
    public OptionalInt getDeletedCounter() {
        return OptionalInt.empty();
    }
}
