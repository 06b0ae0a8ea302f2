/*
 * Presenters that show a view and derive tree-update parameters from the same show parameters.
 */
package pl.dormezo.mpp.ui;

import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public interface ShowablePresenter {

    void showView(ShowEventParameters params);

    UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters params);
}
