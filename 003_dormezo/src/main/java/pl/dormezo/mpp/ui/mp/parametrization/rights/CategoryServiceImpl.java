/*
 * Answers category write-right questions by combining two services. The category management
 * service loads categories, and the category auth service checks the current user's rights.
 * Id-based checks first map function or parameter ids to their categories, then run the parameter
 * write check on that list. Single-object checks go straight to the auth service.
 */
package pl.dormezo.mpp.ui.mp.parametrization.rights;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;

/**
 * Service allows to check rights on categories
 */
@Service
public class CategoryServiceImpl implements CategoryService {

	private CategoryManagementService categoryManagementService;
	private CategoryAuthService categoryAuthService;

	@Autowired
	public CategoryServiceImpl(CategoryManagementService categoryManagementService, CategoryAuthService categoryAuthService) {
		this.categoryManagementService = categoryManagementService;
		this.categoryAuthService = categoryAuthService;
	}

	@Override
	public List<CategoryDto> getActiveCategories() {
		final List<CategoryDto> categories;
		// A user holding the PAR_W_ALL right gets every active category. Otherwise the user's
		// write rights are fetched again and turned into a predicate that keeps only the
		// categories they may write.
		if(categoryAuthService.getCurrentUserAllWriteCategories().contains(SystemRights.PAR_W_ALL.name())) {
			categories = categoryManagementService.getAllActiveCategories();
		} else {
			categories = categoryManagementService.getActiveCategories(ParametrizationRightsPredicateUtils.filterCategoriesByUserRights(categoryAuthService.getCurrentUserAllWriteCategories()));
		}
		return categories;
	}

	@Override
	public boolean isWriteAccess(List<CategoryDto> categories){
		return categoryAuthService.checkParWriteRight(categories);
	}

	@Override
	public boolean hasWriteAccessForFunctions(List<Integer> ids) {
		// Function ids are resolved to their categories, then checked with the same parameter
		// write check that parameter ids use.
		List<CategoryDto> categories = categoryManagementService.findCategoriesByFunctionsIds(ids);
		return categoryAuthService.checkParWriteRight(categories);
	}

	@Override
	public boolean checkFunctionRight(FunctionDto function){
		return categoryAuthService.checkFunRight(function);
	}

	@Override
	public boolean hasWriteAccessForParameters(List<Integer> ids) {
		List<CategoryDto> categories = categoryManagementService.findCategoriesByParametersIds(ids);
		return categoryAuthService.checkParWriteRight(categories);
	}

	@Override
	public boolean hasWriteAccessForParameter(ParameterDto parameterDto) {
		return categoryAuthService.checkParWriteRight(parameterDto);
	}

}
