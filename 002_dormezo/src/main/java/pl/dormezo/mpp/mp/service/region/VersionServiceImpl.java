/*
 * Spring service that keeps the version cache in step with the database and builds region
 * versions. reloadVersionCache reads all region versions and lets VersionCacheManager sync them.
 * It logs the manager state only when the sync reports changes. findRegionVersions converts
 * entities to DTOs inside a transaction. createRegionVersion copies the region and description
 * from a template into a new inactive version, then persists it.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.sync.SyncResult;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.common.CommonDao;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;

@Service
public class VersionServiceImpl implements VersionService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private UserVersionCustomDao userVersionDao;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private RegionDao regionDao;

    @Autowired
    private CommonDao commonDao;

    @Autowired
    private VersionCacheManager versionManager;

    /**
     * Created directly rather than injected, and shared by both methods that return DTOs.
     */
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();

    /**
     * synchronized so two reloads on this bean cannot interleave their read and sync steps.
     */
    @Override
    public synchronized void reloadVersionCache() {
        List<VersionData> versions = userVersionDao.getAllRegionVersions();
        SyncResult<VersionData> sync = versionManager.sync(versions);
        if (sync.hasAnyChanges()) {
            // Printing only on change keeps repeated reloads that change nothing out of the debug
            // log.
            log.debug("\n{}", versionManager.printState());
        }
    }


    @Override
    @Transactional
    public List<RegionVersionDto> findRegionVersions(List<Integer> regionVersionIds) {
        return regionVersionConverter.toDto(regionVersionDao.findByIds(regionVersionIds));
    }

    /**
     * Propagation.NEVER makes Spring throw if a transaction is already active, so this must be
     * called from outside one.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public RegionVersionDto createRegionVersion(RegionVersionDto template, String number, boolean archive) {
        log.debug("creating region version: template={}, number={}, archive={}", template, number, archive);
        // Only the template's region id and description are used; the number comes from the
        // argument and other template fields are not copied.
        Region region = regionDao.findOne(template.getRegionId());
        RegionVersion ver = new RegionVersion();
        ver.setRegion(region);
        // A new version always starts inactive, whatever the template's state.
        ver.setActive(false);
        ver.setDescription(template.getDescription());
        ver.setNumber(number);
        ver.setArchive(archive);

        commonDao.persistTx(ver);
        log.debug("created region version: {}", ver);
        return regionVersionConverter.toDto(ver);
    }
}
