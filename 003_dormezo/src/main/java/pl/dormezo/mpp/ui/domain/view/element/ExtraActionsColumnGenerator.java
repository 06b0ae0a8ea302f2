/*
 * Builds the cell component for the actions column of DomainElementAttributeTreeGrid, one small
 * button layout per attribute row. A row in edit mode gets a default-value button when it has a
 * default, plus save and cancel unless the grid is editing all elements at once. Any other row
 * gets an edit button and, if it has a value, a copy-to-clipboard button. Every button calls back
 * into the grid, which tracks edit state, saves, validates and sets defaults. Rendering an editing
 * row disables the grid's copy buttons, and save or cancel re-enables them.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.ValueProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementAttributeTreeGrid.AttributeDto;
import pl.dormezo.mpp.util.ui.ClipboardUtils;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

@SuppressWarnings("Duplicates")
class ExtraActionsColumnGenerator implements
        ValueProvider<AttributeDto, Component> {

    private static final long serialVersionUID = 868364204558094435L;

    private DomainElementAttributeTreeGrid grid;

    ExtraActionsColumnGenerator(DomainElementAttributeTreeGrid grid) {
        this.grid = grid;
    }

    @Override
    public Component apply(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        if (attributeDto == null || attributeDto.isGroupDto()) {
            return null;
        }

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(false);

        if (grid.isInEditMode(attributeDto.getId())) {
            // Copy buttons are disabled while this row is being edited, and cancelEdition or a
            // valid save turns them back on.
            grid.changeCopyButtonsStatus(false);

            if (hasDefaultValue(attributeDto))
                buttonsLayout.addComponent(createDefaultButton(attributeDto));

            if (!grid.isAllElementsEditionMode()) {
                // Index 0 puts save before the default button added above, so the order is save,
                // default, cancel.
                buttonsLayout.addComponent(createSaveButton(attributeDto), 0);
                buttonsLayout.addComponent(createCancelButton(attributeDto));
            }
        } else {
            buttonsLayout.addComponent(createEditButton(attributeDto));
            if (hasValue(attributeDto))
                addClipboardButton(buttonsLayout, attributeDto.getValue());
        }

        grid.recalculateColumnWidths();
        return buttonsLayout;
    }

    private Button createSaveButton(AttributeDto attributeDto) {
        Button saveButton = RedesignedComponentsFactory.inTableBtn(FontAwesome.SAVE);
        saveButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        saveButton.setDescription(Messages.message("common.save"));
        saveButton.addClickListener((Button.ClickListener & Serializable) event -> saveAttribute(attributeDto));
        // Save is enabled only when the user has a parameter write right; cancel is always
        // enabled.
        saveButton.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return saveButton;
    }

    private void saveAttribute(AttributeDto attributeDto) {
        // Saves through the grid. Only valid values take this row out of edit mode.
        grid.saveAttributes();
        if (grid.isValid()) {
            grid.changeAttributeEditionStatus(attributeDto, false);
            grid.changeCopyButtonsStatus(true);
        }
    }

    private Button createCancelButton(AttributeDto attributeDto) {
        Button cancelButton = Buttons.inTableBtn(VaadinIcons.ROTATE_LEFT);
        cancelButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        cancelButton.setDescription(Messages.message("common.cancel"));
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> cancelEdition(attributeDto));
        return cancelButton;
    }

    /**
     * Leaves edit mode without saving and re-enables the copy buttons that apply disabled.
     */
    private void cancelEdition(AttributeDto attributeDto) {
        grid.changeAttributeEditionStatus(attributeDto, false);
        grid.changeCopyButtonsStatus(true);
    }

    private Button createEditButton(AttributeDto attributeDto) {
        Button editButton = Buttons.inTableBtn(VaadinIcons.PENCIL);
        editButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Switches only this row into edit mode. The button is enabled only with a parameter write
        // right.
        editButton.addClickListener((Button.ClickListener & Serializable) event -> grid.changeAttributeEditionStatus(
                attributeDto, true));
        editButton.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return editButton;
    }

    private boolean hasDefaultValue(AttributeDto attribute) {
        return attribute.getDefaultValue() != null;
    }

    private Button createDefaultButton(AttributeDto attribute) {
        Button defaultButton = Buttons.inTableBtn(VaadinIcons.COG);
        defaultButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // The grid decides how the attribute's default value is applied.
        defaultButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> grid.setDefaultValue(attribute));
        return defaultButton;
    }

    private boolean hasValue(DomainElementAttributeTreeGrid.AttributeDto attribute) {
        return attribute.getValue() != null;
    }

    private void addClipboardButton(HorizontalLayout columnLayout, String value) {
        // The copied text is the value with its prefix removed by trimValuePrefix. The copy button
        // uses the same write-right rule as editing.
        ClipboardButton clipboardButton = ClipboardUtils.addCopyToClipboardButton(columnLayout, trimValuePrefix(value), true);
        clipboardButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        clipboardButton.addStyleName("clipboard-table");
        clipboardButton.setDescription(Messages.message("common.clipboard.button.description",
                Messages.message("common.clipboard.domain.description")));
        clipboardButton.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        columnLayout.setComponentAlignment(clipboardButton, Alignment.MIDDLE_CENTER);
    }

    /**
     * Removes a leading "$p" or "$f" marker and trims what follows it; for example, "$p  rate"
     * becomes "rate". Values without either marker, including " $p" with a leading space, are
     * returned unchanged.
     */
    private String trimValuePrefix(String value) {
        if (value.startsWith("$p"))
            return value.substring("$p".length()).trim();
        if (value.startsWith("$f"))
            return value.substring("$f".length()).trim();

        return value;
    }
}
