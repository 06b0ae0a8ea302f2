/*
 * Adds a collection of level names to the shared filter data.
 */
package pl.dormezo.mpp.ui.filter.data;

import java.util.Collection;

public interface ParameterFilterDataProvider extends FilterDataProvider {

    Collection<String> getLevels();
}
