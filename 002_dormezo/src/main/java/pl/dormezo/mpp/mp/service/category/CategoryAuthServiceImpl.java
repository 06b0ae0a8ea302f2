/*
 * Decides whether a user may read or write a parameter or function by comparing the right names
 * cached for that user with the categories attached to the element. Public methods resolve the
 * user to a read or a write right-name set through the users cache, using the given login or the
 * logged-in user when none is passed. That set then goes to one of three private checkers or to
 * the missing-write-rights collector. On each path that receives a non-null category list, holding
 * PAR_R_ALL or PAR_W_ALL grants the matching kind of access outright.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Serwis sprawdzajacy uprawnienia Uzytkownika ME wzgledem kategorii uprawnien dostepowych do Parametrow.
 * Przypisanie kategorii do parametru okresla czy DANY uzytkownik moze widziec i modyfikowac parametr.
 */
@Service
public class CategoryAuthServiceImpl implements CategoryAuthService {
    /**
     * Supplies each user's read and write right-name sets; a login with no cache entry gets an
     * empty set, so every check answers false and every category counts as missing.
     */
    @Autowired
    private UsersCacheManager userCache;

    /* PAR READ */
    @Override
    public boolean checkParReadRight(Collection<CategoryDto> categories) {
        // Overloading resolves this call to the private collection checker, since a Set of right
        // names matches neither public two-argument form.
        return checkParReadRight(getCurrentUserAllReadCategories(), categories);
    }

    @Override
    public boolean checkParReadRight(String userLogin, Collection<CategoryDto> categories) {
        return checkParReadRight(getUserAllReadCategories(userLogin), categories);
    }

    @Override
    public boolean checkParReadRight(ParameterDto parameter) {
        // A null element is refused with false before any getter on it is called.
        if (parameter == null) {
            return false;
        }
        // The element supplies its read rights already as right names, so checkParRight compares
        // strings directly; passing true selects the any-one-matches read mode.
        return checkParRight(getCurrentUserAllReadCategories(), parameter.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkFunReadRight(FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getCurrentUserAllReadCategories(), function.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkParReadRight(String userLogin, ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }
        return checkParRight(getUserAllReadCategories(userLogin), parameter.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkFunReadRight(String userLogin, FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getUserAllReadCategories(userLogin), function.getReadAccessControlCategories(), true);
    }

    /* PAR WRITE */
    @Override
    public boolean checkParWriteRight(Collection<CategoryDto> categories) {
        // Overloading resolves this call to the private write checker in the same way as the read
        // form above.
        return checkParWriteRight(getCurrentUserAllWriteCategories(), categories);
    }

    @Override
    public boolean checkParWriteRight(String userLogin, Collection<CategoryDto> categories) {
        return checkParWriteRight(getUserAllWriteCategories(userLogin), categories);
    }

    @Override
    public boolean checkParWriteRight(ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }
        // Passing false selects write mode, where every listed right must be held.
        return checkParRight(getCurrentUserAllWriteCategories(), parameter.getWriteAccessControlCategories(), false);
    }

    @Override
    public boolean checkFunWriteRight(FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getCurrentUserAllWriteCategories(), function.getWriteAccessControlCategories(), false);
    }

    @Override
    public boolean checkParWriteRight(String userLogin, ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }
        return checkParRight(getUserAllWriteCategories(userLogin), parameter.getWriteAccessControlCategories(), false);
    }

