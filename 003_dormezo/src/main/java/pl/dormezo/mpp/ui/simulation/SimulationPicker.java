/*
 * Dialog listing simulations in a name-filterable table. Clicking a row, or accepting with a row
 * selected, closes the dialog and asks the presenter to open that simulation's parameters by name.
 * Subclasses decide how the list is loaded and how a simulation is removed. The constructor calls
 * refreshList, which relies on the container created in initBodyComponent. Typing in the name
 * field stores the text in filterText and makes the container re-run NameFilter. Each row's remove
 * button deletes the simulation through the subclass and then reloads the whole list.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.data.HasValue;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public abstract class SimulationPicker extends DialogBox.AcceptCancelDialogBox {

	private static final String PROPERTY_ACTIONS = "actions";
	private static final String PROPERTY_MODIFIED = "modifiedDate";
	private static final String PROPERTY_MODIFIED_BY = "modifiedBy";

	private static final long serialVersionUID = 1L;
	protected transient SimulationSelection presenter;
	private GridLayout mainContainer;
	protected Table table;

	/**
	 * Keyed by simulation id, so table item ids and table.getValue() are Integers.
	 */
	protected BeanContainer<Integer, SimulationDescriptorDto> container;
	private TextField nameFilterField;
	private String filterText;

	SimulationPicker(SimulationSelection presenter) {
		super();
		this.presenter = presenter;
		refreshList();
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setWidth("600px");
		setHeight("420px");
	}

	@Override
	protected Component initBodyComponent() {

		mainContainer = new GridLayout(2, 3);
		mainContainer.setColumnExpandRatio(1, 1.0f);
		mainContainer.setSizeFull();
		mainContainer.setSpacing(true);

		Label label = new Label(Messages.message("common.nameLabel"));
		mainContainer.addComponent(label, 0, 0);
		label.setWidth("60px");

		nameFilterField = new TextField();
		nameFilterField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
			filterText = (String) event.getValue();
			// Calling the container's value-change handler makes it apply its filters again, now
			// using the new filterText.
			container.valueChange(null);
		});
		nameFilterField.setWidth("100%");
		mainContainer.addComponent(nameFilterField, 1, 0);

		table = new Table();
		table.setWidth("100%");
		table.setHeight("250px");
		table.setStyleName("with-hoover");
		table.setFooterVisible(false);
		table.setColumnReorderingAllowed(false);
		table.setColumnCollapsingAllowed(false);
		table.setNullSelectionAllowed(false);
		// Column keys are SimulationDescriptorDto property names, apart from the generated actions
		// column.
		table.setColumnWidth("id", 50);
		table.setColumnExpandRatio("name", 1.0f);
		table.setColumnWidth(PROPERTY_MODIFIED, 130);
		table.setColumnWidth(PROPERTY_MODIFIED_BY, 130);
		table.setColumnWidth(PROPERTY_ACTIONS, 40);
		table.setColumnHeader("id", Messages.message("table.column.id"));
		table.setColumnHeader("name", Messages.message("table.column.name"));
		table.setColumnHeader(PROPERTY_MODIFIED, Messages.message("table.column.modificationDate"));
		table.setColumnHeader(PROPERTY_MODIFIED_BY, Messages.message("table.column.modificationBy"));
		table.setColumnHeader(PROPERTY_ACTIONS, "");

		CellGenerator testDefinitionCellGenerator = new CellGenerator();
		table.addGeneratedColumn(PROPERTY_ACTIONS, testDefinitionCellGenerator);
		// A single click opens the simulation at once, not just selects the row.
		table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::itemClickEvent);
		mainContainer.addComponent(table, 0, 1, 1, 1);

		container = new BeanContainer<>(SimulationDescriptorDto.class);
		container.setBeanIdProperty("id");
		table.setContainerDataSource(container);

		// Installed once; the filter reads filterText on every pass, so later text changes only
		// need a re-filter.
		container.addContainerFilter(new NameFilter());
		return mainContainer;
	}

	private void itemClickEvent(ItemClickEvent event) {
		Item item = event.getItem();
		if (item != null) {
			Integer id = (Integer) item.getItemProperty("id").getValue();
			confirm(container.getItem(id).getBean());
		}
	}

	protected abstract void refreshList();

	protected abstract void remove(SimulationDescriptorDto element);

	@Override
	public void accept() {
		// Selection holds the row's id, or null when no row is selected; in that case a warning is
		// shown and the dialog stays open.
		Integer id = (Integer) table.getValue();
		if (id == null) {
			Notification.show(Messages.message("common.selectionError"),
					Messages.message("simulation.openPopup.chooseSimulation"), Notification.Type.WARNING_MESSAGE);
		} else {
			confirm(container.getItem(id).getBean());
		}
	}

	private void confirm(SimulationDescriptorDto element) {
		// Closes before handing over, so the presenter can open the next view without this dialog
		// on top.
		close();
		presenter.openSimulationParameters(element.getName());
	}

	public class CellGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			// Looked up once per cell and captured by the remove listener, so the button always
			// removes the row it was built for.
			SimulationDescriptorDto element = container.getItem(itemId).getBean();

			if (PROPERTY_ACTIONS.equals(columnId)) {
				Button remove = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
				remove.addStyleName("no-padding");
				remove.setDescription(Messages.message("common.tooltips.removeElement"));
				remove.addClickListener((Button.ClickListener & Serializable) event -> {
					SimulationPicker.this.remove(element);
					// Reloads everything from the subclass source so the table reflects the
					// removal.
					refreshList();
				});
				return remove;
			}

			return null;
		}
	}

	public class NameFilter implements Container.Filter {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			String name = (String) item.getItemProperty("name").getValue();

			// A null, empty or whitespace-only filter lets every row through; otherwise the match
			// is case-insensitive, so "sim" matches "My Simulation".
			if (StringUtils.isBlank(filterText))
				return true;

			return StringUtils.containsIgnoreCase(name, filterText);
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			// Tells the container that this filter depends only on the "name" property.
			return "name".equals(propertyId);
		}
	}

	/**
	 * Picker that loads the presenter's available simulations and removes a simulation by id.
	 */
	public static class SimulationWindowPicker extends SimulationPicker {

		private static final long serialVersionUID = 1L;

		public SimulationWindowPicker(SimulationSelection presenter) {
			super(presenter);
		}

		@Override
		protected void configureDialogBox() {
			super.configureDialogBox();
			setCaption(Messages.message("simulation.openPopup.title"));
		}

		@Override
		protected void refreshList() {
			// Clears the container first, so refreshing replaces the rows instead of appending to
			// them.
			container.removeAllItems();
			container.addAll(presenter.getAvailableSimulations());
		}

		@Override
		protected void remove(SimulationDescriptorDto element) {
			presenter.removeSimulation(element.getId());
		}

	}

}
