/*
 * Declares one object that hands export code the services it needs and, by extending
 * FunctionExporter, can also serve as the exporter itself, so a caller passes around a single
 * dependency.
 */
package pl.dormezo.mpp.superpack.export;

import pl.dormezo.mpp.exports.FunctionExporter;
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

public interface ExportServiceProvider extends FunctionExporter {
  DomainExpImpService getDomainExpImpService();

  UserUtils getUserUtils();

  RegionService getRegionService();

  SandboxTypesDefinitionService getSandboxTypesDefinitionService();

  /**
   * Returns the exporter to use for functions; the shown implementation returns the provider
   * itself rather than a separate object.
   */
  FunctionExporter getFunctionExporter();

  MpService getMpService();

  SystemRoleManagementService getSystemRoleService();

  SystemRightService getRightService();

  UserManagementService getUserManagementService();

  CategoryManagementService getCategoryManagementService();

  DomainProfileService getDomainProfileService();
}
