/*
 * Names the four things a charge value can refer to and parses them from the free text a script
 * passes.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.charge;

import java.util.Locale;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * What a charge's value is applied to.
 */
public enum ChargeBase {
    /**
     * A fraction of the month's payment, taken before it is invested.
     */
    PAYMENT,
    /**
     * A fraction of the account's capital at the end of the month, taken by cancelling units.
     */
    CAPITAL,
    /**
     * A fixed amount, taken from the capital by cancelling units.
     */
    AMOUNT,
    /**
     * A fraction of the capital kept back if the policy were surrendered; not collected.
     */
    SURRENDER;

    /**
     * @return the base of this name, in any case
     * @throws HyperonRuntimeException for a name that is no base
     */
    public static ChargeBase of(String name) {
        try {
            // String.valueOf turns a null name into "null", which fails valueOf and lands in the
            // catch as an unknown base instead of a NullPointerException; trimming and
            // upper-casing with Locale.ROOT make " payment" match PAYMENT whatever the default
            // locale.
            return valueOf(String.valueOf(name).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException is kept as the cause, and the message shows the name as
            // given, before trimming.
            throw new HyperonRuntimeException("Unknown charge base: " + name, e);
        }
    }
}
