/*
 * Turns the configuration file inside a zipped snapshot into per-element settings.
 * buildConfigurationForElementsFrom opens the zip as a file system. If the common configuration
 * entry exists, it passes that path to the injected ConfigFileReader and converts the resulting
 * RootConfigModel while the zip is still open. convertConfigModel gives functions and parameters
 * each an ElementConfiguration with a name prefix filter, a delete flag, the matrix search flag
 * and an optional profile filter, plus a domain entry when profiles are given. A missing entry or
 * an IOException yields an empty map.
 */
package pl.dormezo.mpp.snapshot.job.imp.configuration;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.ZipUtils;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanSearchWithinParametersMatrixConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.exp.configuration.FunctionAndParamConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.RootConfigModel;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotConfigurationProvider;

/**
 * Implementacja budująca obiekty {@link ElementConfiguration} dla poszczególnych typów objektu  w snapshot i tworzacy z nich mapę
 * Jeżeli plik konfiguracyjny nie istnieje lub nie da się go odczytać, zwracana jest pusta mapa.
 */
@Service
public class SnapshotConfigurationProviderImpl implements SnapshotConfigurationProvider {
    private static final Logger log = LoggerFactory.getLogger(SnapshotConfigurationProviderImpl.class);
    private final ConfigFileReader configFileReader;

    @Autowired
    public SnapshotConfigurationProviderImpl(ConfigFileReader configFileReader) {
        this.configFileReader = configFileReader;
    }

    @Override
    public Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(Path path) {
        // The zip file system is closed when the try block ends, so readConfigFile and the
        // conversion both run before it closes.
        try (FileSystem rootPath = ZipUtils.getZipFileSystem(path)) {
            // The entry is resolved from the archive root, so the COMMON_CONFIG path is taken
            // relative to the top level of the zip.
            Path configPath = rootPath.getPath("/", SnapshotPath.COMMON_CONFIG.getPath());
            // An archive without the configuration entry falls through to the empty map instead of
            // failing.
            if (Files.exists(configPath)) {
                RootConfigModel rootConfigModel = configFileReader.readConfigFile(configPath);
                return convertConfigModel(rootConfigModel);
            }
        } catch (IOException e) {
            // Only IOException is caught, including one thrown while closing the zip file system;
            // unchecked exceptions from the reader propagate to the caller.
            log.error(String.format("Problem with reading path: %s", path), e);
        }
        return Collections.emptyMap();
    }

    private Map<SnapshotElement, ElementConfiguration> convertConfigModel(RootConfigModel model) {
        // EnumMap keeps entries in SnapshotElement declaration order and rejects null keys.
        Map<SnapshotElement, ElementConfiguration> configurationMap = new EnumMap<>(SnapshotElement.class);
        // The profile filter and the matrix flag item are each built once, and the same instances
        // are added to every element configuration below.
        Optional<ProfileFilter> profileFilter = getProfileFilter(model);
        CanSearchWithinParametersMatrixConfigurationItem canSearchWithinMatrixConfig = getCanSearchWitinConfig(model);

        // A null section leaves that element out of the map. Example: profiles {A}, functions set,
        // parameters null gives FUNCTION with four items (prefix filter, delete flag, profile
        // filter, matrix flag) and DOMAIN with the profile filter alone.
        if (model.getFunctions() != null) {
            ElementConfiguration functionsConfig = getConfigurationFor(model.getFunctions());
            profileFilter.ifPresent(functionsConfig::addSingleConfigurationItem);
            functionsConfig.addSingleConfigurationItem(canSearchWithinMatrixConfig);
            configurationMap.put(SnapshotElement.FUNCTION, functionsConfig);
        }
        if (model.getParameters() != null) {
            ElementConfiguration parametersConfig = getConfigurationFor(model.getParameters());
            profileFilter.ifPresent(parametersConfig::addSingleConfigurationItem);
            parametersConfig.addSingleConfigurationItem(canSearchWithinMatrixConfig);
            configurationMap.put(SnapshotElement.PARAM, parametersConfig);
        }
        // DOMAIN exists only to carry the profile filter, so without profiles it gets no entry.
        if (profileFilter.isPresent()) {
            ElementConfiguration domainConfig = new ElementConfiguration();
            domainConfig.addSingleConfigurationItem(profileFilter.get());
            configurationMap.put(SnapshotElement.DOMAIN, domainConfig);
        }
        return configurationMap;
    }

    /**
     * Built even when the flag is false, so every function and parameter configuration carries an
     * explicit value.
     */
    private CanSearchWithinParametersMatrixConfigurationItem getCanSearchWitinConfig(RootConfigModel model) {
        return new CanSearchWithinParametersMatrixConfigurationItem(model.isSearchWithinParameterMatrix());
    }

    /**
     * CollectionUtils.isEmpty treats a null set like an empty one, so both give an empty Optional
     * and no profile filtering.
     */
    private Optional<ProfileFilter> getProfileFilter(RootConfigModel model) {
        Set<String> profiles = model.getProfiles();
        if (!CollectionUtils.isEmpty(profiles)) {
            return Optional.of(new ProfileFilter(profiles));
        }
        return Optional.empty();
    }

    /**
     * Adds the prefix filter first and the delete flag second; the caller appends the profile and
     * matrix items afterwards.
     */
    private ElementConfiguration getConfigurationFor(FunctionAndParamConfigModel model) {
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        StartWithCodeFilter startWithCodeFilter = new StartWithCodeFilter(model.getNameStartsWith());
        CanDeleteElementsConfigurationItem canDeleteElementsConfigurationItem = new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot());
        elementConfiguration.addSingleConfigurationItem(startWithCodeFilter);
        elementConfiguration.addSingleConfigurationItem(canDeleteElementsConfigurationItem);
        return elementConfiguration;
    }
}
