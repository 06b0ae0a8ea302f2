/*
 * Registers the Vaadin servlet for UIViewImpl in production mode and replaces Vaadin's
 * session-expired and communication-error captions and texts with ones looked up through Messages.
 */
package pl.dormezo.mpp.configuration.servlet;

import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.SystemMessagesProvider;
import com.vaadin.spring.server.SpringVaadinServlet;

import java.io.Serializable;

import javax.servlet.ServletException;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIViewImpl;

@VaadinServletConfiguration(ui = UIViewImpl.class, productionMode = true)
public class HyperonVaadinServlet extends SpringVaadinServlet {

    @Override
    protected void servletInitialized() throws ServletException {
        super.servletInitialized();

        // The lambda is cast to an intersection with Serializable so the provider can be
        // serialized together with the service state. Each call builds a new
        // CustomizedSystemMessages and looks up all four keys again.
        getService().setSystemMessagesProvider(
                (SystemMessagesProvider & Serializable) systemMessagesInfo -> {
                    final CustomizedSystemMessages messages = new CustomizedSystemMessages();
                    messages.setSessionExpiredCaption(Messages.message("vaadin.sessionExpired.caption"));
                    messages.setSessionExpiredMessage(Messages.message("vaadin.sessionExpired.message"));
                    messages.setCommunicationErrorCaption(Messages.message("vaadin.communicationError.caption"));
                    messages.setCommunicationErrorMessage(Messages.message("vaadin.communicationError.message"));
                    return messages;
                }
        );
    }
}
