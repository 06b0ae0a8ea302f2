/*
 * Swaps what the current UI displays and reads it back. It requires that the current UI implements
 * UIView and, for the main-content methods, that its content is a MainView.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import pl.dormezo.mpp.ui.layout.main.MainView;

public class UIUtils {
    private UIUtils() {}

    public static void setWindow(Component component) {
        getUIView().setMainContent(component);
    }

    private static UIView getUIView() {
        return (UIView) UI.getCurrent();
    }

    public static void setMainContent(Component component) {
        MainView mainComponent = (MainView) getUIView().getMainContent();
        // Runs showView while holding the session lock and always releases it.
        UI.getCurrent().getSession().getLockInstance().lock();
        try {
            mainComponent.showView(component);
        } finally {
            UI.getCurrent().getSession().getLockInstance().unlock();
        }
    }

    public static Component getMainContent() {
        return ((MainView) getUIView().getMainContent()).getView();
    }
}
