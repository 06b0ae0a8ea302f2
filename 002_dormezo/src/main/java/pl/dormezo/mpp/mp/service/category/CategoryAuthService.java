/*
 * Declares the category-based access checks for parameters and functions. The boolean read and
 * write checks each take an element or a category collection, and optionally a user login. Further
 * queries return the categories a user lacks write rights for, and the current user's write right
 * names.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public interface CategoryAuthService {
    boolean checkParReadRight(Collection<CategoryDto> categories);

    boolean checkParReadRight(String userLogin, Collection<CategoryDto> categories);

    boolean checkParReadRight(ParameterDto parameter);

    boolean checkFunReadRight(FunctionDto parameter);

    boolean checkParReadRight(String userLogin, ParameterDto parameter);

    boolean checkFunReadRight(String userLogin, FunctionDto function);

    boolean checkParWriteRight(Collection<CategoryDto> categories);

    boolean checkParWriteRight(String userLogin, Collection<CategoryDto> categories);

    boolean checkParWriteRight(ParameterDto parameter);

    boolean checkFunWriteRight(FunctionDto parameter);

    boolean checkParWriteRight(String userLogin, ParameterDto parameter);

    boolean checkFunWriteRight(String userLogin, FunctionDto function);

    /**
     * CategoryAuthServiceImpl implements every checkParRight and checkFunRight form as a read
     * check only.
     */
    boolean checkParRight(Collection<CategoryDto> categories);

    boolean checkParRight(String userLogin, Collection<CategoryDto> categories);

    boolean checkParRight(ParameterDto parameter);

    boolean checkFunRight(FunctionDto parameter);

    boolean checkParRight(String userLogin, ParameterDto parameter);

    boolean checkFunRight(String userLogin, FunctionDto function);

    /**
     * An empty result means no category is missing; CategoryAuthFacadeImpl then makes its own
     * write check for an element that has no categories.
     */
    Collection<CategoryDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter);

    Collection<CategoryDto> getUserMissingParWriteRights(ParameterDto parameter);

    Collection<CategoryDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function);

    Collection<CategoryDto> getUserMissingFunWriteRights(FunctionDto function);

    /**
     * Returns right names such as PAR_W_ALL and PAR_W, which the write checks compare against, not
     * category objects.
     */
    Set<String> getCurrentUserAllWriteCategories();
}
