/*
 * Keeps the categories of parameters and functions. Lookups go through CategoryManagementDao and
 * come back as DTOs from the category mapper. add, modify, remove and activate change the entity
 * loaded in the transaction and keep the system rights of access-control categories in step
 * through SystemRightService, always naming the rights by rightName. The bulk path starts with
 * decodeIdToCodeAndRegion, which finds the other versions of the chosen elements in the parameter
 * and function caches. decodeCategoriesStat then counts categories over both sets, and
 * changeCategories applies additions and removals, handing each changed copy to ParameterManager
 * or FunctionManager.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.category.CategoryManagementDao;
import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoriesManagerDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Categories (tags) of parameters and functions. A removed category stays in the database as
 * inactive, since former versions of parameters and functions still refer to it; changing the
 * categories of a parameter or function is a change in the work session like any other.
 */
@Service
public class CategoryManagementServiceImpl implements CategoryManagementService {

    private static final Logger log = LoggerFactory.getLogger(CategoryManagementServiceImpl.class);

    /**
     * Joins element code and region code in the keys of decodeIdToCodeAndRegion, e.g. "RATE@R";
     * changeCategories reads only the map's values, so the key form matters only to callers.
     */
    private static final String CODE_REGION_SEPARATOR = "@";

    @Autowired
    private CategoryManagementDao categoryDao;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    @Lazy
    private ParameterManager parameterManager;

    @Autowired
    @Lazy
    private FunctionManager functionManager;

