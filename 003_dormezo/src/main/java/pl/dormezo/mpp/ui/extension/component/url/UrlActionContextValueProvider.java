package pl.dormezo.mpp.ui.extension.component.url;

/**
 * Strategy for context value retrieval in url parsing process
 */
@FunctionalInterface
public interface UrlActionContextValueProvider {

    /**
     * Method provides context information to properly construct url
     *
     * @param placeHolderKey placeholder in parsed url that should be substituted by context value
     * @return context value under passed placeholderKey
     */
    String getValue(String placeHolderKey);
}
