/*
 * Binds the generic parameterization service to parameters and parameter groups. It passes the
 * cache manager and the work session service to the base class. It also defines which contents of
 * a work session count as parameter changes.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.service.parameterization.AbstractParameterizationServiceImpl;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class ParamServiceImpl extends AbstractParameterizationServiceImpl<ParameterDto, ParameterGroup> {

    @Autowired
    ParamServiceImpl(ParamCacheManager pcm, WorkSessionService workSessionService) {
        super(workSessionService, pcm);
    }

    @Override
    public Stream<ParameterDto> getSessionElementsToUpdate(@NotNull Session session) {
        // Streams only the parameters queued for update; parameters marked for deletion are not
        // part of this stream.
        return session.getParamsToUpdate().stream();
    }


    @Override
    public boolean isInSession(@NotNull String code, String version, @NotNull Session session) {
        // A code and version pair counts as being in the session if it is marked either for update
        // or for deletion.
        return session.isParamMarkedToUpdate(code, version) || session.isParamMarkedToDelete(code, version);
    }

}
