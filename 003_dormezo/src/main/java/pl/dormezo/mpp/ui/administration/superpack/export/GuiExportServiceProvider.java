/*
 * Adds a getter for the FilterSerializator to the export service contract; REST step beans are
 * initialised with that serializator.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

public interface GuiExportServiceProvider extends ExportServiceProvider {

    FilterSerializator getFilterSerializator();

}
