/*
 * A combo box that sets how many rows a Vaadin table shows per page and stores the choice as a
 * user preference under propertyKey. The constructor reads the current user's stored size, or
 * DEFAULT_SIZE when there is none, adds it to the fixed options 5, 10, 15 and 20 and applies it to
 * the table. Each later selection goes through resizeChangeController, which checks the value
 * against the range 2 to maxSize, then either saves it and resizes the table or removes it and
 * shows a warning. setSkipSave suppresses only the next save.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;

public class TableSizeComboBox extends ComboBox {
    public static final int DEFAULT_SIZE = 3;
    private static final long serialVersionUID = -8679919261109974324L;
    private final Table table;
    private final String propertyKey;
    private final transient UserManagementService userService;
    /**
     * One-shot flag: saveTableSize clears it the first time it sees it set, so only the next
     * accepted change is kept from being persisted.
     */
    private boolean skipSave = false;
    /**
     * Upper bound for accepted sizes. It is only checked on later changes, so a stored preference
     * applied in init is never compared against it.
     */
    private int maxSize = 30;

    public TableSizeComboBox(Table table, String propertyKey, UserManagementService userService) {
        this.table = table;
        this.propertyKey = propertyKey;
        this.userService = userService;
        init();
    }

    public void setSkipSave() {
        skipSave = true;
    }

    private void init() {
        // New items are allowed so the user can type a size. Typed values arrive as strings while
        // the preset items are Integers, which is why resizeChangeController and getSizeValue
        // handle both.
        setNewItemsAllowed(true);
        setNullSelectionAllowed(false);
        addItem(5);
        addItem(10);
        addItem(15);
        addItem(20);
        setWidth(50, Sizeable.Unit.PIXELS);

        Integer size = getTableSize();
        if (size == -1) {
            size = DEFAULT_SIZE;
        }

        // Adding the resolved size makes it selectable even when it is not a preset, for example
        // DEFAULT_SIZE 3 when no preference exists.
        addItem(size);
        setValue(size);
        table.setPageLength(size);

        // The listener is registered after setValue, so applying the initial size does not trigger
        // a save.
        addValueChangeListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1426163984399895659L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                resizeChangeController(event);
            }
        });
    }

    /**
     * -1 marks "no preference". A stored value is parsed with Integer.valueOf, so non-numeric text
     * throws NumberFormatException.
     */
    private Integer getTableSize() {
        SystemUserPreference preference = UserRoleChecker.currentUser().getPreference(propertyKey);
        if (preference != null) {
            return Integer.valueOf(preference.getValue());
        }

        return -1;
    }

    private void resizeChangeController(Property.ValueChangeEvent event) {
        Integer value;
        // Text that is not numeric, for example "abc", is removed from the items and replaced by
        // DEFAULT_SIZE. That value then passes the range check below and is saved.
        if (NumberUtils.isCreatable(String.valueOf(event.getProperty().getValue()))) {
            value = getSizeValue(event.getProperty().getValue());
        } else {
            removeItem(event.getProperty().getValue());
            value = DEFAULT_SIZE;
            select(value);
        }
        // The accepted range is inclusive. For example, typing 40 with maxSize 30 removes the item
        // and shows a warning built with 2 and 30; typing 30 is saved and applied.
        int minCount = 2;
        int maxCount = maxSize;
        if (value <= maxCount && value >= minCount) {
            saveTableSize(value);
            table.setPageLength(value);
        } else {
            removeItem(event.getProperty().getValue());
            Notification.show(
                    Messages.message("common.table.resize.message",
                            minCount,
                            maxCount),
                    Notification.Type.WARNING_MESSAGE);
        }
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    private void saveTableSize(Integer value) {
        if (skipSave) {
            skipSave = false;
            return;
        }
        // After the preference is written, the current user's cached data is refreshed with the
        // returned user, so a later getTableSize reads the new value.
        SystemUser user = userService.modifyOrCreateSystemUserPreference(UserRoleChecker.currentUser().getUsername(),
                propertyKey, Integer.toString(value));
        UserRoleChecker.currentUser().refresh(user, userService.getUserCacheEntry(user.getLogin()));
    }

    /**
     * A blank string becomes 0, which then fails the minimum of 2. Any other string is parsed as
     * an integer, and any non-string value is cast to Integer.
     */
    public static Integer getSizeValue(Object sizeValue) {
        Integer value;
        if (sizeValue instanceof String) {
            String newSize = (String) sizeValue;
            if (StringUtils.isBlank(newSize)) {
                value = 0;
            } else {
                value = Integer.valueOf(newSize);
            }
        } else {
            value = (Integer) sizeValue;
        }
        return value;
    }
}
