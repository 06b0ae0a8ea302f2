package pl.dormezo.hyperon.runtime.core.versioninterceptor;

import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

/**
 * Tells which version of a region is in effect: the version the configuration names, else the
 * version the user has chosen for the region, else the region's active version.
 */
public class EffectiveVersionResolver {

    private final JdbcTemplate jdbc;

    private final Supplier<DialectTemplate> dialect;

    public EffectiveVersionResolver(DataSource dataSource, Supplier<DialectTemplate> dialect) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.dialect = dialect;
    }

    /**
     * @param user the user, or null for no user's choice
     * @return the version number in effect, or null when the region has no such version
     */
    public String getVersion(String profileCode, String regionCode, String user, EffectiveVersionConfiguration configuration) {
        if (configuration != null && configuration.getVersion(regionCode) != null) {
            return configuration.getVersion(regionCode);
        }
        if (user != null) {
            List<String> chosen = jdbc.queryForList(dialect.get().parse(
                    "select rv.versionnumber from @userregionversion urv"
                            + " join @regionversion rv on rv.id = urv.regionversion_id"
                            + " join @region r on r.id = rv.region_id"
                            + " where urv.username = ? and r.code = ? and r.profile_code = ? and rv.archive = 0"
                            + " order by urv.id desc"),
                    String.class, user, regionCode, profileCode);
            if (!chosen.isEmpty()) {
                return chosen.get(0);
            }
        }
        List<String> active = jdbc.queryForList(dialect.get().parse(
                "select rv.versionnumber from @regionversion rv join @region r on r.id = rv.region_id"
                        + " where r.code = ? and r.profile_code = ? and rv.active = 1 and rv.archive = 0"
                        + " order by rv.id desc"),
                String.class, regionCode, profileCode);
        return active.isEmpty() ? null : active.get(0);
    }
}
