/*
 * Presenter for the root path that shows the main page. It first tries the layout file in the work
 * directory. If that fails with an I/O or URI error, it logs a warning and uses the mainPage
 * layout instead, so a missing file does not leave the page empty.
 */
package pl.dormezo.mpp.ui.products;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable(value = "/")
public class TopViewPresenter implements ShowablePresenter {

    private static final Logger LOG = LoggerFactory.getLogger(TopViewPresenter.class);

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
        // Sets the tree path to an empty list instead of leaving it unchanged.
        return UpdateTreeParameters.createPath(Collections.emptyList());
    }

    @Override
    public void showView(final ShowEventParameters parameters) {
        TopView view = getView();
        UIUtils.setMainContent(view);
    }

    private TopView getView() {
        TopView view;
        try {
            // A new view is built on every show, so a layout file rewritten by the scheduler is
            // read again on the next visit.
            view = new TopView(this);
        } catch (IOException | URISyntaxException e) {
            LOG.warn("Main page file is unavailable [{}] - switching to default layout!", e.getMessage());
            view = new TopView(this, "mainPage");
        }
        return view;
    }

}
