/*
 * Shows a dialog in which the user picks one test element from a filterable table, then passes the
 * choice to the presenter. The constructor loads rows through the abstract refreshList, and the
 * subclasses supply that source and the remove action. Typing in the name field stores the text in
 * filterText and makes the container re-filter; NameFilter reads that shared field. A row click,
 * or accept on the selected row, goes through confirm, which closes the dialog before calling
 * presenter.open. The remove button in each row calls remove and then refreshList, so the table
 * reloads from the presenter.
 */
package pl.dormezo.mpp.ui.test;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Base class for pick element (test case, package) dialog.
 */
abstract class TestWindowPicker extends DialogBox.AcceptCancelDialogBox {

    private static final long serialVersionUID = 1L;
    /**
     * Testing page presenter.
     */
    protected transient BaseTestPresenter presenter;
    /**
     * Main container of this window.
     */
    private GridLayout mainContainer;
    /**
     * Table to select element.
     */
    protected Table table;
    /**
     * {@link BeanContainer} for {@link #table} containing available elements to select.
     */
    protected BeanContainer<Integer, TestDescriptor> container;
    /**
     * Name filter field.
     */
    private TextField nameFilterField;
    /**
     * Name filter string for {@link #container}.
     */
    private String filterText;

    /**
     * Creates and configure {@link Table} for selecting test element and its filters. Perform initial filling
     * of table.
     *
     * @param presenter {@link BaseTestPresenter}
     */
    TestWindowPicker(BaseTestPresenter presenter) {
        super();
        // presenter is only assigned after super() returns, so it is null during superclass
        // construction; refreshList runs after this line because the subclasses read their rows
        // from the presenter.
        this.presenter = presenter;
        // load available elements into the container
        this.refreshList();
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        this.setWidth("600px");
        this.setHeight("420px");
    }

