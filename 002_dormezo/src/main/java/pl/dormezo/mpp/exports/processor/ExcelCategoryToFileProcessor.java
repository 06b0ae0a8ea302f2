/*
 * Exports the categories with the given IDs as rows of one xlsx file in the temporary directory.
 * createReportAsFile opens the file and initialises an ExcelCategoryExporter with style and
 * header. For each ID it loads the category, reports its name to the progress listener and appends
 * a row, then finishes the exporter. A flag set by setCancelled is checked before each category,
 * and the position count equals the number of IDs.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.ExcelCategoryExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.Messages;

public class ExcelCategoryToFileProcessor implements ReportToFileProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelCategoryToFileProcessor.class);


    private List<Integer> paramIDs;

    private CategoryManagementService categoryService;

    /**
     * Written by setCancelled and read at the top of each loop iteration, so cancellation takes
     * effect before the next category is loaded.
     */
    private boolean cancelled = false;

    public ExcelCategoryToFileProcessor(List<Integer> paramIDs, CategoryManagementService categoryService) {
        this.paramIDs = paramIDs;
        this.categoryService = categoryService;
    }


    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws IOException, InterruptedException {
        LOGGER.info("category export");

        List<String> createdFiles = new ArrayList<>();
        String filenamePrefix = Messages.message("parametrization.tags.excel.filenamePrefix");
        // The filename comes from a localized prefix and the xlsx extension, with null passed as
        // the middle argument.
        String filename = FileName.get(filenamePrefix, null, "xlsx");

        FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename));
        LOGGER.info("adding file: " + filename);
        final ExcelCategoryExporter exporter = new ExcelCategoryExporter();
        exporter.initWithStyleAndHeader(out);

        for (Integer paramId : paramIDs){
            // On cancellation the exporter is finished first and then InterruptedException is
            // thrown, so the file name is never added to the returned list.
            if(cancelled) {
                exporter.finish();
                throw new InterruptedException();
            }

            CategoryDto categoryDto = categoryService.getById(paramId);

            // Reports progress once per category, which matches howManyPositions returning one
            // position per ID.
            progressListener.nextFile(categoryDto.getName());
            exporter.addCategoryAsNewRow(categoryDto);
        }

        exporter.finish();

        createdFiles.add(filename);
        return createdFiles;
    }

    @Override
    public int howManyPositions() {
        return paramIDs.size();
    }

    @Override
    public void setCancelled() {
        this.cancelled = true;
    }

    @Override
    public String getFileName(){
        return "";
    }


    /**
     * More than one ID switches to multi-progress. An empty or single-element list reports single
     * progress.
     */
    @Override
    public boolean isMultiProgress() {
        return paramIDs.size() > 1;
    }
}
