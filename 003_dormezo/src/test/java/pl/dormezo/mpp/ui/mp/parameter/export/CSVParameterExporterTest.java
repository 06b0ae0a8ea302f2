/*
 * Exports one entry of a parameter with one input and one output level to an in-memory stream and
 * checks the exact CSV text.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Parameter entries exported to CSV: one line per entry, one cell per level.
 */
public class CSVParameterExporterTest {

    @Test
    public void emptyFirstLevelValueKeepsItsCell() {
        ParameterDto parameter = new ParameterDto();
        // One input level and one output level give two cells per line, matching the two values of
        // the entry.
        parameter.addInputLevel(new InputLevelDto());
        parameter.addOutputLevel(new OutputLevelDto());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVParameterExporter exporter = new CSVParameterExporter();
        exporter.init(parameter, out);

        exporter.addParameterEntries(Arrays.asList(new ParameterEntry(new String[]{null, "2.5"})));

        // The null first value is written as an empty cell, so the line starts with the "|"
        // separator; the line ends with the platform line separator.
        assertEquals("|2.5" + System.getProperty("line.separator"), out.toString());
    }
}
