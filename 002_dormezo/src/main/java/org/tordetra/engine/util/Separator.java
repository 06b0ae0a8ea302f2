/*
 * Supplies the line separator that reports join lines with, read once from System.lineSeparator
 * when the enum is initialised.
 */
package org.tordetra.engine.util;

/**
 * Separators used when reports and dumps are put together line by line.
 */
public enum Separator {

    /**
     * The platform line separator.
     */
    DEFAULT(System.lineSeparator());

    private final String value;

    Separator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
