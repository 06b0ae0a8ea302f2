/*
 * Static helpers used by superpack steps. They read and switch the current user's region version,
 * list the rights that allow creating a profile, and parse a multi-load step's filter and list
 * attributes. Version lookup and switching delegate to RegionService. The parsing helpers only
 * work on strings with commons-lang StringUtils.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.BasicPackStepBean;

/**
 * Helpers shared by the superpack export and the import steps.
 */
public final class PackUtils {

    private PackUtils() {
    }

    /**
     * The version of the region the current user works on now (his own choice, else the region's
     * system version), or null when the region is unknown.
     */
    public static RegionVersionDto getCurrentVersion(RegionService regionService, String regionCode) {
        // Delegates entirely to RegionService; the choice between the user's own version and the
        // system version is made there.
        return regionService.findVersionBy(regionCode);
    }

    /**
     * Makes the version the one the current user works on and reloads his view of the versions. A
     * null version (a region that had none) leaves everything as it is.
     */
    public static void setVersion(RegionService regionService, RegionVersionDto version) {
        if (version == null) {
            return;
        }
        // The version is selected first and the cache reloaded after it, so the reloaded view
        // already holds the new version.
        regionService.selectVersion(version);
        regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
    }

    /**
     * Either right lets a user create a profile through a superpack.
     */
    public static List<SystemRights> createListWithSystemConfigAndSuperpackImportRights() {
        return Arrays.asList(SystemRights.SYSTEM_CONFIG_ACCESS, SystemRights.SUPERPACK_IMPORT);
    }

    /**
     * The region a multi-load step loads into, read from its filter as {@link BasicPackStepBean}
     * writes it: "...multiloadRegion=PL,multiloadVersions=[...]" gives "PL". Empty when the filter
     * names no region.
     */
    public static String getMultiLoadRegion(String filter) {
        // If the marker is absent, substringAfter returns "" and the result is empty. A region at
        // the end of the filter, with no comma after it, is returned whole. A null filter returns
        // null.
        return StringUtils.substringBefore(StringUtils.substringAfter(filter, BasicPackStepBean.MULTILOAD_REGION), ",");
    }

    /**
     * The comma-separated items of a multi-load step's files or versions attribute.
     */
    static String[] splitList(String list) {
        // defaultString turns null into "", which gives an empty array. split drops empty tokens
        // but keeps blank ones. So "a.zip,,b.zip" gives two items, while "a.zip, ,b.zip" gives
        // three, the middle one being "" after trimming.
        String[] items = StringUtils.split(StringUtils.defaultString(list), ',');
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
