package pl.dormezo.mpp.mp.service;

/**
 * Callback called when row or pack value is changed
 *
 */
@FunctionalInterface
public interface ValueChangeListener {
    /**
     * valueType says whether the name belongs to a row or a pack.
     */
    void valueChanged(String name, ValueTypeEnum valueType);
}
