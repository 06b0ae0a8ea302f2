/*
 * Feeds ExtractImportHandler two comparison statuses directly through addStatus, builds its
 * ComparisonResults window and reads the table inside it. find is a depth-first search of the
 * component tree for the first component of the wanted type.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import static org.junit.Assert.assertEquals;

import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.v7.ui.Table;

import java.util.Arrays;

import org.junit.Test;

import pl.dormezo.mpp.mp.api.dto.extract.ComparisonStatus;
import pl.dormezo.mpp.mp.api.dto.extract.ExtractComparisonStatus;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterPresenter;

/**
 * Comparing the listing with an extract ends in a window that lists each code with its status.
 */
public class ExtractImportHandlerTest {

    @Test
    public void comparisonWindowListsEveryCodeWithItsStatus() {
        // Null collaborators are enough here, since the window is built only from the statuses
        // that were added.
        ExtractImportHandler handler = new ExtractImportHandler(null, null, ParameterPresenter.class, false);
        handler.addStatus(new ExtractComparisonStatus("a.rate", ComparisonStatus.EQUAL));
        handler.addStatus(new ExtractComparisonStatus("b.rate", ComparisonStatus.DIFF));

        Table table = find(handler.new ComparisonResults(), Table.class);

        // One table row per added status.
        assertEquals(2, table.size());
        // EQUAL is shown as "Equal" and DIFF as "Different".
        assertEquals(Arrays.asList("Equal", "Different"), Arrays.asList(
                table.getContainerProperty("a.rate", "statusMsg").getValue(),
                table.getContainerProperty("b.rate", "statusMsg").getValue()));
    }

    /**
     * Returns the root if it matches, otherwise the first match found among the children of
     * containers, searching depth-first; null when nothing matches.
     */
    private static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
