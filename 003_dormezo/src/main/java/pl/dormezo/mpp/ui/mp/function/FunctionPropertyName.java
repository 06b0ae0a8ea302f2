/*
 * String constants naming the properties a function filter works with; several map to a
 * differently named property, such as TAGS to "categories" and REGION to "regionString".
 */
package pl.dormezo.mpp.ui.mp.function;

/**
 * Filter property name constants.
 *
 */
public class FunctionPropertyName {

    public static final String NAME = "name";
    public static final String TAGS = "categories";
    public static final String REGION = "regionString";
    public static final String OPERATOR = "operator";
    public static final String DATE_FROM = "updateDateFrom";
    public static final String DATE_TO = "updateDateTo";
    public static final String CODES = "functionCodes";
    public static final String TYPE = "type";
    public static final String INFO = "info";
    public static final String LAST_CHANGE = "lastChange";

}