    @Autowired
    private SystemRightService systemRightService;

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> getAllActiveCategories() {
        return toDtos(categoryDao.findByActiveIsTrue());
    }

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> getActiveCategories(Predicate<CategoryDto> predicate) {
        // Filters in memory after all active categories are loaded; Stream.filter throws
        // NullPointerException for a null predicate.
        return getAllActiveCategories().stream().filter(predicate).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public CategoryDto getById(int id) {
        // Unlike getByNameIgnoreCase this also returns an inactive category; an unknown id gives
        // null rather than an exception.
        Category category = categoryDao.findOne(id);
        return category != null ? toDto(category) : null;
    }

    @Override
    @Transactional(readOnly = true)
    public CategoryDto getByName(String name) {
        Category category = categoryDao.findByName(name);
        return category != null ? toDto(category) : null;
    }

    @Override
    @Transactional(readOnly = true)
    public CategoryDto getByNameIgnoreCase(String name) {
        if (name == null) {
            return null;
        }
        // The name is upper-cased before the query and only active categories match, so "motor"
        // finds an active "Motor".
        Category category = categoryDao.findByNameAndActiveIsTrueIgnoreCase(name.toUpperCase());
        return category != null ? toDto(category) : null;
    }

    /**
     * Deactivates the category.
     */
    @Override
    @Transactional
    public void remove(int id) {
        // load throws MpException for an unknown id; whether parameters or functions still use the
        // category is not checked here (see isCategoryNotUsed).
        Category category = load(id);
        // The row is only flagged inactive, never deleted, and no save call follows: the change is
        // made on the entity loaded within this transaction.
        category.setActive(false);
        if (category.isAccessControl()) {
            systemRightService.deleteCategoryAccessRights(rightName(category.getName()));
        }
        log.info("category {} deactivated", category.getName());
    }

    /**
     * Saves a new, active category and gives the DTO its id; a removed category of that name is
     * activated again with the new description and access control.
     *
     * @throws DuplicateTagException when an active category of that name (in any letter case) exists
     */
    @Override
    @Transactional
    public void add(CategoryDto category) {
        List<Category> sameName = categoryDao.findByNameIgnoreCase(category.getName().toUpperCase());
        // The lookup covers active and inactive rows alike; an active match in any letter case is
        // a duplicate, e.g. adding "motor" while "MOTOR" is active.
        if (sameName.stream().anyMatch(Category::isActive)) {
            throw new DuplicateTagException(category.getName());
        }
        // Only inactive matches remain here: the first is reused instead of inserting a second row
        // of that name, and its stored name takes the new letter case.
        if (!sameName.isEmpty()) {
            Category removed = sameName.get(0);
            removed.setName(category.getName());
            removed.setDescription(category.getDescription());
            removed.setAccessControl(category.isAccessControl());
            activate(removed);
            // The DTO gets the reused row's id, so the caller sees the category that older
            // versions already refer to; activate above grants its rights again.
            category.setId(removed.getId());
            category.setActive(true);
            return;
        }
        Category model = new Category();
        model.setName(category.getName());
        model.setDescription(category.getDescription());
        model.setAccessControl(category.isAccessControl());
        model.setActive(true);
        categoryDao.save(model);
        category.setId(model.getId());
        category.setActive(true);
        // Rights are created only for a new access-control category.
        if (model.isAccessControl()) {
            systemRightService.addCategoryAccessRights(rightName(model.getName()));
        }
    }

    /**
     * Changes the name, description and access control; whether the category is active is left to
     * {@link #remove} and {@link #activate}.
     *
     * @throws DuplicateTagException when another category has the new name
     */
    @Override
    @Transactional
    public void modify(CategoryDto category) {
        Category model = load(category.getId());
        // Every category of the new name in any letter case, active or removed, is checked and
        // only the category itself may match: "Motor" to "MOTOR" passes, while taking a removed
        // category's name fails, although add would reuse it.
        for (Category other : categoryDao.findByNameIgnoreCase(category.getName().toUpperCase())) {
            if (other.getId() != model.getId()) {
                throw new DuplicateTagException(category.getName());
            }
        }
        String previousName = model.getName();
        boolean wasAccessControl = model.isAccessControl();
        model.setName(category.getName());
        model.setDescription(category.getDescription());
        model.setAccessControl(category.isAccessControl());
        changeAccessRights(wasAccessControl, previousName, model);
    }

    /**
     * An access-control category has the rights PAR_R_CAT_ and PAR_W_CAT_ plus its upper-cased
     * name (the form CategoryAuthService checks): they follow the category's name and flag.
     */
    private void changeAccessRights(boolean wasAccessControl, String previousName, Category model) {
        // Four cases from the old and new flag: kept on, switched on, switched off; when both are
        // off nothing is done.
        if (wasAccessControl && model.isAccessControl()) {
            // Right names are upper-cased, so renaming "Motor" to "MOTOR" leaves the rights as
            // they are.
            if (!rightName(previousName).equals(rightName(model.getName()))) {
                systemRightService.changeCategoryAccessRights(rightName(previousName), rightName(model.getName()));
            }
        } else if (model.isAccessControl()) {
            systemRightService.addCategoryAccessRights(rightName(model.getName()));
        } else if (wasAccessControl) {
            systemRightService.deleteCategoryAccessRights(rightName(previousName));
        }
    }

    private static String rightName(String categoryName) {
        // Every right call in this class goes through here, so old and new names stay comparable.
        return categoryName.toUpperCase();
    }

    /**
     * @return the stored categories of the given names, the missing ones created (a known but
     *         inactive one is activated)
     */
    @Override
    @Transactional
    public List<CategoryDto> createCategoriesIfNecessary(List<CategoryDto> allParametersCategories) {
        List<CategoryDto> result = new ArrayList<>();
        for (CategoryDto wanted : allParametersCategories) {
            // First an active category of that name in any letter case, then any category of
            // exactly that name.
            Category existing = categoryDao.findByNameAndActiveIsTrueIgnoreCase(wanted.getName().toUpperCase());
            if (existing == null) {
                // An inactive one differing only in letter case is not found here: for wanted
                // "motor" with inactive "Motor" stored, both lookups give null and add then
                // renames that row to "motor" and activates it.
                existing = categoryDao.findByName(wanted.getName());
            }
            if (existing == null) {
                // add is handed wanted.copy() with its id cleared, so the id add sets lands on
                // that object, which is what the result holds.
                CategoryDto created = wanted.copy();
                created.setId(null);
                add(created);
                result.add(created);
            } else {
                if (!existing.isActive()) {
                    activate(existing);
                }
                // The result follows the input order; a name given twice is created once and found
                // active the second time, so both entries carry the same id.
                result.add(toDto(existing));
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Integer> getAllActiveCategoryIds() {
        return categoryDao.getAllActiveIds();
    }

    @Override
    @Transactional
    public void activate(int categoryId) {
        activate(load(categoryId));
    }

    private void activate(Category category) {
        // Rights are requested again even when the category was already active.
        category.setActive(true);
        if (category.isAccessControl()) {
            systemRightService.addCategoryAccessRights(rightName(category.getName()));
        }
    }

    /**
     * @return whether no published parameter or function has the category
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isCategoryNotUsed(Integer id) {
        // Counts only head parameters and functions; the function count is not queried when
        // parameters already use the category.
        return categoryDao.countParametersInHead(id) == 0 && categoryDao.countFunctionsInHead(id) == 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> findCategoriesByParametersIds(List<Integer> parameterElementIds) {
        return parameterElementIds.isEmpty() ? new ArrayList<>() : toDtos(categoryDao.findByParameterIds(parameterElementIds));
    }

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> findCategoriesByFunctionsIds(List<Integer> functionElementIds) {
        return functionElementIds.isEmpty() ? new ArrayList<>() : toDtos(categoryDao.findByFunctionIds(functionElementIds));
    }

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> findParametersCategoriesBySession(int workSessionId) {
        // Parameters are read by session straight from the DAO, whereas function ids are first
        // gathered from the session's elements below.
        return toDtos(categoryDao.findCategoriesBySidAndElementType(workSessionId, MpElementType.PARAMETER));
    }

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> findFunctionCategoriesBySession(int workSessionId) {
        List<Integer> functionIds = new ArrayList<>();
        for (WorkSessionElement element : workSessionService.getElementsForWorkSession(workSessionId)) {
            if (element.getElementType() == MpElementType.FUNCTION) {
                functionIds.add(element.getElementId());
            }
        }
        return findCategoriesByFunctionsIds(functionIds);
    }

    /**
     * For each given element: its code and region as the key ("code@region"), and the ids of the
     * same code in the other versions of that region (the session's copy where it has one) as the
     * value. Global elements have no other versions.
     */
    @Override
    public Map<String, List<String>> decodeIdToCodeAndRegion(MpElementType elementType, List<Integer> ids) {
        // Insertion order keeps the order of the given ids; a later id of the same code and region
        // overwrites the earlier entry.
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Integer id : ids) {
            GroupElement element = element(elementType, id);
            // Ids not in the cache and global elements (no region or region version) get no entry.
            if (element == null || element.getRegion() == null || element.getRegionVersion() == null) {
                continue;
            }
            List<String> others = new ArrayList<>();
            for (GroupElement other : group(elementType, element.getElementCode()).getHeads()) {
                // Same region code, different version number. Example: for RATE in region R
                // version 1, heads R/1, R/2 and S/1 give a value holding only the id of R/2, under
                // "RATE@R".
                if (other.getRegion() != null && other.getRegionVersion() != null
                        && Objects.equals(other.getRegion().getCode(), element.getRegion().getCode())
                        && !Objects.equals(other.getRegionVersion().getNumber(), element.getRegionVersion().getNumber())) {
                    others.add(String.valueOf(other.getElementId()));
                }
            }
            if (!others.isEmpty()) {
                result.put(element.getElementCode() + CODE_REGION_SEPARATOR + element.getRegion().getCode(), others);
            }
        }
        return result;
    }

    /**
     * Adds and removes categories of the given elements, and of their other versions listed in
     * codeAndRegion. Each changed element becomes the session's change.
     */
    @Override
    public void changeCategories(MpElementType elementType, List<Integer> ids, Set<CategoryDto> categoriesToAdd,
                                 Set<CategoryDto> categoriesToRemove, Map<String, List<String>> codeAndRegion,
                                 ProcessProgressListener processProgressListener) {
        // LinkedHashSet puts the given ids first and drops ids that recur among the other
        // versions, so no element is changed twice.
        Set<Integer> all = new LinkedHashSet<>(ids);
        for (List<String> others : codeAndRegion.values()) {
            // A non-numeric id throws NumberFormatException before any element is changed.
            others.forEach(id -> all.add(Integer.valueOf(id)));
        }
        Set<CategoryDto> toAdd = categoriesToAdd != null ? categoriesToAdd : Collections.emptySet();
        Set<CategoryDto> toRemove = categoriesToRemove != null ? categoriesToRemove : Collections.emptySet();
        if (processProgressListener != null) {
            processProgressListener.setHeadTotal(all.size());
        }
        int position = 0;
        for (Integer id : all) {
            GroupElement element = element(elementType, id);
            if (processProgressListener != null) {
                processProgressListener.processHeadPosition(++position, element != null ? element.getElementCode() : String.valueOf(id));
            }
            // An id missing from the cache yields null, fails both checks and is skipped, though
            // the progress counted it; element throws MpException for types other than PARAMETER
            // and FUNCTION.
            if (element instanceof ParameterDto) {
                changeParameter((ParameterDto) element, toAdd, toRemove);
            } else if (element instanceof FunctionDto) {
                changeFunction((FunctionDto) element, toAdd, toRemove);
            }
        }
    }

    private void changeParameter(ParameterDto parameter, Set<CategoryDto> toAdd, Set<CategoryDto> toRemove) {
        // null means the categories would not change, so nothing is written for that element.
        List<CategoryDto> categories = changed(parameter.getCategories(), toAdd, toRemove);
        if (categories != null) {
            ParameterDto copy = parameter.copy();
            copy.setCategories(categories);
            parameterManager.updateParameterDefinition(copy);
        }
    }

    private void changeFunction(FunctionDto function, Set<CategoryDto> toAdd, Set<CategoryDto> toRemove) {
        List<CategoryDto> categories = changed(function.getCategories(), toAdd, toRemove);
        if (categories != null) {
            FunctionDto copy = function.copy();
            // All current categories are removed, then the new ones added; a snapshot is passed,
            // so the argument is not the collection being emptied.
            copy.removeCategories(new LinkedHashSet<>(copy.getCategories()));
            copy.addCategories(new LinkedHashSet<>(categories));
            functionManager.createOrUpdateFunction(copy);
        }
    }

    /**
     * @return the new categories, or null when nothing changes
     */
    private List<CategoryDto> changed(List<CategoryDto> current, Set<CategoryDto> toAdd, Set<CategoryDto> toRemove) {
        // Removal runs after addition, so a category in both sets ends removed. Example: current
        // [A, B], add {C}, remove {B} gives [A, C]; adding A alone gives an equal set and null.
        // Membership uses CategoryDto's equals and hashCode, and set equality ignores order.
        Set<CategoryDto> result = new LinkedHashSet<>(current);
        result.addAll(toAdd);
        result.removeAll(toRemove);
        return result.equals(new LinkedHashSet<>(current)) ? null : new ArrayList<>(result);
    }

    /**
     * How often each category occurs among the given elements (the active view) and among their
     * other versions.
     */
    @Override
    @Transactional(readOnly = true)
    public CategoriesManagerDto decodeCategoriesStat(MpElementType elementType, List<Integer> ids,
                                                     Map<String, List<String>> codeAndRegion) {
        CategoriesManagerDto stat = new CategoriesManagerDto(ids.size());
        for (Integer id : ids) {
            stat.addCategoryInActiveView(categoriesOf(element(elementType, id)));
        }
        for (List<String> others : codeAndRegion.values()) {
            for (String id : others) {
                // Every other-version id is counted, even when its element is not in the cache.
                stat.incrementInOtherVersions();
                stat.addCategoryInOtherVersions(categoriesOf(element(elementType, Integer.valueOf(id))));
            }
        }
        stat.setAllCategories(getAllActiveCategories());
        return stat;
    }

    private List<CategoryDto> categoriesOf(GroupElement element) {
        if (element instanceof ParameterDto) {
            return ((ParameterDto) element).getCategories();
        }
        if (element instanceof FunctionDto) {
            return ((FunctionDto) element).getCategories();
        }
        return null;
    }

    private GroupElement element(MpElementType elementType, int id) {
        // Reads the caches, not the database, so the result is the cached state of the element.
        switch (elementType) {
            case PARAMETER:
                return paramCacheManager.get(id);
            case FUNCTION:
                return functionCacheManager.get(id);
            default:
                throw new MpException("categories are not kept for " + elementType);
        }
    }

    private CodeGroup<? extends GroupElement> group(MpElementType elementType, String code) {
        // Any type other than PARAMETER goes to the function cache; the only caller reaches this
        // after element has already rejected other types.
        return elementType == MpElementType.PARAMETER ? paramCacheManager.getGroup(code) : functionCacheManager.getGroup(code);
    }

    private Category load(int id) {
        Category category = categoryDao.findOne(id);
        if (category == null) {
            throw new MpException("category not found: " + id);
        }
        return category;
    }

    private CategoryDto toDto(Category category) {
        return MappersProvider.CATEGORY_MAPPER.toDto(category);
    }

    private List<CategoryDto> toDtos(List<Category> categories) {
        return categories.stream().map(this::toDto).collect(Collectors.toList());
    }
}
