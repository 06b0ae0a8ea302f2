/*
 * Extends a mass importer with a validation step, a decision flag with its component, and a switch
 * for showing finish results.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.ui.Component;

import pl.dormezo.mpp.superpack.imports.MassImporter;

public interface ValidatorImporter extends MassImporter {

	void validate();

	boolean isDecision();

	Component getDecisionComponent();

	void setShowFinishResults(boolean showFinishResults);
}
