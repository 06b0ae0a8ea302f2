/*
 * Holds the caption, icon and URL action of an extension button, which are filled one property at
 * a time through resolve and then checked by validate. resolve goes through the propertyResolver
 * field. That field's inner class writes straight into the enclosing instance and passes every
 * name other than caption and icon to a UrlAction created on first use. The action accessors must
 * be called only after some action property has been resolved, otherwise they throw
 * PropertyNotSetException.
 */
package pl.dormezo.mpp.ui.extension.component.button;

import com.vaadin.icons.VaadinIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.PropertyNotSetException;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.url.UrlAction;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionContextValueProvider;
import pl.dormezo.mpp.ui.extension.component.url.UrlResponseAction;

public class ExtensionButtonDetails implements ExtensionComponentDetails {

    private static Logger log = LoggerFactory.getLogger(ExtensionButtonDetails.class);

    private String caption;
    private VaadinIcons icon;

    private UrlAction action;

    /**
     * Package-visible and non-final, so a subclass in this package can install its own resolver;
     * resolve always uses the instance stored here.
     */
    PropertyResolver propertyResolver = new PropertyResolver();

    public String getCaption() {
        return caption;
    }

    @Override
    public boolean resolve(String property, String value) {
        return propertyResolver.resolve(property, value);
    }

    @Override
    public ValidationResult validate() {
        Collection<String> errorMessages = new ArrayList<>();
        // A non-empty caption or an icon is enough. An empty caption counts as missing.
        if (StringUtils.isEmpty(caption) && Objects.isNull(icon)) {
            errorMessages.add("button caption or icon must be specified");
        }
        if (Objects.isNull(action)) {
            errorMessages.add("button action section must be specified");
        } else {
            // The action's messages are copied in, so problems from both the button and its action
            // come back in one error result.
            ValidationResult actionValidationResult = action.validate();
            if (!actionValidationResult.isOk()) {
                errorMessages.addAll(actionValidationResult.getMessages());
            }
        }
        // An empty list means OK; otherwise this list itself becomes the messages of the error
        // result.
        return errorMessages.isEmpty() ? ValidationResult.createOkResult() : ValidationResult.createErrorResult().withMessages(errorMessages);
    }

    public HttpMethod getUrlActionHttpMethod() {
        assertExistingAction();
        return action.getMethod();
    }

    public boolean isRedirectAction() {
        assertExistingAction();
        return action.isRedirect();
    }

    public UrlResponseAction getUrlResponseAction() {
        assertExistingAction();
        return action.getResponseAction();
    }

    public String getActionUrl() {
        assertExistingAction();
        return action.getUrl();
    }

    /**
     * Guards every action accessor. action stays null until some property other than caption or
     * icon has been resolved.
     */
    private void assertExistingAction() {
        if (Objects.isNull(action)) {
            throw new PropertyNotSetException("action section must be specified in properties!");
        }
    }

    public String getParsedActionUrl(UrlActionContextValueProvider valueProvider) {
        assertExistingAction();
        return action.getParsedUrl(valueProvider);
    }

    public VaadinIcons getIcon() {
        return icon;
    }


    public class PropertyResolver {
        protected static final String CAPTION = "caption";
        protected static final String ICON = "icon";

        public boolean resolve(String property, String value) {
            if (Objects.isNull(value) || Objects.isNull(property)) return false;
            switch (property) {
                case CAPTION:
                    return setCaption(value);
                case ICON:
                    return setIcon(value);
                default:
                    // Any unrecognised name is treated as an action property, so whether an
                    // unknown name is accepted depends on UrlAction.resolveProperty.
                    return setActionProperty(property, value);
            }
        }

        private boolean setCaption(String caption) {
            ExtensionButtonDetails.this.caption = caption;
            return true;
        }

        private boolean setIcon(String icon) {
            try {
                // The text is upper-cased before the enum lookup. An unknown name logs the error,
                // keeps the previous icon and reports false.
                ExtensionButtonDetails.this.icon = VaadinIcons.valueOf(StringUtils.upperCase(icon));
            } catch (IllegalArgumentException e) {
                log.error("could not convert:{} to VaadinIcon", icon, e);
                return false;
            }
            return true;
        }

        private boolean setActionProperty(String actionProperty, String value) {
            // The action is created before the property is checked, so even a rejected name leaves
            // an action in place. After that, validate checks the action instead of reporting it
            // missing.
            if (Objects.isNull(action)) {
                action = new UrlAction();
            }
            return action.resolveProperty(actionProperty, value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionButtonDetails that = (ExtensionButtonDetails) o;
        return Objects.equals(caption, that.caption) &&
                icon == that.icon &&
                Objects.equals(action, that.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(caption, icon, action);
    }
}
