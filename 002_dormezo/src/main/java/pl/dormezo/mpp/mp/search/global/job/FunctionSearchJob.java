package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collection;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.runtime.helper.StrUtil;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * Searches functions by code and by body, each gated by categoryConfiguration. The function list
 * comes from the facade and is narrowed by isThisElementNotFiltered when extraFilters is set. Code
 * matches use the inherited containsSearchValue and countMatches. Body matches use a regex
 * compiled once per search and are counted with Matcher.find on the lowercased body. Each match
 * becomes one FUNCTION entry sent via sendFoundEntry, and stopOnFirstMatch ends only the body
 * scan.
 */
public class FunctionSearchJob extends GlobalSearchJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionSearchJob.class);

    public FunctionSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                             Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    }

    /**
     * Code search runs first. With both elements enabled, getFunctions runs twice, so the facade
     * is queried and filtered once per scan.
     */
    @Override
    void search(String searchValue) {
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FUNCTION_CODE)) {
            searchInFunctionCodes(searchValue);
        }

        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FUNCTION_BODY)) {
            searchInFunctionBody(searchValue);
        }
    }

    private void searchInFunctionCodes(String searchValue) {
        for (FunctionDto functionDto : getFunctions()) {
            if (functionCodeContainsSearchValue(functionDto.getCode(), searchValue)) {
                sendFoundEntry(createFunctionCodeSearchEntry(functionDto,
                        countMatches(functionDto.getCode(), searchValue)));
            }
        }
    }

    private boolean functionCodeContainsSearchValue(String functionCode, String searchValue) {
        return containsSearchValue(functionCode, searchValue);
    }

    /**
     * Code entries omit searchValue, unlike body entries.
     */
    private GlobalSearchEntry createFunctionCodeSearchEntry(FunctionDto function, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.FUNCTION)
                .element(GlobalSearchElement.FUNCTION_CODE)
                .entry(function)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    private void searchInFunctionBody(String searchValue) {
        LOGGER.debug("searching in function's body for:{}", searchValue);

        // Compiled once, outside the loop, and reused for every function body.
        Pattern pattern = getSearchPattern(searchValue);
        for (FunctionDto function : getFunctions()) {
            // A function without an implementation has no body and is skipped before any matcher
            // is built.
            String body = getLowerCasedFunctionBody(function);
            if (body == null) {
                continue;
            }

            Matcher matcher = pattern.matcher(body);
            int matchesCount = getFoundMatchesCount(matcher);
            if (!foundSomething(matchesCount)) {
                continue;
            }

            sendFoundEntry(createFunctionBodyEntry(function, matchesCount, searchValue));

            // Checked after sending, so at most one body entry is sent when the flag is set.
            if (stopOnFirstMatch) {
                LOGGER.info("Break on first match for searchValue: {}", searchValue);
                break;
            }
        }
        LOGGER.debug("searching in function's body for:{} ended", searchValue);
    }

    /**
     * With no extraFilters the facade's collection is returned as is; otherwise a new filtered
     * list is returned. considerAllPossiblePerspectives is passed through either way.
     */
    private Collection<FunctionDto> getFunctions() {
        if (extraFilters == null) {
            return searchFacade.getAllFunctions(considerAllPossiblePerspectives);
        }

        return searchFacade.getAllFunctions(considerAllPossiblePerspectives).stream()
                .filter(this::isThisElementNotFiltered)
                .collect(Collectors.toList());
    }

    private Pattern getSearchPattern(String searchValue) {
        return Pattern.compile(getRegex(likeSearch, searchValue));
    }

    /**
     * Pattern.quote makes the value literal, so characters such as '.' or '(' match themselves.
     * Like search wraps it in lazy ".*?", so each find spans up to the next occurrence: "ab" in
     * "abab" is found twice. Otherwise \b requires word boundaries: "ab" in "ab abc ab" matches
     * twice, never inside "abc".
     */
    private String getRegex(boolean likeSearch, String searchValue) {
        String quotedSearchValue = Pattern.quote(searchValue);
        return likeSearch ? ".*?" + quotedSearchValue + ".*?" : "\\b" + quotedSearchValue + "\\b";
    }

    private String getLowerCasedFunctionBody(FunctionDto function) {
        FunctionImplDto impl = function.getImpl();
        if (impl == null) {
            return null;
        }

        return StrUtil.lowercase(impl.body());
    }

    /**
     * Each find resumes after the previous match, so only non-overlapping matches count; in like
     * mode, "aa" in "aaa" counts 1.
     */
    private int getFoundMatchesCount(Matcher matcher) {
        int foundMatches = 0;
        while (matcher.find()) {
            foundMatches++;
        }

        return foundMatches;
    }

    private boolean foundSomething(int matchesCount) {
        return matchesCount > 0;
    }

    /**
     * The count goes under MATCHES_COUNT, not FOUND_ENTRIES_COUNT, and searchValue is stored next
     * to the function.
     */
    private GlobalSearchEntry createFunctionBodyEntry(FunctionDto function, int foundEntriesCount, String searchValue) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.FUNCTION)
                .element(GlobalSearchElement.FUNCTION_BODY)
                .entry(function)
                .searchValue(searchValue)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, foundEntriesCount)
                .build();
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.FUNCTION;
    }
}
