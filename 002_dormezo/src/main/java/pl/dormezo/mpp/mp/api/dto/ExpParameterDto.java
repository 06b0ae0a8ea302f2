/*
 * Holds one parameter definition as JSON-mapped data: identity and text fields, lists of
 * ExpInputLevelDto and ExpOutputLevelDto levels, categories, and flags for nullability, caching
 * and distinctness. It also carries master/slave linkage, external query and data source settings,
 * and auto-refresh settings. Every field goes through a plain accessor, so no setter checks one
 * field against another; for example, masterName is accepted whether or not slave is set.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Unknown properties are dropped on read, so input with extra fields still maps onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpParameterDto {
    //~ Instance fields ==================================================================================
    private String code;
    private String label;
    private String description;
    /**
     * Stays null when the JSON has no inputLevels; the setter stores the caller's list as given.
     */
    private List<ExpInputLevelDto> inputLevels;
    private List<ExpOutputLevelDto> outputLevels;
    /**
     * Categories are free strings, kept in the order and with the repeats they arrive with.
     */
    private List<String> categories;
    private boolean nullable;
    /**
     * Starts as true, so when the JSON omits cacheable the setter is never called and the
     * parameter stays cacheable; every other boolean here starts as false.
     */
    private boolean cacheable = true;
    private String sort;
    private String region;

    /**
     * NON_DEFAULT leaves these booleans out of written JSON while they are false. A typical
     * parameter therefore serializes without slave, distinct, externalSource or autoRefresh keys.
     * Reading it back still yields false, because that is the field default.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean slave;
    /**
     * NON_NULL leaves the key out of written JSON whenever the value is null; an empty string is
     * still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String masterName;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean distinct;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean externalSource;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalInMemQuery;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalNonMemQuery;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalDataSource;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean autoRefresh;

    /**
     * The period is kept as a raw string; nothing here parses it or requires autoRefresh to be
     * true.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String autoRefreshPeriod;

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public List<ExpInputLevelDto> getInputLevels() {
        return inputLevels;
    }

    public List<ExpOutputLevelDto> getOutputLevels() {
        return outputLevels;
    }

    public List<String> getCategories() {
        return categories;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public String getSort() {
        return sort;
    }

    public String getRegion() {
        return region;
    }

    public boolean isSlave() {
        return slave;
    }

    public String getMasterName() {
        return masterName;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isExternalSource() {
        return externalSource;
    }

    public String getExternalInMemQuery() {
        return externalInMemQuery;
    }

    public String getExternalNonMemQuery() {
        return externalNonMemQuery;
    }

    public String getExternalDataSource() {
        return externalDataSource;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public String getAutoRefreshPeriod() {
        return autoRefreshPeriod;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInputLevels(List<ExpInputLevelDto> inputLevels) {
        this.inputLevels = inputLevels;
    }

    public void setOutputLevels(List<ExpOutputLevelDto> outputLevels) {
        this.outputLevels = outputLevels;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSlave(boolean slave) {
        this.slave = slave;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setExternalSource(boolean externalSource) {
        this.externalSource = externalSource;
    }

    public void setExternalInMemQuery(String externalInMemQuery) {
        this.externalInMemQuery = externalInMemQuery;
    }

    public void setExternalNonMemQuery(String externalNonMemQuery) {
        this.externalNonMemQuery = externalNonMemQuery;
    }

    public void setExternalDataSource(String externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setAutoRefreshPeriod(String autoRefreshPeriod) {
        this.autoRefreshPeriod = autoRefreshPeriod;
    }
}
