/*
 * Resource-bundle control that loads yml bundle files and turns each suggestion entry into an HTML
 * string using a FreeMarker template. readMap parses the YAML into nested maps and extracts the
 * shared headings entry. It renders every other entry through convertToContent, which binds the
 * entry to SuggestionContent.Suggestion and processes the template. Failures degrade step by step:
 * a template error yields a YAML dump, a YAML error yields toString, and any other per-entry
 * failure stores the key wrapped in '!'.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.resources.TypedResourceBundle;

/**
 * Creates from suggestions yml bundle filled with HTML content
 *
 */
public class SuggestionBundleControl extends TypedResourceBundle.TypedControl<String> {

    private static final Logger log = LoggerFactory.getLogger(SuggestionBundleControl.class);
    private static final String HEADING_KEY = "suggester.suggestion.headings";
    /**
     * Only the "yml" format is offered to the base control.
     */
    private static final List<String> FORMATS = Collections.singletonList("yml");

    /**
     * Initial character capacity of the output writer; StringWriter grows beyond it when needed.
     */
    private static final int SUGGESTION_READ_BUFFER_SIZE = 5000;

    private Template template;
    /**
     * The plain mapper converts parsed maps into beans; the YAML mapper parses input and
     * serializes the fallback output.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    SuggestionBundleControl(Template template) {
        super(FORMATS);
        this.template = template;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> readMap(BufferedInputStream inputStream) throws IOException {
        // Each top-level key maps to a nested map, the raw entry for one suggestion or for the
        // headings.
        Map<String, Map> props = yamlMapper.readValue(inputStream, new TypeReference<Map<String, Map>>() {});

        Map headingsMap = props.get(HEADING_KEY);

        SuggestionContent.Headings headings = mapper.convertValue(headingsMap, SuggestionContent.Headings.class);
        // Sized for every entry except the headings one, which is not copied into the result.
        Map<String, String> result = new HashMap<>(props.size() - 1);

        for (Map.Entry<String, Map> e : props.entrySet()) {
            if (!HEADING_KEY.equals(e.getKey())) {
                String key = e.getKey();

                try {
                    String htmlContent = convertToContent(key, e.getValue(), headings);
                    result.put(key, htmlContent);

                } catch (Exception e1) {
                    log.error("Error while converting content of suggestion to HTML for suggestion key " + key, e1);
                    result.put(key, "!" + key + '!');
                }
            }
        }

        return result;
    }

    private String convertToContent(String key, Map suggestionMap, SuggestionContent.Headings headings) {

        // A conversion failure here is thrown outside the try below and reaches the catch in
        // readMap.
        SuggestionContent.Suggestion suggestion = mapper.convertValue(suggestionMap, SuggestionContent.Suggestion.class);
        SuggestionContent content = new SuggestionContent(suggestion, headings);
        StringWriter writer = new StringWriter(SUGGESTION_READ_BUFFER_SIZE);

        try {
            // The template receives one suggestion together with the shared headings.
            template.process(content, writer);
            return writer.toString();

        } catch (TemplateException | IOException e) {
            log.error("Error filling suggestion HTML template for key {}, suggestion content will be presented as YAML",
                    key, e);

            try {
                // Fallback: the suggestion bean serialized back to YAML text.
                return yamlMapper.writeValueAsString(suggestion);

            } catch (JsonProcessingException jpe) {
                log.error("Error converting suggestion content to YAML for key {}, suggestion content will be presented as raw text",
                        key, jpe);

                // Suggestion has no toString override, so this last resort yields Object's default
                // class-and-hash text.
                return suggestion.toString();
            }
        }
    }
}
