package pl.dormezo.hyperon.runtime.core;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One stored version of a parameter or function of a code: published (head) in a region version
 * or globally, or a copy in a work session.
 */
@Getter
@AllArgsConstructor
public class ElementVersion {

    private final int id;
    private final String code;
    private final int sessionId;
    private final boolean head;
    /** Null for an element in no region. */
    private final String regionCode;
    private final String profileCode;
    private final String versionNumber;
    private final Date lastUpdate;

    /**
     * @return the key the element is cached under: code@version:session, or code:session when it
     *         is in no region version, e.g. "tariff@2:0"
     */
    public String uid() {
        return versionNumber != null ? code + "@" + versionNumber + ":" + sessionId : code + ":" + sessionId;
    }

    @Override
    public String toString() {
        return uid() + "#" + id;
    }
}
