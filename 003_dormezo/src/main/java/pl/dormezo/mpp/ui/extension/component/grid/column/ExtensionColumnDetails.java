/*
 * Gathers the settings of a grid column extension from flat, dotted property names: an optional
 * label, any number of buttons keyed by id, and one visibility action shared by the buttons.
 * resolve picks the ExtensionComponent whose key starts the property name, strips that key and
 * sends the rest to the label or to a button. Under buttons, the id "visibility" is reserved for
 * the visibility action. Each part is created by its first property, and validate merges the
 * messages of the parts that exist into a single result.
 */
package pl.dormezo.mpp.ui.extension.component.grid.column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.extension.ExtensionComponent;
import pl.dormezo.mpp.ui.extension.PropertyUtils;
import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.label.ExtensionLabelDetails;
import pl.dormezo.mpp.ui.extension.component.url.VisibilityUrlAction;

public class ExtensionColumnDetails implements ExtensionComponentDetails {

    private static Logger log = LoggerFactory.getLogger(ExtensionColumnDetails.class);

    /**
     * Button id that is routed to the visibility action instead of a button entry.
     */
    private static final String VISIBILITY_PROPERTY_PREFIX = "visibility";


    /**
     * Button details keyed by id; an entry is created by the first property that names that id.
     */
    private Map<String, ExtensionButtonDetails> buttonIdToExtensionDetailsMapping = new HashMap<>();
    private ExtensionLabelDetails labelDetails;
    /**
     * Null until a visibility property arrives; getButtonVisibilityAction exposes it as an
     * Optional.
     */
    private VisibilityUrlAction buttonVisibilityAction;

    @Override
    public ValidationResult validate() {
        List<String> errorMessages = new ArrayList<>();
        errorMessages.addAll(validateButtons());
        errorMessages.addAll(validateLabel());
        errorMessages.addAll(validateVisibilityAction());
        // The result is OK only when the buttons, label and visibility action together produced no
        // messages. The list holds button messages first, then label, then visibility.
        return errorMessages.isEmpty() ? ValidationResult.createOkResult() : ValidationResult.createErrorResult().withMessages(errorMessages);
    }

    private Collection<String> validateButtons() {
        // Messages of every button are merged. A button that passes contributes nothing, because
        // an OK ExtensionButtonDetails result has an empty message list.
        return buttonIdToExtensionDetailsMapping.values().stream()
                .flatMap(buttonDetails -> buttonDetails.validate().getMessages().stream())
                .collect(Collectors.toList());
    }

    private Collection<String> validateLabel() {
        // An absent label is not an error; only a label that was created by some property is
        // validated.
        return Objects.isNull(labelDetails) ? Collections.emptyList() : getLabelValidationResult().getMessages();
    }

    private ValidationResult getLabelValidationResult() {
        return labelDetails.validate();
    }

    private Collection<String> validateVisibilityAction() {
        // Likewise, an absent visibility action passes; only an existing one is validated.
        return Objects.isNull(buttonVisibilityAction) ? Collections.emptyList() : getVisibilityActionValidationResult().getMessages();
    }

    private ValidationResult getVisibilityActionValidationResult() {
        return buttonVisibilityAction.validate();
    }

    @Override
    public boolean resolve(String property, String value) {
        log.trace("resolving property:{} with value:{}", property, value);
        // A null value is rejected up front. A null property matches no key, because
        // StringUtils.startsWith returns false for null, so it ends in false.
        if (Objects.isNull(value)) return false;
        for (ExtensionComponent component : ExtensionComponent.values()) {
            // The first component in enum order whose key is a prefix wins. Nothing checks that a
            // separator follows the key, so a longer name that merely begins with a key is routed
            // too.
            if (StringUtils.startsWith(property, component.getPropertyKey()))
                return resolveComponentProperty(property, value, component);
        }
        return false;
    }

    private boolean resolveComponentProperty(String property, String value, ExtensionComponent component) {
        String componentProperty = PropertyUtils.removePrefix(property, PropertyUtils.addPropertySeparator(component.getPropertyKey()));
        switch (component) {
            case LABEL:
                return addLabelProperty(componentProperty, value);
            case BUTTON:
                return addButtonProperty(componentProperty, value);
            default:
                // A matched component other than label or button throws here instead of returning
                // false, so callers can get an exception for a recognised but unsupported key.
                throw new IllegalArgumentException("only " + getSupportedComponents() + " supported in schedule extension");
        }
    }

