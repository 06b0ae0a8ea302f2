/*
 * Holds snapshot file extensions, each with a leading dot, and strips that dot when a bare
 * extension is needed.
 */
package pl.dormezo.mpp.snapshot.constants;

import liquibase.util.StringUtils;

public abstract class FileExtension {

    public static final String CSV = ".csv";
    public static final String DEF = ".def";
    public static final String INFO = ".info";
    public static final String VER = ".ver";
    public static final String XML = ".xml";
    public static final String JS = ".js";
    public static final String GROOVY = ".groovy";
    public static final String MAT = ".mat";


    /**
     * Package-private, so only classes in this package, such as FunctionFileExtension, can extend
     * it.
     */
    FileExtension() {
    }

    /**
     * Removes at most one leading dot: ".csv" gives "csv", "..csv" gives ".csv", and "csv" comes
     * back unchanged.
     */
    public static String getDotlessExtension(String extension) {
        if (!StringUtils.isEmpty(extension) && extension.charAt(0) == '.') {
            return extension.substring(1);
        } else {
            return extension;
        }
    }

}
