/*
 * Holds the mutable inputs of one policy value simulation as a plain bean. Most properties have
 * both a setter and a with-method that writes the same field and returns this, so a caller can
 * chain the whole setup in one expression; whichever form is called last wins. The collections
 * start empty and capital control starts at NO_CONTROL, so they are never null unless a setter
 * passes null. Nothing here checks values: null codes, a zero or negative term, and both algorithm
 * names set at once are all stored as given.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.params;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inputs of a policy value simulation: the product and scenario, the policy term in months,
 * the algorithm that gives the charges (a parameter or a function), the funds parameter that gives
 * the funds' rates of return, the values of other context paths the algorithm reads, what to do
 * with charges above the capital, and the suspense accounts with their funds and payments.
 */
public class PolicyValueSimulationParameters {

    private String productCode;
    private SimulationVariant simulationVariant;
    /**
     * A primitive int, so a term that was never set reads as 0, not null.
     */
    private int insuranceTermInMonths;
    private BigDecimal sumAssured;
    /**
     * Boxed, so null means no age was given, unlike the term above.
     */
    private Integer insuredAgeAtEntry;
    /**
     * This name and the function name below are stored independently; nothing here requires
     * exactly one of them to be set.
     */
    private String algorithmParameterName;
    private String algorithmFunctionName;
    private String fundsParams;
    /**
     * LinkedHashMap keeps the paths in the order they were put. The setter and with-method below
     * store the caller's map itself, so later changes made through either reference are seen by
     * both.
     */
    private Map<String, String> contextElements = new LinkedHashMap<>();
    /**
     * Defaults to NO_CONTROL so a caller that never sets it still gets a value.
     */
    private CapitalControl capitalControl = CapitalControl.NO_CONTROL;
    /**
     * Starts empty so withSuspenseAcountDefinition can append without a null check; that append
     * needs a non-null list if setSuspenseAccountDefinitions replaced it.
     */
    private List<SuspenseAccountDefinition> suspenseAccountDefinitions = new ArrayList<>();

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /**
     * Same effect as setProductCode, but returns this so calls can be chained; the other
     * with-methods follow the same pattern.
     */
    public PolicyValueSimulationParameters withProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    public SimulationVariant getSimulationVariant() {
        return simulationVariant;
    }

    public void setSimulationVariant(SimulationVariant simulationVariant) {
        this.simulationVariant = simulationVariant;
    }

    public PolicyValueSimulationParameters withSimulationVariant(SimulationVariant simulationVariant) {
        this.simulationVariant = simulationVariant;
        return this;
    }

    public int getInsuranceTermInMonths() {
        return insuranceTermInMonths;
    }

    public void setInsuranceTermInMonths(int insuranceTermInMonths) {
        this.insuranceTermInMonths = insuranceTermInMonths;
    }

    public PolicyValueSimulationParameters withInsuranceTermInMonths(int insuranceTermInMonths) {
        this.insuranceTermInMonths = insuranceTermInMonths;
        return this;
    }

    public BigDecimal getSumAssured() {
        return sumAssured;
    }

    public void setSumAssured(BigDecimal sumAssured) {
        this.sumAssured = sumAssured;
    }

    public Integer getInsuredAgeAtEntry() {
        return insuredAgeAtEntry;
    }

    public void setInsuredAgeAtEntry(Integer insuredAgeAtEntry) {
        this.insuredAgeAtEntry = insuredAgeAtEntry;
    }

    public String getAlgorithmParameterName() {
        return algorithmParameterName;
    }

    public void setAlgorithmParameterName(String algorithmParameterName) {
        this.algorithmParameterName = algorithmParameterName;
    }

    public PolicyValueSimulationParameters withAlgorithmParameterName(String algorithmParameterName) {
        this.algorithmParameterName = algorithmParameterName;
        return this;
    }

    public String getAlgorithmFunctionName() {
        return algorithmFunctionName;
    }

    public void setAlgorithmFunctionName(String algorithmFunctionName) {
        this.algorithmFunctionName = algorithmFunctionName;
    }

    public PolicyValueSimulationParameters withAlgorithmFunctionName(String algorithmFunctionName) {
        this.algorithmFunctionName = algorithmFunctionName;
        return this;
    }

    /**
     * @return the code of the funds parameter
     */
    public String getFundsParams() {
        return fundsParams;
    }

    public void setFundsParams(String fundsParams) {
        this.fundsParams = fundsParams;
    }

    /**
     * Writes the same field as setFundsParams and returns this for chaining.
     */
    public PolicyValueSimulationParameters withFundsParameterName(String fundsParams) {
        this.fundsParams = fundsParams;
        return this;
    }

    /**
     * @return context path to value, for the paths the algorithm reads besides the simulation's own
     */
    public Map<String, String> getContextElements() {
        return contextElements;
    }

    public void setContextElements(Map<String, String> contextElements) {
        this.contextElements = contextElements;
    }

    /**
     * Keeps the given map itself, not a copy.
     */
    public PolicyValueSimulationParameters withContextElements(Map<String, String> contextElements) {
        this.contextElements = contextElements;
        return this;
    }

    public CapitalControl getCapitalControl() {
        return capitalControl;
    }

    public void setCapitalControl(CapitalControl capitalControl) {
        this.capitalControl = capitalControl;
    }

    public PolicyValueSimulationParameters withCapitalControl(CapitalControl capitalControl) {
        this.capitalControl = capitalControl;
        return this;
    }

    public List<SuspenseAccountDefinition> getSuspenseAccountDefinitions() {
        return suspenseAccountDefinitions;
    }

    public void setSuspenseAccountDefinitions(List<SuspenseAccountDefinition> suspenseAccountDefinitions) {
        this.suspenseAccountDefinitions = suspenseAccountDefinitions;
    }

    /**
     * Adds the account to the list.
     */
    public PolicyValueSimulationParameters withSuspenseAcountDefinition(SuspenseAccountDefinition definition) {
        // Appends to whatever list is held at the time, including one passed in through
        // setSuspenseAccountDefinitions, so that caller's list grows too. An equal definition
        // added twice is kept twice, not merged.
        suspenseAccountDefinitions.add(definition);
        return this;
    }
}
