/*
 * Builds a canonical text form of a function definition and hashes it with MD5, so that two
 * definitions can be compared by content. serialize writes the code, type, region id and region
 * version, then the category names, then each argument, then the trimmed body. checksum hashes
 * that text, and isTheSameContent compares two serializations directly. Every written value is
 * followed by a semicolon, so each field keeps a fixed position.
 */
package pl.dormezo.mpp.mp.api.helper;

import java.util.Set;
import java.util.TreeSet;

import pl.dormezo.hyperon.runtime.utils.hash.DigestAlgorithm;
import pl.dormezo.hyperon.runtime.utils.hash.HashUtils;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

public class FunctionChecksumHelper {

    private static final String SEP = ";";

    private FunctionChecksumHelper() {
    }

    public static String checksum(FunctionDto f) {
        return HashUtils.hashText(DigestAlgorithm.MD5, serialize(f));
    }

    public static String serialize(FunctionDto f) {
        StringBuilder buf = new StringBuilder();
        write(buf, "code", f.getCode(), "type", f.getType(), "region", regionId(f), "version", f.getRegionVersionNumber());
        // The TreeSet sorts and de-duplicates category names, so the order of categories in the
        // DTO does not change the result, and two categories with the same name count once.
        Set<String> catCodes = new TreeSet<>();
        for (CategoryDto cat : f.getCategories()) {
            catCodes.add(cat.getName());
        }
        for (String catName : catCodes) {
            write(buf, "cat", catName);
        }
        // Arguments are written in their declared order, so reordering the arguments changes both
        // the serialization and the checksum.
        for (FunctionFormalArgumentDto arg : f.getImpl().args()) {
            writeArgumentSpec(buf, arg);
        }
        // Trimming means that whitespace before or after the body affects neither the checksum nor
        // isTheSameContent.
        write(buf, "body", f.getImpl().body().trim());
        return buf.toString();
    }

    private static void writeArgumentSpec(StringBuilder buf, FunctionFormalArgumentDto argument) {
        write(buf, "arg");
        FunctionArgumentDataType dataType = argument.getDataType();
        write(buf, argument.getName());
        write(buf, dataType);
        // Only the two class-typed kinds add a class-name field; every other argument ends after
        // its data type.
        if (dataType == FunctionArgumentDataType.SPECIFIED_CLASS || dataType == FunctionArgumentDataType.EXTERNAL_CLASS) {
            write(buf, argument.getSpecifiedClassCanonicalName());
        }
    }

    public static boolean isTheSameContent(FunctionDto f1, FunctionDto f2) {
        return serialize(f1).equals(serialize(f2));
    }

    private static void write(StringBuilder buf, Object... elements) {
        for (Object e : elements) {
            // A null still gets its separator, so the fields after it stay aligned; for example, a
            // null region id writes "region;;".
            if (e != null) {
                buf.append(e);
            }
            buf.append(SEP);
        }
    }

    /**
     * Yields null when the function has no region, and write then leaves that field empty.
     */
    private static Integer regionId(FunctionDto f) {
        return f.getRegion() != null ? f.getRegion().getId() : null;
    }
}
