package pl.dormezo.mpp.ui.extension.component.url;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

import pl.dormezo.mpp.ui.extension.PropertyUtils;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

/**
 * Describes an http call configured from property/value pairs: the HTTP method and url, whether
 * the result redirects, and how the response is handled. resolveProperty strips the action prefix
 * and dispatches by key. The response and redirect keys set those fields, and any other key is
 * read as an HTTP method name whose value is the url. validate reports every missing required
 * field together, and getParsedUrl fills the placeholders in the stored url from a context value
 * provider.
 */
public class UrlAction {

    private static Logger log = LoggerFactory.getLogger(UrlAction.class);

    public static final String RESPONSE_PROPERTY = "response";
    public static final String REDIRECT_PROPERTY = "redirect";
    public static final String ACTION_PREFIX = "action";

    private HttpMethod method;
    private String url;
    private boolean redirect;
    private UrlResponseAction responseAction;

    public boolean resolveProperty(String property, String value) {
        if (Objects.isNull(property) || Objects.isNull(value)) {
            return false;
        }
        String propertyWithoutActionPrefix = removeActionPrefix(property);
        if (RESPONSE_PROPERTY.equals(propertyWithoutActionPrefix)) {
            return setResponseAction(value);
        }

        if (REDIRECT_PROPERTY.equals(propertyWithoutActionPrefix)) {
            return setRedirect(value);
        }

        return resolveActionProperty(propertyWithoutActionPrefix, value);
    }

    /**
     * The value is upper-cased before it is matched against the enum, so print and PARSE both
     * work; an unknown name is logged and returns false instead of throwing.
     */
    private boolean setResponseAction(String responseAction) {
        try {
            setResponseAction(UrlResponseAction.valueOf(responseAction.toUpperCase()));
            return true;
        } catch (IllegalArgumentException e) {
            log.error("could not convert:{} to response action:{}", responseAction, UrlResponseAction.values(), e);
            return false;
        }
    }

    private boolean setRedirect(String redirect) {
        // Uses commons-lang BooleanUtils, so values such as true, yes and on count as true in any
        // case, and any other text sets false; the property is accepted whatever its value.
        this.redirect = BooleanUtils.toBoolean(redirect);
        return true;
    }

    private void setResponseAction(UrlResponseAction responseAction) {
        this.responseAction = responseAction;
    }

    /**
     * The key itself names the method: a key get becomes GET and the value is stored as the url,
     * for example /items/{id}. A name that Spring's HttpMethod does not know resolves to null and
     * the property is rejected.
     */
    private boolean resolveActionProperty(String property, String value) {
        HttpMethod httpMethod = HttpMethod.resolve(property.toUpperCase());
        if (httpMethod == null) {
            return false;
        }
        setMethod(httpMethod);
        setUrl(value);
        return true;
    }

    protected String removeActionPrefix(String property) {
        return PropertyUtils.removePrefix(property, PropertyUtils.addPropertySeparator(ACTION_PREFIX));
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private void setMethod(HttpMethod method) {
        this.method = method;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public UrlResponseAction getResponseAction() {
        return responseAction;
    }

    /**
     * The url must be set first; the parser throws when a placeholder has no value or is left
     * open.
     */
    public String getParsedUrl(UrlActionContextValueProvider valueProvider) {
        return UrlParser.parse(getUrl(), valueProvider);
    }

    public ValidationResult validate() {
        List<String> errorMessages = new ArrayList<>();
        if (Objects.isNull(this.method)) {
            errorMessages.add("http method must be specified");
        }

        if (StringUtils.isEmpty(this.url)) {
            errorMessages.add("action url must be specified");
        }

        if (Objects.isNull(this.responseAction)) {
            errorMessages.add("response action must be specified");
        }

        return errorMessages.isEmpty() ?
                ValidationResult.createOkResult() :
                ValidationResult.createErrorResult().withMessages(errorMessages);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlAction urlAction = (UrlAction) o;
        return redirect == urlAction.redirect && method == urlAction.method && Objects.equals(url, urlAction.url)
                && responseAction == urlAction.responseAction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, url, redirect, responseAction);
    }

}
