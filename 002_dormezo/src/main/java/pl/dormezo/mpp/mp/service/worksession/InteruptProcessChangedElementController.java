/*
 * Changed-element controller that refuses to go on: any reported changes end the process with
 * MpChangedElementException. It ignores the handler, needs no details and does nothing on refresh.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.exception.MpChangedElementException;

public class InteruptProcessChangedElementController implements ChangedElementController {

	@Override
	public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
			Collection<WorkSessionChangedElementDto> toRebaseElements) {
		// The message carries only the count of changed elements, e.g. size=3.
		throw new MpChangedElementException("Updated elements were found, size=" + changedElements.size());
	}

	@Override
	public void setHandler(ProcessHandler handler) {
		// Do nothing
	}

	@Override
	public boolean needDetails() {
		return false;
	}

	@Override
	public void refresh() {
	}
}
