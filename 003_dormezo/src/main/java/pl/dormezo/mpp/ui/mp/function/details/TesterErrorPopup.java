/*
 * Shows the messages of a TestResult in an info dialog. openWindow wraps a vertical list in a
 * full-size Panel, with one row per TestMessage. Each row pairs a coloured bullet icon, chosen by
 * message type, with the type name and the message text. The type-to-icon map is filled once in a
 * static block and read for every row.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Image;
import com.vaadin.ui.Panel;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.EnumMap;

import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessage;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessageType;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;

class TesterErrorPopup {

  private final TestResult testResult;

  /**
   * Has entries only for INFO, WARN and ERROR; any other type gets null from get, and that null is
   * what the row's Image receives.
   */
  private final static EnumMap<TestMessageType, ThemeResource> TYPE_TO_IMAGE = new EnumMap<>(TestMessageType.class);

  static {
    TYPE_TO_IMAGE.put(TestMessageType.INFO, UITheme.ICON_BULLET_GREEN);
    TYPE_TO_IMAGE.put(TestMessageType.WARN, UITheme.ICON_BULLET_YELLOW);
    TYPE_TO_IMAGE.put(TestMessageType.ERROR, UITheme.ICON_BULLET_RED);
  }

  TesterErrorPopup(TestResult testResult) {
    this.testResult = testResult;
  }

  void openWindow() {
    String windowTitle = Messages.message("parametrization.functions.tester.error.popup");

    Panel scrollPanel = new Panel();
    scrollPanel.setContent(getMessagesListComponent());
    scrollPanel.setSizeFull();

    InfoDialogBox.openInfo(windowTitle, scrollPanel, null, true);
  }

  private VerticalLayout getMessagesListComponent() {
    VerticalLayout ret = new VerticalLayout();
    // Undefined size lets the list grow with its rows instead of being squeezed to the panel's
    // size.
    ret.setSizeUndefined();

    // A null message list gives an empty layout rather than an exception.
    if (testResult.getMessages() != null) {
      for (TestMessage msg : testResult.getMessages()) {
        ret.addComponent(createItemComponent(msg.getType(), msg.getMessage()));
      }
    }

    return ret;
  }

  private HorizontalLayout createItemComponent(TestMessageType type, String messageText) {
    HorizontalLayout ret = new HorizontalLayout();
    ret.setWidth(100, Sizeable.Unit.PERCENTAGE);
    ret.setDefaultComponentAlignment(Alignment.TOP_LEFT);

    ret.addComponent(new Image(null, TYPE_TO_IMAGE.get(type)));

    Label typeLabel = new Label(type.toString());
    typeLabel.setWidth(65, Sizeable.Unit.PIXELS);
    ret.addComponent(typeLabel);

    Label messageLabel = new Label(messageText, ContentMode.PREFORMATTED);
    messageLabel.setWidthUndefined();
    ret.addComponent(messageLabel);

    // Only the message label has an expand ratio, so it takes all the width left after the icon
    // and the fixed 65px type label.
    ret.setExpandRatio(messageLabel, 100);

    return ret;
  }
}
