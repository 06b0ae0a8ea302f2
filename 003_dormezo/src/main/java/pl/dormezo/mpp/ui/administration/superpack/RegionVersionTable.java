/*
 * Lets the user pick a region and then choose which of its versions a pack step carries, each
 * shown as an editable from/to row in a table. Choosing a region loads all its versions from
 * RegionService into allVersions. The add button opens a filterable dialog that offers allVersions
 * minus selectedVersions, and accepted versions become rows. Removing a row hands its version back
 * to the dialog. Every change to the rows, and every non-blank to-version edit, is written into
 * the step bean through updateSelected, and is copied to the parent DefaultBody's file and version
 * fields once the table has that parent.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.data.util.ItemSorter;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TableFieldFactory;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.VersionToVersionDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.component.grid.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.button.ContextHelpButton;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;

class RegionVersionTable extends VerticalLayout{

	private static final long serialVersionUID = -9222460200643665684L;
	private static final String PROPERTY_X = "x";

	private final transient GuiPackStepBean step;
	private final transient RegionService regionService;

	/**
	 * Every version of the chosen region. It stays null until a region is loaded, and
	 * getLastVersions needs it to be non-null.
	 */
	private List<RegionVersionDto> allVersions;
	/**
	 * Versions already turned into rows. They are matched against allVersions so the dialog does
	 * not offer them again.
	 */
	private List<RegionVersionDto> selectedVersions = new ArrayList<>();

	private BeanItemContainer<VersionToVersionDto> container;
	private Table table;
	private Button addVersions;
	private ComboBox regionSelection;

	private String profileCode;

	RegionVersionTable(GuiPackStepBean step, RegionService regionService, Set<String> regions) {
		this.step = step;
		this.regionService = regionService;
		profileCode = LoginHelper.getCurrentProfileCode();
		// The container must be filled first, because initButton skips reloading allVersions when
		// initContainer has already loaded it.
		initContainer(step);
		initButton(regions);
		initTable();
	}

	private void initContainer(GuiPackStepBean step) {
		container = new BeanItemContainer<>(VersionToVersionDto.class);

		// Rows are restored only when the step already holds saved versions. In that case the full
		// list for the step's region is fetched, and selectedVersions is rebuilt by matching each
		// saved fromVersion to a version number.
		if (!step.getSelectedVersions().isEmpty()) {
			allVersions = regionService.getRegionVersion(regionService.getByCode(step.getRegionCode(), profileCode).getId());
			container.addAll(step.getSelectedVersions());
			for (RegionVersionDto regionVersionDto : allVersions) {
				addIfSelected(step, regionVersionDto);
			}
		}
		// The sorter is set even when the container is empty, so later additions are ordered as
		// well.
		container.setItemSorter(new VersionSorter());
	}

	private void addIfSelected(GuiPackStepBean step, RegionVersionDto regionVersionDto) {
		for (VersionToVersionDto selected : step.getSelectedVersions()) {
			// The break stops after the first match, so a region version is added at most once
			// even if several saved rows share its fromVersion.
			if (selected.getFromVersion().equals(regionVersionDto.getNumber())) {
				selectedVersions.add(regionVersionDto);
				break;
			}
		}
	}

	private void initButton(Set<String> regions) {
		HorizontalLayout buttonsLayout = new HorizontalLayout();
		buttonsLayout.setSpacing(true);

		Label label = new Label(Messages.message("parametrization.parameters.properties.region") + ":");
		label.setWidth(170, Sizeable.Unit.PIXELS);
		buttonsLayout.addComponent(label);
		regionSelection = new ComboBox();
		regionSelection.setWidth(200, Sizeable.Unit.PIXELS);
		regionSelection.addItems(regions);
		// The saved region is selected before the value-change listener is attached. Selecting it
		// here therefore does not run resetToVersions, which would wipe the rows restored from the
		// step.
		if (step.isMultiLoad() && StringUtils.isNotBlank(step.getRegionCode())) {
			regionSelection.select(step.getRegionCode());
			if (allVersions == null && regionSelection.getValue() != null) {
				allVersions = regionService.getRegionVersion(regionService.getByCode(step.getRegionCode(), profileCode).getId());
			}
		}
		regionSelection.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
			// A blank region disables adding and clears rows and versions. Any other region
			// reloads its versions, which also drops every existing row, and then enables adding.
			if (StringUtils.isBlank((String) event.getProperty().getValue())) {
				addVersions.setEnabled(false);
				resetToVersions(new ArrayList<>());
			} else {
				resetToVersions(regionService.getRegionVersion(regionService.getByCode((String) event.getProperty().getValue(), profileCode).getId()));
				addVersions.setEnabled(true);
			}

		});
		String helpMsg = Messages.superpackMessage(DefaultBody.getKey(step.getName(), "regionFrom"));
		ContextHelpButton helpButton = new ContextHelpButton(regionSelection, StringUtils.isNotBlank(helpMsg) ? helpMsg : "w opracowaniu...");
		buttonsLayout.addComponent(regionSelection);
		buttonsLayout.addComponent(helpButton);
		buttonsLayout.setComponentAlignment(helpButton, Alignment.MIDDLE_CENTER);

		addVersions = RedesignedComponentsFactory.mppButton(Messages.message("superpack.exp.versionTable.addBtn"));
		addVersions.setIcon(UITheme.ICON_ADD);
		addVersions.addClickListener( (Button.ClickListener & Serializable) event -> {
			new RegionVersionWindow(Messages.message("superpack.exp.versionTable.title")).open();
		});
		// The button starts enabled only when a region is already selected, for example one
		// preselected for a multi-load step.
		addVersions.setEnabled(StringUtils.isNotBlank((String) regionSelection.getValue()));
		buttonsLayout.addComponent(addVersions);
		addComponent(buttonsLayout);
	}

	private void initTable() {
		table = new Table();
		table.setSizeFull();
		table.setContainerDataSource(container);
		table.setSelectable(true);
		table.setEditable(true);
		table.setImmediate(true);
		// The table shows six rows per page.
		table.setPageLength(6);

		// The generated column holds each row's remove button. Its header is the literal column
		// id.
		table.addGeneratedColumn(PROPERTY_X, new Table.ColumnGenerator() {
			private static final long serialVersionUID = 925305937501126155L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				// BeanItemContainer uses the bean itself as the item id, so the bean is looked up
				// to give its remove button.
				return generateActionCell(container.getItem(itemId).getBean());
			}
		});

		table.setTableFieldFactory(new FieldWithListener());
		table.setColumnHeader("fromVersion", Messages.message("superpack.exp.versionTable.fromVersion"));
		table.setColumnHeader("toVersion", Messages.message("superpack.exp.versionTable.toVersion"));
		table.setColumnHeader(PROPERTY_X, PROPERTY_X);
		table.setColumnAlignment(PROPERTY_X, Table.Align.CENTER);
		table.setColumnWidth(PROPERTY_X, 35);
		table.setColumnExpandRatio("fromVersion", .4f);
		table.setColumnExpandRatio("toVersion", .4f);
		// VersionSorter ignores the requested sort properties, so the order always comes from its
		// compare method.
		table.setSortContainerPropertyId("fromVersion");
		addComponent(table);

		// Adding, removing or clearing rows all fire this listener, which keeps the step bean in
		// line with the table.
		table.addItemSetChangeListener((Container.ItemSetChangeListener & Serializable) event -> {
			updateSelected();
		});
	}

	private Object generateActionCell(VersionToVersionDto bean) {
		HorizontalLayout layout = new HorizontalLayout();

		Button show = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
		show.addStyleName("no-padding");
		show.setDescription(Messages.message("superpack.exp.versionTable.remove.tooltip"));
		show.addClickListener(new ShowListener(bean));
		layout.addComponent(show);

		return layout;
	}

	private final class ShowListener implements Button.ClickListener {
		private final transient VersionToVersionDto bean;
		private static final long serialVersionUID = 7856762871391076579L;

		private ShowListener(VersionToVersionDto bean) {
			this.bean = bean;
		}

		@Override
		public void buttonClick(Button.ClickEvent event) {
			// Removing the item fires the item-set listener, which updates the step. The first
			// selected version with the same number is then dropped, so the dialog offers it
			// again.
			container.removeItem(bean);
			Iterator<RegionVersionDto> it = RegionVersionTable.this.selectedVersions.iterator();
			while (it.hasNext()) {
				RegionVersionDto version = it.next();
				if (bean.getFromVersion().equals(version.getNumber())) {
					it.remove();
					break;
				}
			}
			table.sort();
		}

	}

	private final class FieldWithListener implements TableFieldFactory {

		private static final long serialVersionUID = -4704885119162140382L;

		@Override
		public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
			// Only toVersion gets an editor. Returning null gives the other columns no field, so
			// fromVersion cannot be edited.
			if ("toVersion".equals(propertyId)) {
				TextField toField = new TextField();
				toField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
					// A blank value only shows a warning and is not pushed to the step. Any other
					// value is pushed straight away.
					if (StringUtils.isBlank((String) event.getProperty().getValue())) {
						Notification.show("Pole nie może być puste", Notification.Type.WARNING_MESSAGE);
					} else {
						updateSelected();
					}
				});
				return toField;
			}
			return null;
		}
	}

	private final class VersionSorter implements ItemSorter {

		private static final long serialVersionUID = -9011512455263160978L;

		@Override
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {
		}

		@Override
		public int compare(Object itemId1, Object itemId2) {
			VersionToVersionDto o1 = (VersionToVersionDto) itemId1;
			VersionToVersionDto o2 = (VersionToVersionDto) itemId2;
			// Numeric versions sort in descending order, so "10" comes before "9". If either value
			// is not a number, both are compared as strings in descending order, so "v2" comes
			// before "10".
			try {
				Integer v1 = Integer.valueOf(o1.getFromVersion());
				Integer v2 = Integer.valueOf(o2.getFromVersion());
				return v2.compareTo(v1);
			} catch (NumberFormatException e) {
				return o2.getFromVersion().compareTo(o1.getFromVersion());
			}
		}
	}

	public class RegionVersionWindow extends DialogBox.AcceptCancelDialogBox implements ListingFilterable {
		private static final long serialVersionUID = -4621758547370883260L;
		private VerticalLayout layout;
		private ListDataProvider<RegionVersionDto> regionVersionDataProvider;
		private FilterGrid<RegionVersionDto> filterGrid;

		RegionVersionWindow(String title) {
			setCaption(title);
			initTable();
		}

		@Override
		public void accept() {
			// Each checked version becomes a row whose fromVersion is the version number and is
			// recorded as selected. Every addBean fires the item-set listener, so the step is
			// updated once per version.
			for (RegionVersionDto version : filterGrid.getSelectedItems()) {
				container.addBean(new VersionToVersionDto(version.getNumber()));
				selectedVersions.add(version);
			}
			table.sort();
			close();
		}

		@Override
		protected void configureDialogBox() {
			setModal(true);
			// The dialog is modal and fixed at 555 by 360 pixels, with no window close control.
			setClosable(false);
			setResizable(false);
			setWidth(555, Unit.PIXELS);
			setHeight(360, Unit.PIXELS);
		}

		@Override
		protected Component initBodyComponent() {
			// initTable adds the grid to this layout, so the layout must exist before that call.
			layout = new VerticalLayout();
			layout.setSpacing(true);
			return layout;
		}

		private void initTable() {
			filterGrid = new FilterGrid<>(this);
			filterGrid.setSizeFull();
			filterGrid.setSelectionMode(Grid.SelectionMode.MULTI);
			addColumns(filterGrid);
			filterGrid.setDataProvider(createDataProvider());

			int howManyRecord = regionVersionDataProvider.getItems().size();
			// The grid's height is capped at six rows and never drops below one. For example, 0
			// versions give 1 row, 4 give 4, and 10 give 6.
			filterGrid.setHeightByRows(howManyRecord > 6 ? 6 : Math.max(howManyRecord, 1));

			filterGrid.addFilters(new FilterConfiguration.Builder().columnId("number").create(),
					new FilterConfiguration.Builder().columnId("description").create(),
					new ComboBoxFilterConfiguration.Builder<AccessControlDto>().values(getComboBoxData())
							.captionGenerator((ItemCaptionGenerator<AccessControlDto> & Serializable) item -> item.description)
							.columnId("active").create());

			layout.addComponent(filterGrid);

		}

		private void addColumns(FilterGrid<RegionVersionDto> versionFilterGrid) {
			// NUMER
			versionFilterGrid
					.addColumn((ValueProvider<RegionVersionDto, String> & Serializable) RegionVersionDto::getNumber)
					.setCaption(Messages.message("region.number")).setExpandRatio(2).setId("number");
			// OPIS
			versionFilterGrid
					.addColumn((ValueProvider<RegionVersionDto, String> & Serializable) RegionVersionDto::getDescription)
					.setCaption(Messages.message("region.desc")).setExpandRatio(5).setId("description");
			// AKTYWNA
			versionFilterGrid
					.addColumn((ValueProvider<RegionVersionDto, Boolean> & Serializable) RegionVersionDto::isActive,
							new BooleanToYesNoStringValueProvider())
					.setCaption(Messages.message("region.active")).setExpandRatio(2).setId("active");
		}

		private ListDataProvider<RegionVersionDto> createDataProvider() {
			// The provider is kept in a field because the row count and filter() both work on it.
			// It lists only versions not yet selected.
			regionVersionDataProvider = new ListDataProvider<>(getLastVersions());
			return regionVersionDataProvider;
		}

		private List<AccessControlDto> getComboBoxData() {
			return Arrays.asList(new AccessControlDto(true, Messages.message("common.capital.yes")),
					new AccessControlDto(false, Messages.message("common.capital.no")));
		}

		@Override
		public void filterUpdated(String property, PropertyFilterable<?> filter) {
			filter();
		}

		@Override
		public void filterRemoved(String property) {
			filter();
		}

		private void filter() {
			// The predicate reads the current filter values each time it tests an item, so
			// replacing it after every filter change is enough.
			regionVersionDataProvider.clearFilters();
			regionVersionDataProvider.setFilter((SerializablePredicate<RegionVersionDto> & Serializable) dto -> {
				String numberFilter = normalizeValue((String) filterGrid.getFilterValue("number"));
				String descriptionFilter = normalizeValue((String) filterGrid.getFilterValue("description"));
				AccessControlDto accessControlFilter = (AccessControlDto) filterGrid.getFilterValue("active");

				// Matching is a case-insensitive substring test. An unset text filter becomes "",
				// which every value contains, so a filter "1a" matches number "V1A2".
				return normalizeValue(dto.getNumber()).contains(numberFilter)
						&& normalizeValue(dto.getDescription()).contains(descriptionFilter)
						&& accessControlFilterMatches(accessControlFilter, dto.isActive());
			});
		}

		private String normalizeValue(String value) {
			return value == null ? "" : value.toLowerCase();
		}

		private boolean accessControlFilterMatches(AccessControlDto acFilter, boolean dtoActive) {
			// An unset active filter lets every version through. Otherwise the version's active
			// flag must equal the chosen option's value.
			return acFilter == null || dtoActive == acFilter.value;
		}
	}

	private Collection<RegionVersionDto> getLastVersions() {
		// The working copy keeps allVersions unchanged. removeAll drops every entry equal to one
		// in selectedVersions, using RegionVersionDto's equals.
		List<RegionVersionDto> result = new ArrayList<>(allVersions);
		result.removeAll(selectedVersions);
		return result;
	}

	private void resetToVersions(List<RegionVersionDto> regionVersion) {
		// Rows are cleared and pushed to the step before allVersions changes. A null list is
		// stored as empty so getLastVersions can still copy it.
		selectedVersions = new ArrayList<>();
		container.removeAllItems();
		updateSelected();
		if (regionVersion == null) {
			allVersions = new ArrayList<>();
		} else {
			allVersions = regionVersion;
		}
	}

	private void updateSelected() {
		// The step receives the current region code and all row beans.
		step.setSelectedVersions((String) regionSelection.getValue(), container.getItemIds());
		DefaultBody body = (DefaultBody) getParent();
		// Before the table is added to a DefaultBody, for example during construction, only the
		// step is updated.
		if( body == null){
			return;
		}
		// Element 0 of the result goes to the body's file field and element 1 to its version
		// field.
		String[] newValue = step.getFilesVersions(container.getItemIds());

		body.setFilesValue(newValue[0]);
		body.setVersionsValue(newValue[1]);
	}

	void setNewProfile(String profile) {
		profileCode = profile;
		regionSelection.removeAllItems();
		// A TreeSet keeps the new profile's region codes sorted and merges duplicates.
		Set<String> regions = new TreeSet<>();
		for (RegionDto region : regionService.getAllRegions(profile)) {
			regions.add(region.getCode());
		}
		regionSelection.addItems(regions);
	}

	/**
	 * One option of the active filter, pairing a flag with its caption. equals and hashCode use
	 * both fields so the combo box can match options.
	 */
	private class AccessControlDto {
		private boolean value;
		private String description;

		AccessControlDto(boolean value, String description) {
			this.value = value;
			this.description = description;
		}

		public boolean isValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			AccessControlDto that = (AccessControlDto) o;
			return value == that.value && Objects.equals(description, that.description);
		}

		@Override
		public int hashCode() {
			return Objects.hash(value, description);
		}
	}
}
