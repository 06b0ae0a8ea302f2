/*
 * Base class for region presenters that holds the shared injected services and the actions they
 * share. Region removal deletes through the region service and then reloads the version cache. The
 * remove button asks for confirmation, removes the region on a yes and then fires a show event for
 * the region list. Region lists and write rights are both looked up for the profile code that
 * LoginHelper reports for the current user.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.VersionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Abstract region presenter.
 *
 */
public abstract class AbstractRegionPresenter implements ShowablePresenter {
    /**
     * getClass() is resolved at runtime, so log entries carry the concrete subclass name rather
     * than this abstract class.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    protected RegionService regionService;

    @Autowired
    protected VersionService versionService;

    @Autowired
    protected AccessByProfileService accessService;

    @Autowired
    protected EventBus eventBus;

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
        // Region screens leave the navigation tree path as it is when they are shown.
        return UpdateTreeParameters.createUnchangedPath();
    }

    public void remove(final Integer id) {
        log.info("removing region by id: {}", id);

        regionService.removeRegionBy(id);
        // Runs after the removal so that cached version data no longer holds versions of the
        // deleted region.
        versionService.reloadVersionCache();
    }

    List<RegionVersionDto> getRegionVersionList(final Integer regionId) {
        return regionService.getRegionVersion(regionId);
    }

    /**
     * Creates component for remove region action.
     *
     * @param code code of region
     * @param id   id of region
     * @return remove action button
     */
    Button removeAction(final String code, final Integer id) {
        final Button edit = RedesignedComponentsFactory.mppButton(Messages.message("common.remove"));
        // The tooltip repeats the localized caption.
        edit.setDescription(edit.getCaption());
        edit.setIcon(FontAwesome.REMOVE);
        edit.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -4947632214794291722L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                DialogBox.openConfirm(Messages.message("region.deletePopup.title"),
                        Messages.message("region.deletePopup.confirmationMessage", StringEscapeUtils.escapeHtml4(code)),
                        (DialogBox.MessageBoxResultHandler) result -> {
                            if (result) {
                                // The qualified call dispatches on the enclosing presenter, so a
                                // subclass override of remove would run here.
                                AbstractRegionPresenter.this.remove(id);
                                // Navigation to the list happens only after a confirmed removal; a
                                // "no" answer changes nothing.
                                eventBus.fireEvent(Event.newShowEvent(RegionListPresenter.class));
                            }
                        });
            }
        });
        // Deletion rights are checked once, when the button is built, and the button is hidden
        // rather than disabled when deletion is not allowed.
        edit.setVisible(regionService.isRegionDeleteEnable(id));
        return edit;
    }

    public List<RegionDto> getRegions() {
        return regionService.getAllRegions(LoginHelper.getCurrentProfileCode());
    }

    public boolean isWriteAccess() {
        return accessService.isWriteRight(LoginHelper.getCurrentProfileCode());
    }
}
