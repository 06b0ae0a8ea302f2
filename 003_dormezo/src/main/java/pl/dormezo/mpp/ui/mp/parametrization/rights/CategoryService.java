/*
 * Contract for listing the categories the current user may write to. It also checks write rights
 * on a list of categories, on the categories of given function or parameter ids, and on single
 * functions or parameters.
 */
package pl.dormezo.mpp.ui.mp.parametrization.rights;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Service allows to check rights on categories
 */
public interface CategoryService {

	List<CategoryDto> getActiveCategories();

	boolean isWriteAccess(List<CategoryDto> categories);

	boolean hasWriteAccessForFunctions(List<Integer> ids);

	boolean checkFunctionRight(FunctionDto function);

	boolean hasWriteAccessForParameters(List<Integer> ids);

	boolean hasWriteAccessForParameter(ParameterDto parameterDto);
}
