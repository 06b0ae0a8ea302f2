/*
 * Opens the two region flows for parameters and functions: attaching a region and detaching it.
 * The static attach methods check the caller's rights and region flags, then either open
 * RegionSelectionWindow or show an info dialog. That window leads on to
 * RegionVersionSelectionWindow, which does the attaching. The detach methods ask the user to
 * confirm first. They then run the caller's RegionDetachAction inside a ProcessProgressWindow
 * through DetachRegionProcess, with the current security context and UI. Detaching needs an
 * instance of this class because DetachRegionProcess is an inner class.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.List;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;

public class RegionAttachDetach {

	/**
	 * There are three outcomes: with rights and no region, a selection window opens for the ids as
	 * PARAMETER elements; with no rights, a no-rights info dialog opens; with rights and a region
	 * already set, a regions-assign info dialog opens. The handler only goes into the selection
	 * window chain, because both info dialogs get a null handler.
	 */
	public static void attachRegionParameter(List<Integer> ids, boolean hasRights, boolean hasRegion, RegionService regionService,
			DialogBox.MessageBoxResultHandler handler) {
		if (hasRights && !hasRegion) {
			new RegionSelectionWindow(Messages.message("parametrization.parameters.tooltips.setRegion"), regionService, ids,
					MpElementType.PARAMETER, handler).open();
		} else if (!hasRights) {
			InfoDialogBox.openInfo(Messages.message("parametrization.parameters.noRights.title"),
					Messages.message("parametrization.parameters.noRights.msg"), (InfoDialogBox.InfoBoxResultHandler) null);
		} else {
			InfoDialogBox.openInfo(Messages.message("parametrization.parameters.regionsAssign.title"),
					Messages.message("parametrization.parameters.regionsAssign.msg"), (InfoDialogBox.InfoBoxResultHandler) null);
		}
	}

	/**
	 * Makes the same three-way choice as attachRegionParameter, but uses the function message keys
	 * and marks the ids as FUNCTION elements.
	 */
	public static void attachRegionFunction(List<Integer> ids, boolean hasRights, boolean hasRegion, RegionService regionService,
			DialogBox.MessageBoxResultHandler handler) {
		if (hasRights && !hasRegion) {
			new RegionSelectionWindow(Messages.message("parametrization.functions.tooltips.setRegion"), regionService, ids,
					MpElementType.FUNCTION, handler).open();
		} else if (!hasRights) {
			InfoDialogBox.openInfo(Messages.message("parametrization.functions.noRights.title"),
					Messages.message("parametrization.functions.noRights.msg"), (InfoDialogBox.InfoBoxResultHandler) null);
		} else {
			InfoDialogBox.openInfo(Messages.message("parametrization.functions.regionsAssign.title"),
					Messages.message("parametrization.functions.regionsAssign.msg"), (InfoDialogBox.InfoBoxResultHandler) null);
		}
	}

	/**
	 * After the user confirms, this builds a progress window titled like the confirm dialog and
	 * wired to the handler. If there is no security context, it shows a notification and returns,
	 * so the detach never runs.
	 */
	public void detachRegionParameter(RegionDetachAction detachAction, int id, DialogBox.MessageBoxResultHandler handler) {
		DialogBox.openConfirm(Messages.message("parametrization.parameters.detachRegion.dialog.title"),
				Messages.message("parametrization.parameters.detachRegion.dialog.msg"), (DialogBox.MessageBoxResultHandler) result -> {
					// A false result means the user declined, so nothing is created or run.
					if (result) {
						ProcessProgressWindow progress = new ProcessProgressWindow(
								Messages.message("parametrization.parameters.detachRegion.dialog.title")).withHandler(handler);
						// The context is fetched here and handed to the process together with
						// UI.getCurrent(), so the work runs with both.
						SecurityContext sc = SecurityHelper.getSecurityContext();
						if (sc == null) {
							Notification.show("Błąd autoryzacji");
							return;
						}
						progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), detachAction, id));
					}
				});
	}

	/**
	 * Does the same confirm-then-run sequence as detachRegionParameter, using the function message
	 * keys.
	 */
	public void detachRegionFunction(RegionDetachAction detachAction, int id, DialogBox.MessageBoxResultHandler handler) {
		DialogBox.openConfirm(Messages.message("parametrization.functions.detachRegion.dialog.title"),
				Messages.message("parametrization.functions.detachRegion.dialog.msg"), (DialogBox.MessageBoxResultHandler) result -> {
					if (result) {
						ProcessProgressWindow progress = new ProcessProgressWindow(
								Messages.message("parametrization.functions.detachRegion.dialog.title")).withHandler(handler);
						SecurityContext sc = SecurityHelper.getSecurityContext();
						if (sc == null) {
							Notification.show("Błąd autoryzacji");
							return;
						}
						progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), detachAction, id));
					}
				});
	}

	/**
	 * Adapts a RegionDetachAction to the progress window's process steps; the pre and post steps
	 * are empty.
	 */
	class DetachRegionProcess extends ProcessProgressWindow.AbstractProcess {

		private RegionDetachAction detachAction;
		private int id;

		DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui,
				RegionDetachAction detachAction, int id) {
			// AbstractProcess is an inner class of ProcessProgressWindow, so the enclosing window
			// instance must be supplied explicitly in this qualified super call.
			regionDetachProgressWindow.super(sc, ui);
			this.detachAction = detachAction;
			this.id = id;
		}

		@Override
		protected void preProcess() {

		}

		@Override
		protected void runProcess(ProcessProgressListener listener) {
			// All the detach work is delegated, and the listener lets the action report progress
			// to the window.
			detachAction.runRegionDetach(id, listener);
		}

		@Override
		protected void postProcess() {

		}
	}

	/**
	 * The caller supplies this; it receives the element id and a progress listener.
	 */
	public interface RegionDetachAction {
		void runRegionDetach(Integer id, ProcessProgressListener listener);
	}
}
