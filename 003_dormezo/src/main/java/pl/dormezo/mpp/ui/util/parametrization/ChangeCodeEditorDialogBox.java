/*
 * Shows a small fixed-size dialog for replacing a code: a read-only field with the previous value,
 * an editable field for the new one, and Change and Cancel buttons. Change runs acceptChanges. It
 * rejects a blank or unchanged value, then runs ParFunValidationUtils.checkCode, then asks
 * statusService whether the code already exists. An existing code goes to the subclass's
 * askForConfirmation. Otherwise changeCode reports the new value to the listener as a ROW change
 * and closes the dialog. Building the fields depends on mainLayout, which initBodyComponent
 * creates.
 */
package pl.dormezo.mpp.ui.util.parametrization;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.ValueChangeListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.GetsExistingGroupElement;
import pl.dormezo.mpp.utils.validation.ParFunValidationUtils;
import pl.dormezo.mpp.utils.validation.ValidationException;

public abstract class ChangeCodeEditorDialogBox extends DialogBox {

   private static final Logger LOGGER = LoggerFactory.getLogger(ChangeCodeEditorDialogBox.class);
   private static final String FIELD_WIDTH = "100%";
   private static final long serialVersionUID = 3555155553576298638L;
   /**
    * Shown read-only as the previous code, and compared against in acceptChanges so that an
    * unchanged entry is rejected.
    */
   private final String initialValue;
   private final String windowTitle;
   private VerticalLayout mainLayout;
   private TextField currentValueTextField;
   private TextField newValueTextField;
   /**
    * Both collaborators are transient, so Java serialization skips them. changeCode tolerates a
    * null listener, but acceptChanges calls statusService without a null check.
    */
   private final transient ValueChangeListener changeListener;
   private final transient GetsExistingGroupElement statusService;


   public ChangeCodeEditorDialogBox(final String windowTitle, final String initialValue,
                                    final GetsExistingGroupElement statusService, final ValueChangeListener changeListener) {
      this.windowTitle = windowTitle;
      this.changeListener = changeListener;
      this.initialValue = initialValue;
      this.statusService = statusService;
      // Fixed 330x215 pixel window for the two stacked fields and the button row.
      setHeight(215, Sizeable.Unit.PIXELS);
      setWidth(330, Sizeable.Unit.PIXELS);
      init();
   }

   public void open() {
      super.open();
   }

   private void init() {
      setCaption(windowTitle);
      addFields();
   }

   /**
    * Adds both fields to mainLayout, so initBodyComponent must already have built it before the
    * constructor reaches init; if mainLayout is still null here, the first addComponent throws a
    * NullPointerException.
    */
   private void addFields() {
      currentValueTextField = new TextField(Messages.message("common.previousValue"));
      // The value is set before setReadOnly because a read-only Vaadin 7 field rejects setValue
      // with a ReadOnlyException.
      currentValueTextField.setValue(initialValue);
      currentValueTextField.setReadOnly(true);
      currentValueTextField.setStyleName("boldLabel");
      currentValueTextField.setWidth(FIELD_WIDTH);
      mainLayout.addComponent(currentValueTextField);

      newValueTextField = new TextField(Messages.message("common.newValue"));
      newValueTextField.setWidth(FIELD_WIDTH);
      mainLayout.addComponent(newValueTextField);
   }


   /**
    * Returns mainLayout as the body component and keeps a reference to it, so addFields can append
    * the two fields.
    */
   protected Component initBodyComponent() {
      mainLayout = new VerticalLayout();
      mainLayout.setSpacing(true);
      return mainLayout;
   }

   /**
    * Builds the Change and Cancel buttons in that order. Enter is bound to Change, so pressing it
    * runs the same acceptChanges checks as a click.
    */
   protected List<Button> getButtons() {
      List<Button> ret = new ArrayList<>(2);
      ret.add(UIToolKit.newButton()
            .withCaption(Messages.message("common.change"))
            .withToolTip(Messages.message("common.savesNewValue"))
            .withClickListener(new Button.ClickListener() {

               private static final long serialVersionUID = -709565960209144422L;

               @Override
               public void buttonClick(Button.ClickEvent event) {
                  acceptChanges();
               }
            })
            .withIcon(FontAwesome.CHECK)
            .withKeyShortcut(ShortcutAction.KeyCode.ENTER)
            .build()
      );

      ret.add(UIToolKit.newButton()
            .withCaption(Messages.message("common.cancel"))
            .withToolTip(Messages.message("common.undoesChanges"))
            .withClickListener(new Button.ClickListener() {

               private static final long serialVersionUID = -1166756672306973469L;

               @Override
               public void buttonClick(Button.ClickEvent event) {
                  cancelChanges();
               }
            })
            .withIcon(FontAwesome.UNDO)
            .build())
      ;
      return ret;
   }


   /**
    * Closes without calling the change listener, so no new value is reported.
    */
   private void cancelChanges() {
      this.close();
   }

   /**
    * Each failing check returns early and leaves the dialog open. For example, previous "AB1" and
    * new "AB1" fails the first check and shows a notification. A value rejected by checkCode is
    * logged, and its exception message becomes an error marker on the new-value field. Only a
    * valid, different code reaches the existence lookup.
    */
   protected void acceptChanges() {
      final String newValue = newValueTextField.getValue();
      if (isNewCodeInvalidInOtherValidators(newValue, this.initialValue)) {
         Notification.show(Messages.validationMessage("validationError"), Messages.validationMessage("common.newAndPreviousValuesMustDiffer"),
               Notification.Type.ERROR_MESSAGE);
         return;
      }
      try {
         ParFunValidationUtils.checkCode(newValue);
      }catch (ValidationException e) {
         LOGGER.error(newValue, e );
         newValueTextField.setComponentError(new UserError(e.getMessage()));
         return;
      }

      // An existing code is not applied directly. The subclass decides through askForConfirmation
      // and can call the protected changeCode to complete the change.
      final ExistenceStatus status = statusService.getStatus(newValue);
      if (status.isExist()) {
         askForConfirmation(newValue, status.getRegionVersion());
      } else {
         changeCode();
      }
   }

   /**
    * Reads the field again instead of taking a parameter. With a null listener it does nothing at
    * all, not even closing the dialog.
    */
   protected void changeCode() {
      if (changeListener != null) {
         changeListener.valueChanged(newValueTextField.getValue(), ValueTypeEnum.ROW);
         close();
      }
   }

   /**
    * True for null, empty or whitespace-only input, and for a value equal to the previous one.
    * StringUtils.equals is null-safe and case-sensitive, so "ab" counts as different from "AB".
    */
   private boolean isNewCodeInvalidInOtherValidators(final String newCode, final String previousCode) {
      return StringUtils.isBlank(newCode) || StringUtils.equals(newCode, previousCode);
   }

   /**
    * Called only for a code that statusService reports as existing, with the region version taken
    * from that status.
    */
   protected abstract void askForConfirmation(final String newCode, final RegionVersionDto region);
}
