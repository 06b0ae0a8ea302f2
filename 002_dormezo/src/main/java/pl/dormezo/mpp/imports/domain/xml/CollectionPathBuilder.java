package pl.dormezo.mpp.imports.domain.xml;

/**
 * Builder of path to collection and full code of collection.
 *
 */
public class CollectionPathBuilder {

    private static final String SEPARATOR = "/";

    private CollectionPathBuilder() {
    }

    /**
     * Example: code "items" with type "Item" gives "/items[Item]". A StringBuilder is returned so
     * callers can append further path segments.
     */
    public static StringBuilder getCollectionPath(String collectionCode, String collectionTypeCode) {
        StringBuilder path = new StringBuilder();
        path.append(SEPARATOR);
        path.append(getFullCollectionCode(collectionCode, collectionTypeCode));
        return path;
    }

    /**
     * Full code of collection is defined by collection code and by collection type code.
     *
     * @param collectionCode     collection code
     * @param collectionTypeCode collection type code
     * @return full code of collection
     */
    public static StringBuilder getFullCollectionCode(String collectionCode, String collectionTypeCode) {
        // Example: "items" and "Item" give "items[Item]". A null argument is appended as the text
        // "null".
        StringBuilder fullCode = new StringBuilder();
        fullCode.append(collectionCode);
        fullCode.append('[');
        fullCode.append(collectionTypeCode);
        fullCode.append(']');
        return fullCode;
    }
}
