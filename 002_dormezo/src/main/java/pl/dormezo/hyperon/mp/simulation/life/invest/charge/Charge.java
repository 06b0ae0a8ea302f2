/*
 * An immutable record of one charge set by the algorithm; CollectedCharge copies its phase, code
 * and name when the charge is taken from a fund.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.charge;

import java.math.BigDecimal;

/**
 * A charge the algorithm sets for one account in one month: its phase (the group it is reported
 * under), code, name, base and value (a fraction of the base, or an amount).
 */
public class Charge {

    private final String phase;
    private final String code;
    private final String name;
    private final ChargeBase base;
    private final BigDecimal value;

    public Charge(String phase, String code, String name, ChargeBase base, BigDecimal value) {
        this.phase = phase;
        this.code = code;
        this.name = name;
        this.base = base;
        this.value = value;
    }

    public String getPhase() {
        return phase;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ChargeBase getBase() {
        return base;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Debug form: phase A, code X1, base CAPITAL and value 0.01 give "A/X1 CAPITAL 0.01", and
        // the name is left out.
        return phase + "/" + code + " " + base + " " + value;
    }
}
