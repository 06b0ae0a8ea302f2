/*
 * Narrow version contract: refreshing the version cache, loading versions by a list of ids, and
 * creating a new version from a template.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public interface VersionService
{

	void reloadVersionCache();

	List<RegionVersionDto> findRegionVersions(List<Integer> regionVersionIds);

	RegionVersionDto createRegionVersion(RegionVersionDto template, String number, boolean archive);
}
