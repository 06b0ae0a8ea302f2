package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.Messages;

/**
 * Layout, which presents information about logged user, currently selected domain, work session (if started).
 *
 */
class UserDetailsLayout extends CssLayout {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsLayout.class);

  private static final long serialVersionUID = 1218749519687678054L;

  /**
   * Transient, so the presenter is not written when the session is serialized.
   */
  private final transient MainPresenter presenter;
  private WorkSessionInfo workSessionInfoComponent;

  UserDetailsLayout(MainPresenter presenter) {
    this.presenter = presenter;
    initComponents();
  }

  private void initComponents() {
    // Children are added in display order: profile selector, work session info, then user details.
    addStyleName("additional-data");
    addProfileComboBox();
    addWorkSessionComponent();
    addLoggedUser();
  }

  private void addLoggedUser() {
    CssLayout userLayout = new CssLayout();
    userLayout.setStyleName("user");
    String username = presenter.getLoginInfo();
    // The label renders HTML so the icon markup shows, and the username is escaped so it is always
    // displayed as plain text.
    Label user = new Label(FontAwesome.USER.getHtml() + " " + StringEscapeUtils.escapeHtml4(username), ContentMode.HTML);
    user.setSizeUndefined();
    userLayout.addComponent(user);
    user.setId("muv-user");
    // Gravatar
    if (presenter.isGravatarDisplayingActive()) {
      UserGravatar gravatar = new UserGravatar(presenter.getCurrentUser().getEmail());
      Image userImage = gravatar.getImage();
      userImage.setHeight("30px");
      userLayout.addComponent(userImage);
    }
    // Add additional options
    Button tools = new Button();
    tools.setIcon(FontAwesome.GEAR);
    tools.setWidthUndefined();
    // The gear button is shown but disabled and has no click listener.
    tools.setEnabled(false);
    userLayout.addComponent(tools);
    // Add logout Button
    Button logout = new Button();
    logout.setIcon(FontAwesome.POWER_OFF);
    logout.setWidthUndefined();
    userLayout.addComponent(logout);
    logout.addClickListener(new Button.ClickListener() {
      private static final long serialVersionUID = -737210089451101960L;

      @Override
      public void buttonClick(Button.ClickEvent event) {
        presenter.logout();
      }
    });
    addComponent(userLayout);
  }

  private void addWorkSessionComponent() {
    workSessionInfoComponent = new WorkSessionInfo(presenter, presenter.getWorkSession());
    addComponent(workSessionInfoComponent);
  }

  /**
   * Adds domain profile select combo to layout
   */
  private void addProfileComboBox() {
    Label profileLabel = new Label(Messages.message("mainView.domainProfileSelector"));
    profileLabel.setWidthUndefined();
    DomainProfileComboBox domainProfileComboBox = new DomainProfileComboBox(presenter);
    domainProfileComboBox.setDescription(Messages.message("mainView.tooltips.domainProfileSelector"));
    CssLayout profileLayout = new CssLayout();
    profileLayout.addComponent(profileLabel);
    profileLayout.addComponent(domainProfileComboBox);
    profileLayout.setStyleName("profile");
    addComponent(profileLayout);
    // When domain profiles are reloaded, the combo is marked dirty so it is repainted with the new
    // data.
    presenter.getEventBus().register(event -> {
      if (event.getType() == pl.dormezo.mpp.ui.bus.event.Event.Type.RELOAD_DOMAIN_PROFILES) {
        domainProfileComboBox.markAsDirty();
      }
    });
  }

  /**
   * Call this method to refresh data about work session. Data may came from different source
   * (eg. from other presenter), than the owner of this component (eg. mainPresenter). This method
   * should be used to refresh data about work session on the UI.
   */
  public void showWorkSessionInfo() {
    // Rereads work-session data so changes made through other presenters appear in the header.
    workSessionInfoComponent.reload();
  }
}
