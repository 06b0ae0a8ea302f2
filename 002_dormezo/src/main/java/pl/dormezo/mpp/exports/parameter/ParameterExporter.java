package pl.dormezo.mpp.exports.parameter;

import java.io.OutputStream;
import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Parameter exporter
 *
 */

public interface ParameterExporter {

    /**
     * Initialize export
     * @param parameter parameter to export
     * @param os output stream
     */
    void init(ParameterDto parameter, OutputStream os);

    /**
     * Completes the export started by init.
     */
    void finish();

    void addConfiguration();

    void addHeader();

    /**
     * Adds the given entries to the export started by init.
     */
    void addParameterEntries(List<ParameterEntry> parameterEntries);
}
