/*
 * Shared base for the two system-right screens: it injects the event bus and right service that
 * subclasses use, and answers every tree-update query with
 * UpdateTreeParameters.createUnchangedPath(), whatever the show parameters are.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public abstract class AbstractSystemRightListPresenter implements ShowablePresenter {
    @Autowired
    protected EventBus eventBus;

    @Autowired
    protected SystemRightService rightService;

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }
}