    private List<ExtensionComponent> getSupportedComponents() {
        // Used only to build the exception message above.
        return Arrays.asList(ExtensionComponent.LABEL, ExtensionComponent.BUTTON);
    }

    private boolean addLabelProperty(String property, String value) {
        log.trace("resolving label property:{} with value:{}", property, value);
        if (Objects.isNull(labelDetails)) {
            labelDetails = new ExtensionLabelDetails();
        }
        // Repeated label properties go to the same ExtensionLabelDetails, which is created by the
        // first one.
        return labelDetails.resolve(property, value);
    }

    private boolean addButtonProperty(String property, String value) {
        // The text before the first dot is the button id, so "save.caption" gives id "save". A
        // property with no dot names no button property and is rejected.
        int separatorIndex = property.indexOf('.');
        if (separatorIndex < 0) {
            return false;
        }
        String buttonId = property.substring(0, separatorIndex);
        // What remains after the button id and its separator is the property name handed to the
        // button or to the visibility action.
        String buttonProperty = PropertyUtils.removePrefix(property, PropertyUtils.addPropertySeparator(buttonId));
        log.trace("resolving button property:{} with value:{} for button:{}", buttonProperty, value, buttonId);
        // Properties under this id configure the shared visibility action, so no real button can
        // use the id "visibility".
        if (VISIBILITY_PROPERTY_PREFIX.equals(buttonId))
            return resolveVisibilityProperty(buttonProperty, value);
        else
            return resolveDefaultButtonProperty(buttonId, buttonProperty, value);
    }

    private boolean resolveVisibilityProperty(String visibilityProperty, String value) {
        log.trace("resolving visibility property:{} with value:{}", visibilityProperty, value);
        if (Objects.isNull(buttonVisibilityAction)) {
            buttonVisibilityAction = new VisibilityUrlAction();
        }
        boolean resolvedVisibilityAction = buttonVisibilityAction.resolveProperty(visibilityProperty, value);
        if (!resolvedVisibilityAction)
            log.warn("could not resolve visibility property:{} with value:{} in schedule extension, using default(visible all) strategy",
                    visibilityProperty, value);
        // The visibility action stays created even when the property is rejected, so validate will
        // still check it; a rejection is logged as a warning and reported as false.
        return resolvedVisibilityAction;
    }

    private boolean resolveDefaultButtonProperty(String buttonId, String property, String value) {
        // A new id gets a plain ExtensionButtonDetails, and a repeated id reuses its entry.
        // Properties of one button therefore add up across calls, and a repeated caption or icon
        // overwrites the earlier value.
        buttonIdToExtensionDetailsMapping.computeIfAbsent(buttonId, btnId -> new ExtensionButtonDetails());
        boolean resolvedProperty = resolveButtonProperty(buttonIdToExtensionDetailsMapping.get(buttonId), property, value);
        if (!resolvedProperty) {
            log.warn("unknown button property:{} with value:{} in schedule extension", property, value);
        }
        return resolvedProperty;
    }

    private boolean resolveButtonProperty(ExtensionButtonDetails buttonDetails, String property, String value) {
        log.trace("resolving button property:{} with value:{}", property, value);
        return buttonDetails.resolve(property, value);
    }

    public Optional<VisibilityUrlAction> getButtonVisibilityAction() {
        return Optional.ofNullable(buttonVisibilityAction);
    }

    public Collection<ExtensionButtonDetails> getButtons() {
        // Returns the map's live values view, ordered by the HashMap rather than by the order in
        // which buttons were declared.
        return buttonIdToExtensionDetailsMapping.values();
    }

    public Optional<ExtensionLabelDetails> getLabelDetails() {
        return Optional.ofNullable(labelDetails);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionColumnDetails that = (ExtensionColumnDetails) o;
        return Objects.equals(buttonIdToExtensionDetailsMapping, that.buttonIdToExtensionDetailsMapping) &&
                Objects.equals(labelDetails, that.labelDetails) &&
                Objects.equals(buttonVisibilityAction, that.buttonVisibilityAction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(buttonIdToExtensionDetailsMapping, labelDetails, buttonVisibilityAction);
    }
}
