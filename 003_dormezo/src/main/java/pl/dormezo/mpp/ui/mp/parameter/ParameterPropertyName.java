/*
 * String constants for parameter property ids; the listing filter uses the date, operator and
 * codes entries.
 */
package pl.dormezo.mpp.ui.mp.parameter;

// TODO dla funkcji ParFunPropertyName i wspolne uzyc...
public class ParameterPropertyName {

    public static final String ID = "id";
    public static final String CODE = "code";
    public static final String INPUT_LEVELS = "inputLevels";
    /**
     * The tags constant maps to the categories property.
     */
    public static final String TAGS = "categories";
    public static final String LAST_CHANGE = "lastChange";
    // TODO: sortowac po regionach
    public static final String REGION = "regionString";

    public static final String OPERATOR = "operator";
    public static final String DATE_FROM = "updateDateFrom";
    public static final String DATE_TO = "updateDateTo";
    public static final String CODES = "codesList";

    public static final String HEAD = "head";
}
