package pl.dormezo.mpp.ui.extension.component.url;

import com.vaadin.ui.Notification;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.util.ActionResponseDialogBox;

/**
 * Runs url actions from the Vaadin UI on top of the executor and turns failures into error
 * notifications and log entries instead of letting them propagate. redirect converts a ready url
 * string into a URI for the executor. exchangeAndPrintOutput parses the button's url with the
 * context values and starts the request with the button's method. It opens a dialog with the
 * response only when the button asks for it to be printed.
 */
@Component
public class VaadinUrlActionExecutorWrapper {

    private static Logger log = LoggerFactory.getLogger(VaadinUrlActionExecutorWrapper.class);

    private UrlActionExecutor actionExecutor;

    @Autowired
    public VaadinUrlActionExecutorWrapper(UrlActionExecutor actionExecutor) {
        this.actionExecutor = actionExecutor;
    }

    public void redirect(String url) {
        try {
            log.debug("redirecting to:{}", url);
            actionExecutor.redirect(new URI(url));
        } catch (URISyntaxException | MalformedActionUrlException e) {
            Notification.show(Messages.message("extension.url.malformed.exception"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        } catch (Exception e) {
            Notification.show(Messages.message("extension.url.error"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
    }

    public void exchangeAndPrintOutput(ExtensionButtonDetails buttonDetails, UrlActionContextValueProvider contextValueProvider) {
        try {
            Future<ResponseEntity<String>> actionResponse = exchange(buttonDetails, contextValueProvider);
            // The request is started in every case, but only PRINT shows its result; the dialog
            // receives the Future rather than a finished response.
            if (UrlResponseAction.PRINT == buttonDetails.getUrlResponseAction()) {
                ActionResponseDialogBox responseDialogBox = new ActionResponseDialogBox();
                responseDialogBox.open();
                responseDialogBox.showResponse(actionResponse);
            }
        } catch (URISyntaxException e) {
            Notification.show(Messages.message("extension.url.malformed.exception"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        } catch (Exception e) {
            Notification.show(Messages.message("extension.url.error"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
    }

    private Future<ResponseEntity<String>> exchange(ExtensionButtonDetails buttonDetails, UrlActionContextValueProvider contextValueProvider) throws URISyntaxException {
        URI exchangeUri = createParsedURI(buttonDetails, contextValueProvider);
        log.debug("exchanging to uri:{}", exchangeUri);
        return actionExecutor.exchange(exchangeUri, buttonDetails.getUrlActionHttpMethod());
    }

    private URI createParsedURI(ExtensionButtonDetails buttonDetails, UrlActionContextValueProvider contextValueProvider) throws URISyntaxException {
        return new URI(buttonDetails.getParsedActionUrl(contextValueProvider));
    }
}
