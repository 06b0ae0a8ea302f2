/*
 * Splits removal candidates into those still used elsewhere and those free to delete, based on
 * global search hits. For each candidate, verify looks for the first hit whose search value equals
 * the candidate code, ignoring case. A hit becomes a localized dependency message chosen by the
 * hit's category, naming the referring element through a finder code built from the entry's type.
 * A candidate without a hit is filed as a removable function or parameter according to its DTO
 * type.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.utils.Messages;

@Service
class GlobalSearchResultsAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearchResultsAnalyzer.class);

    /**
     * Only these four categories have a message; any other category leads to the logged error and
     * an empty message in buildDependencyMessage.
     */
    private static final Map<GlobalSearchCategory, Function<UnifiedDto, String>> AVAILABLE_MESSAGES = ImmutableMap.of(
            GlobalSearchCategory.PARAMETER,
            (Function<UnifiedDto, String>) dto -> Messages.message("snapshot.import.global.searcher.dependent.parameter", dto.getFinderCode()),
            GlobalSearchCategory.PARAMETER_MATRIX,
            (Function<UnifiedDto, String>) dto -> Messages.message("snapshot.import.global.searcher.dependent.parameter.matrix", dto.getFinderCode()),
            GlobalSearchCategory.FUNCTION,
            (Function<UnifiedDto, String>) dto -> Messages.message("snapshot.import.global.searcher.dependent.function", dto.getFinderCode()),
            GlobalSearchCategory.DOMAIN,
            (Function<UnifiedDto, String>) dto -> Messages.message("snapshot.import.global.searcher.dependent.domain", dto.getFinderCode()));

    /**
     * Format for composite finder codes, owner first, then the element: for example a domain path
     * and attribute code, or a parameter code and input level code.
     */
    public static final String FINDER_CODE = "%s: %s";
    private final ParameterManager parameterManager;

    @Autowired
    GlobalSearchResultsAnalyzer(ParameterManager parameterManager) {
        this.parameterManager = parameterManager;
    }

    public SnapshotSearchResult verify(List<Parameterisable> elementsForRemoval, List<GlobalSearchEntry> foundEntries) {
        SnapshotSearchResult snapshotSearchResult = new SnapshotSearchResult();
        for (Parameterisable elementIdentifier : elementsForRemoval) {
            Optional<UnifiedDto> mappedId = findMappedId(foundEntries, elementIdentifier);
            // A candidate with a hit is recorded with its message and is never filed for removal,
            // whatever its type.
            if (mappedId.isPresent()) {
                String conflictMessage = buildDependencyMessage(mappedId.get());
                snapshotSearchResult.addDependedElementsMessages(elementIdentifier, conflictMessage);
            } else if (elementIdentifier instanceof FunctionDto) {
                snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.FUNCTION, elementIdentifier);
            } else if (elementIdentifier instanceof ParameterDto) {
                snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.PARAM, elementIdentifier);
            }
        }
        return snapshotSearchResult;
    }

    private String buildDependencyMessage(UnifiedDto dto) {
        Function<UnifiedDto, String> mappingMessage = AVAILABLE_MESSAGES.get(dto.category);
        if (mappingMessage != null) {
            return mappingMessage.apply(dto);
        }
        log.error("There is missing message for {}", dto);
        return "";
    }

    private Optional<UnifiedDto> findMappedId(List<GlobalSearchEntry> foundEntries, Parameterisable elementIdentifier) {
        // Only the first matching hit counts, so a candidate used in several places reports just
        // one of them.
        for (GlobalSearchEntry foundEntry : foundEntries) {
            if (StringUtils.equalsIgnoreCase(foundEntry.getSearchValue(), elementIdentifier.getCode())) {
                String finderCode = getFinderCode(foundEntry);
                return Optional.of(new UnifiedDto(finderCode, foundEntry.getCategory()));
            }
        }
        return Optional.empty();
    }

    private String getFinderCode(GlobalSearchEntry foundEntry) {
        // The entry type decides the finder code. For example, a domain attribute with path "/A/B"
        // and code "c" gives "/A/B: c".
        if (foundEntry.getEntry() instanceof Parameterisable) {
            return ((Parameterisable) foundEntry.getEntry()).getCode();
        } else if (foundEntry.getEntry() instanceof HyperonDomainAttribute) {
            HyperonDomainAttribute entry = (HyperonDomainAttribute) foundEntry.getEntry();
            return String.format(FINDER_CODE, entry.getDomainObject().getPath(), entry.getCode());

        } else if (foundEntry.getEntry() instanceof InputLevelDto) {
            InputLevelDto entry = (InputLevelDto) foundEntry.getEntry();
            // String.valueOf turns a missing parameter code into the text "null" instead of
            // throwing.
            String associatedParameterCode = String.valueOf(foundEntry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE));
            return String.format(FINDER_CODE, associatedParameterCode, entry.getCode());
        } else if (foundEntry.getEntry() instanceof ParameterEntryDto) {
            ParameterEntryDto entryDto = (ParameterEntryDto) foundEntry.getEntry();
            // A matrix entry hit is reported by the code of its owning parameter, loaded through
            // the parameter manager by the entry's parameter id.
            return parameterManager.getFreshParameter(entryDto.getParameterId()).getCode();
        }
        // Any other entry type yields null as the finder code.
        return null;
    }

    @Value
    private final class UnifiedDto {
        String finderCode;
        GlobalSearchCategory category;
    }

}
