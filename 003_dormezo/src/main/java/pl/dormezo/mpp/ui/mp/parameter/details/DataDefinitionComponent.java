/*
 * Builds the accordion section that shows and edits a parameter's definition: a header of action
 * buttons, a popup of secondary actions, and form rows for code, description, region, categories,
 * flags, sort order and levels. Each button only forwards its click to the ParameterDetailsView.
 * Form fields are created once, then reused, and bound to the view's Binder on ParameterDto, so
 * the DTO is read and written through that binder. refresh() empties the body, rebuilds the rows
 * with enabled states taken from view.isEdited(), and then sets button visibility for either
 * archived or default mode. Category changes come back through the CategoryListComponent listener
 * and are applied directly to the parameter.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static com.vaadin.icons.VaadinIcons.CLOSE;
import static com.vaadin.icons.VaadinIcons.COPY;
import static com.vaadin.icons.VaadinIcons.DOWNLOAD;
import static com.vaadin.icons.VaadinIcons.EXTERNAL_LINK;
import static com.vaadin.icons.VaadinIcons.LIST;
import static com.vaadin.icons.VaadinIcons.PENCIL;
import static com.vaadin.icons.VaadinIcons.PLUS;
import static com.vaadin.icons.VaadinIcons.ROTATE_LEFT;
import static com.vaadin.icons.VaadinIcons.ROTATE_RIGHT;
import static com.vaadin.icons.VaadinIcons.SEARCH;
import static com.vaadin.icons.VaadinIcons.TIME_BACKWARD;
import static com.vaadin.icons.VaadinIcons.UNLINK;
import static com.vaadin.icons.VaadinIcons.UPLOAD;
import static com.vaadin.server.FontAwesome.FLOPPY_O;
import static pl.dormezo.mpp.mp.service.security.UserRoleChecker.hasAnyParamWriteRight;
import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.util.ui.RedesignedComponentsFactory.additionalPanelBtn;
import static pl.dormezo.mpp.util.ui.RedesignedComponentsFactory.linkButton;
import static pl.dormezo.mpp.util.ui.RedesignedComponentsFactory.toDashboardPanelBtn;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.vaadin.alump.ckeditor.CKEditorConfig;
import org.vaadin.alump.ckeditor.CKEditorTextField;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.runtime.sorter.SortConfigParser;
import pl.dormezo.hyperon.runtime.sorter.SortConfigValidationResult;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.mp.parameter.CategoryListComponent;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.CKEditorHonoringNewLines;
import pl.dormezo.mpp.utils.validation.ParFunValidationUtils;
import pl.dormezo.mpp.utils.validation.ValidationException;

/**
 * Holds no parameter data of its own: the view supplies the edit, new, slave and archived flags,
 * the binder and the ParameterDto, and this class only arranges widgets around them.
 */
class DataDefinitionComponent extends AccordionSection implements CategoryListComponent.EventListener {
    private ParameterDetailsView view;
    /**
     * The same layout that is passed to the superclass as the section body; addComponents fills it
     * and refresh empties it before refilling.
     */
    private VerticalLayout definitionLayout;

    private Button saveButton;
    private Button cancelButton;
    private Button editButton;
    private Button toDashboardButton;
    private Button cloneButton;
    private Button historyButton;
    /**
     * Popup whose content layout holds the secondary link buttons created in createButtons.
     */
    private PopupButton additionalActionBtn;

    private Button editCodeButton;
    private Button exportButton;
    private Button importButton;
    private Button exportCSVButton;
    private Button importCSVButton;
    private Button removeButton;
    private Button regionButton;
    private Button addSlaveButton;
    private Button slaveListButton;
    private Button findUsagesButton;
    private Button archiveRestoreButton;

    /**
     * Replaced with a new instance on every addComponents call, so it always refers to the levels
     * component of the layout currently shown.
     */
    private LevelsComponent levelsComponent;

    /**
     * These form fields are created lazily by their getters and kept across refreshes, so each one
     * is bound to the view's binder only once even though it is re-added to the body many times.
     */
    private TextField codeTextField;
    private TextField descriptionTextField;
    private TextField regionTextField;
    private ComboBox<RegionVersionDto> regionComboBox;

    private CheckBox nullableCheckBox;
    private CheckBox cacheableCheckBox;
    private CheckBox distinctCheckBox;
    private CheckBox externalSourceCheckBox;
    private TextField sortTextField;

    /**
     * Creates the buttons before the form rows. Button visibility is not set here; it is set only
     * in refresh through setInArchiveMode or setInDefaultMode.
     */
    DataDefinitionComponent(ParameterDetailsView view, VerticalLayout body, String caption, boolean showBody, final EventBus eventBus, String instanceId) {
        super(body, caption, showBody, eventBus, instanceId);

        this.definitionLayout = body;
        this.view = view;

        createButtons();
        // A slave parameter gets a tag in the section header in addition to the master link that
        // the second row shows.
        if (view.isSlaveParameter()) {
            addTag(message("parametrization.parameters.details.slave"));
        }
        addComponents();
    }

