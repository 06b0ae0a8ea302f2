/*
 * Builds paths under the JVM temp directory. It makes per-run work directories named after the
 * current time in milliseconds and a shared layout directory. It also splits a full path at the
 * last platform separator. Directory paths returned here end with the separator.
 */
package pl.dormezo.mpp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work directory for MPP application.
 * Like: {java.io.tmpdir}/mpp-work-{currentTimeMillis}
 */
public class WorkDirUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(WorkDirUtils.class);

    public final static String TMP_DIR = createTmpDirPath();

    private static String createTmpDirPath() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Ensures the trailing separator so names can be appended directly.
        return tmpDir.endsWith(File.separator) ? tmpDir : tmpDir + File.separator;
    }

    public static String createNewWorkDirectory() {
        String path = TMP_DIR + "mpp-work-" + System.currentTimeMillis();
        File dir = new File(path);
        dir.mkdir();
        return path + File.separator;
    }

    public static void removeWorkDirectory(String path) {
        try {
            FileUtils.deleteDirectory(new File(path));
        } catch (IOException e) {
            // A failed delete is logged rather than thrown.
            LOGGER.error("Workdir cannot be removed: " + path, e);
        }
    }

    public static String getFilenameFromFullPath(String path) {
        // Returns an empty string when the path has no separator.
        return StringUtils.substringAfterLast(path, File.separator);
    }

    public static String getDirnameFromFullPath(String path) {
        if (path.contains(File.separator)) {
            return StringUtils.substringBeforeLast(path, File.separator) + File.separator;
        } else {
            // A bare file name has no directory part, so a new work directory is created and
            // returned instead.
            return createNewWorkDirectory();
        }
    }

    public static String getLayoutFile() throws IOException {
        Path path = Paths.get(TMP_DIR, "mpp-layout");

        if (!Files.isDirectory(path)) {
            Files.createDirectory(path);
        }

        // Only the directory is created; the file path is returned whether or not the file exists.
        return path.toAbsolutePath().toString() + File.separator + "mainPage.html";
    }

}
