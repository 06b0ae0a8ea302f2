/*
 * Splits a domain element code at its first slash into profile and path.
 */
package pl.dormezo.mpp.mp.service.worksession;

import org.apache.commons.lang3.StringUtils;

public class WorkSessionUtil {

    private WorkSessionUtil() {
        // utility class
    }

    public static String getProfileFromDomainElement(String elementCode) {
        return StringUtils.substringBefore(elementCode, "/");
    }

    public static String getPathFromDomainElement(String elementCode) {
        int startIndex = elementCode.indexOf("/");
        // The path keeps its leading slash, e.g. p/a/b gives /a/b.
        return elementCode.substring(startIndex);
    }
}
