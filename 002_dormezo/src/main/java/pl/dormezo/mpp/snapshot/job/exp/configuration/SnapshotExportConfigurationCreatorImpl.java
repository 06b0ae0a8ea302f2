/*
 * Builds the export configuration model from a SnapshotConfiguration and hands it to the injected
 * ConfigFileWriter, returning the path it reports. Profiles come from a single element's profile
 * filter, the export time is the current local time, and the functions and parameters sections are
 * filled only for elements that have their own configuration. When an element has none, its
 * section stays null, and RootConfigModel's NON_NULL inclusion drops it from the JSON.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.job.exp.SnapshotExportConfigurationCreator;

/**
 * Implementation of {@link SnapshotExportConfigurationCreator}
 *
 */
@Service
@Slf4j
class SnapshotExportConfigurationCreatorImpl implements SnapshotExportConfigurationCreator {

    private final ConfigFileWriter fileWriter;

    @Autowired
    SnapshotExportConfigurationCreatorImpl(ConfigFileWriter fileWriter) {
        this.fileWriter = fileWriter;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Implementation is based on passed {@link SnapshotConfiguration}.
     *
     * @param snapshotDirectory - path to generated directory
     * @param configuration     - configuration for snapshot
     * @return path to generated file.
     */
    @Override
    public Path createConfigurationFileFor(Path snapshotDirectory, SnapshotConfiguration configuration) {
        log.debug("Creating configuration in {} based on {}", snapshotDirectory, configuration);

        final Set<String> profilesToExport = findProfilesToExport(configuration);

        final RootConfigModel rootConfigModel = RootConfigModel.defaultExportModel(LocalDateTime.now(), profilesToExport);
        buildConfigForPrefixes(configuration, SnapshotElement.FUNCTION).ifPresent(rootConfigModel::setFunctions);
        buildConfigForPrefixes(configuration, SnapshotElement.PARAM).ifPresent(rootConfigModel::setParameters);

        log.debug("Mapped configuration to {}", rootConfigModel);

        return writeFile(snapshotDirectory, rootConfigModel);
    }

    private Path writeFile(Path snapshotDirectory, RootConfigModel rootConfigModel) {
        final Path createdFile = fileWriter.writeConfig(rootConfigModel, snapshotDirectory);
        // The null branch only logs; either way the writer's result is passed back unchanged, so a
        // writer that returns null makes this method return null too.
        if (createdFile == null) {
            log.debug("File was not created, something went wrong");
        } else {
            log.debug("File created under: {}", createdFile);
        }

        return createdFile;
    }


    private Set<String> findProfilesToExport(SnapshotConfiguration configuration) {
        // FUNCTION wins whenever it is configured, even if it has no ProfileFilter: in that case
        // the result is an empty set, and a PARAM ProfileFilter is not consulted.
        final ElementConfiguration foundConfig = ObjectUtils.firstNonNull(
                configuration.getConfiguration(SnapshotElement.FUNCTION),
                configuration.getConfiguration(SnapshotElement.PARAM));

        if (foundConfig == null) {
            return Collections.emptySet();
        }

        return foundConfig.getConfigurationItem(ProfileFilter.class)
                .map(ProfileFilter::getProfilesToExport)
                .orElse(Collections.emptySet());
    }

    /**
     * Example: an element configured with start-with filters for two code prefixes and
     * remove-not-in-snapshot enabled yields a model holding those two prefixes and true; an
     * unconfigured element yields an empty Optional, so no setter runs for it.
     */
    private Optional<FunctionAndParamConfigModel> buildConfigForPrefixes(SnapshotConfiguration configuration, SnapshotElement element) {
        final ElementConfiguration elementConfig = configuration.getConfiguration(element);

        if (elementConfig == null) {
            return Optional.empty();
        }

        final Set<String> prefixes = FilterUtils.getStartWithCodeFilterValues(elementConfig);

        return Optional.of(new FunctionAndParamConfigModel(prefixes, FilterUtils.isRemoveNotInSnapshot(elementConfig)));
    }
}
