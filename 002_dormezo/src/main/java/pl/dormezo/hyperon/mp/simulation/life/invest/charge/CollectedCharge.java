/*
 * Records one fund's share of a charge after collection. It copies the charge's phase, code and
 * name instead of holding the Charge, and it drops the base and value, keeping only the units and
 * amount that resulted.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.charge;

import java.math.BigDecimal;

/**
 * The part of a charge collected from one fund of an account in a month: the amount and the units
 * it took.
 */
public class CollectedCharge {

    private final String accountCode;
    private final String phase;
    private final String code;
    private final String name;
    private final String fundCode;
    private final BigDecimal chargedUnits;
    private final BigDecimal chargedAmount;

    public CollectedCharge(String accountCode, Charge charge, String fundCode, BigDecimal chargedUnits,
                           BigDecimal chargedAmount) {
        this.accountCode = accountCode;
        // The charge must not be null, because its getters are called here.
        this.phase = charge.getPhase();
        this.code = charge.getCode();
        this.name = charge.getName();
        this.fundCode = fundCode;
        this.chargedUnits = chargedUnits;
        this.chargedAmount = chargedAmount;
    }

    public String getAccountCode() {
        return accountCode;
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

    public String getFundCode() {
        return fundCode;
    }

    public BigDecimal getChargedUnits() {
        return chargedUnits;
    }

    public BigDecimal getChargedAmount() {
        return chargedAmount;
    }

    @Override
    public String toString() {
        // The debug form leaves out the name and the units and shows only account, phase/code,
        // fund and amount.
        return "CollectedCharge[" + accountCode + ", " + phase + "/" + code + ", " + fundCode + ": " + chargedAmount + "]";
    }
}
