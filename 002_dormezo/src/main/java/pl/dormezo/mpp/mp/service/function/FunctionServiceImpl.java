/*
 * Supplies the function-specific hooks of the generic parameterization service. It hands the
 * shared base class the work session service and the function cache manager, lists the session's
 * functions pending update, and decides whether a function code and version are held in a session.
 */
package pl.dormezo.mpp.mp.service.function;

import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.service.parameterization.AbstractParameterizationServiceImpl;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class FunctionServiceImpl extends AbstractParameterizationServiceImpl<FunctionDto, FunctionGroup>  {

    @Autowired
    FunctionServiceImpl(WorkSessionService workSessionService, FunctionCacheManager fcm) {
        super(workSessionService, fcm);
    }

    @Override
    public Stream<FunctionDto> getSessionElementsToUpdate(@NotNull Session session) {
        return session.getFunctionsToUpdate().stream();
    }

    @Override
    public boolean isInSession(@NotNull String code, String version, @NotNull Session session) {
        // A function counts as in the session when it is marked either for update or for delete.
        return session.isFunctionMarkedToUpdate(code, version)
                || session.isFunctionMarkedToDelete(code, version);
    }

}
