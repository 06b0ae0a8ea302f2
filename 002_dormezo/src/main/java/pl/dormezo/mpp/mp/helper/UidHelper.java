package pl.dormezo.mpp.mp.helper;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Builds string keys of the form code@ver:sid%mid, leaving out each suffix that is absent.
 */
public final class UidHelper {

    private static final String NO_VER = null;
    private static final int NO_MID = 0;

    private UidHelper() {}

    /**
     *
     * @param code  obiekt kod
     * @param ver   wersja
     * @param sid   id sesji
     * @param mid   id main
     * @return      uid
     */
    public static String uid(String code, String ver, int sid, int mid) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(code);
        if (ver != null) {
            sb.append('@').append(ver);
        }
        // Only positive ids are appended, so 0 and negative values give the same key. For example,
        // ("A", "2", 5, 0) gives "A@2:5" and ("A", null, 0, 3) gives "A%3".
        if (sid > 0) {
            sb.append(':').append(sid);
        }
        if (mid > 0) {
            sb.append('%').append(mid);
        }
        return sb.toString();
    }

    public static String uid(String code, String ver, int sid) {
        return uid(code, ver, sid, NO_MID);
    }

    public static String uid(String code, int sid) {
        return uid(code, NO_VER, sid, NO_MID);
    }

    /**
     * A null region version means the key has no version part.
     */
    public static String uid(String code, RegionVersionDto rv, int sid) {
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid);
    }

    public static String uid(String code, RegionVersionDto rv, int sid, int mid) {
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid, mid);
    }

    public static String uid(ParameterDto p) {
        return uid(p.getCode(), p.getRegionVersion(), p.getSessionId());
    }

    public static String uid(FunctionDto f) {
        return uid(f.getCode(), f.getRegionVersion(), f.getSessionId());
    }
}
