/*
 * Gives a script function a read-only view of one account in one month and a single write path,
 * charge. That method parses the base name and converts the value before appending a Charge to the
 * list the caller supplied. The caller owns that list and reads the charges from it after the
 * function returns. Each call adds one entry, so calling charge twice with the same code records
 * two charges.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.api;

import java.math.BigDecimal;
import java.util.List;

import pl.dormezo.hyperon.mp.simulation.life.invest.charge.Charge;
import pl.dormezo.hyperon.mp.simulation.life.invest.charge.ChargeBase;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;

/**
 * The "life" object a policy value simulation hands to its algorithm function, for one account in
 * one month: the state of the policy, read through the getters, and {@link #charge} to set the
 * charges of the month.
 */
public class RhinoSimulationLife {

    /**
     * One converter shared by all instances; charge uses it to turn whatever type the script
     * passes into a BigDecimal.
     */
    private static final TypeConverter TYPE = new TypeConverter();

    private final String productCode;
    private final String variant;
    private final int insuranceTerm;
    private final int month;
    private final String account;
    private final BigDecimal payment;
    private final BigDecimal capital;
    private final BigDecimal totalPaid;
    /**
     * Shared with the creator and not copied, so every charge added here is visible to the
     * creator.
     */
    private final List<Charge> charges;

    /**
     * @param charges where the charges set by the function go
     */
    public RhinoSimulationLife(String productCode, String variant, int insuranceTerm, int month, String account,
                               BigDecimal payment, BigDecimal capital, BigDecimal totalPaid, List<Charge> charges) {
        this.productCode = productCode;
        this.variant = variant;
        this.insuranceTerm = insuranceTerm;
        this.month = month;
        this.account = account;
        this.payment = payment;
        this.capital = capital;
        this.totalPaid = totalPaid;
        this.charges = charges;
    }

    public String getProductCode() {
        return productCode;
    }

    /**
     * @return the name of the simulation variant
     */
    public String getVariant() {
        return variant;
    }

    /**
     * @return the policy term in months
     */
    public int getInsuranceTerm() {
        return insuranceTerm;
    }

    /**
     * @return the month of the policy, from 0
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return the year of the policy, from 1
     */
    public int getYear() {
        // Integer division: months 0 to 11 give year 1, month 12 gives year 2 and month 25 gives
        // year 3.
        return month / 12 + 1;
    }

    /**
     * @return the name of the suspense account
     */
    public String getAccount() {
        return account;
    }

    /**
     * @return what is paid into the account this month
     */
    public BigDecimal getPayment() {
        return payment;
    }

    /**
     * @return the account's capital at the start of the month
     */
    public BigDecimal getCapital() {
        return capital;
    }

    /**
     * @return what was paid into the account so far, this month included
     */
    public BigDecimal getTotalPaid() {
        return totalPaid;
    }

    /**
     * Sets a charge of this month for this account.
     *
     * @param base  PAYMENT, CAPITAL, AMOUNT or SURRENDER (see {@link ChargeBase})
     * @param value a fraction of the base, or the amount for AMOUNT
     */
    public void charge(String phase, String code, String name, String base, Object value) {
        // ChargeBase.of runs before the Charge is built and throws HyperonRuntimeException for an
        // unknown base, so nothing is added in that case; base names match in any case and with
        // surrounding spaces, so " capital " gives CAPITAL.
        charges.add(new Charge(phase, code, name, ChargeBase.of(base), TYPE.getDecimal(value)));
    }
}
