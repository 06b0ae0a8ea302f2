package pl.dormezo.mpp.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.ui.AbstractField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.util.ui.BinderUtils;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Base dialog box class. Use as: - Information dialog box - Error dialog box with
 * title and message - Error dialog box with title and error details - Dialog box with
 * form and validation handling - Dialog confirm action for Remove information - Other
 * dialog boxes
 */
public class DialogBox extends Window {

  private static final long serialVersionUID = 1L;
  private static final String COMMON_CANCEL = "common.cancel";
  private VerticalLayout mainContainer;
  private HorizontalLayout buttonsContainer;

  /**
   * Constructor - default constructor
   */
  public DialogBox() {
    // Both calls run from this constructor, before any subclass field initializers. Subclass
    // fields set in these hooks must be declared without initializers.
    configureDialogBox();
    initComponents();
  }

  /**
   * Configure dialog box after its creation. Should set width, height, title and
   * modal.
   */
  protected void configureDialogBox() {
    setCaption("...");
    setModal(true);
    setResizable(false);
    setWidth("500px");
    setHeight("420px");
  }

  /**
   * Function initialise all components of dialog box such as main container, header and
   * button components.
   */
  private void initComponents() {
    mainContainer = new VerticalLayout();
    mainContainer.setSizeFull();
    mainContainer.setMargin(true);
    mainContainer.setSpacing(true);

    final Component headerComponent = initHeaderComponent();
    if (headerComponent != null) {
      mainContainer.addComponent(headerComponent);
    }

    Component bodyComponent = initBodyComponent();
    // A null body falls back to an empty layout, so the expand ratio always has a target.
    if (bodyComponent == null) {
      bodyComponent = initSimpleBodyComponent();
    }
    mainContainer.addComponent(bodyComponent);
    // The body takes all spare height, while the header and buttons keep their natural size.
    mainContainer.setExpandRatio(bodyComponent, 1.0f);

    final Component buttonsComponent = initButtonsComponent();
    if (buttonsComponent != null) {
      mainContainer.addComponent(buttonsComponent);
    }
    setContent(mainContainer);
  }

  /**
   * Override this method to set own header component
   *
   * @return header component
   */
  protected Component initHeaderComponent() {
    return null;
  }

  /**
   * Override this method to set own body component
   *
   * @return body component
   */
  protected Component initBodyComponent() {
    return null;
  }

  private Component initSimpleBodyComponent() {
    return new VerticalLayout();
  }

