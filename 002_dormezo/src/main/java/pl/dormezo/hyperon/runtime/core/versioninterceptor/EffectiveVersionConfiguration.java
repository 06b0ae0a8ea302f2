package pl.dormezo.hyperon.runtime.core.versioninterceptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Region versions to use in place of the effective ones, by region code, e.g. to look at the
 * domain as another version of a region defines it. Regions it does not name keep their
 * effective version.
 */
public class EffectiveVersionConfiguration {

    private final Map<String, String> versions;

    /**
     * @param versions version number by region code
     */
    public EffectiveVersionConfiguration(Map<String, String> versions) {
        this.versions = Collections.unmodifiableMap(new HashMap<>(versions));
    }

    /**
     * @return the version number chosen for the region, or null when it keeps its effective one
     */
    public String getVersion(String regionCode) {
        return versions.get(regionCode);
    }

    @Override
    public String toString() {
        return "EffectiveVersionConfiguration" + versions;
    }
}
