/*
 * Keeps one lazily created CheckBox per Integer item id of a Vaadin container and ties a list of
 * action buttons to whether any box is ticked. Subclasses supply the column through
 * addCheckBoxColumn and the header through setColumnHeader, and take each cell's box from
 * initCheckbox. Every tick change, bulk select, clear or container item-set change ends in
 * setButtonVisibility. That hides the buttons, or in enableMode disables them, while nothing is
 * selected.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.ui.Button;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CheckBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCheckBoxColumn implements Serializable {

    private static final long serialVersionUID = -5639276073959084945L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCheckBoxColumn.class);
    public static final String CHECKBOX_COLUMN_ID = "checkBoxColumnId";
    //map int is table item id. Used as mapping container item id to checkbox column
    private Map<Integer, CheckBox> itemIdToCheckBoxMapping = new HashMap<>();
    /**
     * Toggled by selectAll and forced false by removeSelected; ticking single boxes does not
     * update it.
     */
    protected boolean allSelected;
    protected Container container;
    /**
     * When true the buttons are enabled and disabled; when false they are shown and hidden.
     */
    protected boolean enableMode = false;
    protected transient List<Button> buttons;
    /**
     * Optional extra condition: when set, the buttons are on only if something is selected and
     * isVisible() returns true.
     */
    protected transient ButtonsVisibilityControler buttonsController;

    private boolean automatSanitize = true;
    /**
     * Set during selectAll so the per-box listeners skip setButtonVisibility while many boxes
     * change; the state is computed once afterwards.
     */
    private boolean blockListeners = false;

    AbstractCheckBoxColumn(Container lazyEntityContainer, List<Button> buttons) {
        this(lazyEntityContainer, buttons, false);
    }

    AbstractCheckBoxColumn(Container lazyEntityContainer, List<Button> buttons, boolean enableMode) {
        this.buttons = buttons;
        this.container = lazyEntityContainer;
        this.enableMode = enableMode;
        initContent();
    }

    /**
     * Buttons start hidden or disabled because no item is selected yet.
     */
    private void initContent() {
        for (Button btn : buttons) {
            if (enableMode) {
                btn.setEnabled(false);
            } else {
                btn.setVisible(false);
            }
        }
        addContainerItemSetChangeListener();
    }

    /**
     * Without ItemSetChangeNotifier, boxes of items that have left the container stay in the map
     * and still count as selected.
     */
    @SuppressWarnings("unchecked")
    private void addContainerItemSetChangeListener() {
        if (container instanceof Container.ItemSetChangeNotifier) {
            Container.ItemSetChangeNotifier localContainer = (Container.ItemSetChangeNotifier) container;
            localContainer.addItemSetChangeListener(new Container.ItemSetChangeListener() {
                private static final long serialVersionUID = 1624491331063663911L;

                @Override
                public void containerItemSetChange(Container.ItemSetChangeEvent event) {
                    if (automatSanitize) {
                        sanitizeSelection();
                    }
                }
            });
        } else {
            LOGGER.warn("container doesn't implement ItemSetChangeNotifier. Overwritten itemIdToCheckBoxMapping items won't be removed from selection");
        }
    }

    public abstract void addCheckBoxColumn();

    public abstract void setColumnHeader();

    protected void selectAll() {
        // Each call flips the target, so a first call ticks all ids now in the container and a
        // second unticks them. Ids are cast to Integer, so other id types throw
        // ClassCastException.
        allSelected = !allSelected;
        blockListeners = true;
        final Collection<?> ids = container.getItemIds();
        for (Object object : ids) {
            Integer key = (Integer) object;
            CheckBox checkBox = initCheckbox(key);
            checkBox.setValue(allSelected);
        }
        blockListeners = false;
        setButtonVisibility();
        setColumnHeader();
    }

    /**
     * Returns the cached box for the id, or creates, styles, wires and caches a new one, so one id
     * always maps to one box.
     */
    protected CheckBox initCheckbox(Integer itemId) {
        CheckBox checkBox;
        if (itemIdToCheckBoxMapping.get(itemId) == null) {
            checkBox = new CheckBox();
            checkBox.setStyleName("checkbox-in-table");
            checkBox.addValueChangeListener(new CheckBoxValueChangeListener(checkBox, itemId));
            itemIdToCheckBoxMapping.put(itemId, checkBox);
        } else {
            checkBox = itemIdToCheckBoxMapping.get(itemId);
        }
        return checkBox;
    }

    /**
     * Collects the keys of ticked boxes. The HashMap gives no defined order, and only ids that
     * have had a box created can appear.
     */
    public List<Integer> getSelectedItemsIds() {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, CheckBox> entry : itemIdToCheckBoxMapping.entrySet()) {
            if (entry.getValue().getValue()) {
                ids.add(entry.getKey());
            }
        }
        return ids;

    }

    public List<Button> getButtons() {
        return buttons;
    }

    /**
     * Example: two boxes ticked and a controller returning false leaves the buttons off; the same
     * ticks with no controller turn them on.
     */
    protected void setButtonVisibility() {
        boolean isButtonVisible = !getSelectedItemsIds().isEmpty();
        if (isButtonVisible && buttonsController != null) {
            isButtonVisible = buttonsController.isVisible();
        }
        for (Button btn : buttons) {
            if (enableMode) {
                btn.setEnabled(isButtonVisible);
            } else {
                btn.setVisible(isButtonVisible);
            }
        }
    }

    public void removeSelected() {
        uncheckAll();
        allSelected = false;
        setButtonVisibility();
        setColumnHeader();
    }

    /**
     * Uses keys already in the map, so initCheckbox returns the existing boxes. Their listeners
     * still fire, since blockListeners is not set here.
     */
    private void uncheckAll() {
        for (Integer key : itemIdToCheckBoxMapping.keySet()) {
            final CheckBox checkBox = initCheckbox(key);
            checkBox.setValue(false);
            itemIdToCheckBoxMapping.put(key, checkBox);
        }
    }

    /**
     * retainAll on the key-set view removes map entries, and with them their boxes, for ids no
     * longer in the container.
     */
    private void sanitizeSelection() {
        final Set<Integer> selectedIds = itemIdToCheckBoxMapping.keySet();
        selectedIds.retainAll(container.getItemIds());
        setButtonVisibility();
    }

    public void setButtonsController(ButtonsVisibilityControler buttonsController) {
        this.buttonsController = buttonsController;
    }

    private class CheckBoxValueChangeListener implements Property.ValueChangeListener {

        private CheckBox checkBox;
        private Integer itemId;

        CheckBoxValueChangeListener(CheckBox checkBox, Integer itemId) {
            this.checkBox = checkBox;
            this.itemId = itemId;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            LOGGER.debug("checkbox column change {} itemId:{}", checkBox.getValue(), itemId);
            if (!blockListeners) {
                setButtonVisibility();
            }
        }
    }

    public interface ButtonsVisibilityControler {

        boolean isVisible();
    }
}
