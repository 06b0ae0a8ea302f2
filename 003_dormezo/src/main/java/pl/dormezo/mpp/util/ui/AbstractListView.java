/*
 * Base for list screens built on CustomComponent: init builds a vertical main layout with an
 * optional title bar, lets the subclass fill it in initBody, then makes it the composition root.
 * Factory methods build standard save, cancel, edit, remove, refresh, add, export and import
 * buttons. Their click listeners call protected hooks that do nothing here, so a subclass
 * overrides only the hooks it needs. Table helpers create a full-size selectable table fed by
 * createDataSource, optionally with a generated action column under the id "x", and set standard
 * headers and widths for audit columns.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Layout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;

public abstract class AbstractListView extends CustomComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListView.class);
    protected static final int EDIT_FIELDS_WIDTH = 200;
    protected static final String PROPERTY_X = "x";
    private static final long serialVersionUID = 5849032820307203178L;

    protected VerticalLayout mainLayout;

    /**
     * Subclasses must call this before using mainLayout, which is null until then. initBody runs
     * after the title bar is built, so its components are added below it.
     */
    protected void init(String title) {
        setSizeFull();
        mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        initTitleAndToolbarSection(title);
        initBody();
        setRoot();
    }

    protected void setRoot() {
        setCompositionRoot(mainLayout);
    }

    protected abstract void initBody();

    /**
     * A null title skips the whole bar, including any header buttons.
     */
    protected void initTitleAndToolbarSection(final String title) {
        if (title == null) {
            return;
        }
        final HorizontalLayout container = new HorizontalLayout();
        container.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Label titleLabel = createTitleLabel(title);
        container.addComponent(titleLabel);
        container.setComponentAlignment(titleLabel, Alignment.MIDDLE_LEFT);
        // Passes no buttons, so by default nothing is added; a subclass overrides
        // initHeaderButtons to supply the buttons it wants.
        initHeaderButtons(container);
        // Only the title label gets a ratio, so it takes the spare width and the button tray keeps
        // its own size on the right.
        container.setExpandRatio(titleLabel, 0.3f);
        mainLayout.addComponent(container);
    }

    /**
     * Null or empty varargs add nothing, leaving the title bar with just the label.
     */
    protected void initHeaderButtons(final HorizontalLayout container, final Button... buttons) {
        if (buttons == null || buttons.length == 0) {
            return;
        }
        final HorizontalLayout buttonsTray = new HorizontalLayout();
        buttonsTray.setSizeUndefined();
        buttonsTray.setSpacing(true);
        buttonsTray.addComponents(buttons);
        container.addComponent(buttonsTray);
        container.setComponentAlignment(buttonsTray, Alignment.MIDDLE_RIGHT);
    }

    Button createSaveBtn() {
        Button button = RedesignedComponentsFactory.mppButton(Messages.message("common.save"));
        button.setDescription(button.getCaption());
        button.setIcon(FontAwesome.SAVE);
        // The intersection cast makes the method reference Serializable, so the listener can be
        // serialized with the component; the other button factories do the same.
        button.addClickListener((Button.ClickListener & Serializable) this::saveButtonAction);
        return button;
    }

    protected void saveButtonAction(Button.ClickEvent event) { }

    Button createCancelBtn() {
        Button cancel = RedesignedComponentsFactory.mppButton(Messages.message("common.cancel"));
        cancel.setDescription(cancel.getCaption());
        cancel.setIcon(VaadinIcons.ROTATE_LEFT);
        cancel.addClickListener((Button.ClickListener & Serializable) this::cancelButtonAction);
        return cancel;
    }

    protected void cancelButtonAction(Button.ClickEvent event) { }

    protected Button createEditBtn() {
        Button edit = RedesignedComponentsFactory.mppButton(Messages.message("common.edit"));
        edit.setDescription(edit.getCaption());
        edit.setIcon(VaadinIcons.PENCIL);
        edit.addClickListener((Button.ClickListener & Serializable) this::editButtonAction);
        return edit;
    }

    protected void editButtonAction(Button.ClickEvent event) { }

    /**
     * Inside another component the button gets the link style, no caption and no listener, so the
     * caller must attach its own click handling; the description still carries the remove text.
     */
    protected Button createRemoveBtn(boolean insideOtherComponent) {
        final Button remove = new Button();
        if (insideOtherComponent) {
            remove.addStyleName("link");
        } else {
            remove.setCaption(Messages.message("common.remove"));
            remove.addClickListener((Button.ClickListener & Serializable) this::removeButtonAction);
        }
        remove.setIcon(VaadinIcons.CLOSE);
        remove.setDescription(Messages.message("common.remove"));
        return remove;
    }

    protected void removeButtonAction(Button.ClickEvent event) { }

    protected Button createRefreshBtn() {
        Button refresh = RedesignedComponentsFactory.mppButton(Messages.message("common.refresh"));
        refresh.setDescription(refresh.getCaption());
        refresh.setIcon(VaadinIcons.REFRESH);
        refresh.addClickListener((Button.ClickListener & Serializable) this::refreshButtonAction);
        return refresh;
    }

    protected void refreshButtonAction(Button.ClickEvent event) { }

    protected Button createAddBtn() {
        Button add = RedesignedComponentsFactory.mppButton(Messages.message("common.add"));
        add.setDescription(add.getCaption());
        add.setIcon(VaadinIcons.PLUS);
        add.addClickListener((Button.ClickListener & Serializable) this::addButtonAction);
        // The button is disabled for users without any parameter write right, checked once when it
        // is created.
        add.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return add;
    }

    protected void addButtonAction(Button.ClickEvent event) { }

    /**
     * Both export variants call exportButtonAction, so a subclass showing both tells them apart
     * through the event's button.
     */
    protected Button createExportBtn() {
        return createExportBtn(Messages.message("common.exportToXLSx"));
    }

    protected Button createExportXMLBtn() {
        return createExportBtn(Messages.message("common.exportToXML"));
    }

    private Button createExportBtn(String caption) {
        Button export = RedesignedComponentsFactory.mppButton(caption);
        export.setIcon(VaadinIcons.UPLOAD);
        export.setDescription(export.getCaption());
        export.addClickListener((Button.ClickListener & Serializable) this::exportButtonAction);
        return export;
    }

    protected void exportButtonAction(Button.ClickEvent event) { }

    /**
     * As with export, both import variants share importButtonAction.
     */
    protected Button createImportBtn() {
        return createImportBtn(Messages.message("common.importFromXlsx"));
    }

    private Button createImportBtn(String caption) {
        Button importBtn = RedesignedComponentsFactory.mppButton(caption);
        importBtn.setDescription(importBtn.getCaption());
        importBtn.setIcon(VaadinIcons.DOWNLOAD);
        importBtn.addClickListener((Button.ClickListener & Serializable) this::importButtonAction);
        return importBtn;
    }

    protected Button createImportXMLBtn() {
        return createImportBtn(Messages.message("common.importFromXML"));
    }

    protected void importButtonAction(Button.ClickEvent event) { }

    private Label createTitleLabel(String text) {
        Label label = new Label(text);
        label.setStyleName("title");
        return label;
    }

    /**
     * Adds two fixed 200-pixel labels to the form in order: the caption with a trailing colon,
     * then the bold value.
     */
    protected void createLabelAndData(final Layout form, final String labelValue, final String dataValue) {
        Label label = new Label(labelValue + ":");
        label.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
        form.addComponent(label);

        Label field = new Label(dataValue);
        field.setStyleName("boldLabel");
        field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
        form.addComponent(field);
    }

    protected boolean newDataMode() {
        return false;
    }

    /**
     * The data source comes from the createDataSource hook, which returns null here, so a subclass
     * that builds tables must override it.
     */
    private Table createStandardTable() {
        final Table table = new Table();
        table.setSizeFull();
        table.setSelectable(true);
        table.setContainerDataSource(createDataSource());
        return table;
    }

    protected Table createTableWithAction() {
        Table table = createStandardTable();
        // Each cell of the "x" column comes from generateTableActionCell, which subclasses
        // override; the default logs a warning and returns null.
        table.addGeneratedColumn(PROPERTY_X, (Table.ColumnGenerator & Serializable) this::generateTableActionCell);
        return table;
    }

    protected Object generateTableActionCell(final Table source, final Object itemId, final Object columnId) {
        LOGGER.warn("standard generateTableActionCell should not be run {} {} {}", source, itemId, columnId);
        return null;
    }

    protected Container createDataSource() {
        return null;
    }

    /**
     * Uses the column id "x" as its own header text and centers the cells at the given pixel
     * width.
     */
    protected void initActionColumn(final Table table, final int columnWidth) {
        table.setColumnHeader(PROPERTY_X, PROPERTY_X);
        table.setColumnAlignment(PROPERTY_X, Table.Align.CENTER);
        table.setColumnWidth(PROPERTY_X, columnWidth);
    }

    /**
     * Headers are the localized texts in upper case; widths are fixed at 85 and 140 pixels.
     */
    protected void addModifiedColumns(final Table table, final Object modifiedByProperty, final Object modifiedDateProperty) {
        table.setColumnHeader(modifiedByProperty, Messages.message("common.modifiedBy").toUpperCase());
        table.setColumnHeader(modifiedDateProperty, Messages.message("common.modifiedDate").toUpperCase());
        table.setColumnWidth(modifiedByProperty, 85);
        table.setColumnWidth(modifiedDateProperty, 140);
    }

    protected void addCreatedColumns(final Table table, final Object createdByProperty, final Object createdDateProperty) {
        table.setColumnHeader(createdByProperty, Messages.message("common.createdBy").toUpperCase());
        table.setColumnHeader(createdDateProperty, Messages.message("common.createdDate").toUpperCase());
        table.setColumnWidth(createdByProperty, 80);
        table.setColumnWidth(createdDateProperty, 140);
    }
}
