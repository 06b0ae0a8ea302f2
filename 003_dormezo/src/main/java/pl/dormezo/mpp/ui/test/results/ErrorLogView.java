/*
 * Builds a vertical list of log entries for one test element result, either shown in its own info
 * dialog or embedded by other views. Each entry is one row: a coloured bullet icon, the translated
 * message type and the message text. A result exception comes first as an ERROR row holding its
 * full stack trace, and the evaluation messages follow in the order the evaluation result returns
 * them. The view keeps only the result it was given and builds new components on every call.
 */
package pl.dormezo.mpp.ui.test.results;

import com.google.common.base.Throwables;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Image;
import com.vaadin.ui.Panel;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationMessage;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationMessageType;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;

/**
 * View that provides messages list vertical layout component.
 */
class ErrorLogView {

    /**
     * Maps each of the four message types to the bullet icon that starts its row in
     * createItemComponent.
     */
    private final static Map<EvaluationMessageType, ThemeResource> typesToImages = new HashMap<EvaluationMessageType, ThemeResource>() {
        private static final long serialVersionUID = 385987070871797020L;
        {
            put(EvaluationMessageType.DEBUG, UITheme.ICON_BULLET_BLUE);
            put(EvaluationMessageType.INFO, UITheme.ICON_BULLET_GREEN);
            put(EvaluationMessageType.WARN, UITheme.ICON_BULLET_YELLOW);
            put(EvaluationMessageType.ERROR, UITheme.ICON_BULLET_RED);
        }
    };

    private final TestElementResult result;

    ErrorLogView(TestElementResult result) {
        this.result = result;
    }

    void openWindow() {
        // The title embeds the translated name of the result type.
        String windowTitle = Messages.message("test.designer.resultIndicator.title", Messages.enumMessage(result.getResultType()));
        // The list is wrapped in a full-size panel so that a long log scrolls inside the dialog
        // instead of stretching it.
        Panel scrollPanel = new Panel();
        scrollPanel.setContent(getMessagesListComponent());
        scrollPanel.setSizeFull();
        InfoDialogBox.openInfo(windowTitle, scrollPanel, null, true);
    }

    VerticalLayout getMessagesListComponent() {
        VerticalLayout ret = new VerticalLayout();
        // An undefined size lets the layout grow with its rows, which gives the enclosing panel
        // something to scroll.
        ret.setSizeUndefined();
        // The exception row is added before the messages so that it always sits at the top of the
        // list.
        if (result.getResultException() != null) {
            ret.addComponent(createExceptionComponent());
        }
        EvaluationResult evalResult = result.getEvaluationResult();
        // A null evaluation result counts as no messages, so a result with neither an exception
        // nor an evaluation result gives an empty layout.
        if (evalResult != null) {
            for (EvaluationMessage message : evalResult.getMessages()) {
                ret.addComponent(createEvaluationMessageComponent(message));
            }
        }
        return ret;
    }

    private HorizontalLayout createExceptionComponent() {
        // Guava renders the whole stack trace, causes included, as a single multi-line string
        // shown under the ERROR type.
        return createItemComponent(EvaluationMessageType.ERROR, Throwables.getStackTraceAsString(result.getResultException()));
    }

    private HorizontalLayout createEvaluationMessageComponent(EvaluationMessage message) {
        return createItemComponent(message.getType(), message.format());
    }

    /**
     * The row fills the full width. The icon comes first, then a type label fixed at 65 px, and
     * the message label takes all the remaining space through its expand ratio. PREFORMATTED mode
     * keeps the line breaks and indentation of stack traces.
     */
    private HorizontalLayout createItemComponent(EvaluationMessageType type, final String messageText) {
        final HorizontalLayout ret = new HorizontalLayout();
        ret.setWidth(100, Sizeable.Unit.PERCENTAGE);
        ret.setDefaultComponentAlignment(Alignment.TOP_LEFT);
        ret.addComponent(new Image(null, typesToImages.get(type)));
        Label typeLabel = new Label(Messages.enumMessage(type));
        typeLabel.setWidth(65, Sizeable.Unit.PIXELS);
        ret.addComponent(typeLabel);
        Label messageLabel = new Label(messageText, ContentMode.PREFORMATTED);
        messageLabel.setWidthUndefined();
        ret.addComponent(messageLabel);
        ret.setExpandRatio(messageLabel, 100f);
        return ret;
    }
}
