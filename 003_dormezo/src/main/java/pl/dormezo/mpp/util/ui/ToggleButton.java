package pl.dormezo.mpp.util.ui;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;

/**
 * Button with toggle state
 *
 */
public class ToggleButton extends Button {

	private static final long serialVersionUID = -3273716329259666388L;

	/**
	 * Toggle state
	 */
	private boolean toggled;

	/**
	 * Button click listener
	 */
	private transient OnClickListener onClickListener;

	/**
	 * Button, which stores its state
	 *
	 * @param icon image
	 * @param caption button text
	 */
	public ToggleButton(final ThemeResource icon, final String caption) {
		// The caption is rendered as HTML, not as plain text.
		setHtmlContentAllowed(true);
		setCaption(caption);
		setIcon(icon);
		init();
		setStyleName("togglebutton");
	}

	/**
	 * Add click listener
	 */
	private void init() {
		// A click never flips the toggled state itself. The listener has to call setToggled if the
		// state should change.
		addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = -5363385329303661547L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				if (onClickListener != null) {
					onClickListener.buttonClicked(ToggleButton.this);
				}
			}
		});
	}

	/**
	 * Set toggled state of this button
	 *
	 * @param toggled true, if the button is toggled, false otherwise
	 */
	public void setToggled(boolean toggled) {
		// The field and the "togglebutton-on" style are set together here so that they always
		// match.
		this.toggled = toggled;
		if (toggled) {
			addStyleName("togglebutton-on");
		} else {
			removeStyleName("togglebutton-on");
		}
	}

	/**
	 * Check if this button is in toggled state
	 *
	 * @return true, if this button is toggled, false otherwise
	 */
	public boolean isToggled() {
		return toggled;
	}

	/**
	 * @param onClickListener the onClickListener to set
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		// The field is transient, so it is null after serialization. Clicks then do nothing until
		// a listener is set again.
		this.onClickListener = onClickListener;
	}

	/**
	 * Basic button click listener
	 */
	public interface OnClickListener {

		/**
		 * Handle button click
		 *
		 * @param button button clicked
		 */
		public void buttonClicked(ToggleButton button);
	}
}
