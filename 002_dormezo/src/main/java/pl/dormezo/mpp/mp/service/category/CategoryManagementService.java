/*
 * Declares category administration: listing active categories (all of them or by predicate) and
 * their ids, lookup by id or name, and add, modify, remove and activate. It also offers an in-use
 * test and creates categories from a supplied list where necessary. It finds the categories
 * attached to given parameter or function ids, or to a work session. For bulk edits,
 * decodeIdToCodeAndRegion produces the code-and-region map that changeCategories and
 * decodeCategoriesStat take along with the element type and ids, and changeCategories also reports
 * to a ProcessProgressListener.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import pl.dormezo.mpp.mp.api.dto.category.CategoriesManagerDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface CategoryManagementService {

    List<CategoryDto> getAllActiveCategories();

    List<CategoryDto> getActiveCategories(Predicate<CategoryDto> predicate);

    CategoryDto getById(int id);

    CategoryDto getByName(String name);

    CategoryDto getByNameIgnoreCase(String name);

    void remove(int id);

    void add(CategoryDto category);

    void modify(CategoryDto category);

    List<CategoryDto> createCategoriesIfNecessary(List<CategoryDto> allParametersCategories);

    List<Integer> getAllActiveCategoryIds();

    void activate(int categoryId);

    boolean isCategoryNotUsed(Integer id);

    List<CategoryDto> findCategoriesByParametersIds(List<Integer> parameterElementIds);

    List<CategoryDto> findCategoriesByFunctionsIds(List<Integer> functionElementIds);

    List<CategoryDto> findParametersCategoriesBySession(int workSessionId);

    List<CategoryDto> findFunctionCategoriesBySession(int workSessionId);

    /**
     * Decode element ids to code and region.
     *
     * @param elementType MpElementType
     * @param ids         list of ids.
     * @return Map codeAndRegion as key and list of ids as value.
     */
    Map<String, List<String>> decodeIdToCodeAndRegion(MpElementType elementType, List<Integer> ids);

    /**
     * Takes separate sets of categories to add and to remove, so one call can do both for all the
     * given ids.
     */
    void changeCategories(MpElementType elementType, List<Integer> ids, Set<CategoryDto> categoriesToAdd,
                          Set<CategoryDto> categoriesToRemove, Map<String, List<String>> codeAndRegion,
                          ProcessProgressListener processProgressListener);

    CategoriesManagerDto decodeCategoriesStat(MpElementType elementType, List<Integer> ids,
                                              Map<String, List<String>> codeAndRegion);
}
