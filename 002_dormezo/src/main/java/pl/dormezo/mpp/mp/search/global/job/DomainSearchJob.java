package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.configuration.ProfileFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * Searches the domain in two parts, each gated by categoryConfiguration: the raw values of domain
 * attributes, limited to the profiles of an applicable profile filter, and the codes of domain
 * elements. Matches become DOMAIN entries sent through the inherited sendFoundEntry, with counts
 * from countMatches. stopOnFirstMatch cuts short only the attribute scan; the element-code scan
 * always runs to its end when enabled.
 */
public class DomainSearchJob extends GlobalSearchJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainSearchJob.class);

    public DomainSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                           Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    }

    /**
     * Attributes are searched before element codes, so with both enabled every attribute entry is
     * sent first. An early stop in the attribute scan does not skip the element scan.
     */
    @Override
    void search(String searchValue) {
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE)) {
            searchInDomainAttributes(searchValue);
        }

        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.DOMAIN_ELEMENT_CODE)) {
            searchInDomainElements(searchValue);
        }
    }

    private void searchInDomainAttributes(String searchValue) {
        LOGGER.debug("searching in domain attributes for value matching:{}", searchValue);
        // Profiles are resolved once per scan and handed to the facade, which applies them; an
        // empty set is passed when no profile filter applies.
        Set<String> profiles = getProfiles();

        for (HyperonDomainAttribute attribute : searchFacade.getAllADomainAttributes(profiles)) {
            if (!attributeValueContainsSearchValue(attribute.getRawValue(), searchValue)) {
                continue;
            }

            sendFoundEntry(createAttributeValueEntry(
                    attribute,
                    countMatches(attribute.getRawValue(), searchValue),
                    searchValue)
            );

            // The check follows sendFoundEntry, so a stop still delivers exactly one attribute
            // entry; with three matching attributes, only the first is sent.
            if (stopOnFirstMatch) {
                LOGGER.info("Break on first match for searchValue: {}", searchValue);
                break;
            }
        }
        LOGGER.debug("searching in domain attributes for value matching:{} ended", searchValue);
    }

    /**
     * Returns an empty set when extraFilters is null, when it holds no
     * ProfileFilterConfigurationItem, or when that item is not applicable to DOMAIN. Otherwise it
     * returns the item's profiles.
     */
    private Set<String> getProfiles() {
        if (extraFilters == null) {
            return Collections.emptySet();
        }

        return extraFilters.getConfigurationItem(ProfileFilterConfigurationItem.class)
                .filter(c -> c.applicableTo(GlobalSearchCategory.DOMAIN))
                .map(ProfileFilterConfigurationItem::getProfiles)
                .orElse(Collections.emptySet());
    }

    private boolean attributeValueContainsSearchValue(String attributeValue, String searchValue) {
        return containsSearchValue(attributeValue, searchValue);
    }

    /**
     * Unlike the element-code entry, this one also records searchValue next to the attribute and
     * its MATCHES_COUNT.
     */
    private GlobalSearchEntry createAttributeValueEntry(HyperonDomainAttribute attribute, int matchesCount,
                                                        String searchValue) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.DOMAIN)
                .element(GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE)
                .entry(attribute)
                .searchValue(searchValue)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    /**
     * Elements are fetched without any profile restriction, and every matching code is sent, since
     * no early stop applies here.
     */
    private void searchInDomainElements(String searchValue) {
        LOGGER.debug("searching in domain elements for codes matching:{}", searchValue);

        for (DomainElementBasicDto element : searchFacade.getAllADomainElements()) {
            if (elementCodeContainsSearchValue(element.getCode(), searchValue)) {
                sendFoundEntry(createElementCodeEntry(element, countMatches(element.getCode(), searchValue)));
            }
        }
        LOGGER.debug("searching in domain elements for codes matching:{} ended", searchValue);
    }

    private boolean elementCodeContainsSearchValue(String elementCode, String searchValue) {
        return containsSearchValue(elementCode, searchValue);
    }

    /**
     * Records the element and its MATCHES_COUNT but, unlike attribute entries, no searchValue.
     */
    private GlobalSearchEntry createElementCodeEntry(DomainElementBasicDto domainElement, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.DOMAIN)
                .element(GlobalSearchElement.DOMAIN_ELEMENT_CODE)
                .entry(domainElement)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.DOMAIN;
    }
}
