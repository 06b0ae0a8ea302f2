package pl.dormezo.mpp.ui.extension.component.url;

import com.vaadin.ui.UI;

import java.net.URI;
import java.util.concurrent.Future;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Spring component that carries out a configured url action in one of two ways. It either points
 * the current Vaadin page to a new location, or it sends an HTTP request through a new
 * RestTemplate and wraps the response in a Future.
 */
@Component
public class UrlActionExecutor {

    private static Logger log = LoggerFactory.getLogger(UrlActionExecutor.class);

    public void redirect(URI uri) {
        // UI.getCurrent is bound to the calling thread, so redirect works only from a thread
        // serving a Vaadin request; otherwise it logs the url and throws IllegalStateException.
        UI currentUI = UI.getCurrent();
        if (currentUI == null) {
            log.error("cannot redirect to url:{}, because vaadin UI is detached", uri);
            throw new IllegalStateException("Vaadin UI cannot be detached");
        }

        redirect(uri, currentUI);
    }

    private void redirect(URI uri, UI currentUI) {
        currentUI.getPage().setLocation(uri);
    }

    @Async
    public Future<ResponseEntity<String>> exchange(URI uri, HttpMethod method) {
        return new AsyncResult<>(
                exchangeData(uri, method, String.class)
        );
    }

    @Async
    public <T> Future<ResponseEntity<T>> exchange(URI uri, HttpMethod method, Class<T> clazz) {
        return new AsyncResult<>(
                exchangeData(uri, method, clazz)
        );
    }

    /**
     * GET requests use getForEntity, which returns the body converted to the given class together
     * with the status and headers.
     */
    private <T> ResponseEntity<T> exchangeData(URI uri, HttpMethod method, Class<T> clazz) {
        log.debug("using url:{} and method:{}", uri, method);
        RestTemplate template = new RestTemplate();
        if (HttpMethod.GET == method) {
            return template.getForEntity(uri, clazz);
        }

        throw new NotImplementedException();
    }
}
