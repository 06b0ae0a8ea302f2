/*
 * UI-scoped Spring presenter for the snapshot export screen, registered for navigation under
 * "/snapshot". On each show it builds the export view once and reuses it, so the user's choices
 * survive navigating away and back within the same UI. The view and the export dialog call back
 * into it for two things: the sorted list of domain profile codes, and starting an export through
 * the snapshot facade, which returns a future that ExportTask waits on.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.administration.snapshot.component.ConfigurationComponentFactory;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/snapshot")
public class SnapshotExportPresenter implements ShowablePresenter {

    private SnapshotExportView view;

    private final SnapshotFacade hyperonSnapshot;
    private final DomainProfileService profileService;

    @Autowired
    public SnapshotExportPresenter(SnapshotFacade hyperonSnapshot, DomainProfileService profileService) {
        this.hyperonSnapshot = hyperonSnapshot;
        this.profileService = profileService;
    }

    @Override
    public void showView(ShowEventParameters params) {
        // Created lazily on the first show and kept for the lifetime of this UI-scoped presenter.
        if (view == null) {
            view = new SnapshotExportView(this, new ConfigurationComponentFactory());
        }
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Returns null, so this screen supplies no tree update parameters.
        return null;
    }

    /**
     * Called by ExportTask on its worker thread after it installed the caller's security context.
     * The context read here is passed explicitly to the facade along with the configuration.
     */
    Future<SnapshotExportResult> createSnapshot(SnapshotConfiguration snapshotConfiguration) {
        SecurityContext securityContext = SecurityHelper.getSecurityContext();
        return hyperonSnapshot.exportSnapshot(snapshotConfiguration, securityContext);
    }

    List<String> getAllProfiles() {
        // Codes sort by natural String order, so ["b", "A", "a"] becomes ["A", "a", "b"] because
        // uppercase letters precede lowercase.
        return profileService.getAll().stream()
                .map(DomainProfileDto::getCode)
                .sorted()
                .collect(Collectors.toList());
    }

}
