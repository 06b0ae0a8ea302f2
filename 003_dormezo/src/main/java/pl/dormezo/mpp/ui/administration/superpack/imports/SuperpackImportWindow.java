/*
 * Runs the superpack import dialog: it wraps the uploaded file, lets an anonymous importer ask for
 * property values, executes the pack on a background executor, shows progress, and finally shows a
 * per-step results table. The importer calls back into this window, which swaps the shared content
 * layout between a problem message, a property form, an error list and the progress view. Values
 * typed into the form are validated and written into the property objects before the controller
 * replaces them in the configuration and processing goes on. While the task runs, two listeners
 * update the main and detail progress bars and the UI polls every half second. Closing the window
 * deletes the upload directory and shuts the executor down.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.data.validator.NullValidator;
import com.vaadin.v7.data.validator.RegexpValidator;
import com.vaadin.v7.shared.ui.datefield.Resolution;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.DateField;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.PropertiesController;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.administration.superpack.imports.validators.DateValidator;
import pl.dormezo.mpp.ui.administration.superpack.imports.validators.EmptyValueValidator;
import pl.dormezo.mpp.ui.administration.superpack.imports.validators.NumberValidator;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.utils.ExecutorUtil;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class SuperpackImportWindow extends AbstractFileImporterProgressWindow {

	private static final long serialVersionUID = 1660387524635900550L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SuperpackImportWindow.class);
	/**
	 * Poll period set when execution starts so that updates made by the worker thread reach the
	 * browser; the task sets it back to -1 when it ends.
	 */
	private static final int POLL_INTERVAL_MS = 500;

	/**
	 * Service and importer references are transient, so they are not serialized with the window.
	 */
	private transient GuiServiceProvider guiServiceProvider;
	private transient SuperpackFile superpackFile;
	/**
	 * Both bars are created only in initExecution, so the progress listeners may only run after
	 * execute has built the progress view.
	 */
	private ProgressBar progress;
	private ProgressBar detailProgress;
	/**
	 * Set by execute and then read by the progress listeners, the cancel button and ImportTask.
	 */
	private transient PackNodes packNodes;
	private Button cancelBtn;
	private transient AbstractSuperpackGuiImporter guiImporter;
	private transient EventBusGlobal eventBusGlobal;

	public SuperpackImportWindow(GuiServiceProvider guiServiceProvider, EventBusGlobal eventBusGlobal) {
		super(Messages.message("superpack.dialog.title"));
		this.guiServiceProvider = guiServiceProvider;
		this.eventBusGlobal = eventBusGlobal;
	}

	/**
	 * Builds the SuperpackFile and an importer whose callbacks redraw this window, registers the
	 * cleanup close listener, then starts the import; the importer decides whether to ask for
	 * properties, report problems or call execute.
	 */
	@Override
	public void startImport(String uploadedFilename) {
		superpackFile = new SuperpackFile(uploadedFilename);
		guiImporter = new AbstractSuperpackGuiImporter(superpackFile, guiServiceProvider) {
			// Replaces the whole content with an HTML message and a Close button in a short 150 px
			// window, ending the dialog flow.
			@Override
			public void presentProblemMessageAndStop(String message) {
				content.removeAllComponents();
				content.setMargin(true);
				content.setSpacing(true);
				setStyleName("light");
				setHeight(150, Unit.PIXELS);
				setContent(content);
				Label msq = new Label(message, ContentMode.HTML);
				content.addComponent(msq);
				Button b = closeButton(Messages.message("common.close"));
				content.addComponent(b);
				content.setComponentAlignment(b, Alignment.BOTTOM_CENTER);
			}

			// Shows one labelled field per property plus Cancel and Next; Next validates the
			// fields and continues the import.
			public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController controller) {
				content.removeAllComponents();
				content.setSizeFull();
				content.setMargin(true);
				content.setSpacing(true);
				setStyleName("light");
				// Window grows 30 px per property above a 150 px base and is capped at 600: 5
				// properties give 300 px, 20 properties would give 750 and are cut to 600.
				int height = Math.min(600, 150 + 30 * properties.size());
				setHeight(height, Unit.PIXELS);
				setContent(content);

				Label title = new Label(Messages.message("superpack.dialog.propertiesTitle"), ContentMode.HTML);
				content.addComponent(title);
				GridLayout layout = createPropertiesFields(properties);
				Panel panelLayout = new Panel(layout);
				panelLayout.setSizeFull();
				content.addComponent(panelLayout);

				HorizontalLayout buttons = new HorizontalLayout();
				buttons.setSpacing(true);
				Button buttonClose = SuperpackImportWindow.this.closeButton(Messages.message("common.cancel"));
				buttons.addComponent(buttonClose);
				Button button = createNextButton(properties, layout, controller);
				buttons.addComponent(button);
				content.addComponent(buttons);
				// The scrollable property panel takes most of the spare height (7.5 to 1.5), so
				// long lists scroll inside the panel rather than pushing the buttons away.
				content.setExpandRatio(panelLayout, 7.5f);
				content.setExpandRatio(buttons, 1.5f);
			}

			// Lists property problems inside a scrollable panel with only a Close button, so the
			// user cannot go on from here.
			public void presentPropertiesErrors(List<String> problems) {
				content.removeAllComponents();
				content.setSizeFull();
				content.setMargin(true);
				content.setSpacing(true);
				setStyleName("light");
				// 20 px per problem above 150 px, capped at 400: 10 problems give 350 px, 13 would
				// give 410 and are cut to 400.
				int height = Math.min(400, 150 + 20 * problems.size());
				setHeight(height, Unit.PIXELS);
				setContent(content);
				// Problems are joined with <br> and shown as HTML, one per line.
				Label layout = new Label(StringUtils.join(problems, "<br>"), ContentMode.HTML);
				Panel panellayout = new Panel(layout);
				panellayout.setSizeFull();
				content.addComponent(panellayout);

				HorizontalLayout buttons = new HorizontalLayout();
				Button buttonClose = SuperpackImportWindow.this.closeButton(Messages.message("common.close"));
				buttons.addComponent(buttonClose);
				content.addComponent(buttons);
				content.setExpandRatio(panellayout, 7.5f);
				content.setExpandRatio(buttons, 1.5f);
			}

			// Listeners are created through these factory hooks; both update fields of the
			// enclosing window.
			@Override
			protected IntegerProgressListener initDetailProgressListener() {
				return new SuperpackIntegerProgressListener();
			}

			@Override
			protected ProgressListener initProgressListener() {
				return new SuperpackProgressListener();
			}

			// Stores the nodes and builds the progress view before submitting the task, because
			// the task and listeners read packNodes and the progress bars.
			protected void execute(PackNodes nodes) {
				SuperpackImportWindow.this.packNodes = nodes;
				SuperpackImportWindow.this.initExecution();
				SecurityContext sc = SecurityHelper.getSecurityContext();
				// Security context and UI are taken here on the request thread because ImportTask
				// must re-install them on the executor thread.
				importExecutor.submit(new ImportTask(sc, UI.getCurrent()));
			}

		};
		LOGGER.info("import superpack in file {}", uploadedFilename);
		// Registered before importSuperpack so that cleanup happens on close whichever path the
		// importer takes.
		addCloserListener(uploadedFilename);
		guiImporter.importSuperpack();

	}

	/**
	 * Swaps in the progress layout and starts polling so the worker's updates become visible.
	 */
	private void initExecution() {
		initWindowContent();
		UI.getCurrent().setPollInterval(POLL_INTERVAL_MS);
	}

	/**
	 * On close, removes the whole directory holding the uploaded file, not just the file, then
	 * stops the import executor; a failed delete is only logged.
	 */
	private void addCloserListener(final String uploadedFilename) {
		addCloseListener(new CloseListener() {
			private static final long serialVersionUID = 8625549436148347281L;

			@Override
			public void windowClose(CloseEvent e) {
				// delete uploaded files completely
				String fullPath = FilenameUtils.getFullPath(uploadedFilename);
				try {
					FileUtils.deleteDirectory(new File(fullPath));
				} catch (IOException ex) {
					LOGGER.error("", ex);
				}
				ExecutorUtil.shutDown(importExecutor);
			}
		});
	}

	/**
	 * Two columns, one row per property: label in column 0 and field in column 1, added row by
	 * row, so row i matches properties.get(i), which validateProperties relies on.
	 */
	private GridLayout createPropertiesFields(List<Properties.Property> properties) {
		GridLayout layout = new GridLayout(2, properties.size());
		layout.setSpacing(true);
		layout.setMargin(true);
		for (Properties.Property property : properties) {
			layout.addComponent(new Label(property.getLabel()));
			layout.addComponent(createProperField(property));
		}
		return layout;
	}

	private Button createNextButton(List<Properties.Property> properties, GridLayout layout,
		PropertiesController controller) {
		Button button = new Button(Messages.message("superpack.dialog.nextButton"));
		button.addClickListener(new NextButtonListener(layout, properties, button, controller));
		return button;
	}

	/**
	 * DATE properties get a date picker; every other type, NUMBER included, gets a text field.
	 */
	private Component createProperField(Properties.Property property) {
		String requiredMessage = Messages.message("superpack.dialog.noEmptyData");
		int width = 150;

		if (property.getType() == PropertyType.DATE) {
			return createDateField(property, requiredMessage, width);
		}

		return createTextField(property, requiredMessage, width);
	}

	/**
	 * Text field carrying its property as data; it must be non-empty and match the property's
	 * regex, and NUMBER properties also pass a NumberValidator.
	 */
	private Component createTextField(Properties.Property property, String requiredMessage, int width) {
		TextField field = new TextField();
		field.setData(property);
		// Errors stay hidden until Next is pressed, so an untouched form does not start out red.
		field.setValidationVisible(false);
		field.addValidator(new EmptyValueValidator(requiredMessage));
		field.addValidator(
			new RegexpValidator(property.getFormat(),
				Messages.message("superpack.dialog.noValidFormat", property.getFormatValidationMsg())));
		if (property.getType().equals(PropertyType.NUMBER)) {
			field.addValidator(new NumberValidator(property));
		}

		// A preset property value is used as the initial text.
		if (property.getPropertyValue() != null) {
			field.setValue(property.getPropertyValue());
		}
		field.setWidth(width, Unit.PIXELS);
		return field;
	}

	/**
	 * Date picker using the property's format for display and for parsing the preset value.
	 */
	private Component createDateField(Properties.Property property, String requiredMessage, int width) {
		DateField fieldDate = new DateField();
		fieldDate.setData(property);
		fieldDate.setDateFormat(property.getFormat());
		// The check ignores case, so both "hh" and "HH" in the format switch the picker to second
		// resolution.
		if (StringUtils.containsIgnoreCase(property.getFormat(), "hh")) {
			fieldDate.setResolution(Resolution.SECOND);
		}
		if (property.getPropertyValue() != null) {
			try {
				// A preset that does not parse is only logged; the field stays empty and the null
				// validator then rejects it on Next.
				fieldDate.setValue(new SimpleDateFormat(property.getFormat()).parse(property.getPropertyValue()));
			} catch (Property.ReadOnlyException | Converter.ConversionException | ParseException e) {
				LOGGER.error("default value not set", e);
			}
		}
		fieldDate.setValidationVisible(false);
		fieldDate.addValidator(new NullValidator(requiredMessage, false));
		fieldDate.addValidator(new DateValidator(property));
		fieldDate.setWidth(width, Unit.PIXELS);
		return fieldDate;
	}

	/**
	 * Button that closes this window, which also fires the cleanup close listener.
	 */
	private Button closeButton(String message) {
		Button close = new Button(message);
		close.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 3372271659938370760L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				LOGGER.info("btn close clicked");
				close();
			}
		});
		return close;
	}

	/**
	 * Detail bar updates; an overall of 0 or less hides the detail label and bar and stops there.
	 */
	private final class SuperpackIntegerProgressListener implements IntegerProgressListener {
		@Override
		public void nextStep(int current, int overall) {

			UIToolKit.repaint(() -> {
				detailData.setVisible(overall > 0);
				detailProgress.setVisible(overall > 0);
				if (overall <= 0) {
					return;
				}
				String filenameBold = "<strong>" + currentFileName + "</strong>";
				detailData.setValue(Messages.message("import.details", filenameBold, current, overall));
				// Fraction done within the current file, capped at 1: current 3 of overall 4 gives
				// 0.75.
				float tmpProgress = (float) current / overall;
				detailProgress.setValue(Math.min(1f, tmpProgress));
			});

		}
	}

	/**
	 * Main-bar updates, one call per processed file; howMany counts files so far.
	 */
	private final class SuperpackProgressListener implements ProgressListener {
		private int howMany = 0;

		@Override
		public void nextFile(final String filename, final int totalFiles) {

			UIToolKit.repaint(new java.lang.Runnable() {
				@Override
				public void run() {
					// A totalFiles of 0 is the reset signal: counter, both bars and the detail
					// text are cleared.
					if (totalFiles == 0) {
						reset();
						return;
					}
					// File name is HTML-escaped because it is later embedded in HTML labels,
					// including the detail listener's bold text.
					currentFileName = StringEscapeUtils.escapeHtml4(filename);
					detailProgress.setValue(0f);
					detailData.setValue(Messages.message("import.currentFile.estimation", currentFileName));
					howMany++;
					// Counter is clamped so extra calls cannot report more files than totalFiles.
					if (howMany >= totalFiles) {
						howMany = totalFiles;
					}
					currentFile.setValue(packNodes.getNodeDescription(howMany, totalFiles));

					// Each file adds 1/totalFiles to the bar, capped at 1: with 4 files the bar
					// goes 0.25, 0.5, 0.75, 1.0.
					float currentProgress = progress.getValue();
					float step = 1f / (float) totalFiles;
					progress.setValue(Math.min(1f, currentProgress + step));
				}

				private void reset() {
					howMany = 0;
					progress.setValue(0f);
					detailProgress.setValue(0f);
					detailData.setValue("");
				}
			});
		}

		/**
		 * Sets the main step text and hides the detail widgets, which the next detail update may
		 * show again.
		 */
		@Override
		public void nextFile(String filename) {

			UIToolKit.repaint(() -> {
				// escape the message if it contains markup other than <strong>
				String notFormated = filename.replace("<strong>", "");
				notFormated = notFormated.replace("</strong>", "");
				String msg = filename;
				// Only <strong> tags may pass as markup: "<strong>a</strong>" is kept, but any
				// other '<' escapes the whole string, strong tags included.
				if (notFormated.contains("<")) {
					msg = StringEscapeUtils.escapeHtml4(filename);
				}
				mainStep.setValue(msg);
				detailData.setVisible(false);
				detailProgress.setVisible(false);
			});

		}
	}

	/**
	 * Handles Next on the property form: validate all fields, write them back, then let the
	 * controller replace the configuration.
	 */
	private final class NextButtonListener implements Button.ClickListener {
		private final GridLayout layout;
		private final List<Properties.Property> properties;
		private final Button button;
		private final transient PropertiesController controller;
		private static final long serialVersionUID = -1364298568694504363L;

		private NextButtonListener(GridLayout layout, List<Properties.Property> properties, Button button,
			PropertiesController controller) {
			this.layout = layout;
			this.properties = properties;
			this.button = button;
			this.controller = controller;
		}

		@Override
		public void buttonClick(Button.ClickEvent event) {
			boolean ok = validateProperties(properties, layout);
			if (!ok) {
				Notification.show(Messages.message("superpack.dialog.propertiesValidationProblem"),
					Notification.Type.WARNING_MESSAGE);
				return;
			}
			// On success processing continues; on failure the button is disabled so the same
			// replacement cannot be retried from this form.
			boolean replaced = this.controller.replacePropertiesInConfig();
			if (replaced) {
				guiImporter.processPack();
			} else {
				Notification.show(Messages.message("superpack.dialog.propertiesReplacementProblem"),
					Notification.Type.ERROR_MESSAGE);
				button.setEnabled(false);
			}

		}

		/**
		 * Walks every row even after a failure, so each invalid field gets its error marker; valid
		 * values are already copied into their property objects.
		 */
		private boolean validateProperties(List<Properties.Property> properties, GridLayout layout) {
			boolean result = true;
			for (int i = 0; i < properties.size(); i++) {
				((AbstractField) layout.getComponent(1, i)).setValidationVisible(true);
				try {
					AbstractField<?> field = (AbstractField) layout.getComponent(1, i);
					field.validate();
					Properties.Property p = (Properties.Property) field.getData();
					// Dates are stored as XML schema date-time text built from a GregorianCalendar
					// holding the picked value.
					if (p.getType() == PropertyType.DATE) {
						GregorianCalendar c = new GregorianCalendar();
						c.setTime((Date) field.getValue());
						DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
						XMLGregorianCalendar xmlCal = datatypeFactory.newXMLGregorianCalendar(c);
						p.setPropertyValue(xmlCal.toXMLFormat());
					} else {
						p.setPropertyValue((String) field.getValue());
					}

				} catch (Validator.InvalidValueException | IllegalArgumentException | DatatypeConfigurationException e) {
					// Any validation or conversion failure marks the form invalid but the loop
					// continues.
					LOGGER.error("", e);
					result = false;
				}
			}
			return result;
		}
	}

	/**
	 * Cancel asks the nodes to stop and then disables itself; the window's close control is turned
	 * off so the cleanup listener cannot run while the stop is pending.
	 */
	private Button createCancelBtn() {
		Button cancelButton = new Button(Messages.message("common.cancel"));

		cancelButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 5325862180445785164L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				LOGGER.info("btn cancel clicked");
				packNodes.cancel();
				cancelButton.setCaption(Messages.message("common.cancel.process"));
				cancelButton.setEnabled(false);
				setClosable(false);
			}
		});

		return cancelButton;
	}

	/**
	 * Replaces the content with the 700 by 220 px progress view; progress bars and labels must
	 * exist before any listener call.
	 */
	private void initWindowContent() {
		content.removeAllComponents();
		setStyleName("light");
		setContent(content);
		setWidth(700, Unit.PIXELS);
		setHeight(220, Unit.PIXELS);
		content.setStyleName("progressbar");
		content.setMargin(true);
		content.setSpacing(true);

		// Adding in this order stacks step text, file text, main bar, detail text, detail bar and
		// then the Cancel button.
		initMainProgressBar();

		initDetailProgressBar();

		// Add Cancel button
		cancelBtn = createCancelBtn();
		content.addComponent(cancelBtn);
		content.setComponentAlignment(cancelBtn, Alignment.BOTTOM_CENTER);
	}

	/**
	 * Labels are in HTML mode because listeners put markup such as <strong> into them.
	 */
	private void initMainProgressBar() {
		mainStep = new Label();
		mainStep.setContentMode(ContentMode.HTML);
		content.addComponent(mainStep);

		currentFile = new Label();
		currentFile.setContentMode(ContentMode.HTML);
		content.addComponent(currentFile);

		progress = new ProgressBar(0f);
		progress.setWidth(100f, Unit.PERCENTAGE);
		progress.setHeight(15f, Unit.PIXELS);
		content.addComponent(progress);
		content.setComponentAlignment(progress, Alignment.TOP_CENTER);

		detailData = new Label();
		detailData.setContentMode(ContentMode.HTML);
		content.addComponent(detailData);
	}

	private void initDetailProgressBar() {
		detailProgress = new ProgressBar(0f);
		detailProgress.setWidth(100f, Unit.PERCENTAGE);
		detailProgress.setHeight(15f, Unit.PIXELS);
		content.addComponent(detailProgress);
		content.setComponentAlignment(detailProgress, Alignment.TOP_CENTER);
	}

	/**
	 * Worker run on the import executor; it carries the caller's security context and UI because
	 * both are thread-bound.
	 */
	class ImportTask implements Runnable {
		private SecurityContext sc;
		private UI ui;

		ImportTask(SecurityContext sc, UI ui) {
			this.sc = sc;
			this.ui = ui;
		}

		@Override
		public void run() {
			// Re-installs the UI and security context on this thread before any code that needs
			// them.
			UI.setCurrent(ui);
			SecurityHelper.setSecurityContext(sc);
			long start = System.currentTimeMillis();
			boolean showResults = false;
			try {
				// A normal run marks success in the UI and then shows the results.
				packNodes.execute(superpackFile);
				showResults = true;
				ui.access(this::changeToFinishState);
			} catch (PackImportException e) {
				LOGGER.error("", e);
				showResults = true;
				// A pack failure is recorded on the nodes as a system interruption and still leads
				// to the results window, without the success state.
				packNodes.setInteruptedBySystem(e.getMessage());
			} catch (Exception e) {
				// Any other failure skips the results and replaces the content with a problem
				// message.
				LOGGER.error("", e);
				ui.access(() -> guiImporter.presentProblemMessageAndStop(
					Messages.message("superpack.dialog.processProblem", e.getMessage())));
			} finally {
				// Elapsed time in whole seconds, by integer division.
				LOGGER.info("Total import time: {}", (System.currentTimeMillis() - start) / 1000);
				final boolean display = showResults;
				// Results are built inside ui.access because the worker thread must not touch
				// components directly.
				ui.access(() -> {
					if (display) {
						displayImportResults(packNodes.getImportStatus());
					}
				});
				eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());
				// Stops polling, and the worker's security context is cleared, whatever the
				// outcome.
				ui.access(() -> ui.setPollInterval(-1));
				SecurityHelper.resetSecurityContext();
			}
		}

		/**
		 * Hides Cancel and fills the main bar, since per-file steps may leave it short of 1.
		 */
		private void changeToFinishState() {
			cancelBtn.setVisible(false);
			progress.setValue(1f);
			currentFile.setValue(Messages.message("import.success"));
		}

	}

	/**
	 * Modal, non-closable results window: file name, step counts, any interruption reason and a
	 * table of step statuses; its OK button closes it and this window.
	 */
	private void displayImportResults(PackImportStatus result) {
		final Window w = new Window(Messages.message("superpack.dialog.result.title"));
		w.setModal(true);
		w.setWidth(900, Unit.PIXELS);
		w.setClosable(false);
		w.setDraggable(false);

		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);

		// The file name is escaped before being bolded, because the label renders HTML.
		String uploadedFilenameBold =
			"<b>" + StringEscapeUtils.escapeHtml4(WorkDirUtils.getFilenameFromFullPath(result.getUploadedFile())) +
				"</b>";
		layout.addComponent(new Label(Messages.message("superpack.dialog.result.file", uploadedFilenameBold),
			ContentMode.HTML));
		layout.addComponent(
			new Label(Messages.message("superpack.dialog.result.totalSteps", result.getHowManySteps()),
				ContentMode.HTML));
		layout.addComponent(
			new Label(Messages.message("superpack.dialog.result.executedSteps", result.getHowManyExecuted()),
				ContentMode.HTML));

		// The system reason includes the recorded system message; otherwise the user cancellation
		// text is shown.
		if (result.isInterruptedBySystem() || result.isInterruptedByUser()) {
			String msg = Messages.message("superpack.dialog.result.processInterrupted",
				result.isInterruptedBySystem()
					? Messages.message("superpack.dialog.result.systemInterruption") +
					" " + result.getSystemMessage()
					: Messages.message("superpack.dialog.result.userInterruption"));
			Label label = new Label(msg, ContentMode.HTML);
			label.setStyleName("errorFont");
			layout.addComponent(label);
		}

		BeanItemContainer<PackImportStatus.StepStatus> container = new BeanItemContainer<>(
			PackImportStatus.StepStatus.class);
		container.addAll(result.getStatuses());

		Table.ColumnGenerator statusColumnGenerator = new Table.ColumnGenerator() {
			private static final long serialVersionUID = -5473827044359985382L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				// A row whose succeed value is false gets the delete icon, any other row the tick
				// icon.
				Boolean failed = !(Boolean) source.getItem(itemId).getItemProperty("succeed").getValue();
				return new Image(null, failed ? UITheme.ICON_DELETE : UITheme.ICON_TICK);
			}
		};

		Table.ColumnGenerator problemsColumnGenerator = new Table.ColumnGenerator() {
			private static final long serialVersionUID = 6149879828779747130L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				// Problems text is rendered as HTML inside its cell.
				return new Label(
					(String) source.getItem(itemId).getItemProperty("problemsString").getValue(),
					ContentMode.HTML);
			}
		};

		Table t = UIToolKit.newTable()
			.withContainer(container, "succeed", "stepName", "toProcess", "processed", "problemsString")
			.withColumn("succeed", 35, statusColumnGenerator, "superpack.table.column.status")
			.withColumn("stepName", -2, (Table.ColumnGenerator) null, "superpack.table.column.step")
			.withColumn("toProcess", -2, (Table.ColumnGenerator) null,
				"superpack.table.column.toProcess")
			.withColumn("processed", -2, (Table.ColumnGenerator) null,
				"superpack.table.column.executed")
			.withColumn("problemsString", -2, problemsColumnGenerator,
				"superpack.table.column.warnings")
			.build();
		t.setColumnReorderingAllowed(false);
		t.setColumnCollapsible("succeed", false);
		layout.addComponent(t);
		layout.setExpandRatio(t, 100f);
		t.setSizeFull();
		layout.setSizeFull();
		w.setHeight(550, Unit.PIXELS);

		Button okButton = UIToolKit.newButton()
			.withCaption(Messages.message("common.ok"))
			.withClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 7412658494458355098L;

				@Override
				public void buttonClick(Button.ClickEvent clickEvent) {
					// Closing this window as well fires the cleanup listener, removing the
					// uploaded files.
					w.close();
					close();
				}
			})
			.build();
		layout.addComponent(okButton);
		layout.setComponentAlignment(okButton, Alignment.BOTTOM_CENTER);
		w.setContent(layout);
		UI.getCurrent().addWindow(w);
	}

}