    @Override
    protected Component initBodyComponent() {
        // Two columns and three rows: the label and filter field sit in row 0, and the table spans
        // both columns of row 1. Column 1 takes all spare width through its expand ratio.
        mainContainer = new GridLayout(2, 3);
        mainContainer.setColumnExpandRatio(1, 1);
        mainContainer.setSizeFull();
        mainContainer.setSpacing(true);

        // name filter on table
        Label label = new Label(message("test.runner.openPopup.nameLabel"));
        mainContainer.addComponent(label, 0, 0);
        label.setWidth("60px");
        nameFilterField = new TextField();
        nameFilterField.setImmediate(true);
        nameFilterField.addTextChangeListener(new FieldEvents.TextChangeListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                // perform filtering
                filterText = event.getText();
                // The event argument is not used; the call makes the container run its filters
                // again so that NameFilter sees the new filterText.
                container.valueChange(null);
            }
        });
        nameFilterField.setWidth("100%");
        mainContainer.addComponent(nameFilterField, 1, 0);

        // table descriptor configuration
        table = new Table();
        table.setWidth("100%");
        table.setHeight("250px");
        table.setStyleName("with-hoover");
        table.setFooterVisible(false);
        table.setColumnReorderingAllowed(false);
        table.setColumnCollapsingAllowed(false);
        table.setNullSelectionAllowed(false);
        table.setColumnWidth("id", 50);
        table.setColumnExpandRatio("name", 1f);
        table.setColumnWidth("modifiedDate", 135);
        table.setColumnWidth("modifiedBy", 100);
        table.setColumnWidth("actions", 40);
        table.setColumnAlignment("actions", Table.Align.CENTER);
        table.setColumnHeader("id", message("table.column.id"));
        table.setColumnHeader("name", message("table.column.name"));
        table.setColumnHeader("modifiedDate", message("table.column.modificationDate"));
        table.setColumnHeader("modifiedBy", message("table.column.modificationBy"));
        table.setColumnHeader("actions", "");
        CellGenerator testDefinitionCellGenerator = new CellGenerator();
        // set the column with actions generator
        table.addGeneratedColumn("actions", testDefinitionCellGenerator);

        // set the column clicking the rows selecting the element
        table.addItemClickListener(new ItemClickEvent.ItemClickListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void itemClick(ItemClickEvent event) {
                Item item = event.getItem();
                if (item != null) {
                    // The item id is the bean's "id" property, because setBeanIdProperty("id") is
                    // called below, so the value can be used directly as the container key.
                    Integer id = (Integer) item.getItemProperty("id").getValue();
                    confirm(container.getItem(id).getBean());
                }
            }
        });
        // The table spans from column 0 to column 1 in row 1.
        mainContainer.addComponent(table, 0, 1, 1, 1);

        // container configuration
        container = new BeanContainer<>(TestDescriptor.class);
        // This must be set before addAll in refreshList, because BeanContainer takes each bean's
        // key from this property.
        container.setBeanIdProperty("id");
        table.setContainerDataSource(container);
        // The filter stays on the container, so rows reloaded by refreshList are filtered by the
        // current filterText straight away.
        container.addContainerFilter(new NameFilter());

        return mainContainer;
    }

    /**
     * Load elements to {@link #container}.
     */
    protected abstract void refreshList();

    /**
     * Removes the element represented by given {@link TestDescriptor}.
     * @param element {@link TestDescriptor}
     */
    protected abstract void remove(TestDescriptor element);

    @Override
    public void accept() {
        // Null selection is disallowed, but nothing is selected until the user clicks, so null is
        // still possible on first open. In that case a warning is shown and the dialog stays open.
        Integer id = (Integer) table.getValue();
        if (id == null) {
            Notification.show(message("common.selectionError"), message("test.runner.openPopup.chooseTest"), Notification.Type.WARNING_MESSAGE);
        } else {
            confirm(container.getItem(id).getBean());
        }
    }

    /**
     * Confirm choosing element.
     *
     * @param element {@link TestDescriptor} of choosen element.
     */
    void confirm(TestDescriptor element) {
        // The dialog closes before the presenter opens the element, so whatever presenter.open
        // shows does not appear underneath this window.
        this.close();
        presenter.open(element);
    }

    /**
     * Generates the remove button for the actions column.
     */
    public class CellGenerator implements Table.ColumnGenerator {

        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // The bean is looked up before the column check and captured by the click listener, so
            // the button removes the row it was generated for.
            final TestDescriptor element = container.getItem(itemId).getBean();
            if ("actions".equals(columnId)) {
                Button remove = RedesignedComponentsFactory.inTableBtn(FontAwesome.REMOVE);
                remove.setDescription(message("common.tooltips.removeElement"));
                remove.addClickListener(new Button.ClickListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        remove(element);
                        // The list is reloaded after the presenter removes the element, so the
                        // deleted row disappears while the dialog stays open.
                        refreshList();
                    }
                });
                return remove;
            }
            return null;
        }
    }

    /**
     * Class performing filter on the basis of name.
     *
     */
    public class NameFilter implements Container.Filter {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
            // If name is null, containsIgnoreCase returns false, so that row is hidden whenever a
            // non-blank filter is active.
            String name = (String) item.getItemProperty("name").getValue();
            if (StringUtils.isBlank(filterText)) {
                return true;
            }
            // The match is a case-insensitive substring. For example, filterText "log" keeps
            // "Login check" and hides "Export".
            return StringUtils.containsIgnoreCase(name, filterText);
        }

        @Override
        public boolean appliesToProperty(Object propertyId) {
            // This tells the container that the filter depends only on the "name" property.
            return "name".equals(propertyId);
        }
    }

    /**
     * {@link TestWindowPicker} extension for choosing test case.
     */
    static class TestCaseWindowPicker extends TestWindowPicker {

        private static final long serialVersionUID = 1L;

        TestCaseWindowPicker(BaseTestPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();
            this.setCaption(message("test.runner.openPopup.case.title"));
        }

        @Override
        protected void refreshList() {
            // Clearing first replaces the contents instead of appending to them, so repeated
            // refreshes after removals do not leave stale rows.
            container.removeAllItems();
            container.addAll(presenter.getAvailableTestCases());
        }

        @Override
        protected void remove(TestDescriptor element) {
            presenter.removeTestCase(element);
        }
    }

    /**
     * {@link TestWindowPicker} extension for choosing test package.
     */
    static class TestPackageWindowPicker extends TestWindowPicker {

        private static final long serialVersionUID = 1L;

        TestPackageWindowPicker(BaseTestPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();
            this.setCaption(message("test.runner.openPopup.package.title"));
        }

        @Override
        protected void refreshList() {
            container.removeAllItems();
            container.addAll(presenter.getAvailableTestPackages());
        }

        @Override
        protected void remove(TestDescriptor element) {
            presenter.removeTestPackage(element);
        }

    }
}
