/*
 * Lets a typed bundle be loaded through ResourceBundle.getBundle and handed back in its typed
 * form.
 */
package pl.dormezo.resources;

import java.util.ResourceBundle;

/**
 * Base of typed bundles, usable wherever a ResourceBundle is.
 *
 * @param <T> type of the values
 */
public abstract class AbstractTypedResourceBundle<T> extends ResourceBundle implements TypedResourceBundle<T> {

    /**
     * Loads the bundle of the default locale with the given control.
     *
     * @throws java.util.MissingResourceException when no resource of the bundle exists
     */
    @SuppressWarnings("unchecked")
    public static <T> AbstractTypedResourceBundle<T> getTypedBundle(String baseName, TypedResourceBundle.TypedControl<T> control) {
        // The cast holds because TypedControl builds only TypedSingleResourceBundle instances; T
        // itself is not checked at run time.
        return (AbstractTypedResourceBundle<T>) ResourceBundle.getBundle(baseName, control);
    }
}
