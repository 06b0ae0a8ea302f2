/*
 * Value key whose Lombok-generated equals and hashCode compare both numbers, so keys built from
 * equal numbers find the same cache entry.
 */
package pl.dormezo.mpp.mp.manager.query;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Key of a cached query over one level of one parameter's matrix (MpQueryCache).
 */
@Getter
@EqualsAndHashCode
@ToString
public final class QueryKey {

    private final int parameterId;

    private final int levelNo;

    public QueryKey(int parameterId, int levelNo) {
        this.parameterId = parameterId;
        this.levelNo = levelNo;
    }
}
