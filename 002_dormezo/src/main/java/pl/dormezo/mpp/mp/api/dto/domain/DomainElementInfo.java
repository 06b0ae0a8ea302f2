package pl.dormezo.mpp.mp.api.dto.domain;

import java.io.Serializable;

/**
 * wystawianie na zewnatrz elementu od domeny
 */
public class DomainElementInfo implements Serializable {

	private static final long serialVersionUID = 636512327809258561L;

	public static final String PATH_PROP = "path";

	public static final String REGION_PROP = "regionVersion";

	public static final String SESSION_PROP = "sessions";

	/** id elementu domenowego */
	private int id;

	/** cala sciezka do elementu */
	private String path;
	
	/**wersiaj regionu */
	private String regionVersion;

	/** identyfikatory sesji oddzielone przecinkami */
	private StringBuilder sessions = new StringBuilder();

	/**
	 * Konstruktor
	 * @param id
	 * @param fullPathToElement
	 * @param regionVersion 
	 */
	public DomainElementInfo(int id, String fullPathToElement, String regionVersion) {
		this.id = id;
		this.path = fullPathToElement;
		this.regionVersion = regionVersion;
	}

	/** @return sesje w których pojawia się element */
	public String getSessions() {
		return sessions.toString();
	}

	/** Dodaje id sesji */
	public void addSession(String sessionId) {
		// A comma goes only between ids, e.g. adding "3" then "7" gives "3,7". Duplicates are not
		// filtered.
		if (sessions.length() != 0) {
			sessions.append(",");
		}
		sessions.append(sessionId);
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getRegionVersion() {
		return regionVersion;
	}

}
