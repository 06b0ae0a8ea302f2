package pl.dormezo.mpp.ui.mp.parametrization;

/**
 * Logic behind removing selected elements.
 */
@FunctionalInterface
public interface WorkingSetFilterable {

    /**
     * Drops whichever elements the implementer holds as currently selected.
     */
    void removeSelected();
}
