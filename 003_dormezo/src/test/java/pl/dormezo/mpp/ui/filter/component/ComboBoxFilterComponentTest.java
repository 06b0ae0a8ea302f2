/*
 * Checks that ComboBoxFilterComponent tells its filter listener about every updateFilter call,
 * including one that repeats the value already shown.
 */
package pl.dormezo.mpp.ui.filter.component;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A saved filter reopened from the dashboard sets the status column's value again: the grid hears
 * it even when the combo already shows that value (the default "open" status).
 */
public class ComboBoxFilterComponentTest {

    @Test
    public void aRestoredValueEqualToTheShownOneIsAppliedAgain() {
        ComboBoxFilterComponent<String> status = new ComboBoxFilterComponent<>(Arrays.asList("OPEN", "PUBLISHED"), s -> s);
        // Called before the listener is attached, so it is not heard; it leaves the combo already
        // showing OPEN.
        status.updateFilter("OPEN");
        List<String> heard = new ArrayList<>();
        status.setFilterListener(heard::add);

        // Repeats the shown value; a listener fired only on change would miss this call, and the
        // first OPEN in the expected list proves it is heard.
        status.updateFilter("OPEN");
        status.updateFilter("PUBLISHED");

        assertEquals(Arrays.asList("OPEN", "PUBLISHED"), heard);
    }
}
