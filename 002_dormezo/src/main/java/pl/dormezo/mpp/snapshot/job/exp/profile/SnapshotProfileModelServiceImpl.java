/*
 * Loads every domain profile through JPA, keeps those that the element configuration selects, and
 * maps each one into a model tree of profile, active regions and non-archived region versions.
 * When context is requested, a context definition is fetched for each profile code from a sandbox
 * service built over the named data source. Models are collected into a set, so the query's code
 * ordering is not carried into the result.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxDao;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxService;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

@Service
public class SnapshotProfileModelServiceImpl implements SnapshotProfileModelService {
    /**
     * Applies when no profile filter is configured, so every loaded profile is exported.
     */
    private static final Predicate<DomainProfile> DEFAULT_PROFILE_SELECTOR = anyProfile -> true;

    @PersistenceContext
    private EntityManager em;
    private GmoSandboxService contextService;

    @Autowired
    public SnapshotProfileModelServiceImpl(@Qualifier("dataSource") DataSource dataSource) {
        // The sandbox service is built over the injected data source and is used only to fetch
        // context definitions.
        this.contextService = new GmoSandboxService(new GmoSandboxDao(dataSource));
    }

    @Transactional
    @Override
    public Set<ProfileModel> getSnapshotProfileModel(boolean withContext, ElementConfiguration elementConfiguration) {
        Predicate<DomainProfile> profileSelector = getProfileSelector(elementConfiguration);
        return getProfiles().stream()
                .filter(profileSelector)
                .map(input -> createModel(input, withContext))
                .collect(Collectors.toSet());
    }

    private Predicate<DomainProfile> getProfileSelector(ElementConfiguration elementConfiguration) {
        // When a filter is present, a profile is kept only if its code is in the configured list,
        // so an empty list exports no profiles, while a missing filter exports all of them.
        return elementConfiguration
                .getConfigurationItem(ProfileFilter.class)
                .map(ProfileFilter::getProfilesToExport)
                .map(profileCodes -> (Predicate<DomainProfile>) profile -> profileCodes.contains(profile.getCode()))
                .orElse(DEFAULT_PROFILE_SELECTOR);
    }

    private List<DomainProfile> getProfiles() {
        // Loads all profiles ordered by code; selection by the filter happens in memory
        // afterwards.
        return em.createQuery("select p from DomainProfile p order by p.code", DomainProfile.class).getResultList();
    }

    private ProfileModel createModel(DomainProfile profile, boolean withContext) {
        ProfileModel result = new ProfileModel(profile.getCode());
        // Without context, the model's context definition is never set.
        if(withContext) {
            result.setContextDefinition(createContextDefinition(profile));
        }
        // Only the regions the profile reports as active are modelled.
        for (Region region : profile.getActiveProfileRegions()) {
            result.addRegion(createModel(region));
        }
        return result;
    }

    private BundleDef createContextDefinition(DomainProfile profile) {
        try {
            return contextService.getDefinition(profile.getCode(), true, true);
        } catch (HyperonPersistenceException e) {
            return null;
        }
    }

    private RegionModel createModel(Region region) {
        RegionModel result = new RegionModel(region.getId(), region.getCode());
        for (RegionVersion regionVersion : region.getRegionVersions()) {
            // Archived versions are skipped, so a region whose versions are all archived is
            // exported with none.
            if (!regionVersion.isArchive()) {
                result.addRegionVersion(createModel(regionVersion));
            }
        }

        return result;
    }

    private RegionVersionModel createModel(RegionVersion regionVersion) {
        return new RegionVersionModel(regionVersion.getNumber());
    }
}
