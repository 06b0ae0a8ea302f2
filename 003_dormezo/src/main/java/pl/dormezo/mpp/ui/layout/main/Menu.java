/*
 * Builds the header's navigation menu bar with five top-level menus, filling each with entries
 * according to the current user's rights as reported by UserRoleChecker. Each entry pairs a
 * localized message key with a presenter class, and choosing it asks the main presenter to show
 * that presenter's view. Menus passed to optionalDisabling are dropped from the bar when they end
 * up with no entries.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.MenuBar;

import java.io.Serializable;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.administration.snapshot.SnapshotExportPresenter;
import pl.dormezo.mpp.ui.administration.snapshot.imports.SnapshotImportPresenter;
import pl.dormezo.mpp.ui.administration.superpack.SuperpackExportPresenter;
import pl.dormezo.mpp.ui.administration.superpack.SuperpackImportPresenter;
import pl.dormezo.mpp.ui.authorization.configparams.ConfigParamsPresenter;
import pl.dormezo.mpp.ui.authorization.profiles.DomainProfilesListPresenter;
import pl.dormezo.mpp.ui.authorization.rights.SystemRightListPresenter;
import pl.dormezo.mpp.ui.authorization.roles.SystemRoleListPresenter;
import pl.dormezo.mpp.ui.authorization.users.UsersListPresenter;
import pl.dormezo.mpp.ui.category.CategoryListPresenter;
import pl.dormezo.mpp.ui.domain.definition.DomainDefinitionPresenter;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;
import pl.dormezo.mpp.ui.mp.inspection.InspectionPresenter;
import pl.dormezo.mpp.ui.mp.license.LicenseListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterPresenter;
import pl.dormezo.mpp.ui.organizer.OrganizerPresenter;
import pl.dormezo.mpp.ui.region.RegionListPresenter;
import pl.dormezo.mpp.ui.region.RegionMyViewPresenter;
import pl.dormezo.mpp.ui.region.scheduler.RegionSchedulePresenter;
import pl.dormezo.mpp.ui.sandbox.SandboxTypesDefinitionPresenter;
import pl.dormezo.mpp.ui.search.global.GlobalSearchPresenter;
import pl.dormezo.mpp.ui.simulation.SimulationPresenter;
import pl.dormezo.mpp.ui.simulation.life.LifeSimulationPresenter;
import pl.dormezo.mpp.ui.test.TestCaseDesignerPresenter;
import pl.dormezo.mpp.ui.test.TestCasesRunnerPresenter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;

public class Menu extends CustomComponent {
  private static final long serialVersionUID = -1942284539872709688L;

  private MenuBar menuBar;

  /**
   * Not serialized; the menu commands read it only at the moment an entry is chosen.
   */
  private transient MainPresenter mainPresenter;

  public Menu(MainPresenter mainPresenter) {
    menuBar = new MenuBar();
    this.mainPresenter = mainPresenter;
    setWidthUndefined();
    menuBar.setStyleName("menu");
    menuBar.setAutoOpen(true);
    createMenuItems();
    // The bar becomes this component's content only after all items have been added.
    setCompositionRoot(menuBar);
  }

  /**
   * Top-level menus appear in the order of these calls: model, parametrization, region,
   * simulations, tools.
   */
  private void createMenuItems() {
    createModel();
    createParametrization();
    createRegion();
    createSimulation();
    createTools();
  }

  private void createModel() {
    // The model entries have no rights check, so optionalDisabling below always finds children and
    // keeps this menu.
    MenuBar.MenuItem parent = menuBar.addItem(Messages.message("treeMenu.model.title"), null);
    addSub(parent, "treeMenu.model.domain-definition", DomainDefinitionPresenter.class);
    addSub(parent, "treeMenu.model.domain-configuration", DomainPresentationPresenter.class);
    addSub(parent, "treeMenu.model.context", SandboxTypesDefinitionPresenter.class);
    addSub(parent, "treeMenu.model.tags", CategoryListPresenter.class);
    optionalDisabling(parent);
  }

  /**
   * Looks up the localized label for the key and attaches a command that opens the given
   * presenter.
   */
  private void addSub(MenuBar.MenuItem root, String messagePropertyId,
      Class<? extends ShowablePresenter> presenter) {
    root.addItem(Messages.message(messagePropertyId), createShowCommand(presenter));
  }

  private void createParametrization() {
    MenuBar.MenuItem parent = menuBar.addItem(Messages.message("treeMenu.parametrization.title"), null);
    // The parameter and function lists require at least one parameter read right.
    if (UserRoleChecker.hasAnyParamReadRight()) {
      addSub(parent, "treeMenu.parametrization.parameters", ParameterPresenter.class);
      addSub(parent, "treeMenu.parametrization.functions", Function2ListPresenter.class);
    }
  }

  /**
   * Removes a top-level item that received no children, so a user lacking every needed right does
   * not get an empty menu.
   */
  private void optionalDisabling(MenuBar.MenuItem parent) {
    if (!parent.hasChildren()) {
      menuBar.removeItem(parent);
    }
  }

  private void createRegion() {
    MenuBar.MenuItem parent = menuBar.addItem(Messages.message("treeMenu.region.title"), null);
    // The region list, schedule and personal view share the parameter-read check; without it the
    // region menu is removed below.
    if (UserRoleChecker.hasAnyParamReadRight()) {
      addSub(parent, "treeMenu.region.list", RegionListPresenter.class);
      addSub(parent, "treeMenu.region.schedule", RegionSchedulePresenter.class);
      addSub(parent, "treeMenu.region.myView", RegionMyViewPresenter.class);
    }
    optionalDisabling(parent);
  }

  private void createSimulation() {
    MenuBar.MenuItem parent = menuBar.addItem(Messages.message("treeMenu.simulations.title"), null);
    // All four simulation entries depend on the same parameter-read check, so the menu is either
    // complete or removed.
    if (UserRoleChecker.hasAnyParamReadRight()) {
      addSub(parent, "treeMenu.simulation.tester", TestCaseDesignerPresenter.class);
      addSub(parent, "treeMenu.simulation.massTestRunner", TestCasesRunnerPresenter.class);
      addSub(parent, "treeMenu.simulation.visualization", SimulationPresenter.class);
      addSub(parent, "nav.lifeSimulation", LifeSimulationPresenter.class);
    }
    optionalDisabling(parent);
  }

  private void createTools() {
    MenuBar.MenuItem parent = menuBar.addItem(Messages.message("treeMenu.tools.title"), null);
    // The work session list and global search are added without any rights check, so this menu
    // always has children and is never removed.
    addSub(parent, "treeMenu.workSession.list", WorkSessionListPresenter.class);
    // The dashboard, both exports and inspection need MPP_ACCESS. Superpack import also needs
    // SUPERPACK_IMPORT, and snapshot import also needs PAR_W.
    if (UserRoleChecker.hasRight(SystemRights.MPP_ACCESS)) {
      addSub(parent, "treeMenu.tools.dashboard", OrganizerPresenter.class);
      if (UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT)) {
        addSub(parent, "treeMenu.tools.superpack.import", SuperpackImportPresenter.class);
      }
      addSub(parent, "treeMenu.tools.superpack.export", SuperpackExportPresenter.class);
      if (UserRoleChecker.hasRight(SystemRights.PAR_W)) {
        addSub(parent, "treeMenu.tools.snapshot.import", SnapshotImportPresenter.class);
      }
      addSub(parent, "treeMenu.tools.snapshot.export", SnapshotExportPresenter.class);
      addSub(parent, "treeMenu.tools.inspection", InspectionPresenter.class);
    }
    addSub(parent, "treeMenu.settings.globalSearch", GlobalSearchPresenter.class);
    // This separator is always added and splits the tool entries from the settings entries.
    parent.addSeparator();
    // Settings need SYSTEM_CONFIG_ACCESS, checked here by right name; users and roles also need
    // their own read rights.
    if (UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS.name())) {
      addSub(parent, "treeMenu.settings.profiles", DomainProfilesListPresenter.class);
      if (UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_R.name())) {
        addSub(parent, "treeMenu.settings.users", UsersListPresenter.class);
      }
      addSub(parent, "treeMenu.settings.rights", SystemRightListPresenter.class);
      if (UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_R.name())) {
        addSub(parent, "treeMenu.settings.roles", SystemRoleListPresenter.class);
      }
      addSub(parent, "treeMenu.settings.config-params", ConfigParamsPresenter.class);
    }
    // The same right is checked again through the enum overload to add a second separator and the
    // licenses entry.
    if (UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS)) {
      parent.addSeparator();
      addSub(parent, "treeMenu.settings.licenses", LicenseListPresenter.class);
    }
    optionalDisabling(parent);
  }

  private MenuBar.Command createShowCommand(Class<? extends ShowablePresenter> presenter) {
    // The presenter resolves the class to a view only when the item is clicked; the intersection
    // cast keeps the command serializable.
    return (MenuBar.Command & Serializable) selectedItem -> mainPresenter.showViewFromMenu(presenter);
  }
}
