/*
 * Lists and edits the collections of one domain type as rows of an editable table, loading them
 * from the presenter by typeId and sending saves, removals and new row order back to it. The outer
 * component sets up the table's columns, converter, cell styles and bean container. The inner
 * edition class holds the one row being edited (currentlyEdited and its copy previousData) and
 * supplies that row's editing fields. The table's field factory and style generator both ask the
 * edition object at render time, so edit state reaches the screen through refreshRowCache. A save
 * must pass the Spring validator, then the unique-code and used-in-configuration checks, then the
 * multiple check, and each failure shows its own error.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TableFieldFactory;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.TypeChildDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainTypeCollectionValidator;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.ui.DialogBox2;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractTableWithEdition;

public class DomainTypeCollectionComponent extends AbstractDomainTypeDetailsComponent<DomainTypeCollectionDto> {
	private static final long serialVersionUID = -185903295977985720L;

	/**
	 * internalEdition is assigned after init(null), but the field factory and style generator
	 * below read it only when the table asks for a field or a style, not when they are created.
	 */
	DomainTypeCollectionComponent(DomainDefinitionPresenter presenter) {
		this.presenter = presenter;
		init(null);
		internalEdition = new TypeCollectionInternalEdition();
	}

	@Override
	protected Collection<DomainTypeCollectionDto> getTableData() {
		return presenter.getCollectionList(typeId);
	}

	@Override
	protected Integer getRecordId(DomainTypeCollectionDto data) {
		return data.getId();
	}

	@Override
	protected String getAccordionTitle() {
		return Messages.message("domainDefinition.dtc.title");
	}

	@Override
	protected void createColumns() {
		// The order of these property ids is the order of the columns on screen.
		table.setVisibleColumns("code", "name", "multiple", "visible", "collectionType", "modifiedBy", "modifiedDate", "createdBy", "createdDate", "x");

		table.setColumnHeader("code", Messages.message("domainDefinition.dtc.code").toUpperCase());
		table.setColumnHeader("name", Messages.message("domainDefinition.dtc.name").toUpperCase());
		table.setColumnHeader("multiple", Messages.message("domainDefinition.dtc.multiple").toUpperCase());
		table.setColumnHeader("visible", Messages.message("domainDefinition.dtc.tree.show").toUpperCase());
		table.setColumnHeader("collectionType", Messages.message("domainDefinition.dtc.typeCode").toUpperCase());

		addModifiedColumns(table, "modifiedBy", "modifiedDate");
		addCreatedColumns(table, "createdBy", "createdDate");
		initActionColumn(table, 80);

		table.setColumnExpandRatio("code", 1.5f);
		table.setColumnExpandRatio("name", 2.5f);
		table.setColumnExpandRatio("multiple", 0.4f);
		table.setColumnExpandRatio("visible", 0.4f);
		table.setColumnExpandRatio("collectionType", 1.2f);

		// Every cell asks internalEdition for its field, so one object decides which cells are
		// editable and which show read-only checkboxes.
		table.setTableFieldFactory(new TableFieldFactory() {
			private static final long serialVersionUID = 1480955092072830579L;

			@Override
			public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
				return internalEdition.createField(container, itemId, propertyId, uiContext);
			}
		});
		// This converter is used only to show a TypeChildDto cell as its code; while a row is
		// being edited, that cell holds the combo box from typeComboBox, whose items are
		// TypeChildDto objects.
		table.setConverter("collectionType", new Converter<String, TypeChildDto>() {
			private static final long serialVersionUID = -7017139703256489204L;

			@Override
			public TypeChildDto convertToModel(String value, Class<? extends TypeChildDto> targetType, Locale locale) throws ConversionException {
				return null;
			}

			@Override
			public String convertToPresentation(TypeChildDto value, Class<? extends String> targetType, Locale locale) throws ConversionException {
				return value.getCode();
			}

			@Override
			public Class<TypeChildDto> getModelType() {
				return TypeChildDto.class;
			}

			@Override
			public Class<String> getPresentationType() {
				return String.class;
			}

		});

		table.setCellStyleGenerator(new Table.CellStyleGenerator() {
			private static final long serialVersionUID = -7028546196170680712L;

			@Override
			public String getStyle(Table source, Object itemId, Object propertyId) {
				// Rows are matched by id, so every cell of the edited row gets the edit-in-table
				// style; when nothing is being edited, no cell gets an extra style.
				if (internalEdition.getCurrentlyEdited() != null) {
					DomainTypeCollectionDto element = container.getItem(itemId).getBean();
					DomainTypeCollectionDto edited = internalEdition.getCurrentlyEdited();
					if (element.getId().equals(edited.getId())) {
						return "edit-in-table";
					}
				}
				return null;
			}
		});
		mainLayout.addComponent(table);
		mainLayout.setExpandRatio(table, 1);
	}

	@Override
	protected DomainTypeCollectionDto createNewBean() {
		DomainTypeCollectionDto dto = new DomainTypeCollectionDto();
		dto.setTypeId(this.typeId);
		// The new collection goes after the existing ones: with three rows in the container, it
		// gets collOrder 4.
		dto.setCollOrder(container.size() + 1);
		return dto;
	}

	@Override
	protected Container createDataSource() {
		// Item ids are the beans' id values, which lets the style generator look a bean up by
		// itemId and lets saveReorder send collection ids.
		container = new BeanContainer<Integer, DomainTypeCollectionDto>(DomainTypeCollectionDto.class);
		container.setBeanIdProperty("id");
		return container;
	}

	@Override
	protected void saveReorder() {
		// Sends the collection ids in their current display order, so the row order on screen
		// becomes the saved order.
		presenter.saveCollectionOrder(typeId, container.getItemIds());
	}

	@Override
	protected String getPropertyKey() {
		return "DOMAIN_TYPE_COLLECTION";
	}

	class TypeCollectionInternalEdition extends AbstractTableWithEdition<DomainTypeCollectionDto> {
		/**
		 * Set by isValidToRemove and read by removeActionNotAllowedDialog, so the dialog shows the
		 * elements found by the last removal check.
		 */
		private List<DomainElementInfo> elementsWithColl;
		private VerticalLayout removeActionLayout;
		protected BeanItemContainer<DomainElementInfo> removeItemContainer;
		private Table removeActionTable;

		@Override
		protected boolean isEquals(DomainTypeCollectionDto data, DomainTypeCollectionDto currentlyEdited) {
			return currentlyEdited.getId().equals(data.getId());
		}

		@Override
		protected boolean isWriteAccess(DomainTypeCollectionDto editedData) {
			return true;
		}

		@Override
		protected String getRemoveDialogMessage(DomainTypeCollectionDto deletedData) {
			return Messages.message("domainDefinition.dtc.remove.message", deletedData.getCode());
		}

		@Override
		protected void editAction(DomainTypeCollectionDto data) {
			// The copy is taken before any change so that cancelAction can restore the bean.
			// Refreshing the row cache redraws the rows with edit fields and the highlight, and
			// reordering stays off while a row is being edited.
			this.currentlyEdited = data;
			this.previousData = new DomainTypeCollectionDto(data);
			table.refreshRowCache();
			reorderBtn.setEnabled(false);
		}

		@Override
		protected boolean isValidToRemove(DomainTypeCollectionDto data) {
			// A collection may be removed only when the presenter returns no elements for it.
			elementsWithColl = presenter.getElementsColl(data.getId());
			return elementsWithColl.isEmpty();
		}

		@Override
		protected void removeActionNotAllowedDialog(DomainTypeCollectionDto data) {
			// The dialog layout is built only on first use and then reused; its table is refilled
			// on every call.
			if (removeActionLayout == null) {
				initRemoveActionLayout();
			}
			removeItemContainer.removeAllItems();
			removeItemContainer.addAll(elementsWithColl);
			DialogBox2.openInfo(Messages.message("common.deleteNotAllowed"), 550, 400, removeActionLayout, new Window.ResizeListener() {
				private static final long serialVersionUID = 1196690822231050539L;

				@Override
				public void windowResized(Window.ResizeEvent e) {
					// grow the table by two rows for every 53px of extra window height, up to a limit
					if (e.getWindow().getHeight() > 400) {
						// A window 506 px high gives (506 - 400) / 53 = 2, so the page length
						// becomes 12. At 930 px the result is 10, which fails the check, so the
						// page length stays as it was.
						int howManyAdd = ((int) e.getWindow().getHeight() - 400) / 53;
						if (howManyAdd < 10) {
							removeActionTable.setPageLength(8 + howManyAdd * 2);
						}
					} else {
						removeActionTable.setPageLength(8);
					}
				}
			});
		}

		private void initRemoveActionLayout() {
			removeActionLayout = new VerticalLayout();
			removeActionLayout.setSizeFull();
			Label label = new Label(Messages.message("domainDefinition.dtc.remove.invalid.message"));
			removeActionLayout.addComponent(label);

			removeActionTable = new Table();
			removeActionTable.setWidth(100, Sizeable.Unit.PERCENTAGE);
			removeActionTable.setSelectable(true);
			removeActionTable.setPageLength(8);

			removeItemContainer = new BeanItemContainer<DomainElementInfo>(DomainElementInfo.class);
			removeActionTable.setContainerDataSource(removeItemContainer);
			removeActionTable.setVisibleColumns("path", "regionVersion");
			removeActionTable.setColumnHeader("path", Messages.message("common.path"));
			removeActionTable.setColumnHeader("regionVersion", Messages.message("common.version"));
			removeActionTable.setColumnExpandRatio("path", 0.6f);
			removeActionTable.setColumnExpandRatio("regionVersion", 0.4f);
			removeActionLayout.addComponent(removeActionTable);
			removeActionLayout.setExpandRatio(removeActionTable, 1);
		}

		@Override
		protected void removeAction(DomainTypeCollectionDto data) {
			presenter.remove(data);
		}

		@Override
		protected void saveAction(DomainTypeCollectionDto data) {
			// Editing is closed before presenter.save, and only after validation passes; a failed
			// check leaves the row open with its error shown.
			if (isValid(data, new DomainTypeCollectionValidator())) {
				cancelEdit();
				presenter.save(data);
			}
		}

		@Override
		protected void cancelAction(DomainTypeCollectionDto data) {
			// A new row has no saved state to restore, and cancelEdit removes its NEW_ID row from
			// the container.
			if (!data.isNew()) {
				data.copy(previousData);
			}
			cancelEdit();
		}

		@Override
		protected boolean isTextFieldProperty(Object propertyId, DomainTypeCollectionDto data) {
			// Only code and name become text fields; the other editable columns come from
			// additionalFields.
			return propertyId.equals("code") || propertyId.equals("name");
		}

		@Override
		protected Field<?> additionalFields(Object propertyId) {
			if ("visible".equals(propertyId)) {
				// multiple uses a checkbox with an indicator because isMultipleValid attaches its
				// error to that field.
				return (Field<?>) checkBoxField();
			} else if ("multiple".equals(propertyId)) {
				return checkBoxWithIndicator("multiple");
			} else if ("collectionType".equals(propertyId)) {
				return typeComboBox();
			}
			return null;
		}

		private Field<?> typeComboBox() {
			ComboWithIndicator combo = new ComboWithIndicator();
			ComboBox innerCombo = combo.getField();
			innerCombo.setNullSelectionAllowed(false);
			boolean first = true;
			// A new TypeChildDto is built from each type's code and id. For a new row, only the
			// first type is preselected, because first becomes false after the first loop pass.
			for (DomainTypeDto type : presenter.getTypeToCombo()) {
				TypeChildDto dto = new TypeChildDto(type.getCode());
				dto.setId(type.getId());
				innerCombo.addItem(dto);
				innerCombo.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
				innerCombo.setItemCaption(dto, type.getCode());
				if (currentlyEdited.isNew() && first) {
					innerCombo.setValue(dto);
				}
				first = false;
			}
			// The combo box is registered in editionFields so that other methods can find it by
			// property id.
			editionFields.put("collectionType", combo);
			return combo;
		}

		@Override
		public void cancelEdit() {
			currentlyEdited = null;
			// Removes the unsaved new row if there is one, then redraws the rows and updates the
			// reorder button and the table's page length.
			container.removeItem(AbstractModelElementDto.NEW_ID);
			table.refreshRowCache();
			refreshReorderBtn();
			setPageLength(table);
		}

		@Override
		protected Field<?> getFieldInReadMode(Object propertyId, DomainTypeCollectionDto data) {
			// In read mode both boolean columns show as read-only checkboxes; other columns get
			// null from here.
			if ("multiple".equals(propertyId) || "visible".equals(propertyId)) {
				CheckBox field = checkBoxField();
				field.setReadOnly(true);
				return field;
			}
			return null;
		}

		@Override
		protected boolean isValid(DomainTypeCollectionDto data, Validator validator) {
			// The && stops at the first failing group, so the unique-code and configuration checks
			// run only after the Spring validator passes, and the multiple check runs only after
			// they pass.
			return super.isValid(data, validator) && isValid(data) && isMultipleValid(data);
		}

		private boolean isMultipleValid(DomainTypeCollectionDto data) {
			// Only clearing multiple on a saved collection needs the presenter check; new rows and
			// rows with multiple set always pass. When the presenter reports more than one element
			// in the collection, the error goes on the multiple checkbox.
			if (!data.isMultiple() && !data.isNew()) {
				boolean isMultiple = presenter.isMoreThanOneElementPerCollection(data.getId());
				if (isMultiple) {
					Field<?> field = editionFields.get("multiple");
					((CheckboxWithIndicator) field).setValidationVisible(false);
					((CheckboxWithIndicator) field).setComponentError(new UserError(Messages.message("domainDefinition.dtc.used.message")));
					return false;
				}
				return true;
			} else {
				return true;
			}
		}

		private boolean isValid(DomainTypeCollectionDto data) {
			// Both presenter queries run before either result is checked; if both fail, only the
			// duplicate-code error is shown.
			boolean uniqueCode = isUniqueCodeInCollection(data);
			boolean collectionUsedInConfiguration = isCollectionUsedInConfiguration(data);
			if (uniqueCode && !collectionUsedInConfiguration) {
				return true;
			}
			if (!uniqueCode) {
				showDuplicatedCodeError();
			} else {
				showCollectionUsedInConfigurationError();
			}
			return false;
		}

		private void showDuplicatedCodeError() {
			// The duplicate-code error is attached to the code field, next to the value that
			// caused it.
			Field<?> field = editionFields.get("code");
			((FieldWithIndicator) field).setValidationVisible(false);
			((FieldWithIndicator) field).setComponentError(new UserError(Messages.message("common.duplicatedCode")));
		}

		private void showCollectionUsedInConfigurationError() {
			Notification.show(Messages.message("domainDefinition.dtc.used.message"), Notification.Type.ERROR_MESSAGE);
		}
	}

	/**
	 * Asks the presenter by collection id; a true result makes isValid reject the save.
	 */
	private boolean isCollectionUsedInConfiguration(DomainTypeCollectionDto data) {
		return presenter.isCollectionUsedInConfiguration(data.getId());
	}

	private boolean isUniqueCodeInCollection(DomainTypeCollectionDto data) {
		// The presenter gets the row's type id, code and own id.
		return presenter.isUniqueCodeInCollection(data.getTypeId(), data.getCode(), data.getId());
	}

}
