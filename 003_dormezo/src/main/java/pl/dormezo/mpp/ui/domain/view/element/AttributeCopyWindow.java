/*
 * Shows a modal tree grid that compares one source element's attributes with those of one or more
 * target elements, and lets the user tick which attributes to copy into each target. The
 * constructor builds the grid once through fillPanel, createGrid and fillWithItems. Each checkbox
 * listener then updates two things: the copy flag in the row wrappers, which drives what the grid
 * redraws, and the copy flag on the target DTOs through markAttribute. A change on a group row
 * reaches its child rows and every attribute the source lists under that group. Accepting closes
 * the dialog and reports true to the handler.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.HasValue;
import com.vaadin.data.TreeData;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DescriptionGenerator;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.components.grid.HeaderRow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCopyAttributeDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Okno kopiowania atrybutów.
 *
 */
class AttributeCopyWindow extends DialogBox.AcceptCancelDialogBox {
	private static final long serialVersionUID = -1414618038915861776L;

	/**
	 * Column ids are used both to add columns and to join header cells by id; the per-target
	 * column ids come from getTargetAttributeColumnId instead.
	 */
	private static final String PROPERTY_CODE = "code";
	private static final String PROPERTY_SOURCE_VALUE = "sourceValue";
	private static final String PROPERTY_COPY_WHOLE_ROW = "rowCopy";
	/**
	 * Fixed pixel widths; only the target value columns grow, through an expand ratio of 1.
	 */
	private static final int COLUMN_ROW_CHECKBOX_WIDTH = 120;
	private static final int COLUMN_CODE_WIDTH = 200;
	private static final int COLUMN_CHECKBOX_WIDTH = 50;
	private static final int COLUMN_VALUE_WIDTH = 250;

	/**
	 * Element whose attribute values fill the source column and whose group names become the root
	 * rows.
	 */
	private transient DomainElementCopyAttributeDto source;
	/**
	 * Target elements keyed by the code shown in their header. markAttribute writes the copy
	 * choices directly onto these DTO objects, so the map passed to the constructor holds the
	 * result after accept.
	 */
	private transient Map<String, DomainElementCopyAttributeDto> target;
	/**
	 * May be null; accept then only closes the dialog.
	 */
	private transient DialogBox.MessageBoxResultHandler handler;
	/**
	 * Created in initBodyComponent and given the grid as content by fillPanel.
	 */
	private Panel layout;

	/**
	 * fillPanel dereferences layout, so initBodyComponent must already have run before this
	 * constructor body executes. The fields are assigned before fillPanel because building the
	 * grid reads source and target.
	 */
	AttributeCopyWindow(String title, DomainElementCopyAttributeDto source,
						 Map<String, DomainElementCopyAttributeDto> target, DialogBox.MessageBoxResultHandler handler) {
		setCaption(title);
	   this.source = source;
	   this.target = target;
	   this.handler = handler;
	   fillPanel();
	}

	/**
	 * Closes before notifying the handler, and always passes true. The chosen flags are already on
	 * the target DTOs, so nothing is gathered here.
	 */
	@Override
	public void accept() {
		close();
		if (handler != null)
			handler.handleResult(true);
	}
	
	@Override
	protected void configureDialogBox() {
		setModal(true);
		setClosable(true);
		setResizable(true);
		setWidth(1050, Unit.PIXELS);
		setHeight(600, Unit.PIXELS);
		
	}

	@Override
	protected Component initBodyComponent() {
		layout = new Panel();
		layout.setSizeFull();
		return layout;
	}

	private void fillPanel() {
		// The count is the code and source value columns, one checkbox and one value column per
		// target, plus the whole-row column unless there is exactly one target. One target gives 2
		// + 2 = 4; three targets give 6 + 3 = 9; zero targets give 3. createGrid recovers the
		// whole-row decision from whether this count is odd, which works because the per-target
		// part is always even.
		final int cols = target.size() * 2 + (target.size() == 1 ? 2 : 3);
		layout.setContent(createGrid(cols));
	}

