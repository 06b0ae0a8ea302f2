/*
 * Maps a right with a unique code and a creation timestamp that is filled on the first insert. Its
 * roles set is the inverse side of the role-right link, so the link is written only through
 * SystemRoleJPA.rights.
 */
package pl.dormezo.mpp.domain;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * A right (see SystemRights and the category rights PAR_R_CAT_/PAR_W_CAT_...) granted through
 * roles. The role side owns the link table systemrolejpa_systemrightjpa.
 */
@Entity
public class SystemRightJPA extends Identifiable {

    @Column(nullable = false, unique = true)
    private String code;

    @Column
    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Changes made only here are not saved; to link a right, add it to the role's set, for example
     * with SystemRoleJPA.addRight.
     */
    @ManyToMany(mappedBy = "rights")
    private Set<SystemRoleJPA> roles = new HashSet<>();

    /**
     * Stamps the creation date when none was given.
     */
    @PrePersist
    public void created() {
        // A date set with setCreateDate before the first insert is kept rather than overwritten.
        if (createDate == null) {
            createDate = new Date();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Set<SystemRoleJPA> getRoles() {
        return roles;
    }

    public void setRoles(Set<SystemRoleJPA> roles) {
        this.roles = roles;
    }
}
