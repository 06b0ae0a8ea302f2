/*
 * One month's premium figures, fixed at construction, plus an insertion-ordered map of account
 * results filled in afterwards by name. The totals are not stored: they are summed from the
 * accounts on every call.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.result;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The policy at the end of one month (from 0): what was paid in that month and in total, the
 * capital and surrender value of all accounts, and each account's result.
 */
public class MonthlyResult {

    private final int monthNumber;
    private final BigDecimal paidInPremiumAmount;
    private final BigDecimal totalPaidInPremiumAmount;
    /**
     * Keyed by account name; adding another result under the same name replaces the first but
     * keeps its original place in the iteration order.
     */
    private final Map<String, SuspenseAccountResult> accountResults = new LinkedHashMap<>();

    public MonthlyResult(int monthNumber, BigDecimal paidInPremiumAmount, BigDecimal totalPaidInPremiumAmount) {
        this.monthNumber = monthNumber;
        this.paidInPremiumAmount = paidInPremiumAmount;
        this.totalPaidInPremiumAmount = totalPaidInPremiumAmount;
    }

    public int getMonthNumber() {
        return monthNumber;
    }

    public BigDecimal getPaidInPremiumAmount() {
        return paidInPremiumAmount;
    }

    public BigDecimal getTotalPaidInPremiumAmount() {
        return totalPaidInPremiumAmount;
    }

    public void addAccountResult(SuspenseAccountResult result) {
        accountResults.put(result.getName(), result);
    }

    public Collection<SuspenseAccountResult> getSuspenseAccountResults() {
        // A live view of the map's values, not a copy: later adds show up in it.
        return accountResults.values();
    }

    /**
     * @return the result of the account with this name, or null
     */
    public SuspenseAccountResult getAccountResult(String accountName) {
        return accountResults.get(accountName);
    }

    /**
     * Adds up each account's capital, which is itself summed from its funds; with no accounts the
     * total is zero. Example: accounts of 100.00 and 50.5 give 150.50.
     */
    public BigDecimal getTotalCapital() {
        BigDecimal total = BigDecimal.ZERO;
        for (SuspenseAccountResult account : accountResults.values()) {
            total = total.add(account.getCapital());
        }
        return total;
    }

    /**
     * @return the surrender value of all accounts
     */
    public BigDecimal getSurrender() {
        // Adds up the values stored through setSurrenderValue. Each defaults to zero, so an
        // account whose surrender value was never set counts as 0.
        BigDecimal total = BigDecimal.ZERO;
        for (SuspenseAccountResult account : accountResults.values()) {
            total = total.add(account.getSurrenderValue());
        }
        return total;
    }

    @Override
    public String toString() {
        // Calls getTotalCapital, so printing re-sums every fund.
        return "MonthlyResult[" + monthNumber + ": paid " + paidInPremiumAmount + ", capital " + getTotalCapital() + "]";
    }
}
