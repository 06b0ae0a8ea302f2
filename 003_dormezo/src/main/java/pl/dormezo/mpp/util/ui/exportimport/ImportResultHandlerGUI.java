package pl.dormezo.mpp.util.ui.exportimport;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.UIToolKit;

/**
 * Wrapper on import result handler, which takes ui repaint responsibility.
 * Wrapped handler's methods are called in UIToolKit.repaint() method
 */
public class ImportResultHandlerGUI implements ImportResultHandler {

    private final ImportResultHandler wrapped;

    public static ImportResultHandler wrap(ImportResultHandler wrapped) {
        return new ImportResultHandlerGUI(wrapped);
    }

    private ImportResultHandlerGUI(ImportResultHandler wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void handleResult(ImportStatus status) {
        // The wrapped handler runs inside repaint, so it can change UI components even when called
        // from the import thread.
        UIToolKit.repaint(() -> wrapped.handleResult(status));
    }


}
