/*
 * An immutable snapshot of one fund in one month. Every value is fixed in the constructor, and
 * only the final capital is derived from the stored values: final unit count times final unit
 * price.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.result;

import java.math.BigDecimal;

/**
 * The state of one fund of an account in one month: what was invested, the month's rate of return,
 * and the unit price, unit count and capital at the start and at the end of the month.
 */
public class FundResult {

    /**
     * SuspenseAccountResult uses this as its map key, so a second result with the same code
     * replaces the first.
     */
    private final String code;
    private final String name;
    private final BigDecimal amountToInvest;
    private final BigDecimal effectiveRateReturn;
    private final BigDecimal initialUnitPrice;
    private final BigDecimal initialUnitCount;
    private final BigDecimal finalUnitPrice;
    private final BigDecimal finalUnitCount;

    /**
     * Arguments are stored as given without checks; getFinalCapital needs finalUnitCount and
     * finalUnitPrice to be non-null.
     */
    public FundResult(String code, String name, BigDecimal amountToInvest, BigDecimal effectiveRateReturn,
                      BigDecimal initialUnitPrice, BigDecimal initialUnitCount, BigDecimal finalUnitPrice,
                      BigDecimal finalUnitCount) {
        this.code = code;
        this.name = name;
        this.amountToInvest = amountToInvest;
        this.effectiveRateReturn = effectiveRateReturn;
        this.initialUnitPrice = initialUnitPrice;
        this.initialUnitCount = initialUnitCount;
        this.finalUnitPrice = finalUnitPrice;
        this.finalUnitCount = finalUnitCount;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the part of the month's payment invested in the fund, after payment charges
     */
    public BigDecimal getAmountToInvest() {
        return amountToInvest;
    }

    /**
     * @return the month's rate of return (the yearly rate compounded to one month)
     */
    public BigDecimal getEffectiveRateReturn() {
        return effectiveRateReturn;
    }

    public BigDecimal getInitialUnitPrice() {
        return initialUnitPrice;
    }

    public BigDecimal getInitialUnitCount() {
        return initialUnitCount;
    }

    public BigDecimal getFinalUnitPrice() {
        return finalUnitPrice;
    }

    public BigDecimal getFinalUnitCount() {
        return finalUnitCount;
    }

    /**
     * Computed on every call and not rounded, so the result's scale is the sum of the two scales;
     * for example 10.5000 units at 12.30 give 129.150000.
     */
    public BigDecimal getFinalCapital() {
        return finalUnitCount.multiply(finalUnitPrice);
    }

    @Override
    public String toString() {
        // Shows only the end-of-month units and price, not the invested amount or the rate.
        return "FundResult[" + code + ": units " + finalUnitCount + " x " + finalUnitPrice + "]";
    }
}
