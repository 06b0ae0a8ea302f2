/*
 * Shows configuration parameters in a sortable Vaadin table that is either read-only or editable.
 * Rows come from the presenter and are reloaded into a bean container. Editable mode builds a
 * validated field for each editable cell and tracks it in tableFields from when it attaches until
 * it detaches. Saving checks those fields and duplicate rows, then hands every bean to the
 * presenter after a confirmation. The first add, delete or typed change runs a callback once, and
 * a successful save runs switchBackToReadOnly.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import static pl.dormezo.mpp.ui.DialogBox.openConfirm;
import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.ui.Messages.validationMessage;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.ClientConnector;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.DefaultItemSorter;
import com.vaadin.v7.data.validator.BeanValidator;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.form.TableFieldFactory;
import pl.dormezo.mpp.util.ui.TableUtil;

public class ConfigParamsTable extends Table {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigParamsTable.class);
	private static final long serialVersionUID = 2804175541615714344L;

	private final transient ConfigParamsPresenter presenter;
	/**
	 * Sort keys applied after every load and refresh.
	 */
	private static final String[] DEFAULT_SORTING = new String[]{"area", "paramCode", "paramValue"};
	private BeanContainer<Object, ConfigParamsDto> container;

	private static final String COLUMN_DELETE = "delete";

	/**
	 * Live editor fields per item id, filled by attach listeners and emptied by detach listeners,
	 * so validation and styling reach only fields currently attached to the table.
	 */
	private transient Multimap<Object, Field<?>> tableFields = ArrayListMultimap.create();

	private transient Runnable switchBackToReadOnly;
	private transient Runnable executeOnFirstChange;
	/**
	 * Set once the first-change callback has run; only ever set to true here, so the callback
	 * fires at most once per table instance.
	 */
	private boolean notifiedAboutChangeAlready = false;

	ConfigParamsTable(ConfigParamsPresenter presenter) {
		this.presenter = presenter;
	}

	void initReadOnly() {
		setReadOnly(true);
		initCommon();
	}

	/**
	 * Read-only mode is cleared before initCommon so the table is editable when its fields are
	 * first created; editable columns and the delete column are added after the container exists.
	 */
	void initEditable(Runnable executeOnFirstChange, Runnable switchBackToReadOnly) {
		this.executeOnFirstChange = executeOnFirstChange;
		this.switchBackToReadOnly = switchBackToReadOnly;
		setReadOnly(false);
		initCommon();
		UIToolKit.wrapTable(this).withEditableColumns("area", "paramCode", "paramValue");
		addRemoveColumn();
	}

	void newParam() {
		// Read-only tables get no first-change callback, so a new row here would never be
		// reported.
		if (isReadOnly()) {
			throw new IllegalStateException("Adding parameter not allowed in read-only mode");
		}
		ConfigParamsDto added = new ConfigParamsDto();
		added.setCreatedDate(new Date());
		added.setModifiedBy(LoginHelper.getCurrentUserName());
		// A random id keeps each new row distinct in the container, even while its own fields are
		// still empty.
		container.addItem(UUID.randomUUID().toString(), added);
		notifyAboutFirstChange();
	}

	private void initCommon() {
		// The factory's constructor clears tableFields, so fields from any earlier set-up are
		// forgotten.
		setTableFieldFactory(new ConfigParamsFieldsFactory());
		setSortEnabled(true);
		UIToolKit.wrapTable(this);
		setColumnHeader("area", "area".toUpperCase());
		setColumnHeader("paramCode", message("common.column.code").toUpperCase());
		setColumnHeader("paramValue", message("common.column.value").toUpperCase());
		setColumnHeader("createdDate", message("common.column.created").toUpperCase());
		setColumnHeader("modifiedBy", message("common.modifiedBy").toUpperCase());
		setColumnHeader("modifiedDate", message("common.modifiedDate").toUpperCase());

		container = new BeanContainer<>(ConfigParamsDto.class);
		container.setBeanIdProperty("id");
		container.setItemSorter(new DefaultItemSorter(TableUtil.IGNORE_CASE_IF_STRING_ORDER));
		container.addAll(presenter.getAllConfigParams());
		setContainerDataSource(container);
		setVisibleColumns("area", "paramCode", "paramValue", "createdDate", "modifiedBy", "modifiedDate");
		// Ratios share out spare width only among these three columns: with 900px spare, area gets
		// 200px, paramCode 300px and paramValue 400px.
		setColumnExpandRatio("area", 20);
		setColumnExpandRatio("paramCode", 30);
		setColumnExpandRatio("paramValue", 40);

		// An empty order array leaves each column's direction to the sorter's default.
		sort(DEFAULT_SORTING, new boolean[0]);
	}

	private void addRemoveColumn() {
		addGeneratedColumn(COLUMN_DELETE, new DeleteColumnGenerator());
		setColumnAlignment(COLUMN_DELETE, Align.CENTER);
	}

	public void refresh() {
		container.removeAllItems();
		// Old rows' fields are dropped along with the items.
		tableFields.clear();
		container.addAll(presenter.getAllConfigParams());
		sort(DEFAULT_SORTING, new boolean[0]);
	}

	public void save() {
		try {
			// Reveals validation messages and resets styles first, so marks from an earlier failed
			// save are cleared before the checks below add new ones.
			changeFieldStyle();
			// Throws InvalidValueException at the first invalid field, which skips the duplicate
			// check and the dialog.
			validateFields();
			validateDuplicates();

			openConfirm(message("common.confirmSave"), message("common.confirmSave.message"), result -> {
				if (result) {
					presenter.save(getAllBeans());
					Notification.show(message("common.save.success"));
					switchBackToReadOnly.run();
				}
			});
		} catch (Validator.InvalidValueException e) {
			LOGGER.error("", e);
			Notification.show(validationMessage("validationError"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
		} catch (RuntimeException e) {
			LOGGER.error("error saving config params", e);
			Notification.show(message("common.saveError"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
		}
	}

	private void validateFields() {
		for (Object id : container.getItemIds()) {
			for (Field<?> f : tableFields.get(id)) {
				f.validate();
			}
		}
	}

	private void changeFieldStyle() {
		for (Object id : container.getItemIds()) {
			for (Field<?> f : tableFields.get(id)) {
				((AbstractField<?>) f).setValidationVisible(true);
				f.setStyleName("");
				if (!f.isValid()) {
					f.addStyleName("invalidValue");
				}
			}
		}
	}

	/**
	 * Beans come out in the container's current item order.
	 */
	private List<ConfigParamsDto> getAllBeans() {
		return container.getItemIds()
			.stream()
			.map(itemId -> container.getItem(itemId).getBean())
			.collect(Collectors.toList());
	}

	private void validateDuplicates() {
		// The identity key makes the beans themselves the duplicate keys, so matching depends on
		// ConfigParamsDto equality.
		Map<ConfigParamsDto, List<ConfigParamsDto>> duplicates = new NoDuplicatesValidator(getAllBeans()).getDuplicates();
		markDuplicatesRed(duplicates);
		if (!duplicates.isEmpty()) {
			throw new Validator.InvalidValueException(message("common.duplicatesExist"));
		}
	}

	private void markDuplicatesRed(Map<ConfigParamsDto, List<ConfigParamsDto>> duplicates) {
		for (Object id : container.getItemIds()) {
			ConfigParamsDto beanForId = container.getItem(id).getBean();
			// Rows are marked when their bean is a key of the duplicates map.
			if (duplicates.containsKey(beanForId)) {
				for (Field<?> f : tableFields.get(id)) {
					f.addStyleName("invalidValue");
				}
			}
		}
	}

	private final class DeleteColumnGenerator implements ColumnGenerator {
		private static final long serialVersionUID = 8332271608683523649L;

		@Override
		public Object generateCell(Table table, Object itemId, Object propertyId) {
			Button remove = Buttons.inTableBtn(VaadinIcons.CLOSE);
			remove.setDescription(message("common.remove"));
			// The intersection cast makes the lambda serializable, as Vaadin listeners must be.
			remove.addClickListener((Button.ClickListener & Serializable) clickEvent -> remove(itemId));
			return remove;
		}
	}

	private void remove(Object itemId) {
		ConfigParamsDto bean = container.getItem(itemId).getBean();
		openConfirm(message("common.confirmDelete"),
				message("settings.configParams.confirmDelete", bean.getInfo()),
				result -> {
					if (result) {
						container.removeItem(itemId);
						// Drops the removed row's fields so save no longer validates them.
						tableFields.removeAll(itemId);
						notifyAboutFirstChange();
					}
				});
	}

	private class ConfigParamsFieldsFactory extends TableFieldFactory {
		private static final long serialVersionUID = 2514062514123430564L;
		private Component.Listener executesOnFirstFieldChange = new Component.Listener() {
			private static final long serialVersionUID = 4452803772801246493L;

			@Override
			public void componentEvent(Component.Event event) {
				// Only text changes count as edits; once one arrives, the listener removes itself
				// and the field drops to LAZY mode, since further keystrokes need no immediate
				// report.
				if (event instanceof FieldEvents.TextChangeEvent) {
					notifyAboutFirstChange();
					((Component) event.getSource()).removeListener(this);// react to the first text change only
					if (event.getSource() instanceof AbstractTextField) {
						((AbstractTextField) event.getSource()).setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
					}
				}
			}
		};

		ConfigParamsFieldsFactory() {
			// Runs on every initCommon, resetting field tracking whenever a new factory is
			// installed.
			tableFields.clear();
		}

		@Override
		@SuppressWarnings("unchecked")
		public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
			// Returning null for other columns makes the table show their plain values.
			if (isCellEditable((Table) uiContext, (String) propertyId)) {//create fields only in editable columns
				Field<?> ret = super.createField(container, itemId, propertyId, uiContext);
				// Validates against the bean-validation constraints declared for this property of
				// ConfigParamsDto.
				ret.addValidator(new BeanValidator(ConfigParamsDto.class, (String) propertyId));
				((AbstractField<Object>) ret).setValidationVisible(false);
				((AbstractField<Object>) ret).setImmediate(true);
				ret.addListener(executesOnFirstFieldChange);
				// EAGER mode reports the very first keystroke, so the first-change callback fires
				// without waiting for the field to lose focus.
				if (ret instanceof AbstractTextField) {
					((AbstractTextField) ret).setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
				}
				ret.addAttachListener((ClientConnector.AttachListener & Serializable) event -> tableFields.put(itemId, (Field<?>) event.getSource()));
				ret.addDetachListener((ClientConnector.DetachListener & Serializable) event -> tableFields.remove(itemId, event.getSource()));

				return ret;
			} else {
				return null;
			}
		}

		private boolean isCellEditable(Table table, String columnId) {
			return super.isEditableColumn(table, columnId);
		}
	}

	private void notifyAboutFirstChange() {
		// Does nothing in read-only mode, where no callback was given.
		if (executeOnFirstChange != null && !notifiedAboutChangeAlready) {
			notifiedAboutChangeAlready = true;
			executeOnFirstChange.run();
		}
	}

}
