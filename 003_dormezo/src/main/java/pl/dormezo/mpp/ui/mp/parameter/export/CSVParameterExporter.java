/*
 * Writes parameter entries as delimited text rows to a stream the caller supplies. init stores the
 * level list and the stream, setDelimiter may replace the default pipe, and each
 * addParameterEntries call appends one line per entry with one cell per level. The header,
 * configuration and finish steps write nothing, and the stream is never closed here, so the caller
 * owns it (CSVParameterToFileProcessor closes it with try-with-resources).
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class CSVParameterExporter implements ParameterExporter {

    /**
     * The Constant logger: class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CSVParameterExporter.class);
    private OutputStream outputStream;
    private List<ParameterLevelDto> allLevels;
    private String delimiter = "|";
    private byte[] lineSep;

    @Override
    public void init(final ParameterDto parameterToExp, final OutputStream out) {
        // Only the level list is read from the copy; the copy itself is not kept.
        ParameterDto parameter = parameterToExp.copy();
        this.allLevels = parameter.getAllLevels();
        this.outputStream = out;
        // The line ending follows the platform that runs the export, for example "\r\n" on
        // Windows; it is encoded once and reused for every row.
        lineSep = System.getProperty("line.separator").getBytes();
    }

    /**
     * Takes effect for rows written after the call, so it must come before addParameterEntries.
     */
    public void setDelimiter(final String value) {
        delimiter = value;
    }

    @Override
    public void addParameterEntries(final List<ParameterEntry> entries) {
        for(ParameterEntry entry : entries) {
            StringBuilder row = new StringBuilder();
            //add to row levels values
            for (int colnum = 0; colnum < allLevels.size(); colnum++) {
                // The delimiter goes before every cell but the first, so three levels give two
                // delimiters per line.
                if (colnum > 0) {
                    row.append(delimiter);
                }
                addValue(row, entry.getLevelValue(colnum));
            }
            try {
                // Row text is encoded with the platform default charset, the same as the line
                // separator.
                outputStream.write(row.toString().getBytes());
                outputStream.write(lineSep);
            } catch (IOException e) {
                LOGGER.error("", e);
                // The first failed write ends the loop, so later entries in this batch are not
                // written; the cause is logged just above and only its message text is carried on.
                throw new HyperonRuntimeException("export problem " + e.getMessage());
            }
        }
    }

    private void addValue(final StringBuilder row, final String value) {
        // For example, values "a", null and "c" give "a||c".
        // A null level value becomes an empty cell.
        String cell = (value != null) ? value : "";
        row.append(cell);

    }

    /**
     * CSV output has no configuration block.
     */
    public void addConfiguration() {
        //do nothing
    }

    /**
     * Nothing to flush or close here.
     */
    public void finish() {
        //do nothing
    }

    /**
     * No header row is written; every line is data.
     */
    public void addHeader() {
        //do nothing
    }
}
