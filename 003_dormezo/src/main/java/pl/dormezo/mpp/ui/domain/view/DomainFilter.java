/*
 * Holds the domain tree's search text and four display flags, all read and written through plain
 * getters and setters.
 */
package pl.dormezo.mpp.ui.domain.view;

/**
 * Domain Filter.
 */
public class DomainFilter {

    /**
     * Search text; stays null until a setter assigns it, since there is no initializer.
     */
    private String filter;
    /**
     * The four flags all start true, so a new filter shows code, name, empty children and icons.
     */
    private boolean withCode = true;
    private boolean withName = true;
    private boolean withEmptyChildren = true;
    private boolean withIcons = true;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isWithCode() {
        return withCode;
    }

    public void setWithCode(boolean withCode) {
        this.withCode = withCode;
    }

    public boolean isWithName() {
        return withName;
    }

    public void setWithName(boolean withName) {
        this.withName = withName;
    }

    public boolean isWithEmptyChildren() {
        return withEmptyChildren;
    }

    public void setWithEmptyChildren(boolean withEmptyChildren) {
        this.withEmptyChildren = withEmptyChildren;
    }

    public boolean isWithIcons() {
        return withIcons;
    }

    public void setWithIcons(boolean withIcons) {
        this.withIcons = withIcons;
    }
}