    /**
     * The first six buttons go straight into the section header. The remaining eleven are only
     * created here and are placed later inside the additional-actions popup.
     */
    private void createButtons() {
        saveButton = createSaveButton();
        addSectionButton(saveButton);

        cancelButton = createCancelButton();
        addSectionButton(cancelButton);

        editButton = createEditButton();
        addSectionButton(editButton);

        toDashboardButton = createDashboardButton();
        addSectionButton(toDashboardButton);

        cloneButton = createCloneButton();
        addSectionButton(cloneButton);

        historyButton = createHistoryButton();
        addSectionButton(historyButton);

        // All of these must be assigned before createAdditionalActions runs, because that method
        // adds these fields to the popup; calling it earlier would add null components.
        editCodeButton = createEditCodeButton();
        exportButton = createExportButton();
        importButton = createImportButton();
        exportCSVButton = createCSVExportButton();
        importCSVButton = createCSVImportButton();
        removeButton = createRemoveButton();
        regionButton = createRegionButton();
        addSlaveButton = createAddSlaveButton();
        slaveListButton = createSlaveListButton();
        findUsagesButton = createFindUsagesButton();
        archiveRestoreButton = createArchiveRestoreButton();

        additionalActionBtn = createAdditionalActions();
        addSectionButton(additionalActionBtn);

        // The copied text is the parameter code read once at construction time.
        addCopyToClipboardButton(view.getParameterCode(), message("common.clipboard.button.description", message("common.clipboard.parameter.description")));
    }

    /**
     * The intersection cast with Serializable makes the lambda serializable, so the listener can
     * be stored with a serialized Vaadin session; every click listener in this class follows the
     * same pattern.
     */
    @SuppressWarnings("unchecked")
    private Button createSaveButton() {
        Button saveButton = UIToolKit.newButton().withCaption(message("common.save"))
                .withClickListener((Button.ClickListener & Serializable) event -> view.saveParameter())
                .build();
        saveButton.addStyleName("select-action");
        saveButton.setIcon(FLOPPY_O);
        return saveButton;
    }

    @SuppressWarnings("unchecked")
    private Button createCancelButton() {
        Button cancelButton = UIToolKit.newButton().withCaption(message("common.cancel"))
                .withClickListener((Button.ClickListener & Serializable) event -> view.cancelChanges())
                .build();
        cancelButton.addStyleName("cancel-action");
        cancelButton.setIcon(ROTATE_LEFT);
        return cancelButton;
    }

    @SuppressWarnings("unchecked")
    private Button createEditButton() {
        Button editButton = UIToolKit.newButton().withCaption(message("common.edit"))
                .withToolTip(message("parametrization.parameters.tooltips.editDefinition"))
                .withClickListener((Button.ClickListener & Serializable) event -> view.startEditing(true))
                .build();
        // The starting state comes from the role check; refresh later overrides it with
        // view.hasWriteAccess() in default mode or with false in archive mode.
        editButton.setEnabled(hasAnyParamWriteRight());
        editButton.setIcon(PENCIL);
        return editButton;
    }

    private Button createDashboardButton() {
        Button toDashboardButton = toDashboardPanelBtn(message("parametrization.parameters.dashboard"));
        toDashboardButton.addClickListener((Button.ClickListener & Serializable) event -> view.saveToDashboard());
        return toDashboardButton;
    }

    private Button createCloneButton() {
        Button cloneButton = new Button(message("parametrization.parameters.clone"));
        cloneButton.setDescription(message("parametrization.parameters.clone.tooltip"));
        cloneButton.setIcon(COPY);
        // Disabled for users without any parameter write right; setInDefaultMode later recomputes
        // this from the view's write access and edit state.
        cloneButton.setEnabled(hasAnyParamWriteRight());
        cloneButton.addClickListener((Button.ClickListener & Serializable) event -> view.copyParameter());
        return cloneButton;
    }

    private Button createHistoryButton() {
        Button historyButton = UIToolKit.newButton().withCaption(message("common.history"))
                .withToolTip(message("parametrization.parameters.history.tooltip"))
                .withClickListener((Button.ClickListener & Serializable) event -> view.showHistory())
                .build();
        historyButton.setIcon(TIME_BACKWARD);
        return historyButton;
    }

