/*
 * An import dialog that reads domain elements as CSV lines, either pasted into a text area or
 * taken from an uploaded file, and passes them to a CSVDomainElementImporter bound to the element
 * component. The import button chooses the route: if the text area is empty, it submits the
 * upload; otherwise it starts the import at once. On upload, FileListener first writes the file
 * into a new work directory and then starts the import from that path. processImport applies the
 * same precedence when it picks its input.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.google.common.io.Files;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextArea;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.FileUploadListener;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.exportimport.AbstractImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.UploadedFileImporter;
import pl.dormezo.mpp.utils.WorkDirUtils;

class DomainElementImportWindow extends AbstractImporterProgressWindow implements UploadedFileImporter {

	private static final Logger log = LoggerFactory.getLogger(DomainElementImportWindow.class);

	private TextArea pasteTextArea;
	private Label separationLabel;
	private DomainCollectionElementComponent elementComponent;

	DomainElementImportWindow(DomainCollectionElementComponent elementComponent, String caption) {
		super(caption);
		this.elementComponent = elementComponent;
		content.setMargin(true);
		content.setSpacing(true);
		changeSize(400);
	}

	@Override
	protected void initBrowseFileContent() {

		pasteTextArea = createPasteTextArea();
		content.addComponent(pasteTextArea);

		separationLabel = createSeparationLabel();
		content.addComponent(separationLabel);

		content.addComponent(initUploadPopup(new FileListener(), "domainElementFileImporter"));

		setContent(content);
	}

	private TextArea createPasteTextArea() {
		TextArea pasteTextArea = new TextArea(
				Messages.message("domain.view.collection.addFromCsv.dialog.textarea.caption"));
		pasteTextArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
		pasteTextArea.setHeight(200, Sizeable.Unit.PIXELS);
		return pasteTextArea;
	}

	private Label createSeparationLabel() {
		return new Label(Messages.message("domain.view.collection.addFromCsv.dialog.option.label"));
	}

	@Override
	protected MassImporter initMassImporter() {
		return new CSVDomainElementImporter(elementComponent);
	}

	@Override
	protected void processImport() throws IOException, InterruptedException {
		// pasted text takes precedence over the uploaded file
		String pastedElements = pasteTextArea.getValue();
		List<String> lines = StringUtils.isEmpty(pastedElements)
				? Files.readLines(new File(uploadedFilename), Charset.defaultCharset())
				: Arrays.asList(pastedElements.split("\\r?\\n"));
		// this runs on the import thread and the elements go into the view's table: under the session lock
		getUI().accessSynchronously(() -> ((CSVDomainElementImporter) importer).importElements(lines));

	}

	@Override
	protected Button createUploadButton(Upload upload) {
		// the browser submits no upload without a chosen file, so pasted lines start the import here
		Button uploadButton = RedesignedComponentsFactory.mppButton(buttonImportMessage());
		uploadButton.setWidthUndefined();
		uploadButton.addClickListener((Button.ClickListener & Serializable) event -> {
			if (StringUtils.isEmpty(pasteTextArea.getValue()))
				upload.submitUpload();
			else
				startImport();
		});
		return uploadButton;
	}

	@Override
	protected String buttonImportMessage() {
		return Messages.message("common.import.imperative");
	}

	private class FileListener implements FileUploadListener {

		/**
		 * Set in receiveUpload and read in uploadSucceeded, so each upload must be received before
		 * its success event arrives.
		 */
		private String tmpWorkDirectory;

		@Override
		public void uploadSucceeded(Upload.SucceededEvent event) {

			try {
				// FilenameUtils.getName removes any client directory part, so "C:\docs\x.csv" is
				// stored as "x.csv" inside the work directory.
				if (StringUtils.isNotEmpty(event.getFilename()))
					startImport(tmpWorkDirectory + FilenameUtils.getName(event.getFilename()));

			} catch (Exception e) {
				// Any failure while starting the import is logged and shown to the user as an
				// error notification rather than thrown.
				log.error(e.getMessage(), e);
				Notification.show(Messages.message("import.error.fileError"), Notification.Type.ERROR_MESSAGE);
			}
		}

		@Override
		public OutputStream receiveUpload(String filename, String mimeType) {

			// With no file chosen, the import starts directly, and the null stream discards
			// whatever body arrives.
			if (StringUtils.isEmpty(filename)) {
				startImport();
				return NullOutputStream.NULL_OUTPUT_STREAM;
			}

			// Each upload gets a fresh work directory, so files from earlier uploads with the same
			// name are not overwritten.
			tmpWorkDirectory = WorkDirUtils.createNewWorkDirectory();

			try {
				return new FileOutputStream(tmpWorkDirectory + FilenameUtils.getName(filename));
			} catch (FileNotFoundException e) {
				// If the file cannot be opened, the failure is only logged and the upload bytes
				// are discarded into the null stream.
				log.info(e.getMessage(), e);
			}
			return NullOutputStream.NULL_OUTPUT_STREAM;
		}

	}
}
