/*
 * Looks up UI texts in four resource bundles loaded once at class initialization, offering
 * MessageFormat substitution, enum-constant translation and a per-language list for one key.
 * Single-text lookups log a missing key as an error rather than throwing.
 */
package pl.dormezo.mpp.ui;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides translations from message bundles in to views.
 * <p>
 * In case of missing message, the key surrounded by '!' is returned.
 */
public final class Messages {
    private static final Logger LOGGER = LoggerFactory.getLogger(Messages.class);
    private static final String BUNDLE_NAME = "pl.dormezo.mpp.ui.messages";
    private static final String SUPERPACK_BUNDLE_NAME = "pl.dormezo.mpp.ui.superpack";
    /**
     * Loaded for the default locale on first use of the class; a bundle that cannot be found makes
     * class initialization fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    private static final ResourceBundle ENUM_RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME + "-enum");
    private static final ResourceBundle VALIDATION_BUNDLE = ResourceBundle.getBundle("ValidationMessages");
    private static final ResourceBundle SUPERPACK_BUNDLE = ResourceBundle.getBundle(SUPERPACK_BUNDLE_NAME);
    /**
     * The order of this array sets the order of the texts in multiMessage's result.
     */
    private static final Locale[] LANGUAGES = new Locale[]{Locale.ENGLISH, new Locale("pl")};

    private Messages() {
    }

    /**
     * Shared by the lookups that take no parameters.
     */
    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            LOGGER.error("", e);
            return '!' + key + '!';
        }
    }

    /**
     * A one-argument call binds to message(String) instead, so only calls with parameters pass
     * through MessageFormat, where {0} takes the first parameter and a single quote starts quoted
     * text.
     */
    public static String message(String key, Object... params) {
        try {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
        } catch (MissingResourceException e) {
            LOGGER.error("", e);
            return '!' + key + '!';
        }
    }

    public static String message(String key) {
        return getMessageFromBundle(key, RESOURCE_BUNDLE);
    }

    public static String superpackMessage(String key) {
        return getMessageFromBundle(key, SUPERPACK_BUNDLE);
    }

    public static String validationMessage(String key) {
        return getMessageFromBundle(key, VALIDATION_BUNDLE);
    }

    /**
     * Key example: constant RED of enum a.b.Color gives a.b.Color.RED.
     */
    public static String enumMessage(Enum<?> enumValue) {
        return getMessageFromBundle(enumValue.getClass().getCanonicalName() + "." + enumValue.name(),
                ENUM_RESOURCE_BUNDLE);
    }

    /**
     * If two constants translate to the same text, the later one in declaration order wins.
     */
    public static <T extends Enum> Map<String, T> enumMessagesToEnumsMap(Class<T> enumClass) {
        T[] enumValues = enumClass.getEnumConstants();
        Map<String, T> ret = new HashMap<>(enumValues.length);
        for (T nextValue: enumValues) {
            ret.put(enumMessage(nextValue), nextValue);
        }
        return ret;
    }

    public static List<String> multiMessage(String key) {
        List<String> multiLanguage = new ArrayList<>();
        for (Locale locale : LANGUAGES) {
            // The bundle is reloaded per locale on every call; a missing key is logged and
            // skipped, so the list may hold fewer than two texts.
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            try {
                multiLanguage.add(bundle.getString(key));
            } catch (MissingResourceException e) {
                LOGGER.error("", e);
            }
        }
        return multiLanguage;
    }

}
