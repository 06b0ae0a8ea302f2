package pl.dormezo.hyperon.persistence.sandbox;

import java.util.Objects;

/**
 * Where the suggested values of an attribute come from: the name of the provider bean and its
 * settings as stored (a serialized map, or null).
 */
public class GmoSandboxSuggestedValue {

    private final String valueProviderName;
    private final String valueProviderSettings;

    public GmoSandboxSuggestedValue(String valueProviderName, String valueProviderSettings) {
        this.valueProviderName = valueProviderName;
        this.valueProviderSettings = valueProviderSettings;
    }

    public String getValueProviderName() {
        return valueProviderName;
    }

    public String getValueProviderSettings() {
        return valueProviderSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GmoSandboxSuggestedValue)) {
            return false;
        }
        GmoSandboxSuggestedValue other = (GmoSandboxSuggestedValue) o;
        return Objects.equals(valueProviderName, other.valueProviderName)
                && Objects.equals(valueProviderSettings, other.valueProviderSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valueProviderName, valueProviderSettings);
    }

    @Override
    public String toString() {
        return valueProviderName + (valueProviderSettings == null ? "" : "(" + valueProviderSettings + ")");
    }
}
