/*
 * Imports a plain .txt file of line-separated values. Validation accepts only names ending in .txt
 * whose UTF-8 content is non-empty and matches CONTENT_PATTERN. Any other file gets an ERROR
 * validation entry in importStatus, except a read failure, which is only logged. Import reads the
 * stream as UTF-8, normalizes line breaks to \n, splits the text into lines and passes the list to
 * the handler, also keeping it for getFoundList. Progress goes to this class's own listener field.
 * Validation-time progress updates are suppressed, and detail progress and finish results are
 * switched off.
 */
package pl.dormezo.mpp.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.utils.Messages;

public class SelectImporter extends AbstractMassImporter implements MassImporter {
    
    /**
     * Pattern.matches requires the whole file text to match, not just part of it.
     */
    private final String CONTENT_PATTERN = "([\\w.-[\\r\\n|\\r|\\n]]+)";
    
     /**
      * Kept separately here and set by the setProgressListener override. updateStatus reports
      * through it.
      */
     private ProgressListener progressListener;
    
     /**
      * Empty until a file is processed, then replaced with the lines of each processed file.
      */
     private List<String> foundList = new ArrayList<>();
     
    private final String TXT_SUFFIX=".txt";
    
    public SelectImporter(final String uploadedFilename, final SelectImportResultHandler handler) {
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

   
    @Override
    protected void importActionZipEntry(final InputStream stream, final String fileName) throws IOException {
        processData(stream);
    }

    @Override
    protected void importAction(final InputStream stream, final String fileName) throws IOException {
        processData(stream);
    }
    
     private void processData(final InputStream stream) throws IOException {

        // The whole stream is read into memory as UTF-8 text.
        String content = IOUtils.toString(stream, "UTF-8");
        // If any CRLF is present, every \r is removed, including lone ones: "a\r\nb\rc" becomes
        // "a\nbc". Without CRLF, each lone \r becomes a newline: "a\rb" becomes "a\nb".
        if(content.contains("\r\n")){
            content=content.replaceAll("\r", "");
        } else if(content.contains("\r")){
            content=content.replaceAll("\r", "\n");
        } 
        // split drops trailing empty strings, so "a\nb\n" gives ["a", "b"]. The list from
        // Arrays.asList has a fixed size.
        foundList=Arrays.asList(content.split("\n") );
        
        // The constructor accepts only a SelectImportResultHandler and passes it to the base
        // class.
        if (handler != null) {
            ((SelectImportResultHandler) handler).setStreamList(foundList);
        }
    }
    
    @Override
    protected void updateStatus(String name, int count) {
       // Each step update adds a succeeded INFO entry named after the step, so steps count in
       // getTotalCount and getSucceededCount.
       importStatus.addFileStatus(new FileImportStatus(name, "", true, FileImportStatus.Phase.IMPORT));
       if (progressListener != null) {
            progressListener.nextFile(name, count);
        }
    }
   
      @Override
    protected Set<String> getCorrectSuffixes(List<String> additionalSufixes) {
        Set<String> correctSuffixes = new HashSet<>();
        correctSuffixes.add(TXT_SUFFIX);
        return correctSuffixes;
    }
    
     @Override
    protected boolean incorrectFileFormat(final InputStream stream, final String filename) {
        // endsWith is case-sensitive, so a name ending in ".TXT" is rejected.
        if (filename.endsWith(TXT_SUFFIX)) {
            try {
                // Reading here consumes the given stream.
                String streamString = IOUtils.toString(stream, "UTF-8");
                if (streamString.isEmpty()) {
                    String message = Messages.message("parametrization.common.filters.noData");
                    importStatus.addFileStatus(new FileImportStatus(filename, message, false, FileImportStatus.Phase.VALIDATION, FileImportStatus.Status.ERROR));
                    return true;
                }
                if (!Pattern.matches(CONTENT_PATTERN, streamString)) {
                    String message = Messages.message("parametrization.common.filters.wrongContent");
                    importStatus.addFileStatus(new FileImportStatus(filename, message, false, FileImportStatus.Phase.VALIDATION, FileImportStatus.Status.ERROR));
                    return true;
                }

            } catch (IOException ex) {
                // A read failure is only logged and rejects the file without adding a status
                // entry.
                Logger.getLogger(SelectImporter.class.getName()).log(Level.SEVERE, null, ex);                
                return true;
            }
            return false;
        } 
        // A name not ending in .txt gets a validation error.
        String message = Messages.message("common.onlyTxt");
        importStatus.addFileStatus(new FileImportStatus(filename, message, false, FileImportStatus.Phase.VALIDATION, FileImportStatus.Status.ERROR));
        return true;
    }
    
     @Override
    protected void updateStatusDuringValidation(int index, int totalCountToLog, String filename) {
        // Intentionally empty: suppresses AbstractMassImporter.updateStatusDuringValidation(...)
    }
    
    @Override
    public void setProgressListener(final ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    
    @Override
    public boolean isDetailProgressActive() {
        // Detail progress is off, so the detail listener passed below is ignored.
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
    }

    @Override
    public boolean showFinishResults() {
        // Finish results are not shown for this importer.
        return false;
    }

    @Override
    public String getObjectHeader() {
        return null;
    }
    
    /**
     * Returns the most recently split lines, or an empty list if nothing has been processed yet.
     */
    public List<String> getFoundList() {
        return foundList;
    }

   
 
}
