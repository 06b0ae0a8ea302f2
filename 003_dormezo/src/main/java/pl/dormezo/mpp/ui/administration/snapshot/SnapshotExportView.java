/*
 * Panel view where the user chooses which snapshot elements to export and for which domain
 * profiles, then starts the export. The layout is built once: an export button in the bar, a
 * column with one configuration component per import root element, and a profile chooser beside
 * it. Each export-button click reads the current state of those components into a fresh
 * SnapshotConfiguration and opens a new ExportWindow with it. Each checked element receives its
 * own configuration items plus a profile filter built from the chooser's selection.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.snapshot.component.ConfigurationComponentFactory;
import pl.dormezo.mpp.ui.administration.snapshot.component.ElementConfigurationComponent;
import pl.dormezo.mpp.ui.administration.snapshot.component.ProfileChooser;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

@EqualsAndHashCode(callSuper = true)
class SnapshotExportView extends AbstractPanelView {
    /**
     * Transient, so the presenter is not serialized together with the view.
     */
    private transient SnapshotExportPresenter presenter;

    private AbstractOrderedLayout rootLayout;
    private ProfileChooser profileChooser;

    /**
     * Keyed by element, filled once in addElementComponents, and read on every export click by
     * getSnapshotConfiguration.
     */
    private Map<SnapshotElement, ElementConfigurationComponent> elementToConfigurationMapping;

    SnapshotExportView(SnapshotExportPresenter presenter, ConfigurationComponentFactory elementComponentFactory) {
        super(Messages.message("treeMenu.tools.snapshot.export"));
        this.presenter = presenter;

        initLayout(elementComponentFactory);
    }

    private void initLayout(ConfigurationComponentFactory elementComponentFactory) {
        rootLayout = new HorizontalLayout();

        // rootLayout is horizontal. Adding the element column before the profile chooser places
        // the elements to the left of the profiles.
        addBarButtons();
        addElementComponents(elementComponentFactory);
        addProfilesListComponent();

        Panel rootPanel = new Panel(rootLayout);
        rootPanel.setSizeFull();
        this.addComponent(rootPanel);
    }

    private void addProfilesListComponent() {
        // The chooser receives all profile codes, sorted by the presenter, along with the code of
        // the profile the user is logged in with.
        profileChooser = new ProfileChooser(presenter.getAllProfiles(), LoginHelper.getCurrentProfileCode());
        rootLayout.addComponent(profileChooser);
    }

    private void addBarButtons() {
        Button exportButton = createExportButton();
        addButton(exportButton);
        buildButtons();
    }


    private Button createExportButton() {
        Button exportBtn = RedesignedComponentsFactory.mppButton(Messages.message("snapshot.button.export"));
        // Alt+E triggers the same click listener as pressing the button.
        exportBtn.setClickShortcut(KeyCode.E, ModifierKey.ALT);
        exportBtn.setDescription(Messages.message("snapshot.button.export.description"));
        exportBtn.setIcon(VaadinIcons.UPLOAD);
        exportBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The configuration is captured at click time. Every click opens a separate window,
            // with its own executor and its own export.
            new ExportWindow(presenter, getSnapshotConfiguration()).open();
        });
        return exportBtn;
    }

    private void addElementComponents(ConfigurationComponentFactory elementComponentFactory) {
        elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);
        VerticalLayout layout = new VerticalLayout();
        layout.setWidthUndefined();
        // getSnapshotConfiguration walks the same element list later and looks components up in
        // the map, so both loops must use this list.
        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            ElementConfigurationComponent component = elementComponentFactory.createComponentWithProperOrder(element);
            layout.addComponent(component);
            elementToConfigurationMapping.put(element, component);
        }
        rootLayout.addComponent(layout);
    }

    private SnapshotConfiguration getSnapshotConfiguration() {
        SnapshotConfiguration configuration = new SnapshotConfiguration();
        Collection<ConfigurationItem<SnapshotElement>> globalConfigurationItems = getGlobalConfigurationItems();

        for (SnapshotElement snapshotElement : SnapshotElement.getImportRootElements()) {
            ElementConfigurationComponent component = elementToConfigurationMapping.get(snapshotElement);
            // Only checked elements are exported. The null check skips any element that has no
            // component in the map. If nothing is checked, the configuration stays empty but is
            // still passed to the export.
            if (component != null && component.isChecked()) {
                ElementConfiguration elementConfiguration = new ElementConfiguration();

                // Both the element's own items and the global profile filter are offered together
                // with the element. ElementConfiguration decides which items apply to it.
                elementConfiguration.addApplicableConfigurationItems(component.getConfigurationItems(), snapshotElement);
                elementConfiguration.addApplicableConfigurationItems(globalConfigurationItems, snapshotElement);

                configuration.addConfiguration(snapshotElement, elementConfiguration);
            }
        }

        return configuration;
    }

    private Collection<ConfigurationItem<SnapshotElement>> getGlobalConfigurationItems() {
        // The only global item is a profile filter built from the chooser's selection at the
        // moment of export, shared by every checked element.
        return Collections.singletonList(new ProfileFilter(profileChooser.getSelectedProfiles()));
    }
}
