/*
 * Implements SnapshotFileHelper with java.nio Files calls plus string tests on the path's last
 * name element, read through the private getFileName.
 */
package pl.dormezo.mpp.snapshot.constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class FileSystemSnapshotHelper implements SnapshotFileHelper {

    @Override
    public boolean isFile(Path path, String fileExtension) {
        // Matches a suffix of the last name element, so "a.csv" matches ".csv"; directories never
        // match.
        return Files.isRegularFile(path) && StringUtils.endsWith(getFileName(path), fileExtension);
    }

    @Override
    public boolean isFile(Path path, String prefix, String fileExtension) {
        return Files.isRegularFile(path) && StringUtils.startsWith(getFileName(path), prefix)
                && StringUtils.endsWith(getFileName(path), fileExtension);
    }

    @Override
    public boolean isDirectory(Path path) {
        return Files.isDirectory(path);
    }

    @Override
    public boolean isDirectory(Path path, String name) {
        // Path.endsWith compares whole name elements, so "/s/@params" matches "@params" but not
        // "params".
        return Files.isDirectory(path) && path.endsWith(name);
    }

    @Override
    public String getDirectoryName(Path path) {
        return StringUtils.substringBefore(getFileName(path), "/");
    }

    @Override
    public String getFileName(Path path, String fileExtension) {
        // Cuts at the first occurrence of the extension: "rates.csv" with ".csv" gives "rates";
        // with no match the whole name is returned.
        return StringUtils.substringBefore(getFileName(path), fileExtension);
    }

    @Override
    public String getParent(Path path) {
        // Joining a single string appends the slash with no separator, so parent "/s/@params"
        // yields "/s/@params/"; a path with no parent throws NullPointerException.
        return StringUtils.join(path.getParent().toString(), "/");
    }

    @Override
    public byte[] readAllBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    @Override
    public BufferedReader newBufferedReader(Path path) throws IOException {
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }

    private String getFileName(Path path) {
        return path.getFileName().toString();
    }

}
