/*
 * Carries one function's data: its name, which also serves as its code, type, implementation,
 * archive and head flags, session id, optional region and region version, and category list.
 * Adding or removing categories keeps two sets of read and write right names in step with the
 * access-control categories. The region getters return null, or 0 for getRvid, when no region or
 * version is set, and a function with neither counts as global. copy rebuilds the object field by
 * field, and getDigest hashes the name, the type and the implementation's data.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

import pl.dormezo.hyperon.runtime.helper.StrUtil;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.IntervalFormatter;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.Sha1Encryption;

public class FunctionDto implements Parameterisable, Trackable, GroupElement {
    /**
     * Built once, when the class is loaded, from the localized unit words. getLastChange uses it
     * to turn the age of lastUpdate into text.
     */
    private static final IntervalFormatter LU_FORMATTER = new IntervalFormatter(
            Messages.message("lexical.years"),
            Messages.message( "lexical.months"),
            Messages.message( "lexical.days"),
            Messages.message( "lexical.hours"),
            Messages.message( "lexical.minutes"),
            Messages.message( "lexical.ago")
    );

    private int id;

    private String name;

    /**
     * Kept in step with name only through setName. Every constructor that takes a name, and
     * trimCode, go through setName, but the no-arg constructor leaves both fields null.
     */
    private String nameLowercase;

    private String type;

    private FunctionImplDto impl;

    private boolean archive;

    private Date lastUpdate;


    /**
     * toString prints "head" when this is true and "session" otherwise.
     */
    private boolean head;

    private int sessionId;

    private RegionDto region;

    private RegionVersionDto regionVersion;

    private List<CategoryDto> categories = new LinkedList<>();

    /**
     * Filled by addAccessControlCategory and kept out of JSON. LinkedHashSet keeps insertion order
     * and drops duplicates, so adding the same access-control category twice gives one right name
     * here but two entries in categories.
     */
    @JsonIgnore
    private final Set<String> readAccessControlCategories = new LinkedHashSet<>();

    @JsonIgnore
    private final Set<String> writeAccessControlCategories = new LinkedHashSet<>();

    public FunctionDto() {
    }

    /**
     * sessionId stays 0 and no region or version is set.
     */
    public FunctionDto(int id, String name, String type) {
        setName(name);
        this.id = id;
        this.type = type;
    }

    public FunctionDto(int id, String name, int sid) {
        setName(name);
        this.id = id;
        this.sessionId = sid;

    }

    /**
     * A non-null ver creates a version that holds only its number. region stays null, so
     * getRegionString returns null, isGlobalFunction returns false and toString prints "?" for the
     * region code.
     */
    public FunctionDto(int id, String name, int sid, String ver) {
        setName(name);
        this.id = id;
        this.sessionId = sid;
        // version support
        if (ver != null) {
            this.regionVersion = new RegionVersionDto();
            regionVersion.setNumber(ver);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @NotBlank(message = "{function.name.nullValue}")
    public String getName() {
        return name;
    }

    public String getNameLowercase() {
        return nameLowercase;
    }

    public void setName(String name) {
        this.name = name;
        this.nameLowercase = StrUtil.lowercase(name);
    }

    @NotNull(message = "{function.type.nullValue}")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public FunctionImplDto getImpl() {
        return impl;
    }

    public void setImpl(FunctionImplDto impl) {
        this.impl = impl;
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public int getSessionId() {
        return sessionId;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String getCode() {
        // The name doubles as the code, and getElementCode delegates here.
        return name;
    }

    public List<CategoryDto> getCategories() {
        return categories;
    }

    /**
     * Access-control categories also register read and write right names (PAR_R_CAT_ or PAR_W_CAT_
     * plus the upper-cased category name).
     */
    public void addCategory(CategoryDto cat) {
        // The right names are registered before the category joins the list. A null cat fails at
        // isAccessControl.
        if (cat.isAccessControl()) {
            addAccessControlCategory(cat);
        }
        categories.add(cat);
    }


    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    @Override
    public int getElementId() {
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

    @Override
    public boolean isHead() {
        return head;
    }

    @Override
    public RegionDto getRegion() {
        return region;
    }

    @Override
    public RegionVersionDto getRegionVersion() {
        return regionVersion;
    }

    @Override
    public String getRegionVersionNumber() {
        return regionVersion != null ? regionVersion.getNumber() : null;
    }

    @Override
    public String getRegionCode() {
        return region != null ? region.getCode() : null;
    }

    /**
     * Boxed variant that returns null when there is no version, while getRvid returns 0 in that
     * case.
     */
    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public int getRvid() {
        return regionVersion != null ? regionVersion.getId() : 0;
    }

    public String getRegionString() {
        // Both parts are required. Region code "R1" with version number "2" gives "R1/2", and
        // either one missing gives null.
        if (region != null && regionVersion != null) {
            return region.getCode() + "/" + regionVersion.getNumber();
        }
        return null;
    }

    public String getOperator() {
        return "unknown";
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("FunctionDto#").append(id);
        sb.append('[').append(name);
        sb.append(", type=").append(type);
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", impl=").append(impl);
        sb.append(", sessId=").append(sessionId);
        sb.append(", ").append(head ? "head" : "session");
        if (regionVersion != null) {
            sb.append(", ver=").append(region != null ? region.getCode() : "?")
                    .append('/').append(regionVersion.getNumber());
        }
        if (archive) {
            sb.append(", archived");
        }
        sb.append(']');
        return sb.toString();
    }

    public FunctionDto copy() {
        // The three-argument constructor sets name, nameLowercase and type, then the scalar fields
        // are copied one by one.
        FunctionDto dto = new FunctionDto(id, name, type);

        dto.setLastUpdate(lastUpdate);
        dto.setArchive(archive);
        dto.setHead(head);
        dto.setSessionId(sessionId);

        if (impl != null) {
            dto.setImpl(impl.copy());
        }

        // Categories are re-added through addCategory, so the copy's read and write right sets are
        // rebuilt from its categories rather than copied.
        for (CategoryDto cat : categories) {
            dto.addCategory(cat.copy());
        }

        // region and regionVersion are given to the copy only through their own copy(), never by
        // reference.
        if (region != null) {
            dto.setRegion(region.copy());
        }
        if (regionVersion != null) {
            dto.setRegionVersion(regionVersion.copy());
        }

        return dto;
    }

    public boolean isNewObject() {
        // An id of 0, the int default, marks a function not yet stored.
        return id == 0;
    }

    public void setRegion(RegionDto region) {
        this.region = region;
    }

    public void setRegionVersion(RegionVersionDto regionVersion) {
        this.regionVersion = regionVersion;
    }

    /**
     * After this isGlobalFunction returns true and getRegionString returns null.
     */
    public void clearRegion() {
        setRegion(null);
        setRegionVersion(null);
    }

    public String getInfo() {
        return impl != null ? impl.getInfo() : "<no impl>";
    }

    public void trimCode() {
        setName(StringUtils.trim(name));
    }

    public String getDigest() throws GeneralSecurityException {
        // Requires impl to be set. The order name, type, then the implementation data is part of
        // the input to the hash, so reordering these steps changes every digest produced.
        List<String> data = new ArrayList<>();
        data.add(name);
        data.add(type);
        data.addAll(impl.getDataToDigest());
        return Sha1Encryption.encrypt(data.toArray(new String[data.size()]));
    }

    public void addCategories(Set<CategoryDto> categories) {
        for (CategoryDto cat : categories) {
            addCategory(cat);
        }
    }

    public void removeCategories(Set<CategoryDto> categoriesToRemove) {
        for (CategoryDto cat : categoriesToRemove) {
            removeCategory(cat);
        }
    }

    public void removeCategory(CategoryDto category) {
        // The right names are derived from the category name whether or not the category is
        // access-control. Removing a name that is absent leaves the sets unchanged.
        String catNameUpperCase = category.getName().toUpperCase();
        String readRightCatName = SystemRights.PAR_R_CAT_ + catNameUpperCase;
        String writeRightCatName = SystemRights.PAR_W_CAT_ + catNameUpperCase;
        if (readAccessControlCategories.contains(readRightCatName)) {
            readAccessControlCategories.remove(readRightCatName);
        }
        if (writeAccessControlCategories.contains(writeRightCatName)) {
            writeAccessControlCategories.remove(writeRightCatName);
        }
        // List.remove drops only the first element equal to category.
        categories.remove(category);
    }

    public String getLastChange() {
        // The elapsed time is now minus lastUpdate in milliseconds, so lastUpdate must be set.
        return LU_FORMATTER.format(System.currentTimeMillis() - lastUpdate.getTime());
    }

    private void addAccessControlCategory(CategoryDto cat) {
        readAccessControlCategories.add(SystemRights.PAR_R_CAT_ + cat.getName().toUpperCase());
        writeAccessControlCategories.add(SystemRights.PAR_W_CAT_ + cat.getName().toUpperCase());
    }

    public Set<String> getReadAccessControlCategories() {
        return readAccessControlCategories;
    }

    public Set<String> getWriteAccessControlCategories() {
        return writeAccessControlCategories;
    }

    public boolean isGlobalFunction() {
        // Global means no region and no version at all. A function made by the version-taking
        // constructor is not global even though it has no region.
        return region == null && regionVersion == null;
    }

    @Override
    public String getProfileCode() {
        // null when no region is set.
        return region == null ? null : region.getProfileCode();
    }
}
