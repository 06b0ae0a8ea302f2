package pl.dormezo.mpp.ui.extension.component.label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

/**
 * Holds the caption and color a label shows for one response value. Values are filled one property
 * at a time through resolve and then checked by validate. Only the keys color and caption are
 * accepted, and the setters are private, so the values change only through resolve.
 */
public class UrlLabelResponseDetails implements ExtensionComponentDetails {

    private static final String COLOR_PROPERTY = "color";
    private static final String CAPTION_PROPERTY = "caption";

    private String color;
    private String caption;

    public String getColor() {
        return color;
    }

    private void setColor(String color) {
        this.color = color;
    }

    public String getCaption() {
        return caption;
    }

    private void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public ValidationResult validate() {
        // Both checks always run, so details missing both caption and color report two messages in
        // one error result.
        Collection<String> errorMessages = new ArrayList<>();

        if (StringUtils.isEmpty(caption)) {
            errorMessages.add("response label caption cannot be null/empty");
        }

        if (StringUtils.isEmpty(color)) {
            errorMessages.add("response label color cannot be null/empty");
        }

        return errorMessages.isEmpty() ?
                ValidationResult.createOkResult() :
                ValidationResult.createErrorResult().withMessages(errorMessages);
    }

    @Override
    public boolean resolve(String responseProperty, String value) {
        // A null or empty key or value is rejected and leaves the stored value unchanged.
        if (StringUtils.isEmpty(responseProperty) || StringUtils.isEmpty(value)) {
            return false;
        }

        switch (responseProperty) {
            case COLOR_PROPERTY:
                // Color is stored lowercased, so Red and RED both become red.
                setColor(value.toLowerCase());
                return true;
            case CAPTION_PROPERTY:
                setCaption(value);
                return true;
            // Unknown keys return false, which lets the caller report the property as unresolved.
            default:
                return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlLabelResponseDetails that = (UrlLabelResponseDetails) o;
        return Objects.equals(color, that.color) && Objects.equals(caption, that.caption);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, caption);
    }
}
