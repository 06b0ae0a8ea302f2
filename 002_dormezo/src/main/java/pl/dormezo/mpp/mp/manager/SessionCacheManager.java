/*
 * Keeps exactly one Session per sid in a concurrent map and creates it lazily on first request.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class SessionCacheManager {

    /**
     * Sesje wg sid.
     */
    private final Map<Integer, Session> sessionMap = new ConcurrentHashMap<Integer, Session>();


    public Session getSession(int sid) {
        Session session = sessionMap.get(sid);
        if (session == null) {
            session = new Session(sid);
            // putIfAbsent makes racing first calls for a sid share one Session, and the losing new
            // instance is discarded.
            Session existing = sessionMap.putIfAbsent(sid, session);
            if (existing != null) {
                session = existing;
            }
        }
        return session;
    }
}
