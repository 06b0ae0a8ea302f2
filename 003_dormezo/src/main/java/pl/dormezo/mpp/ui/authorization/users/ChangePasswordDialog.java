/*
 * A modal dialog for changing a password: the user types the current password, the new password
 * and its confirmation. Clicking confirm sends the target user's id and all three values to the
 * presenter, which does every check. The dialog shows the presenter's message and closes only when
 * the result reports success.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.PasswordField;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class ChangePasswordDialog extends Window {

  private static final long serialVersionUID = 5421610512021754961L;

  private PasswordField yourPassword = new PasswordField(Messages.message("settings.users.passwordPopup.yourPassword"));
  private PasswordField newPassword = new PasswordField(Messages.message("settings.users.passwordPopup.newPassword"));
  private PasswordField confirmedNewPassword = new PasswordField(Messages.message("settings.users.passwordPopup.passwordConfirmation"));
  private Button resetPasswordButton;

  private FormLayout mainLayout;

  private transient UserManagementPresenter presenter;
  private transient SystemUser user;

  public ChangePasswordDialog(UserManagementPresenter presenter, SystemUser user) {
    this.presenter = presenter;
    this.user = user;
    init();
  }

  private void init() {
    // The button is built through the shared UI toolkit so it gets the default width, a localized
    // caption and a check icon.
    resetPasswordButton = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("settings.users.passwordPopup.confirm")).withIcon(FontAwesome.CHECK).build();
    resetPasswordButton.addClickListener(new Button.ClickListener() {

      private static final long serialVersionUID = -6379354475857775563L;

      @Override
      public void buttonClick(Button.ClickEvent event) {
        // The presenter returns an OperationResult instead of throwing, so both branches only need
        // its success flag and its localized details text.
        UserManagementPresenter.OperationResult result = presenter.changePassword(user.getId(), yourPassword.getValue(), newPassword.getValue(), confirmedNewPassword.getValue());
        if (result.isSuccess()) {
          Notification.show(result.getDetails());
          // The dialog closes only on success. After an error the typed values stay in the fields
          // so the user can correct them and try again.
          close();
        } else {
          // Errors use the ERROR_MESSAGE notification type, while success uses the default type.
          Notification.show(result.getDetails(), Notification.Type.ERROR_MESSAGE);
        }
      }
    });

    mainLayout = new FormLayout(this.yourPassword, this.newPassword, this.confirmedNewPassword, this.resetPasswordButton);
    mainLayout.setMargin(true);
    this.setCaption(Messages.message("settings.users.passwordPopup.title"));
    // The window has a fixed size of 350 by 250 pixels and is centred in the browser. Being modal,
    // it blocks the rest of the UI until it is closed.
    this.setWidth(350, Unit.PIXELS);
    this.setHeight(250, Unit.PIXELS);
    this.setModal(true);
    this.setContent(mainLayout);
    this.center();
  }
}
