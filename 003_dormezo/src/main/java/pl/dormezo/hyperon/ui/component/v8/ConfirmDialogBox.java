/*
 * Modal confirmation dialogs that report a yes or no answer through a callback. The static
 * openConfirm methods build a CustomMessageBoxConfirm, put the caller's body into its inner layout
 * and open it. The inner classes stack up behaviour. AcceptCancelConfirmDialogBox supplies accept
 * and cancel buttons. MessageBoxConfirm records whether accept happened and reports it when the
 * window closes. CustomMessageBoxConfirm wraps the body in a panel and can require a valid Binder
 * before it accepts.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.data.Binder;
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

public class ConfirmDialogBox extends AbstractDialogBox {

    @FunctionalInterface
    public interface MessageBoxResultHandler {
        void handleResult(boolean result);
    }

    public static void openConfirm(String caption, Component body, Binder<?> binderForValidatedElement, MessageBoxResultHandler handler) {
        CustomMessageBoxConfirm dialog = new CustomMessageBoxConfirm(handler);
        dialog.setCaption(caption);
        // A null binder means accept is never blocked by validation.
        dialog.setRequired(binderForValidatedElement);
        // The layout already exists here, because initBodyComponent ran during construction.
        dialog.layout.addComponent(body);
        dialog.open();
    }
    
    public static void openConfirm(String caption, Component body, int width, int height, MessageBoxResultHandler handler) {
        CustomMessageBoxConfirm dialog = new CustomMessageBoxConfirm(handler);
        // Explicit pixel sizes replace the 700 by 400 default that was set in configureDialogBox.
        dialog.resize(width,height);
        dialog.setResizable(true);
        dialog.setCaption(caption);

        dialog.layout.addComponent(body);
        dialog.open();
    }

    ConfirmDialogBox(){}

    static class AcceptCancelConfirmDialogBox extends ConfirmDialogBox {
        private static final long serialVersionUID = 1L;

        protected Button buttonAccept;
        protected Button buttonCancel;
		private List<Button> buttons;

		@Override
		protected List<Button> getButtons(){
			// Built once and cached, so that buttonAccept and buttonCancel always refer to the
			// buttons that were placed in the bar.
			if(buttons == null){
				buttons = new ArrayList<>();
				buttonAccept = createAcceptButton();
				buttonCancel = createCancelButton();

				buttons.add(buttonAccept);
				buttons.add(buttonCancel);
			}

			return buttons;
		}

		protected Button createAcceptButton() {
			Button button = RedesignedComponentsFactory.mppButton(Messages.message("common.accept"));
			button.addStyleName("select-action");
			// The intersection cast makes the lambda serializable, so the listener can be stored
			// with a serialized session.
			button.addClickListener((Button.ClickListener & Serializable) event -> {accept();});

			return button;
		}

		protected Button createCancelButton() {
			Button button = RedesignedComponentsFactory.mppButton(Messages.message("common.cancel"));
			button.addStyleName("cancel-action");
			button.addClickListener((Button.ClickListener & Serializable) event -> {cancel();});

			return button;
		}		

		/**
		 * Does nothing here, so the accept button is inert unless a subclass overrides this.
		 */
		public void accept() {
        }
        
		public void cancel() {
            close();
        }

	}

    /**
     * Listens to its own close event. Accept sets the result to true and then closes, which makes
     * windowClose pass true to the handler. Cancel or any other close passes false.
     */
    static class MessageBoxConfirm extends AcceptCancelConfirmDialogBox implements CloseListener {
        private static final long serialVersionUID = 1L;

        private Label messageLabel;

        /**
         * Not serialized, so after deserialization it is null and windowClose skips the callback.
         */
        private transient MessageBoxResultHandler handler;
        private boolean result = false;

        /*package*/ MessageBoxConfirm(MessageBoxResultHandler handler) {
            this.addCloseListener(this);
            this.handler = handler;
        }

        @Override
        protected Component initBodyComponent() {
            // Empty heading placeholder that the custom subclass replaces with its own body.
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
            result = true;
            this.close();
        }

        @Override
        public void windowClose(CloseEvent e) {
            if (handler != null) {
                handler.handleResult(result);
            }
        }

    }

    /**
     * Replaces the label body with a panel around a vertical layout where callers add content. Its
     * layout and panel fields are assigned inside initBodyComponent during the superclass
     * constructor. They must keep having no initializer, or that initializer would reset them to
     * null afterwards.
     */
    static class CustomMessageBoxConfirm extends MessageBoxConfirm implements CloseListener {
		private static final long serialVersionUID = 1L;

		private VerticalLayout layout;
    	private Panel panel;
        private Binder<?> required; 


		/*package*/ CustomMessageBoxConfirm(MessageBoxResultHandler handler) {
			super(handler);
		}
		
		@Override
		public void accept() {
			// If the binder reports invalid input, the dialog stays open and no result is sent.
			if (required == null || required.isValid()) {
				super.accept();
			}
		}

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();
            // Runs after the parent sizes, so 700 by 400 pixels wins over 400 by 200.
            this.setWidth("700px");
            this.setHeight("400px");
        }

        @Override
        protected Component initBodyComponent() {
        	panel = new Panel();
        	panel.setSizeFull();
        	
            layout = new VerticalLayout();
            layout.setSizeFull();
            panel.setContent(layout);
            return panel;
        }
      
        public void resize(int width, int height){
            this.setWidth(width, Unit.PIXELS);
            this.setHeight(height, Unit.PIXELS);
            // Makes the panel's content fill the panel again after the window has been resized.
            panel.getContent().setSizeFull();
        }

		public void setRequired(Binder<?> required) {
			this.required = required;
		}
		
        public void addComponent(Component component){
        	this.layout.addComponent(component);
        }

    }
}
