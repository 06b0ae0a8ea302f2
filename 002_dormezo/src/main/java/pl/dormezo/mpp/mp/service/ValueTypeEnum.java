package pl.dormezo.mpp.mp.service;

/**
 * Represents either parameter row or pack
 *
 */
public enum ValueTypeEnum {
    /**
     * Tells a ValueChangeListener which kind of value a name refers to.
     */
    ROW, PACK
}
