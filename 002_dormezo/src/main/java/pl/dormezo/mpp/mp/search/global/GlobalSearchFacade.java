/*
 * Read operations that the category search jobs call to fetch what they scan: parameter and
 * function heads, sandbox types and attributes, domain attributes and elements, and matrix entries
 * matching a criteria.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;

public interface GlobalSearchFacade {

    /**
     * fullSearch chooses between all heads and the narrower current view in the implementation.
     */
    Collection<ParameterDto> getAllParams(boolean fullSearch);

    Collection<FunctionDto> getAllFunctions(boolean fullSearch);

    Collection<SandboxTypeDto> getAllSandboxTypes();

    Collection<SandboxAttributeDto> getAllSandboxAttributes(int typeId);

    Collection<HyperonDomainAttribute> getAllADomainAttributes(Set<String> profiles);

    Collection<DomainElementBasicDto> getAllADomainElements();

    /**
     * searchMode selects which entry set is queried; likeSearch is passed through to the
     * repository query.
     */
    Collection<ParameterEntryDto> findParameterEntries(GlobalSearchCriteria searchCriteria,
                                                       ParameterMatrixSearchMode searchMode,
                                                       boolean likeSearch);

}
