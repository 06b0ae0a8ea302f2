/*
 * Builds a level code that stays distinct when an input and an output parameter share a name, by
 * appending a slash and a localized input or output abbreviation taken from Messages.
 */
package pl.dormezo.mpp.util.ui.parameter.slave;

import pl.dormezo.mpp.ui.Messages;

/**
 * Klasa pomocnicza do obs≈Çugi problemu istnienia dwu parametrow o tej samej nazwie na wejsciu i wyjsciu.
 */
public class ParameterLevelsUtil {

    private static final String SEPARATOR = "/%s";
    /**
     * Both abbreviations are resolved once, at class initialization.
     */
    private static final String IN_TYPE = Messages.message("parametrization.parameters.inputLevel_Abbreviation");
    private static final String OUT_TYPE = Messages.message("parametrization.parameters.outputLevel_Abbreviation");

    /**
     * Throws, so the utility cannot be instantiated even through reflection.
     */
    private ParameterLevelsUtil() {
        throw new IllegalStateException();
    }

    /**
     * Example: code "rate" with isInputLevel true yields "rate/" plus the input abbreviation; a
     * null code becomes "null/..." through string concatenation.
     */
    public static String getUniqueLevelCode(String code, boolean isInputLevel) {
        return code + getSuffix(isInputLevel);
    }

    private static String getSuffix(boolean inputLevel) {
        return inputLevel ? getInputSuffix() : getOutputSuffix();
    }

    private static String getOutputSuffix() {
        return String.format(SEPARATOR, OUT_TYPE);
    }

    private static String getInputSuffix() {
        return String.format(SEPARATOR, IN_TYPE);
    }
}
