/*
 * Builds file names of the form name-profile-timestamp.ext and omits each missing part together
 * with its separator. The fluent builder starts at name, collects the optional parts and joins
 * them in get; the static get overloads do the same from plain arguments. The default profile
 * comes from a ProfileProvider, which is the login helper unless replaced.
 */
package pl.dormezo.mpp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.tordetra.engine.types.date.SimpleDateFormatPool;

import pl.dormezo.mpp.LoginHelper;

/**
 * generowanie nazwy pliku/datastory
  */
public class FileName {
    /**
     * One shared instance serves both as every builder's default provider and as the source for
     * currentProfile.
     */
    private static final ProfileProvider stdProfileProvider = new StdProfileProvider();

    private String name;
    private String profile;
    private boolean useDefaultProfile;
    private ProfileProvider profileProvider = stdProfileProvider;
    private Date date;
    private String ext;


    public static FileName name(String name) {
        final FileName fn = new FileName();
        fn.name = name;
        return fn;
    }

    public FileName prof(String profile) {
        this.profile = profile;
        return this;
    }

    public FileName prof() {
        // The provider is asked only when get runs, and its value then overrides any profile set
        // with prof(String).
        this.useDefaultProfile = true;
        return this;
    }

    public FileName time(Date date) {
        this.date = date;
        return this;
    }

    public FileName time() {
        return time(new Date());
    }

    public FileName ext(String ext) {
        this.ext = ext;
        return this;
    }

    public FileName profileProvider(ProfileProvider pp) {
        this.profileProvider = pp;
        return this;
    }

    public String get() {
        if (this.useDefaultProfile) {
            profile = this.profileProvider.currentProfile();
        }
        return get(name, profile, date, ext);
    }


    /**
     * Each part is appended only when it is non-null, so name "report", profile "P1", no date and
     * ext "csv" give "report-P1.csv"; a null name appends "null".
     */
    public static String get(String name, String profile, Date date, String ext) {
        final StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (profile != null) sb.append('-').append(profile);
        if (date != null) sb.append('-').append(timeStr(date));
        if (ext != null) sb.append('.').append(ext);
        return sb.toString();
    }

    public static String get(String name, String profile, String ext) {
        return get(name, profile, new Date(), ext);
    }

    /**
     * generuj name-[curProf]-[sysdate].ext
     */
    public static String get(String name, String ext) {
        // The current profile may be null, and then that segment is left out.
        return get(name, currentProfile(), new Date(), ext);
    }

    /**
     * Passes a null extension, so the result has the profile (if any) and the timestamp but no
     * extension.
     */
    public static String get(String name) {
        return get(name, null);
    }

    public static SimpleDateFormat sdf() {
        // Date and time are joined by a hyphen, which gives a fixed 15-character stamp.
        return SimpleDateFormatPool.get("yyyyMMdd-HHmmss");
    }

    public static String timeStr(Date date) {
        return sdf().format(date);
    }

    public static  String systime () {
        return timeStr(new Date());
    }

    public static String currentProfile() {
        return stdProfileProvider.currentProfile();
    }

    public static class StdProfileProvider implements ProfileProvider {
        @Override
        public String currentProfile() {
            return LoginHelper.getCurrentProfileCode();
        }
    }

    public interface ProfileProvider {
        String currentProfile();
    }
}
