package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.resources.AbstractTypedResourceBundle;
import pl.dormezo.resources.ResourceUtils;
import pl.dormezo.resources.TypedSingleResourceBundle;

/**
 * Class that provides suggestion message
 * for given keys.
 *
 */
class SuggestionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(SuggestionProvider.class);

    /**
     * Both bundles are null until initialize runs, so suggestionMessage may only be called after
     * it.
     */
    private static AbstractTypedResourceBundle<String> suggestionBundle;
    private static ResourceBundle legacySuggestionBundle;

    private SuggestionProvider() {
    }

    /**
     * Method that initializes suggestion provider. When suggestion
     * template is available suggestions are read using YAML format,
     * otherwise YAML suggestions are ignored. Classic java ResourceBundle
     * is always loaded as a fallback.
     *
     * @param suggestionTemplateResourceName YAML template used to generate suggestion
     */
    static void initialize(String suggestionTemplateResourceName,
            String suggestionResourceName, String legacySuggestionResourceName) {

        LOG.debug("Fetching suggestion template");
        Template suggestionTemplate = getSuggestionTemplate(suggestionTemplateResourceName);

        if (suggestionTemplate == null) {
            LOG.warn("Suggestion template not available, ignoring suggestions defined in YAML format");
            // An empty bundle keeps suggestionMessage free of null checks: every key then falls
            // through to the legacy bundle.
            suggestionBundle = (AbstractTypedResourceBundle) new TypedSingleResourceBundle();
        }
        else {
            LOG.debug("Fetching suggestions defined in YAML resource bundle");
            SuggestionBundleControl suggestionControl = new SuggestionBundleControl(suggestionTemplate);
            suggestionBundle = AbstractTypedResourceBundle.getTypedBundle(suggestionResourceName, suggestionControl);
        }

        LOG.debug("Fetching suggestions defined in property resource bundle");
        // Loaded in both branches; ResourceBundle.getBundle throws MissingResourceException when
        // no such bundle exists.
        legacySuggestionBundle = ResourceBundle.getBundle(legacySuggestionResourceName);
    }

    private static Template getSuggestionTemplate(String suggestionTemplateResourceName) {
        // The reader is closed by try-with-resources; any IOException leads to a null return, and
        // initialize then uses the empty bundle.
        try (Reader reader = ResourceUtils.getBufferedReader(suggestionTemplateResourceName)) {

            Configuration templateConfig = new Configuration(Configuration.VERSION_2_3_28);
            return new Template(null, reader, templateConfig);

        } catch (IOException e) {
            LOG.error("Error reading suggestions template", e);
            return null;
        }
    }

    /**
     * Returns suggestion message for given key. Tries first
     * to get message using new YAML suggestion entries, when
     * it is not available fallbacks to old ResourceBundle
     * entries.
     *
     * @param key Function name or type name
     * @return Suggestion message written in YAML or java property file
     */
    static String suggestionMessage(String key) {
        // A YAML entry wins over a legacy one; a key missing from both makes the legacy getString
        // throw MissingResourceException.
        if (suggestionBundle.keySet().contains(key))
            return suggestionBundle.getString(key);

        return legacySuggestionBundle.getString(key);
    }

}