	@SuppressWarnings("squid:S3776")
	private Grid<?> createGrid(int columns) {
	   final Set<String> targetCodes = target.keySet();
	   // An odd column count means the whole-row column is present (see fillPanel).
	   boolean moreThanOneTarget = isOdd(columns);

	   TreeGrid<AttributeWrapper> grid = new TreeGrid<>();
	   grid.setSizeFull();
	   grid.setResponsive(true);
	   grid.setSelectionMode(Grid.SelectionMode.NONE);
	   // Columns must exist before configureHeaderRow joins their header cells by id.
	   addColumns(grid, targetCodes, moreThanOneTarget);
	   
	   configureHeaderRow(targetCodes, moreThanOneTarget, grid);

	   // Keeps the code, optional whole-row and source value columns in view while the target
	   // columns scroll horizontally.
	   grid.setFrozenColumnCount(moreThanOneTarget ? 3 : 2);
	   grid.setHierarchyColumn(PROPERTY_CODE);
	
	   // Items are added last, after all columns and header rows exist.
	   fillWithItems(grid);
	   return grid;
	}

	@SuppressWarnings("unchecked")
	private void addColumns(TreeGrid<AttributeWrapper> grid, Set<String> targetCodes, boolean wholeRowColumn) {
		// fillWithItems passes the attribute code as groupName for attribute rows. This column
		// therefore shows group names on root rows and attribute codes on child rows.
		grid.addColumn((ValueProvider<AttributeWrapper, String> & Serializable) AttributeWrapper::getGroupName)
				.setId(PROPERTY_CODE).setMaximumWidth(COLUMN_CODE_WIDTH)
				.setCaption(Messages.message("domain.view.collection.copyElement.column.code"));

		// Added only when the target count is not exactly one.
		if (wholeRowColumn) {
			grid.addComponentColumn((ValueProvider<AttributeWrapper, CheckBox> & Serializable) item ->
						createWholeRowCheckBox(grid, targetCodes, true, item)).setId(PROPERTY_COPY_WHOLE_ROW)
					.setMinimumWidth(COLUMN_ROW_CHECKBOX_WIDTH).setMaximumWidth(COLUMN_ROW_CHECKBOX_WIDTH)
					.setStyleGenerator((StyleGenerator<AttributeWrapper> & Serializable)
							item -> "v-align-center");
		}

		// The full value is repeated as a tooltip because the column is capped at 250 pixels.
		grid.addColumn((ValueProvider<AttributeWrapper, String> & Serializable) AttributeWrapper::getSourceAttributeValue).
				setId(PROPERTY_SOURCE_VALUE).setMaximumWidth(COLUMN_VALUE_WIDTH).
				setDescriptionGenerator((DescriptionGenerator<AttributeWrapper> & Serializable)
						AttributeWrapper::getSourceAttributeValue)
				.setCaption(Messages.message("domain.view.collection.copyElement.column.source.value"));

		// Each target gets a checkbox column and a value column. Their ids combine the target code
		// with a GeneratedColumn name, for example "T1 Copy" and "T1 Value", and joinTargetColumns
		// and addAllTargetElementsHeaderCheckbox look the columns up by these ids.
		for (String targetCode : targetCodes) {
				grid.addComponentColumn((ValueProvider<AttributeWrapper, CheckBox> & Serializable)
						item -> createTargetCheckBox(grid, targetCode, item))
					.setId(getTargetAttributeColumnId(targetCode, GeneratedColumn.Copy))
					.setMaximumWidth(COLUMN_CHECKBOX_WIDTH).setMinimumWidth(COLUMN_CHECKBOX_WIDTH)
					.setStyleGenerator((StyleGenerator<AttributeWrapper> & Serializable)
							item -> "v-align-center");
			// Group rows hold a TargetAttributeWrapper with no attribute, so their value cells are
			// empty.
			grid.addColumn((ValueProvider<AttributeWrapper, String> & Serializable)
					a -> a.getTarget(targetCode).attribute).setId(getTargetAttributeColumnId(targetCode,
					GeneratedColumn.Value)).setExpandRatio(1).
					setDescriptionGenerator((DescriptionGenerator<AttributeWrapper> & Serializable)
					a -> a.getTarget(targetCode).attribute)
					.setCaption(Messages.message("domain.view.collection.copyElement.column.target.value"));
		}
	}

