/*
 * Persistent definition of a parameter: name, label, description and behaviour flags, an ordered
 * list of input levels, an ordered list of output levels, entries, categories, versioning state
 * and settings for an external data source. Levels and entries are owned through mappedBy with
 * cascade ALL and orphan removal. The add methods therefore set each child's back-reference, and
 * removing a child from its collection deletes it. Level order lives in each level's orderNo,
 * which the add methods and setupLevelOrdering assign and which @OrderBy uses when the lists load.
 * touch() and archive() refresh the timestamp and clear the digest.
 */
package pl.dormezo.mpp.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.ListUtils;
import org.hibernate.annotations.BatchSize;
import org.tordetra.engine.types.date.SimpleDateFormatPool;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.utils.DateUtil;

@Entity
public class Parameter extends Identifiable {

    /**
     * Default for arraySeparator on each new parameter.
     */
    private static final char DEFAULT_ARRAY_SEPARATOR = ',';

    @Column
    @NotNull
    private String name;

    @Column
    @NotNull
    private String label;

    @Column(length = LONG_FIELD_LENGTH)
    private String description;

    private boolean archive;

    /**
     * Sorted by orderNo when loaded. Removing a level from this list deletes its row through
     * orphan removal, and the lists of up to 20 parameters load in one batch.
     */
    @OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(value = "orderNo")
    @BatchSize(size = 20)
    private List<InputLevel> inputParameterLevels = new ArrayList<InputLevel>();

    @OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(value = "orderNo")
    @BatchSize(size = 20)
    private List<OutputLevel> outputParameterLevels = new ArrayList<OutputLevel>();

    /**
     * Left null until addEntry or setEntries runs, so getEntries can return null.
     */
    @OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonIgnore
    private Set<ParameterEntry> entries;

    @ManyToMany
    @BatchSize(size = 20)
    private Set<Category> categories = new HashSet<Category>();

    private boolean nullable;

    /**
     * Defaults to true; toString reports only the false case, as nocache.
     */
    private boolean cacheable = true;


    /**
     * distinct is an SQL reserved word, so the column is named distinct_flag.
     */
    @Column(name = "distinct_flag")
    private boolean distinct;

    private char arraySeparator = DEFAULT_ARRAY_SEPARATOR;

    /**
     * Set at construction to fill the non-null column; touch() and archive() replace it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    /**
     * Up to 40 characters; touch() resets it to null.
     */
    @Column(length = 40)
    private String digest;

    private int workSessionId;

    private boolean head;

    @Column(length = Identifiable.L100)
    private String sort;


    @ManyToOne(fetch = FetchType.LAZY)
    private RegionVersion regionVersion;

    private boolean slave;

    @Column(length = Identifiable.NAME_FIELD_LENGTH)
    private String masterName;

    @Column(name = "external_source")
    private boolean externalSource;

    /**
     * Both query columns are large objects, so query text is not bound by a column length.
     */
    @Lob
    @Column(name = "external_inmem_query")
    private String externalInMemQuery;

    @Lob
    @Column(name = "external_nonmem_query")
    private String externalNonMemQuery;

    @Column(name = "external_datasource")
    private String externalDataSource;

    @Column(name = "auto_refresh")
    private boolean autoRefresh;

    @Column(name = "auto_refresh_period", length = 20)
    private String autoRefreshPeriod;

    /**
     * Adds the input levels and renumbers all levels.
     */
    public void addInputLevel(InputLevel... array) {
        // Each level gets this parameter as owner before joining the list. Renumbering then covers
        // both lists: with one input and one output, adding two inputs gives the inputs 0 to 2 and
        // moves the output to 3. A call with exactly one level resolves to the single-argument
        // overload, which does not renumber.
        for (InputLevel il : array) {
            il.setParameter(this);
            inputParameterLevels.add(il);
        }
        setupLevelOrdering();
    }

    /**
     * Adds the output levels and renumbers all levels.
     */
    public void addOutputLevel(OutputLevel... array) {
        // Outputs are numbered after all inputs; with two inputs and no outputs, adding two
        // outputs numbers them 2 and 3.
        for (OutputLevel parameterLevel : array) {
            parameterLevel.setParameter(this);
            outputParameterLevels.add(parameterLevel);
        }
        setupLevelOrdering();
    }

    /**
     * Numbers input levels first, then output levels, starting from 0.
     */
    public void setupLevelOrdering() {
        // The union is a fresh list, but its elements are the stored level objects, so setting
        // orderNo here changes the levels themselves.
        List<ParameterLevel> levels = getAllParameterLevels();
        for (int i = 0; i < levels.size(); i++) {
            ParameterLevel level = levels.get(i);
            level.setOrderNo(i);
        }
    }

    @JsonIgnore
    @Transient
    public int getLevelCount() {
        // Sum of both list sizes, the same count that setupLevelOrdering numbers.
        return inputParameterLevels.size() + outputParameterLevels.size();
    }

