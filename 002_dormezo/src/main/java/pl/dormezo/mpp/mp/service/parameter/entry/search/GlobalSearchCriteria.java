/*
 * Immutable holder for a global search: a search value, optionally narrowed by a parameter name
 * and a work session id, with only getters and no behaviour.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.search;

public class GlobalSearchCriteria {
    private String searchValue;
    private String parameterName;
    private Integer workSessionId;

    /**
     * Fields that the shorter constructors leave unset stay null, so the matching getters then
     * return null.
     */
    public GlobalSearchCriteria(String searchValue) {
        this.searchValue = searchValue;
    }

    public GlobalSearchCriteria(String searchValue, String parameterName) {
        this.searchValue = searchValue;
        this.parameterName = parameterName;
    }

    public GlobalSearchCriteria(String searchValue, String parameterName, Integer workSessionId) {
        this.searchValue = searchValue;
        this.parameterName = parameterName;
        this.workSessionId = workSessionId;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public String getParameterName() {
        return parameterName;
    }

    public Integer getWorkSessionId() {
        return workSessionId;
    }
}
