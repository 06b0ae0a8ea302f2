/*
 * A UI-scoped Spring presenter for the details of one category (tag), registered for navigation at
 * its own path. showView first checks parameter read rights. On refusal it warns, sets
 * navigationForbiden and stops. Otherwise it binds the CategoryDto from params.other into a
 * buffered field group and sets a CategoryDetailsView as the main content. The view calls back
 * into the package-private methods to save, remove, navigate and look up linked parameters and
 * functions, each of which delegates to the category service or MpService. Saving a new category
 * fires a fresh show event for this presenter.
 */
package pl.dormezo.mpp.ui.category;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.util.BeanItem;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterPresenter;

@UIScope
@SpringComponent
@Navigateable("/tags/tag_details")
public class CategoryDetailsPresenter implements ShowablePresenter
{
    private final EventBus eventBus;
    private final CategoryManagementService categoryService;
    private final SystemRoleManagementService roleService;
    private final MpService mpService;

    @Autowired
    public CategoryDetailsPresenter(EventBus eventBus, CategoryManagementService tagService,
                                    SystemRoleManagementService roleService, MpService mpService)
    {
        this.eventBus = eventBus;
        this.categoryService = tagService;
        this.roleService = roleService;
        this.mpService = mpService;
    }

    @Override
    public void showView(ShowEventParameters params)
    {
        if (!UserRoleChecker.hasAnyParamReadRight())
        {
            Notification.show(Messages.message("authentication.login.accessDenied"),
                    Notification.Type.WARNING_MESSAGE);

            // Tells the code that fired the show event that navigation was refused, since no view
            // is set in this branch.
            params.setNavigationForbiden(true);

            return;
        }

        // params.other must be a CategoryDto; any other type throws ClassCastException here.
        CategoryDto currentElement = (CategoryDto) params.getOther();

        BeanFieldGroup<CategoryDto> fieldGroup = new BeanFieldGroup<>(CategoryDto.class);

        // With buffering on, field edits stay in the group and reach the bean only when committed.
        fieldGroup.setBuffered(true);

        fieldGroup.setItemDataSource(new BeanItem<>(currentElement));

        CategoryDetailsView view = new CategoryDetailsView(this, fieldGroup);
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters params)
    {
        // Showing category details never moves the tree.
        return UpdateTreeParameters.createUnchangedPath();
    }

    public boolean isNavigateBackPossible()
    {
        return eventBus.isBackNavigation();
    }

    public void processBack()
    {
        // A no-op when the bus reports no back navigation.
        if (isNavigateBackPossible())
        {
            eventBus.fireBack();
        }
    }

    @Secured("PAR_W")
    public void save(CategoryDto tag)
    {
        // New categories are added and then re-shown; existing ones are only modified, with no new
        // show event.
        if (tag.isNewObject())
        {
            categoryService.add(tag);
            refreshAfterAdding(tag);
        }
        else
        {
            categoryService.modify(tag);
        }
    }

    private void refreshAfterAdding(CategoryDto tag)
    {
        // Uses the UNKNOWN source overload, which puts the saved tag in other, so showView runs
        // again on that tag.
        eventBus.fireEvent(Event.newShowEvent(CategoryDetailsPresenter.class, tag));
    }

    @Secured("PAR_W")
    void removeCategory(CategoryDto tag)
    {
        categoryService.remove(tag.getId());
    }

    public Collection<? extends SystemRole> getRoles()
    {
        // Sorts the list returned by the service in place, so that list must be mutable.
        List<SystemRole> roles = roleService.getRoles();

        roles.sort(SystemRole.ROLE_BY_CODE_ORDER);

        return roles;
    }

    void navigateToFunctions(CategoryDto tag)
    {
        // The tag travels as the other parameter of the listing presenter's show event.
        eventBus.fireEvent(Event.newShowEvent(Function2ListPresenter.class, tag));
    }

    void navigateToParameters(CategoryDto tag)
    {
        eventBus.fireEvent(Event.newShowEvent(ParameterPresenter.class, tag));
    }

    CategoryDto getByName(String name)
    {
        return categoryService.getByNameIgnoreCase(name);
    }

    /**
     * Looks up the category by id only to get its name for the filter; PageRequest(0,
     * Integer.MAX_VALUE) asks for every match in one page.
     */
    List<ParameterDto> getParametersLinkedTo(int categoryId)
    {
        CategoryDto category = categoryService.getById(categoryId);

        ParamFilter parFilter = createParamFilterWithCategory(category.getName());

        return mpService.findParameters(parFilter, new PageRequest(0, Integer.MAX_VALUE));
    }

    private ParamFilter createParamFilterWithCategory(String categoryName)
    {
        ParamFilter parFilter = new ParamFilter();
        // A single-name array with strict mode set, the same setup the function filter uses.
        parFilter.withCategories(new String[]{categoryName});
        parFilter.setStrictCategoryNameMode(true);

        return parFilter;
    }

    List<FunctionDto> getFunctionsLinkedTo(int categoryId)
    {
        CategoryDto category = categoryService.getById(categoryId);

        FunctionFilter functionFilter = createFunctionFilterWithCategory(category.getName());

        return mpService.findFunctions(functionFilter, new PageRequest(0, Integer.MAX_VALUE));
    }

    private FunctionFilter createFunctionFilterWithCategory(String categoryName)
    {
        FunctionFilter functionFilter = new FunctionFilter();
        functionFilter.withCategories(new String[]{categoryName});
        functionFilter.setStrictCategoryNameMode(true);

        return functionFilter;
    }

    boolean isNotUsed(Integer id)
    {
        // A null id, as on a category not yet saved, counts as unused without asking the service.
        if (id == null)
        {
            return true;
        }

        return categoryService.isCategoryNotUsed(id);
    }

}
