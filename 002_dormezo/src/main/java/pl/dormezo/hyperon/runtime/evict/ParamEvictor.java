/*
 * Scans the prepared-parameter cache once per evict call and invalidates every entry whose
 * metadata is an MpParameter that is past its auto refresh period. evict reads the clock once and
 * passes that instant to isExpired for every entry, so one pass judges all entries against the
 * same time. isExpired turns the period text into milliseconds through periodMillis. Entries with
 * any other metadata are left in the cache.
 */
package pl.dormezo.hyperon.runtime.evict;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.prepared.CacheEntry;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.core.prepared.PreparedParameter;

import pl.dormezo.hyperon.runtime.model.MpParameter;

/**
 * Evicts from the prepared-parameter cache the parameters whose rows are due for a reload: those
 * with auto refresh on whose refresh period has passed since they were loaded. The period is a
 * number with a unit, s (seconds), m (minutes), h (hours) or d (days), e.g. "15m"; a bare number
 * is seconds. A parameter with a period that does not read this way is not evicted.
 */
public class ParamEvictor {

    private static final Logger LOG = LoggerFactory.getLogger(ParamEvictor.class);

    private static final Pattern PERIOD = Pattern.compile("^\\s*(\\d+)\\s*([smhdSMHD]?)\\s*$");

    private final PreparedParamCache cache;

    public ParamEvictor(PreparedParamCache cache) {
        this.cache = cache;
    }

    /**
     * @return the number of evicted entries
     */
    public int evict() {
        long now = System.currentTimeMillis();
        int evicted = 0;
        for (CacheEntry<PreparedParameter> entry : cache.list()) {
            Object metadata = entry.getValue().getMetadata();
            if (metadata instanceof MpParameter && isExpired((MpParameter) metadata, now)) {
                LOG.debug("evicting parameter {} loaded at {}", entry.getKey(), ((MpParameter) metadata).getLoadedAt());
                cache.invalidate(entry.getKey());
                evicted++;
            }
        }
        return evicted;
    }

    static boolean isExpired(MpParameter p, long now) {
        Date loadedAt = p.getLoadedAt();
        if (!p.isAutoRefresh() || loadedAt == null) {
            return false;
        }
        Long period = periodMillis(p.getAutoRefreshPeriod());
        if (period == null) {
            LOG.warn("parameter {} has an unreadable refresh period: '{}'", p.getName(), p.getAutoRefreshPeriod());
            return false;
        }
        // Expiry is inclusive: an entry loaded at 10:00 with "15m" is evicted from 10:15:00.000
        // on, as 900000 >= 900000.
        return now - loadedAt.getTime() >= period;
    }

    /**
     * @return the period in milliseconds, or null when the text is not a period
     */
    static Long periodMillis(String period) {
        if (period == null) {
            return null;
        }
        Matcher m = PERIOD.matcher(period);
        if (!m.matches()) {
            return null;
        }
        // The pattern allows any number of digits. A value beyond the range of long makes
        // parseLong throw NumberFormatException, which is not caught in isExpired or evict.
        long value = Long.parseLong(m.group(1));
        // Units match case-insensitively through the lower-case form, and an empty unit falls to
        // the seconds branch, so "30" gives 30000. TimeUnit conversions saturate at Long.MAX_VALUE
        // instead of overflowing.
        switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "m":
                return TimeUnit.MINUTES.toMillis(value);
            case "h":
                return TimeUnit.HOURS.toMillis(value);
            case "d":
                return TimeUnit.DAYS.toMillis(value);
            default:
                return TimeUnit.SECONDS.toMillis(value);
        }
    }
}
