/*
 * Holds a fund's setup as bean properties and, apart from them, a per-run log of yearly return
 * rates keyed by month. recordYearRateReturn adds an entry only when the rate changes. The two
 * getters expose the log by month text for reporting, and clearRateChanges empties it between
 * runs, since nothing else here resets it.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.params;

import java.math.BigDecimal;
import java.util.TreeMap;

/**
 * A fund a suspense account invests in: its code and name (from the funds parameter), its type and
 * the part of each payment it gets (split, a fraction: 0.25 for 25%). A simulation run records here
 * the months in which the fund's yearly rate of return changed, with the new rate.
 */
public class FundDefinition {

    private String code;
    private String type;
    private BigDecimal split;
    private String name;

    /**
     * Final and transient, so it is not part of the serialized definition; the TreeMap keeps
     * months sorted, so lastEntry is the highest month recorded.
     */
    private final transient TreeMap<Integer, BigDecimal> rateChanges = new TreeMap<>();

    public FundDefinition() {
    }

    public FundDefinition(String code, String type, BigDecimal split, String name) {
        this.code = code;
        this.type = type;
        this.split = split;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getSplit() {
        return split;
    }

    public void setSplit(BigDecimal split) {
        this.split = split;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the months (as text, in order) from which a new rate applied, as of the last run
     */
    public String[] getMonthsWhenRateChange() {
        // Month keys come out in ascending numeric order, because they are sorted as Integers
        // before being turned into text.
        return rateChanges.keySet().stream().map(String::valueOf).toArray(String[]::new);
    }

    /**
     * @param month one of {@link #getMonthsWhenRateChange()}
     * @return the yearly rate of return that applied from the month, or null for another month
     */
    public BigDecimal getYearRateReturnFromMonth(String month) {
        // Integer.valueOf throws NumberFormatException for text that is not a whole number, so
        // pass the month strings exactly as getMonthsWhenRateChange returns them.
        return rateChanges.get(Integer.valueOf(month));
    }

    /**
     * Records the rate of the month when it differs from the rate recorded last.
     */
    public void recordYearRateReturn(int month, BigDecimal rate) {
        // Compares with the entry of the highest month, so months must be recorded in increasing
        // order; compareTo ignores scale, so 0.05 after 0.050 is no change. Example: 0.05 in
        // months 0 and 1, then 0.04 in month 2, records months 0 and 2.
        BigDecimal last = rateChanges.isEmpty() ? null : rateChanges.lastEntry().getValue();
        if (last == null || last.compareTo(rate) != 0) {
            rateChanges.put(month, rate);
        }
    }

    public void clearRateChanges() {
        rateChanges.clear();
    }
}
