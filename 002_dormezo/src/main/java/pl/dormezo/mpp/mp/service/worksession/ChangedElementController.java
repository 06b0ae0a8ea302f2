package pl.dormezo.mpp.mp.service.worksession;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;

/**
 * Decides whether processing goes on once other users' changes are found. The implementations here
 * either always continue through the handler or always throw.
 */
public interface ChangedElementController {

	void setHandler(ProcessHandler handler);

	/**
	 * It invoked when changedElement collections has size > 0
	 *
	 * @param changedElements
	 *            collection of changed by other user in actually published regions
	 * @param toRebaseElements
	 *            collection of elements to rebase - elements to all actually published regions which are related with
	 *            changedElements. For example parameter was changed and the elements which have references to this
	 *            parameter
	 */
	void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
			Collection<WorkSessionChangedElementDto> toRebaseElements);

	boolean needDetails();

	void refresh();
}
