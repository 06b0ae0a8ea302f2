/*
 * Stand-in for the DateRangeField add-on, which no registry here serves: own code written from the
 * calls the UI makes. A range of dates; a null begin or end leaves that side open.
 */
package com.vaadin.addon.daterangefield;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

public final class DateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LocalDate beginDate;
    private final LocalDate endDate;

    private DateRange(LocalDate beginDate, LocalDate endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public static DateRange between(LocalDate beginDate, LocalDate endDate) {
        return new DateRange(beginDate, endDate);
    }

    public LocalDate getBeginDate() {
        return beginDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DateRange)) {
            return false;
        }
        DateRange range = (DateRange) other;
        return Objects.equals(beginDate, range.beginDate) && Objects.equals(endDate, range.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(beginDate, endDate);
    }

    @Override
    public String toString() {
        return (beginDate == null ? "" : beginDate.toString()) + " - " + (endDate == null ? "" : endDate.toString());
    }
}
