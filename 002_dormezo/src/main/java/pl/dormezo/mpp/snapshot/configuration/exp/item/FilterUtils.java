/*
 * Static helpers that each read one typed item from an ElementConfiguration and return its value.
 * When the item is not present they return a neutral default instead: false for the boolean flags
 * and an empty set for the code-prefix and profile lookups. Callers therefore never have to handle
 * an Optional or a missing item.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import java.util.Collections;
import java.util.Set;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

public final class FilterUtils {

    private FilterUtils() {
        throw new IllegalStateException();
    }

    /**
     * Each helper relies on getConfigurationItem returning an Optional of the requested item type,
     * and map followed by orElse turns absence into the default. Example: a configuration without
     * a FromSessionFilter gives false here.
     */
    public static boolean isSessionExport(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(FromSessionFilter.class)
            .map(FromSessionFilter::isExportFromSession)
            .orElse(false);
    }

    /**
     * When no item is present, the returned Collections.emptySet is immutable, so callers must not
     * try to add to it.
     */
    public static Set<String> getStartWithCodeFilterValues(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(StartWithCodeFilter.class)
            .map(StartWithCodeFilter::getCodePrefixes)
            .orElse(Collections.emptySet());
    }

    public static boolean isRemoveNotInSnapshot(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
            .map(CanDeleteElementsConfigurationItem::isShouldDelete)
            .orElse(false);
    }

    public static boolean isOverrideImport(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(CanOverrideImportConfigurationItem.class)
            .map(CanOverrideImportConfigurationItem::isOverrideIfExists)
            .orElse(false);
    }

    public static Set<String> getProfiles(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(ProfileFilter.class)
            .map(ProfileFilter::getProfilesToExport)
            .orElse(Collections.emptySet());
    }

    public static boolean isSearchWithinMatrix(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(CanSearchWithinParametersMatrixConfigurationItem.class)
            .map(CanSearchWithinParametersMatrixConfigurationItem::isSearchWithin)
            .orElse(false);
    }

}
