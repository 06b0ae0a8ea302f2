package pl.dormezo.mpp.mp.search.global.job;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * Searches sandbox contexts: for each sandbox type from the facade it can match the type name and,
 * for that type, the names of its attributes. Every match is sent as one entry through the
 * inherited sendFoundEntry. The enabled elements come from the inherited categoryConfiguration,
 * and matching and counting use the inherited containsSearchValue and countMatches. Nothing here
 * checks stopOnFirstMatch, so every match is sent.
 */
public class ContextSearchJob extends GlobalSearchJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextSearchJob.class);

    /**
     * All arguments go to the base job, which supplies the searchFacade, categoryConfiguration and
     * globalSearchJobId fields read below.
     */
    public ContextSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                            Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    }

    /**
     * Types are fetched once. For each type the name check runs before its attributes are scanned,
     * so a type's own entry is sent before its attributes' entries.
     */
    @Override
    void search(String searchValue) {
        for (SandboxTypeDto type : searchFacade.getAllSandboxTypes()) {
            // The configuration test comes first, so the name is never matched when type names are
            // not searched.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.CONTEXT_TYPE_NAME)
                    && typeNameContainsSearchValue(type.getName(), searchValue)) {
                sendFoundEntry(createTypeNameSearchEntry(
                        type,
                        countMatches(type.getName(), searchValue)));
            }

            // Attributes are loaded per type id only when attribute names are searched, so
            // disabling that element saves one facade call per type.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME)) {
                searchInTypeAttributes(type, searchValue);
            }
        }
    }

    private boolean typeNameContainsSearchValue(String typeName, String searchValue) {
        return containsSearchValue(typeName, searchValue);
    }

    /**
     * Carries the type itself and its MATCHES_COUNT but no searchValue, unlike the domain
     * attribute and function body entries.
     */
    private GlobalSearchEntry createTypeNameSearchEntry(SandboxTypeDto sandboxType, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.CONTEXT)
                .element(GlobalSearchElement.CONTEXT_TYPE_NAME)
                .entry(sandboxType)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    /**
     * Every matching attribute of this type yields its own entry; the two debug lines bracket the
     * scan of one type.
     */
    private void searchInTypeAttributes(SandboxTypeDto type, String searchValue) {
        LOGGER.debug("searching in sandbox type:{} for attribute names matching:{}", type.getName(), searchValue);
        for (SandboxAttributeDto attribute : searchFacade.getAllSandboxAttributes(type.getId())) {
            if (attributeNameContainsSearchValue(attribute.getName(), searchValue)) {
                sendFoundEntry(createAttributeNameSearchEntry(
                        attribute,
                        countMatches(attribute.getName(), searchValue)));
            }
        }
        LOGGER.debug("searching in sandbox for type:{} for attribute names matching:{} ended", type.getName(), searchValue);
    }

    private boolean attributeNameContainsSearchValue(String attributeName, String searchValue) {
        return containsSearchValue(attributeName, searchValue);
    }

    /**
     * Same shape as the type-name entry, with CONTEXT_ATTRIBUTE_NAME and the attribute as payload.
     */
    private GlobalSearchEntry createAttributeNameSearchEntry(SandboxAttributeDto sandboxAttribute, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.CONTEXT)
                .element(GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME)
                .entry(sandboxAttribute)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    /**
     * Matches the category stamped on every entry this job builds.
     */
    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.CONTEXT;
    }
}
