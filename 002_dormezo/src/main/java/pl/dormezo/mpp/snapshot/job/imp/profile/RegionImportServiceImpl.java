/*
 * Implements RegionImportService as a Spring service by forwarding each call. Import operations go
 * to RegionImportFacade. Activation, system-version reset and deletion go to RegionService, with
 * the identifier split into its profile and region codes. Results are returned as produced and
 * nothing here catches exceptions, so failures from either collaborator reach the caller directly.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.profile.region.RegionImportFacade;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;

@Service
class RegionImportServiceImpl implements RegionImportService {


    private RegionImportFacade regionImportFacade;
    private RegionService regionService;

    @Autowired
    RegionImportServiceImpl(RegionImportFacade regionImportFacade,
                            RegionService regionService) {
        this.regionImportFacade = regionImportFacade;
        this.regionService = regionService;
    }


    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean active) {
        return regionImportFacade.importRegionVersion(regionVersionIdentifier, active);
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> scheduleModels, boolean findScheduleById) {
        return regionImportFacade.importSchedule(regionIdentifier, scheduleModels, findScheduleById);
    }

    @Override
    public RegionImportResult importRegion(String profileCode, String regionCode) {
        // Wraps the two codes in a RegionIdentifier, profile code first, so both importRegion
        // overloads reach the same facade call.
        return regionImportFacade.importRegion(new RegionIdentifier(profileCode, regionCode));
    }

    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        return regionImportFacade.importRegion(regionIdentifier);
    }

    @Override
    public void setActiveVersionForRegion(RegionIdentifier regionIdentifier) {
        regionService.setActiveVersion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
    }

    @Override
    public void updateSystemVersionForRegion(RegionIdentifier regionIdentifier) {
        // The only effect is RegionService.resetSystemVersion with the profile and region codes;
        // nothing else is updated here.
        regionService.resetSystemVersion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
    }

    @Override
    public void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier) {
        // Unlike the two methods above, deleteRegionBy receives the region code first and the
        // profile code second; keep this order if the call is edited.
        regionService.deleteRegionBy(regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode());
    }
}
