package pl.dormezo.mpp.mp.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.hilo.MppIdGenerator;

/**
 * Class managing current session data.
 */
@Component
public class SessionManager {

	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

	/**
	 * Thread current work session.
	 */
	private static ThreadLocal<WorkSession> currentSession = new ThreadLocal<WorkSession>();

	/**
	 * Session group id.
	 */
	private static ThreadLocal<Integer> groupIdentifier = new ThreadLocal<Integer>();

	/**
	 * Id generator.
	 */
	private static MppIdGenerator idGenerator;


    @Autowired
	public void setIdGenerator(MppIdGenerator idGenerator) {
		// A static field set from an instance setter, so the static openGroup() can reach the
		// generator. openGroup() needs this injection to have run.
		SessionManager.idGenerator = idGenerator;
	}

    /**
	 * Gets current thread session data.
	 */
	public static WorkSession current() {
		return currentSession.get();
	}

	/**
	 * Binds session to thread.
	 */
	public static void bind(WorkSession session) {
		// bind(null) clears the thread's session instead of storing null.
		if (session != null) {
			currentSession.set(session);
			log.trace("session bound: {}", session.getId());
		} else {
			unbind();
		}
	}

	/**
	 * Unbinds session of thread.
	 */
	public static void unbind() {
		// remove() rather than set(null), so a pooled thread does not carry the previous session
		// into its next task.
		currentSession.remove();
		log.trace("session unbound");
	}

	/**
	 * Return true if there is bound session to thread.
	 */
	public static boolean isBound() {
		return currentSession.get() != null;
	}

	/**
	 * Opens group.
	 */
	public static void openGroup() {
		// Groups do not nest: a second open on the same thread throws.
		if (currentGroupId() != null) {
			throw new HyperonIllegalStateException("opening group but there is opened group: " + currentGroupId());
		}

		int gid = idGenerator.getNextId();

		groupIdentifier.set(gid);

		log.debug("opened session element group with gid = {}", gid);
	}

	/**
	 * Closes group.
	 */
	public static void closeGroup() {
		Integer gid = currentGroupId();

		if (gid == null) {
			throw new HyperonIllegalStateException("closing group but there is no opened group");
		}

		groupIdentifier.remove();

		log.debug("closed session element group with gid = {}", gid);
	}

	/**
	 * Grupuje zmiany w sesji, zawsze otwiera i gwarantuje zamkniecie grupy.
	 */
	public static void doInGroup(GroupAction action) {
		try {
			openGroup();

			// The finally block clears the group id even when the action throws.
			action.execute();
		} finally {
			closeGroup();
		}
	}

	/**
	 * Returns group id which is bound to current thread.
	 */
	public static Integer currentGroupId() {
		// Null when no group is open on this thread.
		return groupIdentifier.get();
	}

}
