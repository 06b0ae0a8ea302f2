/*
 * Groups one account's name with its fund and payment lists as a mutable bean. Both lists start
 * empty, and the setters and with-methods store the given list itself rather than copying it.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.params;

import java.util.ArrayList;
import java.util.List;

/**
 * A suspense account of the policy: its name, the funds its payments are invested in (with their
 * split) and the payments made into it.
 */
public class SuspenseAccountDefinition {

    /**
     * Nothing here checks that the name is set or unique; it is the only value toString shows.
     */
    private String name;
    private List<FundDefinition> fundDefinitions = new ArrayList<>();
    private List<PaymentDefinition> paymentDefinitions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FundDefinition> getFundDefinitions() {
        return fundDefinitions;
    }

    public void setFundDefinitions(List<FundDefinition> fundDefinitions) {
        this.fundDefinitions = fundDefinitions;
    }

    /**
     * Replaces the whole list instead of adding to it, unlike withSuspenseAcountDefinition on the
     * parameters, which appends.
     */
    public SuspenseAccountDefinition withFundDefinitions(List<FundDefinition> fundDefinitions) {
        this.fundDefinitions = fundDefinitions;
        return this;
    }

    public List<PaymentDefinition> getPaymentDefinitions() {
        return paymentDefinitions;
    }

    public void setPaymentDefinitions(List<PaymentDefinition> paymentDefinitions) {
        this.paymentDefinitions = paymentDefinitions;
    }

    public SuspenseAccountDefinition withPaymentDefinitions(List<PaymentDefinition> paymentDefinitions) {
        this.paymentDefinitions = paymentDefinitions;
        return this;
    }

    @Override
    public String toString() {
        // Only the name is printed, so two accounts with the same name look alike in logs.
        return "SuspenseAccountDefinition[" + name + "]";
    }
}
