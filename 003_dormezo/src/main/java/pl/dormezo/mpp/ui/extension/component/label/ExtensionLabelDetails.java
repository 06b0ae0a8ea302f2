/*
 * Holds a label's url action, which is built from property/value pairs and then validated before
 * the label reads its url, method and per-status response details. The inner resolver accepts only
 * properties carrying the action prefix and creates the action when the first one arrives. After
 * every accepted property it sets response handling to parse and redirect to false, so any
 * response or redirect value given by the user is overwritten. The getters forward to the action
 * and need at least one resolved action property, because the field stays null until then.
 */
package pl.dormezo.mpp.ui.extension.component.label;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.url.UrlAction;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionContextValueProvider;
import pl.dormezo.mpp.ui.extension.component.url.UrlResponseAction;

public class ExtensionLabelDetails implements ExtensionComponentDetails {

    /**
     * Null until the first action property is accepted; validate reports that case as an error
     * instead of failing.
     */
    private LabelUrlAction action;

    private PropertyResolver propertyResolver = new PropertyResolver();

    @Override
    public ValidationResult validate() {
        if (Objects.isNull(action)) {
            return ValidationResult.createErrorResult().withMessage("label action cannot be null");
        }
        return action.validate();
    }

    @Override
    public boolean resolve(String property, String value) {
        return propertyResolver.resolve(property, value);
    }

    public String getParsedUri(UrlActionContextValueProvider contextValueProvider) {
        return action.getParsedUrl(contextValueProvider);
    }

    public HttpMethod getActionMethod() {
        return action.getMethod();
    }

    /**
     * Lookup uses the response value segment of the property keys exactly as written, and an
     * unknown status gives an empty Optional.
     */
    public Optional<UrlLabelResponseDetails> getResponseDetails(String status) {
        return action.getResponseDetails(status);
    }

    public LabelUrlAction getAction() {
        return action;
    }

    /**
     * An inner class rather than a static one, so it can create and write the enclosing action
     * field.
     */
    public class PropertyResolver {

        public boolean resolve(String property, String value) {
            if (Objects.isNull(value) || Objects.isNull(property)) {
                return false;
            }
            if (StringUtils.startsWith(property, UrlAction.ACTION_PREFIX)) {
                return setActionProperty(property, value);
            }
            return false;
        }

        private boolean setActionProperty(String actionProperty, String value) {
            if (Objects.isNull(action)) {
                action = new LabelUrlAction();
            }
            // The forced settings run only when the property was accepted; otherwise the action
            // keeps its previous state.
            if (action.resolveProperty(actionProperty, value)) {
                //label response must be only parsed
                action.resolveProperty(UrlAction.RESPONSE_PROPERTY, UrlResponseAction.PARSE.toString());
                //label can't redirect to other page
                action.resolveProperty(UrlAction.REDIRECT_PROPERTY, Boolean.FALSE.toString());
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionLabelDetails that = (ExtensionLabelDetails) o;
        return Objects.equals(action, that.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action);
    }
}
