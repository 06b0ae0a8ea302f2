package pl.dormezo.mpp.ui.extension;

/**
 * A place in the UI that extension components can be added to. Its name is the configuration
 * area under which the components are set up (see ExtensionComponentProvider).
 */
public enum ExtensionArea {
    /**
     * Buttons on the domain element view.
     */
    DOMAIN_ATTRIBUTE,
    /**
     * Columns of the region version schedule grid.
     */
    SCHEDULE
}
