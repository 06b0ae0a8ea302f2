/*
 * Main page layout built either from the layout file in the work directory or, through the second
 * constructor, from a named layout template.
 */
package pl.dormezo.mpp.ui.products;

import com.vaadin.ui.CustomLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import pl.dormezo.mpp.utils.WorkDirUtils;

class TopView extends CustomLayout {

    private static final long serialVersionUID = 2879299243810470369L;

    private transient TopViewPresenter presenter;

    TopView(final TopViewPresenter presenter) throws IOException, URISyntaxException {
        // Opening the file can throw, and the caller handles this by using the second constructor
        // instead.
        super(new FileInputStream(WorkDirUtils.getLayoutFile()));
        this.presenter = presenter;
    }

    TopView(final TopViewPresenter presenter, String defaultLayout) {
        super(defaultLayout);
        this.presenter = presenter;
    }

}
