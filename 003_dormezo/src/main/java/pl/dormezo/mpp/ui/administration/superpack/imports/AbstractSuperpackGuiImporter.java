/*
 * Extends the superpack importer so that the node tree it builds is the GUI-aware GuiPackNodes.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import pl.dormezo.mpp.superpack.imports.AbstractSuperpackImporter;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;

/**
 * Abstract class for GUI superpack imports.
 *
 */
public abstract class AbstractSuperpackGuiImporter extends AbstractSuperpackImporter {
	public AbstractSuperpackGuiImporter(SuperpackFile superpackFile, GuiServiceProvider guiServiceProvider) {
		super(superpackFile, guiServiceProvider);
	}

	protected PackNodes createPackNodes() {
		// The cast holds because the constructor accepts only a GuiServiceProvider; both listeners
		// come from subclass hooks, and the uploaded filename is passed through.
		return new GuiPackNodes(initProgressListener(), initDetailProgressListener(), (GuiServiceProvider) this.guiServiceProvider, this.superpackFile.getUploadedFilename());
	}
}
