package pl.dormezo.mpp.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class used for render Message and Enum for current system locale.
 */
public final class Messages {

    private static final Logger LOGGER = LoggerFactory.getLogger(Messages.class);
    private static final String BUNDLE_NAME = "pl.dormezo.mpp.core.messages";
    private static final String SUPERPACK_BUNDLE_NAME = "pl.dormezo.mpp.core.superpack";

    /**
     * All bundles load during class initialisation, so a missing bundle makes the whole class
     * unusable.
     */
    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME);

    private static final ResourceBundle ENUM_RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME + "-enum");

    private static final ResourceBundle SUPERPACK_BUNDLE =
            ResourceBundle.getBundle(SUPERPACK_BUNDLE_NAME);

    private static final Locale[] LANGUAGES = {Locale.ROOT, new Locale("pl")};

    private Messages() {
    }

    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        String message;
        try {
            message = bundle.getString(key);
        } catch (MissingResourceException e) {
            LOGGER.error("", e);
            // A missing key is returned as "!key!" instead of throwing, so the gap shows up in the
            // output.
            message = '!' + key + '!';
        }
        return message;
    }

    /**
     * @param key messageCode
     * @param params will be applied using {@link java.text.MessageFormat}
     * @return simple formatted string
     */
    public static String message(String key, Object... params) {
        String message;
        try {
            // The params are always passed through MessageFormat. The single-argument overload
            // below returns the raw text, so quoting and braces are only processed here.
            message = MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
        } catch (MissingResourceException e) {
            LOGGER.error("", e);
            message = '!' + key + '!';
        }
        return message;
    }

    public static String message(String key) {
        return getMessageFromBundle(key, RESOURCE_BUNDLE);
    }

    public static String enumMessage(Enum<?> enumValue) {
        // The key is the enum's canonical class name, a dot, then the constant name, e.g.
        // "a.b.Color.RED".
        return getMessageFromBundle(enumValue.getClass().getCanonicalName() + "." + enumValue.name(), ENUM_RESOURCE_BUNDLE);
    }

    /**
     * Method is using for messages which is in many languages and pattern while get messages for particular locales.
     * For examples detailed logs are forced to store in many languages.
     */
    public static List<String> multiMessage(String key) {
        List<String> multiLanguage = new ArrayList<>();

        // Keys missing in a locale are skipped. Positions in the result line up with LANGUAGES
        // only when every locale has the key.
        for (Locale locale : LANGUAGES) {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            try {
                multiLanguage.add(bundle.getString(key));
            } catch (MissingResourceException e) {
                LOGGER.error("", e);
            }
        }

        return multiLanguage;
    }

    public static String superpackMessage(String key) {
        return getMessageFromBundle(key, SUPERPACK_BUNDLE);
    }
}
