/*
 * Formats dates as text, wraps Thread.sleep, and produces strictly increasing timestamps.
 * Formatting goes through SimpleDateFormatPool and returns null for a null date. touch and
 * touchMillis read the time from a replaceable CurrentTimeProvider, which setCurrentTimeProvider
 * swaps and resetCurrentTimeProvider restores to the system clock.
 */
package pl.dormezo.mpp.utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.types.date.SimpleDateFormatPool;

public abstract class DateUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DateUtil.class);


    public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String FULL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";


    public static String printDate(Date date) {
        return date != null ? SimpleDateFormatPool.get(SHORT_DATE_FORMAT).format(date) : null;
    }

    public static String printTime(Date date) {
        return date != null ? SimpleDateFormatPool.get(FULL_DATE_FORMAT).format(date) : null;
    }

    public static String printTimestamp(Date date) {
        return date != null ? SimpleDateFormatPool.get(TIMESTAMP_FORMAT).format(date) : null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            LOG.warn("thread sleep was interrupted", e);
            // Catching InterruptedException clears the interrupt flag, so it is set again here to
            // let callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepSeconds(int sec) {
        // The long literal makes the product long, so large second counts do not overflow int.
        sleep(sec * 1000L);
    }

    /**
     * @return nastepny wskaznik czasu o jeden bezposedni po current jeśli currentTime-current < 1ms
     */
    public static long touchMillis(Date current) {
        // If current is 1000 ms and the clock still reads 1000, the result is 1001; if the clock
        // reads 1005, the result is 1005. A null current counts as 0, so the clock value is
        // returned.
        long curr = current != null ? current.getTime() : 0;
        long next = currentTimeProvider.getTime();
        return next > curr ? next : curr + 1;
    }

    public static Date touch(Date current) {
        return new Date(touchMillis(current));
    }

    static class DefaultCurrentTimeProvider implements CurrentTimeProvider {

        @Override
        public long getTime() {
            return System.currentTimeMillis();
        }
    }

    /**
     * This field is static, so a provider set here affects every touch call in the JVM until it is
     * reset.
     */
    private static CurrentTimeProvider currentTimeProvider = new DefaultCurrentTimeProvider();


    /**
     * źródło bieżącego czasu dla DateUtil.touch
     */
    interface CurrentTimeProvider {
        long getTime ();
    }

    public static void setCurrentTimeProvider(CurrentTimeProvider provider) {
        currentTimeProvider = provider;
    }

    public static void resetCurrentTimeProvider() {
        currentTimeProvider = new DefaultCurrentTimeProvider();
    }

}
