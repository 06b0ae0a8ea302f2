/*
 * Collects files written into a temporary directory and turns them into one export result.
 * Providers registered with addFilesProvider write their files when exportToFile runs and return
 * their names, which join any names added directly. For the ZIP type all listed files are packed
 * into one archive; for the other types the first listed file is renamed to the final name. The
 * static zip helpers also work on their own with any directory and name list, and cancel only
 * forwards to the providers.
 */
package pl.dormezo.mpp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class BasicExporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(BasicExporter.class);

    public enum FileType {ZIP, XLSX, XML, TXT }

    /**
     * Providers are called in the order they were added, and their names are appended after any
     * names already added directly.
     */
    private List<FilesProvider> filesProviders = new ArrayList<>();
    protected String tempFilesPath;
    protected FileType fileType;
    protected boolean cancelled = false;
    /**
     * Names are relative to tempFilesPath; this list is only ever appended to, so a second export
     * on the same instance still holds the names from the first.
     */
    private List<String> filenames = new ArrayList<>();

    public BasicExporter(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * An absolute path is split into its file name and parent directory; a relative one is passed
     * with no directory, so the two-argument overload derives one from it.
     */
    public Path exportToFile(Path filenamePath){
        if(filenamePath.isAbsolute()){
            return exportToFile(filenamePath.getFileName(), filenamePath.getParent());
        } else {
            return exportToFile(filenamePath, null);
        }
    }
    /**
     * @param path nadrzedna sciezka, jesli jest podana, finaFilename moze byc relatywne albo absolutne
     */
    public Path exportToFile (Path finalFilename, Path path){
        // The trailing separator matters because temporary file paths are later built by plain
        // string concatenation: "/tmp/exp" becomes "/tmp/exp/", so "a.txt" becomes
        // "/tmp/exp/a.txt".
        tempFilesPath = path == null ? WorkDirUtils.getDirnameFromFullPath(finalFilename.toString()) : path+File.separator;
        // Providers must write their files before the zip or rename step reads them.
        createReportFiles();
        Path tmpPath = Paths.get(tempFilesPath);
        if (isToZip()) {
            createZipFile(tmpPath, finalFilename, filenames);
            return tmpPath.resolve(finalFilename);
        }
        else {
            createSingleFile(tmpPath.resolve(finalFilename).toString(), filenames);
            // For a single-file export, an absolute final name is returned as it is; otherwise it
            // is resolved against the temporary directory.
            return finalFilename.isAbsolute() ? finalFilename: Paths.get(tempFilesPath).resolve(finalFilename);
        }
    }

    public void cancel() {
        for (FilesProvider filesProvider : filesProviders) {
            filesProvider.cancel();
        }
    }

    protected void createReportFiles() {
        for (FilesProvider filesProvider : filesProviders) {
            filenames.addAll(filesProvider.getFilenames(tempFilesPath));
        }
    }

    public void addFilesProvider(FilesProvider filesProvider) {
        filesProviders.add(filesProvider);
    }

    public void addFilename(String filename) {
        filenames.add(filename);
    }

    public void addAllFilename(List<String> filenames) {
        this.filenames.addAll(filenames);
    }

    private void createSingleFile(String finalFilename, List<String> filenames) {
        LOGGER.debug("exporting to file {} first from files {}", finalFilename, filenames);
        // Only the first name is used, and an empty list makes get(0) throw
        // IndexOutOfBoundsException; any other listed files are left where they are.
        String currentFileName = tempFilesPath + filenames.get(0);
        boolean renamed = new File(currentFileName).renameTo(new File(finalFilename));
        // A failed rename is logged and not thrown, so the caller still receives the target path.
        if (!renamed){
            LOGGER.warn("could not rename file:{} to:{}", currentFileName, finalFilename);
        }
    }

    public static void createZipFile(String dirPath, String finalFilename, List<String> filenames){
        createZipFile(Paths.get(dirPath), Paths.get(finalFilename), filenames);
    }

    public static void createZipFile(Path dirPath, Path finalFilename, List<String> filenames) {
        LOGGER.debug("exporting to zipfile {} files {}", finalFilename, filenames);
        File file = dirPath.resolve(finalFilename).toFile();
        // Try-with-resources closes both streams, which also finishes the archive; an IOException
        // is logged and rethrown as HyperonRuntimeException.
        try (FileOutputStream zipout = new FileOutputStream(file); ZipOutputStream zos = new ZipOutputStream(zipout)) {
            addAllFilesToZip(dirPath, zos, filenames);
        } catch (IOException e1) {
            LOGGER.error("", e1);
            throw new HyperonRuntimeException("Export error:" + e1.getMessage(), e1);
        }
    }

    public boolean isToZip(){
        return isZipFile(fileType);
    }

    public static boolean isZipFile(FileType currentFileType){
        return currentFileType == FileType.ZIP;
    }

    public String getFileExtension(){
        return getFileExtension(fileType);
    }

    public static String getFileExtension(FileType currentFileType){
        // For example, XLSX gives "xlsx".
        return currentFileType.name().toLowerCase();
    }

    public static void addAllFilesToZip(String tempPath, ZipOutputStream zos, List<String> filenames) throws IOException {
        addAllFilesToZip(Paths.get(tempPath), zos, filenames);
    }

    /**
     * Entries are written in the collection's iteration order, and each is named by its relative
     * file name.
     */
    public static void addAllFilesToZip(Path tempPath, ZipOutputStream zos, Collection<String> filenames) throws IOException {
        for (String filename : filenames) {
            addToZipFile(tempPath, filename, zos);
        }
    }

    public static void addToZipFile(Path path, String filename, ZipOutputStream zos) throws IOException {
        ZipEntry ze = new ZipEntry(filename);
        zos.putNextEntry(ze);
        try (FileInputStream in = new DeleteOnCloseFileInputStream(path.resolve(filename).toFile())) {
            int len;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1; only the bytes actually read are
            // written, so a short final chunk is not padded.
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        }
        // Each putNextEntry must be matched by closeEntry before the next entry starts.
        zos.closeEntry();
    }

}
