/*
 * Turns a raw GlobalSearchEntry hit into a GlobalSearchEntryDto for display. resolveEntry
 * dispatches on the entry's category to one resolver per category. Each resolver switches on the
 * matched element, casts the wrapped entry object to the DTO type that element implies, builds an
 * EntryNameWrapper naming the hit and picks the found value to show. Every resolver reads the
 * match count from the entry's additional info and passes everything to createEntryDto. The
 * parameter cache, domain element service and sandbox types service are consulted only where the
 * entry lacks the display name: matrix cells, domain element codes and context attributes.
 */
package pl.dormezo.mpp.ui.search.global;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;

@Component
class GlobalSearchEntryResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSearchEntryResolver.class);

    private ParamCacheManager paramCacheManager;
    private DomainElementService domainElementService;
    private SandboxTypesDefinitionService sandboxService;

    @Autowired
    GlobalSearchEntryResolver(ParamCacheManager paramCacheManager,
            DomainElementService domainElementService,
            SandboxTypesDefinitionService sandboxService) {
        this.paramCacheManager = paramCacheManager;
        this.domainElementService = domainElementService;
        this.sandboxService = sandboxService;
    }


    /**
     * Only the five listed categories are handled; any other value leaves the switch and reaches
     * the IllegalArgumentException, and a null category throws NullPointerException from the
     * switch itself. searchPhrase matters only for FUNCTION entries. The matrix resolver can
     * return null, so callers must handle a null result.
     */
    GlobalSearchEntryDto resolveEntry(GlobalSearchEntry entry, String searchPhrase) {
        switch (entry.getCategory()) {
            case PARAMETER:
                return resolveParameterEntry(entry);
            case PARAMETER_MATRIX:
                return resolveParameterMatrixEntry(entry);
            case FUNCTION:
                return resolveFunctionEntry(entry, searchPhrase);
            case DOMAIN:
                return resolveDomainEntry(entry);
            case CONTEXT:
                return resolveContextEntry(entry);
        }
        throw new IllegalArgumentException("not supported category:" + entry.getCategory());
    }

    private GlobalSearchEntryDto resolveParameterEntry(GlobalSearchEntry entry) {
        LOGGER.trace("resolving parameter entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case PARAMETER_CODE:
            case PARAMETER_DESCRIPTION:
                // Code and description matches both wrap a ParameterDto; the label is the
                // parameter's name while the found value is whichever field matched.
                ParameterDto parameter = (ParameterDto) entry.getEntry();
                return createEntryDto(GlobalSearchCategory.PARAMETER, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(parameter.getName(), element),
                        matchesCount, getFoundValueFromParameter(parameter, element));
            case PARAMETER_LEVEL_CODE:
            case PARAMETER_LEVEL_SOURCE:
                // Level matches wrap only the level, so the owning parameter's code is taken from
                // the entry's additional info under PARAMETER_CODE and used as the label.
                ParameterLevelDto parameterLevel = (ParameterLevelDto) entry.getEntry();
                return createEntryDto(GlobalSearchCategory.PARAMETER, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(
                                (String) entry.getAdditionalInfo(
                                        GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE),
                                element), matchesCount,
                        getFoundValueFromParameterLevel(parameterLevel, element));
        }
        throw new UnsupportedOperationException(
                getUnsupportedElementOperationMessage(GlobalSearchCategory.PARAMETER, element));
    }

    private String getFoundValueFromParameter(ParameterDto parameter, GlobalSearchElement element) {
        // Any element other than PARAMETER_CODE yields the description, so only the two parameter
        // elements should be passed.
        return element == GlobalSearchElement.PARAMETER_CODE ?
                        parameter.getCode() : parameter.getDescription();
    }

    private String getFoundValueFromParameterLevel(ParameterLevelDto parameterLevel,
            GlobalSearchElement element) {
        if (GlobalSearchElement.PARAMETER_LEVEL_CODE == element) {
            return parameterLevel.getCode();
        }
        // A source match casts the level to InputLevelDto, so a level of another type throws
        // ClassCastException here. When the source is the level creator, the creator is shown
        // instead of the raw source.
        InputLevelDto inputLevel = (InputLevelDto) parameterLevel;
        return inputLevel.isSourceLevelCreator() ?
                        inputLevel.getLevelCreator() : inputLevel.getSource();
    }

    private GlobalSearchEntryDto resolveParameterMatrixEntry(GlobalSearchEntry entry) {
        LOGGER.trace("resolving parameter matrix entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case PARAMETER_MATRIX_CELL_VALUE:
                ParameterEntryDto parameterEntry = (ParameterEntryDto) entry.getEntry();
                // Here the PARAMETER_CODE additional info is read as an Integer id, used both for
                // the cache lookup and in the name wrapper.
                Integer parameterId = (Integer) entry.getAdditionalInfo(
                        GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE);
                // A missing id or a parameter absent from the cache is logged and yields null
                // instead of an exception.
                if (parameterId == null) {
                    LOGGER.error("received parameter level entry without parameter");
                    return null;
                }
                ParameterDto parameter = paramCacheManager.get(parameterId);
                if (parameter == null) {
                    LOGGER.error("there is no parameter with id:{}", parameterId);
                    return null;
                }
                // The found value is the cell's levels rendered by Arrays.toString, e.g. two
                // levels A and B show as "[A, B]".
                return createEntryDto(GlobalSearchCategory.PARAMETER_MATRIX, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(parameter.getName(), parameterId,
                                element), matchesCount, Arrays.toString(parameterEntry.getLevels()));

        }
        throw new UnsupportedOperationException(
                getUnsupportedElementOperationMessage(GlobalSearchCategory.PARAMETER_MATRIX,
                        element));
    }

    private GlobalSearchEntryDto resolveFunctionEntry(GlobalSearchEntry entry, String searchPhrase) {
        LOGGER.trace("resolving function entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        // The cast happens before the switch, so every FUNCTION entry must wrap a FunctionDto even
        // when its element is unsupported.
        FunctionDto function = (FunctionDto) entry.getEntry();
        switch (element) {
            case FUNCTION_CODE:
                return createEntryDto(GlobalSearchCategory.FUNCTION, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(function.getName(), element),
                        matchesCount, function.getCode());
            case FUNCTION_BODY:
                return createEntryDto(GlobalSearchCategory.FUNCTION, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(function.getName(), element),
                        matchesCount, getCutToSearchPhraseFunctionBody(function, searchPhrase));
        }
        throw new UnsupportedOperationException(
                getUnsupportedElementOperationMessage(GlobalSearchCategory.FUNCTION, element));
    }

    /**
     * Delegates to GlobalSearchUtil.cutMatchedPart with the fixed argument 130, giving a cut of
     * the implementation body around searchPhrase instead of the whole body.
     */
    private String getCutToSearchPhraseFunctionBody(FunctionDto function, String searchPhrase) {
        return GlobalSearchUtil
                .cutMatchedPart(function.getImpl().body(), searchPhrase, 130);
    }

    private GlobalSearchEntryDto resolveDomainEntry(GlobalSearchEntry entry) {
        LOGGER.trace("resolving domain entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case DOMAIN_ATTRIBUTE_VALUE:
                // Attribute matches are labelled by attribute code plus the path of the owning
                // domain object, and show the attribute's raw value.
                HyperonDomainAttribute domainAttribute = (HyperonDomainAttribute) entry.getEntry();
                return createEntryDto(GlobalSearchCategory.DOMAIN, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(domainAttribute.getCode(),
                                domainAttribute.getDomainObject().getPath(), element), matchesCount,
                        domainAttribute.getRawValue());
            case DOMAIN_ELEMENT_CODE:
                DomainElementBasicDto domainElement = (DomainElementBasicDto) entry.getEntry();
                // The element DTO carries only an id, so the service builds its full path for the
                // label; the false flag is passed through unchanged.
                String fullPathToElement = domainElementService
                        .getFullPathToElement(domainElement.getId(), false);
                return createEntryDto(GlobalSearchCategory.DOMAIN, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(fullPathToElement, element),
                        matchesCount, domainElement.getCode());
        }
        throw new UnsupportedOperationException(
                getUnsupportedElementOperationMessage(GlobalSearchCategory.DOMAIN, element));
    }

    private GlobalSearchEntryDto resolveContextEntry(GlobalSearchEntry entry) {
        LOGGER.trace("resolving context entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case CONTEXT_TYPE_NAME:
                SandboxTypeDto sandboxType = (SandboxTypeDto) entry.getEntry();
                // For a type-name match the type name is both the label and the found value.
                return createEntryDto(GlobalSearchCategory.CONTEXT, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(sandboxType.getName(), element),
                        matchesCount, sandboxType.getName());
            case CONTEXT_ATTRIBUTE_NAME:
                SandboxAttributeDto sandboxAttribute = (SandboxAttributeDto) entry.getEntry();
                // An attribute knows only its containing type id, so the type is fetched to add
                // its name to the label; a null type from the service fails at type.getName().
                SandboxTypeDto type = sandboxService
                        .getTypeById(sandboxAttribute.getContainingTypeId());
                return createEntryDto(GlobalSearchCategory.CONTEXT, element,
                        new GlobalSearchEntryDto.EntryNameWrapper(
                                sandboxAttribute.getName(), type.getName(),
                                element), matchesCount, sandboxAttribute.getName());
        }
        throw new UnsupportedOperationException(
                getUnsupportedElementOperationMessage(GlobalSearchCategory.CONTEXT, element));
    }

    /**
     * Single construction point for every resolved DTO, so each result is trace-logged.
     * matchesCount is a primitive int, so the Integer from getMatchesCount is unboxed on each
     * call.
     */
    private GlobalSearchEntryDto createEntryDto(GlobalSearchCategory category,
            GlobalSearchElement element,
            GlobalSearchEntryDto.EntryNameWrapper nameWrapper, int matchesCount, String value) {
        GlobalSearchEntryDto entryDto = new GlobalSearchEntryDto(category, element, nameWrapper,
                matchesCount, value);
        LOGGER.trace("resolved entry:{}", entryDto);
        return entryDto;
    }

    private String getUnsupportedElementOperationMessage(GlobalSearchCategory category,
            GlobalSearchElement element) {
        return "unsupported element:" + element + " for category:" + category;
    }

    private Integer getMatchesCount(GlobalSearchEntry entry) {
        // The MATCHES_COUNT value is cast to Integer, so whatever stores it must store an Integer.
        return (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT);
    }

}
