/*
 * Creates a new version of a region by cloning an existing one, as a pack step. After the same
 * rights and profile checks as region creation, it resolves the region by code, then the source
 * version, then checks that the destination number is free. A miss at any stage is reported under
 * onBusinessError. Cloning renumbers the source DTO to the destination number, hands it to the
 * facade, and bridges the facade's progress callbacks onto this executor's two progress listeners.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class CreateVersionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.CreateVersion> {

    public static final String STEP_NAME = "createVersion";
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateVersionStepExecutor.class);

    public CreateVersionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

	@Override
	public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.CreateVersion.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            if (!accessService.containsImportAndWriteRights(LoginHelper.getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }
            controllProfile(STEP_NAME);
            RegionService regionService = serviceProvider.getRegionService();
            RegionDto currentRegion = regionService.getByCode(nodeObject.getRegion());
            if (currentRegion == null) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.noRegion", nodeObject.getRegion()));
            } else {
                checkAndCloneVersion(regionService, currentRegion);
            }
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
	}

	private void checkAndCloneVersion(RegionService regionService, RegionDto currentRegion) {
		RegionVersionDto srcVersion = regionService.findVersionBy(currentRegion.getId(), nodeObject.getSrcVersion());
        if (srcVersion == null) {
			breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.noSrcVersion", nodeObject.getSrcVersion()));
		} else {
			checkDstVersionAndClone(regionService, currentRegion, srcVersion);
		}
	}

	private void checkDstVersionAndClone(RegionService regionService, RegionDto currentRegion, RegionVersionDto srcVersion) {
		RegionVersionDto dstVersion = regionService.findVersionBy(currentRegion.getId(), nodeObject.getDstVersion());
		if (dstVersion != null) {
			breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.dstVersionExists", nodeObject.getDstVersion()));
		} else {
			// The source DTO itself is renumbered, so the object passed to cloneRegionVersion
			// carries the destination number, and srcVersion no longer holds the source number
			// after this line.
			srcVersion.setNumber(nodeObject.getDstVersion());
			cloneVersion(regionService, srcVersion);
			// Reached only if cloneVersion returns normally; an exception from the clone or the
			// cache reload skips the finished entry.
			markFinished(STEP_NAME);
		}
	}

	/**
	 * Adapts ProcessProgressListener to the executor's listeners: head events go to
	 * progressListener.nextFile and subheading events to detailProgressListener.nextStep. The
	 * totals are kept in fields because the position callbacks receive only the current value.
	 */
	private void cloneVersion(RegionService regionService, RegionVersionDto srcVersion) {
		serviceProvider.getFacade().cloneRegionVersion(srcVersion, new ProcessProgressListener() {
			int globalTotal = 0;
			int detailTotal = 0;

			@Override
			public void setSubheadingTotal(int total) {
				this.detailTotal = total;
                // Starting a subheading resets the detail bar, so a subheading of 40 items begins
                // at 0 of 40, and later calls pass the current position with 40.
                detailProgressListener.nextStep(0, total);
			}

			@Override
			public void setHeadTotal(int total) {
				this.globalTotal = total;
			}

			@Override
			public void processSubheading(int current, String message) {
				detailProgressListener.nextStep(current, detailTotal);
			}

			@Override
			public void processIsFinished(String message) {
			}

			@Override
			public void processHeadPosition(int current, String message) {
				// Passes the head message with the stored head total; the current position is not
				// forwarded.
				progressListener.nextFile(message, globalTotal);
			}
		});
		regionService.reloadVersionCache();
	}

}
