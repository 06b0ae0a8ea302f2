/*
 * Exports one Excel sheet that holds the extract of each selected parameter, sorted by parameter
 * code, into a temporary directory. createReportAsFile turns each id into its definition, orders
 * the definitions by code, gets each extract from ParameterManager and passes it to
 * ExtractParameterExporter, reporting each code to the progress listener. setCancelled sets a flag
 * that the loop checks after every row. The finally block always calls finish, so the workbook is
 * written and the stream closed even on cancel or error.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;

/**
 * The ExtractParametersToFileProcessor class
 */
public class ExtractParametersToFileProcessor implements ReportToFileProcessor {


    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractParametersToFileProcessor.class);

    /**
     * The TreeSet drops duplicate ids and sorts them in ascending order, so each parameter is read
     * once.
     */
    private Set<Integer> selectedIds;
    /**
     * The parameter manager.
     */
    private ParameterManager parameterManager;
    /**
     * The mp service.
     */
    private MpService mpService;
    /**
     * The cancelled: true if processor is cancelled during working
     */
    private boolean cancelled;

    private String fileName;

    /**
     * Instantiates a new processor.
     *
     * @param selectedIds the parames to export
     * @param parameterManager the parameter manager
     * @param mpService the mp service
     */
    public ExtractParametersToFileProcessor(final List<Integer> selectedIds, final ParameterManager parameterManager
            , final MpService mpService) {
        this.selectedIds = new TreeSet<>(selectedIds);
        this.parameterManager = parameterManager;
        this.mpService = mpService;

        // Fixed name with no extension; it is both the file created in the temp directory and the
        // name returned to the caller.
        fileName = "extract_parameters_";
    }

    public List<String> createReportAsFile(final String tempFilesPath, final ProgressListener progressListener)
            throws IOException, InterruptedException {
        LOGGER.info("parameters extract export");

        List<String> createdFiles = new ArrayList<>();

        // The path is joined by plain concatenation, so tempFilesPath must already end with a
        // separator; exporter.finish closes this stream.
        final FileOutputStream out = new FileOutputStream(new File(tempFilesPath + fileName));
        ExtractParameterExporter exporter = new ExtractParameterExporter();
        exporter.initWithStyleAndHeader(out);
        try {

        //it is to have sorted result by parameter code
        SortedMap<String, ParameterDto> selectedParamMap = new TreeMap<>();

        // Parameters that share a code take one map key: the one with the higher id replaces the
        // other, so only one row is written for them.
        for (Integer pid : selectedIds) {
            ParameterDto p = mpService.getParameterDefinition(pid);
            selectedParamMap.put(p.getCode(), p);
        }

        Collection<ParameterDto> sorted = selectedParamMap.values();

        for (ParameterDto p : sorted) {
            // Each parameter counts as one progress step and is reported by its code before its
            // extract is fetched.
            progressListener.nextFile(p.getCode());
            ExtractedData param = parameterManager.getParameterExtract(p.getId());
            exporter.addParameterAsNewRow(param);
            // The check runs after the row is added, so the current parameter is still written;
            // the exception skips the file list, but the finally block still writes the partial
            // workbook.
            if (cancelled) {
                throw new InterruptedException();
            }
        }
        } finally {
            exporter.finish();
        }


        createdFiles.add(fileName);
        return createdFiles;
    }

    public int howManyPositions() {
        // One less than the number of distinct ids: 5 ids give 4, and an empty selection gives -1.
        return selectedIds.size()-1;
    }

    /**
     * Sets the cancelled.
     */
    public void setCancelled() {
        cancelled = true;
    }

    @Override
    public String getFileName() {
        // The same fixed name that createReportAsFile writes to.
        return fileName;
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }

}
