package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.FileName;

/**
 * The CSVParameterToFileProcessor class
 */
public class CSVParameterToFileProcessor implements ReportToFileProcessor {


    private static final Logger LOGGER = LoggerFactory.getLogger(CSVParameterToFileProcessor.class);
    /**
     * The delimiter: used in file.
     */
    private final String delimiter;
    /**
     * The param  id: is parameter identifier.
     */
    private Integer paramId;
    /**
     * The mp service.
     */
    private MpService mpService;
    /**
     * The cancelled: true if processor is cancelled during working
     */
    private boolean cancelled = false;
    /**
     * The mass exporter.
     */
    private MassExporter massExporter;
    /**
     * The entries count: is count of parameter entries.
     */
    private int entriesCount;
    /**
     * Is rows count for one position.
     */
    private int pageSize = 10000;

    /**
     * Instantiates a new processor.
     *
     * @param paramId the param id
     * @param mpService the mp service
     * @param delimiter the csv delimiter
     */
    public CSVParameterToFileProcessor(final Integer paramId, final MpService mpService, final String delimiter) {
        this.paramId = paramId;
        this.mpService = mpService;
        this.delimiter = delimiter;
    }

    /**
     * Writes every row of the parameter to one CSV file under tempFilesPath and returns its name,
     * or an empty list when cancelled.
     */
    public List<String> createReportAsFile(String tempFilesPath, final ProgressListener progressListener)
            throws FileNotFoundException, IOException, InterruptedException {
        LOGGER.info("parameters export");
        List<String> createdFiles = new ArrayList<>();

        ParameterDto parameterDto = mpService.getParameterDefinition(paramId);
        // An empty filter counts all rows; this count sizes the row progress.
        entriesCount = mpService.count(paramId, new MatrixFilter(new String[0]));
        // The file name is built from the parameter code, the current time and a csv extension.
        String filename = FileName.name(parameterDto.getCode()).time().ext("csv").get();

        addFileToMassExporter(entriesCount, filename);
        progressListener.nextFile(filename);

        // tempFilesPath is joined as text, so it must end with a path separator.
        String fileFullPath = tempFilesPath + filename;
        // The stream is closed on every exit, including the cancelled return and exceptions.
        try (FileOutputStream out = new FileOutputStream(new File(fileFullPath))) {
            LOGGER.debug("exporting to file: {}", fileFullPath);
            // Row progress starts from zero before any row is read.
            updateValueInMassExporter(String.valueOf(0));
            final ParameterExporter exporter = new CSVParameterExporter();
            // The delimiter is set after init and before readRows, so every written row uses it.
            exporter.init(parameterDto, out);
            ((CSVParameterExporter) exporter).setDelimiter(delimiter);
            updateProgressForOneFile(progressListener, filename);
            // Each progress step reports the current row number to the mass exporter.
            IntegerProgressListener listener = new IntegerProgressListener() {
                @Override
                public void nextStep(final int i, final int count) {
                    updateValueInMassExporter(String.valueOf(i));
                }
            };
            // Rows arrive in buffers and each buffer is written to the file as soon as it is read.
            mpService.readRows(parameterDto, null, new IntegerProgressListener.ProgressNotifier(listener, entriesCount),
                    new IAfterReadRowsAction() {
                public void rowsRead(final List<ParameterEntry> buffer) {
                    exporter.addParameterEntries(buffer);
                }
            });
            // Cancellation is checked only after readRows has returned.
            if (cancelled) {
                return new ArrayList<>();
            }
        }
        createdFiles.add(filename);
        return createdFiles;
    }

    /**
     * Update progress for one file.
     *
     * @param progressListener the progress listener
     * @param filename the filename
     */
    public void updateProgressForOneFile(final ProgressListener progressListener, final String filename) {
        progressListener.nextFile(filename);
    }

    /**
     * Update value in mass exporter.
     *
     * @param value the value
     */
    public void updateValueInMassExporter(final String value) {
        // Progress updates are skipped when no mass exporter has been set.
        if (massExporter != null) {
            massExporter.updateValue(value, ValueTypeEnum.ROW);
        }
    }

    /**
     * Adds the file to mass exporter.
     *
     * @param entriesCount the entries count
     * @param filename the filename
     */
    public void addFileToMassExporter(final int entriesCount, final String filename) {
        if (massExporter != null) {
            massExporter.addFileWithRowCount(filename, entriesCount);
        }
    }

    /**
     * How many positions: is steps count in progress bar.
     *
     * @return the steps count
     */
    public int howManyPositions() {
        // One step plus one per full page, e.g. 25000 rows with pageSize 10000 give 1 + 2 = 3.
        int result = 1;
        if (result == 1) {
            result += mpService.count(paramId, new MatrixFilter(new String[0])) / pageSize;
        }
        return result;
    }

    /**
     * Sets the cancelled.
     */
    public void setCancelled() {
        cancelled = true;
    }

    /**
     * Sets the mass exporter.
     *
     * @param massExporter the new mass exporter
     */
    public void setMassExporter(final MassExporter massExporter) {
        this.massExporter = massExporter;
    }

    @Override
    public String getFileName() {
        // The definition is read again on every call.
        return mpService.getParameterDefinition(paramId).getCode();
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }

}
