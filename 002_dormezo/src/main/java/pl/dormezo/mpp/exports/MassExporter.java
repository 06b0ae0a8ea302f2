/*
 * Runs a set of report processors, each of which writes one or more files into the target file's
 * directory. As isToZip decides, it then either packs all those files into a zip at the target
 * path or moves each processor's first file onto that path. Processors are registered with
 * addExcelToZipProcessor before export, and their position counts are summed into progressMax.
 * cancel marks every registered processor and the exporter itself, and a thread interrupt is
 * checked after each processor finishes. A filename-to-row-count map and an optional value
 * listener are kept for callers.
 */
package pl.dormezo.mpp.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.ValueChangeListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Główna klasa obsługi masowego eksportu.
 */
public class MassExporter extends BasicExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MassExporter.class);

    protected ProgressListener progressListener;
    protected ValueChangeListener valueChangeListener;
    /**
     * Filled by addFileWithRowCount and read by getHowManyFiles; a second put for the same name
     * replaces the earlier count.
     */
    protected Map<String, Integer> filename2RowCountMap = new HashMap<>();
    /**
     * wykonawcy eksportu pojedyńczego pliku Excel
     */
    private List<ReportToFileProcessor> filesToAdd = new ArrayList<>();
    /**
     * Sum of howManyPositions over all added processors; for example, processors with 3 and 5
     * positions give 8. It is never reset.
     */
    private int progressMax;

    public MassExporter(FileType fileType) {
        super(fileType);
    }

    /**
     * @param finalFilename pełna ścieżka do pliku wynikowego (.zip lub pojedynczy plik)
     */
    public void export(String finalFilename) throws IOException, InterruptedException {
        // Processors write their files into the target's directory, so this must be set before any
        // createFile call.
        tempFilesPath = WorkDirUtils.getDirnameFromFullPath(finalFilename);
        if (isToZip()) {
            createZipFile(finalFilename);
        } else {
            createSingleFile(finalFilename);
        }
    }

    @Override
    public void cancel() {
        // Only processors already added are marked; a processor added after cancel is not.
        for (ReportToFileProcessor file : filesToAdd) {
            file.setCancelled();
        }
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public int getHowManyFiles(String fileName) {
        // The name must have been stored with addFileWithRowCount: an unknown name yields null,
        // and unboxing null to int throws NullPointerException.
        return filename2RowCountMap.get(fileName);
    }

    public MassExporter addExcelToZipProcessor(ReportToFileProcessor excelProcessor) {
        progressMax += excelProcessor.howManyPositions();
        filesToAdd.add(excelProcessor);
        return this;
    }

    public int getProgressMax() {
        return progressMax;
    }

    public void addFileWithRowCount(String filename, int entriesCount) {
        filename2RowCountMap.put(filename, entriesCount);
    }

    public void updateValue(String valueOf, ValueTypeEnum type) {
        // Without a listener the change is dropped.
        if (valueChangeListener != null) {
            valueChangeListener.valueChanged(valueOf, type);
        }
    }

    /**
     * Only the first file each processor returns is used, and it is renamed onto the target path.
     * With several processors, each one is renamed onto the same path. A failed rename throws
     * an IOException.
     */
    private void createSingleFile(String zipFilename) throws IOException, InterruptedException {

        LOGGER.debug("exporting to single file {}", zipFilename);
        for (ReportToFileProcessor fileToProcess : filesToAdd) {

            List<String> filenames = createFile(fileToProcess);
            // Processors return names relative to tempFilesPath, so the directory is prefixed to
            // locate the file.
            String tmpFileName = tempFilesPath + filenames.get(0);

            Files.move(Paths.get(tmpFileName), Paths.get(zipFilename), StandardCopyOption.REPLACE_EXISTING);

            // Interrupts are noticed only between processors, after the current file has already
            // been moved.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }
    }

    private List<String> createFile(ReportToFileProcessor fileToProcess) throws IOException, InterruptedException {
        return fileToProcess.createReportAsFile(tempFilesPath, progressListener);
    }

    private void createZipFile(String zipFilename) throws IOException, InterruptedException {

        LOGGER.debug("exporting to zipfile {}", zipFilename);
        // try-with-resources closes the zip stream and the file stream even when a processor
        // throws or the loop stops on an interrupt.
        try (
                FileOutputStream zipout = new FileOutputStream(new File(zipFilename));
                ZipOutputStream zos = new ZipOutputStream(zipout)) {

            tempFilesPath = WorkDirUtils.getDirnameFromFullPath(zipFilename);

            for (ReportToFileProcessor fileToProcess : filesToAdd) {
                List<String> filenames = createFile(fileToProcess);
                addAllFilesToZip(tempFilesPath, zos, filenames);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
            }
        }
    }

}
