/*
 * Length limits, each 50, shared by the DTO validation and the entity column definitions; the
 * private constructor prevents instantiation.
 */
package pl.dormezo.mpp.mp.service.actions;

public class PersistentActionConstants {
    public static final int MAX_ACTION_NAME_LENGTH = 50;
    public static final int MAX_CRON_LENGTH = 50;
    public static final int MAX_TIME_ZONE_LENGTH = 50;

    private PersistentActionConstants() {
    }
}
