/*
 * Checks that a bundle built by AbstractTypedResourceBundle.getTypedBundle through a TypedControl
 * chains the Polish bundle to its parent. LinesControl parses the plain text resources. The
 * default locale is switched to pl for the lookup and restored in finally, so other tests keep
 * their own.
 */
package pl.dormezo.resources;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class AbstractTypedResourceBundleTest {

    /**
     * Reads "key: value" lines.
     */
    private static final class LinesControl extends TypedResourceBundle.TypedControl<String> {
        LinesControl() {
            // Hands the superclass a single-element list holding yml.
            super(Collections.singletonList("yml"));
        }

        @Override
        protected Map<String, String> readMap(BufferedInputStream inputStream) throws IOException {
            Map<String, String> map = new HashMap<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Limit 2 keeps any later ": " inside the value. Every line must contain ": ",
                // because a line without it leaves no value at index 1.
                String[] keyValue = line.split(": ", 2);
                map.put(keyValue[0], keyValue[1]);
            }
            return map;
        }
    }

    @Test
    public void localeBundleFallsBackToItsParentForMissingKeys() {
        Locale previous = Locale.getDefault();
        Locale.setDefault(new Locale("pl"));
        try {
            AbstractTypedResourceBundle<String> bundle =
                    AbstractTypedResourceBundle.getTypedBundle("pl.dormezo.resources.typed", new LinesControl());
            // greeting comes from the pl resource and farewell through the parent. The key set has
            // two entries, the union of both without duplicate keys.
            assertEquals("Dzien dobry", bundle.getString("greeting"));
            assertEquals("Bye", bundle.getString("farewell"));
            assertEquals(2, bundle.keySet().size());
        } finally {
            Locale.setDefault(previous);
        }
    }
}
