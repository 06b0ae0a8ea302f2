/*
 * Supplies the items a selectable window offers and receives the accepted selection.
 */
package pl.dormezo.mpp.ui.selectablewindow;

import java.util.Collection;

public interface SelectableWindowSupplier<T> {

    Collection<T> getAvailable();

    void accepted(Collection<T> selected);

}
