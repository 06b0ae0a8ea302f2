/*
 * Supplies export code with the application's service beans through one Spring-managed object,
 * which also acts as the function exporter. Spring fills each field by field injection after
 * construction, so the getters return null if the class is created with new outside the container.
 * Each getter returns its field as injected, and function lookups go straight to mpService.
 */
package pl.dormezo.mpp.superpack.export;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * Registered as a Spring service bean, so the container creates it and injects it where an
 * ExportServiceProvider is required.
 */
@Service
public class ExportServiceProviderImpl implements ExportServiceProvider {

  @Autowired
  private DomainExpImpService domainExpImpService;

  @Autowired
  private UserUtils userUtils;

  @Autowired
  private RegionService regionService;

  @Autowired
  private SandboxTypesDefinitionService sandboxTypesDefinitionService;

  @Autowired
  private MpService mpService;

  /**
   * Named roleService here but exposed through getSystemRoleService; likewise userService is
   * exposed through getUserManagementService.
   */
  @Autowired
  private SystemRoleManagementService roleService;

  @Autowired
  private SystemRightService rightService;

  @Autowired
  private UserManagementService userService;

  @Autowired
  private CategoryManagementService categoryManagementService;

  @Autowired
  private DomainProfileService domainProfileService;

  /**
   * Satisfies the FunctionExporter contract by reading the function definition from the database
   * via mpService, passing the id through unchanged.
   */
  @Override
  public FunctionDto getFunctionById(Integer paramId) {
    return mpService.getFunctionDefinitionFromDB(paramId);
  }

  /**
   * Returns this bean itself, so the exporter and the service provider are one object sharing the
   * same injected mpService.
   */
  @Override
  public FunctionExporter getFunctionExporter() {
    return this;
  }

  @Override
  public SandboxTypesDefinitionService getSandboxTypesDefinitionService() {
    return sandboxTypesDefinitionService;
  }

  @Override
  public RegionService getRegionService() {
    return regionService;
  }

  @Override
  public UserUtils getUserUtils() {
    return userUtils;
  }

  @Override
  public DomainExpImpService getDomainExpImpService() {
    return domainExpImpService;
  }

  @Override
  public MpService getMpService() {
    return mpService;
  }

  @Override
  public SystemRoleManagementService getSystemRoleService() {
    return roleService;
  }

  @Override
  public SystemRightService getRightService() {
    return rightService;
  }

  @Override
  public UserManagementService getUserManagementService() {
    return userService;
  }

  @Override
  public CategoryManagementService getCategoryManagementService() {
    return categoryManagementService;
  }

  @Override
  public DomainProfileService getDomainProfileService() {
    return domainProfileService;
  }
}