    @SuppressWarnings("unchecked")
    private Button createEditCodeButton() {
        Button button = linkButton(message("parametrization.parameters.editCode"));
        button.addStyleName("link");
        button.setIcon(PENCIL);
        button.setDescription(message("parametrization.parameters.editCodePopup.title"));
        button.setEnabled(hasAnyParamWriteRight());
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> view.showEditCodeDialog());
        return button;
    }

    @SuppressWarnings("unchecked")
    private Button createExportButton() {
        Button exportButton = new Button();
        exportButton.setCaption(message("common.exportToXLSx"));
        // The tooltip repeats the caption, as it does for the other import and export buttons.
        exportButton.setDescription(exportButton.getCaption());
        exportButton.addStyleName("link");
        exportButton.setIcon(UPLOAD);
        exportButton.addClickListener((Button.ClickListener & Serializable) event -> view.exportParameter());
        return exportButton;
    }

    @SuppressWarnings("unchecked")
    private Button createImportButton() {
        Button importButton = linkButton(message("common.importFromXlsx"));
        importButton.setIcon(DOWNLOAD);
        importButton.setDescription(importButton.getCaption());
        importButton.addClickListener((Button.ClickListener & Serializable) event -> view.importParameter());
        return importButton;
    }

    @SuppressWarnings("unchecked")
    private Button createCSVExportButton() {
        Button exportButton = new Button();
        exportButton.setCaption(message("parametrization.parameters.csv.export"));
        exportButton.setDescription(exportButton.getCaption());
        exportButton.addStyleName("link");
        exportButton.setIcon(UPLOAD);
        exportButton.addClickListener((Button.ClickListener & Serializable) event -> view.exportParameterToCSV());
        return exportButton;
    }

    @SuppressWarnings("unchecked")
    private Button createCSVImportButton() {
        Button exportButton = new Button();
        exportButton.setCaption(message("parametrization.parameters.csv.import"));
        exportButton.setDescription(exportButton.getCaption());
        exportButton.addStyleName("link");
        exportButton.setIcon(DOWNLOAD);
        exportButton.addClickListener((Button.ClickListener & Serializable) event -> view.importParameterFromCSV());
        return exportButton;
    }

    @SuppressWarnings("unchecked")
    private Button createRemoveButton() {
        Button removeButton = linkButton(message("common.remove"));
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> view.removeParameter());
        removeButton.addStyleName("link");
        removeButton.setIcon(CLOSE);
        return removeButton;
    }

    /**
     * The caption is chosen only when the button is built, and refresh does not rebuild buttons.
     * For example, a parameter that has a region when this component is created keeps the "detach"
     * caption after its region changes, until a new component is created.
     */
    @SuppressWarnings("unchecked")
    private Button createRegionButton() {
        String caption = view.hasParameterRegion() ? message("parametrization.parameters.detachRegion")
                : message("parametrization.parameters.setRegion");
        Button button = linkButton(caption);
        button.setDescription(caption);
        button.addClickListener((Button.ClickListener & Serializable) event -> view.changeRegion());
        button.setIcon(UNLINK);
        return button;
    }

    @SuppressWarnings("unchecked")
    private Button createAddSlaveButton() {
        Button addSlaveButton = linkButton(message("parametrization.parameters.details.add.slave"));
        addSlaveButton.setIcon(PLUS);
        addSlaveButton.setDescription(message("parametrization.parameters.details.add.slave.description"));
        addSlaveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> view.addSlave());
        return addSlaveButton;
    }

    @SuppressWarnings("unchecked")
    private Button createSlaveListButton() {
        Button slaveListButton = linkButton(message("parametrization.parameters.details.slave.list"));
        slaveListButton.setIcon(LIST);
        slaveListButton.setDescription(message("parametrization.parameters.details.slave.description"));
        slaveListButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> view.showSlaveList());
        return slaveListButton;
    }

    private Button createFindUsagesButton() {
        Button findUsagesButton = linkButton(message("global.search.find.usages.button"));
        findUsagesButton.setIcon(SEARCH);
        findUsagesButton.setDescription(message("global.search.find.usages.button.description"));
        findUsagesButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> view.findUsages());
        return findUsagesButton;
    }

    /**
     * Shown only for archived parameters. It is placed in the popup only when the parameter was
     * archived at construction, and setInDefaultMode hides it otherwise.
     */
    private Button createArchiveRestoreButton() {
        Button restoreButton = UIToolKit.newButton()
                .withCaption(message("parametrization.parameters.archivePublish"))
                .withToolTip(message("parametrization.parameters.archivePublish.tooltip"))
                .withClickListener((Button.ClickListener & Serializable) event -> view.restoreParameter())
                .build();
        restoreButton.addStyleName("link");
        restoreButton.setIcon(ROTATE_RIGHT);
        return restoreButton;
    }

    private PopupButton createAdditionalActions() {
        PopupButton additionalActionBtn = additionalPanelBtn();

        // Relies on additionalPanelBtn() returning a popup whose content is a VerticalLayout; any
        // other content type makes this cast throw ClassCastException.
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(editCodeButton);
        popupLayout.addComponent(exportButton);
        popupLayout.addComponent(importButton);
        popupLayout.addComponent(exportCSVButton);
        popupLayout.addComponent(importCSVButton);

        // Decided once at construction, so the restore entry appears in the popup only if the
        // parameter was already archived when this component was built.
        if (view.isArchivedParameter()) {
            popupLayout.addComponent(archiveRestoreButton);
        }

        popupLayout.addComponent(regionButton);
        popupLayout.addComponent(removeButton);
        popupLayout.addComponent(addSlaveButton);
        popupLayout.addComponent(slaveListButton);
        popupLayout.addComponent(findUsagesButton);
        return additionalActionBtn;
    }

    /**
     * Makes an archived parameter effectively read-only. Edit, edit code, import, CSV import,
     * remove, clone and add slave stay disabled. Export and history stay usable, and the restore
     * action is enabled only with write access.
     */
    private void setInArchiveMode() {
        cancelButton.setVisible(false);
        saveButton.setVisible(false);

        editButton.setVisible(true);
        editButton.setEnabled(false);

        toDashboardButton.setVisible(false);
        cloneButton.setEnabled(false);

        editCodeButton.setVisible(true);
        editCodeButton.setEnabled(false);
        importButton.setEnabled(false);
        importCSVButton.setEnabled(false);
        regionButton.setVisible(false);

        exportButton.setVisible(true);
        exportButton.setEnabled(true);

        removeButton.setVisible(true);
        removeButton.setEnabled(false);

        historyButton.setVisible(true);

        addSlaveButton.setEnabled(false);

        archiveRestoreButton.setVisible(true);
        archiveRestoreButton.setEnabled(view.hasWriteAccess());
    }

    /**
     * Derives every button state from five view flags read once at the start. Example: write
     * access, not edited, no entries edited, new, not slave gives this result. Save and cancel are
     * hidden. Edit and edit code are visible. Export, remove and history are hidden because the
     * parameter is new. Clone is enabled, and region is visible but disabled.
     */
    private void setInDefaultMode() {
        boolean hasWriteAccess = view.hasWriteAccess();
        boolean isEdited = view.isEdited();
        boolean isNew = view.isNewParameter();
        boolean areEntriesEdited = view.areEntriesEdited();
        boolean isSlave = view.isSlaveParameter();

        editButton.setEnabled(hasWriteAccess);

        cancelButton.setVisible(isEdited);
        saveButton.setVisible(isEdited);
        // While either the definition or the entries are being edited, the whole popup is disabled
        // and edit is hidden, so no secondary action can run over unsaved changes.
        additionalActionBtn.setEnabled(!isEdited && !areEntriesEdited);
        editButton.setVisible(!isEdited && !areEntriesEdited);

        importButton.setEnabled(hasWriteAccess);
        importCSVButton.setEnabled(hasWriteAccess);
        editCodeButton.setVisible(!isEdited && !areEntriesEdited);
        toDashboardButton.setVisible(true);
        regionButton.setVisible(true);

        // Export needs a stored parameter that is not being edited, so it is hidden for new
        // parameters and during editing.
        exportButton.setVisible(!isEdited && !isNew);

        // Without write access both actions are disabled whatever the edit state; with it, region
        // changes also require a saved parameter that is not being edited.
        if (hasWriteAccess) {
            cloneButton.setEnabled(!isEdited && !areEntriesEdited);
            regionButton.setEnabled(!isEdited && !isNew);
        } else {
            cloneButton.setEnabled(false);
            regionButton.setEnabled(false);
        }

        // The enabled state is updated only while the button is visible; a hidden remove button
        // keeps whatever enabled state it had before.
        removeButton.setVisible(!isNew);
        if (removeButton.isVisible()) {
            removeButton.setEnabled(hasWriteAccess);
        }

        historyButton.setVisible(!isNew);

        // Undoes a restore entry that may have been added to the popup for an archived parameter,
        // since default mode never offers restore.
        archiveRestoreButton.setVisible(false);

        // Slave list and add slave exist only for non-slave parameters, so a slave cannot receive
        // slaves of its own.
        slaveListButton.setVisible(!isSlave);

        addSlaveButton.setVisible(!isSlave);
        if (addSlaveButton.isVisible()) {
            addSlaveButton.setEnabled(hasWriteAccess);
        }
    }

    /**
     * Body order is: code row (only when editing a new parameter), first row, second row, levels,
     * and the input/output level buttons (only when editing). A fresh LevelsComponent is created
     * on every call.
     */
    private void addComponents() {
        if (view.isEdited()) {
            // The Optional is empty for an existing parameter, so its code cannot be edited here;
            // the edit-code popup action handles that case instead.
            getCodeTextField(view.isNewParameter()).ifPresent(this::createCodeLayout);
        }
        definitionLayout.addComponent(createParameterDefinitionFirstRow());
        definitionLayout.addComponent(createParameterDefinitionSecondRow());
        createParameterLevelsComponent();
        definitionLayout.addComponent(levelsComponent);
        if (view.isEdited()) {
            definitionLayout.addComponent(addInOutActionSection());
        }
    }

    private void createCodeLayout(TextField textField) {
        Layout codeLayout = new HorizontalLayout();
        addLabel(codeLayout, message("common.column.code"));
        codeLayout.addComponent(textField);
        definitionLayout.addComponent(codeLayout);
    }

    /**
     * Returns the shared code field only for a new parameter and an empty Optional otherwise.
     * Creating the field also binds it, so for existing parameters no code binding is ever added.
     */
    private Optional<TextField> getCodeTextField(boolean newParam) {
        return newParam ? Optional.of(getCodeTextField()) : Optional.empty();
    }

    private TextField getCodeTextField() {
        if (codeTextField == null) {
            codeTextField = new TextField();
            codeTextField.addStyleName("param-title");
            // Both validators run on the code field: the format check first, then the check
            // against the master's code. The field reads and writes ParameterDto.code through the
            // binder.
            view.getBinder().forField(codeTextField)
                    .withValidator(new CodeValidator())
                    .withValidator(new MasterCodeValidator())
                    .bind((ValueProvider<ParameterDto, String> & Serializable) ParameterDto::getCode, (Setter<ParameterDto, String> & Serializable) ParameterDto::setCode);
        }
        return codeTextField;
    }

    /**
     * Adapts ParFunValidationUtils.checkCode to a Vaadin validator: any ValidationException
     * becomes an error result carrying the exception message, and a null code is checked as an
     * empty string.
     */
    private class CodeValidator implements Validator<String> {

        @Override
        public ValidationResult apply(String code, ValueContext valueContext) {
            try {
                ParFunValidationUtils.checkCode(code == null ? "" : code);
            } catch (ValidationException e) {
                return ValidationResult.error(e.getMessage());
            }

            return ValidationResult.ok();
        }
    }

    /**
     * Adds the label and then gives it undefined size, so it takes only the width of its text
     * inside the row.
     */
    private void addLabel(Layout layout, String value) {
        Label l = new Label(value);
        layout.addComponent(l);
        l.setSizeUndefined();
    }

    private Layout createParameterDefinitionFirstRow() {
        Layout row = createCustomFirstRowLayout(false);
        addLabel(row, message("common.column.description"));
        row.addComponent(createDescriptionField());

        addLabel(row, message("parametrization.parameters.properties.region"));
        row.addComponent(createRegionField());
        row.addComponent(createCategoryComponent());
        return row;
    }

    /**
     * The flag only picks the CSS style name; true is used for the master link block on the right
     * of the second row.
     */
    private Layout createCustomFirstRowLayout(boolean rightAlign) {
        CssLayout row = new CssLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (rightAlign) {
            row.addStyleName("param-first-row-right-align");
        } else {
            row.addStyleName("param-first-row");
        }
        return row;
    }

    /**
     * Receives every category and the parameter's current ones. The third argument is 18 in edit
     * mode and 30 otherwise, and the fourth tells the list whether it is editable.
     */
    private CategoryListComponent createCategoryComponent() {
        final CategoryListComponent categoryListComponent =
                new CategoryListComponent(view.getAllCategories(), view.getParameter().getCategories(),
                        view.isEdited() ? 18 : 30, view.isEdited());
        // Registers this component so that adding or removing a category in the list changes the
        // ParameterDto through categoryAddedEvent and categoryRemovedEvent.
        categoryListComponent.setListener(this);
        return categoryListComponent;
    }

    /**
     * Builds a fixed-width group of a disabled one-line description field and a button that opens
     * the rich-text editor in a dialog. In edit mode the dialog is the only way to change the
     * description.
     */
    private Component createDescriptionField() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("332px");
        TextField descriptionTextField = getDescriptionTextField();
        layout.addComponent(descriptionTextField);
        // Expand ratio 1 gives the text field all of the 332px that the button does not use.
        layout.setExpandRatio(descriptionTextField, 1.0f);
        Button details = new Button();
        details.addStyleName("mpp-button");
        details.setIcon(EXTERNAL_LINK);
        CKEditorConfig descriptionConfig = new CKEditorConfig();
        // The toolbar, spell-checker, path and resize settings are applied only when editing; in
        // view mode the editor is shown without its editor UI.
        if (view.isEdited()) {
            descriptionConfig.disableSpellChecker();
            descriptionConfig.disableElementsPath();
            descriptionConfig.addExtraConfig("toolbar_Custom", "[ {name: 'insertMy', items: ['Image']}]");
            descriptionConfig.addExtraConfig("toolbarGroups", "[ { name: 'paragraph',   groups: [" +
                    " 'list', 'indent', 'blocks', 'align' ] },\n" +
                    "{ name: 'tools' },\n" +
                    "'',\n" +
                    "{ name: 'styles' },\n" +
                    "{ name: 'colors' },\n" +
                    "] ");
            descriptionConfig.disableResizeEditor();
            descriptionConfig.setEnterMode("BR");
        }

        String desc = view.getParameter().getDescription();
        // A missing description becomes an empty string only in view mode; in edit mode a null
        // description is passed to the editor unchanged.
        if ( !view.isEdited() && desc == null) {
            desc = "";
        }
        // The editor is created once per row build and reused by every dialog opened from the
        // button, so its content persists between openings until the next refresh.
        CKEditorTextField descField = new CKEditorHonoringNewLines(descriptionConfig, desc);
        descField.setHeight(100, Sizeable.Unit.PERCENTAGE);
        descField.setViewWithoutEditor(!view.isEdited());
        descField.addStyleName("editorAlignWithLabel");
        descField.addStyleName("scrollsVisible");
        // The dialog wraps the editor in a full-size light panel so that long descriptions scroll
        // inside the dialog.
        details.addClickListener((Button.ClickListener & Serializable) event -> {
            Panel scrollPanel = new Panel(descField);
            scrollPanel.setStyleName("light");
            scrollPanel.setSizeFull();

            // Outside edit mode the description is only shown. In edit mode the confirm callback
            // copies the editor text into the bound text field, which updates the DTO through the
            // binder; cancelling leaves the DTO unchanged.
            if (!view.isEdited() ){
                InfoDialogBox.openInfo(message("common.column.description"), scrollPanel,null);
            }else {
                DialogBox.openConfirm(message("common.column.description"), scrollPanel, (result -> {
                    if (result && descField.getValue() != null) {
                        descriptionTextField.setValue(descField.getValue());
                    }
                }));
            }
        });
        layout.addComponent(details);
        return layout;
    }

    /**
     * Always disabled, so the user never types into it; only the description dialog sets its
     * value, and the binder handles reading and writing ParameterDto.description.
     */
    private TextField getDescriptionTextField() {
        if (descriptionTextField == null) {
            descriptionTextField = new TextField();
            descriptionTextField.setEnabled(false);
            descriptionTextField.setWidth("100%");
            descriptionTextField.addStyleName("complex-left");
            descriptionTextField.addStyleName("complex-right");
            view.getBinder().forField(descriptionTextField)
                    .bind((ValueProvider<ParameterDto, String> & Serializable) ParameterDto::getDescription,
                            (Setter<ParameterDto, String> & Serializable) ParameterDto::setDescription);
        }
        return descriptionTextField;
    }

    private Component createRegionField() {
        // A selectable region is offered only while editing a new non-slave parameter. Every other
        // case shows the region as read-only text.
        if ((view.isEdited()) && (view.isNewParameter()) && (!view.isSlaveParameter())) {
            return gerRegionComboBox();
        }
        return getRegionTextField();
    }

    /**
     * Built and bound once, like the other lazily created fields; the choices are taken from
     * view.getVersions() at that moment.
     */
    private Component gerRegionComboBox() {
        if (regionComboBox == null) {
            regionComboBox = createRegionComboBox();
            view.getBinder().forField(regionComboBox).bind((ValueProvider<ParameterDto, RegionVersionDto> & Serializable) ParameterDto::getRegionVersion,
                    (Setter<ParameterDto, RegionVersionDto> & Serializable) ParameterDto::setRegionVersion);
        }
        return regionComboBox;
    }

    private Component getRegionTextField() {
        if (regionTextField == null) {
            regionTextField = new TextField();
            regionTextField.setEnabled(false);
            // The null setter makes this a read-only binding: the text comes from getRegionString
            // and the binder never writes it back.
            view.getBinder().forField(regionTextField).bind((ValueProvider<ParameterDto, String> & Serializable) ParameterDto::getRegionString, null);
        }
        return regionTextField;
    }

    private ComboBox<RegionVersionDto> createRegionComboBox() {
        ComboBox<RegionVersionDto> combo = new ComboBox<>();
        // Empty selection is allowed, so a new parameter may be saved with no region version.
        combo.setEmptySelectionAllowed(true);
        combo.setItems(view.getVersions());
        // Each entry shows the region code and version number joined by a slash, for example
        // region code A with number 3 is shown as A/3.
        combo.setItemCaptionGenerator((ItemCaptionGenerator<RegionVersionDto> & Serializable) regionVersionDto -> regionVersionDto.getRegionCode() + "/" + regionVersionDto.getNumber());
        return combo;
    }

    /**
     * Flags and sort occupy the left side. For a slave parameter a right side with the master link
     * is added, and the 8 to 2 expand ratios give the left side four fifths of the spare width.
     */
    private Layout createParameterDefinitionSecondRow() {
        HorizontalLayout row = new HorizontalLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Layout leftSide = createCustomFirstRowLayout(false);
        addLabel(leftSide, message("parametrization.parameters.properties.nullable"));
        leftSide.addComponent(getNullableCheckBox());
        addLabel(leftSide, message("parametrization.parameters.properties.quickAccessCacheable"));
        leftSide.addComponent(getCacheableCheckBox());
        addLabel(leftSide, message("parametrization.parameters.properties.distinct"));
        leftSide.addComponent(getDistinctCheckBox());
        addLabel(leftSide, message("parametrization.parameters.properties.external.source"));
        leftSide.addComponent(getExternalSourceCheckBox());
        TextField sortTextField1 = getSortTextField();
        leftSide.addComponent(sortTextField1);
        row.addComponent(leftSide);
        if (view.isSlaveParameter()) {
            Layout rightSide = createCustomFirstRowLayout(true);
            addMasterParameterLink(rightSide);
            row.addComponent(rightSide);
            row.setExpandRatio(leftSide, 8);
            row.setExpandRatio(rightSide, 2);
        }
        return row;
    }

    private CheckBox getNullableCheckBox() {
        if (nullableCheckBox == null) {
            nullableCheckBox = new CheckBox();
            // This checkbox reads and writes the matchRequired property of ParameterDto; the
            // setter lambda passes the Boolean straight through.
            view.getBinder().forField(nullableCheckBox).bind((ValueProvider<ParameterDto, Boolean> & Serializable) ParameterDto::isMatchRequired,
                    (Setter<ParameterDto, Boolean> & Serializable) (parameter, value) -> parameter.setMatchRequired(value));
        }
        // The enabled state is updated on every call, so a refresh after entering or leaving edit
        // mode also updates a checkbox that was built earlier; the other flag getters below do the
        // same.
        nullableCheckBox.setEnabled(view.isEdited());
        return nullableCheckBox;
    }

    private CheckBox getCacheableCheckBox() {
        if (cacheableCheckBox == null) {
            cacheableCheckBox = new CheckBox();
            view.getBinder().forField(cacheableCheckBox).bind((ValueProvider<ParameterDto, Boolean> & Serializable) ParameterDto::isCacheable,
                    (Setter<ParameterDto, Boolean> & Serializable) (parameter, value) -> parameter.setCacheable(value));
            // The listener is added after binding. Value changes made through the binder while not
            // editing are therefore ignored by createConfirmBox because of its edit-mode check.
            cacheableCheckBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) this::createConfirmBox);
        }
        cacheableCheckBox.setEnabled(view.isEdited());
        return cacheableCheckBox;
    }

    // Turning caching off asks for confirmation; declining restores the previous value
    @SuppressWarnings("unchecked")
    private void createConfirmBox(HasValue.ValueChangeEvent event) {
        // Outside edit mode nothing happens, so loading a bean or refreshing never opens the
        // dialog or refreshes levels.
        if (view.isEdited()) {
            // Only switching caching off asks for confirmation; switching it on needs none.
            if (!(Boolean) event.getValue()) {
                DialogBox.openConfirm(message("parametrization.tags.unsavedChanges.title"), new Label(message("parametrization.parameters.properties.quickAccessCacheable.off.warning.message"),
                                ContentMode.HTML), 350, 230,
                        (result -> {
                            if (!result) {
                                // Writing the old value back raises another value-change event.
                                // That event carries true, so it opens no dialog but refreshes the
                                // levels again.
                                cacheableCheckBox.setValue((Boolean) event.getOldValue());
                            }

                        }));
            }
            // This refresh is called right after the dialog is opened, not from its callback, so
            // it runs for every change made while editing.
            levelsComponent.refresh();
        }
    }

    private CheckBox getDistinctCheckBox() {
        if (distinctCheckBox == null) {
            distinctCheckBox = new CheckBox();
            view.getBinder().forField(distinctCheckBox).bind((ValueProvider<ParameterDto, Boolean> & Serializable) ParameterDto::isDistinct,
                    (Setter<ParameterDto, Boolean> & Serializable) (parameter, value) -> parameter.setDistinct(value));
        }
        distinctCheckBox.setEnabled(view.isEdited());
        return distinctCheckBox;
    }

    private CheckBox getExternalSourceCheckBox() {
        if (externalSourceCheckBox == null) {
            externalSourceCheckBox = new CheckBox();
            // The listener is registered before the binding, so values written into the checkbox
            // by the binder also reach view.showExternalSourceComponent, not only user clicks.
            externalSourceCheckBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> view.showExternalSourceComponent((Boolean) event.getValue()));
            view.getBinder().forField(externalSourceCheckBox).bind((ValueProvider<ParameterDto, Boolean> & Serializable) ParameterDto::isExternalSource,
                    (Setter<ParameterDto, Boolean> & Serializable) (parameter, value) -> parameter.setExternalSource(value));
        }
        externalSourceCheckBox.setEnabled(view.isEdited());
        return externalSourceCheckBox;
    }

    private TextField getSortTextField() {
        if (sortTextField == null) {
            sortTextField = new TextField();
            sortTextField.setPlaceholder(message("parametrization.parameters.properties.sort"));
            // The validator receives the output-level list that the parameter returns when the
            // field is first built; that same list is used for every later validation.
            view.getBinder().forField(sortTextField).withValidator(new SortValidator(view.getParameter().getOutputLevels()))
                    .bind((ValueProvider<ParameterDto, String> & Serializable) ParameterDto::getSort,
                            (Setter<ParameterDto, String> & Serializable) ParameterDto::setSort);
        }
        sortTextField.setEnabled(view.isEdited());
        return sortTextField;
    }

    /**
     * Checks a sort expression against the codes of the parameter's output levels using the
     * runtime SortConfigParser. Parser details are not shown, so any failure produces one generic
     * error message.
     */
    private class SortValidator implements Validator<String> {

        private transient List<OutputLevelDto> outputLevels;

        SortValidator(List<OutputLevelDto> outputLevels) {
            this.outputLevels = outputLevels;
        }

        @Override
        public ValidationResult apply(String sortValue, ValueContext valueContext) {
            // A blank or whitespace-only value means no sort and is always valid; the parser is
            // not run.
            if (StringUtils.isNotBlank(sortValue)) {
                List<String> outputCodes = new ArrayList<>();
                // Only the level codes are passed to the parser, in the list's order.
                for (OutputLevelDto level : outputLevels) {
                    outputCodes.add(level.getCode());
                }

                SortConfigValidationResult result = new SortConfigParser(sortValue, outputCodes).validate();
                if (result.isSuccess()) {
                    return ValidationResult.ok();
                } else {
                    return ValidationResult.error(message("parametrization.parameters.validation.sort"));
                }
            }
            return ValidationResult.ok();
        }
    }

    /**
     * Prevents a slave parameter from reusing its master's code. For non-slave parameters the
     * check always passes.
     */
    private class MasterCodeValidator implements Validator<String> {

        @Override
        public ValidationResult apply(String code, ValueContext valueContext) {
            if (view.isSlaveParameter() && code.equals(view.getMasterCode())) {
                return ValidationResult.error(message("parametrization.parameters.master.slave.code.equals.error"));
            }

            return ValidationResult.ok();
        }
    }

    /**
     * Shows the master's name as a link-styled button; clicking it asks the view to navigate to
     * the master parameter.
     */
    private void addMasterParameterLink(Layout layout) {
        addLabel(layout, message("parametrization.parameters.properties.matrix.owner"));
        @SuppressWarnings("unchecked")
        Button masterNameButton = new Button(view.getParameter().getMasterName());
        masterNameButton.setSizeUndefined();
        masterNameButton.setStyleName(ValoTheme.BUTTON_LINK);
        masterNameButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> view.showMasterParameter());
        layout.addComponent(masterNameButton);
    }

    private void createParameterLevelsComponent() {
        levelsComponent = new LevelsComponent(view);
    }

    /**
     * Changes the ParameterDto directly rather than through the binder, so category edits take
     * effect immediately and are not covered by the binder's validation.
     */
    @Override
    public void categoryAddedEvent(CategoryDto category) {
        view.getParameter().addCategory(category);
    }

    @Override
    public void categoryRemovedEvent(CategoryDto category) {
        view.getParameter().removeCategory(category);
    }

    /**
     * Only added while editing, so both buttons are effectively always enabled. They act on the
     * levelsComponent field, which is the instance created by the same addComponents call.
     */
    private com.vaadin.ui.HorizontalLayout addInOutActionSection() {
        com.vaadin.ui.HorizontalLayout levelButtonsTray = new com.vaadin.ui.HorizontalLayout();
        levelButtonsTray.setSpacing(true);
        Button addInputLevelButton = new Button(message("parametrization.parameters.levels.in.add"));
        addInputLevelButton.addClickListener((Button.ClickListener & Serializable) event -> levelsComponent.addInputLevel());
        addInputLevelButton.addStyleName("mpp-button");
        addInputLevelButton.setEnabled(view.isEdited());
        levelButtonsTray.addComponent(addInputLevelButton);
        Button addOutputLevelButton = new Button(message("parametrization.parameters.levels.out.add"));
        addOutputLevelButton.addClickListener((Button.ClickListener & Serializable) event -> levelsComponent.addOutputLevel());
        addOutputLevelButton.setEnabled(view.isEdited());
        addOutputLevelButton.addStyleName("mpp-button");
        levelButtonsTray.addComponent(addOutputLevelButton);
        return levelButtonsTray;
    }

    /**
     * Delegates to the levels component of the last build; it must be called after construction,
     * when levelsComponent exists.
     */
    boolean areLevelsDefinitionValid() {
        return levelsComponent.isValid();
    }

    /**
     * Call this after any change to the view's flags. It rebuilds the body from scratch, reusing
     * the cached fields, and then applies the button rules for the current mode; archived takes
     * precedence over every other state.
     */
    void refresh() {
        // Removing everything first is required because addComponents only appends; without it
        // every refresh would duplicate the rows.
        definitionLayout.removeAllComponents();
        addComponents();
        if (view.isArchivedParameter()) {
            setInArchiveMode();
        } else {
            setInDefaultMode();
        }
    }
}
