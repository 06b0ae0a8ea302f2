/*
 * UI-scoped Spring component, reachable at the "/snapshotImp" navigation path, that opens the
 * snapshot import dialog. Each showView call creates a new SnapshotImportPopup with the injected
 * facade and event bus and adds it to the current UI. The show parameters are not used.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/snapshotImp")
public class SnapshotImportPresenter implements ShowablePresenter {

	private final SnapshotFacade snapshotFacade;
	private final EventBusGlobal eventBusGlobal;

	@Autowired
	public SnapshotImportPresenter(final SnapshotFacade snapshotFacade,
			final EventBusGlobal eventBusGlobal) {
		this.snapshotFacade = snapshotFacade;
		this.eventBusGlobal = eventBusGlobal;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		final SnapshotImportPopup importWindow = new SnapshotImportPopup(this.snapshotFacade, this.eventBusGlobal);
		UI.getCurrent().addWindow(importWindow);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// Gives no tree update parameters for this view.
		return null;
	}
}
