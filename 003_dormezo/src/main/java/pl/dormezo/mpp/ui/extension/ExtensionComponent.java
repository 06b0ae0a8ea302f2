/*
 * Names the two component kinds of an extension column with the text key that begins their
 * properties, e.g. LABEL with "label" as in "label.action.get".
 */
package pl.dormezo.mpp.ui.extension;

/**
 * The kinds of component an extension column is made of, each named by the key its properties
 * start with.
 */
public enum ExtensionComponent {
    LABEL("label"),
    BUTTON("button");

    private final String propertyKey;

    ExtensionComponent(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyKey() {
        return propertyKey;
    }
}
