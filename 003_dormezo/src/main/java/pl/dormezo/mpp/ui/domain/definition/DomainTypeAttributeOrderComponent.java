/*
 * Runs a modal dialog for reordering the groups of a group-to-attributes map and the attributes
 * inside each group. The left table lists the map's keys; a single click on a group loads that
 * group's list into the right table. Dragging a row within either table moves it in the table's
 * container through DropAction, which also writes a reordered attribute list back into the shared
 * map and enables Accept. A click in one table turns off dragging in the other and clears its
 * selection, so only the last-clicked table takes drops. After Accept, the caller reads the
 * results from getGroupOrder and getAttributeOrder.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractTableDropHandler;

/**
 * Dialog component created to manage order of groups and order of attributes in
 * group.
 */
public class DomainTypeAttributeOrderComponent extends Window {

	private static final long serialVersionUID = 3347220992566086514L;

	private static final Logger LOGGER = LoggerFactory.getLogger(DomainTypeAttributeOrderComponent.class);

	private static final String PROPERTY_GROUP = "group";

	private static final String PROPERTY_CODE = "code";

	/**
	 * Keys are the group names and values their attribute lists. The map passed in is kept by
	 * reference, so drops in the attribute table replace entries in the caller's own map.
	 */
	private Map<String, List<String>> data;

	private VerticalLayout mainLayout;

	private BeanItemContainer<String> groupContainer;

	private BeanItemContainer<String> attributeInGroupContainer;

	private Table groupTable;

	private Table attributeInGroupTable;

	// tracking window state
	private String activeGroup;

	/**
	 * Set to true only by the Accept button and reset to false by setData; Cancel leaves it
	 * unchanged.
	 */
	private boolean result;

	/**
	 * Transient, so it is not serialized with the window; it is null after deserialization or when
	 * never set, and the Accept listener checks for that.
	 */
	private transient DialogBox.MessageBoxResultHandler handler;

	private Button buttonAccept;

	/**
	 * Data must be non-null because building the group table calls keySet on it. The window
	 * settings are applied first, then the layout, which creates both containers and the Accept
	 * button that setData later uses.
	 */
	DomainTypeAttributeOrderComponent(String caption, Map<String, List<String>> data, int width,
			int height) {
		this.data = data;
		initWindow(caption, width, height);
		initLayout();
	}

	private void initWindow(String caption, int width, int height) {
		this.setCaption(caption);
		this.setModal(true);
		this.setResizable(false);
		this.setWidth(width, Sizeable.Unit.PIXELS);
		this.setHeight(height, Sizeable.Unit.PIXELS);
	}

	/**
	 * Set data for grouping.
	 * 
	 * @param data
	 *            data to grouping
	 */
	public void setData(Map<String, List<String>> data) {
		// Needs the layout built by the constructor. It reloads the groups and then clears the
		// selection, the attribute list, the result and the active group, so a reused dialog
		// starts fresh with Accept disabled until the next drop.
		this.data = data;
		// update containers after data changed
		groupContainer.removeAllItems();
		groupContainer.addAll(data.keySet());
		// clean tables and working object
		groupTable.select(null);
		attributeInGroupContainer.removeAllItems();
		result = false;
		activeGroup = null;
		buttonAccept.setEnabled(false);
	}

	/**
	 * Get group order.
	 * 
	 * @return group order
	 */
	List<String> getGroupOrder() {
		// Returns the group ids in the container's current order, which group-table drops
		// rearrange.
		return groupContainer.getItemIds();
	}

	/**
	 * Get attribute in group order as map (for every group map contains list of
	 * attributes.
	 * 
	 * @return attribute in group order
	 */
	Map<String, List<String>> getAttributeOrder() {
		// Returns the same map given to the dialog, with a new list for each group whose
		// attributes were reordered.
		return data;
	}

	/**
	 * Set result handler.
	 * 
	 * @param handler
	 *            result
	 */
	public void setHandler(DialogBox.MessageBoxResultHandler handler) {
		this.handler = handler;
	}

