/*
 * Builds the broadest preset search over a set of codes, with LIKE matching, stop at first match
 * and all perspectives considered. It enables one element in the domain category, one in the
 * function category and two in the parameter category. It leaves the context category out and adds
 * the parameter matrix only when asked.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;

public final class FullGlobalSearchConfigurationFactory {

    /**
     * Throwing here also blocks creation through reflection, so the class is used only through its
     * static method.
     */
    private FullGlobalSearchConfigurationFactory() {
        throw new UnsupportedOperationException("Not allowed");
    }

    /**
     * The codes set is stored as given. Example: with canSearchWithinMatrix true and a null
     * session, the matrix element gets the CURRENT_VIEW mode but no WORKSESSION_ID entry.
     */
    public static GlobalSearchConfiguration buildFullConfig(Set<String> codes, boolean canSearchWithinMatrix, WorkSession workSession) {
        GlobalSearchConfiguration configuration = new GlobalSearchConfiguration(codes);
        configuration.setBreakOnFirstMatch(true);
        configuration.setLikeSearch(true);
        configuration.setConsiderAllPossiblePerspectives(true);

        configuration.addSearchElement(GlobalSearchCategory.DOMAIN, GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE);
        configuration.addSearchElement(GlobalSearchCategory.FUNCTION, GlobalSearchElement.FUNCTION_BODY);
        configuration.addSearchElement(GlobalSearchCategory.PARAMETER, GlobalSearchElement.PARAMETER_LEVEL_CODE);
        configuration.addSearchElement(GlobalSearchCategory.PARAMETER, GlobalSearchElement.PARAMETER_LEVEL_SOURCE);

        if (canSearchWithinMatrix) {
            configuration.addSearchElement(GlobalSearchCategory.PARAMETER_MATRIX, GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE);
            configuration.addAdditionalConfig(
                    GlobalSearchCategory.PARAMETER_MATRIX,
                    GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                    CategoryConfiguration.AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE,
                    ParameterMatrixSearchMode.CURRENT_VIEW
            );

            // The session id is recorded only when a session exists; the search mode above is set
            // either way.
            if (workSession != null) {
                configuration.addAdditionalConfig(
                        GlobalSearchCategory.PARAMETER_MATRIX,
                        GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                        CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID,
                        workSession.getId()
                );
            }
        }

        return configuration;
    }
}
