/*
 * Maps a WorkSessionJPA entity to the WorkSession DTO. toDtoHeader copies the scalar fields, and
 * toDto also adds each element after the shared work-session-element mapper converts it.
 */
package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class WorkSessionConverter extends AbstractModelConverter<WorkSessionJPA, WorkSession> {

	@Override
	public WorkSession toDto(WorkSessionJPA model) {
		// A null entity maps to null; toDtoHeader has no such check.
		if (model == null) {
			return null;
		}
		WorkSession dto = toDtoHeader(model);

		// A null element collection leaves the DTO with no elements added.
		if (model.getElements() != null) {
			for (WorkSessionElementJPA e : model.getElements()) {
				WorkSessionElement workSessionElement = MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(e);
				dto.addElement(workSessionElement);
			}
		}

		return dto;
	}

	public WorkSession toDtoHeader(WorkSessionJPA model) {
		// The entity id is narrowed to int with intValue.
		return new WorkSession(model.getId().intValue(), model.getStartDate(), model.getEndDate(), model.getStatus(),
				model.getUserName(), model.getDescription(), model.isRemoteSession());
	}
}
