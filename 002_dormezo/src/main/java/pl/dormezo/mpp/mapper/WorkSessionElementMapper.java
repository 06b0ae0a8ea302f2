/*
 * Declares MapStruct mapping from WorkSessionElementJPA to the WorkSessionElement DTO, renaming
 * code and type and flattening the session and region version links.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

@Mapper
public interface WorkSessionElementMapper {
    @Mappings({
            @Mapping(target = "elementCode", source = "code"),
            @Mapping(target = "elementType", source = "type"),
            @Mapping(target = "sessionId", source = "workSession.id"),
            @Mapping(target = "regionVersionId", source = "regionVersion.id"),
            @Mapping(target = "region", source = "regionVersion.regionCode")
    })
    WorkSessionElement toDto(WorkSessionElementJPA model);
}
