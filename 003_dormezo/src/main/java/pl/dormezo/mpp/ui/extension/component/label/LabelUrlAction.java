package pl.dormezo.mpp.ui.extension.component.label;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import pl.dormezo.mpp.ui.extension.PropertyUtils;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.url.UrlAction;
import pl.dormezo.mpp.ui.extension.component.url.UrlResponseAction;

/**
 * Extends the generic url action for labels with a table of response details, keyed by the value
 * the called url returns. Properties that the base class does not recognise and that sit under the
 * response key are split into a response value and a detail name. Each is then routed to a details
 * object created on first use. Validation adds the label rules to the base checks: the response
 * must be parsed, there is no redirect, at least one response value is given, and each response
 * passes its own checks. Lookups by status then supply the label's color.
 */
class LabelUrlAction extends UrlAction {

    /**
     * Keys are the response values exactly as they appear in the property names, so lookup is
     * case-sensitive.
     */
    private Map<String, UrlLabelResponseDetails> responseValueToDetailsMapping = new HashMap<>();


    @Override
    public boolean resolveProperty(final String property, final String value) {
        if (Objects.isNull(property) || Objects.isNull(value)) {
            return false;
        }
        String propertyWithoutActionPrefix = removeActionPrefix(property);
        // The base class is tried first, so method, url, response and redirect keys never reach
        // the response-details branch.
        boolean resolvedProperty = super.resolveProperty(propertyWithoutActionPrefix, value);
        // The bare response key is excluded because it names the response action; if the base
        // class rejects its value, the property is reported as unresolved.
        if (!resolvedProperty && isResponseDetailsProperty(propertyWithoutActionPrefix)) {
            return resolveResponseDetails(
                    PropertyUtils.removePrefix(propertyWithoutActionPrefix, PropertyUtils.addPropertySeparator(RESPONSE_PROPERTY)),
                    value);
        }
        return resolvedProperty;
    }

    private boolean resolveResponseDetails(String responseDetailsProperty, String value) {
        // Splits the remainder at its first dot: for ok.color the response value is ok and the
        // rest names the detail. A remainder without a dot is rejected.
        int separatorIndex = responseDetailsProperty.indexOf('.');
        if (separatorIndex < 0) {
            return false;
        }
        String responseValue = responseDetailsProperty.substring(0, separatorIndex);
        // The details object is stored before its detail is resolved, so a rejected detail name
        // still leaves an entry without caption or color, and that entry then fails validation.
        responseValueToDetailsMapping.computeIfAbsent(responseValue, k -> new UrlLabelResponseDetails());
        return responseValueToDetailsMapping.get(responseValue)
                .resolve(
                        PropertyUtils.removePrefix(responseDetailsProperty, PropertyUtils.addPropertySeparator(responseValue)),
                        value);
    }

    private boolean isResponseDetailsProperty(String property) {
        return property.startsWith(RESPONSE_PROPERTY) && !RESPONSE_PROPERTY.equals(property);
    }

    @Override
    public ValidationResult validate() {
        ValidationResult validationResult = super.validate();

        if (getResponseAction() != UrlResponseAction.PARSE) {
            validationResult = addErrorMessage(validationResult, "response can be only parsed");
        }

        if (isRedirect()) {
            validationResult = addErrorMessage(validationResult, "label can't redirect");
        }

        // Response details are checked only when at least one exists; an empty map gives its own
        // message instead.
        if (responseValueToDetailsMapping.isEmpty()) {
            validationResult = addErrorMessage(validationResult, "at least one response value must be given");
        } else {
            validationResult = validateResponseDetails(validationResult);
        }

        return validationResult;
    }

    private ValidationResult validateResponseDetails(ValidationResult validationResult) {
        List<String> detailsErrorMessages = responseValueToDetailsMapping.values().stream()
                .flatMap(responseDetails -> responseDetails.validate().getMessages().stream())
                .collect(Collectors.toList());
        return !detailsErrorMessages.isEmpty() ? addErrorMessages(validationResult, detailsErrorMessages) : validationResult;
    }

    private ValidationResult addErrorMessages(ValidationResult validationResult, Collection<String> errorMessages) {
        ValidationResult errorValidationResult = validationResult;
        for (String errorMessage : errorMessages) {
            errorValidationResult = addErrorMessage(errorValidationResult, errorMessage);
        }
        return errorValidationResult;
    }

    private ValidationResult addErrorMessage(ValidationResult validationResult, String errorMessage) {
        // An OK result is replaced by a new error result carrying the message, while an existing
        // error result receives the message through withMessage, so earlier messages are kept.
        return validationResult.isOk() ?
                ValidationResult.createErrorResult().withMessage(errorMessage) : validationResult.withMessage(errorMessage);
    }

    Optional<UrlLabelResponseDetails> getResponseDetails(String status) {
        return Optional.ofNullable(responseValueToDetailsMapping.get(status));
    }

    /**
     * Empty when the status is unknown or its color was never set; otherwise it is the lowercased
     * color stored by the details.
     */
    Optional<String> getStatusColor(String status) {
        return getResponseDetails(status)
                .map(UrlLabelResponseDetails::getColor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LabelUrlAction urlAction = (LabelUrlAction) o;
        return Objects.equals(responseValueToDetailsMapping, urlAction.responseValueToDetailsMapping);
    }

    @Override
    public int hashCode() {
        return Objects.hash(responseValueToDetailsMapping);
    }

}
