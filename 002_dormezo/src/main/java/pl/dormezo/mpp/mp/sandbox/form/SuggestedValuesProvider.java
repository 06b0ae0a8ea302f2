package pl.dormezo.mpp.mp.sandbox.form;

import java.util.Collection;
import java.util.Map;

/**
 * Provides suggested values for a property form field, e.g. as a hint for UI to offer "ready-to-use" values.
 */
@FunctionalInterface
public interface SuggestedValuesProvider {
    /**
     * Each implementation reads its own keys from settings, such as "values" or "param.code".
     */
    Collection<String> getSuggestedValues(Map<String, String> settings);
}
