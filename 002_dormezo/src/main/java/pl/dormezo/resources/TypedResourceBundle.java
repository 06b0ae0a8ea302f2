/*
 * Defines how typed bundles load: ResourceBundle.getBundle asks a TypedControl for its formats,
 * then calls newBundle for each candidate locale and format, and the subclass's readMap turns the
 * resource found into the map behind a TypedSingleResourceBundle.
 */
package pl.dormezo.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A resource bundle whose values are of type T, read from files of any format by a TypedControl.
 *
 * @param <T> type of the values
 */
public interface TypedResourceBundle<T> {

    /**
     * Loads typed bundles: finds the resource "&lt;bundle name&gt;.&lt;format&gt;" for each
     * candidate locale and reads its entries with readMap.
     *
     * @param <T> type of the values
     */
    abstract class TypedControl<T> extends ResourceBundle.Control {

        private final List<String> formats;

        protected TypedControl(List<String> formats) {
            // Copied, so later changes to the caller's list do not change the formats tried.
            this.formats = new ArrayList<>(formats);
        }

        /**
         * Reads the entries of one resource.
         */
        protected abstract Map<String, T> readMap(BufferedInputStream inputStream) throws IOException;

        @Override
        public List<String> getFormats(String baseName) {
            return formats;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IOException {
            // For base name "pl.dormezo.labels", locale pl and format "yaml" this gives
            // "pl/dormezo/labels_pl.yaml".
            String resourceName = toResourceName(toBundleName(baseName, locale), format);
            InputStream stream = loader.getResourceAsStream(resourceName);
            // null tells getBundle to try the next format or locale; when none is found, getBundle
            // throws MissingResourceException.
            if (stream == null) {
                return null;
            }
            // The stream is closed as soon as readMap returns, so readMap must read everything it
            // needs before then.
            try (BufferedInputStream in = new BufferedInputStream(stream)) {
                return new TypedSingleResourceBundle<>(readMap(in));
            }
        }
    }
}
