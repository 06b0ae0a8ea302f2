/*
 * Maps a saved filter with a required name, a description, the filter text stored as a large
 * object, a global flag and an optional owning user.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import pl.dormezo.mpp.domain.SystemUserJPA;

/**
 * A saved filter of the parameter list ("pin"), owned by a user and optionally shared with all
 * users (global).
 */
@Entity
public class ParameterFilter extends Identifiable {

    /**
     * Column size of the text (a CLOB).
     */
    private static final int LOB_LENGTH = 16 * 1024 * 1024;

    @Column(nullable = false, length = NAME_FIELD_LENGTH)
    private String name;

    @Column(length = LONG_FIELD_LENGTH)
    private String description;

    /**
     * Declared at 16,777,216 characters; this class neither reads nor checks the content.
     */
    @Lob
    @Column(length = LOB_LENGTH)
    private String filter;

    /**
     * Primitive and non-null, so a new filter is not global until setGlobal(true) is called.
     */
    @Column(nullable = false)
    private boolean global;

    /**
     * Lazy and optional by default, so a filter may have no owner, and reading the owner may
     * trigger a load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemUserJPA owner;

    public ParameterFilter() {
    }

    public ParameterFilter(String name, String description) {
        // Leaves filter and owner null and global false.
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public SystemUserJPA getOwner() {
        return owner;
    }

    public void setOwner(SystemUserJPA owner) {
        this.owner = owner;
    }
}
