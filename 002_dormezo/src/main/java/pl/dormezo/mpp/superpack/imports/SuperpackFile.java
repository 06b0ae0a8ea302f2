/*
 * Works on an uploaded superpack archive and the working files kept in the same directory as the
 * upload. The pack.xml entry is first copied next to the upload. The <properties> sections are
 * then moved out of that copy into pack-property.xml, which PropertiesController reads. Nested
 * .zip entries are listed and extracted into the same directory. isCorrectConfiguration must
 * succeed before isPropertiesToDefine, because the latter reads and rewrites the copied pack.xml.
 */
package pl.dormezo.mpp.superpack.imports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.superpack.imports.exceptions.PackValidationException;

/**
 * Class operating on superpack - ZIP archive with proper structure: task ZIPs and pack.xml file.
 */
public class SuperpackFile {

    public static final String PROPERTIES_XSD = "schema/properties.xsd";
    public static final String CONFIG_XSD = "schema/mpp-pack.xsd";
    public static final String CONFIG_FILE = "pack.xml";
    private static final Logger LOGGER = LoggerFactory.getLogger(SuperpackFile.class);
    private static final String CONFIG_PROPERTY_FILE = "pack-property.xml";
    private static final String PROPERTY_TAG_OPEN = "<properties>";
    private static final String PROPERTY_TAG_CLOSE = "</properties>";
    private static final String ZIP = ".zip";
    /**
     * fullPath is the upload's directory with a trailing separator, so the working file paths are
     * built by plain concatenation.
     */
    private final String uploadedFilename;
    private final String fullPath;
    /**
     * Null means the properties have not been split out yet; caching the result keeps the rewrite
     * of pack.xml from running twice.
     */
    private Boolean isProperties = null;

    public SuperpackFile(String uploadedFilename) {

        this.uploadedFilename = uploadedFilename;

        fullPath = FilenameUtils.getFullPath(uploadedFilename);
    }

    /**
     * @return path to the uploaded superpack file
     */
    public String getUploadedFilename() {

        return uploadedFilename;
    }

    /**
     * The suffix test is case-sensitive, so a name ending in ".ZIP" is rejected.
     */
    public boolean isCorrectFileFormat() {

        return uploadedFilename.endsWith(ZIP);
    }

    /**
     * Returns false when the archive has no top-level pack.xml entry or cannot be read; otherwise
     * overwrites the working copy with it.
     */
    public boolean isCorrectConfiguration() {

        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {

            ZipEntry configFile = zipFile.getEntry(CONFIG_FILE);

            if (configFile == null) {

                return false;
            }

            // copy pack.xml next to the uploaded file
            try (InputStream configFileStream = zipFile.getInputStream(configFile)) {

                String fileCopy = getProcessFile();

                File file = new File(fileCopy);

                FileUtils.copyInputStreamToFile(configFileStream, file);
            }

            return true;
        } catch (IOException e) {
            LOGGER.error("", e);
        }

        return false;
    }

    /**
     * Only the first call splits the file; later calls return the cached answer, even if pack.xml
     * has changed since.
     */
    public boolean isPropertiesToDefine() {

        if (isProperties == null) {

            int propertyNo = readProperties();

            isProperties = propertyNo > 0;
        }

        LOGGER.info("properties in pack {}", isProperties);

        return isProperties;
    }

    /**
     * Example: "<a><properties><p1/></properties><properties><p2/></properties></a>" counts 2,
     * writes "<properties><p1/><p2/></properties>" to the properties file and leaves "<a></a>" in
     * pack.xml.
     */
    private int readProperties() {

        Path path = Paths.get(getProcessFile());
        Charset charset = StandardCharsets.UTF_8;

        String content;
        int propertyNo;

        try {

            content = new String(Files.readAllBytes(path), charset);
            propertyNo = StringUtils.countMatches(content, PROPERTY_TAG_OPEN);

            if (propertyNo > 0) {

                StringBuffer properties = new StringBuffer(PROPERTY_TAG_OPEN);

                // Returns null when an opening tag has no closing tag after it, which is reported
                // as a bad definition.
                String[] propertiesDef = StringUtils.substringsBetween(content, PROPERTY_TAG_OPEN, PROPERTY_TAG_CLOSE);

                if (propertiesDef == null) {

                    throw new PackValidationException(message("superpack.dialog.incorrectPropertiesDefinition"));
                }

                for (String property : propertiesDef) {

                    properties.append(property);
                    // remove deletes every occurrence of the inner text, not only the one inside
                    // the tags.
                    content = StringUtils.remove(content, property);
                }

                properties.append(PROPERTY_TAG_CLOSE);

                content = StringUtils.remove(content, PROPERTY_TAG_OPEN);
                content = StringUtils.remove(content, PROPERTY_TAG_CLOSE);

                Files.write(path, content.getBytes(charset));

                path = Paths.get(getPropertiesFile());
                Files.write(path, properties.toString().getBytes(charset));

                LOGGER.info(" in pack {} properties saved to file", propertyNo, getProcessFile());
            }
        } catch (IOException e) {

            LOGGER.error("", e);

            // Read or write failures are rethrown as PackValidationException with the cause
            // attached, so callers cannot mistake them for "no properties".
            throw new PackValidationException(message("superpack.dialog.propertiesReadProblem", e.getMessage()), e);
        }

        return propertyNo;
    }

    public String getProcessFile() {
        return fullPath + CONFIG_FILE;
    }

    public String getPropertiesFile() {
        return fullPath + CONFIG_PROPERTY_FILE;
    }

    /**
     * Collects every entry name ending in ".zip" at any depth; the set drops duplicate names and
     * has no defined order.
     */
    public Set<String> getFilenamesToLoad() throws IOException {

        Set<String> zipFiles = new HashSet<>();

        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();

                if (entry.getName().endsWith(ZIP)) {

                    zipFiles.add(entry.getName());
                }
            }
        }

        return zipFiles;
    }

    /**
     * @param inZipFilename ZIP filename
     *
     * @return full path to unzipped file
     */
    public String unzip(String inZipFilename) {

        // Returns null when the target would resolve outside the upload directory or when
        // extraction fails.
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            ZipEntry entry = zipFile.getEntry(inZipFilename);

            File file = new File(fullPath + inZipFilename);

            // entries must not be written outside the upload directory
            if (!file.getCanonicalPath().startsWith(new File(fullPath).getCanonicalPath() + File.separator)) {
                LOGGER.error("Invalid entry name {}", inZipFilename);
                return null;
            }

            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), file);

            return fullPath + inZipFilename;
        } catch (IOException e) {

            LOGGER.error("", e);
        }

        return null;
    }
}