  /**
   * this method generate component with buttons
   *
   * @return buttons component
   */
  protected Component initButtonsComponent() {
    buttonsContainer = new HorizontalLayout();
    buttonsContainer.setSpacing(true);
    buttonsContainer.setWidth(100, Sizeable.Unit.PERCENTAGE);

    // add buttons
    List<Button> buttons = getButtons();
    for (Button b : buttons) {
      // Buttons are matched by their localized caption: Cancel goes first and is aligned left, and
      // all other buttons go right. A caption changed later does not move a button.
      if (Messages.message(COMMON_CANCEL).equals(b.getCaption())) {
        buttonsContainer.addComponent(b);
        buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_LEFT);
      }
    }
    for (Button b : buttons) {
      if (!Messages.message(COMMON_CANCEL).equals(b.getCaption())) {
        buttonsContainer.addComponent(b);
        buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_RIGHT);
      }
    }

    return buttonsContainer;
  }

  /**
   * override this method to add own buttons to dialog box
   *
   * @return list of buttons to add
   */
  protected List<Button> getButtons() {
    return Collections.emptyList();
  }

  /**
   * This method allow add any extra button to dialog box
   *
   * @param extraButton component to add
   */
  protected void addButton(Button extraButton) {
    // This does nothing if an override of initButtonsComponent never created the container.
    if (buttonsContainer != null) {
      buttonsContainer.addComponent(extraButton);
      buttonsContainer.setComponentAlignment(extraButton, Alignment.MIDDLE_RIGHT);
    }
  }

  /**
   * helper function to add this dialog to current UI as a new Window
   */
  public void open() {
    openDialog(this);
  }

  /**
   * Add dialog component to current UI
   *
   * @param dialog dialog to open
   */
  public static void openDialog(DialogBox dialog) {
    // This needs a current UI on the calling thread.
    UI.getCurrent().addWindow(dialog);
  }

  /**
   * This dialog is next dialog implementation builded on dialog base class. It
   * determine numbers and style of buttons. This dialog has two buttons: Accept - call
   * {@link  #accept()} method Cancel - call {@link  #cancel()}) method. It is used as
   * form dialog box parent class.
   */
  public static class AcceptCancelDialogBox extends DialogBox {

    private static final long serialVersionUID = 1L;
    /**
     * accept button component
     */
    protected Button buttonAccept;
    /**
     * cancel button component
     */
    protected Button buttonCancel;
    /**
     * There is no initializer, on purpose: the list is built by getButtons during the DialogBox
     * constructor, and an initializer would reset it afterwards.
     */
    private List<Button> buttons;

    @Override
    protected List<Button> getButtons() {
      // The list is created once, so later calls return the same buttons. Callers rely on index 0
      // being Accept and index 1 being Cancel.
      if (buttons == null) {
        buttons = new ArrayList<>();
        buttonAccept = createAcceptButton();
        buttonCancel = createCancelButton();
        buttons.add(buttonAccept);
        buttons.add(buttonCancel);
      }
      return buttons;
    }

    /**
     * Create accept button. Button click call {@link AcceptCancelDialogBox#accept()}
     *
     * @return accept button
     */
    protected Button createAcceptButton() {
      Button button = RedesignedComponentsFactory
          .mppButton(Messages.message("common.accept"));
      button.addStyleName("select-action");
      // The intersection cast makes the listener serializable along with the window.
      button.addClickListener((Button.ClickListener & Serializable) event -> accept());
      return button;
    }

    private Button createCancelButton() {
      Button button = RedesignedComponentsFactory
          .mppButton(Messages.message(COMMON_CANCEL));
      button.addStyleName("cancel-action");
      button.addClickListener((Button.ClickListener & Serializable) event -> cancel());
      return button;
    }

    public void accept() {
      // by default do not perform any additional action!
    }

    /**
     * Cancel action perofrm closing dialog {@link AcceptCancelDialogBox#cancel()}.
     */
    public void cancel() {
      close();
    }
  }

  static class MeessageBox extends AcceptCancelDialogBox
      implements Window.CloseListener {

    private static final long serialVersionUID = 1L;
    /**
     * This is set by initBodyComponent during the superclass constructor, so it must stay without
     * an initializer.
     */
    private Label messageLabel;
    private transient MessageBoxResultHandler handler;
    /**
     * The result becomes true only through accept. Cancel, or any other close, reports false.
     */
    private boolean result = false;

    MeessageBox(MessageBoxResultHandler handler) {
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
      super.configureDialogBox();
      setWidth("400px");
      setHeight("200px");
    }

    @Override
    public void accept() {
      result = true;
      close();
    }

    @Override
    public void windowClose(CloseEvent e) {
      // This runs on every close, whatever the reason. A null handler is allowed.
      if (handler != null) {
        handler.handleResult(result);
      }
    }
  }

  public static class CustomMeessageBox extends MeessageBox implements CloseListener {

    private static final long serialVersionUID = 1L;
    private VerticalLayout layout;
    private Panel panel;
    private AbstractField<?> required;

    public CustomMeessageBox(MessageBoxResultHandler handler) {
      super(handler);
    }

    @Override
    public void accept() {
      // With no required field, accept always closes. Otherwise the field's validation messages
      // are shown, and the dialog closes only if the field is valid.
      boolean ok = required == null;
      if (required != null) {
        required.setValidationVisible(true);
        ok = required.isValid();
      }
      if (ok) {
        super.accept();
      }
    }

    @Override
    protected void configureDialogBox() {
      super.configureDialogBox();
      setWidth("700px");
      setHeight("400px");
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

    public void resize(int width, int height) {
      setWidth(width, Sizeable.Unit.PIXELS);
      setHeight(height, Sizeable.Unit.PIXELS);
      // Undefined content size lets the layout grow beyond the panel instead of being squeezed to
      // fit.
      panel.getContent().setSizeUndefined();
    }

    public void setRequired(AbstractField<?> required) {
      this.required = required;
    }

    public void addComponent(Component c) {
      layout.addComponent(c);
    }

  }

  public interface MessageBoxResultHandler {

    void handleResult(boolean result);
  }


  public static void openConfirm(String caption, String message, MessageBoxResultHandler handler, String... buttonsLabels) {
    MeessageBox dialog = new MeessageBox(handler);
    dialog.setCaption(caption);
    // The message is placed inside an h3 heading and rendered as HTML.
    dialog.messageLabel.setValue("<h3>" + message + "</h3>");
    DialogBox.updateButtons(dialog, buttonsLabels);
    dialog.open();
  }

  /**
   * Labels are applied by position: index 0 is Accept and index 1 is Cancel. A null entry keeps
   * the default caption, and more than two labels throws IndexOutOfBoundsException.
   */
  private static void updateButtons(MeessageBox dialog, String... buttonsLabels) {
    for (int i = 0; i < buttonsLabels.length; i++) {
      if (buttonsLabels[i] != null) {
        dialog.getButtons().get(i).setCaption(buttonsLabels[i]);
      }
    }
  }

  public static void openConfirm(String caption, Component body, MessageBoxResultHandler handler) {
    CustomMeessageBox dialog = new CustomMeessageBox(handler);
    dialog.setCaption(caption);
    // The layout already exists because initBodyComponent ran in the constructor.
    dialog.layout.addComponent(body);
    dialog.open();
  }

  public static void openConfirm(String caption, Component body, AbstractField<?> required,
      MessageBoxResultHandler handler) {
    CustomMeessageBox dialog = new CustomMeessageBox(handler);
    dialog.setCaption(caption);
    dialog.setRequired(required);
    dialog.layout.addComponent(body);
    dialog.open();
  }

  public static void openConfirm(String caption, Component body, int width, int height,
                                 MessageBoxResultHandler handler) {
    CustomMeessageBox dialog = new CustomMeessageBox(handler);
    dialog.resize(width, height);
    // Only this overload makes the dialog resizable, since the base configuration turns resizing
    // off.
    dialog.setResizable(true);
    dialog.setCaption(caption);
    dialog.layout.addComponent(body);
    dialog.open();
  }

  protected void setValidationVisible(boolean visible, BeanFieldGroup<?> binder) {
    BinderUtils.setValidationVisible(visible, binder);
  }

  protected void showValidationErrorNotification() {
    BinderUtils.showValidationErrorNotification();
  }

}
