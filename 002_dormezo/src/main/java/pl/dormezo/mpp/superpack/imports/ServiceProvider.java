/*
 * Declares nineteen getters for the services and import facades that the superpack import uses, so
 * that code can depend on one object instead of many injected beans. ServiceProviderImpl supplies
 * the Spring-managed instances. The getters take no arguments and return only the service, which
 * keeps the interface easy to fake in tests. A new dependency for the import needs a getter here
 * and a matching field and override in the implementation.
 */
package pl.dormezo.mpp.superpack.imports;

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

/**
 * Interface for all common services layer used in import process.
 */
@SuppressWarnings("unused")
public interface ServiceProvider {

    /**
     * Getter names do not always match the implementation's field names, so check
     * ServiceProviderImpl when adding or renaming one.
     */
    WorkSessionService getWorkSessionService();

    UserManagementService getUsersService();

    RegionService getRegionService();

    ParameterExcelImportService getParameterExcelImportService();

    FunctionManager getFunctionManager();

    CategoryManagementService getCategoryManagementService();

    MppFacade getFacade();

    DomainProfileService getProfileService();

    AccessByProfileService getAccessService();

    SandboxTypesDefinitionService getSandboxTypesDefinitionService();

    SystemRightService getRightService();

    SystemRoleManagementService getSystemRoleService();

    UserUtils getUserUtils();

    CategoryImportFacade getCategoryImportFacade();

    ProfileImportFacade getProfileImportFacade();

    FunctionImportFacade getFunctionImportFacade();

    RegionImportFacade getRegionImportFacade();

    ParameterImportFacade getParameterImportFacade();

    DomainImportFacade getDomainImportFacade();

}
