/*
 * Lists the operations recorded against work session elements and parses them from JSON. It also
 * groups them into a delete set and a change set, where the change set holds CREATE and UPDATE.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * operation types on elements inside work session.
 */
public enum MpOperation {
    CREATE("CREATE"),
    UPDATE("UPDATE"),
    DELETE("DELETE");

    private String value;
    /**
     * Both sets are wrapped as unmodifiable, so callers can test membership but cannot add to
     * them; isDelete and isChange give the same answer per constant.
     */
    public static final Set<MpOperation> OP_DELETES = Collections.unmodifiableSet(Sets.newHashSet(DELETE));
    public static final Set<MpOperation> OP_CHANGES = Collections.unmodifiableSet(Sets.newHashSet(CREATE, UPDATE));

    private MpOperation(String value) {
        this.value = value;
    }

    @JsonCreator
    public static MpOperation create(String value) {
        if (value == null) {
            return null;
        }
        // This uses the same case-insensitive name match as MpElementType: "update" gives UPDATE,
        // while null or an unknown string gives null.
        for (MpOperation op : values()) {
            if (op.toString().equalsIgnoreCase(value)) {
                return op;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public boolean isDelete() {
        return this == DELETE;
    }

    public boolean isChange() {
        return this == CREATE || this == UPDATE;
    }

}
