/*
 * Holds the fields shared by model types and attributes. Lombok's @Data generates accessors,
 * equals and hashCode, and the no-argument constructor is also generated. isNew treats a missing
 * id and NEW_ID alike. compareTo orders elements by name.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Common part of the context model (sandbox) types and attributes. An element without an id, or
 * with NEW_ID, is not stored yet. Elements are ordered by name (null first), like data types.
 */
@Data
@NoArgsConstructor
public abstract class AbstractModelElementDto implements Serializable, Comparable<AbstractModelElementDto> {

    private static final long serialVersionUID = 1L;

    /**
     * Id of an element that is being created.
     */
    public static final Integer NEW_ID = -1;

    private Integer id;

    private String name;

    private String description;

    private Date createdDate;

    private Date modifiedDate;

    /**
     * name and description are left for the setters.
     */
    protected AbstractModelElementDto(Integer id, Date createdDate, Date modifiedDate) {
        this.id = id;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    public boolean isNew() {
        // equals compares the value, so an id of -1 read into a different Integer object still
        // counts as new.
        return id == null || NEW_ID.equals(id);
    }

    @Override
    public int compareTo(AbstractModelElementDto other) {
        // StringUtils.compare is null-safe and puts null before any name, so a null name sorts
        // before "A" and two null names compare equal.
        return StringUtils.compare(name, other.getName());
    }
}
