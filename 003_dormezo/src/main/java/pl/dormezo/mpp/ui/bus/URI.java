/*
 * Holds the navigation path constants, built by joining segments onto HOME, which is "/". A child
 * path repeats its parent and adds a separator and a name, so a detail path sits under its list
 * path. Because the names are joined rather than written out, renaming a parent segment changes
 * every path nested under it. The private constructor keeps the class to constants only.
 */
package pl.dormezo.mpp.ui.bus;

public class URI {

	public static final String URI_SEPARATOR = "/";
	/**
	 * HOME is the separator itself, so HOME plus "tags" gives "/tags", and HOME also acts as the
	 * separator inside nested paths.
	 */
	public static final String HOME = URI_SEPARATOR;
	public static final String TAGS = HOME + "tags";
	/**
	 * Gives "/tags/tag_details".
	 */
	public static final String TAG_DETAILS = TAGS + HOME + "tag_details";
	public static final String FUNCTIONS = HOME + "functions";
	public static final String FUNCTION = FUNCTIONS + HOME + "function";
	public static final String PARAMETERS = HOME + "parameters";
	public static final String PARAMETER = PARAMETERS + HOME + "parameter";
	public static final String SANDBOX = HOME + "sandbox";
	public static final String USERS = HOME + "users";
	public static final String CONFIG_PARAMS = HOME + "configParams";
	public static final String ROLES = HOME + "roles";
	public static final String RIGHTS = HOME + "rights";
	public static final String SESSIONS = HOME + "sessions";
	/**
	 * Gives "/users/userDetails".
	 */
	public static final String USER_DETAILS = USERS + HOME + "userDetails";
	public static final String ROLE_DETAILS = ROLES + HOME + "roleDetails";
	public static final String RIGHT_DETAILS = RIGHTS + HOME + "rightDetails";
	public static final String SIMULATION = HOME + "simulation";
	public static final String TEST_DESIGNER = HOME + "testDesigner";
	public static final String TEST_RUNNER = HOME + "testRunner";
	public static final String SESSION_DETAILS = SESSIONS + HOME + "sessionDetails";
	public static final String LIFE_SIMULATION = HOME + "lifeSimulation";
	public static final String PROFILES = HOME + "profiles";
	public static final String PROFILE_DETAILS = PROFILES + HOME + "profileDetails";
	public static final String PROFILE_EDIT = PROFILES + HOME + "profileEdit";
	public static final String REGION_LIST = HOME + "regions";
	/**
	 * The fully qualified java.lang.String is the same type as String.
	 */
	public static final java.lang.String REGION_DETAILS = REGION_LIST + HOME + "regionDetail";
	/**
	 * "/regionMyView" and "/regionSchedule" are top-level paths, not nested under "/regions".
	 */
	public static final java.lang.String REGION_MY_VIEW = HOME + "regionMyView";
	public static final java.lang.String REGION_SCHEDULE = HOME + "regionSchedule";
	public static final String INSPECTION = HOME + "inspection";
	public static final String SUPER_PACK = HOME + "superpack";
	/**
	 * A sibling of SUPER_PACK, "/superpackExp", not a child path; SNAPSHOT_IMP follows the same
	 * pattern.
	 */
	public static final String SUPER_PACK_EXP = HOME + "superpackExp";
	public static final String DOMAIN_DEFINITION = HOME + "domainDefinition";
	public static final String DOMAIN_PRESENTATION = HOME + "domainPresentation";
	/**
	 * Gives "/domainPresentation/domainElement".
	 */
	public static final String DOMAIN_ELEMENT = DOMAIN_PRESENTATION + HOME + "domainElement";
	public static final String DOMAIN_COLLECTION = DOMAIN_PRESENTATION + HOME + "domainCollection";
	public static final String ORGANIZER = HOME + "organizer";
	public static final String LICENSES = HOME + "licenses";
	public static final String LICENSE = LICENSES + HOME + "license";
	/**
	 * Gives "/licenses/add".
	 */
	public static final String LICENSE_ADD = LICENSES + HOME + "add";
	public static final String GLOBAL_SEARCH = HOME + "globalSearch";
	public static final String SNAPSHOT = HOME + "snapshot";
	public static final String SNAPSHOT_IMP = HOME + "snapshotImp";

	private URI() { }

}
