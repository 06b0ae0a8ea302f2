/*
 * A modal Vaadin window runs a MassExporter on one background thread, shows its progress and then
 * offers the written file for download. Subclasses name the resource and supply the exporter
 * through initMassExporter. init() must run before start(): it creates the work directory, builds
 * the layout, chooses the output path and attaches the progress listeners. start() shows the
 * window, turns on polling and submits an ExportTask carrying the caller's security context and
 * UI. Exporter callbacks update labels and bars through UIToolKit.repaint, and closing or
 * cancelling shuts the executor down while close() deletes the work directory.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.OnDemandFileDownloader;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DeleteOnCloseFileInputStream;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.WorkDirUtils;

public abstract class AbstractExporterProgressWindow extends Window {

	private static final long serialVersionUID = -9126057052219034994L;
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExporterProgressWindow.class);

	private transient MassExporter exporter;
	/**
	 * A single thread, so one export runs per window; shutdownNow from close or cancel tries to
	 * stop the running task by interrupting it.
	 */
	private final transient ExecutorService exportExecutor = Executors.newSingleThreadExecutor();

	private VerticalLayout topContent = new VerticalLayout();
	private VerticalLayout content = new VerticalLayout();
	private ProgressBar globalPrgBar;
	private Label globalPrgLbl;
	private String tmpWorkDir;
	private String zipFilename;
	private Button downloadBtn;
	private Button cancelBtn;
	private final boolean showCurrentProgress;

	private final boolean showGlobalProgress;
	private String currentFilename;
	private ProgressBar currentPrgBar;
	private Label currentPrgLbl;
	/**
	 * Counts the files announced through nextFile and is shown as the running number in the global
	 * label.
	 */
	private int howMany = 0;

	public AbstractExporterProgressWindow(String title, boolean showDetailedProgress, boolean showGlobalProgress) {
		super(title);
		center();
		setResizable(false);
		setStyleName("light");
		setContent(content);
		setModal(true);
		setWidth(600.0f, Sizeable.Unit.PIXELS);
		this.showCurrentProgress = showDetailedProgress;
		this.showGlobalProgress = showGlobalProgress;
	}

	protected void init() {
		tmpWorkDir = WorkDirUtils.createNewWorkDirectory();
		String time = FileName.systime();

		initContent();
		this.exporter = initMassExporter();
		// The path is built by direct concatenation, e.g. tmpWorkDir "/w/", type "users",
		// extension "csv" and time T gives "/w/massExport_users-T.zip" when zipping,
		// "/w/users-T.csv" otherwise, or just "/w/users" when isFullName() is true.
		if (exporter.isToZip()) {
			zipFilename = tmpWorkDir + getMassExportFilenamePrefix() + getExportedResourceTypeName() + "-" + time + ".zip";
		} else if (!isFullName()) {
			zipFilename = tmpWorkDir + getExportedResourceTypeName() + "-" + time + "." + exporter.getFileExtension();
		} else {
			zipFilename = tmpWorkDir + getExportedResourceTypeName();
		}
		// Captured on the calling thread so the repaints in nextFile target this window's UI
		// whichever thread calls back.
		UI ui = UI.getCurrent();
		exporter.setProgressListener(new ProgressListener() {
			@Override
			public void nextFile(String filename) {
				// The global label is in HTML mode, so the name is escaped before being wrapped in
				// bold tags.
				currentFilename = StringEscapeUtils.escapeHtml4(filename);
				UIToolKit.repaint(() -> {
					String filenameBold = "<b>" + currentFilename + "</b>";
					howMany++;
					// The total is progressMax + 1, and each file adds 1/(progressMax + 1) to the
					// bar, e.g. progressMax 4 gives five files at 0.2 each; success later sets the
					// bar to exactly 1.0 whatever rounding left.
					String exportedFile = Messages.message(getExportedFileMessage(), filenameBold, howMany, exporter.getProgressMax() + 1);
					globalPrgLbl.setValue(exportedFile);
					if (showCurrentProgress) {
						currentPrgLbl.setValue("");
						currentPrgBar.setValue(0.0f);
					}
					float currentProgress = globalPrgBar.getValue();
					float step = 1.0f / (exporter.getProgressMax() + 1);
					globalPrgBar.setValue(currentProgress + step);
				}, ui);
			}

			@Override
			public void nextFile(String filename, int totalFiles) {
			}
		});

		if (showCurrentProgress) {
			exporter.setValueChangeListener((newValue, valueType) -> {
				if (ValueTypeEnum.ROW == valueType) {
					// Row values arrive as strings; a non-numeric value throws
					// NumberFormatException inside the listener.
					int currentRow = Integer.parseInt(newValue);
					int totalRows = exporter.getHowManyFiles(currentFilename);
					// offset added to both sides so the bar starts partly filled
					int extraCost = 10;
					// With totalRows 90 this gives 10/100 = 0.1 at row 0 and 100/100 = 1.0 at row
					// 90, and avoids dividing by zero when totalRows is 0.
					float percentage = (float) (currentRow + extraCost) / (float) (totalRows + extraCost);
					UIToolKit.repaint(() -> {
						currentPrgBar.setValue(percentage);
						String progressRows = Messages.message("export.0.of.1.rows", currentRow, totalRows);
						currentPrgLbl.setValue("(" + progressRows + ")");
					});
				}
			});
		}

		addCloseListener(new CloseListener() {
			private static final long serialVersionUID = 3499573198058696374L;

			@Override
			public void windowClose(final CloseEvent e) {
				// Any way of closing the window stops the export thread, not only the cancel
				// button.
				exportExecutor.shutdownNow();
			}
		});
	}

	protected boolean isFullName() {
		return false;
	}

	protected String getMassExportFilenamePrefix() {
		return "massExport_";
	}

	protected abstract String getExportedResourceTypeName();

	/**
	 * Returns null by default, so a subclass must override it or init() fails with a
	 * NullPointerException at exporter.isToZip().
	 */
	protected MassExporter initMassExporter() {
		return null;
	}

	protected String getExportedFileMessage() {
		return "export.exportedFile";
	}

	protected String getSuccessMessage() {
		return "export.success";
	}

	protected VerticalLayout getTopContent() {
		return topContent;
	}

	/**
	 * Exposes the same exporter typed as BasicExporter; it is null until init() has run.
	 */
	protected BasicExporter getMassExpoterReference() {
		return exporter;
	}

	private void initContent() {
		content.setStyleName("progressbar");
		content.setMargin(true);
		content.addComponent(topContent);

		globalPrgLbl = new Label();
		// A non-breaking space keeps the label's height before the first file name arrives.
		globalPrgLbl.setValue("&nbsp;");
		globalPrgLbl.setContentMode(ContentMode.HTML);
		content.addComponent(globalPrgLbl);

		globalPrgBar = new ProgressBar(0.0f);
		globalPrgBar.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		globalPrgBar.setHeight(15.0f, Sizeable.Unit.PIXELS);
		globalPrgBar.setVisible(showGlobalProgress);
		content.addComponent(globalPrgBar);
		content.setComponentAlignment(globalPrgBar, Alignment.TOP_CENTER);

		if (showCurrentProgress) {
			currentPrgLbl = new Label();
			currentPrgLbl.setContentMode(ContentMode.HTML);
			currentPrgLbl.setValue("&nbsp;");
			content.addComponent(currentPrgLbl);

			currentPrgBar = new ProgressBar(0.0f);
			currentPrgBar.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
			currentPrgBar.setHeight(15.0f, Sizeable.Unit.PIXELS);
			content.addComponent(currentPrgBar);
		}

		cancelBtn = createCancelButton();
		content.addComponent(cancelBtn);
		content.setComponentAlignment(cancelBtn, Alignment.BOTTOM_CENTER);

		downloadBtn = createDownloadButton();
		// Hidden until ExportTask finishes successfully and swaps it with the cancel button.
		downloadBtn.setVisible(false);
		content.addComponent(downloadBtn);
		content.setComponentAlignment(downloadBtn, Alignment.BOTTOM_CENTER);
	}

	private Button createDownloadButton() {
		OnDemandFileDownloader.OnDemandStreamResource resource = new OnDemandFileDownloader.OnDemandStreamResource() {
			private static final long serialVersionUID = -573111262258260943L;

			public InputStream getStream() {
				try {

					// If opening the file fails, the error is logged, a notification is shown and
					// null is returned instead of a stream.
					return new DeleteOnCloseFileInputStream(zipFilename);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					Notification.show(Messages.message("common.error"), Messages.message("export.error"),
							Notification.Type.ERROR_MESSAGE);
				}
				return null;
			}

			@Override
			public String getFilename() {
				return WorkDirUtils.getFilenameFromFullPath(zipFilename);
			}
		};
		FileDownloader fileDownloader = new OnDemandFileDownloader(resource);
		Button downloadBtn = RedesignedComponentsFactory.mppButton(Messages.message("export.downloadFile"));
		// The button disables itself after the first click.
		downloadBtn.setDisableOnClick(true);
		fileDownloader.extend(downloadBtn);
		return downloadBtn;
	}

	private Button createCancelButton() {
		Button cancelBtn = RedesignedComponentsFactory.mppButton(Messages.message("common.cancel"));
		cancelBtn.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = -7571260085920664726L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// The thread is stopped first, then the exporter is told to cancel, and close()
				// removes the work directory with any partial output.
				exportExecutor.shutdownNow();
				exporter.cancel();
				close();
			}
		});
		return cancelBtn;
	}

	public void start() throws Exception {
		UI ui = UI.getCurrent();
		ui.addWindow(this);
		// Polling every 200 ms lets changes made from the export thread reach the browser; it is
		// switched off again in ExportTask's finally block.
		ui.setPollInterval(200);
		// Read on the request thread because the executor thread does not have it; ExportTask
		// installs it before exporting.
		final SecurityContext sc = SecurityHelper.getSecurityContext();
		exportExecutor.submit(new ExportTask(sc, ui));
	}

	protected void actionAfterExport() {}

	@Override
	public void close() {
		// Runs on cancel, on error and when the user closes the window after downloading, so the
		// exported file does not outlive the window.
		WorkDirUtils.removeWorkDirectory(tmpWorkDir);
		super.close();
	}

	class ExportTask implements Runnable {
		private SecurityContext sc;
		private final UI ui;

		ExportTask(SecurityContext sc, UI ui) {
			this.sc = sc;
			this.ui = ui;
		}

		@Override
		public void run() {
			// Gives the worker thread the caller's security context and current UI; the context is
			// reset in finally because the pool thread can be reused.
			SecurityHelper.setSecurityContext(sc);
			UI.setCurrent(ui);
			long start = System.currentTimeMillis();
			try {
				exporter.export(zipFilename);
				UIToolKit.repaint(() -> {
					downloadBtn.setVisible(true);
					cancelBtn.setVisible(false);
					if (showCurrentProgress) {
						currentPrgBar.setValue(1.0f);
						currentPrgLbl.setValue("&nbsp;");
					}
					if (showGlobalProgress) {
						globalPrgBar.setValue(1.0f);
					}
					globalPrgLbl.setValue(Messages.message(getSuccessMessage()));
				});
				actionAfterExport();
			} catch (InterruptedException e) {
				LOGGER.info("export cancelled", e);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				// Any other failure closes the window, deleting the work directory, and reports a
				// generic export error.
				UIToolKit.repaint(() -> {
					close();
					Notification.show(Messages.message("common.error"), Messages.message("export.error"),
							Notification.Type.ERROR_MESSAGE);
				});
			} finally {
				SecurityHelper.resetSecurityContext();
				// Integer division reports whole seconds, e.g. 2500 ms is logged as 2.
				LOGGER.info("Total export time: " + ((System.currentTimeMillis() - start) / 1000));
				// Polling is switched off through the UI captured in start(), under its session lock.
				UIToolKit.repaint(() -> ui.setPollInterval(-1), ui);
			}
		}
	}
}
