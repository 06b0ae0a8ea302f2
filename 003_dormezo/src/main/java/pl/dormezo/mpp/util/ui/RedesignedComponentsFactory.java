package pl.dormezo.mpp.util.ui;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;

/**
 * Factory for project components according to new layout.
 *
 */
public class RedesignedComponentsFactory {

    /**
     * Static factory only. The constructor throws, so even reflection cannot create an instance.
     */
    private RedesignedComponentsFactory() {
        throw new IllegalStateException();
    }

    /**
     * Create component that consist of caption above element.
     *
     * @param captionText description before element
     * @param belowComponent component below caption
     * @return component with element
     */
    public static CssLayout createInlineElement(String captionText, AbstractComponent belowComponent) {
        CssLayout fieldWithCaptionAbove = new CssLayout();
        fieldWithCaptionAbove.setStyleName("field-with-caption-above");

        Label caption = new Label(captionText);
        // Undefined width lets the caption take only its text width inside the CSS layout.
        caption.setWidthUndefined();
        fieldWithCaptionAbove.addComponent(caption);

        fieldWithCaptionAbove.addComponent(belowComponent);
        return fieldWithCaptionAbove;
    }

    /**
     * Create project custom button.
     *
     * @param caption caption of button
     * @return component with element
     */
    public static Button mppButton(String caption) {
        Button button = new Button(caption);
        button.setStyleName("mpp-button");
        return button;
    }

    /**
     * Return button for panels in popup styles.
     *
     * @param caption Caption or null
     * @param icon Icon or null
     * @return Vaadin's button
     */
    public static Button panelButton(String caption, VaadinIcons icon) {
        Button button = mppButton(caption);
        // addStyleName keeps the mpp-button style set by mppButton, where setStyleName would
        // replace it.
        button.addStyleName("panel-button");
        if (icon != null) {
            button.setIcon(icon);
        }
        return button;
    }

    /**
     * Create dashboard link button; clicking it currently shows a "not implemented" notification.
     *
     * @param tooltip title of section should be add
     * @return Vaadin's button
     */
    public static Button toDashboardPanelBtn(String tooltip) {
        Button button = panelButton(Messages.message("common.link"), VaadinIcons.PIN);
        // Each caller adds the listener that saves its filter to the dashboard.
        button.setDescription(Messages.message("common.dashboard.add.tooltip", tooltip));
        return button;
    }

    /**
     * Open dialog to create new dashboard element with description
     *
     * @param parameter parameter
     */
    public static void processDashboardNewElement(OrganizerParameter parameter) {
        // With a null parameter, only a notification is shown and no dialog opens.
        if (parameter != null) {
            HorizontalLayout body = new HorizontalLayout();

            TextArea description = new TextArea(Messages.message("common.dashboard.label"));
            // The description is limited to 250 characters.
            description.setMaxLength(250);
            description.setColumns(50);
            description.setRows(5);
            description.setValidationVisible(false);
            description.addValidator((Validator & Serializable) value -> {
                // The check reads the field's current value, not the value argument.
                // Whitespace-only text counts as blank.
                if (StringUtils.isBlank(description.getValue())) {
                    throw new Validator.InvalidValueException(Messages.message("common.dashboard.validation.msg"));
                }
            });
            body.addComponent(description);

            DialogBox.AcceptCancelDialogBox.openConfirm(Messages.message("common.dashboard.title"), body,
                    description,
                    result -> {
                        // The description is copied to the DTO and saved only when the dialog is
                        // accepted.
                        if (result) {
                            parameter.getDto().setDescription(description.getValue());

                            parameter.getService().save(parameter.getDto());
                            Notification.show(Messages.message("common.save.success"));
                        }
                    });
        } else {
            Notification.show(Messages.message("dashboard.no-parameter.msg"));
        }
    }

    /**
     * Button that display popup
     *
     * @return popup button
     */
    public static PopupButton additionalPanelBtn() {
        PopupButton button = new PopupButton();
        button.setIcon(FontAwesome.ALIGN_JUSTIFY);
        button.setStyleName("mpp-button");

        VerticalLayout popupLayout = new VerticalLayout();
        // The popup content starts empty. Callers add their components to this layout.
        button.setContent(popupLayout);

        return button;
    }

    /**
     * Button for remove row in table
     *
     * @return button
     */
    public static Button removeInTableBtn() {
        Button button = inTableBtn(VaadinIcons.CLOSE);
        button.addStyleName("remove-active");

        return button;
    }

    /**
     * Icon button (link style) for table
     *
     * @param icon icon of button
     * @return Button
     */
    public static Button inTableBtn(FontAwesome icon) {
        Button button = linkButton();
        button.setIcon(icon);
        return button;
    }

    /**
     * Icon button (link style) for table
     *
     * @param icon icon of button
     * @return Button
     */
    public static Button inTableBtn(VaadinIcons icon) {
        Button button = linkButton();
        button.setIcon(icon);
        return button;
    }

    /**
     * Link style button
     *
     * @param caption caption for button
     * @return button
     */
    public static Button linkButton(String caption) {
        Button button = linkButton();
        button.setCaption(caption);
        return button;
    }

    /**
     * Link style button
     *
     * @return button
     */
    public static Button linkButton() {
        Button button = new Button();
        button.addStyleName("link");
        return button;
    }

    /**
     * Button for copy text from custom component to clipboard. Component should contains {@link Label} with
     * {@link #hiddenLabel(String)} style.
     *
     * @param targetId id of component id
     * @param replaceButtonWithIcon true to display icon instead button
     * @return button
     */
    static ClipboardButton clipboardButton(String targetId, boolean replaceButtonWithIcon) {
        ClipboardButton clipboardButton = new ClipboardButton(targetId);
        clipboardButton
                .setClipboardButtonCaption(replaceButtonWithIcon ? "" : Messages.message("common.clipboard.button.caption"));
        clipboardButton.setStyleName(replaceButtonWithIcon ? "clipboard" : "clipboard-mpp-button");
        // Cast to Serializable for the same reason as the other listeners here.
        clipboardButton.addSuccessListener((ClipboardButton.SuccessListener & Serializable) () -> Notification.show(Messages.message("common.clipboard.copy")));
        return clipboardButton;
    }

    /**
     * Label to clipboard
     *
     * @param value value for hidden label
     * @return label
     */
    static Label hiddenLabel(String value) {
        Label label = new Label(value);
        // The hide-label style marks this label as the copy source that clipboardButton's target
        // component should contain.
        label.addStyleName("hide-label");
        // A null width makes the width undefined, sized to the text.
        label.setWidth(null);
        return label;
    }

}
