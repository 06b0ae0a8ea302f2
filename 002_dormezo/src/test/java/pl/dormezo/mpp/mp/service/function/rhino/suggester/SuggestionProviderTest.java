/*
 * Reads SuggesterImpl's own source to pull out the template and bundle names and every description
 * key it uses. It initializes SuggestionProvider with those names and renders each key. It then
 * scans all main sources for @FetchSuggestion keys, which must render non-empty, and checks one
 * rendered description in detail.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The function editor's suggestion descriptions: SuggestionProvider loaded with the names that
 * SuggesterImpl passes renders every description key SuggesterImpl asks for from the yml bundle
 * through the FreeMarker template; a key that a global object names in @FetchSuggestion resolves too.
 */
public class SuggestionProviderTest {

    @Test
    public void everyDescriptionKeyOfTheSuggesterRendersFromTheTemplate() throws IOException {
        // Works whether run from the repository root or from the module directory.
        Path root = Files.isDirectory(Paths.get("002_dormezo")) ? Paths.get("002_dormezo") : Paths.get(".");
        String suggester = new String(Files.readAllBytes(root.resolve(
                "src/main/java/pl/dormezo/mpp/mp/service/function/rhino/suggester/SuggesterImpl.java")), StandardCharsets.UTF_8);
        // Names are collected in declaration order, so the indexes passed to initialize depend on
        // the order in which the three constants appear in SuggesterImpl.
        List<String> names = literals(suggester, "(TEMPLATE_RESOURCE_FILENAME|SUGGESTIONS_BUNDLE_NAME|SUGGESTIONS_DEPRECATED_BUNDLE_NAME) = \"([^\"]+)\"");
        assertEquals(3, names.size());
        SuggestionProvider.initialize(names.get(2), names.get(0), names.get(1));

        // The quote is captured as group 1 so that literals can always take group 2.
        List<String> keys = literals(suggester, "(\")(suggester\\.[\\w.]+)\"\\)");
        // The count is pinned: adding a key to SuggesterImpl or removing one must change it.
        assertEquals(11, keys.size());
        for (String key : keys) {
            String html = SuggestionProvider.suggestionMessage(key);
            assertTrue(key + ": " + html, html.startsWith("<div class=\"suggestion\">") && html.contains("<p>"));
        }
        try (Stream<Path> walk = Files.walk(root.resolve("src/main/java"))) {
            // The cast lets for-each loop over the stream; try-with-resources closes the walk.
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".java"))::iterator) {
                for (String key : literals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8), "@FetchSuggestion\\((\")([^\"]+)\"\\)")) {
                    assertTrue(key, !SuggestionProvider.suggestionMessage(key).isEmpty());
                }
            }
        }
        String ctx = SuggestionProvider.suggestionMessage("suggester.root.ctx");
        // The apostrophes in the example come out HTML-escaped as &#39;.
        assertTrue(ctx, ctx.contains("<b>ctx</b>") && ctx.contains("<b>Example:</b>") && ctx.contains("ctx.get(&#39;policy.product.code&#39;)"));
    }

    /**
     * Returns group 2 of every match in source order, which is why both patterns put the wanted
     * text in their second group.
     */
    private static List<String> literals(String source, String regex) {
        List<String> found = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(source); m.find(); ) {
            found.add(m.group(2));
        }
        return found;
    }
}
