/*
 * Modal information dialogs with a single close button and an optional callback after closing. The
 * static openInfo methods build a CustomMessageBox, put the caller's body into its inner layout
 * and open it, optionally resizable or at an explicit size. CloseDialogBox supplies the close
 * button. MessageBox closes on that button and calls the handler whenever the window closes.
 * CustomMessageBox wraps the body in a panel of 700 by 400 pixels.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class InfoDialogBox extends AbstractDialogBox {
    private static final long serialVersionUID = 1606318186024797202L;

    @FunctionalInterface
    public interface InfoBoxResultHandler {
        /**
         * Called with no arguments once the dialog has closed, however it was closed.
         */
        void handleResult();
    }

    public static void openInfo(String caption, Component body, InfoBoxResultHandler handler, boolean resize) {
        CustomMessageBox dialog = new CustomMessageBox(handler);
        dialog.setCaption(caption);
        dialog.setResizable(resize);

        // The body is stretched to fill the inner layout, which itself fills the panel.
        body.setSizeFull();
        dialog.layout.addComponent(body);
        dialog.open();
    }

    public static void openInfo(String caption, Component body) {
        // A null handler means nothing is called on close.
        CustomMessageBox dialog = new CustomMessageBox(null);
        dialog.setCaption(caption);
        dialog.layout.addComponent(body);
        dialog.open();
    }
    
    public static void openInfo(String caption, Component body, float width, float height, Unit unit) {
        CustomMessageBox dialog = new CustomMessageBox(null);
        dialog.setCaption(caption);
        dialog.setResizable(true);
        dialog.layout.addComponent(body);
        // Set after construction, so these sizes override the 700 by 400 default, for example 80
        // percent by 60 percent.
        dialog.setWidth(width, unit);
        dialog.setHeight(height, unit);
        dialog.open();
    }

    protected InfoDialogBox(){
    	
    }

    static class CloseDialogBox extends InfoDialogBox {
        private static final long serialVersionUID = 1L;

        protected Button buttonClose;
    
	
		@Override
		protected List<Button> getButtons() {
            // A new list is built on each call, but the close button is created only once and then
            // reused.
            List<Button> buttons = new ArrayList<>();
            if (buttonClose == null) {
            	buttonClose = RedesignedComponentsFactory.mppButton(Messages.message("common.close"));
            	buttonClose.addClickListener((Button.ClickListener & Serializable) event -> {accept();});
            }
            buttons.add(buttonClose);
            return buttons;
        }

        /**
         * Does nothing here, so the close button is inert unless a subclass overrides this.
         */
        public void accept() {
        }
        
		public void cancel() {
            close();
        }

	}

    static class MessageBox extends CloseDialogBox implements CloseListener {
        private static final long serialVersionUID = 1L;

        private Label messageLabel;
        /**
         * Not serialized, so after deserialization no callback runs.
         */
        private transient InfoBoxResultHandler handler;

        /*package*/ MessageBox(InfoBoxResultHandler handler) {
            this.addCloseListener(this);
            this.handler = handler;
        }

        @Override
        protected Component initBodyComponent() {
            // Placeholder heading that CustomMessageBox replaces with its panel body.
            messageLabel = new Label("<h3></h3>", ContentMode.HTML);
            return messageLabel;
        }

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();
            this.setWidth("400px");
            this.setHeight("200px");
        }

        @Override
        public void accept() {
            // Closing fires windowClose below, which is the only place the handler is called.
            this.close();
        }

        @Override
        public void windowClose(CloseEvent e) {
            if (handler != null) {
                handler.handleResult();
            }
        }

    }

    /**
     * The layout field is set inside initBodyComponent during the superclass constructor, so it
     * must have no initializer of its own.
     */
    static class CustomMessageBox extends MessageBox implements CloseListener {
		private static final long serialVersionUID = 1L;

        private VerticalLayout layout;

		/*package*/ CustomMessageBox(InfoBoxResultHandler handler) {
			super(handler);
		}

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();
            this.setWidth("700px");
            this.setHeight("400px");
        }

        @Override
        protected Component initBodyComponent() {
        	Panel panel = new Panel();
       
            layout = new VerticalLayout();
            layout.setSizeFull();
            panel.setContent(layout);
            panel.setSizeFull();
            return panel;
        }
    }
}