    public void addEntry(ParameterEntry e) {
        if (entries == null) {
            entries = new HashSet<ParameterEntry>();
        }
        // The owner is set before the digest is generated and before insertion, so the entry joins
        // the cascaded, orphan-removing set already linked to this parameter.
        e.setParameter(this);
        e.generateSha1();
        entries.add(e);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    /**
     * touch() runs first, both stamping the time used in the archive name and clearing the digest.
     * The name is read before it is replaced, and only name changes, not label.
     */
    public void archive() {
        touch();
        setArchive(true);
        setName(createArchCode(getLastUpdate()));
    }

    public Set<ParameterEntry> getEntries() {
        return entries;
    }

    public void setEntries(Set<ParameterEntry> entries) {
        this.entries = entries;
    }

    /**
     * Unlike the varargs form, this numbers the level within the input list only: with two inputs
     * the new one gets orderNo 2 whatever numbers the outputs hold. A null list is first replaced
     * by a LinkedList.
     */
    public void addInputLevel(InputLevel level) {
        if (inputParameterLevels == null) {
            inputParameterLevels = new LinkedList<InputLevel>();
        }
        level.setParameter(this);
        level.setOrderNo(inputParameterLevels.size());
        inputParameterLevels.add(level);
    }

    /**
     * Numbers within the output list alone, so with three inputs and no outputs the new output
     * gets 0, not the 3 that setupLevelOrdering would give.
     */
    public void addOutputLevel(OutputLevel level) {
        if (outputParameterLevels == null) {
            outputParameterLevels = new LinkedList<OutputLevel>();
        }
        level.setParameter(this);
        level.setOrderNo(outputParameterLevels.size());
        outputParameterLevels.add(level);
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public char getArraySeparator() {
        return arraySeparator;
    }

    public void setArraySeparator(char arraySeparator) {
        this.arraySeparator = arraySeparator;
    }


    public List<InputLevel> getInputParameterLevels() {
        return inputParameterLevels;
    }

    public List<OutputLevel> getOutputParameterLevels() {
        return outputParameterLevels;
    }

    @JsonIgnore
    public List<ParameterLevel> getAllParameterLevels() {
        // commons-collections union returns a new list with every input level followed by every
        // output level, so adding to it changes neither stored list.
        return ListUtils.union(inputParameterLevels, outputParameterLevels);
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }


    /**
     * Clearing the digest means a value computed before this change does not stay attached to the
     * updated parameter.
     */
    public void touch() {
        this.lastUpdate = DateUtil.touch(lastUpdate);
        setDigest(null);
    }

    public Set<Category> getCategories() {
        return categories;
    }

    public void addCategory(Category cat) {
        // Recreates the set when setCategories left it null.
        if (categories == null) {
            categories = new HashSet<Category>();
        }
        categories.add(cat);
    }

    public void setCategories(Set<Category> categories) {
        this.categories = categories;
    }

    public int getWorkSessionId() {
        return workSessionId;
    }

    public void setWorkSessionId(int workSessionId) {
        this.workSessionId = workSessionId;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public RegionVersion getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    public Integer getRegionVersionId() {
        // Boxed null when no region version is attached.
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public String getRegionVersionNumber() {
        return regionVersion != null ? regionVersion.getNumber() : null;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public boolean isSlave() {
        return slave;
    }

    public void setSlave(boolean slave) {
        this.slave = slave;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }


    public String getExternalInMemQuery() {
        return externalInMemQuery;
    }

    public void setExternalInMemQuery(String externalInMemQuery) {
        this.externalInMemQuery = externalInMemQuery;
    }

    public String getExternalNonMemQuery() {
        return externalNonMemQuery;
    }

    public void setExternalNonMemQuery(String externalNonMemQuery) {
        this.externalNonMemQuery = externalNonMemQuery;
    }

    public boolean isExternalSource() {
        return externalSource;
    }

    public void setExternalSource(boolean externalSource) {
        this.externalSource = externalSource;
    }

    public String getExternalDataSource() {
        return externalDataSource;
    }

    public void setExternalDataSource(String externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public String getAutoRefreshPeriod() {
        return autoRefreshPeriod;
    }

    public void setAutoRefreshPeriod(String autoRefreshPeriod) {
        this.autoRefreshPeriod = autoRefreshPeriod;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Parameter#").append(getId());
        sb.append('[').append(name);
        sb.append(", levels=").append(getLevelCount());
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", sessid=").append(workSessionId);
        sb.append(nullable ? ", nullable" : ", notnull");
        if (archive) {
            sb.append(", archive");
        }
        if (!cacheable) {
            sb.append(", nocache");
        }
        if (distinct) {
            sb.append(", distinct");
        }
        // The master name is printed only for a slave parameter.
        if (slave) {
            sb.append(", slave, master=").append(masterName);
        }
        if (externalSource) {
            sb.append(", ext source=");
            // An external source without a named datasource prints std.
            sb.append(externalDataSource != null ? externalDataSource : "std");
        }
        if (autoRefresh) {
            sb.append(", refresh=").append(autoRefreshPeriod);
        }
        sb.append(head ? ", head" : ", session");
        if (regionVersion != null) {
            sb.append(", rv=").append(print(regionVersion));
        }
        sb.append(']');
        return sb.toString();
    }

    private String createArchCode(Date timestamp) {
        String timeStr = dateToString(timestamp);
        return createArchCode(name, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        // A null name formats as the text null.
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String dateToString(Date date) {
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    /**
     * Renders the region code and version number as code/number, with ? for a missing region; code
     * A and number 3 give A/3.
     */
    private String print(RegionVersion rv) {
        Region r = rv.getRegion();
        return (r != null ? r.getCode() : "?") + "/" + rv.getNumber();

    }
}
