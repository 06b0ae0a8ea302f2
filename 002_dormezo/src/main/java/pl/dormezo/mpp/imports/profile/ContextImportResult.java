/*
 * Holds the outcome of importing the context part of one profile: an import status, the profile
 * code and an optional message. getInvalidCounter turns the status into a 0-or-1 failure count,
 * which a parent result can add to its own totals.
 */
package pl.dormezo.mpp.imports.profile;

import java.util.Objects;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

public class ContextImportResult extends ImportResult {

    private String profileCode;

    public ContextImportResult(GeneralImportStatus importStatus, String profileCode) {
        this(importStatus, profileCode, null);
    }

    public ContextImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
    }

    public String getProfileCode() {
        return this.profileCode;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to this one,
     * then checks inherited state before message and code.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                ContextImportResult that = (ContextImportResult)o;
                return Objects.equals(this.message, that.message) && Objects.equals(this.profileCode, that.profileCode);
            }
        } else {
            return false;
        }
    }

    /**
     * Hashes the same fields that equals compares, so equal results land in the same bucket.
     */
    public int hashCode() {
        return Objects.hash(new Object[]{super.hashCode(), this.message, this.profileCode});
    }

    public String toString() {
        return "ContextImportResult{message='" + this.message + '\'' + ", profileCode='" + this.profileCode + '\'' + ", importStatus=" + this.importStatus + '}';
    }

    /**
     * Counts as one failure for any status other than OK or SKIP; for example, ERROR gives 1 while
     * SKIP gives 0.
     */
    public int getInvalidCounter() {
        return this.importStatus != GeneralImportStatus.OK && this.importStatus != GeneralImportStatus.SKIP ? 1 : 0;
    }

}
