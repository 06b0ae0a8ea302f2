package pl.dormezo.mpp.ui;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

/**
 * Base view class includes common features for most views
 */
public class BaseView<P> extends CustomComponent {

  private static final long serialVersionUID = 1L;
  public static final String PROPERTY_ID = "id";
  public static final String PROPERTY_NAME = "name";
  /**
   * view presenter
   */
  protected transient P presenter;
  /**
   * main layout
   */
  protected VerticalLayout mainLayout;

  /**
   * Constructor initialise generic presenter
   *
   * @param presenter view presenter
   */
  @SuppressWarnings("squid:S1228")
  public BaseView(P presenter) {
    // The presenter is assigned before initComponents runs, so overrides can use it. Fields that a
    // subclass initializes in its declarations are not yet set at that point.
    this.presenter = presenter;
    initInternally();
  }

  /**
   * Return view presenter
   *
   * @return view presenter
   */
  public P getPresenter() {
    return presenter;
  }

  private void initInternally() {
    setSizeFull();
    mainLayout = new VerticalLayout();
    mainLayout.setSizeFull();
    mainLayout.setSpacing(true);
    mainLayout.setMargin(true);
    // Subclasses fill mainLayout here, before it becomes the composition root.
    initComponents();
    setCompositionRoot(mainLayout);
  }

  protected void initComponents() {
    // nothing - implement by extenders
  }

  /**
   * Show information dialog box
   *
   * @param title   info dialog title
   * @param message info dialog message
   */
  public void showInfo(String title, String message) {
    UIToolKit.showInfo(title, message);
  }

  /**
   * Show error dialog box
   *
   * @param title   error dialog title
   * @param message error message
   */
  public void showError(String title, String message) {
    UIToolKit.showError(title, message);
  }

  /**
   * Show warning message
   *
   * @param title   warning dialog title
   * @param message warning message
   */
  public void showWarning(String title, String message) {
    UIToolKit.showWarning(title, message);
  }

}
