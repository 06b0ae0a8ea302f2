/*
 * Provides a Vaadin panel with a fixed nested layout. The panel holds a margined full-size layout,
 * which holds a bordered layout; that bordered layout gets an optional header row and then a
 * content layout that expands to fill the remaining height. The caption constructor builds the
 * title and header right after init, so the header sits above any content added later. Components
 * passed to addComponent land in the content layout. Buttons registered with addButton appear in
 * the header only after buildButtons runs.
 */
package pl.dormezo.mpp.ui.component.view;

import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.util.ui.ClipboardUtils;

/**
 * Raw view with border layout.
 */
public class AbstractPanelView extends Panel {
	private static final long serialVersionUID = 1333283199367667723L;

	private VerticalLayout borderedDiv = new VerticalLayout();
	/**
	 * Protected and replaceable by subclasses; initContent recreates it if a subclass has set it
	 * to null.
	 */
	protected VerticalLayout contentDiv = new VerticalLayout();

	/**
	 * Only a pending list: buttons appear in the header when buildButtons copies them into
	 * buttonDiv.
	 */
	private List<Button> buttons = new ArrayList<>();
	private HorizontalLayout headerDiv = new HorizontalLayout();
	private HorizontalLayout titleDiv = new HorizontalLayout();

	private Label titleLabel;

	private CssLayout buttonDiv;

	// CHECKSTYLE:OFF
	private VerticalLayout fullDiv;

	// CHECKSTYLE:ON
	public AbstractPanelView() {
		init();
	}

	public AbstractPanelView(String caption) {
		this();
		// createTitle must run before createHeader, because createHeader adds titleLabel to
		// titleDiv.
		createTitle(caption);
		createHeader();
	}

	public void addButton(Button button) {
		buttons.add(button);
	}

	private void init() {
		setSizeFull();
		setStyleName("main-panel");
		fullDiv = new VerticalLayout();
		fullDiv.setSizeFull();
		fullDiv.setMargin(true);
		borderedDiv.setSizeFull();
		borderedDiv.setMargin(false);
		borderedDiv.setStyleName("main-panel-div");
		fullDiv.addComponent(borderedDiv);
		fullDiv.setExpandRatio(borderedDiv, 1);

		setContent(fullDiv);
	}

	private void initContent() {
		if (contentDiv == null) {
			contentDiv = new VerticalLayout();
		}
		contentDiv.setSizeFull();
		contentDiv.setMargin(true);
		// Runs on every addComponent call, so the header must already exist (caption constructor)
		// for the content to sit below it in borderedDiv.
		borderedDiv.addComponent(contentDiv);
		borderedDiv.setExpandRatio(contentDiv, 1);

	}

	public void addComponent(Component component) {
		initContent();
		contentDiv.addComponent(component);
	}

	protected void createHeader() {
		titleDiv.addComponent(titleLabel);

		headerDiv.addComponent(titleDiv);
		headerDiv.setWidth(100, Sizeable.Unit.PERCENTAGE);
		headerDiv.setStyleName("panel-header");
		borderedDiv.addComponent(headerDiv);
	}

	protected ClipboardButton addCopyToClipboardButton(String textToCopy) {
		// The clipboard button goes into titleDiv, so it appears next to the title and not in the
		// button strip.
		ClipboardButton clipboardButton = ClipboardUtils.addCopyToClipboardButton(titleDiv, textToCopy, true);
		clipboardButton.addStyleName("clipboard-panel-header");
		return clipboardButton;
	}

	public void setContentRatio(Component component, float ratio) {
		// The component must already be a child of contentDiv, for example one added through
		// addComponent.
		contentDiv.setExpandRatio(component, ratio);
	}

	protected void createTitle(String title) {
		titleLabel = new Label(title);
		titleLabel.setStyleName("panel-title");
	}

	protected void removeButtons() {
		// The pending list is cleared only when a button strip exists; before the first non-empty
		// buildButtons, registered buttons are kept.
		if (buttonDiv != null) {
			buttonDiv.removeAllComponents();
			buttons.clear();
		}
	}

	protected void buildButtons() {
		// With no registered buttons, any existing strip is left as it was.
		if (buttons.isEmpty()) {
			return;
		}
		initButtonDiv();

		for (Button button : buttons) {
			buttonDiv.addComponent(button);
		}
	}

	protected void removeAllComponents() {
		contentDiv.removeAllComponents();
	}

	private void initButtonDiv() {
		// The strip is created once and appended to the header after titleDiv; later builds empty
		// it first, so repeated buildButtons calls do not duplicate buttons.
		if (buttonDiv == null) {
			buttonDiv = new CssLayout();
			buttonDiv.setStyleName("panel-buttons");
			headerDiv.addComponent(buttonDiv);
		}
		else {
			buttonDiv.removeAllComponents();
		}
	}

	public String getTitle() {
		// Requires the caption constructor, which is the only place titleLabel is created.
		return titleLabel.getValue();
	}

	public void setTitle(String title) {
		titleLabel.setValue(title);
	}

	public List<Button> getButtons() {
		// Returns the live list, so changes made through it affect the next buildButtons call.
		return buttons;
	}
}
