/*
 * A dialog that shows an error message and, when details were given, a read-only text area that a
 * button shows or hides. The body and buttons are built by the initBodyComponent and getButtons
 * overrides, and open() then fills them in, so they must exist before open() is called. With no
 * details the details button stays hidden and the dialog keeps its 220px height.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

/**
 * Okno dialogowe wyświetlające zadaną wiadomość {@link #msgText} i opcjonalnie stacktrace {@link #result}
 */
public class ErrorDialog extends DialogBox {

	private static final long serialVersionUID = -2617148476179900190L;
	/** Pole tekstowe ze stacktrace */
	private TextArea editedValue;
	/** Ewentualna treść stacktrace */
	private String result;
	/** Treść wiadomości */
	private String msgText;
	/** Etykieta okna */
	private Label message;
	/** Przycisk wyświetlenia stacktrace */
	private Button buttonDetails;

	/**
	 * Konstruktor obiektu.
	 *
	 * @param message treść wiadomości
	 * @param details stacktrace
	 */
	ErrorDialog(String message, String details) {
		this.msgText = message;
		this.result = details;
	}

	/**
	 * Konstruktor obiektu.
	 *
	 * @param message treść wiadomości
	 */
	ErrorDialog(String message) {
		this.msgText = message;
	}

	@Override
	public void open() {
		// With no message the dialog is never shown.
		if (msgText == null) {
			return;
		}
		// The label uses HTML content mode, so the message is rendered as HTML.
		message.setValue(msgText);
		if (isDialogWithStacktrace()) {
			setResizable(true);
			buttonDetails.setVisible(true);
			// The value is set before the field is made read-only, because a read-only field
			// rejects setValue.
			editedValue.setValue(result);
			editedValue.setReadOnly(true);
		}
		super.open();
	}

	@Override
	protected Component initBodyComponent() {
		super.setCaption(null);
		setHeight("220px");
		VerticalLayout layout = new VerticalLayout();
		layout.setHeight(100, Sizeable.Unit.PERCENTAGE);
		layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
		message = new Label();
		message.setContentMode(ContentMode.HTML);
		message.setStyleName("v-table-cell-content-boldLabel");
		layout.addComponent(message);
		editedValue = new TextArea();
		editedValue.setVisible(false);
		layout.addComponent(editedValue);
		// Gives the details area most of the free vertical space once it becomes visible.
		layout.setExpandRatio(editedValue, 0.9f);
		return layout;
	}

	@Override
	protected List<Button> getButtons() {
		List<Button> buttons = new ArrayList<>();

		Button buttonClose = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.close"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						close();
					}
				})
				.build();
		buttons.add(buttonClose);

		buttonDetails = UIToolKit.newButton().withFixedWidth()
				.withCaption(Messages.message("errorDialog.showDetials.show")).build();
		buttonDetails.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Each click flips visibility, then picks the "hide" or "show" caption key from
				// the new state and switches the dialog between 420px and 220px.
				editedValue.setVisible(!editedValue.isVisible());
				buttonDetails.setCaption(Messages.message("errorDialog.showDetials."
						+ (editedValue.isVisible() ? "hide" : "show")));
				if (editedValue.isVisible()) {
					setHeight("420px");
					editedValue.setHeight(100, Sizeable.Unit.PERCENTAGE);
					editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
				}else{
					setHeight("220px");
				}
			}
		});
		// Hidden by default; open() shows it only when details exist.
		buttonDetails.setVisible(false);
		buttons.add(buttonDetails);

		return buttons;
	}

	/**
	 * Czy jest stacktrace
	 *
	 * @return true jeżeli JEST stacktrace
	 */
	private boolean isDialogWithStacktrace() {
		return result != null;
	}
}
