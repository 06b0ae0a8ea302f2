/*
 * Holds the settings for one snapshot import: the zip path fixed at construction, an optional
 * progress listener, two boolean flags and per-element configurations. Callers build it through a
 * constructor or the static factory, then chain withConfiguration to register element settings.
 * getConfiguration falls back to built-in defaults, while findConfigurationFor reports only what
 * was registered, so the two answer differently for an unregistered TAG.
 */
package pl.dormezo.mpp.snapshot.configuration.imp;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.imports.SnapshotProgressListener;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanOverrideImportConfigurationItem;

@ToString
public class ImportConfiguration {

    private final Path snapshotZipFilePath;

    /**
     * Stays null when the one-argument constructor is used, which is why findProgressListener
     * wraps it in an Optional.
     */
    private SnapshotProgressListener progressListener;

    @Getter
    @Setter
    private boolean autocommitEnabled;

    @Getter
    @Setter
    private boolean considerConfigFile;

    /**
     * EnumMap rejects null keys, so registering a null element throws NullPointerException.
     */
    private Map<SnapshotElement, ElementConfiguration> elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);

    public static ImportConfiguration createDefaultImportConfiguration(Path snapshotZipFilePath) {
        return new ImportConfiguration(snapshotZipFilePath);
    }

    public ImportConfiguration(Path snapshotZipFilePath) {
        this.snapshotZipFilePath = snapshotZipFilePath;
    }

    public ImportConfiguration(Path snapshotZipFilePath, SnapshotProgressListener snapshotProgressListener) {
        this.snapshotZipFilePath = snapshotZipFilePath;
        this.progressListener = snapshotProgressListener;
    }

    /**
     * Testing containsKey instead of null means an element explicitly mapped to null returns null,
     * not its default; a null element throws NullPointerException at the switch in
     * getDefaultConfiguration.
     */
    public ElementConfiguration getConfiguration(SnapshotElement element) {
        return elementToConfigurationMapping.containsKey(element) ? elementToConfigurationMapping.get(element) : getDefaultConfiguration(element);
    }

    public Optional<ElementConfiguration> findConfigurationFor(SnapshotElement element) {
        return Optional.ofNullable(elementToConfigurationMapping.get(element));
    }

    private ElementConfiguration getDefaultConfiguration(SnapshotElement element) {
        switch (element) {
            case TAG:
                return buildDefaultTagConfig();
            default:
                return null;
        }
    }

    /**
     * A new instance is built on every call, so changes made to a returned TAG default are not
     * kept for the next caller.
     */
    private ElementConfiguration buildDefaultTagConfig() {
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        elementConfiguration.addSingleConfigurationItem(new CanOverrideImportConfigurationItem(true));

        return elementConfiguration;
    }

    public Optional<SnapshotProgressListener> findProgressListener() {
        return Optional.ofNullable(progressListener);
    }

    public ImportConfiguration withConfiguration(SnapshotElement element, ElementConfiguration configuration) {
        elementToConfigurationMapping.put(element, configuration);
        return this;
    }

    public Path getSnapshotZipFilePath() {
        return snapshotZipFilePath;
    }
}
