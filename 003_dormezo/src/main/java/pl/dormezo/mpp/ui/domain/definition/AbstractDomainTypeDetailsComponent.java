/*
 * Base component for an editable table of child records that belong to one selected domain type,
 * placed in an accordion section with add, reorder and cancel buttons and a table-size combo.
 * initBody builds the table first, then wraps mainLayout in the section and adds the buttons;
 * presenter must be set by then. refreshForType reloads the container from the subclass's
 * getTableData, and a null type leaves the table empty and editing off. Reorder mode enables row
 * dragging; leaving it through the reorder button calls saveReorder, while cancel reloads the
 * stored order. Field creation and action cells are delegated to internalEdition.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TableFieldFactory;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.domain.view.element.TableSizeComboBox;
import pl.dormezo.mpp.util.ui.AbstractListView;
import pl.dormezo.mpp.util.ui.AbstractTableDropHandler;
import pl.dormezo.mpp.util.ui.AbstractTableWithEdition;
import pl.dormezo.mpp.util.ui.AccordionSection;

public abstract class AbstractDomainTypeDetailsComponent<T> extends AbstractListView {

	private static final long serialVersionUID = -8709221617317317648L;
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDomainTypeDetailsComponent.class);
	protected transient DomainDefinitionPresenter presenter;
	/**
	 * Keyed by Integer record ids; OrderDropHandler casts item ids to Integer when it reinserts
	 * rows.
	 */
	protected BeanContainer<Integer, T> container;
	private AccordionSection section;
	protected Table table;
	protected transient AbstractTableWithEdition<T> internalEdition;
	protected Button addBtn;
	/**
	 * Null means no type is selected, which disables adding and reordering.
	 */
	protected Integer typeId;

	private boolean reorderMode;
	protected Button reorderBtn;
	private Button cancelReorderBtn;

	private TableSizeComboBox tableSize;

	public void refreshForType(Integer selectedTypeId) {
		typeId = selectedTypeId;
		// typeId is assigned first because isEditionEnabled reads it.
		addBtn.setEnabled(isEditionEnabled());
		container.removeAllItems();
		if (isEditionEnabled()) {
			container.addAll(getTableData());
		}
		setPageLength(table);
		// Also forces reorderMode off, so selecting another type always leaves reorder mode.
		refreshReorderBtn();
	}

	private boolean isEditionEnabled() {
		return (typeId != null);
	}

	protected abstract Collection<T> getTableData();

	public void addTypeCollection(T saved) {
		container.addBean(saved);
		// getRecordId must return the same id the container uses for the bean, or the select finds
		// nothing.
		table.select(getRecordId(saved));
	}

	protected abstract Integer getRecordId(T bean);

	@Override
	protected void initBody() {
		changeLayoutProperties();
		initTable();

		// The section wraps mainLayout after the table was added, so the table is inside the
		// accordion.
		section = new AccordionSection(mainLayout, getAccordionTitle(), true);

		addSectionButtons(section);
	}

	protected abstract String getAccordionTitle();

	private void changeLayoutProperties() {
		mainLayout.setMargin(false);
		mainLayout.setSpacing(false);
	}

	private void initTable() {
		table = createTableWithAction();
		table.setEditable(true);
		// tableSize is still null here because addSectionButtons creates it afterwards, so the
		// fallback branch applies.
		setPageLength(table);
		// Drops only happen while drag mode is ROW, which getReorderCaption sets only in reorder
		// mode.
		table.setDropHandler(new OrderDropHandler());
		table.addStyleName("new-in-table");
		createColumns();
		table.setTableFieldFactory(new TableFieldFactory() {

			private static final long serialVersionUID = 5936482316238940467L;

			@Override
			public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
				return internalEdition.createField(container, itemId, propertyId, uiContext);
			}
		});

		mainLayout.addComponent(table);
		mainLayout.setExpandRatio(table, 1);
	}

	/**
	 * Sets the page length of the table according to the selected table size.
	 * 
	 * @param table
	 *            edited table.
	 */

	protected void setPageLength(Table table) {
		// Example: with the combo at 10 and 4 rows, the page length is 11, while 12 rows give 10.
		// Without a combo, a page length of 15 with 4 rows shrinks to 5, and a page length of 3
		// with 4 rows stays 3.
		final int emptyRowsAtBottom = 1;
		if (tableSize != null) {
			final int value = TableSizeComboBox.getSizeValue(tableSize.getValue());
			table.setPageLength(
					value + (table.size() < value ? emptyRowsAtBottom : 0));
		}
		else {
			if (table.getPageLength() > table.size()) {
				table.setPageLength(table.size() + emptyRowsAtBottom);
			}
		}
	}

	protected abstract void createColumns();

	private void addSectionButtons(AccordionSection section) {
		addBtn = super.createAddBtn();
		// Stays disabled until refreshForType receives a non-null type.
		addBtn.setEnabled(false);
		section.addSectionButton(addBtn);
		reorderBtn = createReorderBtn();
		// Needs addBtn, table and container to exist already; cancelReorderBtn is still null at
		// this point, hence the null check in getReorderCaption.
		refreshReorderBtn();
		section.addSectionButton(reorderBtn);

		cancelReorderBtn = UIToolKit.newButton()
						.withDefaultWidth()
						.withCaption(Messages.message("common.cancel"))
						.withWidth("120px")
						.withToolTip(Messages.message("common.cancel"))
						.withClickListener(new Button.ClickListener() {

							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								LOGGER.debug("btn reorder attribute pressed");
								// Leaves reorder mode without calling saveReorder; refreshForType
								// then reloads rows in their stored order, discarding dragged
								// positions.
								switchReorderMode();
								refreshForType(typeId);
							}
						})
						.build();
		cancelReorderBtn.setVisible(false);
		section.addSectionButton(cancelReorderBtn);
		// Requires presenter to be set before initBody; the subclass supplies the key through
		// getPropertyKey.
		tableSize = new TableSizeComboBox(table, getPropertyKey(), presenter.getUserManagementService());
		section.addSectionComponent(tableSize);
	}

	private Button createReorderBtn() {
		return UIToolKit.newButton()
						.withDefaultWidth()
						.withCaption(getReorderMsg())
						.withWidth("120px")
						.withToolTip(getReorderMsg())
						.withClickListener(new Button.ClickListener() {

							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								reorderBtnAction();
							}
						})
						.build();
	}

	protected abstract String getPropertyKey();

	protected abstract void saveReorder();

	private void switchReorderMode() {
		reorderMode = !reorderMode;
		if (reorderMode) {
			addBtn.setEnabled(false);
		}
		else {
			addBtn.setEnabled(isEditionEnabled());
		}
		// The add button is disabled while reordering, and it is re-enabled only when a type is
		// selected.
		getReorderCaption();
	}

	private String getReorderMsg() {
		return Messages.message("treeMenu.product.domain.attribute.reorder");
	}

	protected void refreshReorderBtn() {
		// Reordering is offered only with a selected type and at least one row.
		reorderBtn.setEnabled(isEditionEnabled() && container.size() > 0);
		reorderMode = false;
		getReorderCaption();
	}

	/**
	 * Applies the whole UI state for the current mode: button caption, add button, column sorting,
	 * row dragging and visibility of the cancel button.
	 */
	private void getReorderCaption() {
		if (reorderMode) {
			reorderBtn.setCaption(Messages.message("treeMenu.product.domain.attribute.reorderSave"));
			addBtn.setEnabled(false);
			table.setSortEnabled(true);
			table.setDragMode(Table.TableDragMode.ROW);
		}
		else {
			reorderBtn.setCaption(getReorderMsg());
			addBtn.setEnabled(isEditionEnabled());
			table.setSortEnabled(false);
			table.setDragMode(Table.TableDragMode.NONE);
		}
		if (cancelReorderBtn != null) {
			cancelReorderBtn.setVisible(reorderMode);
		}
	}

	@Override
	protected void addButtonAction(Button.ClickEvent event) {
		LOGGER.debug("btn add pressed");
		T dto = createNewBean();
		internalEdition.setCurrentlyEdited(dto);
		container.addBean(dto);
		setPageLength(table);
		// The new row is selected and its page is scrolled into view so it can be edited at once.
		table.select(getRecordId(dto));
		table.setCurrentPageFirstItemId(getRecordId(dto));
		// Reordering is blocked while the new unsaved row is present, until the next
		// refreshReorderBtn.
		reorderBtn.setEnabled(false);
	}

	protected abstract T createNewBean();

	@Override
	protected Object generateTableActionCell(final Table source, final Object itemId, final Object columnId) {
		return internalEdition.generateCell(source, itemId, columnId);
	}

	@Override
	protected void setRoot() {
		setCompositionRoot(section);
	}

	protected void reorderBtnAction() {
		LOGGER.debug("btn reorder attribute pressed");
		switchReorderMode();
		// The first click enters reorder mode; the second leaves it and persists the order through
		// saveReorder.
		if (!reorderMode) {
			saveReorder();
		}
	}

	private final class OrderDropHandler extends AbstractTableDropHandler {
		private static final long serialVersionUID = 218621002989032299L;

		@Override
		protected void additionalAction(Object sourceItemId, Object targetItemId) {
			// The bean is read before removal because the item is gone from the container
			// afterwards. The dragged row takes the target's index and the target moves down.
			// Example: ids [1,2,3,4], drop 4 on 2: removing gives [1,2,3], the index of 2 is 1,
			// and the result is [1,4,2,3].
			BeanItem<T> bean = container.getItem(sourceItemId);
			container.removeItem(sourceItemId);
			int index = container.indexOfId(targetItemId);
			container.addItemAt(index, (Integer) sourceItemId, bean.getBean());
		}
	}
}
