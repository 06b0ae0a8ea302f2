/*
 * Shows a domain element's attributes as a collapsible section around a tree grid, with buttons to
 * clear filters, switch every attribute into edit mode, save, and copy values from or to another
 * element. The constructor sorts the attributes before init builds the grid and section, so the
 * section title can show their count. Edit mode is one flag, flipped by the edit/cancel button and
 * by a save whose values are valid. Each flip shows or hides the save button, enables or disables
 * the copy buttons and reports the new state to the presenter. Grid filters live in a shared
 * holder keyed by the path without its last bracketed part, so they carry over when the grid is
 * rebuilt.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.event.ShortcutAction;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractSectionElementComponent;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class DomainElementAttributesComponent extends AbstractSectionElementComponent {
    private static final long serialVersionUID = -2942495725090987576L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainElementAttributesComponent.class);

    private transient DomainElementDto dto;
    private transient List<DomainElementAttributeDto> attributes;

    /**
     * True while all attributes are editable at once; it drives the save, cancel and copy button
     * states.
     */
    private boolean allElementsEditionMode = false;
    private Button editCancel;
    private Button saveBtn;
    private Button copyFromBtn;
    private Button copyToBtn;
    private Button clearFilterBtn;
    private DomainElementAttributeTreeGrid grid;
    private String path;
    private String pathWithoutCollectionCode;
    private PopupButton additionalActionBtn;
    private transient DomainFilterValuesHolder domainFilterValuesHolder;

    DomainElementAttributesComponent(DomainElementPresenter presenter, DomainElementDto dto, String path,
                                     DomainFilterValuesHolder domainFilterValuesHolder) {
        super(presenter, null);
        this.domainFilterValuesHolder = domainFilterValuesHolder;
        this.dto = dto;
        this.path = path;
        this.pathWithoutCollectionCode = removeCollectionCodeFromPath(path);
        // Attributes must be loaded before init, because the section title reads their count.
        reloadAttributes(false);
        addStyleName("domain-element-section");
        init(null);

        mainLayout.setSizeFull();
    }

    /**
     * Keeps everything before the last "[", so "a/b[X]" gives "a/b"; a path without "[" makes
     * substring throw, so callers must pass a bracketed path.
     */
    private String removeCollectionCodeFromPath(String path) {
        return path.substring(0, path.lastIndexOf("["));
    }

    /**
     * While editing all attributes the copy buttons stay disabled, so outside requests to change
     * them are ignored.
     */
    void changeActionStatus(boolean buttonsEnable) {
        if (!allElementsEditionMode) changeCopyButtonsStatus(buttonsEnable);
    }

    void changeCopyButtonsStatus(boolean buttonsEnable) {
        // A button is enabled only when the caller asks for it and the presenter grants write
        // access.
        copyFromBtn.setEnabled(buttonsEnable && ((DomainElementPresenter) presenter).isWriteAccess());
        copyToBtn.setEnabled(buttonsEnable && ((DomainElementPresenter) presenter).isWriteAccess());
    }

    /**
     * With forceReload the complete element is fetched first, so the list is sorted from the fresh
     * dto.
     */
    private void reloadAttributes(boolean forceReload) {
        if (forceReload) {
            reloadDomainElement();
        }
        this.attributes = dto.getAttributes();
        // Sorts in place by group order, then attribute order, then code; groups 1 and 2 give -1,
        // so group 1 comes first, and equal groups and orders fall back to comparing codes.
        attributes.sort((o1, o2) -> {
            int group = o1.getGroupOrder() - o2.getGroupOrder();
            if (group == 0) {
                int order = o1.getAttrOrder().compareTo(o2.getAttrOrder());
                if (order == 0) {
                    return o1.getCode().compareTo(o2.getCode());
                } else return order;
            } else return group;
        });
    }

    private void reloadDomainElement() {
        // Only the dto is replaced here; the attributes field still holds the list taken on the
        // last reload.
        this.dto = ((DomainElementPresenter) presenter).getCompleteDomainElement(path);
    }

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    @Override
    protected void initBody() {
        // The grid is added to mainLayout before the section is built around mainLayout.
        changeLayoutProperties();
        mainLayout.addComponent(initGrid());
        initSection();
    }

    @Override
    protected void initSection() {
        section = new AccordionSection(mainLayout, getSectionTitle(), true);
        addSectionButtons();
    }

    /**
     * With five attributes the title is the message text followed by " [5]"; with a null list it
     * is the message alone.
     */
    private String getSectionTitle() {
        StringBuilder title = new StringBuilder(Messages.message("domain.view.attributes.title"));
        if (attributes != null) {
            title.append(" [").append(attributes.size()).append("]");
        }
        return title.toString();
    }

    private void addSectionButtons() {
        section.addSectionButton(createClearFilterButton());
        section.addSectionButton(createSaveButton());
        section.addSectionButton(createEditButton());
        section.addSectionButton(additionalActionButton());
    }

    private Button createClearFilterButton() {
        clearFilterBtn = RedesignedComponentsFactory.mppButton(Messages.message("domain.view.clearFilter.button"));
        clearFilterBtn.setDescription(clearFilterBtn.getCaption());
        // Clears both the stored filters for this path and the filters shown in the grid, so a
        // rebuilt grid does not restore them.
        clearFilterBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            domainFilterValuesHolder.clearFilters(pathWithoutCollectionCode);
            grid.clearFilters();
        });
        return clearFilterBtn;
    }

    private Button additionalActionButton() {
        additionalActionBtn = RedesignedComponentsFactory.additionalPanelBtn();
        // The cast relies on the factory's popup content being a v7 VerticalLayout.
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(createCopyFromButton());
        popupLayout.addComponent(createCopyToButton());
        return additionalActionBtn;
    }

    private boolean isValid() {
        return grid.isValid();
    }

    private Button createEditButton() {
        editCancel = RedesignedComponentsFactory.mppButton(Messages.message("common.edit"));
        editCancel.setClickShortcut(ShortcutAction.KeyCode.E, ShortcutAction.ModifierKey.ALT);
        editCancel.addStyleName("shortcut");
        editCancel.setDescription(editCancel.getCaption());
        editCancel.setIcon(VaadinIcons.PENCIL);
        // Enabled by role, but visible only when the element allows editing and the presenter
        // grants write access.
        editCancel.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        editCancel.setVisible(!dto.isEditionDisable() && ((DomainElementPresenter) presenter).isWriteAccess());
        editCancel.addClickListener((Button.ClickListener & Serializable) event -> wholeElementEditableToggle());
        return editCancel;
    }

    private Button createSaveButton() {
        saveBtn = RedesignedComponentsFactory.mppButton(Messages.message("common.save"));
        saveBtn.addStyleName("select-action shortcut");
        saveBtn.setDescription(saveBtn.getCaption());
        saveBtn.setIcon(FontAwesome.SAVE);
        saveBtn.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        saveBtn.setClickShortcut(ShortcutAction.KeyCode.S, ShortcutAction.ModifierKey.ALT);
        saveBtn.setVisible(false);
        saveBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // saveAttributes validates on its own; the check here decides only whether edit mode
            // ends.
            saveAttributes();
            // Saving ends edit mode only when the entered values are valid.
            if (isValid()) {
                wholeElementEditableToggle();
            }
        });
        return saveBtn;
    }

    void saveAttributes() {
        LOGGER.debug("saving new attributes");
        // Copies the grid's editor values into the dto before validating, so validation sees what
        // the user entered.
        grid.updateDtoValues();
        // Invalid values skip both modify and the reload, so the grid keeps the entered values.
        if (isValid()) {
            ((DomainElementPresenter) presenter).modify(dto, getAttributesToSave(), false);
            // The dto is reloaded only when modify ran.
            reloadDomainElement();
        }
    }

    private Button createCopyFromButton() {
        copyFromBtn = RedesignedComponentsFactory.linkButton(Messages.message("domain.view.attributes.copyFrom"));
        copyFromBtn.setDescription(copyFromBtn.getCaption());
        copyFromBtn.setIcon(VaadinIcons.COPY);
        copyFromBtn.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        copyFromBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            LOGGER.debug("btn copyFrom pressed");
            ((DomainElementPresenter) presenter).processCopyFrom(dto, path);
        });
        // This replaces the role-based setting above, so the final state depends on write access
        // alone.
        copyFromBtn.setEnabled(((DomainElementPresenter) presenter).isWriteAccess());
        return copyFromBtn;
    }

    private Button createCopyToButton() {
        copyToBtn = RedesignedComponentsFactory.linkButton(Messages.message("domain.view.attributes.copyTo"));
        copyToBtn.setDescription(copyToBtn.getCaption());
        copyToBtn.setIcon(VaadinIcons.COPY);
        copyToBtn.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        copyToBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            LOGGER.debug("btn copyTo pressed");
            ((DomainElementPresenter) presenter).processCopyTo(dto, path);
        });
        // Copying to another element also needs at least one attribute with a non-blank value.
        copyToBtn.setEnabled(((DomainElementPresenter) presenter).isWriteAccess() && isSomethingToCopy());
        return copyToBtn;
    }

    /**
     * Returns every attribute, edited or not, and writes grid values into those in edit mode,
     * changing the attribute objects themselves.
     */
    private List<DomainElementAttributeDto> getAttributesToSave() {
        List<DomainElementAttributeDto> elementAttributes = new ArrayList<>();
        for (DomainElementAttributeDto attr : attributes) {
            if (grid.isInEditMode(attr.getId())) {
                attr.setValue(grid.getValue(attr.getId()));
            }
            elementAttributes.add(attr);
        }
        return elementAttributes;
    }


    /**
     * Flips the flag first, because the grid, the buttons and the presenter all read the new value
     * below.
     */
    private void wholeElementEditableToggle() {
        allElementsEditionMode = !allElementsEditionMode;

        grid.changeAllAttributesEditionStatus(allElementsEditionMode);

        if (allElementsEditionMode) {
            resetEdit(Messages.message("common.cancel"), VaadinIcons.ROTATE_LEFT);
            editCancel.addStyleName("cancel-action");
            editCancel.removeStyleName("shortcut");
            saveBtn.setVisible(true);
        } else {
            resetEdit(Messages.message("common.edit"), VaadinIcons.PENCIL);
            editCancel.removeStyleName("cancel-action");
            saveBtn.setVisible(false);
        }

        grid.refresh();
        // Copy buttons come back only when edit mode ends; copy-to also needs a non-blank value.
        copyToBtn.setEnabled(!allElementsEditionMode && isSomethingToCopy());
        copyFromBtn.setEnabled(!allElementsEditionMode);
        presenter.editionStatus(allElementsEditionMode);
    }

    /**
     * Returns true on the first value that is not null, empty or whitespace; an empty list gives
     * false.
     */
    private boolean isSomethingToCopy() {
        for (DomainElementAttributeDto attr : attributes) {
            if (StringUtils.isNotBlank(attr.getValue())) {
                return true;
            }
        }
        return false;
    }

    private void resetEdit(String message, FontIcon icon) {
        editCancel.setCaption(message);
        editCancel.setDescription(message);
        editCancel.setIcon(icon);
    }

    private void changeLayoutProperties() {
        mainLayout.setMargin(false);
        mainLayout.setSpacing(false);
    }

    /**
     * Saves the old grid's filters before replacing it, so the new grid loads them again from the
     * shared holder.
     */
    private Component initGrid() {
        if (grid != null) {
            grid.saveCurrentFilters();
        }
        grid = new DomainElementAttributeTreeGrid(this, (DomainElementPresenter) presenter, domainFilterValuesHolder);
        grid.loadFilters();
        return grid;
    }

    public void restore() {
        section.openWithoutMaximized();
    }

    boolean isAllElementsEditionMode() {
        return allElementsEditionMode;
    }

    /**
     * Returns the sorted list itself, not a copy, so changes made by callers show up here.
     */
    List<DomainElementAttributeDto> getAttributes() {
        return attributes;
    }

    String getPathWithoutCollectionCode() {
        return pathWithoutCollectionCode;
    }
}
