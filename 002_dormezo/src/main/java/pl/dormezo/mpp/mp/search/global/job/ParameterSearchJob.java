/*
 * Searches every parameter the facade returns, skipping any listed in the element filter.
 * Depending on the category configuration, it looks for the search value in the parameter code,
 * the description, the level codes and the input level sources. Each hit is queued through
 * sendFoundEntry with its match count, and level hits also carry the owning parameter code.
 * stopOnFirstMatch acts only on level source hits, where it ends the search for the current value
 * at once.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

public class ParameterSearchJob extends GlobalSearchJob {

	private static final Logger log = LoggerFactory.getLogger(ParameterSearchJob.class);

	public ParameterSearchJob(SearchJobArgumentsDto argumentsDto,
	                          GlobalSearchFacade globalSearchFacade,
	                          Queue<GlobalSearchEntry> messageQueue,
	                          SecurityContext securityContext) {
		super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
	}

	@Override
	void search(String searchValue) {
		// Fetched again for each search value, because run() calls search() once per value.
		Collection<ParameterDto> parametersToSearchThrough = getParameters();
		for (ParameterDto parameterDto : parametersToSearchThrough) {
			// The code and description checks are independent, so one parameter can yield both a
			// code hit and a description hit for the same value.
			if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_CODE)) {
				if (parameterCodeContainsSearchValue(parameterDto.getCode(), searchValue)) {
					sendFoundEntry(createParameterCodeSearchEntry(parameterDto,
							countMatches(parameterDto.getCode(), searchValue)));
				}
			}
			if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_DESCRIPTION)) {
				if (parameterDescriptionContainsSearchValue(parameterDto.getDescription(), searchValue)) {
					sendFoundEntry(createParameterDescriptionSearchEntry(parameterDto,
							countMatches(parameterDto.getDescription(), searchValue)));
				}
			}
			// Levels are scanned only when the level code or level source element is configured; a
			// true result means a level source matched under stopOnFirstMatch, and the remaining
			// parameters are skipped.
			if (searchInLevels()) {
				boolean canBreak = searchInLevels(parameterDto.getAllLevels(),
						parameterDto.getCode(),
						searchValue);
				if (canBreak) {
					break;
				}
			}
		}
	}

	/**
	 * With no extra filters the facade's collection is returned as it is; otherwise it is
	 * collected into a list without the filtered-out parameters. The null check is needed because
	 * isThisElementNotFiltered reads extraFilters without one.
	 */
	private Collection<ParameterDto> getParameters() {
		if (extraFilters == null) {
			return searchFacade.getAllParams(considerAllPossiblePerspectives);
		} else {
			return searchFacade.getAllParams(considerAllPossiblePerspectives)
					.stream()
					.filter(this::isThisElementNotFiltered)
					.collect(Collectors.toList());
		}
	}

	private boolean parameterCodeContainsSearchValue(String parameterCode, String searchValue) {
		return containsSearchValue(parameterCode, searchValue);
	}

	private GlobalSearchEntry createParameterCodeSearchEntry(ParameterDto parameter, int matchesCount) {
		return GlobalSearchEntry.builder()
				.globalSearchJobId(globalSearchJobId)
				.category(GlobalSearchCategory.PARAMETER)
				.element(GlobalSearchElement.PARAMETER_CODE)
				.entry(parameter)
				.additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
				.build();
	}

	private boolean parameterDescriptionContainsSearchValue(String parameterDescription, String searchValue) {
		return containsSearchValue(parameterDescription, searchValue);
	}

	private GlobalSearchEntry createParameterDescriptionSearchEntry(ParameterDto parameter, int matchesCount) {
		return GlobalSearchEntry.builder()
				.globalSearchJobId(globalSearchJobId)
				.category(GlobalSearchCategory.PARAMETER)
				.element(GlobalSearchElement.PARAMETER_DESCRIPTION)
				.entry(parameter)
				.additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
				.build();
	}

	private boolean searchInLevels() {
		return categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_CODE) ||
				categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_SOURCE);
	}

	/**
	 * Walks the levels in order, reporting code hits for any level and source hits only for
	 * InputLevelDto levels; it returns true as soon as a source search asks to stop, leaving later
	 * levels unscanned.
	 */
	private boolean searchInLevels(List<ParameterLevelDto> levels, String parameterCode, String searchValue) {
		for (ParameterLevelDto level : levels) {
			if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_CODE)) {
				if (levelCodeContainsSearchValue(level.getCode(), searchValue)) {
					sendFoundEntry(createLevelCodeSearchEntry(level,
							parameterCode,
							countMatches(level.getCode(), searchValue)
					));
				}
			}
			if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_SOURCE)
					&& level instanceof InputLevelDto) {
				boolean canBreak = searchInLevelSource((InputLevelDto) level, parameterCode, searchValue);
				if (canBreak) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean levelCodeContainsSearchValue(String levelCode, String searchValue) {
		return containsSearchValue(levelCode, searchValue);
	}

	private GlobalSearchEntry createLevelCodeSearchEntry(ParameterLevelDto parameterLevel,
	                                                     String parameterCode,
	                                                     int matchesCount) {
		return GlobalSearchEntry.builder()
				.globalSearchJobId(globalSearchJobId)
				.category(GlobalSearchCategory.PARAMETER)
				.element(GlobalSearchElement.PARAMETER_LEVEL_CODE)
				.entry(parameterLevel)
				.additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
				.additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE, parameterCode)
				.build();
	}

	private boolean searchInLevelSource(InputLevelDto level, String parameterCode, String searchValue) {
		// The searched text is the level creator when isSourceLevelCreator is set, otherwise the
		// source; a null text never matches.
		String source = level.isSourceLevelCreator() ? level.getLevelCreator() : level.getSource();
		if (containsSearchValue(source, searchValue)) {
			sendFoundEntry(createLevelSourceSearchEntry(level,
					parameterCode, countMatches(source, searchValue), searchValue));
			// The true result travels up through searchInLevels and breaks the parameter loop in
			// search().
			if (stopOnFirstMatch) {
				log.info("Break on first match for searchValue: {}", searchValue);
				return true;
			}
		}
		return false;
	}

	private GlobalSearchEntry createLevelSourceSearchEntry(InputLevelDto inputLevel,
	                                                       String parameterCode, int matchesCount, String searchValue) {
		// Source hits are the only entries in this job that record the search value.
		return GlobalSearchEntry.builder()
				.globalSearchJobId(globalSearchJobId)
				.category(GlobalSearchCategory.PARAMETER)
				.element(GlobalSearchElement.PARAMETER_LEVEL_SOURCE)
				.entry(inputLevel)
				.searchValue(searchValue)
				.additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
				.additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE, parameterCode)
				.build();
	}

	@Override
	public GlobalSearchCategory getCategory() {
		return GlobalSearchCategory.PARAMETER;
	}
}
