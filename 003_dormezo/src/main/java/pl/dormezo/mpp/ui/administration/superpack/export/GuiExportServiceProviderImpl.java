/*
 * A Spring service that keeps the export services inherited from ExportServiceProviderImpl and
 * adds a FilterSerializator injected through the constructor and returned unchanged by the getter.
 * SuperPackFileDownload asks for this concrete class by type.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.superpack.export.ExportServiceProviderImpl;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

@Service
@Qualifier("guiExportServiceProvider")
public class GuiExportServiceProviderImpl extends ExportServiceProviderImpl implements GuiExportServiceProvider {

    private final FilterSerializator filterSerializator;

    /**
     * Constructor injection lets the field stay final, so every caller of the getter gets the same
     * injected instance.
     */
    @Autowired
    public GuiExportServiceProviderImpl(FilterSerializator filterSerializator) {
        this.filterSerializator = filterSerializator;
    }

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

}
