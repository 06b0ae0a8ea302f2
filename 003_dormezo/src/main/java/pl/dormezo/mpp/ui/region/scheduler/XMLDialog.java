/*
 * Resizable dialog that shows a given text, locked against editing, in a text area that fills the
 * body, with a single Close button.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class XMLDialog extends DialogBox {

	private static final long serialVersionUID = -2617148476179900190L;
	private TextArea editedValue;
	private String result;

	public XMLDialog(String result) {
		this.result = result;
	}

	@Override
	public void open() {
		// A null text means the dialog never opens. Otherwise the text area, which
		// initBodyComponent must already have created, is filled and set read-only before the
		// dialog is shown.
		if (result == null) {
			return;
		}
		this.editedValue.setValue(result);
		this.editedValue.setReadOnly(true);
		super.open();
	}


	@Override
	protected Component initBodyComponent() {
		this.setCaption(Messages.message("xmlDialog.title"));
		this.setResizable(true);
		VerticalLayout layout = new VerticalLayout();
		layout.setHeight(100, Unit.PERCENTAGE);
		layout.setWidth(100, Unit.PERCENTAGE);
		editedValue = new TextArea();
		editedValue.setHeight(100, Unit.PERCENTAGE);
		editedValue.setWidth(100, Unit.PERCENTAGE);
		layout.addComponent(editedValue);
		layout.setExpandRatio(editedValue, 0.9f);
		return layout;
	}

	@Override
	protected List<Button> getButtons() {
		// Builds a new list holding the one Close button on each call; that button just closes
		// this dialog.
		List<Button> buttons = new ArrayList<Button>();
		Button buttonClose = UIToolKit
				.newButton()
				.withDefaultWidth()
				.withCaption(Messages.message("common.close"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						XMLDialog.this.close();
					}
				})
				.build();
		buttons.add(buttonClose);
		return buttons;
	}

}
