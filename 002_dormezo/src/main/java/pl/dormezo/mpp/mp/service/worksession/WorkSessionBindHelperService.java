/*
 * Runs code with a work session bound in SessionManager. If one is already bound, it is reused and
 * left bound afterwards. Otherwise a session is fetched from WorkSessionService, passing on the
 * create flag, and bound for the call. It is then unbound in a finally block, so this also happens
 * on exceptions.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.functional.Doable;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;

@Service
public class WorkSessionBindHelperService {

    private final WorkSessionService service;

    @Autowired
    public WorkSessionBindHelperService(WorkSessionService service) {
        this.service = service;
    }

    public void executeWithBoundSession(boolean createSessionIfNecessary, Doable action) {
        // The Doable variant goes through the Supplier one and returns null as its result.
        computeWithBoundSession(createSessionIfNecessary, () -> {
            action.execute();
            return null;
        });
    }

    public <T> T computeWithBoundSession(boolean createSessionIfNecessary, Supplier<T> compute) {
        if (SessionManager.isBound()) {
            return compute.get();
        }

        WorkSession workSession = service.getWorkSession(createSessionIfNecessary);
        if (workSession != null) {
            SessionManager.bind(workSession);
        }

        final T result;
        try {
            result = compute.get();
        } finally {
            // Checked again because nothing was bound when getWorkSession returned null.
            if (SessionManager.isBound()) {
                SessionManager.unbind();
            }
        }
        return result;
    }
}
