/*
 * Computes SHA1 digests for parameter data: a header digest over serialized metadata, a matrix
 * digest over row digests, and a combined digest of both. Metadata is written as semicolon-joined
 * groups, each ending with the separator, and optional sections appear only when their flag is
 * set. Categories are sorted by name and row digests are sorted before chaining, so neither
 * ordering affects the result, while input and output levels keep their list order.
 */
package pl.dormezo.mpp.mp.service.helper;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.utils.Sha1Encryption;

/**
 * Supports computing SHA1 digest for MP data.
 */
public abstract class ParamSha1Helper {

    private final static Logger log = LoggerFactory.getLogger(ParamSha1Helper.class);
    private static final String SEP = ";";

    public static String serializeParamMetadata(ParameterDto p) {
        StringBuilder buf = new StringBuilder();
        // write joins its arguments with SEP and appends a trailing SEP, e.g. ("a", true, 3) gives
        // "a;true;3;"; StringUtils.join writes null elements as empty text.
        write(buf,
                p.getCode(),
                p.getLabel(),
                p.getDescription(),
                p.isNullable(),
                p.isCacheable(),
                p.getSort()
        );


        // Marker strings such as "slave" and "distinct" make each optional section visible in the
        // digest only when its flag is set.
        if (p.isSlave()) {
            write(buf,
                    "slave",
                    "master=" + p.getMasterName()
            );
        }
        if (p.isDistinct()) {
            write(buf, "distinct");
        }
        if (p.isExternalSource()) {
            write(buf,
                    "ext",
                    "ext.inmem",
                    p.getExternalInMemQuery(),
                    "ext.nonmem",
                    p.getExternalNonMemQuery(),
                    "datasource",
                    p.getExternalDataSource()
            );
        }
        if (p.isAutoRefresh()) {
            write(buf, "auto-refresh", p.getAutoRefreshPeriod());
        }

        // Levels are written in list order, so reordering them changes the header digest.
        for (InputLevelDto level : p.getInputLevels()) {
            write(buf,
                    "IN",
                    level.getCode(),
                    level.getLabel(),
                    level.getType(),
                    level.getMatcher(),
                    level.isReverseMatcher(),
                    level.getLevelCreator(),
                    level.getProperty(),
                    level.isUnion(),
                    level.getForeignKey()
            );
        }
        for (OutputLevelDto level : p.getOutputLevels()) {
            write(buf,
                    "OUT",
                    level.getCode(),
                    level.getLabel(),
                    level.getType(),
                    level.isArray(),
                    level.isExternal(),
                    level.getForeignKey());
        }

        // categories are written in sorted order
        Set<String> catNames = new TreeSet<>();
        // The TreeSet sorts names and drops duplicates, so two categories with the same name are
        // written once.
        for (CategoryDto cat : p.getCategories()) {
            catNames.add(cat.getName());
        }
        for (String catName : catNames) {
            write(buf, "CAT", catName);
        }

        return buf.toString();
    }

    public static String getSha1(String headerSha1, String matrixSha1) {
        // The header digest comes before the matrix digest in the concatenated text, so swapping
        // the arguments changes the result.
        return Sha1Encryption.encode(headerSha1 + matrixSha1);
    }

    public static String getHeaderSha1(ParameterDto p) {
        String metadata = serializeParamMetadata(p);
        log.debug("serialized meta: {}", metadata);
        return Sha1Encryption.encode(metadata);
    }


    public static String getRowSha1(String[] cells) {
        try {
            // Returns null after logging if encryption throws GeneralSecurityException.
            return Sha1Encryption.encrypt(cells);
        } catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    public static String getMatrixSha1(List<String> sha1Store) {
        // Sorts the caller's list in place. For example, ["b","a"] becomes ["a","b"], then sha =
        // encode("" + "a"), then sha = encode(sha + "b"); an empty list returns "".
        Collections.sort(sha1Store);

        String sha = "";
        for (String s : sha1Store) {
            sha = Sha1Encryption.encode(sha + s);
        }
        return sha;
    }

    private static void write(StringBuilder buf, Object... elements) {
        buf.append(StringUtils.join(elements, SEP));
        buf.append(SEP);
    }

}
