/*
 * Joins the exported code lines into one text file in the given directory and reports that file's
 * name. The name is the prefix followed by "-codes-tmp", a time part and a txt extension. Progress
 * listening and cancellation do nothing here.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.FilesProvider;

public class CodeProcessor implements FilesProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CodeProcessor.class);

    private final List<String> exportedCode;


    private String prefix;

    public CodeProcessor(List<String> exportedCode, String prefix) {
        this.prefix = prefix;
        this.exportedCode = exportedCode;
    }

    @Override
    public List<String> getFilenames(String dirPath) {
        List<String> createdFiles = new ArrayList<>();
        // Lines are joined with the platform line separator, so the file's line endings follow the
        // machine running the export.
        String content = StringUtils.join(exportedCode, System.getProperty("line.separator"));
        String filename = FileName.name(prefix + "-codes-tmp").time().ext("txt").get();
        // dirPath is concatenated directly with the filename, so it must already end with a path
        // separator.
        String fileFullPath = dirPath + filename;
        try (FileOutputStream fos = new FileOutputStream(fileFullPath)) {
            IOUtils.write(content, fos, Charset.defaultCharset());
        } catch (IOException e) {
            LOGGER.error("", e);
        }

        createdFiles.add(filename);
        return createdFiles;
    }

    @Override
    public void setProcessProgressListener(ProcessProgressListener listener) {

    }

    @Override
    public void cancel() {

    }
}
