/*
 * Modal dialog in which the user picks one region version from a table and a valid-from time, then
 * saves a new schedule entry through RegionService. The constructor places the table and the date
 * field into the body layout, which initBodyComponent must already have created, and it hides the
 * accept button until a version row is clicked. accept checks the time against minCal, saves, sets
 * result and closes the dialog. windowClose then reports result to the handler, whether the dialog
 * was accepted or closed some other way.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.shared.ui.datefield.Resolution;
import com.vaadin.v7.ui.DateField;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringConverter;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Dialog to select a region version and the date it becomes valid from.
 */
public class RegionVersionScheduleAddWindow
		extends DialogBox.AcceptCancelDialogBox
		implements Window.CloseListener {

	private static final long serialVersionUID = -4621758547370883260L;

	private VerticalLayout layout;
	private BeanContainer<Integer, RegionVersionDto> container;
	private transient RegionService service;
	private DateField field;
	private Integer selectedVersion;
	/**
	 * Earliest allowed valid-from time: the given minimum date plus one second, or the current
	 * time plus one second when no minimum date was given.
	 */
	private Calendar minCal;
	private transient MessageBoxResultHandler handler;
	/**
	 * Becomes true only after a successful save, so any other way of closing reports false to the
	 * handler.
	 */
	private boolean result = false;
	/**
	 * True when no minimum date was given; accept then skips the earliest-time check.
	 */
	private boolean firstSchedule;

	/**
	 * Constructor.
	 *
	 * @param title            the title
	 * @param service          the service
	 * @param versionToPresent list of versions to display
	 * @param minDate          minimum date
	 * @param handler          the handler
	 */
	RegionVersionScheduleAddWindow(String title, RegionService service,
								   List<RegionVersionDto> versionToPresent, Date minDate, MessageBoxResultHandler handler) {
		this.setCaption(title);
		this.service = service;
		this.handler = handler;
		this.addCloseListener(this);
		this.container = createDataSource(versionToPresent);
		initTable();
		initDateField(minDate);
		this.firstSchedule = minDate == null;
		// hide accept button until a version is selected
		getButtons().get(0).setVisible(false);
	}

	/**
	 * Method to initialize date field.
	 *
	 * @param minDate minimum date
	 */
	private void initDateField(Date minDate) {
		field = new DateField(Messages.message("region.schedule.validFrom"));
		field.setWidth(150, Unit.PIXELS);
		minCal = Calendar.getInstance();
		if (minDate != null) {
			minCal.setTime(minDate);
		}
		// +1 sec
		minCal.add(Calendar.SECOND, 1);
		field.setValue(minCal.getTime());
		field.setDateFormat("yyyy-MM-dd HH:mm:ss");
		field.setResolution(Resolution.SECOND);
		layout.addComponent(field);
	}

	@Override
	public void accept() {
		// Any non-null time passes for a first schedule. Otherwise the time must not be before
		// minCal: with minCal 10:00:01, a value of 10:00:01 passes and 10:00:00 shows the error.
		if (field.getValue() != null && (firstSchedule || !field.getValue().before(minCal.getTime()))) {
			saveSchedule();
			result = true;
			Notification.show(Messages.message("region.schedule.scheduleAdded"));
			close();
			return;
		}
		Notification.show(Messages.message("region.schedule.dateCannotBeEarlierThan", DateUtil.printTime(minCal.getTime()))
				, Notification.Type.ERROR_MESSAGE);
	}

	private void saveSchedule() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(field.getValue());
		RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
		// selectedVersion holds the clicked row's item id, which is the version id because the
		// container's bean id property is "id".
		schedule.setRegionVersionId(selectedVersion);
		schedule.setValidFrom(cal.getTime());
		service.saveSchedule(schedule);
	}

	@Override
	protected void configureDialogBox() {
		setModal(true);
		setClosable(false);
		setResizable(false);
		setWidth(555, Unit.PIXELS);
		setHeight(500, Unit.PIXELS);
	}

	@Override
	protected Component initBodyComponent() {
		layout = new VerticalLayout();
		layout.setSpacing(true);
		return layout;
	}

	/**
	 * Method to initialize table section.
	 */
	private void initTable() {
		Table table = new Table();
		table.setSizeFull();
		table.setSelectable(true);
		table.setContainerDataSource(this.container);
		table.setPageLength(10);
		table.setVisibleColumns("number", "description", "active");
		table.setColumnHeader("number", Messages.message("region.number"));
		table.setColumnHeader("description", Messages.message("region.desc"));
		table.setColumnHeader("active", Messages.message("region.active"));
		table.setColumnExpandRatio("number", 0.2f);
		table.setColumnExpandRatio("description", 0.5f);
		table.setColumnExpandRatio("active", 0.2f);
		table.setConverter("active", new BooleanToYesNoStringConverter());
		table.addItemClickListener(new ItemClickEvent.ItemClickListener() {
			private static final long serialVersionUID = -6614226547223161832L;

			@Override
			public void itemClick(ItemClickEvent event) {
				// Double clicks are ignored. A single click records the version and shows the
				// accept button only if a time is set.
				if (!event.isDoubleClick()) {
					getButtons().get(0).setVisible(field.getValue() != null);
					selectedVersion = (Integer) event.getItemId();
				}
			}
		});
		this.layout.addComponent(table);
	}

	/**
	 * Method to create data source.
	 *
	 * @param versions list of RegionVersionDto
	 * @return the BeanContainer with data source
	 */
	private BeanContainer<Integer, RegionVersionDto> createDataSource(List<RegionVersionDto> versions) {
		this.container = new BeanContainer<Integer, RegionVersionDto>(RegionVersionDto.class);
		// Item ids become version ids, which itemClick casts to Integer.
		this.container.setBeanIdProperty("id");
		this.container.addAll(versions);
		return this.container;
	}

	@Override
	public void windowClose(CloseEvent e) {
		if (handler != null) {
			handler.handleResult(result);
		}
	}
}
