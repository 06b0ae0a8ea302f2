/*
 * Filter item carrying a set of profile names that applies to the domain category alone. Lombok
 * @Data adds the getter, equals, hashCode and toString, and the set is stored as given.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.Data;
import pl.dormezo.configuration.SingleConfigurationItem;

@Data
public final class ProfileFilterConfigurationItem implements SingleConfigurationItem<GlobalSearchCategory> {
    private static final Set<GlobalSearchCategory> ACCEPTABLE = ImmutableSet.of(GlobalSearchCategory.DOMAIN);
    private final Set<String> profiles;

    @Override
    @NotNull
    public boolean applicableTo(@NotNull GlobalSearchCategory configuredElement) {
        // Only DOMAIN gives true; every other category gives false.
        return ACCEPTABLE.contains(configuredElement);
    }

    public ProfileFilterConfigurationItem(Set<String> profiles) {
        this.profiles = profiles;
    }
}