	/**
	 * Called by the component column for each row it renders, so the checkbox state comes from
	 * wrapper.wholeRow. Ticking it sets wholeRow and the copy flag for every target. On a group
	 * row it also pushes the value to the children, including their wholeRow, and to the group's
	 * attributes on each target DTO. An attribute row marks only its own attribute. wholeRowColumn
	 * is forwarded as the flag that also updates the children's wholeRow.
	 */
	private CheckBox createWholeRowCheckBox(TreeGrid<AttributeWrapper> grid, Set<String> targetCodes,
											 boolean wholeRowColumn, AttributeWrapper wrapper) {
		CheckBox checkBox = new CheckBox();
		checkBox.setValue(wrapper.isWholeRow());
		checkBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event -> {
			Boolean newValue = event.getValue();
			wrapper.wholeRow = newValue;
			targetCodes.forEach(targetCode -> {
				wrapper.getTarget(targetCode).copy = newValue;
				if (isGroupAttributeWrapper(wrapper)) {
					setAllGroupCheckboxes(grid, wrapper, targetCode, newValue, wholeRowColumn);
					// A group change alters child rows too, so the whole grid is refreshed; an
					// attribute change only needs its own row redrawn.
					grid.getDataProvider().refreshAll();
				} else {
					markAttribute(targetCode, wrapper.getSourceAttributeName(), newValue);
					grid.getDataProvider().refreshItem(wrapper);
				}
			});
		});
		return checkBox;
	}

	/**
	 * Works like the whole-row checkbox, but for one target only. A group row updates its
	 * children's copy flag for this target and leaves wholeRow untouched, because false is passed
	 * to setAllGroupCheckboxes.
	 */
	private CheckBox createTargetCheckBox(TreeGrid<AttributeWrapper> grid, String targetCode, AttributeWrapper wrapper) {
		CheckBox checkBox = new CheckBox();
		checkBox.setValue(wrapper.getTarget(targetCode).copy);
		checkBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event -> {
			Boolean newValue = event.getValue();
			wrapper.getTarget(targetCode).copy = newValue;
			if (isGroupAttributeWrapper(wrapper)) {
				setAllGroupCheckboxes(grid, wrapper, targetCode, newValue, false);
				grid.getDataProvider().refreshAll();
			} else {
				markAttribute(targetCode, wrapper.getSourceAttributeName(), newValue);
				grid.getDataProvider().refreshItem(wrapper);
			}
		});
		return checkBox;
	}

	/**
	 * Group rows are built with a null source value. An attribute row always has a source
	 * attribute name, so it is never classified as a group.
	 */
	private boolean isGroupAttributeWrapper(AttributeWrapper wrapper) {
		return wrapper.getSourceAttributeName() == null;
	}

	/**
	 * First sets the value for targetCode on the target DTO for every attribute the source lists
	 * under the group. Then it sets the value on the direct children of the group row. Only direct
	 * children are touched, which covers the tree because fillWithItems builds a single level. The
	 * caller must refresh the grid afterwards.
	 */
	private void setAllGroupCheckboxes(TreeGrid<AttributeWrapper> grid, AttributeWrapper wrapper, String targetCode, boolean value,
									   boolean setWholeRowColumn) {
		markWholeGroupAttributes(targetCode, wrapper.groupName, value);
		TreeData<AttributeWrapper> treeData = ((TreeDataProvider<AttributeWrapper>) grid.getDataProvider()).getTreeData();
		treeData.getChildren(wrapper).forEach(child -> {
			child.getTarget(targetCode).copy = value;
			if (setWholeRowColumn)
				child.wholeRow = value;
		});
	}

	/**
	 * prependHeaderRow places a new row above the default caption row. Index 0 then holds the
	 * joined element names, and index 1 is the caption row, whose checkbox-column cells receive
	 * the per-target select-all checkboxes.
	 */
	private void configureHeaderRow(Set<String> targetCodes, boolean moreThanOneTarget, TreeGrid<AttributeWrapper> grid) {
		HeaderRow headerRow = grid.prependHeaderRow();
		joinColumns(headerRow, targetCodes, source.getElementCode(), moreThanOneTarget);
		addAllTargetElementsHeaderCheckbox(grid, grid.getHeaderRow(1), targetCodes);
	}

	private void joinColumns(HeaderRow headerRow, Set<String> targetCodes, String sourceName, boolean moreThanOneTarget) {
		joinSourceColumns(headerRow, sourceName, moreThanOneTarget);
		joinTargetColumns(headerRow, targetCodes);
	}

	private void joinSourceColumns(HeaderRow headerRow, String sourceName, boolean moreThanOneTarget) {
		// The source element code spans the code, optional whole-row and source value columns.
		// This id list must match the columns that addColumns created for the same
		// moreThanOneTarget value.
		headerRow.join(moreThanOneTarget ? new String[]{PROPERTY_CODE, PROPERTY_COPY_WHOLE_ROW, PROPERTY_SOURCE_VALUE}:
				new String[]{PROPERTY_CODE, PROPERTY_SOURCE_VALUE}).setText(sourceName);
	}

	private void joinTargetColumns(HeaderRow headerRow, Set<String> targetCodes) {
		targetCodes.forEach((targetCode) -> {
			String targetCheckboxColumnId = getTargetAttributeColumnId(targetCode, GeneratedColumn.Copy);
			String targetValueColumnId = getTargetAttributeColumnId(targetCode, GeneratedColumn.Value);
			// Each target code spans its own checkbox and value columns.
			headerRow.join(new String[]{targetCheckboxColumnId, targetValueColumnId}).setText(targetCode);
		});
	}
	private void addAllTargetElementsHeaderCheckbox(TreeGrid<AttributeWrapper> grid, HeaderRow headerRow, Set<String> targetCodes) {
		targetCodes.forEach(targetCode -> {
			String targetCheckboxColumnId = getTargetAttributeColumnId(targetCode, GeneratedColumn.Copy);
			headerRow.getCell(targetCheckboxColumnId).setComponent(createAllElementsCheckBox(grid, targetCode));
		});
	}
	
	/**
	 * Select-all for one target. It applies the value to every root row, so group rows cascade to
	 * their children and to the DTO, and ungrouped attributes sitting at the root are marked
	 * directly. The checkbox starts unticked whatever the rows' state, and it does not change the
	 * whole-row column. The grid is refreshed once, after all roots are updated.
	 */
	private CheckBox createAllElementsCheckBox(TreeGrid<AttributeWrapper> grid, String targetCode) {
		CheckBox allElementsCheckbox = new CheckBox();
		allElementsCheckbox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event ->
					{
					((TreeDataProvider<AttributeWrapper>) grid.getDataProvider()).getTreeData().getRootItems()
									.forEach(root -> {
										root.getTarget(targetCode).copy =  event.getValue();
										if (isGroupAttributeWrapper(root))
											setAllGroupCheckboxes(grid, root, targetCode, event.getValue(), false);
										else
											markAttribute(targetCode, root.getSourceAttributeName(), event.getValue());
									});
							grid.getDataProvider().refreshAll();
				}
		);

		return allElementsCheckbox;
	}

	/**
	 * Groups are added as root rows first, because each attribute row needs its parent already in
	 * the tree. Each group row gets an empty TargetAttributeWrapper per target. Each attribute row
	 * gets one per target, holding that target's value for the same code. If an attribute's group
	 * name is not among the listed groups, the mapping returns null and the attribute becomes a
	 * root row. All group rows are expanded at the end.
	 */
	private void fillWithItems(TreeGrid<AttributeWrapper> grid) {
		TreeData<AttributeWrapper> treeData = ((TreeDataProvider<AttributeWrapper>) grid.getDataProvider()).getTreeData();
		Map<String, AttributeWrapper> groupToWrapperMapping = new HashMap<>();
		for (String groupName : source.getAttributesGroupNames(true)) {
			AttributeWrapper groupItem = new AttributeWrapper(groupName);
			groupToWrapperMapping.put(groupName, groupItem);
			treeData.addItem(null, groupItem);
			for (Map.Entry<String, DomainElementCopyAttributeDto> element : target.entrySet()) {
				groupItem.getTargetCodeToAttributeMapping().put(element.getKey(), new TargetAttributeWrapper());
			}
		}
		for (String code : source.getAttributeCodes()) {
			AttributeWrapper wrapper = new AttributeWrapper(code, code, source.getAttrValue(code));
			for (Map.Entry<String, DomainElementCopyAttributeDto> element : target.entrySet()) {
				String value = element.getValue().getAttrValue(code);
				wrapper.getTargetCodeToAttributeMapping().put(element.getKey(), new TargetAttributeWrapper(value));
			}
			treeData.addItem(groupToWrapperMapping.get(source.getAttrGroupName(code, true)), wrapper);
		}
		groupToWrapperMapping.values().forEach(grid::expand);
		grid.getDataProvider().refreshAll();
	}

	private boolean isOdd(int number) {
		return number % 2 != 0;
	}
	
	/**
	 * Enum constants print their name, so code "T1" with Copy gives "T1 Copy".
	 */
	private String getTargetAttributeColumnId(String targetCode, GeneratedColumn column) {
		return targetCode + " " + column;
	}

	private void markWholeGroupAttributes(String targetCode, String groupCode, boolean value) {
		for (String attributeCode : source.getAttributesCodes(groupCode)) {
			markAttribute(targetCode, attributeCode, value);
		}
	}

	/**
	 * Codes that are not keys of the target map are ignored.
	 */
	private void markAttribute(String targetCode, String attributeCode, boolean value) {
		if (target.containsKey(targetCode)) {
			target.get(targetCode).setCopy(attributeCode, value);
		}
	}

	/**
	 * Distinguishes the two column ids created for each target.
	 */
	enum GeneratedColumn {
		Copy,
		Value;

	}

	/**
	 * Per-target state of one row: whether to copy into that target, and the target's current
	 * value, which is null on group rows.
	 */
	private class TargetAttributeWrapper {
		boolean copy;
		String attribute;

		TargetAttributeWrapper(String attribute) {
			this.attribute = attribute;
		}

		TargetAttributeWrapper() {
		}
	}

	/**
	 * Row model of the tree. A group row has only a group name; an attribute row uses its code as
	 * both groupName and sourceAttributeName. getTarget returns null for a code that was never put
	 * into the mapping.
	 */
	private class AttributeWrapper  {
		String groupName;
		boolean wholeRow;
		String sourceAttributeName;
		String sourceAttributeValue;
		Map<String, TargetAttributeWrapper> targetCodeToAttributeMapping;

		AttributeWrapper(String groupName) {
			this(groupName, null, null);
		}
		
		AttributeWrapper(String groupName, String sourceAttributeName, String sourceAttributeValue) {
			this.groupName = groupName;
			this.sourceAttributeValue = sourceAttributeValue;
			this.sourceAttributeName = sourceAttributeName;
			this.targetCodeToAttributeMapping = new HashMap<>();
		}

		public Map<String, TargetAttributeWrapper> getTargetCodeToAttributeMapping() {
			return targetCodeToAttributeMapping;
		}

		public String getSourceAttributeName() {
			return sourceAttributeName;
		}

		public String getGroupName() {
			return groupName;
		}

		public boolean isWholeRow() {
			return wholeRow;
		}

		public String getSourceAttributeValue() {
			return sourceAttributeValue;
		}

		TargetAttributeWrapper getTarget(String target) {
			return targetCodeToAttributeMapping.get(target);
		}
	}}
