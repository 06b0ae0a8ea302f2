/*
 * Contract for access to work sessions: lookups by status, user, remote flag or id, creation,
 * element-based header search, id lists of published sessions, expired remote sessions and the
 * latest publish time.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

public interface WorkSessionDao {

    List<WorkSessionJPA> getAllWorkSessions();

    List<WorkSessionJPA> getWorkSessions(String userName, WorkSessionStatus status, boolean remote);

    List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status);

    WorkSessionJPA getWorkSessionById(int id);

    void addWorkSession(WorkSessionJPA s);

    List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations);

    List<Integer> findAllPublished();

    List<Integer> findPublished(List<Integer> sessionsIds);

    /**
     * Returns untyped rows. The JPA implementation yields one id and userName pair per open
     * session.
     */
    List<Object> findOpenSession();

    List<WorkSessionJPA> getExpiredRemoteSessions();

    Date findMaxPublishDate();
}
