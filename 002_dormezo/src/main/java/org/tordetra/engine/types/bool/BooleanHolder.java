/*
 * Holder of a Boolean that overrides only getBoolean, so every numeric or date getter throws
 * GettingWrongTypeException, while getString gives "true" or "false".
 */
package org.tordetra.engine.types.bool;

import org.tordetra.engine.core.type.ValueHolder;

/**
 * Holds a boolean.
 */
public class BooleanHolder extends ValueHolder {

    private final Boolean value;

    public BooleanHolder(Boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public Boolean getBoolean() {
        return value;
    }
}
