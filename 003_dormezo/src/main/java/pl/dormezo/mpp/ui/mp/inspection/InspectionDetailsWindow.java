/*
 * Dialog listing the validation messages of one inspection result in a table, with columns for
 * position, issue type and message. The constructor fills a bean container and builds the table
 * over it. The dialog's mode-change and resize listeners then reset how many rows the table shows,
 * using the container size or ResizeTools.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.Table;

import java.util.List;

import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;
import pl.dormezo.mpp.ui.CloseDialogBoxVerticalLayout;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ResizeTools;

/**
 * Inspection details window
 *
 */
public class InspectionDetailsWindow extends CloseDialogBoxVerticalLayout {
	private static final long serialVersionUID = -4621758547370883260L;

	/**
	 * These are bean property names of SonarValidationMessage; the container uses them as column
	 * ids.
	 */
	private static final String PROPERTY_TYPE = "validationResult";
	private static final String PROPERTY_MESSAGE = "message";
	private static final String PROPERTY_POSITION = "position";

	/**
	 * Both fields are shared with the listeners below, which read them when an event fires.
	 */
	private BeanItemContainer<SonarValidationMessage> container;
	private Table table;

	/**
	 *
	 * @param title {@link String}
	 * @param messages {@link List<SonarValidationMessage>}
	 */
	public InspectionDetailsWindow(String title, List<SonarValidationMessage> messages) {
		setCaption(title);
		container = new BeanItemContainer<>(SonarValidationMessage.class);
		container.addAll(messages);

		// The list must not be empty. The first message's key sets the position column header for
		// every row.
		initTable(messages.get(0).getPositionTypeMessageKey());
	}

	@Override
	protected void configureDialogBox() {
		// The parent setup runs first so that the size, style and listeners below apply on top of
		// it.
		super.configureDialogBox();
		setResizable(true);
		setWidth(855, Sizeable.Unit.PIXELS);
		setHeight(430, Sizeable.Unit.PIXELS);
		setStyleName("inspection-min-dialog");

		addWindowModeChangeListener(new Window.WindowModeChangeListener() {
			private static final long serialVersionUID = -3700345559561853697L;

			@Override
			public void windowModeChanged(Window.WindowModeChangeEvent event) {
				if (event.getWindowMode() == WindowMode.MAXIMIZED) {
					// When maximized, the row count comes from ResizeTools with a zero height.
					// Otherwise it falls back to the capped count.
					table.setPageLength(ResizeTools.resizeTable(0f, event.getWindowMode()));
				} else {
					int howManyRecord = container.getItemIds().size();
					// The row count is capped at ten: 3 messages give 3 rows, 25 give 10 and
					// scroll.
					table.setPageLength(howManyRecord > 10 ? 10 : howManyRecord);
				}
			}
		});

		addResizeListener(new Window.ResizeListener() {
			private static final long serialVersionUID = 1097584897377130366L;
			@Override
			public void windowResized(Window.ResizeEvent e) {
				// Only heights above the initial 430 px go through ResizeTools. Smaller sizes keep
				// the capped count used at construction.
				if (e.getWindow().getHeight() > 430f) {
					table.setPageLength(ResizeTools.resizeTable(e.getWindow().getHeight(), null));
				} else {
					int howManyRecord = container.getItemIds().size();
					table.setPageLength(howManyRecord > 10 ? 10 : howManyRecord);
				}
			}
		});
	}

	private void initTable(String positionDescriptionKey) {
		table = new Table();
		table.setSizeFull();
		table.setContainerDataSource(container);

		int howManyRecord = container.getItemIds().size();
		table.setPageLength(howManyRecord > 10 ? 10 : howManyRecord);

		table.setVisibleColumns(PROPERTY_POSITION, PROPERTY_TYPE, PROPERTY_MESSAGE);
		table.setColumnHeader(PROPERTY_POSITION, Messages.message(positionDescriptionKey));
		table.setColumnHeader(PROPERTY_TYPE, Messages.message("parametrization.inspection.issueType"));
		table.setColumnHeader(PROPERTY_MESSAGE, Messages.message("parametrization.inspection.message"));

		// The ratios add up to 1.0, and the message column takes most of the width.
		table.setColumnExpandRatio(PROPERTY_POSITION, 0.1f);
		table.setColumnExpandRatio(PROPERTY_TYPE, 0.12f);
		table.setColumnExpandRatio(PROPERTY_MESSAGE, 0.78f);

		// The layout field comes from CloseDialogBoxVerticalLayout.
		layout.addComponent(table);
	}
}
