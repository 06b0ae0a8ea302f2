package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

/**
 * Domain Tree filter provider.
 * This is needed for storing filter information between pages.
 */
@SpringComponent
@UIScope
public class DomainFilterProvider {

    /**
     * One filter per UI scope. The presenter and the tree component change this same object, so
     * settings survive a rebuilt view.
     */
    private DomainFilter filter = new DomainFilter();

    public DomainFilterProvider() {
    }

    /**
     * Returns domain filter.
     *
     * @return domain filter
     */
    public DomainFilter getFilter() {
        return filter;
    }

    /**
     * Set the tree filter.
     *
     * @param filter string filter
     */
    public void setFilter(final String filter) {
        // Only the text is replaced; the display flags on the held filter stay as they were.
        this.filter.setFilter(filter);
    }
}