	private void initLayout() {
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setId("attr-order");
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);
		addTitle();
		addOrderTables();
		addButtons();
		this.setContent(mainLayout);
	}

	private void addButtons() {
		HorizontalLayout buttonsContainer = new HorizontalLayout();
		buttonsContainer.setSpacing(true);
		buttonsContainer.setWidth(100f, Sizeable.Unit.PERCENTAGE);
		// accept button
		buttonAccept = UIToolKit.newButton().withDefaultWidth()
				.withStyleName("select-action") //$NON-NLS-1$
				.withCaption(Messages.message("common.accept")) //$NON-NLS-1$
				.withClickListener(new Button.ClickListener() {

					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						// Set before the handler call so it receives true; the Cancel path never
						// calls the handler.
						result = true;
						close();
						if (handler != null) {
							handler.handleResult(result);
						}
					}
				}).build();
		// cancel button
		Button buttonCancel = UIToolKit.newButton().withStyleName("cancel-action") //$NON-NLS-1$
				.withDefaultWidth()
				.withCaption(Messages.message("common.cancel")) //$NON-NLS-1$
				.withClickListener(new Button.ClickListener() {

					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						close();
					}
				}).build();
		// Accept stays disabled until a drop finishes in DropAction.
		buttonAccept.setEnabled(false);
		buttonsContainer.addComponent(buttonCancel);
		buttonsContainer.addComponent(buttonAccept);
		buttonsContainer.setComponentAlignment(buttonCancel, Alignment.MIDDLE_LEFT);
		buttonsContainer.setComponentAlignment(buttonAccept, Alignment.MIDDLE_RIGHT);
		mainLayout.addComponent(buttonsContainer);
	}

	private void addOrderTables() {
		HorizontalLayout tableLayout = new HorizontalLayout();
		tableLayout.setSizeFull();
		tableLayout.setSpacing(true);
		addGroupTable(tableLayout);
		addAttributeInGroupTable(tableLayout);
		mainLayout.addComponent(tableLayout);
		// Gives the tables all the height left after the title and buttons.
		mainLayout.setExpandRatio(tableLayout, 1.0F);
	}

	private void addAttributeInGroupTable(HorizontalLayout tableLayout) {
		attributeInGroupTable = new Table();
		attributeInGroupTable.setSizeFull();
		attributeInGroupTable.setSelectable(true);
		attributeInGroupTable.setContainerDataSource(createAttributeDataSource());
		attributeInGroupTable.addGeneratedColumn(PROPERTY_CODE, new Table.ColumnGenerator() {

			private static final long serialVersionUID = 3812469172687878662L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				Label field = new Label();
				if (attributeInGroupContainer.getItem(itemId).getBean() != null) {
					field.setValue(attributeInGroupContainer.getItem(itemId).getBean());
				}
				return field;
			}

		});
		// Only the generated column is shown, so the String bean's own properties do not appear as
		// columns.
		attributeInGroupTable.setVisibleColumns(PROPERTY_CODE);
		attributeInGroupTable.setColumnHeaders(Messages.message("domainDefinition.dta.code"));
		// drag'n'drop mode
		attributeInGroupTable.setDragMode(Table.TableDragMode.ROW);
		// The true flag makes drops here write the new attribute order back into the data map.
		attributeInGroupTable.setDropHandler(new DropAction(attributeInGroupContainer, true));
		attributeInGroupTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {

			private static final long serialVersionUID = -7295857388925319318L;

			@Override
			public void itemClick(ItemClickEvent event) {
				// Makes this table the only drop target: the group table's DropAction returns
				// early while its drag mode is NONE.
				attributeInGroupTable.setDragMode(Table.TableDragMode.ROW);
				groupTable.setDragMode(Table.TableDragMode.NONE);
				groupTable.select(null);
			}
		});
		tableLayout.addComponent(attributeInGroupTable);
	}

	private Container createAttributeDataSource() {
		attributeInGroupContainer = new BeanItemContainer<String>(String.class);
		return attributeInGroupContainer;
	}

	private void addGroupTable(HorizontalLayout tableLayout) {
		groupTable = new Table();
		groupTable.setSizeFull();
		groupTable.setSelectable(true);
		groupTable.setContainerDataSource(createDataSource());
		groupTable.addGeneratedColumn(PROPERTY_GROUP, new Table.ColumnGenerator() {

			private static final long serialVersionUID = 3812469172687878662L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				Label field = new Label();
				field.setValue(groupContainer.getItem(itemId).getBean());
				return field;
			}

		});
		groupTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {

			private static final long serialVersionUID = -3555031445213425475L;

			@Override
			public void itemClick(ItemClickEvent event) {
				// Double clicks are ignored here; the second click listener added below still runs
				// on every click.
				if (!event.isDoubleClick()) {
					updateAttributeTable(event);
				}
			}
		});
		groupTable.setVisibleColumns(PROPERTY_GROUP);
		groupTable.setColumnHeaders(Messages.message("domainDefinition.dta.group"));
		// drag'n'drop mode
		groupTable.setDragMode(Table.TableDragMode.ROW);
		groupTable.setDropHandler(new DropAction(groupContainer, false));
		groupTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {

			private static final long serialVersionUID = 370490306091454482L;

			@Override
			public void itemClick(ItemClickEvent event) {
				// Reverses the attribute table's listener, so that drops in the attribute table
				// are ignored while a group is being handled.
				attributeInGroupTable.setDragMode(Table.TableDragMode.NONE);
				attributeInGroupTable.select(null);
				groupTable.setDragMode(Table.TableDragMode.ROW);
			}
		});
		tableLayout.addComponent(groupTable);
	}

	private void updateAttributeTable(ItemClickEvent event) {
		// Remembers which map entry a later attribute drop must replace.
		activeGroup = (String) event.getItemId();
		attributeInGroupContainer.removeAllItems();
		// The container holds its own ids, so the list stored in the map is not changed by
		// reordering; DropAction puts a new list instead.
		attributeInGroupContainer.addAll(data.get(event.getItemId()));
	}

	private Container createDataSource() {
		groupContainer = new BeanItemContainer<String>(String.class);
		// The first group order is the map's key iteration order; keys are unique, so each group
		// appears once.
		groupContainer.addAll(data.keySet());
		return groupContainer;
	}

	private void addTitle() {
		Label title = new Label();
		title.setStyleName("title");
		title.setValue(Messages.message("domainDefinition.dta.orderDialog.title.label")); //$NON-NLS-1$
		mainLayout.addComponent(title);
		Label hint = new Label();
		hint.setValue(Messages.message("domainDefinition.dta.orderDialog.title.info")); //$NON-NLS-1$
		mainLayout.addComponent(hint);
	}

	/**
	 * The wrapped container and the flag choose which table's drag mode guards the drop and
	 * whether the map is updated.
	 */
	private final class DropAction extends AbstractTableDropHandler {

		private static final long serialVersionUID = -7134815700330251973L;

		private BeanItemContainer<String> actionContainer;

		private boolean attributeAction;

		DropAction(BeanItemContainer<String> containerParam, boolean attributeAction) {
			actionContainer = containerParam;
			this.attributeAction = attributeAction;
		}

		@Override
		protected void additionalAction(Object sourceItemId, Object targetItemId) {
			// ignore events when source transfer is disable
			if (!attributeAction) {
				// Drops are skipped while the owning table has dragging turned off, which happens
				// after a click in the other table.
				if (groupTable.getDragMode() == Table.TableDragMode.NONE) {
					return;
				}
			} else {
				if (attributeInGroupTable.getDragMode() == Table.TableDragMode.NONE) {
					return;
				}
			}
			// The source is removed before the target's predecessor is looked up. For example,
			// with [A, B, C, D], dropping D on B gives [A, B, C], then A, then [A, D, B, C]: the
			// dropped row lands just before the target. When the target is first, prevItemId
			// returns null and addItemAfter inserts at the start.
			actionContainer.removeItem(sourceItemId);
			Object prevItemId = actionContainer.prevItemId(targetItemId);
			actionContainer.addItemAfter(prevItemId, sourceItemId);
			setNewAttrOrderInData();
			buttonAccept.setEnabled(true);
			LOGGER.debug("drop finished - value {}", sourceItemId); //$NON-NLS-1$
		}

		private void setNewAttrOrderInData() {
			if (attributeAction) {
				// Copies the container's order into a new list under the active group; group-table
				// drops skip this because the group order is kept only in the container.
				data.put(activeGroup, new ArrayList<String>(actionContainer.getItemIds()));
			}
		}
	}

}
