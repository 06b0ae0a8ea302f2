/*
 * Upload dialog for a snapshot file, with two options: autocommit, and whether to take the common
 * configuration file into account. Checkbox listeners keep the two flags in step with the UI.
 * startImport closes this dialog and opens a SnapshotImportProgressPopup with an
 * ImportConfigurationModel holding the file name and both flags. The facade and event bus are only
 * passed on to that progress popup.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Layout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.snapshot.imports.model.ImportConfigurationModel;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.util.ui.AbstractUploadPopup;
import pl.dormezo.mpp.util.ui.exportimport.UploadedFileImporter;

class SnapshotImportPopup extends AbstractUploadPopup implements UploadedFileImporter {

	private static final Logger log = LoggerFactory.getLogger(SnapshotImportPopup.class);
	private static final long serialVersionUID = 3501454165453980311L;

	private final transient SnapshotFacade snapshotFacade;
	private final transient EventBusGlobal eventBusGlobal;
	/**
	 * Starts false, and the autocommit checkbox takes its initial value from this field.
	 */
	private transient boolean autocommit = false;
	// matches the initial state of the config checkbox
	private transient boolean considerConfigFile = true;

	SnapshotImportPopup(final SnapshotFacade snapshotFacade, EventBusGlobal eventBusGlobal) {
		super(Messages.message("snapshot.import.dialog.title"));
		final VerticalLayout content = new VerticalLayout();
		content.addComponent(buildImportConfigurationLayout());
		// Passes this popup, which implements UploadedFileImporter, to the upload setup.
		content.addComponent(initUploadPopup(this, "snapshotImportWindow"));
		setContent(content);
		// The fields are assigned after the content is built. The listeners created above touch
		// only the two flags.
		this.eventBusGlobal = eventBusGlobal;
		this.snapshotFacade = snapshotFacade;
	}

	private Layout buildImportConfigurationLayout() {
		VerticalLayout mainConfigLayout = new VerticalLayout();
		mainConfigLayout.addComponent(autocommitCheckbox());
		mainConfigLayout.addComponent(shouldConsiderConfigCheckbox());
		return mainConfigLayout;
	}

	private CheckBox autocommitCheckbox() {
		CheckBox checkBox = new CheckBox(Messages.message("snapshot.window.import.config.autocommit"));
		checkBox.setValue(autocommit);
		checkBox.setDescription(Messages.message("snapshot.window.import.config.autocommit.description"));
		checkBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean>) event -> autocommit = event.getValue());
		return checkBox;
	}


	private CheckBox shouldConsiderConfigCheckbox() {
		// The common configuration file path is passed in as a message argument to the caption.
		String title = Messages.message("snapshot.window.import.config.considerConfig", SnapshotPath.COMMON_CONFIG.getPath());
		CheckBox checkBox = new CheckBox(title);
		// Set before the listener is added, so no event reaches considerConfigFile. Changing this
		// default needs the same change to that field.
		checkBox.setValue(Boolean.TRUE);
		checkBox.setDescription(Messages.message("snapshot.window.import.config.considerConfig.description"));
		checkBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean>) event -> considerConfigFile = event.getValue());
		return checkBox;
	}

	@Override
	public void startImport(String uploadedFilename) {
		// The flags are read after closing, so they hold the checkbox values at that moment.
		close();
		ImportConfigurationModel model = new ImportConfigurationModel(uploadedFilename, autocommit, considerConfigFile);
		SnapshotImportProgressPopup progressPopup = new SnapshotImportProgressPopup(snapshotFacade, eventBusGlobal,
				model);
		UI.getCurrent().addWindow(progressPopup);
	}

	@Override
	protected String buttonImportMessage() {
		return Messages.message("common.import");
	}

}
