/*
 * Maps each snapshot element to one ElementConfiguration, with a chainable add method, lookup by
 * element and a string form with one line per element. The EnumMap keeps elements in enum
 * declaration order for both getElements and toString.
 */
package pl.dormezo.mpp.snapshot.configuration.exp;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Container to pass configuration of snapshot.
 */
@SuppressWarnings({"serial"})
public class SnapshotConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SnapshotConfiguration.class);

    private Map<SnapshotElement, ElementConfiguration> elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);

    public SnapshotConfiguration addConfiguration(SnapshotElement element, ElementConfiguration configuration) {
        log.debug("adding to configuration element {} with configuration:{}", element, configuration);
        // putIfAbsent keeps the first configuration added for an element, and a later call for the
        // same element is ignored without notice.
        elementToConfigurationMapping.putIfAbsent(element, configuration);
        return this;
    }

    /**
     * @param element for which configuration should be returned
     * @return configuration for element
     */
    public ElementConfiguration getConfiguration(SnapshotElement element) {
        // Returns null for an element that was never added.
        return elementToConfigurationMapping.get(element);
    }

    /**
     * @return elements that were configured
     */
    public Collection<SnapshotElement> getElements() {
        // The key set is a live view of the map, so elements added later also show up in a set
        // obtained earlier.
        return elementToConfigurationMapping.keySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SnapshotConfiguration{");
        for (Map.Entry<SnapshotElement, ElementConfiguration> entry : elementToConfigurationMapping.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(System.lineSeparator());
        }
        sb.append("}");
        return sb.toString();
    }
}
