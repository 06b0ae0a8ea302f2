/*
 * Holds one decision-table definition in memory: ordered input and output level lists, categories
 * with their derived access-right names, the region and version it is bound to, and settings. The
 * level methods treat both lists as one sequence with inputs first, so a 0-based index below the
 * input count picks an input and higher indexes pick outputs. Moving a level between the lists
 * builds a new level object through copyTo. Category changes go through addCategory or
 * removeCategory so the read and write right sets stay in step with the list. copy builds a new
 * instance through the same adders, and only setCode refreshes codeLowercase.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.helper.StrUtil;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.IntervalFormatter;
import pl.dormezo.mpp.utils.Messages;

/**
 * Definition of a parameter (decision table): its input levels (matched against the context),
 * output levels (the values) and settings. Levels are numbered inputs first, starting with 1 in
 * level numbers and with 0 in level indexes.
 */
public class ParameterDto implements Parameterisable, Trackable, GroupElement {

    /**
     * Built once when the class loads, so the unit words are read from Messages a single time and
     * shared by every instance. getLastChange formats elapsed milliseconds with it.
     */
    private static final IntervalFormatter LU_FORMATTER = new IntervalFormatter(
            Messages.message("lexical.years"),
            Messages.message("lexical.months"),
            Messages.message("lexical.days"),
            Messages.message("lexical.hours"),
            Messages.message("lexical.minutes"),
            Messages.message("lexical.ago")
    );

    private int id;

    private String code;

    /**
     * Derived from code, kept in sync only by setCode.
     */
    private String codeLowercase;

    private String label;

    private String description;

    /**
     * Never reassigned, so getInputLevels hands out this live list, and changes a caller makes to
     * it alter the parameter directly; the same holds for outputLevels.
     */
    private List<InputLevelDto> inputLevels = new ArrayList<>();

    private List<OutputLevelDto> outputLevels = new ArrayList<>();

    /**
     * Reassigned only by setCategories. Additions made through the list returned by getCategories
     * bypass the right-name sets, which only addCategory, setCategories and removeCategory
     * maintain.
     */
    private List<CategoryDto> categories = new ArrayList<>();

    /**
     * Right names derived from access-control categories (PAR_R_CAT_ / PAR_W_CAT_ plus the upper-cased name).
     */
    @JsonIgnore
    private final Set<String> readAccessControlCategories = new LinkedHashSet<>();

    /**
     * Write-right counterpart of readAccessControlCategories, maintained by the same methods. It
     * is final and cleared in place, so a reference taken from the getter stays the live set.
     */
    @JsonIgnore
    private final Set<String> writeAccessControlCategories = new LinkedHashSet<>();

    private boolean nullable;

    /**
     * Defaults to true, so a new parameter is cacheable until set otherwise.
     */
    private boolean cacheable = true;

    private String sort;

    private boolean archive;

    private Date lastUpdate;

    private String digest;

    private boolean head;

    private int sessionId;

    private RegionDto region;

    private RegionVersionDto regionVersion;

    private boolean slave;

    private String masterName;

    private boolean distinct;

    private boolean externalSource;

    private String externalInMemQuery;

    private String externalNonMemQuery;

    private String externalDataSource;

    private boolean autoRefresh;

    private String autoRefreshPeriod;

    public ParameterDto() {
    }

    /**
     * Goes through setCode so codeLowercase is filled; all other settings keep their defaults,
     * such as cacheable true and empty lists.
     */
    public ParameterDto(int id, String code, int sessionId) {
        this.id = id;
        setCode(code);
        this.sessionId = sessionId;
    }

    // ----------------------------------------------------------------- levels

    public List<InputLevelDto> getInputLevels() {
        return inputLevels;
    }

    public List<OutputLevelDto> getOutputLevels() {
        return outputLevels;
    }

    public void addInputLevel(InputLevelDto level) {
        inputLevels.add(level);
    }

