/*
 * Spring service that reacts to work session status changes for function elements. After injection
 * it registers itself with WorkSessionService for MpElementType.FUNCTION. When a session is
 * rejected, it deletes the function with the given id from the store and from
 * FunctionCacheManager, unless the element's operation in that session was DELETE.
 */
package pl.dormezo.mpp.mp.service.function.worksession.listener;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
* Listener to {@link WorkSessionService} handling operation for functions.
*/
@Service
public class FunctionWorkSessionElementListenerImpl implements WorkSessionElementListener {

    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private MpCrudService2 crudService;
    @Autowired
    private FunctionCacheManager functionCacheManager;
    
    @PostConstruct
    public void registerAsListeners() {
        // Runs after autowiring, so workSessionService is already injected when registration
        // happens.
        workSessionService.registerElementListener(MpElementType.FUNCTION, this);
    }
    
    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        // Only rejection is handled; every other status leaves the function untouched.
        if(status == WorkSessionStatus.REJECTED) {
            WorkSession session = workSessionService.get(workSessionId);
            WorkSessionElement element = session.findElement(MpElementType.FUNCTION, id);
            // Any operation other than DELETE causes the function to be removed from both the
            // store and the cache, in that order.
            if(element.getOperation() != MpOperation.DELETE) {
                crudService.deleteFunction(id);
                functionCacheManager.remove(id);
            }
            // rejected deleted element does not need to do anything
        } 
    }
    
}
