/*
 * Records the outcome of importing or removing one function as an import result carrying its
 * action and identifier, plus a source path that is set after construction. Callers build the
 * result, optionally chain withPath, and then read the function, profile, region and version
 * codes. Those codes are read through from the identifier on every call rather than stored a
 * second time.
 */
package pl.dormezo.mpp.imports.function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;

/**
 * Result of importing or removing one function. The identifier tells which function (and, for a
 * regional one, its profile, region and version); the path tells where it came from (a snapshot
 * file or the function code).
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FunctionImportResult extends ImportResult {

    private final ImportAction action;
    private final FunctionIdentifier functionIdentifier;
    /**
     * Not final and not set by either constructor, so it stays null until withPath is called.
     */
    private String path;

    public FunctionImportResult(GeneralImportStatus importStatus, ImportAction action, FunctionIdentifier functionIdentifier) {
        // The short constructor passes a null message.
        this(importStatus, action, functionIdentifier, null);
    }

    public FunctionImportResult(GeneralImportStatus importStatus, ImportAction action, FunctionIdentifier functionIdentifier,
                                String message) {
        super(importStatus);
        this.action = action;
        this.functionIdentifier = functionIdentifier;
        setMessage(message);
    }

    /**
     * Returns this same object, so the path can be attached in the expression that builds the
     * result.
     */
    public FunctionImportResult withPath(String path) {
        this.path = path;
        return this;
    }

    public String getFunctionCode() {
        return functionIdentifier.getFunctionCode();
    }

    /**
     * Null for a global function.
     */
    public String getProfileCode() {
        return functionIdentifier.getProfileCode();
    }

    public String getRegionCode() {
        return functionIdentifier.getRegionCode();
    }

    public String getVersion() {
        return functionIdentifier.getVersion();
    }
}