    @Override
    public boolean checkFunWriteRight(String userLogin, FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getUserAllWriteCategories(userLogin), function.getWriteAccessControlCategories(), false);
    }

    /**
     * Every checkParRight and checkFunRight overload below only forwards to the matching read
     * check; none of them tests write rights.
     */
    @Override
    public boolean checkParRight(Collection<CategoryDto> categories) {
        return checkParReadRight(categories);
    }

    @Override
    public boolean checkParRight(String userLogin, Collection<CategoryDto> categories) {
        return checkParReadRight(userLogin, categories);
    }

    @Override
    public boolean checkParRight(ParameterDto parameter) {
        return checkParReadRight(parameter);
    }

    @Override
    public boolean checkFunRight(FunctionDto function) {
        return checkFunReadRight(function);
    }

    @Override
    public boolean checkParRight(String userLogin, ParameterDto parameter) {
        return checkParReadRight(userLogin, parameter);
    }

    @Override
    public boolean checkFunRight(String userLogin, FunctionDto function) {
        return checkFunReadRight(userLogin, function);
    }

    @Override
    public Collection<CategoryDto> getUserMissingParWriteRights(ParameterDto parameter) {
        // Lists the element's categories the current user cannot write; an element with no
        // categories also gives an empty result.
        return getMissingWriteRights(getCurrentUserAllWriteCategories(), parameter.getCategories());
    }

    @Override
    public Collection<CategoryDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter) {
        return getMissingWriteRights(getUserAllWriteCategories(userLogin), parameter.getCategories());
    }

    @Override
    public Collection<CategoryDto> getUserMissingFunWriteRights(FunctionDto function) {
        return getMissingWriteRights(getCurrentUserAllWriteCategories(), function.getCategories());
    }

    @Override
    public Collection<CategoryDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function) {
        return getMissingWriteRights(getUserAllWriteCategories(userLogin), function.getCategories());
    }

    /**
     * Collects the categories the user lacks write rights for, and the LinkedHashSet keeps their
     * original order and drops duplicates by equals. Example: for categories A (access control)
     * and B (basic), a user holding only PAR_W gets [A]; a user holding only A's PAR_W_CAT_ right
     * gets [B]. Unlike the boolean write check, basic categories are reported here even when
     * access-control categories are present.
     */
    private Collection<CategoryDto> getMissingWriteRights(Set<String> userWriteCategoryNames,
                                                          Collection<CategoryDto> allParamCategories) {
        // check whether user has all parameters right
        if (userWriteCategoryNames.contains(SystemRights.PAR_W_ALL.name())) {
            // With PAR_W_ALL nothing can be missing, so the per-category loop is skipped.
            return Collections.emptyList();
        }

        Set<CategoryDto> missingCategories = new LinkedHashSet<>();
        for (CategoryDto category : allParamCategories) {
            if (category.isAccessControl()) {
                checkMissingAccessControlCategory(category, missingCategories, userWriteCategoryNames);
            } else {
                checkMissingBasicCategory(category, missingCategories, userWriteCategoryNames);
            }
        }

        return missingCategories;
    }

    private void checkMissingAccessControlCategory(CategoryDto category, Collection<CategoryDto> missingCategories,
                                                   Collection<String> userWriteCategoryNames) {

        // The right name is the PAR_W_CAT_ prefix plus the upper-cased category name, so
        // categories named a and A need the same right.
        if (!userWriteCategoryNames.contains(SystemRights.PAR_W_CAT_ + category.getName().toUpperCase())) {
            missingCategories.add(category);
        }

    }

    private void checkMissingBasicCategory(CategoryDto category, Collection<CategoryDto> missingCategories,
                                           Collection<String> userWriteCategoryNames) {
        // The single PAR_W right covers every basic category, so when it is absent each basic
        // category is listed separately.
        if (!userWriteCategoryNames.contains(SystemRights.PAR_W.name())) {
            missingCategories.add(category);
        }
    }

    /* READ */
    private boolean checkParReadRight(Collection<String> userCategories, Collection<CategoryDto> categoryList) {
        // A null list is refused before the PAR_R_ALL test, so even that right grants nothing
        // here.
        if (categoryList == null) {
            return false;
        }

        // check whether user has all parameters right
        if (userCategories.contains(SystemRights.PAR_R_ALL.name())) {
            return true;
        }

        // One held access-control right is enough to grant read. Otherwise PAR_R grants read only
        // when at least one basic category is present, so an empty list yields false. Example: for
        // categories A (access control) and B (basic), a user holding only PAR_R gets true through
        // B even without A's right.
        boolean containsNoAccessControlCategory = false;
        for (CategoryDto category : categoryList) {
            if (category.isAccessControl()) {
                if (userCategories.contains(SystemRights.PAR_R_CAT_ + category.getName().toUpperCase())) {
                    return true;
                }
            } else {
                containsNoAccessControlCategory = true;
            }
        }

        return containsNoAccessControlCategory && userCategories.contains(SystemRights.PAR_R.name());
    }

    /* WRITE */
    private boolean checkParWriteRight(Collection<String> userCategories, Collection<CategoryDto> categoryList) {
        // A null list gives false before the PAR_W_ALL test.
        if (categoryList == null) {
            return false;
        }

        if (userCategories.contains(SystemRights.PAR_W_ALL.name())) {
            return true;
        }

        // Whenever any access-control category is present, basic categories are ignored and only
        // the collected PAR_W_CAT_ rights decide.
        Set<String> accessControlCategorySet = new HashSet<>();
        for (CategoryDto cat : categoryList) {
            if (cat.isAccessControl()) {
                accessControlCategorySet.add(SystemRights.PAR_W_CAT_ + cat.getName().toUpperCase());
            }
        }

        // With no access-control category, including an empty list, PAR_W alone decides; otherwise
        // every collected right is required. Example: for A and C access-control categories and a
        // user holding only A's right, the result is false.
        if (accessControlCategorySet.isEmpty()) {
            return userCategories.contains(SystemRights.PAR_W.name());
        } else {
            return userCategories.containsAll(accessControlCategorySet);
        }
    }

    /**
     * Compares precomputed right names: read mode grants on any one held right and write mode
     * needs all of them, while a null or empty set falls back to the basic PAR_R or PAR_W right.
     * Example: for rights {X, Y} and a user holding {X}, read gives true and write gives false.
     */
    private boolean checkParRight(Set<String> userCategories, Set<String> parAccessControlRights, boolean readRight) {

        // check whether user has all parameters right
        if (userCategories.contains(readRight ? SystemRights.PAR_R_ALL.name() : SystemRights.PAR_W_ALL.name())) {
            return true;
        }

        if (parAccessControlRights == null || parAccessControlRights.isEmpty()) {
            return userCategories.contains(readRight ? SystemRights.PAR_R.name() : SystemRights.PAR_W.name());
        }

        if (readRight) {
            for (String cat : parAccessControlRights) {
                if (userCategories.contains(cat)) {
                    return true;
                }
            }
            return false;
        }

        return userCategories.containsAll(parAccessControlRights);
    }

    private Set<String> getUserAllWriteCategories(String userLogin) {
        return getCurrentUserCategories(userLogin, true);
    }

    private Set<String> getUserAllReadCategories(String userLogin) {
        return getCurrentUserCategories(userLogin, false);
    }

    @Override
    public Set<String> getCurrentUserAllWriteCategories() {
        // The String cast picks the login overload over the UserCacheEntry one; a bare null would
        // match both overloads and not compile.
        return getCurrentUserCategories((String) null, true);
    }

    private Set<String> getCurrentUserAllReadCategories() {
        return getCurrentUserCategories((String) null, false);
    }

    /**
     * A null login stands for the logged-in user, looked up under LoginHelper's current user name.
     */
    private Set<String> getCurrentUserCategories(String userLogin, boolean write) {
        UserCacheEntry userCacheData;
        if (userLogin == null) {
            userCacheData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        } else {
            userCacheData = userCache.getUserCacheEntry(userLogin);
        }

        return getCurrentUserCategories(userCacheData, write);

    }

    private Set<String> getCurrentUserCategories(UserCacheEntry userCacheEntry, boolean write) {
        // An unknown user yields an empty set rather than null, so the checkers can call contains
        // on the result directly.
        if (userCacheEntry == null) {
            return Collections.emptySet();
        }

        if (write) {
            return userCacheEntry.getCategoryWriteRights();
        } else {
            return userCacheEntry.getCategoryReadRights();
        }
    }

}
