/*
 * A multi-select dialog for adding references to domain elements. accept only confirms the choice
 * when the selection passes two checks. No selected code may already be among the node's child
 * codes, and no code may be selected twice. Otherwise the dialog stays open and lists the
 * offending codes in an HTML error label.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.ui.Grid;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;

public class DomainReferenceSelectionWindow extends AbstractDomainSelectionWindow {

	private static final long serialVersionUID = -4621758547370883260L;

	/**
	 * Codes already present under the target node; a selected element with one of these codes is
	 * rejected.
	 */
	private Set<String> codesOfChildren;
	private transient Set<DomainReferenceDto> elements;

	private Label errorMessage;

	DomainReferenceSelectionWindow(String title, Set<DomainReferenceDto> elements, Set<String> codesOfChildren) {
		super(title, elements);
		grid.setSelectionMode(Grid.SelectionMode.MULTI);

		this.codesOfChildren = codesOfChildren;
		this.elements = elements;
	}

	@Override
	protected void initDialogBody(Collection<DomainReferenceDto> elements) {
		super.initDialogBody(elements);

		errorMessage = new Label("", ContentMode.HTML);
		errorMessage.setStyleName("invalidValue");
		layout.addComponent(errorMessage);
		layout.setExpandRatio(grid, 1);

	}

	public List<Integer> getSelected() {
		return grid.getSelectedItems().stream().map(AbstractCommonDto::getId).collect(Collectors.toList());
	}

	@Override
	public void accept() {

		List<String> errorCodes = new ArrayList<>();

		List<Integer> selectedIds = getSelected();

		// Tree conflicts are reported as "code-path" so that elements sharing a code can be told
		// apart.
		for (DomainReferenceDto element : elements) {
			if (selectedIds.contains(element.getId()) && codesOfChildren.contains(element.getCode())) {
				addError(errorCodes, element);
			}
		}

		List<String> selfDuplicated = new ArrayList<>();
		Set<String> selectedCodes = new HashSet<>();

		// Each repeat after a code's first selection is recorded: selecting three elements with
		// code A gives selfDuplicated ["A", "A"], shown as "A;A".
		for (DomainReferenceDto element : elements) {
			if (selectedIds.contains(element.getId()) && selectedCodes.contains(element.getCode()))
				selfDuplicated.add(element.getCode());
			if (selectedIds.contains(element.getId()))
				selectedCodes.add(element.getCode());
		}

		if (errorCodes.isEmpty() && selfDuplicated.isEmpty()) {
			super.accept();
		} else {

			StringBuilder message = new StringBuilder();
			addMessage(message, "domain.view.collection.reference.treeDuplication", errorCodes);
			addMessage(message, "domain.view.collection.reference.selectionDuplication", selfDuplicated);
			errorMessage.setValue(message.toString());
		}
	}

	/**
	 * Skips empty groups and puts a "<br>" between groups, so the label shows one line per kind of
	 * conflict. Codes are joined with ";".
	 */
	private void addMessage(StringBuilder message, String key, List<String> errorCodes) {

		if (errorCodes.isEmpty())
			return;

		if (message.length() > 0)
			message.append("<br>");

		message.append(Messages.message(key, StringUtils.join(errorCodes, ";")));
	}

	private void addError(List<String> errorCodes, DomainReferenceDto element) {
		StringBuilder error = new StringBuilder();
		error.append(element.getCode());
		error.append("-");
		error.append(element.getPath());
		errorCodes.add(error.toString());
	}

}
