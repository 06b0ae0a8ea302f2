package pl.dormezo.mpp.mp.service.category;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

@Service
public class CategoryAuthFacadeImpl implements CategoryAuthFacade {

    private CategoryAuthService categoryAuthService;

    @Autowired
    public CategoryAuthFacadeImpl(CategoryAuthService categoryAuthService) {
        this.categoryAuthService = categoryAuthService;
    }

    @Override
    public Set<String> getUserMissingRightsToModifyParameter(ParameterDto parameter) {

        // The login is taken from the current session here, and the service looks up that user's
        // write rights in the user cache.
        Collection<CategoryDto> missingParamCategories = categoryAuthService.getUserMissingParWriteRights(
                LoginHelper.getCurrentUserName(),
                parameter
        );

        if (missingParamCategories.isEmpty()) {
            return resolveNoMissingParamCategories(parameter.getCategories());
        }

        return resolveMissingRightsFromMissingCategories(missingParamCategories);

    }

    @Override
    public Set<String> getUserMissingRightsToModifyFunction(FunctionDto function) {

        Collection<CategoryDto> missingParamCategories = categoryAuthService.getUserMissingFunWriteRights(
                LoginHelper.getCurrentUserName(),
                function
        );

        if (missingParamCategories.isEmpty()) {
            return resolveNoMissingParamCategories(function.getCategories());
        }

        return resolveMissingRightsFromMissingCategories(missingParamCategories);

    }

    /**
     * Reached only when the service reported no missing category. It reports nothing for a
     * parameter with no categories, so that case is answered here with PAR_W as the single missing
     * right when the user's write check fails.
     */
    private Set<String> resolveNoMissingParamCategories(List<CategoryDto> paramCategories) {
        // user has no missing parameters with service invoked above, we need only check that parameter has no categories assigned and the user fails the write check
        if (paramCategories.isEmpty() && !categoryAuthService.checkParWriteRight(paramCategories)) {
            Set<String> missingRights = new HashSet<>();
            missingRights.add(SystemRights.PAR_W.name());
            return missingRights;
        }
        return Collections.emptySet();
    }

    /**
     * An access-control category maps to PAR_W_CAT_ plus its upper-cased name. Every basic category maps to
     * the same PAR_W right, so several basic categories yield one entry in the set.
     */
    private Set<String> resolveMissingRightsFromMissingCategories(Collection<CategoryDto> missingParamCategories) {
        Set<String> missingRights = new HashSet<>();

        for (CategoryDto missingCategory : missingParamCategories) {
            if (missingCategory.isAccessControl()) {
                missingRights.add(SystemRights.PAR_W_CAT_ + missingCategory.getName().toUpperCase());
            } else {
                missingRights.add(SystemRights.PAR_W.name());
            }
        }

        return missingRights;
    }
}
