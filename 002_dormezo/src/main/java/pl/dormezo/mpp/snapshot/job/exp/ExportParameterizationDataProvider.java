/*
 * Static helper that streams parameterisable group elements for export, filtered by the
 * session-export flag and the code-prefix values read from the element configuration.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import liquibase.util.StringUtils;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;

public class ExportParameterizationDataProvider {

    /**
     * Private constructor: only the static method is meant to be used.
     */
    private ExportParameterizationDataProvider() {

    }

    public static <T extends Parameterisable & GroupElement> Stream<T> getData(@NotNull ParameterizationService<T> service, @NotNull ElementConfiguration elementConfiguration) {
        boolean sessionExport = FilterUtils.isSessionExport(elementConfiguration);
        Set<String> startWithCodeFilterValues = FilterUtils.getStartWithCodeFilterValues(elementConfiguration);
        Predicate<T> startWithCodeFilter = createStartWithCodeFilter(startWithCodeFilterValues);
        // A session export passes false as the first flag to getAll, a non-session export passes
        // true; the second flag is always true.
        return service.getAll(!sessionExport, true).filter(startWithCodeFilter);
    }

    private static <T extends Parameterisable> Predicate<T> createStartWithCodeFilter(Set<String> filter) {
        return param -> {
            // An empty prefix set accepts every element; otherwise the code must start with at
            // least one prefix. For example, prefixes {"AB", "X"} accept "ABC" and "X1" but reject
            // "CAB".
            return filter.isEmpty() || filter.stream().anyMatch(f -> StringUtils.startsWith(param.getCode(), f));
        };
    }

}
