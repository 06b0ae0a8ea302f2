/*
 * Reports the marking of one parameter for deletion as a parameter result whose action is REMOVAL
 * and whose path is the parameter code.
 */
package pl.dormezo.mpp.imports.parameter;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;

/**
 * Result of marking one parameter to delete. It is a parameter result with the REMOVAL action, its
 * path being the parameter code.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ParameterRemovalResult extends ParameterImportResult {

    public ParameterRemovalResult(GeneralImportStatus status, ParameterIdentifier parameterIdentifier) {
        this(status, parameterIdentifier, null);
    }

    public ParameterRemovalResult(GeneralImportStatus status, ParameterIdentifier parameterIdentifier, String message) {
        // The identifier must not be null, because its parameter code is read here to fill the
        // path.
        super(status, parameterIdentifier, message, parameterIdentifier.getParameterCode(), ImportAction.REMOVAL);
    }

    /**
     * Exposes the inherited import status under the name getStatus.
     */
    public GeneralImportStatus getStatus() {
        return importStatus;
    }
}
