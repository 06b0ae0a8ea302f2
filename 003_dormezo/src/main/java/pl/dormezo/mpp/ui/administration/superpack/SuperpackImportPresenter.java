/*
 * A UI-scoped Spring presenter reached through the "/superpack" navigation path. It shows no view
 * of its own: each showView call builds a SuperpackImportWindow from the qualified service
 * provider and the global event bus, then adds it to the current UI. It provides no tree-update
 * parameters.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.imports.SuperpackImportWindow;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/*
 * Opens the superpack import window.
 */
@SpringComponent
@UIScope
@Navigateable("/superpack")
public class SuperpackImportPresenter implements ShowablePresenter {

    private final GuiServiceProvider guiServiceProvider;
    private final EventBusGlobal eventBusGlobal;

    /**
     * The service provider is the bean qualified as "guiScopeServiceProvider".
     */
    @Autowired
    public SuperpackImportPresenter(@Qualifier("guiScopeServiceProvider") GuiServiceProvider guiServiceProvider, EventBusGlobal eventBusGlobal) {
        this.guiServiceProvider = guiServiceProvider;
        this.eventBusGlobal = eventBusGlobal;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // A new window is created on every call, and no earlier one is reused.
        SuperpackImportWindow progressWindow = new SuperpackImportWindow(guiServiceProvider, eventBusGlobal);
        UI.getCurrent().addWindow(progressWindow);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Returns null for any parameters.
        return null;
    }
}
