/*
 * Filter item carrying a set of Parameterisable objects, accepted only by the function and
 * parameter categories. Lombok @Data adds the getter, equals, hashCode and toString.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import lombok.Data;
import pl.dormezo.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;

@Data
public final class GlobalSearchElementFilterConfigurationItem implements SingleConfigurationItem<GlobalSearchCategory> {
    private static final Set<GlobalSearchCategory> ACCEPTABLE = ImmutableSet.of(GlobalSearchCategory.FUNCTION, GlobalSearchCategory.PARAMETER);
    private final Set<Parameterisable> elementsToBeFilteredOut;

    @Override
    public boolean applicableTo(GlobalSearchCategory configuredElement) {
        // FUNCTION or PARAMETER gives true; DOMAIN, CONTEXT or PARAMETER_MATRIX gives false.
        return ACCEPTABLE.contains(configuredElement);
    }

    public GlobalSearchElementFilterConfigurationItem(Set<Parameterisable> elementsToBeFilteredOut) {
        this.elementsToBeFilteredOut = elementsToBeFilteredOut;
    }
}
