/*
 * Holds a saved session filter written with type SESSION. Jackson rebuilds it through the
 * annotated constructor and leaves sessionFilter null when the member is missing.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import pl.dormezo.mpp.ui.worksession.SessionFilter;

/**
 * A saved work session listing filter.
 */
public final class SessionFilters {

    private final SessionFilter sessionFilter;

    @JsonCreator
    SessionFilters(@JsonProperty("sessionFilter") SessionFilter sessionFilter) {
        this.sessionFilter = sessionFilter;
    }

    public SessionFilter getSessionFilter() {
        return sessionFilter;
    }
}
