/*
 * Holds the settings of a filter over many parameters as a plain mutable bean, with no logic of
 * its own. It keeps a parameter name, paired sets of included and excluded strings for levels,
 * categories, reg versions and operators, a set of included codes, a map from code to a list of
 * integers, an optional date range, a function body and a type. Each getter returns the stored
 * object itself, so callers can change a set or the map in place. Each setter swaps the reference.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Any field can be read or set in any order. Nothing here checks the fields against each other,
 * for example that dateFrom is not after dateTo, or that a value sits in both an included and an
 * excluded set.
 */
public class ManyParamFunFilter {
    private String parameterName;
    /**
     * The collection fields start as empty containers rather than null, so callers can add to them
     * right after construction. They become null only if a setter is given null.
     */
    private Set<String> includedLevels = new HashSet<>();
    private Set<String> excludedLevels = new HashSet<>();
    private Set<String> includedCategories = new HashSet<>();
    private Set<String> excludedCategories = new HashSet<>();
    private Set<String> includedRegVersions = new HashSet<>();
    private Set<String> excludedRegVersions = new HashSet<>();
    private Set<String> includedOperators = new HashSet<>();
    private Set<String> excludedOperators = new HashSet<>();
    private Set<String> includedCodes = new HashSet<>();
    /**
     * Each key maps to a list of integers. The list is stored as given, with no copying or
     * de-duplication.
     */
    private Map<String, List<Integer>> codeAndSession = new HashMap<>();
    /**
     * Both dates stay null until set, so readers must treat null as "no bound".
     */
    private LocalDate dateFrom;
    private LocalDate dateTo;
    private String functionBody;
    private String type;

    /**
     * @param name name of parameter
     */
    public ManyParamFunFilter(String name) {
        this.parameterName = name;
    }

    /**
     * The no-argument constructor leaves parameterName null until setParameterName is called.
     */
    public ManyParamFunFilter() {
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public Set<String> getIncludedLevels() {
        return includedLevels;
    }

    /**
     * This setter and the other collection setters keep the caller's set object rather than
     * copying it. Later changes made through either reference are seen by both.
     */
    public void setIncludedLevels(Set<String> includedLevels) {
        this.includedLevels = includedLevels;
    }

    public Set<String> getExcludedLevels() {
        return excludedLevels;
    }

    public void setExcludedLevels(Set<String> excludedLevels) {
        this.excludedLevels = excludedLevels;
    }

    public Set<String> getIncludedCategories() {
        return includedCategories;
    }

    public void setIncludedCategories(Set<String> includedCategories) {
        this.includedCategories = includedCategories;
    }

    public Set<String> getExcludedCategories() {
        return excludedCategories;
    }

    public void setExcludedCategories(Set<String> excludedCategories) {
        this.excludedCategories = excludedCategories;
    }

    public Set<String> getIncludedRegVersions() {
        return includedRegVersions;
    }

    public void setIncludedRegVersions(Set<String> includedRegVersions) {
        this.includedRegVersions = includedRegVersions;
    }

    public Set<String> getExcludedRegVersions() {
        return excludedRegVersions;
    }

    public void setExcludedRegVersions(Set<String> excludedRegVersions) {
        this.excludedRegVersions = excludedRegVersions;
    }

    public Set<String> getIncludedOperators() {
        return includedOperators;
    }

    public void setIncludedOperators(Set<String> includedOperators) {
        this.includedOperators = includedOperators;
    }

    public Set<String> getExcludedOperators() {
        return excludedOperators;
    }

    public void setExcludedOperators(Set<String> excludedOperators) {
        this.excludedOperators = excludedOperators;
    }

    public Set<String> getIncludedCodes() {
        return includedCodes;
    }

    public void setIncludedCodes(Set<String> includedCodes) {
        this.includedCodes = includedCodes;
    }

    public Map<String, List<Integer>> getCodeAndSession() {
        return codeAndSession;
    }

    public void setCodeAndSession(Map<String, List<Integer>> codeAndSession) {
        this.codeAndSession = codeAndSession;
    }

    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    public void setDateTo(LocalDate dateTo) {
        this.dateTo = dateTo;
    }

    public String getFunctionBody() {
        return functionBody;
    }

    public void setFunctionBody(String functionBody) {
        this.functionBody = functionBody;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
