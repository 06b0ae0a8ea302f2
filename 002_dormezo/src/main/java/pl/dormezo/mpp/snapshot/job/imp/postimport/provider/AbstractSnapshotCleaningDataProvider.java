/*
 * Base for finding system elements of one snapshot kind that the import should remove because the
 * imported snapshot did not contain them. findElementsForRemoval checks the removal flag in the
 * import configuration and reads that kind's job result. It turns each imported result into an
 * ElementIdentifier through the subclass. It then streams all system elements from the subclass
 * supplier and keeps those that match the code prefixes, are absent from the snapshot, and are
 * either global or in a configured profile. Subclasses supply the kind, the system stream and the
 * identifier mapping.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import lombok.extern.slf4j.Slf4j;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.postimport.CleaningDataProvider;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@Slf4j
abstract class AbstractSnapshotCleaningDataProvider<S extends ImportResult, T extends ImportJobResult<S>> implements CleaningDataProvider {

    /**
     * Identifies a system element by code alone when its region code or region version number is
     * null, and otherwise by code, profile code, region code and region version number. The result
     * is compared with the snapshot identifiers built by buildElementIdFrom.
     */
    private static final Function<Parameterisable, ElementIdentifier> ELEMENT_MAPPER = elementFromSystem -> {
        String regionCode = elementFromSystem.getRegionCode();
        String regionVersionNumber = elementFromSystem.getRegionVersionNumber();
        if (regionCode == null || regionVersionNumber == null) {
            return new ElementIdentifier(elementFromSystem.getCode());
        }
        return new ElementIdentifier(
                elementFromSystem.getCode(),
                elementFromSystem.getProfileCode(),
                regionCode,
                regionVersionNumber);
    };

    @Override
    public List<Parameterisable> findElementsForRemoval(ImportConfiguration importConfiguration,
                                                        SnapshotImportResult snapshotImportResult) {
        // When there is no configuration entry for this kind, or its remove-not-in-snapshot flag
        // is unset, nothing is proposed for removal.
        if (!canRemoveElements(importConfiguration, getSnapshotElement())) {
            return Collections.emptyList();
        }

        List<Parameterisable> elementToBeRemoved = new ArrayList<>();

        // When the snapshot import has no job result for this kind, the lambda never runs and the
        // returned list stays empty.
        snapshotImportResult.<T>findJobResult(getSnapshotElement()).ifPresent(result -> {

            Set<ElementIdentifier> elementsInSnapshot = getElementsFromSnapshot(result);
            Set<String> filterAsBoundary = getCodePrefixes(importConfiguration, getSnapshotElement());
            log.debug("Found filters from configuration: {}", filterAsBoundary);

            Set<String> profiles = getProfiles(importConfiguration, getSnapshotElement());
            log.debug("Found profiles from configuration: {}", profiles);

            elementToBeRemoved.addAll(getElementToBeRemoved(profiles, filterAsBoundary, elementsInSnapshot));

        });

        return elementToBeRemoved;
    }

    abstract SnapshotElement getSnapshotElement();

    /**
     * The supplier must yield a new stream on each get(), because getElementToBeRemoved consumes
     * one stream per call and a stream cannot be reused.
     */
    abstract Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem();

    /**
     * Maps one imported result to the identifier that system elements are matched against.
     */
    abstract ElementIdentifier buildElementIdFrom(S result);

    private boolean canRemoveElements(ImportConfiguration importConfiguration, SnapshotElement element) {
        return importConfiguration.findConfigurationFor(element)
                .map(FilterUtils::isRemoveNotInSnapshot)
                .orElse(false);
    }

    /**
     * Identifiers are collected into a set, so results that map to equal identifiers count once.
     */
    private Set<ElementIdentifier> getElementsFromSnapshot(T functionJobResult) {
        return functionJobResult.getResults().stream()
                .map(this::buildElementIdFrom)
                .collect(Collectors.toSet());
    }

    /**
     * A missing configuration entry yields an empty set, which leaves only elements without a
     * profile code eligible for removal.
     */
    private Set<String> getProfiles(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getProfiles)
                .orElse(Collections.emptySet());
    }

    /**
     * A missing configuration entry yields no prefixes, and no prefixes means no prefix
     * restriction at all.
     */
    private Set<String> getCodePrefixes(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getStartWithCodeFilterValues)
                .orElse(Collections.emptySet());
    }

    private List<Parameterisable> getElementToBeRemoved(Set<String> profiles,
                                                        Set<String> filterAsBoundary,
                                                        Set<ElementIdentifier> elementsInSnapshot) {

        // With no prefixes, every system element is a candidate; otherwise the prefix test runs
        // first and narrows the later filters.
        if (CollectionUtils.isEmpty(filterAsBoundary)) {
            return getSupplierOfElementsFromSystem().get()
                    .filter(p -> elementWasNotInSnapshot(p, elementsInSnapshot))
                    .filter(p -> isAssignedToProfileOrGlobal(profiles, p))
                    .collect(Collectors.toList());
        }
        return getSupplierOfElementsFromSystem().get()
                .filter(p -> startsWith(p, filterAsBoundary))
                .filter(p -> elementWasNotInSnapshot(p, elementsInSnapshot))
                .filter(p -> isAssignedToProfileOrGlobal(profiles, p))
                .collect(Collectors.toList());
    }

    /**
     * A null or empty profile code counts as global and passes whatever profiles are configured;
     * any other code must be in the set exactly. Example: with profiles {P1}, elements with
     * profile P1 or no profile are kept, and P2 is dropped.
     */
    private boolean isAssignedToProfileOrGlobal(Set<String> profiles, Parameterisable p) {
        return StringUtils.isEmpty(p.getProfileCode()) || profiles.contains(p.getProfileCode());
    }

    /**
     * First finds a snapshot identifier with the same code, then compares the full identifiers.
     * Example: system X/P/R/2 against snapshot X/P/R/1 differ, so X is removable. When several
     * snapshot identifiers share a code, each of them is compared.
     */
    private boolean elementWasNotInSnapshot(Parameterisable elementFromSystem, Set<ElementIdentifier> parametersInSnapshot) {
        // The net result is true exactly when no snapshot identifier with the same code equals the
        // identifier ELEMENT_MAPPER builds for the system element.
        Optional<ElementIdentifier> foundParameter = parametersInSnapshot.stream()
                .filter(p -> Objects.equals(elementFromSystem.getCode(), p.getCode()))
                .filter(p -> Objects.equals(p, ELEMENT_MAPPER.apply(elementFromSystem)))
                .findFirst();

        return foundParameter
                .map(parameterIdentifier -> !Objects.equals(parameterIdentifier, ELEMENT_MAPPER.apply(elementFromSystem)))
                .orElse(true);
    }

    /**
     * Matching is case-insensitive and any one prefix suffices: with boundaries {"ab"}, code
     * "ABC1" matches and "XAB1" does not. A null code never matches.
     */
    private boolean startsWith(Parameterisable parameterisable, Set<String> filterAsBoundary) {
        return filterAsBoundary.stream()
                .anyMatch(boundary -> StringUtils.startsWithIgnoreCase(parameterisable.getCode(), boundary));
    }
}
