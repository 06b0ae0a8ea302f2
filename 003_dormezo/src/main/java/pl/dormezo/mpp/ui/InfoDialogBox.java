/*
 * Close-only dialog family built on DialogBox, plus static openInfo helpers that build, fill and
 * open these dialogs on the current UI. The DialogBox constructor runs configureDialogBox,
 * initBodyComponent and getButtons before any subclass constructor body. So the sizes, the message
 * label, the body layout and the close button all exist when openInfo sets the caption and
 * content. Message boxes register themselves as close listeners and report to an optional handler
 * whenever the window closes.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.util.ui.BinderUtils;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Base dialog box class. Use as: - Information dialog box - Error dialog box with title and message -
 * Error dialog box with title and error details - Dialog box with form and validation handling -
 * Dialog confirm action for Remove information - Other dialog boxes
 */
public abstract class InfoDialogBox extends DialogBox {

  private static final long serialVersionUID = 1606318186024797202L;

  protected InfoDialogBox() {
    // empty constructor
  }

  /**
   * Close dialog box
   */
  public static class CloseDialogBox extends InfoDialogBox {

    private static final long serialVersionUID = 1L;
    protected Button buttonClose;

    /**
     * The close button is created once and reused, so a later call such as the one in openInfo
     * returns the same button that is on screen; only the list is new each time.
     */
    @Override
    protected List<Button> getButtons() {
      List<Button> buttons = new ArrayList<>();
      if (buttonClose == null) {
        buttonClose = RedesignedComponentsFactory
            .mppButton(Messages.message("common.close"));
        // A click runs accept, which does nothing in this class, so a subclass must override
        // accept for the button to close the window.
        buttonClose.addClickListener((Button.ClickListener & Serializable) event -> accept());
      }
      buttons.add(buttonClose);
      return buttons;
    }

    public void accept() {
      // by default do not perform any additional action!
    }

    public void cancel() {
      close();
    }
  }

  @SuppressWarnings("squid:S2065")
  static class MeessageBox extends CloseDialogBox implements Window.CloseListener {

    private static final long serialVersionUID = 1L;
    private Label messageLabel;
    /**
     * Transient, so after serialization it is null and windowClose skips the callback.
     */
    private transient InfoBoxResultHandler handler;

    MeessageBox(InfoBoxResultHandler handler) {
      addCloseListener(this);
      this.handler = handler;
    }

    @Override
    protected Component initBodyComponent() {
      messageLabel = new Label("<h3></h3>", ContentMode.HTML);
      return messageLabel;
    }

    @Override
    protected void configureDialogBox() {
      // Keeps the DialogBox defaults of modality, fixed size and placeholder caption, then shrinks
      // the window to 400×200.
      super.configureDialogBox();
      setWidth("400px");
      setHeight("200px");
    }

    @Override
    public void accept() {
      close();
    }

    /**
     * Fires on every close, including the one from the close button, so the handler runs once each
     * time the dialog closes.
     */
    @Override
    public void windowClose(CloseEvent e) {
      if (handler != null) {
        handler.handleResult();
      }
    }
  }

  static class CustomMeessageBox extends MeessageBox implements Window.CloseListener {

    private static final long serialVersionUID = 1L;
    private VerticalLayout layout;

    CustomMeessageBox(InfoBoxResultHandler handler) {
      super(handler);
    }

    @Override
    protected void configureDialogBox() {
      super.configureDialogBox();
      setWidth("700px");
      setHeight("400px");
    }

    @Override
    protected Component initBodyComponent() {
      // The panel and the layout both fill the window, and the openInfo helpers add the body to
      // this layout.
      Panel panel = new Panel();
      layout = new VerticalLayout();
      layout.setSizeFull();
      panel.setContent(layout);
      panel.setSizeFull();
      return panel;
    }

  }


  public interface InfoBoxResultHandler {

    /**
     * handle info dialog result
     */
    void handleResult();
  }

  public static void openInfo(String caption, String message, InfoBoxResultHandler handler) {
    CloseDialogBox.MeessageBox dialog = new MeessageBox(handler);
    dialog.setCaption(caption);
    dialog.messageLabel.setValue("<h3>" + message + "</h3>");
    dialog.open();
  }

  public static void openInfo(String caption, Component body, InfoBoxResultHandler handler) {
    CloseDialogBox.CustomMeessageBox dialog = new CustomMeessageBox(handler);
    dialog.setCaption(caption);
    dialog.layout.addComponent(body);
    dialog.open();
  }

  public static void openInfo(String caption, Component body, InfoBoxResultHandler handler, boolean resizable) {
    CloseDialogBox.CustomMeessageBox dialog = new CustomMeessageBox(handler);
    dialog.setCaption(caption);
    dialog.setResizable(resizable);
    dialog.layout.addComponent(body);
    dialog.open();
  }

  /**
   * The width set here replaces the 700px default while the height stays 400px; for example, width
   * 50 with PERCENTAGE gives a half-width window 400px high. No handler is passed, so closing
   * triggers no callback.
   */
  public static void openInfo(String caption, Component body, float width, Sizeable.Unit unit) {
    CloseDialogBox.CustomMeessageBox dialog = new CustomMeessageBox(null);
    dialog.setCaption(caption);
    dialog.setResizable(true);
    dialog.layout.addComponent(body);
    dialog.setWidth(width, unit);
    dialog.open();
  }

  public static void openInfo(String caption, Component body, float width, float height, Sizeable.Unit unit) {
    CloseDialogBox.CustomMeessageBox dialog = new CustomMeessageBox(null);
    dialog.setCaption(caption);
    dialog.setResizable(true);
    dialog.layout.addComponent(body);
    dialog.setWidth(width, unit);
    dialog.setHeight(height, unit);
    dialog.open();
  }

  public static void openInfo(String caption, Component body, String btnCaption, float heightInPixels,
      InfoBoxResultHandler handler) {
    CloseDialogBox.CustomMeessageBox dialog = new CustomMeessageBox(handler);
    dialog.setCaption(caption);
    dialog.setResizable(true);
    dialog.layout.addComponent(body);
    dialog.setHeight(heightInPixels, Sizeable.Unit.PIXELS);
    // Index 0 is the only button getButtons returns, and it is the same close button shown in the
    // dialog, so its caption changes in place.
    dialog.getButtons().get(0).setCaption(btnCaption);
    dialog.open();
  }

  @Override
  protected void setValidationVisible(boolean visible, BeanFieldGroup<?> binder) {
    BinderUtils.setValidationVisible(visible, binder);
  }

  @Override
  protected void showValidationErrorNotification() {
    BinderUtils.showValidationErrorNotification();
  }
}
