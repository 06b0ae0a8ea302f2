package pl.dormezo.mpp.domain.objects;

import pl.dormezo.mpp.utils.Messages;

/**
 * The set of types of extra attributes available in the application.
 */
public enum TechnicalType {

    ICON;

    /**
     * Returns text looked up under the message key, not the constant name ICON.
     */
    public static String getIconTypeCode() {
        return Messages.message("domainObject.icon");
    }

}
