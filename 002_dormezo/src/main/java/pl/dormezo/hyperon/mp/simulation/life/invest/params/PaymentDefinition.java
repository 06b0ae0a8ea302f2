/*
 * Describes a payment as a source and an amount plus a rule for the months it falls in, in two
 * forms: regular, by frequency, or irregular, in a single month. A simulation can ask any payment
 * isDue for each month, and getFrequencyName for reporting, without knowing which form it has.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.params;

import java.math.BigDecimal;

/**
 * A payment into a suspense account: its source (e.g. PREMIUM, AVC, PS), its amount, and when it is
 * paid, regularly ({@link RegularPaymentDefinition}) or once in a given month
 * ({@link IrregularPaymentDefinition}).
 */
public abstract class PaymentDefinition {

    private String paymentSource;
    private BigDecimal amount;

    public String getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(String paymentSource) {
        this.paymentSource = paymentSource;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * @param month month of the policy, from 0
     * @return whether the payment is made in the month
     */
    public abstract boolean isDue(int month);

    /**
     * @return the frequency name of a regular payment, the month number of an irregular one
     */
    public abstract String getFrequencyName();

    /**
     * Paid with a frequency, from month 0.
     */
    public static class RegularPaymentDefinition extends PaymentDefinition {

        /**
         * Null until set when the no-argument constructor is used, and such a payment is never
         * due.
         */
        private Frequency frequency;

        public RegularPaymentDefinition() {
        }

        public RegularPaymentDefinition(Frequency frequency) {
            this.frequency = frequency;
        }

        public Frequency getFrequency() {
            return frequency;
        }

        public void setFrequency(Frequency frequency) {
            this.frequency = frequency;
        }

        @Override
        public boolean isDue(int month) {
            // A null frequency gives false instead of a NullPointerException, and getFrequencyName
            // then gives null.
            return frequency != null && frequency.isDue(month);
        }

        @Override
        public String getFrequencyName() {
            return frequency == null ? null : frequency.name();
        }
    }

    /**
     * Paid once, in the given month.
     */
    public static class IrregularPaymentDefinition extends PaymentDefinition {

        /**
         * An Integer, so an unset month stays null and the payment is then never due.
         */
        private Integer monthNumber;

        public IrregularPaymentDefinition() {
        }

        public IrregularPaymentDefinition(Integer monthNumber) {
            this.monthNumber = monthNumber;
        }

        public Integer getMonthNumber() {
            return monthNumber;
        }

        public void setMonthNumber(Integer monthNumber) {
            this.monthNumber = monthNumber;
        }

        @Override
        public boolean isDue(int month) {
            // After the null check, == unboxes the Integer and compares values, so month 500
            // matches even outside the Integer cache.
            return monthNumber != null && monthNumber == month;
        }

        @Override
        public String getFrequencyName() {
            // Gives the month as text, for example "5", where the regular form gives a name such
            // as "XP_12".
            return monthNumber == null ? null : monthNumber.toString();
        }
    }
}
