/*
 * Reacts to work session outcomes for parameter elements by undoing rejected changes. After Spring
 * injects its fields, it registers itself with the work session service as the listener for
 * PARAMETER elements. The service then calls performOperation with the session id, the parameter
 * id and a status.
 */
package pl.dormezo.mpp.mp.service.parameter.worksession.listener;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class ParameterWorkSessionElementListenerImpl implements WorkSessionElementListener {

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private MpCrudService2 crudService;

    @Autowired
    private ParamCacheManager paramCacheManager;


    /**
     * Runs after injection, because registration needs workSessionService to be set.
     */
    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.PARAMETER, this);
    }


    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        // Statuses other than REJECTED do nothing here.
        if (status == WorkSessionStatus.REJECTED) {
            // The session is loaded to find which operation was recorded for this parameter
            // element.
            WorkSession session = workSessionService.get(workSessionId);
            WorkSessionElement element = session.findElement(MpElementType.PARAMETER, id);
            // on rejection, the parameter is deleted and evicted from the cache unless its operation was a delete
            if (element.getOperation() != MpOperation.DELETE) {
                crudService.deleteParameter(id);
                paramCacheManager.remove(id);
            }
        }
    }
}
