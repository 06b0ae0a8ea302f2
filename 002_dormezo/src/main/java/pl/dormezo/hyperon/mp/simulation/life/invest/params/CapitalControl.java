package pl.dormezo.hyperon.mp.simulation.life.invest.params;

/**
 * What a policy value simulation does with charges taken from the capital (base CAPITAL or AMOUNT)
 * that exceed it.
 */
public enum CapitalControl {
    /**
     * Every charge is taken in full; the capital may fall below zero.
     */
    NO_CONTROL,
    /**
     * A charge is taken only up to the capital left, and the shortfall is reported as a message.
     */
    LIMIT_TO_CAPITAL
}
