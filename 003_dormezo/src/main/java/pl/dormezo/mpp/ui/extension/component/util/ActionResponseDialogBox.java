/*
 * Shows, in a 400 by 400 dialog, the body of an HTTP response that arrives through a Future.
 * showResponse waits for the response on the calling thread for at most ten seconds. On success,
 * the body fills a disabled, full-size text area added to the dialog's layout. On failure,
 * interruption or timeout, the dialog logs the error, closes itself and shows an error
 * notification instead.
 */
package pl.dormezo.mpp.ui.extension.component.util;

import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

import pl.dormezo.mpp.ui.DialogBox2;
import pl.dormezo.mpp.ui.Messages;

public class ActionResponseDialogBox extends DialogBox2 {
    private static Logger log = LoggerFactory.getLogger(ActionResponseDialogBox.class);
    private static final int RESPONSE_TIMEOUT_IN_SECONDS = 10;

    private VerticalLayout layout;

    public ActionResponseDialogBox() {
        super(Messages.message("extension.url.action.response.window.caption"), 400, 400);
        // The layout is kept in a field so showResponse can add the response text to it later.
        layout = createLayout();

        setContent(layout);
    }

    private VerticalLayout createLayout() {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSizeFull();

        return verticalLayout;
    }

    /**
     * Each successful call adds one more text area to the layout, and earlier ones stay. A
     * response that takes longer than RESPONSE_TIMEOUT_IN_SECONDS goes to the timeout branch.
     */
    public void showResponse(Future<ResponseEntity<String>> response) {
        try {
            ResponseEntity<String> responseEntity = response.get(RESPONSE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);

            // A null body becomes an empty string, so the text area never receives null.
            TextArea ta = createResponseTextArea(Objects.toString(responseEntity.getBody(), ""));
            layout.addComponent(ta);
        } catch (ExecutionException e) {
            log.error("", e);
            close();
            Notification.show(Messages.message("extension.url.action.response.error"), Notification.Type.ERROR_MESSAGE);
        } catch (InterruptedException e) {
            log.error("", e);
            close();
            Notification.show(Messages.message("extension.url.action.response.error"), Notification.Type.ERROR_MESSAGE);
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again here for code further up the call stack to see.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            log.error("", e);
            close();
            // The timeout message receives the number of seconds waited, here 10.
            Notification.show(Messages.message("extension.url.action.response.notification.timeout", RESPONSE_TIMEOUT_IN_SECONDS), Notification.Type.ERROR_MESSAGE);
        }
    }

    private TextArea createResponseTextArea(String value) {
        TextArea ta = new TextArea();
        ta.setSizeFull();
        // Disabling the text area keeps the user from editing the response.
        ta.setEnabled(false);
        ta.setValue(value);
        return ta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ActionResponseDialogBox that = (ActionResponseDialogBox) o;
        // Two dialogs are equal only when the superclass finds them equal and their layouts are
        // equal.
        return Objects.equals(layout, that.layout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), layout);
    }
}
