package pl.dormezo.mpp.ui.extension.component.url;

import java.util.Optional;

import javax.validation.constraints.NotNull;

/**
 * Static helper that replaces curly-brace placeholders in a url with values from a context
 * provider, scanning the text once, character by character.
 */
public class UrlParser {

    private UrlParser() {
    }

    public static String parse(@NotNull String url, @NotNull UrlActionContextValueProvider valueProvider) {
        StringBuilder urlBuilder = new StringBuilder();
        StringBuilder placeHolderBuilder = new StringBuilder();
        boolean placeHolder = false;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Braces are never copied to the output; the text between them collects in the
            // placeholder builder.
            if (c == '{') {
                placeHolder = true;
            } else if (c == '}') {
                String placeHolderKey = placeHolderBuilder.toString();
                // A null value from the provider stops parsing at once with
                // MissingContextValueException, before the structure check runs.
                String value = getContextValue(valueProvider, placeHolderKey)
                        .orElseThrow(() ->
                                new MissingContextValueException("missing value for placeHolder:" + placeHolderKey)
                        );
                urlBuilder.append(value);
                placeHolderBuilder = new StringBuilder();
                placeHolder = false;
            } else {
                if (placeHolder) {
                    placeHolderBuilder.append(c);
                } else {
                    urlBuilder.append(c);
                }
            }
        }
        // A url that ends after an opening brace with no closing one, such as /items/{id, leaves
        // the placeholder open and is rejected.
        if (containsStructureErrors(placeHolderBuilder, placeHolder)) {
            throw new MalformedActionUrlException(url + " not properly formatted");
        }
        return urlBuilder.toString();
    }

    private static Optional<String> getContextValue(@NotNull UrlActionContextValueProvider valueProvider, String placeHolderKey) {
        return Optional.ofNullable(valueProvider.getValue(placeHolderKey));
    }

    private static boolean containsStructureErrors(StringBuilder placeHolderBuilder, boolean placeHolder) {
        //check if builder is empty:
        // if not placeHolder key can never be added to urlBuilder
        return placeHolder || placeHolderBuilder.length() > 0;
    }
}
