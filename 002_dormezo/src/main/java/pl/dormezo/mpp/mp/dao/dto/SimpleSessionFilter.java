/*
 * Holds filter criteria for session element queries. The element type is fixed at construction. An
 * optional date range and user lists to include or exclude are set through chained with* methods,
 * each of which changes and returns this instance. The has* methods treat a null list and an empty
 * list alike as no filter. toString, however, prints a list whenever it is non-null, even an empty
 * one.
 */
package pl.dormezo.mpp.mp.dao.dto;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.utils.DateUtil;

public class SimpleSessionFilter {
    /**
     * This is the only field that cannot be changed after construction; every other criterion is
     * optional and may stay null.
     */
    private final MpElementType type;
    private Date dateFrom;
    private Date dateTo;
    private List<String> plusUsers;
    private List<String> minusUsers;

    public SimpleSessionFilter(MpElementType type) {
        this.type = type;
    }

    public SimpleSessionFilter withDateFrom(Date date) {
        this.dateFrom = date;
        return this;
    }

    public SimpleSessionFilter withDateTo(Date date) {
        this.dateTo = date;
        return this;
    }

    /**
     * Keeps the given list reference without copying it, so later changes the caller makes to the
     * list show through this filter.
     */
    public SimpleSessionFilter withPlusUsers(List<String> users) {
        this.plusUsers = users;
        return this;
    }

    public SimpleSessionFilter withMinusUsers(List<String> users) {
        this.minusUsers = users;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public List<String> getMinusUsers() {
        return minusUsers;
    }

    public List<String> getPlusUsers() {
        return plusUsers;
    }

    /**
     * Callers should check this before using getPlusUsers, which can return null or an empty list.
     */
    public boolean hasPlusUsers() {
        return plusUsers != null && !plusUsers.isEmpty();
    }

    public boolean hasMinusUsers() {
        return minusUsers != null && !minusUsers.isEmpty();
    }

    public MpElementType getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SessionFilter[");
        sb.append("type=").append(type);
        sb.append(", d1=").append(DateUtil.printTime(dateFrom));
        sb.append(", d2=").append(DateUtil.printTime(dateTo));
        // The checks here test only for null, so an empty list is still printed, even though
        // hasPlusUsers or hasMinusUsers returns false for it.
        if (plusUsers != null)
            sb.append(", with users: ").append(plusUsers);
        if (minusUsers != null)
            sb.append(", without users: ").append(minusUsers);
        sb.append(']');
        return sb.toString();
    }
}