    public void addOutputLevel(OutputLevelDto level) {
        outputLevels.add(level);
    }

    public int getInputLevelCount() {
        return inputLevels.size();
    }

    public int getOutputLevelCount() {
        return outputLevels.size();
    }

    public int getLevelCount() {
        return inputLevels.size() + outputLevels.size();
    }

    /**
     * All levels, inputs first, in a new list.
     */
    @JsonIgnore
    public List<ParameterLevelDto> getAllLevels() {
        // Sized to the total so the two addAll calls never grow the list. The result is a new
        // list, so reordering it leaves the parameter untouched, while the level objects
        // themselves are shared.
        List<ParameterLevelDto> all = new ArrayList<>(getLevelCount());
        all.addAll(inputLevels);
        all.addAll(outputLevels);
        return all;
    }

    /**
     * Level at a 0-based index, inputs first.
     */
    public ParameterLevelDto getLevel(int index) {
        int inputs = inputLevels.size();
        // Example: with 2 inputs and 3 outputs, index 1 gives the second input and index 3 gives
        // outputs.get(1). An index outside 0..4 throws from the list.
        return index < inputs ? inputLevels.get(index) : outputLevels.get(index - inputs);
    }

    /**
     * Codes of all levels, inputs first, each code once.
     */
    @JsonIgnore
    public List<String> getUniqueCodesFromAllLevels() {
        // A LinkedHashSet drops repeated codes while keeping first-seen order, so inputs [A, B]
        // and outputs [A, C] give [A, B, C].
        Set<String> codes = new LinkedHashSet<>();
        for (ParameterLevelDto level : getAllLevels()) {
            codes.add(level.getCode());
        }
        return new ArrayList<>(codes);
    }

    /**
     * 1-based number of the first level with the code (the number of its matrix column); null when
     * no level has it.
     */
    public Integer getLevelNo(String levelCode) {
        List<ParameterLevelDto> all = getAllLevels();
        // Walks the combined list so the number matches the matrix column numbering. Example:
        // inputs [A, B] and output [C] give 3 for C.
        for (int i = 0; i < all.size(); i++) {
            if (Objects.equals(all.get(i).getCode(), levelCode)) {
                return i + 1;
            }
        }
        return null;
    }

    /**
     * Same result as getLevelNo, null included.
     */
    public Integer findLevelNo(String levelCode) {
        return getLevelNo(levelCode);
    }

