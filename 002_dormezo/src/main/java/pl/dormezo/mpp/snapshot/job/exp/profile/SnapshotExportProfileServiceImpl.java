/*
 * Builds profile models, attaches schedules from the region service to each of their regions, and
 * writes them as files beneath a profile root directory. Control runs from the flag set by
 * withContext, through the model service that loads and filters profiles, to a path-creation
 * visitor that each profile accepts in turn. The flag lives in a mutable field, so withContext
 * must be called before process, and its value stays in place for later calls. Returns null when
 * no profiles are selected, and wraps I/O failures in ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModelFactory;
import pl.dormezo.mpp.snapshot.model.visitor.FullProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.FullProfilePathCreationStrategy;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

@Service
public class SnapshotExportProfileServiceImpl implements SnapshotExportProfileService {
    private static final Logger log = LoggerFactory.getLogger(SnapshotExportProfileServiceImpl.class);

    private final SnapshotProfileModelService snapshotModelService;
    private final RegionService regionService;
    /**
     * Set by withContext and read by process; it stays false until withContext is called.
     */
    private boolean withContext;

    @Autowired
    public SnapshotExportProfileServiceImpl(SnapshotProfileModelService snapshotModelService,
                                            RegionService regionService) {
        this.snapshotModelService = snapshotModelService;
        this.regionService = regionService;
    }

    @Override
    public void withContext(boolean context) {
        this.withContext = context;
    }

    @Transactional
    @Override
    public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(withContext, elementConfiguration);
        // With no selected profiles, nothing is written and no directory is created, so callers
        // get null instead of a path.
        if (CollectionUtils.isEmpty(profiles)) {
            return null;
        }
        // Schedules are attached before any files are written, with one region-service lookup for
        // each region id.
        populateRegionSchedule(getRegions(profiles));

        try {
            Path profilesPath = PathUtils.createPath(rootPath, SnapshotElement.PROFILE.getRootDirectory());
            // A single visitor, built with the full path strategy and callback, is reused for
            // every profile, and all output is rooted at profilesPath.
            ProfileVisitor visitor = new ProfilePathCreationVisitor(profilesPath,
                    new FullProfilePathCreationStrategy(), new FullProfilePathCallback());
            for (ProfileModel profile : profiles) {
                profile.accept(visitor);
            }
            return profilesPath;
        } catch (IOException e) {
            log.error("Error exporting profile snapshot", e);
            throw new ExportSnapshotException("Error exporting profile snapshot", e);
        }
    }

    private Iterable<RegionModel> getRegions(Collection<ProfileModel> profiles) {
        // Flattens every profile's regions into one lazy sequence: two profiles with 3 and 2
        // regions yield 5 region models.
        return FluentIterable.from(profiles).transformAndConcat(ProfileModel::getRegions);
    }

    private void populateRegionSchedule(Iterable<RegionModel> regions) {
        for (RegionModel region : regions) {
            region.addSchedules(createSchedule(regionService.getRegionSchedule(region.getId())));
        }
    }

    private List<RegionScheduleModel> createSchedule(List<RegionVersionScheduleDto> scheduleDtos) {
        // Converts each schedule DTO to a model, keeping their order; an empty DTO list gives an
        // empty list.
        return scheduleDtos.stream()
                .map(RegionScheduleModelFactory::create)
                .collect(Collectors.toList());
    }
}
