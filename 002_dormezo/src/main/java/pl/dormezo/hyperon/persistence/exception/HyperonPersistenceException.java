/*
 * Persistence error thrown here by BundleDef.getTupleDef and GmoSandboxService.getDefinition,
 * neither of which declares it, so it is unchecked; both constructors pass straight to
 * HyperonRuntimeException.
 */
package pl.dormezo.hyperon.persistence.exception;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Failure of the context model persistence: a profile without a stored model, a definition text
 * that does not parse, a table name that is not allowed.
 */
public class HyperonPersistenceException extends HyperonRuntimeException {

    private static final long serialVersionUID = 1L;

    public HyperonPersistenceException(String message) {
        super(message);
    }

    public HyperonPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