    /**
     * First level with the code, or null.
     */
    public ParameterLevelDto findLevelByCode(String levelCode) {
        // Searches in the same order as getLevelNo, so the level returned is the one whose number
        // getLevelNo reports.
        for (ParameterLevelDto level : getAllLevels()) {
            if (Objects.equals(level.getCode(), levelCode)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Finds a stored level by its id (persisted true) or a new level by its temporary id.
     */
    public ParameterLevelDto findLevelById(int id, boolean persisted) {
        for (ParameterLevelDto level : getAllLevels()) {
            // New levels are matched on getNewTmpId because they have no stored id yet; the first
            // match wins.
            if (persisted ? level.getId() == id : level.getNewTmpId() == id) {
                return level;
            }
        }
        return null;
    }

    /**
     * Removes the level with the id (when positive) or else with the temporary id.
     */
    public void deleteLevelBasedOnId(int id, int tmpId) {
        // Both lists are filtered so the caller need not know the level's kind, and every matching
        // level is removed, not just the first.
        inputLevels.removeIf(level -> matches(level, id, tmpId));
        outputLevels.removeIf(level -> matches(level, id, tmpId));
    }

    /**
     * Moves a level to a position among all levels (0-based, inputs first), keeping its kind: an
     * input stays among the inputs and an output among the outputs.
     */
    public void switchLevelPosition(ParameterLevelDto level, int index) {
        if (level instanceof InputLevelDto) {
            // Removed first so the position is clamped against the list without the level. Example
            // with 3 inputs: moving an input to index 5 clamps to 2, the last input slot.
            inputLevels.remove(level);
            inputLevels.add(clamp(index, inputLevels.size()), (InputLevelDto) level);
        } else {
            outputLevels.remove(level);
            // The overall index is shifted by the input count. Example with 3 inputs and 2
            // outputs: index 1 gives -2, which clamps to 0, so the output becomes the first output
            // instead of crossing into the inputs.
            outputLevels.add(clamp(index - inputLevels.size(), outputLevels.size()), (OutputLevelDto) level);
        }
    }

    /**
     * Turns an input level into an output level placed at the position among all levels (0-based,
     * inputs first). The new level keeps id, temporary id, code, label, type and foreign key.
     */
    public OutputLevelDto switchToOutputLevel(InputLevelDto level, int index) {
        // Removed before the position is computed, so the input count used below is already one
        // smaller.
        inputLevels.remove(level);
        OutputLevelDto output = new OutputLevelDto();
        level.copyTo(output);
        // Set explicitly so the new object carries the temporary id that findLevelById and
        // deleteLevelBasedOnId use for unsaved levels.
        output.setNewTmpId(level.getNewTmpId());
        // Example: with 3 inputs and 2 outputs, moving an input to index 3 leaves 2 inputs, and 3
        // - 2 = 1 makes it the second output.
        outputLevels.add(clamp(index - inputLevels.size(), outputLevels.size()), output);
        return output;
    }

    /**
     * Turns an output level into an input level placed at the position among all levels (0-based).
     * The new level keeps id, temporary id, code, label, type and foreign key.
     */
    public InputLevelDto switchToInputLevel(OutputLevelDto level, int index) {
        outputLevels.remove(level);
        InputLevelDto input = new InputLevelDto();
        level.copyTo(input);
        input.setNewTmpId(level.getNewTmpId());
        // The index is used as is, clamped to the input count, so a position past the inputs makes
        // the level the last input.
        inputLevels.add(clamp(index, inputLevels.size()), input);
        return input;
    }

    /**
     * True when the level at the 0-based index is an output level kept in external storage.
     */
    public boolean isExternalLevel(int levelIndex) {
        int outputIndex = levelIndex - inputLevels.size();
        // Example with 2 inputs and 1 output: index 1 gives -1 and index 3 gives 1. Both return
        // false without touching the list; only index 2 consults isExternal.
        return outputIndex >= 0 && outputIndex < outputLevels.size() && outputLevels.get(outputIndex).isExternal();
    }

    /**
     * True when any output level is kept in external storage.
     */
    public boolean hasExternalStorage() {
        for (OutputLevelDto level : outputLevels) {
            if (level.isExternal()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(ParameterLevelDto level, int id, int tmpId) {
        // A positive id selects by stored id. An id of 0 or less falls back to the temporary id,
        // so unsaved levels are deleted by tmpId.
        return id > 0 ? level.getId() == id : level.getNewTmpId() == tmpId;
    }

    private static int clamp(int position, int size) {
        // Bounds an insert position to 0..size so List.add never throws. Example: clamp(-2, 3) is
        // 0 and clamp(7, 3) is 3.
        return Math.max(0, Math.min(position, size));
    }

    // ------------------------------------------------------------- categories

    public List<CategoryDto> getCategories() {
        return categories;
    }

    /**
     * Replaces the categories; the access-control right names are rebuilt from them.
     */
    public void setCategories(List<CategoryDto> categories) {
        // A new list is used, so the caller's list is neither kept nor changed. The right sets are
        // emptied first so the names of dropped categories disappear, and a null argument throws
        // in the loop.
        this.categories = new ArrayList<>();
        readAccessControlCategories.clear();
        writeAccessControlCategories.clear();
        for (CategoryDto cat : categories) {
            addCategory(cat);
        }
    }

    /**
     * Access-control categories also register the read and write right names.
     */
    public void addCategory(CategoryDto cat) {
        if (cat.isAccessControl()) {
            // Upper-casing uses the default locale; example: an access-control category named fin
            // adds PAR_R_CAT_ plus FIN. The sets ignore a repeat, while the list below still takes
            // a duplicate category.
            readAccessControlCategories.add(SystemRights.PAR_R_CAT_ + cat.getName().toUpperCase());
            writeAccessControlCategories.add(SystemRights.PAR_W_CAT_ + cat.getName().toUpperCase());
        }
        categories.add(cat);
    }

    public void addCategories(Set<CategoryDto> categoriesToAdd) {
        for (CategoryDto cat : categoriesToAdd) {
            addCategory(cat);
        }
    }

    /**
     * Removes the category and its right names (built from the upper-cased name).
     */
    public void removeCategory(CategoryDto category) {
        // Right names are removed even for a category without access control, which leaves the
        // sets unchanged then. The list removal uses CategoryDto equality, that is the name, and
        // drops only the first match.
        String catNameUpperCase = category.getName().toUpperCase();
        readAccessControlCategories.remove(SystemRights.PAR_R_CAT_ + catNameUpperCase);
        writeAccessControlCategories.remove(SystemRights.PAR_W_CAT_ + catNameUpperCase);
        categories.remove(category);
    }

    public Set<String> getReadAccessControlCategories() {
        // Live sets, not copies; changes made through them are not reflected in the categories
        // list.
        return readAccessControlCategories;
    }

    public Set<String> getWriteAccessControlCategories() {
        return writeAccessControlCategories;
    }

    // ------------------------------------------------------------------ copy

    /**
     * Deep copy: levels, categories, region and version are copied too.
     */
    public ParameterDto copy() {
        // The constructor runs setCode, so the copy's codeLowercase is filled too.
        ParameterDto dto = new ParameterDto(id, code, sessionId);
        dto.setLabel(label);
        dto.setDescription(description);
        for (InputLevelDto level : inputLevels) {
            dto.addInputLevel(level.copy());
        }
        for (OutputLevelDto level : outputLevels) {
            dto.addOutputLevel(level.copy());
        }
        for (CategoryDto cat : categories) {
            // Added through addCategory so the copy's read and write right sets are rebuilt from
            // the copied categories instead of being shared.
            dto.addCategory(cat.copy());
        }
        dto.setNullable(nullable);
        dto.setCacheable(cacheable);
        dto.setSort(sort);
        dto.setArchive(archive);
        dto.setLastUpdate(lastUpdate);
        dto.setDigest(digest);
        dto.setHead(head);
        if (region != null) {
            dto.setRegion(region.copy());
        }
        if (regionVersion != null) {
            dto.setRegionVersion(regionVersion.copy());
        }
        dto.setSlave(slave);
        dto.setMasterName(masterName);
        dto.setDistinct(distinct);
        dto.setExternalSource(externalSource);
        dto.setExternalInMemQuery(externalInMemQuery);
        dto.setExternalNonMemQuery(externalNonMemQuery);
        dto.setExternalDataSource(externalDataSource);
        dto.setAutoRefresh(autoRefresh);
        dto.setAutoRefreshPeriod(autoRefreshPeriod);
        return dto;
    }

    // -------------------------------------------------------- identification

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
        // The only place codeLowercase is written, which is why the constructor, trimCode and copy
        // all go through setCode.
        this.codeLowercase = StrUtil.lowercase(code);
    }

    /**
     * A parameter's name is its code.
     */
    public String getName() {
        return code;
    }

    public String getCodeLowercase() {
        return codeLowercase;
    }

    /**
     * A null code stays null.
     */
    public void trimCode() {
        // Goes through setCode so codeLowercase follows the trimmed code.
        setCode(StringUtils.trim(code));
    }

    public boolean isNewObject() {
        // 0 is the id of a parameter not stored yet, and the no-argument constructor leaves the id
        // there.
        return id == 0;
    }

    @Override
    public int getElementId() {
        // GroupElement identity maps onto this parameter's id, code and session id.
        return getId();
    }

    @Override
    public String getElementCode() {
        return getCode();
    }

    @Override
    public int getElementSid() {
        return getSessionId();
    }

    // ----------------------------------------------------- region and version

    @Override
    public RegionDto getRegion() {
        return region;
    }

    public void setRegion(RegionDto region) {
        this.region = region;
    }

    @Override
    public RegionVersionDto getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersionDto regionVersion) {
        this.regionVersion = regionVersion;
    }

    @Override
    public String getRegionCode() {
        return region != null ? region.getCode() : null;
    }

    @Override
    public String getRegionVersionNumber() {
        return regionVersion != null ? regionVersion.getNumber() : null;
    }

    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    /**
     * Like getRegionVersionId, but 0 when there is no version.
     */
    public int getRvid() {
        // Example: with no version this gives 0, where getRegionVersionId gives null.
        return regionVersion != null ? regionVersion.getId() : 0;
    }

    /**
     * "REGION/VERSION" when both are set, otherwise null.
     */
    public String getRegionString() {
        if (region != null && regionVersion != null) {
            // Example: region MOTOR with version number 2 gives MOTOR/2. With only one of the two
            // set, the result is still null.
            return region.getCode() + "/" + regionVersion.getNumber();
        }
        return null;
    }

    @Override
    public String getProfileCode() {
        return region == null ? null : region.getProfileCode();
    }

    /**
     * Global means attached to no region and no version.
     */
    public boolean isGlobalParameter() {
        return region == null && regionVersion == null;
    }

    // --------------------------------------------------------------- settings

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

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * A match is required when the parameter is not nullable.
     */
    public boolean isMatchRequired() {
        return !nullable;
    }

    public void setMatchRequired(boolean matchRequired) {
        // Both views share the nullable field: setMatchRequired(true) stores nullable false.
        this.nullable = !matchRequired;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Time since the last update, in words; lastUpdate must be set.
     */
    @JsonIgnore
    public String getLastChange() {
        // Computed from the clock at call time, so the text changes between calls.
        return LU_FORMATTER.format(System.currentTimeMillis() - lastUpdate.getTime());
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    @Override
    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    @Override
    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isSlave() {
        return slave;
    }

    public void setSlave(boolean slave) {
        this.slave = slave;
    }

    /**
     * A slave parameter is an alias of its master: it has no matrix of its own.
     */
    @JsonIgnore
    public boolean isAlias() {
        return slave;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isExternalSource() {
        return externalSource;
    }

    public void setExternalSource(boolean externalSource) {
        this.externalSource = externalSource;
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
        return toString(false);
    }

    /**
     * With details, the levels and categories are printed too.
     */
    public String toString(boolean details) {
        // Example shape: ParameterDto#7[TARIFF, levels=2/1, lastUpdate=..., sessId=0, head]. The
        // version part appears only when a version is set, with ? in place of a missing region.
        StringBuilder sb = new StringBuilder(200);
        sb.append("ParameterDto#").append(id);
        sb.append('[').append(code);
        sb.append(", levels=").append(getInputLevelCount()).append('/').append(getOutputLevelCount());
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", sessId=").append(sessionId);
        sb.append(", ").append(head ? "head" : "session");
        if (regionVersion != null) {
            sb.append(", ver=").append(region != null ? region.getCode() : "?")
                    .append('/').append(regionVersion.getNumber());
        }
        if (archive) {
            sb.append(", archived");
        }
        if (details) {
            sb.append(", in=").append(inputLevels);
            sb.append(", out=").append(outputLevels);
            sb.append(", categories=").append(categories);
        }
        sb.append(']');
        return sb.toString();
    }
}
