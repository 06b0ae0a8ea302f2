/*
 * A modal, fixed-size (370×115 px) window with the id "UploadWindow" and a given caption, used for
 * import.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.Window;

/**
 * Okno importu, dziedziczy po com.vaadin.ui.Window.
 *
 */
public class ImportWindow extends Window{

	private static final long serialVersionUID = 3259337036711795485L;

	public ImportWindow(final String caption) {
		super(caption);
		setId("UploadWindow");
		setModal(true);
		setResizable(false);
		setWidth("370px");
		setHeight("115px");
	}

}
