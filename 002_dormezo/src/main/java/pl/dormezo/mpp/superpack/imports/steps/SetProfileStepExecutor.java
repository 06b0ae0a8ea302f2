/*
 * Applies a setProfile step. The profile code from the XML node is upper-cased and looked up
 * through the profile service. If the profile is found, it becomes the current user's preferred
 * profile and the step is marked finished. A missing profile is recorded twice: once as an ERROR
 * file status in the IMPORT phase, and once through breakOrOnlyRegister with the step's
 * onBusinessError setting. Unreadable XML goes to breakOrOnlyRegister with onSystemError instead.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

/**
 * Executor kroku SetProfile - bazowego kroku superpacka.
 *
 */

public class SetProfileStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetProfile> {

    public static final String STEP_NAME = "setProfile";
    private static final Logger LOGGER = LoggerFactory.getLogger(SetProfileStepExecutor.class);

    public SetProfileStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetProfile.class);
            DomainProfileService profileService = serviceProvider.getProfileService();
            // The code is upper-cased before lookup, so "admin" and "ADMIN" find the same profile.
            // The same upper-cased code is used in the messages and in setProfile, so the lookup
            // and the update agree on which profile is meant.
            DomainProfileDto currentProfile = profileService.findByCode(nodeObject.getProfile().toUpperCase());

            // A null result means no profile has that code; the status entry and the
            // breakOrOnlyRegister call carry the same profileNoExists message.
            if (currentProfile == null) {
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(SetProfileStepExecutor.STEP_NAME,
                        Messages.message("superpack.setProfile.profileNoExists", nodeObject.getProfile().toUpperCase()),
                        false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), SetProfileStepExecutor.STEP_NAME,
                        Messages.message("superpack.setProfile.profileNoExists", nodeObject.getProfile().toUpperCase()));
            } else
                setProfile();

        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), SetProfileStepExecutor.STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

    /**
     * Called only after the lookup succeeded, and protected so a subclass can change how the
     * profile is applied. markFinished follows the preference update, so the step is reported
     * finished only once that call has returned.
     */
    protected void setProfile() {
        UserUtils userUtils = serviceProvider.getUserUtils();
        userUtils.updateCurrentUserPreferredProfile(nodeObject.getProfile().toUpperCase());
        markFinished(SetProfileStepExecutor.STEP_NAME);
    }
}
