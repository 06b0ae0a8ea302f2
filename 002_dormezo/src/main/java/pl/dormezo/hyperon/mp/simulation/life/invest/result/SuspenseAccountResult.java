/*
 * Collects one account's month. Fund results are keyed by code, charges are kept both as a list
 * and as running sums per phase, and the surrender value is set from outside. Capital is summed
 * from the funds on every call, while the surrender value is only what was last set.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.mp.simulation.life.invest.charge.CollectedCharge;

/**
 * The state of one suspense account at the end of a month: its funds, the charges collected in the
 * month (also summed by phase), its capital and its surrender value.
 */
public class SuspenseAccountResult {

    private final String name;
    /**
     * Keyed by fund code in insertion order; a repeated code replaces the earlier result.
     */
    private final Map<String, FundResult> fundResults = new LinkedHashMap<>();
    private final List<CollectedCharge> collectedCharges = new ArrayList<>();
    /**
     * Updated only in addCollectedCharge, so it matches the list as long as charges are added
     * through that method and not straight into the list returned by getCollectedCharges.
     */
    private final Map<String, BigDecimal> chargedAmountPerPhase = new LinkedHashMap<>();
    /**
     * Starts at zero, so an account whose value is never set adds nothing to
     * MonthlyResult.getSurrender.
     */
    private BigDecimal surrenderValue = BigDecimal.ZERO;

    public SuspenseAccountResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addFundResult(FundResult fundResult) {
        fundResults.put(fundResult.getCode(), fundResult);
    }

    public Collection<FundResult> getFundResults() {
        return fundResults.values();
    }

    /**
     * @return the result of the fund with this code, or null
     */
    public FundResult getFundResult(String code) {
        return fundResults.get(code);
    }

    public void addCollectedCharge(CollectedCharge charge) {
        collectedCharges.add(charge);
        // merge starts a phase at its first charge's amount and adds each later one, keeping
        // phases in first-seen order. Example: charges of 2.00 and 3.50 in one phase give 5.50.
        chargedAmountPerPhase.merge(charge.getPhase(), charge.getChargedAmount(), BigDecimal::add);
    }

    public List<CollectedCharge> getCollectedCharges() {
        return collectedCharges;
    }

    /**
     * @return phase to the amount collected in it this month; phases without a charge are absent
     */
    public Map<String, BigDecimal> getChargedAmountPerPhase() {
        return chargedAmountPerPhase;
    }

    /**
     * @return the sum of the funds' capital
     */
    public BigDecimal getCapital() {
        // With no funds the capital is zero.
        BigDecimal capital = BigDecimal.ZERO;
        for (FundResult fund : fundResults.values()) {
            capital = capital.add(fund.getFinalCapital());
        }
        return capital;
    }

    public BigDecimal getSurrenderValue() {
        return surrenderValue;
    }

    public void setSurrenderValue(BigDecimal surrenderValue) {
        this.surrenderValue = surrenderValue;
    }
}
