/*
 * Records the outcome of one parameter import or removal. After construction, withPath and
 * withEntriesImportResult attach the source and the result of the entries import. getErrorMessages
 * then joins the parameter's own messages with those of its entries into one text. The code
 * getters read through to the identifier.
 */
package pl.dormezo.mpp.imports.parameter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;

/**
 * Result of importing or removing one parameter, with the result of importing its entries when
 * there was one.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ParameterImportResult extends ImportResult {

    private final ParameterIdentifier parameterIdentifier;
    private final ImportAction action;
    private String path;
    /**
     * Null until withEntriesImportResult gets a non-null result; getErrorMessages appends its
     * messages only when it is set.
     */
    private ParameterEntryImportResult entriesImportResult;

    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier parameterIdentifier) {
        this(importStatus, parameterIdentifier, null);
    }

    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier parameterIdentifier, String message) {
        // Without an explicit action the result counts as an IMPORT and has no path.
        this(importStatus, parameterIdentifier, message, null, ImportAction.IMPORT);
    }

    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier parameterIdentifier, String message,
                                 String path, ImportAction action) {
        super(importStatus);
        this.parameterIdentifier = parameterIdentifier;
        this.path = path;
        this.action = action;
        setMessage(message);
    }

    /**
     * Keeps the entries result; a WARNING or ERROR of the entries import makes the parameter
     * result at least as bad (see {@link ImportResult#setImportStatus(GeneralImportStatus)}).
     */
    public ParameterImportResult withEntriesImportResult(ParameterEntryImportResult entriesImportResult) {
        this.entriesImportResult = entriesImportResult;
        // A null entries result is still stored, replacing any earlier one, but leaves the status
        // as it is.
        if (entriesImportResult != null) {
            setImportStatus(entriesImportResult.getStatus());
        }
        return this;
    }

    public ParameterImportResult withPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * The parameter's own messages, then the entries' general message and row errors, each followed
     * by the separator; empty when there are none.
     */
    public String getErrorMessages(String separator) {
        StringBuilder sb = new StringBuilder();
        // Every message is followed by the separator, the last one included: messages a and b with
        // "; " give "a; b; ".
        for (String msg : message) {
            sb.append(msg).append(separator);
        }
        // The entries' text follows the parameter's own messages and ends with the separator in
        // the same way.
        if (entriesImportResult != null) {
            sb.append(entriesImportResult.getErrorMessages(separator));
        }
        return sb.toString();
    }

    public String getParameterCode() {
        return parameterIdentifier.getParameterCode();
    }

    /**
     * Null for a global parameter.
     */
    public String getProfileCode() {
        return parameterIdentifier.getProfileCode();
    }

    public String getRegionCode() {
        return parameterIdentifier.getRegionCode();
    }

    public String getVersion() {
        return parameterIdentifier.getVersion();
    }
}
