/*
 * Mutable bean for one parameter definition, with Lombok accessors. A single list of levels is
 * split by the inputLevels count into input and output levels. The remaining fields describe
 * caching, the master parameter, and loading from an external source.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tordetra.engine.core.parameter.Level;

import lombok.Getter;
import lombok.Setter;

/**
 * Definition of a parameter as the engine evaluates it: its levels, the first inputLevels of
 * which are input levels and the rest output levels, and how its entries are loaded.
 */
@Getter
@Setter
public class MpParameter {

    private Integer id;
    private String name;
    /**
     * The field is final, so Lombok generates no setter for it; callers fill this list in place,
     * and its order decides which levels count as input.
     */
    private final List<Level> levels = new ArrayList<>();
    private int inputLevels;
    private boolean nullable;
    private boolean cacheable;
    private boolean distinct;
    private Date lastUpdate;
    private Date loadedAt;
    private Integer regionVersionId;
    private boolean slave;
    private String masterName;
    private int entriesCount;
    private boolean externalSource;
    private String externalDataSource;
    private String externalInMemQuery;
    private String externalNonMemQuery;
    private boolean autoRefresh;
    /** Refresh period of an external source, e.g. "30s", "15m", "2h", "1d". */
    private String autoRefreshPeriod;

    public int getOutputLevels() {
        // The count is derived, not stored: e.g. 5 levels with inputLevels 3 give 2 output levels,
        // and the result goes negative if inputLevels exceeds the list size.
        return levels.size() - inputLevels;
    }

    @Override
    public String toString() {
        return name + "#" + id;
    }
}
