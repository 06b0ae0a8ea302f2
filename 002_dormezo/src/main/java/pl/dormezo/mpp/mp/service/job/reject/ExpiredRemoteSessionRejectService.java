/*
 * Loads expired remote work sessions from the DAO and rejects each one through WorkSessionService
 * with a fixed reason text.
 */
package pl.dormezo.mpp.mp.service.job.reject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class ExpiredRemoteSessionRejectService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private WorkSessionDao workSessionDao;

    @Autowired
    private WorkSessionService workSessionService;

    public void rejectExpiredRemoteSessions() {
        List<WorkSessionJPA> expiredSessions = workSessionDao.getExpiredRemoteSessions();
        // There is no per-session catch, so if rejecting one session throws, the rest of this list
        // is skipped and the exception goes to the caller. An empty list does nothing.
        for (WorkSessionJPA expiredSession : expiredSessions) {
            workSessionService.rejectWorkSession(expiredSession.getId(), "Auto rejected: session expired");
            log.debug("expired remote session " + expiredSession.getId() + " rejected");
        }
    }

}
