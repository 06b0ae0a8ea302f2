/*
 * Selection dialog in which the user picks one domain element by clicking a grid row;
 * getSelectedPath then returns that element's path. Clicking the selected row again clears the
 * choice. The accept button, captioned with the common.next message, is enabled only while
 * something is selected.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.ui.Button;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractDomainSelectionWindow;

/**
 * Okno moduł dialogowy, tytuł oraz przekazywane elementy.
 *
 */
public class DomainCopyFromSelectionWindow extends AbstractDomainSelectionWindow {

	private static final long serialVersionUID = -6571965664074825564L;

	private transient Object selectedId;
	private String selectedPath;


	DomainCopyFromSelectionWindow(String title, Collection<DomainReferenceDto> elements) {
		super(title, elements);
	}

	@Override
	protected void initGridContent() {
		grid.addItemClickListener((ItemClickListener<DomainReferenceDto> & Serializable) event -> {
			DomainReferenceDto dto = event.getItem();
			// Ids are compared with equals, so a second click on the same element deselects it.
			if (selectedId != null && selectedId.equals(dto.getId())) {
				selectedId = null;
				selectedPath = null;
			} else {
				selectedId = dto.getId();
				selectedPath = dto.getPath();
			}
			setButtonEnable();
		});

		// The first dialog button starts disabled until a row is clicked.
		getButtons().get(0).setEnabled(false);
	}

	@Override
	protected void initDialogBody(Collection<DomainReferenceDto> elements) {
		super.initDialogBody(elements);
		layout.setExpandRatio(grid, 1);
	}

	private void setButtonEnable() {
		boolean enable = selectedId != null;
		buttonAccept.setEnabled(enable);
	}

	@Override
	protected Button createAcceptButton() {
		Button acceptButton = super.createAcceptButton();
		acceptButton.setCaption(Messages.message("common.next"));
		return acceptButton;
	}

	/**
	 * Null until a row is selected, and null again after it is deselected.
	 */
	String getSelectedPath() {
		return selectedPath;
	}
}
