/*
 * Maps an import status to the HTML of a Vaadin icon for grid cells: OK and PUBLISHED give a
 * check, WARNING gives a warning sign and SKIP gives a step-forward arrow.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.icons.VaadinIcons;

import pl.dormezo.mpp.imports.GeneralImportStatus;

class CommonIconImportStatusResolver {

	private CommonIconImportStatusResolver() {
	}

	static String getIcon(GeneralImportStatus status) {
		if (GeneralImportStatus.OK == status || GeneralImportStatus.PUBLISHED == status) {
			return VaadinIcons.CHECK.getHtml();
		}
		if (GeneralImportStatus.WARNING == status) {
			return VaadinIcons.WARNING.getHtml();
		}
		if (GeneralImportStatus.SKIP == status) {
			return VaadinIcons.STEP_FORWARD.getHtml();
		}
		// Every other status falls through to the ban icon, and so does a null argument, because
		// the checks compare by reference.
		return VaadinIcons.BAN.getHtml();
	}
}
