/*
 * Builds the region details panel: a title header, a basic-data accordion section shown in read or
 * edit mode, and, once the region has an id, a table of its versions with per-row action buttons.
 * The constructor starts in edit mode when the bean has no code. Each mode switch clears
 * mainLayout and reruns addBody, so all fields, buttons and the version table are rebuilt from the
 * current bean. Edits go through a buffered BeanFieldGroup that only the save button commits. The
 * presenter supplies access checks, lookups and persistence, and version dialogs call refresh when
 * they report success.
 */
package pl.dormezo.mpp.ui.region;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.worksession.StringIntegerConverter;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.BinderUtils;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringConverter;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Widget displayed in region information resource details panel.
 * Contains region simple data, read and edition mode.
 */
public class RegionDetailsView extends CustomComponent {
    private static final long serialVersionUID = 239227882350545579L;
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionDetailsView.class);
    /**
     * Pixel width shared by the code field and the description area in edit mode.
     */
    private static final int EDIT_FIELDS_WIDTH = 200;
    /**
     * Property id of the generated action column; the same string is also used as that column's
     * header text.
     */
    private static final String PROPERTY_X = "x";
    /**
     * RegionDetailsPresenter.
     */
    private transient RegionDetailsPresenter presenter;
    /**
     * Bean.
     */
    private BeanItem<RegionDto> bean;
    /**
     * Binder.
     */
    private BeanFieldGroup<RegionDto> binder;
    /**
     * Main layout.
     */
    private VerticalLayout mainLayout;
    /**
     * Edit mode flag.
     */
    private boolean editMode;
    /**
     * TextField for code.
     */
    private TextField code;
    /**
     * Container of region versions.
     */
    private BeanItemContainer<RegionVersionDto> container;
    /**
     * Table field.
     */
    private Table table;

    /**
     * Base panel provides input for rough initialization.
     *
     * @param presenter RegionDetailsPresenter
     * @param bean      BeanItem
     */
    public RegionDetailsView(RegionDetailsPresenter presenter, BeanItem<RegionDto> bean) {
        this.presenter = presenter;
        this.bean = bean;
        // A region without a code opens straight into the edit form, because there is nothing to
        // show in read mode yet.
        this.editMode = this.isBeanNewObject();
        this.setSizeFull();
        // initLayout must run before setCompositionRoot, since it is what creates mainLayout.
        initLayout();
        this.setCompositionRoot(mainLayout);
    }

    /**
     * Check is it a new object.
     *
     * @return true or false
     */
    public boolean isBeanNewObject() {
        // "New" is decided by a null code, while wasSaveBrandNew and createVersionForm test the id
        // instead.
        return this.bean.getBean().getCode() == null;
    }

    private void initLayout() {
        this.setWidth(100, Unit.PERCENTAGE);
        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        // addBody is also called by switchMode after mainLayout is emptied, so everything it adds
        // is rebuilt on every mode change.
        addBody();
    }

    private void addBody() {
        // The call order fixes the vertical order in mainLayout: header, then basic data, then
        // versions.
        addHeader();
        createMainForm();
        createVersionForm();
    }

    private void addHeader() {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth(100, Unit.PERCENTAGE);
        Label title = new Label();
        title.setStyleName("title");
        // A new region has no code to show, so a fixed caption is used instead.
        title.setValue(isBeanNewObject() ? message("region.newRegion") : bean.getBean().getCode());
        headerLayout.addComponent(title);
        headerLayout.setComponentAlignment(title, Alignment.MIDDLE_LEFT);
        mainLayout.addComponent(headerLayout);
        // Ratio 0 keeps the header at its natural height, leaving spare space to the expanding
        // sections below.
        mainLayout.setExpandRatio(headerLayout, 0);
    }

    /**
     * Draws main (basic) form according to current mode (edit or read).
     * Add proper section buttons to section header.
     */
    private void createMainForm() {
        // In read mode a 2x1 grid is created, matching the shape createReadForm expects.
        Layout basicDataPanel = editMode ? new VerticalLayout() : new GridLayout(2, 1);
        if (editMode) {
            createEditForm((VerticalLayout) basicDataPanel);
        } else {
            createReadForm((GridLayout) basicDataPanel);
        }
        AccordionSection section = new AccordionSection(basicDataPanel, message("region.baseSection"), true);
        // Edit mode always offers save and cancel. Read mode offers edit and remove only with
        // write access, so a read-only user sees no section buttons.
        if (editMode) {
            section.addSectionButton(createSaveBtn());
            section.addSectionButton(createCancelBtn());
        } else if (this.presenter.isWriteAccess()) {
            section.addSectionButton(createEditBtn());
            section.addSectionButton(createRemovebtn());
        }
        mainLayout.addComponent(section);
        // For a new region the basic-data section is made to fill the remaining height of the
        // panel.
        if (this.isBeanNewObject()) {
            section.setSizeFull();
            mainLayout.setExpandRatio(section, 1);
            basicDataPanel.setSizeFull();
            section.setExpandRatio(basicDataPanel, 1);
        }
    }

    private void createVersionForm() {
        // A region without an id has no versions to list, so no table or container is created.
        if (bean.getBean().getId() == null) {
            return;
        }
        table = new Table();
        // Page length 0 lets the table show all rows at full height instead of a fixed number of
        // rows.
        table.setPageLength(0);
        table.setSizeFull();
        table.setSelectable(true);
        table.setContainerDataSource(createDataSource());
        // Each row's action cell is built from the RegionVersionDto held by the container for that
        // item id. The intersection cast makes the lambda serializable together with the
        // component.
        table.addGeneratedColumn(PROPERTY_X, (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> generateActionCell(container.getItem(itemId).getBean()));
        // Fixes which bean properties are shown and in what order, with the generated action
        // column last.
        table.setVisibleColumns("number", "description", "active", "createdDate", "createdBy", PROPERTY_X);
        table.setColumnHeader("number", message("region.number").toUpperCase());
        table.setColumnHeader("description", message("region.desc").toUpperCase());
        table.setColumnHeader("active", message("region.active").toUpperCase());
        table.setColumnHeader("createdDate", message("region.createdDate").toUpperCase());
        table.setColumnHeader("createdBy", message("region.createdBy").toUpperCase());
        table.setColumnHeader(PROPERTY_X, PROPERTY_X);
        table.setColumnAlignment(PROPERTY_X, Table.Align.CENTER);
        table.setColumnWidth(PROPERTY_X, 145);
        // Shows the boolean active flag as a yes/no string.
        table.setConverter("active", new BooleanToYesNoStringConverter());
        table.setConverter("id", new StringIntegerConverter());

        AccordionSection section = new AccordionSection(table, message("region.versionSection"), true);
        section.setSizeFull();
        mainLayout.addComponent(section);
        mainLayout.setExpandRatio(section, 1);

        table.setSizeFull();
        section.setExpandRatio(table, 1);
    }

    /**
     * Creates read only basic form.
     *
     * @param basicDataPanel must be 2 collumns and 1 row grid
     */
    private void createReadForm(GridLayout basicDataPanel) {
        // Four rows of two cells hold the label/value pairs for id, code, created date and created
        // by.
        final int threePropertiesLeft = 4;
        final int oneProperiesRightOnly = 1;
        GridLayout readLayout = new GridLayout(2, 1);
        readLayout.setMargin(true);
        GridLayout first = new GridLayout(2, threePropertiesLeft);
        first.setSpacing(true);
        // Each createLabel call fills two cells, a caption and its value, so the grid fills row by
        // row.
        createLabel(first, message("region.id"), bean.getBean().getId().toString());
        createLabel(first, message("region.code"), bean.getBean().getCode());
        createLabel(first, message("region.createdDate"), DateUtil.printTime(bean.getBean().getCreatedDate()));
        createLabel(first, message("region.createdBy"), bean.getBean().getCreatedBy());
        readLayout.addComponent(first);
        // The right-hand grid holds only the description caption and its read-only text area.
        GridLayout second = new GridLayout(2, oneProperiesRightOnly);
        createTextArea(second, message("region.desc"), bean.getBean().getDescription());
        readLayout.addComponent(second);
        basicDataPanel.addComponent(readLayout);
    }

    /**
     * Creates editable basic form.
     *
     * @param basicDataPanel vertical layout the edit fields are added to
     */
    private void createEditForm(VerticalLayout basicDataPanel) {
        basicDataPanel.setSpacing(true);
        basicDataPanel.setMargin(true);
        binder = new BeanFieldGroup<>(RegionDto.class);
        binder.setItemDataSource(bean);
        // While buffered, typed values stay in the fields until binder.commit, and cancel can drop
        // them by reloading.
        binder.setBuffered(true);
        code = (TextField) binder.buildAndBind(message("region.code"), "code");
        code.setNullRepresentation("");
        code.setWidth(EDIT_FIELDS_WIDTH, Unit.PIXELS);
        basicDataPanel.addComponent(code);
        basicDataPanel.setExpandRatio(code, 0);
        // When the presenter reports that the saved region is in use, its code is locked and an
        // explanatory HTML message is shown under the field.
        if ((bean.getBean().getId() != null) && presenter.isRegionUsed(bean.getBean().getId())) {
            code.setEnabled(false);
            basicDataPanel.addComponent(new Label(message("region.code.msg"), ContentMode.HTML));
        }

        TextArea field = new TextArea(message("region.desc"));
        field.setNullRepresentation("");
        field.setWidth(EDIT_FIELDS_WIDTH, Unit.PIXELS);
        field.setRows(13);
        binder.bind(field, "description");
        basicDataPanel.addComponent(field);
        basicDataPanel.setExpandRatio(field, 1);
        // Validation markers are hidden at first and only switched on when save is clicked, so an
        // empty new form does not open full of errors.
        BinderUtils.setValidationVisible(false, binder);
    }

    /**
     * Adds two components, a caption label and a bold value label, so it takes two consecutive
     * cells in a grid.
     */
    private void createLabel(Layout form, String title, String readValue) {
        Label label = new Label(title + ":");
        label.setWidth(200, Unit.PIXELS);
        form.addComponent(label);
        Label field = new Label(readValue);
        field.setStyleName("boldLabel");
        field.setWidth(200, Unit.PIXELS);
        form.addComponent(field);
    }

    /**
     * Same caption/value pattern as createLabel, but the value sits in a read-only 13-row text
     * area so long descriptions stay readable.
     */
    private void createTextArea(Layout form, String title, String readValue) {
        Label label = new Label(title + ":");
        label.setWidth(200, Unit.PIXELS);
        form.addComponent(label);
        TextArea field = new TextArea();
        field.setValue(readValue);
        field.setStyleName("boldLabel");
        field.setReadOnly(true);
        field.setWidth(200, Unit.PIXELS);
        field.setRows(13);
        form.addComponent(field);
    }

    private Button createSaveBtn() {
        Button button = Buttons.basicButton(message("common.save"));
        button.setDescription(button.getCaption());
        button.setIcon(FontAwesome.SAVE);

        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The first save click turns validation markers on, so invalid fields are
                // highlighted from then on.
                BinderUtils.setValidationVisible(true, binder);
                try {
                    // The duplicate check reads the raw field value, because the buffered bean is
                    // not updated until commit.
                    if (repeatedCode(code.getValue())) {
                        Notification.show(message("region.validation.codeIsUsed"), Notification.Type.ERROR_MESSAGE);
                    } else {
                        // commit throws CommitException when a bound field fails validation; it is
                        // caught below and nothing is saved.
                        binder.commit();
                        presenter.save(getBean());
                        // If the bean still has no id after saving, it is looked up again by its
                        // committed code and handed to presenter.reload. Otherwise the view just
                        // switches back to read mode.
                        if (wasSaveBrandNew()) {
                            bean = new BeanItem<>(presenter.findByCode(bean.getBean().getCode()));
                            presenter.reload(bean.getBean());
                        } else {
                            switchMode();
                        }
                    }
                } catch (FieldGroup.CommitException e) {
                    LOGGER.error(message("common.validation.error"), e);
                    Notification.show(message("common.validation.error"), Notification.Type.ERROR_MESSAGE);
                }
            }

            // Another region already holds this code when the lookup finds one whose id differs.
            // Editing region 5 and finding region 5 is not a repeat, while a new region (id null)
            // finding region 5 is one, since 5.equals(null) is false.
            private boolean repeatedCode(String code) {
                RegionDto existingCode = presenter.findByCode(code);
                return existingCode != null && !existingCode.getId().equals(bean.getBean().getId());
            }
        });
        return button;
    }

    /**
     * Get the RegionDto Bean.
     *
     * @return RegionDto
     */
    private RegionDto getBean() {
        // Returns the bean behind the binder, which holds the committed values once commit has
        // run.
        return binder.getItemDataSource().getBean();
    }

    private Button createEditBtn() {
        Button edit = Buttons.basicButton(message("common.edit"));
        edit.setDescription(edit.getCaption());
        edit.setIcon(VaadinIcons.PENCIL);
        edit.setEnabled(presenter.isWriteAccess());
        edit.addClickListener((Button.ClickListener & Serializable) event -> switchMode());
        return edit;
    }

    private Button createCancelBtn() {
        Button cancel = Buttons.basicButton(message("common.cancel"));
        cancel.setDescription(cancel.getCaption());
        cancel.setIcon(VaadinIcons.ROTATE_LEFT);
        // Cancel reloads through the presenter instead of switching mode, so uncommitted buffered
        // edits are dropped.
        cancel.addClickListener((Button.ClickListener & Serializable) event -> presenter.reload(bean.getBean()));
        return cancel;
    }

    private Button createRemovebtn() {
        // The presenter builds the remove button. If it comes back hidden, it is shown disabled
        // instead, so read mode always shows the same buttons.
        Button remove = presenter.removeAction(bean.getBean().getCode(), bean.getBean().getId());
        if (!remove.isVisible()) {
            remove.setEnabled(false);
            remove.setVisible(true);
        }
        // A remove button the presenter left enabled is still disabled for users without write
        // access.
        remove.setEnabled(remove.isEnabled() && presenter.isWriteAccess());
        return remove;
    }

    private void switchMode() {
        // Toggling the flag and rebuilding the whole body means the fields and buttons always
        // match the current mode.
        editMode = !editMode;
        mainLayout.removeAllComponents();
        addBody();
    }

    /**
     * Checks whether the saved bean was new, i.e. has no id yet.
     *
     * @return true when bean id does not exist
     */
    private boolean wasSaveBrandNew() {
        // Checked after presenter.save; a null id means the saved region has to be fetched again
        // to get its stored state.
        return bean.getBean().getId() == null;
    }

    private Container createDataSource() {
        // The container is kept in a field because the generated action column and refresh both
        // read it.
        container = new BeanItemContainer<>(RegionVersionDto.class);
        refresh();
        return container;
    }

    /**
     * Refreshes table with details version info.
     */
    public void refresh() {
        // Items are cleared before the current version list is added, so refresh replaces the rows
        // instead of appending duplicates.
        container.removeAllItems();
        container.addAll(presenter.getRegionVersionList(bean.getBean().getId()));
    }

    private Object generateActionCell(RegionVersionDto bean) {
        HorizontalLayout layout = new HorizontalLayout();
        Button show = Buttons.inTableBtn(VaadinIcons.SEARCH);
        show.setDescription(message("region.version.details.tooltip"));
        show.addClickListener((Button.ClickListener & Serializable) event -> createGridLayout(bean));
        layout.addComponent(show);
        // Modify, copy and remove are offered only with write access; the details button is always
        // present.
        if (this.presenter.isWriteAccess()) {
            Button modify = Buttons.inTableBtn(VaadinIcons.PENCIL);
            modify.setDescription(message("region.version.descriptionModify.tooltip"));
            // The description window reports success through its callback, and the table is
            // reloaded only then.
            modify.addClickListener((Button.ClickListener & Serializable) event -> new RegionVersionDescriptionWindow(presenter.getService(), bean, result -> {
                if (result) {
                    refresh();
                }
            }).open());
            layout.addComponent(modify);

            Button copy = Buttons.inTableBtn(VaadinIcons.COPY_O);
            copy.setDescription(message("region.version.clone.tooltip"));
            copy.addClickListener((Button.ClickListener & Serializable) event -> copyButtonEvent(bean));
            layout.addComponent(copy);

            Button remove = Buttons.inTableBtn(VaadinIcons.CLOSE);
            remove.setDescription(message("region.version.delete.tooltip"));
            remove.addClickListener((Button.ClickListener & Serializable) event -> removeButtonEvent(bean));
            layout.addComponent(remove);
        }
        return layout;
    }

    private void createGridLayout(RegionVersionDto bean) {
        // Two columns by three rows: a caption and a count for objects, parameters and functions.
        GridLayout gridLayout = new GridLayout(2, 3);
        gridLayout.setMargin(true);
        gridLayout.setSpacing(true);
        gridLayout.addComponent(new Label(message("region.version.details.info.objects")));
        // Concatenating with "" turns the numeric count into the label text.
        gridLayout.addComponent(new Label(presenter.countObjectsByVersionId(bean.getId()) + ""));
        gridLayout.addComponent(new Label(message("region.version.details.info.parameters")));
        gridLayout.addComponent(new Label(presenter.countParametersByVersionId(bean.getRegionCode(), bean.getNumber()) + ""));
        gridLayout.addComponent(new Label(message("region.version.details.info.functions")));
        gridLayout.addComponent(new Label(presenter.countFunctionByVersionId(bean.getRegionCode(), bean.getNumber()) + ""));
        // The dialog title ends with "regionCode/versionNumber" to name the version being
        // inspected.
        InfoDialogBox.openInfo(message("region.version.details.openInfo") + ": " + bean.getRegionCode() + "/" + bean.getNumber(), gridLayout, 400, 230, Unit.PIXELS);
    }

    private void copyButtonEvent(RegionVersionDto bean) {
        // Cloning is refused while the presenter reports an active session; only an info dialog is
        // shown then.
        if (presenter.isActiveSession()) {
            InfoDialogBox.openInfo(
                    message("region.version.clone.activeSessionDialog.title"),
                    message("region.version.clone.activeSessionDialog.msg"),
                    null);
        } else {
            new RegionVersionCloneWindow(presenter.getService(), bean.getRegionId(), bean.getId(), result -> {
                if (result) {
                    refresh();
                }
            }).open();
        }
    }

    private void removeButtonEvent(RegionVersionDto bean) {
        // Only versions the presenter reports as not active may be removed. The version number is
        // HTML-escaped before it goes into the confirm text, and the table reloads after confirmed
        // removal.
        if (presenter.isNotActive(bean)) {
            DialogBox.openConfirm(message("region.version.delete.dialog.title"), message("region.version.delete.dialog.msg", StringEscapeUtils.escapeHtml4(bean.getNumber())), (DialogBox.MessageBoxResultHandler) result -> {
                if (result) {
                    presenter.removeVersion(bean.getId());
                    refresh();
                }
            });
        } else {
            Notification.show(message("region.version.delete.activeVersion.error"), Notification.Type.WARNING_MESSAGE);
        }
    }
}
