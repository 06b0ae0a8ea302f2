/*
 * Backs a selection list of string values and filters it by substring. The caller's list is kept
 * by reference, and each filter rebuilds the container items from it. add and addNewItem append to
 * that same list, so new values survive later filtering. Each value is wrapped in a ContainerItem
 * bean whose value is also its item id.
 */
package pl.dormezo.mpp.util.ui.data;

import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.filter.UnsupportedFilterException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunParConstContainer extends BeanContainer<String, FunParConstContainer.ContainerItem> {

    private static final long serialVersionUID = -1207501453283275012L;
    private static final Logger LOGGER = LoggerFactory.getLogger(FunParConstContainer.class);

    private List<String> values;

    public FunParConstContainer(List<String> values) {
        super(FunParConstContainer.ContainerItem.class);
        // The value property doubles as the bean id, so each string is its own item id.
        this.setBeanIdProperty("value");
        this.values = values;
        // An empty filter string matches every value, so all values are loaded at the start.
        addAll(getFilteredValues(""));
    }

    /**
     * The filter is not tested item by item; its string is used to rebuild the item set, so the
     * filter must be a FunParConstFilter for the cast to succeed.
     */
    protected void addFilter(Container.Filter filter) throws UnsupportedFilterException {
        filterItems(((FunParConstFilter) filter).getFilterString());
    }

    @Override
    public BeanItem<ContainerItem> addBean(ContainerItem bean) {
        LOGGER.info("addBean");
        return super.addBean(bean);
    }

    private void filterItems(String filterString) {
        removeAllItems();
        addAll(getFilteredValues(filterString));
    }

    private List<ContainerItem> getFilteredValues(String filterString) {
        List<ContainerItem> result = new ArrayList<>();
        boolean isConstValue = false;
        for (String value : values) {
            // Only the value is lowercased and the filter string is used as given; with values
            // "Speed" and "$rate", the filter "sp" keeps "Speed".
            if (value.toLowerCase().contains(filterString)) {
                result.add(new ContainerItem(value));
                if (!isConstValue) {
                    isConstValue = !value.startsWith("$");
                }
            }
        }
        return result;
    }

    public static class FunParConstFilter implements Container.Filter {
        private static final long serialVersionUID = -945724542352790922L;

        private String filterString;

        public FunParConstFilter(String filterString) {
            this.filterString = filterString;
        }

        public String getFilterString() {
            return filterString;
        }

        public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
            return false;
        }

        public boolean appliesToProperty(Object propertyId) {
            return false;
        }
    }

    public static class ContainerItem {
        private String value;

        public ContainerItem(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public void add(String newItemCaption) {
        // Blank captions and values already in the list are skipped.
        if (StringUtils.isNotBlank(newItemCaption) && !values.contains(newItemCaption)) {
            values.add(newItemCaption);
        }
    }

    public void addNewItem(String newItemCaption) {
        // add only updates the backing list; the bean is then added to the currently shown items
        // directly.
        add(newItemCaption);
        addBean(new ContainerItem(newItemCaption));
    }
}
