/*
 * Contract for managing regions, their versions and version schedules. It covers lookup by id,
 * code or number, saving, removal, import and copying, and active or system version selection per
 * user. Some long-running operations take a ProcessProgressListener or a
 * VersionRemovingController, so callers can follow progress or take part in a removal decision.
 * Separate reload methods refresh the user view cache and the version cache.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface RegionService
{

	List<RegionDto> getAllRegions(String login);
	void removeRegionBy(Integer id);
	RegionDto getByCode(String code);
	void save(RegionDto region);
	List<RegionVersionDto> getRegionVersion(Integer id);
	/**
	 * The controller passed in is the caller's hook into the removal;
	 * ForcedVersionRemovingController, for instance, approves every removal it is asked about.
	 */
	void removeVersionBy(Integer id, VersionRemovingController versionRemovingController);
	List<RegionMyViewDto> getAllRegionsMyView();
	List<RegionMyViewDto> getAllRegionsMyViewBy(String code);
	void selectVersion(RegionVersionDto dto);
	/**
	 * Returns nothing, so the copy's progress is seen only through the supplied listener.
	 */
	void submitToCopyRegionVersion(CloneRegionVersionTask task, ProcessProgressListener progressListener);
	List<RegionVersion> getMyActiveVersion();
	List<RegionVersion> getAllVersions(String code);
	void reloadUserViewCache(String login);
	void reloadVersionCache();
	void setVersionInDbObjects(MpElementType elementType,
		List<Integer> categoryIds, List<Integer> paramFunctionIds,
		ProcessProgressListener progressDlg);
	
	boolean isActiveSession();
	boolean isNotActiveVersion(int versionId);
	
	List<RegionVersionScheduleDto> getRegionSchedule(int regionId);
	List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionId, Integer versionId);
	
	void saveSchedule(RegionVersionScheduleDto item);
	/**
	 * Overload that receives the schedule's previous region identifier and active flag together
	 * with the updated item.
	 */
	void saveSchedule(RegionVersionScheduleDto item, RegionIdentifier oldIdentifier, boolean oldActive);
    void deleteSchedule(Integer id, int versionId);
	RegionDto findByVersion(Integer id);
	List<RegionVersionDto> getRegionVersionWithoutDisabled(Integer regionId);
    String getNumberOfNewVersion(Integer regionId);
    boolean isNumberNotUsed(Integer regionId, String versionNumber);
    long countObjectsInVersion(Integer versionId);
	RegionVersionDto findVersionBy(String regionCode);
	RegionVersionDto findExistingVersionBy(String regionCode, String versionNumber, String sessionId);
	RegionVersionDto findVersionBy(String regionCode, String versionNumber);
	List<RegionVersionDto> getMyActiveVersionDto();
	/**
	 * Each import has an overload with an extra boolean for activating the imported data; the
	 * single-argument forms leave that choice to the implementation.
	 */
	int importRegion(RegionDto dto);
	int importRegion(RegionDto dto, boolean activateVersion);
	Integer importRegionVersion(RegionVersionDto version);
	Integer importRegionVersion(RegionVersionDto regionVersionDto, boolean activateIt);
    boolean isRegionDeleteEnable(Integer regionId);
	long countParametersInVersion(String code, String regionenNumber);
	long countFunctionInVersion(String code, String regionenNumber);
	RegionVersion findVersionById(Integer regionVersionId);
	/**
	 * Overloaded: one form picks the region by code and login, the other by region id alone.
	 */
	void resetSystemVersion(String code, String login);
	void setActiveVersion(String code, String gui);
	void resetSystemVersion(int regionId);
	void updateSystemVersions();
	void updateVersionDescription(RegionVersionDto regionVersionDto);
	Set<String> getMyRegionsCodes();
	void resetToSystemVersionForCurrentUser();
	boolean isNotSystemVersionForCurrentUser();
	List<RegionVersionDto> getRegionVersionToExport(Integer regionId);
	boolean isNotScheduled(int versionId);
	RegionVersionDto findVersionBy(Integer regionId, String number);
	Date findMaxValidFrom(RegionIdentifier identifier);
	boolean isRegionUsed(Integer regionId);
	RegionDto getByCode(String code, String userName);
	boolean isNotActiveVersionForUser(Integer regionVersionId, String login);
	boolean isTheSameRegion(Integer regionId, Integer regionId1);
	
	long deleteRegionBy(@NotNull String regionName, @NotNull String userName);
}
