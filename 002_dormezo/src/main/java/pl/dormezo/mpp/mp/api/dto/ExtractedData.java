/*
 * Holds one extract line as three immutable strings, with Lombok adding the getters and toString.
 */
package pl.dormezo.mpp.mp.api.dto;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.ToString;

/**
 * One line of an extract: the code of a parameter or function, the SHA-1 of its content and its
 * region.
 */
@Getter
@ToString
public class ExtractedData {

    private final String code;

    private final String sha;

    private final String regionCode;

    public ExtractedData(String code, String sha, String regionCode) {
        this.code = code;
        this.sha = sha;
        this.regionCode = regionCode;
    }

    /**
     * Same content (SHA-1) in the same region. No region is the empty cell of an extract file.
     */
    public boolean equalsSha1AndRegion(ExtractedData other) {
        // defaultString turns a null region into an empty one, so null and empty regions match.
        // The code is not compared, and a null other throws.
        return Objects.equals(sha, other.sha)
                && StringUtils.defaultString(regionCode).equals(StringUtils.defaultString(other.regionCode));
    }
}
