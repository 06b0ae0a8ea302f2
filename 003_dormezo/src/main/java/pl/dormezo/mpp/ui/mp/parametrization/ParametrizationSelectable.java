/*
 * Contract for a listing that exposes its rows as a stream of DTOs and selects rows by a
 * collection of their codes.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import java.util.Collection;
import java.util.stream.Stream;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

/**
 * Logic behind selection of listed elements.
 */
public interface ParametrizationSelectable {

    Stream<ParametrizationListingDto> getAvailableData();
    void select(Collection<String> codes);
}
