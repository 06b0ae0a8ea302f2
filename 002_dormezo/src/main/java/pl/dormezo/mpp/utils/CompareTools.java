package pl.dormezo.mpp.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Narzędzia do porównywania.
 */
public class CompareTools {

    private CompareTools() {

    }

    /**
     * Porównuje obiekty.
     *
     * @param fistObject   pierwszy obiekt
     * @param secondObject drugi obiekt
     * @return true jeśli obiekty są różne
     */
    public static boolean isDifferentObject(Object fistObject, Object secondObject) {

        // Two nulls count as equal.
        if (fistObject == null && secondObject == null) {
            return false;
        }

        if (fistObject != null) {
            return !fistObject.equals(secondObject);
        }

        // Here the first object is null and the second is not.
        return !secondObject.equals(fistObject);
    }

    /**
     * Porównuje dwa obiekty String
     *
     * @param firstString  - pierwszy ciag
     * @param secondString - drugi ciag
     * @return true jeśli ciagi sa różne
     */
    public static boolean isDifferentString(String firstString, String secondString) {
        // null, "" and whitespace-only strings count as equal, e.g. null and "  " are not
        // different.
        if (StringUtils.isBlank(firstString) && StringUtils.isBlank(secondString)) {
            return false;
        }

        // Otherwise the comparison is exact and case-sensitive, so " a" and "a" differ.
        if (!StringUtils.equals(firstString, secondString)) {
            return true;
        }

        return false;
    }
}
