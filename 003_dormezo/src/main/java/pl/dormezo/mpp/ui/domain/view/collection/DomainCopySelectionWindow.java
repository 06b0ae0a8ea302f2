/*
 * A selection dialog for copying a domain element. The user picks one source row in the grid and
 * types a new code and name. Every grid click and every edit of either field runs setButtonEnable,
 * which enables the first dialog button only when all the inputs pass. The same method copies the
 * code and name into the shared newElementParameters, so that object collects the chosen path,
 * code and name for the caller.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.ui.Messages;

public class DomainCopySelectionWindow extends AbstractDomainSelectionWindow {

	private static final long serialVersionUID = -6571965664074825564L;
	/**
	 * Id of the currently chosen row, or null when nothing is chosen; a second click on the same
	 * row clears it.
	 */
	private transient Object selectedId;

	private TextField newCode;
	private TextField newName;
	private transient DomainReferenceDto newElementParameters;
	/**
	 * Codes that are already taken; a new code found in this list blocks the copy.
	 */
	private List<String> existingElements;

	DomainCopySelectionWindow(String title, Collection<DomainReferenceDto> elements,
			DomainReferenceDto newElementParameters, List<String> existingElements) {
		super(title, elements);

		this.newElementParameters = newElementParameters;
		this.existingElements = existingElements;
	}

	@Override
	protected void initGridContent() {

		// clicking the selected row again deselects it
		grid.addItemClickListener((ItemClickListener<DomainReferenceDto> & Serializable) event -> {
			DomainReferenceDto dto = event.getItem();
			if (selectedId != null && selectedId.equals(dto.getId())) {
				selectedId = null;
				// The chosen path is mirrored into newElementParameters, so deselecting also
				// clears the path.
				newElementParameters.setPath(null);
			} else {
				selectedId = dto.getId();
				newElementParameters.setPath(dto.getPath());
			}

			setButtonEnable();
		});
		// The button stays off until a row, a code and a name are all present and valid.
		getButtons().get(0).setEnabled(false);
	}

	@Override
	protected void initDialogBody(Collection<DomainReferenceDto> elements) {
		super.initDialogBody(elements);

		layout.addComponent(new Label(Messages.message("domain.view.collection.copyElement.section.title")));

		layout.addComponent(newCodeNameComponent());

		// The grid takes all the height left over after the label and the code/name row.
		layout.setExpandRatio(grid, 1);
	}

	private Component newCodeNameComponent() {
		HorizontalLayout codeLayout = new HorizontalLayout();
		codeLayout.setSpacing(true);

		Label label = new Label(Messages.message("domain.view.collection.code"));
		codeLayout.addComponent(label);
		codeLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
		newCode = new TextField();
		newCode.setWidth(100, Sizeable.Unit.PIXELS);
		newCode.addValueChangeListener(new Property.ValueChangeListener() {

			private static final long serialVersionUID = -4460005288033696030L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {

				// Each failing check replaces the previous component error, so when several checks
				// fail, the message from the last one is shown.
				boolean error = false;

				if (existingElements.contains(event.getProperty().getValue())) {
					newCode.setComponentError(
							new UserError(Messages.message("domain.view.collection.copyElement.code.error")));
					error = true;
				}

				if (DomainElementValidator.isInvalidCode((String) event.getProperty().getValue())) {
					newCode.setComponentError(new UserError(DomainElementValidator.getIncorrectCodeMsg()));
					error = true;
				}
				if (DomainElementValidator.isEmptyCode((String) event.getProperty().getValue())) {
					newCode.setComponentError(new UserError(DomainElementValidator
							.getEmptyCodeMsg(pl.dormezo.mpp.utils.Messages.message("domainElement.code"))));
					error = true;
				}

				// The error is cleared only when every check passed, so a corrected value removes
				// the old marker.
				if (!error)
					newCode.setComponentError(null);

				setButtonEnable();
			}
		});
		codeLayout.addComponent(newCode);

		label = new Label(Messages.message("domain.view.collection.name"));
		codeLayout.addComponent(label);
		codeLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
		newName = new TextField();
		newName.setWidth(200, Sizeable.Unit.PIXELS);
		newName.addValueChangeListener(new Property.ValueChangeListener() {

			private static final long serialVersionUID = -2914700230601579445L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				setButtonEnable();
			}
		});
		codeLayout.addComponent(newName);
		return codeLayout;
	}

	private void setButtonEnable() {
		// All of these must hold: a row is chosen, code and name are non-blank, the code is not
		// taken and the code passes the validator; if any one fails, the button is disabled.
		boolean enable = selectedId != null && StringUtils.isNoneBlank(newCode.getValue())
				&& StringUtils.isNoneBlank(newName.getValue())
				&& !existingElements.contains(newCode.getValue()) && !DomainElementValidator.isInvalidCode(newCode.getValue());
		getButtons().get(0).setEnabled(enable);

		// Code and name are written only when the inputs are valid, so newElementParameters never
		// gets a rejected code. After a deselection it keeps the last accepted code and name while
		// its path is null.
		if (enable) {
			newElementParameters.setCode(newCode.getValue());
			newElementParameters.setName(newName.getValue());
		}
	}

}
