package pl.dormezo.mpp.util.ui.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class HtmlUtils {

    /**
     * Removes HTML tags and attributes not allowed by the basic whitelist.
     */
    public static String sanitizeUntrustedTags(String htmlToSanitize) {
        if (htmlToSanitize == null) {
            return null;
        }

        // Pretty printing is off, so the cleaned fragment keeps its own whitespace and line
        // breaks.
        return Jsoup.clean(htmlToSanitize, "", Whitelist.basic(), new Document.OutputSettings().prettyPrint(false));
    }

}
