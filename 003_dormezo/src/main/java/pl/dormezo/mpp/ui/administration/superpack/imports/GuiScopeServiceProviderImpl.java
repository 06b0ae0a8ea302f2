/*
 * UI-scoped Spring bean, one per Vaadin UI, that adds an injected EventBus to the shared service
 * provider so imports started from a UI can publish events on that UI's bus.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.mpp.superpack.imports.ServiceProviderImpl;
import pl.dormezo.mpp.ui.bus.EventBus;

@SpringComponent
@UIScope
@Qualifier("guiScopeServiceProvider")
public class GuiScopeServiceProviderImpl extends ServiceProviderImpl implements GuiServiceProvider {

    @Autowired
    private EventBus eventBus;

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }
}
