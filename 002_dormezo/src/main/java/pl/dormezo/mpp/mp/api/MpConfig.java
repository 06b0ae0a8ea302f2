package pl.dormezo.mpp.mp.api;

public abstract class MpConfig {

    /**
     * Number of columns in mp file.
     */
    public static final int LEVEL_COLUMNS_COUNT = 8;
    /**
     * Separator between the values of one variable-argument level entry.
     */
    public static final String LEVEL_VARARG_SEPARATOR = ";";

}
