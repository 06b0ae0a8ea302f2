/*
 * Aggregates the outcome of importing one profile: its own status and action, plus nested region
 * results and an optional context result. Skipped and invalid counts are kept as running totals,
 * updated as the constructor runs and as children are attached, instead of being recomputed on
 * read. The profile's own status counts once at construction, each added region adds its counters,
 * and the context result's status is added or taken back whenever it is set or replaced.
 */
package pl.dormezo.mpp.imports.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProfileImportResult extends ImportResult {

    private String profileCode;
    private Action action;
    @NotNull
    private Collection<RegionImportResult> regionImportResults = new ArrayList();
    private ContextImportResult contextImportResult;
    /**
     * Running totals that include this result's own status; for example, an ERROR profile with one
     * SKIP region yields invalid 1 and skipped 1.
     */
    private int invalidCounter;
    private int skippedCounter;



    public ProfileImportResult(GeneralImportStatus importStatus, String profileCode) {
        this(importStatus, profileCode, null);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        this(importStatus, null, profileCode, message);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, Action action, String profileCode) {
        this(importStatus, action, profileCode, null);
    }

    /**
     * The profile's own status is counted once here; importCounter is left to the superclass.
     */
    public ProfileImportResult(GeneralImportStatus importStatus, Action action, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
        this.action = action;
        this.updateSkippedAndInvalidCounters(importStatus, 1);
    }

    /**
     * Appends each region and adds its import, invalid and skipped counts; calling this twice with
     * the same regions counts them twice.
     */
    public void addRegionImportResults(Collection<RegionImportResult> regionImportResults) {
        if (regionImportResults != null) {
            Iterator iterator = regionImportResults.iterator();

            while(iterator.hasNext()) {
                RegionImportResult regionImportResult = (RegionImportResult)iterator.next();
                this.regionImportResults.add(regionImportResult);
                this.importCounter += regionImportResult.getImportCounter();
                this.invalidCounter += regionImportResult.getInvalidCounter();
                this.skippedCounter += regionImportResult.getSkippedCounter();
            }

        }
    }

    /**
     * Replacing an earlier context first subtracts its status and import count, so totals stay
     * right: setting a SKIP context and then an OK one leaves skippedCounter where it started.
     */
    public void setContextImportResult(ContextImportResult contextImportResult) {
        if (this.contextImportResult != null) {
            this.updateSkippedAndInvalidCounters(this.contextImportResult.getImportStatus(), -1);
            this.importCounter -= this.contextImportResult.getImportCounter();
        }

        this.contextImportResult = contextImportResult;
        if (contextImportResult != null) {
            this.importCounter += contextImportResult.getImportCounter();
            this.updateSkippedAndInvalidCounters(contextImportResult.getImportStatus(), 1);
        }

    }

    /**
     * SKIP adjusts skipped, OK adjusts nothing, and any other status adjusts invalid; a count of
     * -1 reverses an earlier +1.
     */
    private void updateSkippedAndInvalidCounters(GeneralImportStatus importStatus, int importCount) {
        if (importStatus == GeneralImportStatus.SKIP) {
            this.skippedCounter += importCount;
        } else if (importStatus != GeneralImportStatus.OK) {
            this.invalidCounter += importCount;
        }

    }

    public String getProfileCode() {
        return this.profileCode;
    }

    public Action getAction() {
        return this.action;
    }

    public Collection<RegionImportResult> getRegionImportResults() {
        return this.regionImportResults;
    }

    public ContextImportResult getContextImportResult() {
        return this.contextImportResult;
    }

    public int getInvalidCounter() {
        return this.invalidCounter;
    }

    public int getSkippedCounter() {
        return this.skippedCounter;
    }

    public static enum Action {
        CREATED,
        UPDATED;

        private Action() {
        }
    }

}
