/*
 * Provides the ServiceProvider interface as a Spring @Service bean: Spring injects all nineteen
 * collaborators into private fields, and each getter returns its field unchanged. The class adds
 * no logic, caching or wrapping, so callers get the same bean instances that the rest of the
 * context uses. @Autowired is required by default, so a missing bean for any field stops the
 * application context from starting instead of leaving a null here. An instance created with new
 * instead of by Spring has every field null and returns null from every getter.
 */
package pl.dormezo.mpp.superpack.imports;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.category.CategoryImportFacade;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.profile.ProfileImportFacade;
import pl.dormezo.mpp.imports.profile.region.RegionImportFacade;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class ServiceProviderImpl implements ServiceProvider {

    /**
     * Field injection means the object is usable only after Spring has populated it, not right
     * after construction.
     */
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private UserManagementService usersService;
    @Autowired
    private RegionService regionService;
    /**
     * Exposed through getParameterExcelImportService, not under a name matching the field.
     */
    @Autowired
    private ParameterExcelImportService importService;
    @Autowired
    private FunctionManager functionManager;
    /**
     * Returned by getCategoryManagementService.
     */
    @Autowired
    private CategoryManagementService categoryService;
    @Autowired
    private MppFacade facade;
    @Autowired
    private DomainProfileService profileService;
    @Autowired
    private AccessByProfileService accessService;
    /**
     * Returned by getSandboxTypesDefinitionService.
     */
    @Autowired
    private SandboxTypesDefinitionService sandboxService;
    /**
     * Returned by getSystemRoleService; rightService below is a separate bean returned by
     * getRightService.
     */
    @Autowired
    private SystemRoleManagementService roleService;
    @Autowired
    private SystemRightService rightService;
    @Autowired
    private UserUtils userUtils;
    /**
     * The six import facades are separate beans from the management services above, each with its
     * own getter further down.
     */
    @Autowired
    private CategoryImportFacade categoryImportFacade;
    @Autowired
    private FunctionImportFacade functionImportFacade;
    @Autowired
    private ParameterImportFacade parameterImportFacade;
    @Autowired
    private ProfileImportFacade profileImportFacade;
    @Autowired
    private RegionImportFacade regionImportFacade;
    @Autowired
    private DomainImportFacade domainImportFacade;

    /**
     * Every override below returns the injected reference directly, so callers share the singleton
     * instead of getting a copy.
     */
    @Override
    public WorkSessionService getWorkSessionService() {
        return workSessionService;
    }

    @Override
    public UserManagementService getUsersService() {
        return usersService;
    }

    @Override
    public RegionService getRegionService() {
        return regionService;
    }

    @Override
    public ParameterExcelImportService getParameterExcelImportService() {
        return importService;
    }

    @Override
    public FunctionManager getFunctionManager() {
        return functionManager;
    }

    @Override
    public CategoryManagementService getCategoryManagementService() {
        return categoryService;
    }

    @Override
    public MppFacade getFacade() {
        return facade;
    }

    @Override
    public DomainProfileService getProfileService() {
        return profileService;
    }

    @Override
    public AccessByProfileService getAccessService() {
        return accessService;
    }

    @Override
    public SandboxTypesDefinitionService getSandboxTypesDefinitionService() {
        return sandboxService;
    }

    @Override
    public SystemRightService getRightService() {
        return rightService;
    }

    @Override
    public SystemRoleManagementService getSystemRoleService() {
        return roleService;
    }

    @Override
    public UserUtils getUserUtils() {
        return userUtils;
    }

    @Override
    public CategoryImportFacade getCategoryImportFacade() {
        return categoryImportFacade;
    }

    @Override
    public FunctionImportFacade getFunctionImportFacade() {
        return functionImportFacade;
    }

    @Override
    public ParameterImportFacade getParameterImportFacade() {
        return parameterImportFacade;
    }

    @Override
    public DomainImportFacade getDomainImportFacade() {
        return domainImportFacade;
    }

    @Override
    public RegionImportFacade getRegionImportFacade() {
        return regionImportFacade;
    }

    @Override
    public ProfileImportFacade getProfileImportFacade() {
        return profileImportFacade;
    }
}
