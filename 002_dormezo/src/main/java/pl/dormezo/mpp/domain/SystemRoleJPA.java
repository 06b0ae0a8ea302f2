/*
 * Maps a role with a unique code of at most 32 characters and its set of rights. The role writes
 * the role-right link itself, while the user-role link is written from the user side. Equality and
 * hash code rest on the id alone.
 */
package pl.dormezo.mpp.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * A role: a named set of rights given to users. Owns the link table systemrolejpa_systemrightjpa
 * (roles_id, rights_id); the users side owns systemuserjpa_systemrolejpa.
 */
@Entity
public class SystemRoleJPA extends Identifiable {

    @Column(nullable = false, unique = true, length = 32)
    private String code;

    @Column
    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Inverse side: adding a user here writes nothing; use SystemUserJPA.addRole to link them.
     */
    @ManyToMany(mappedBy = "roles")
    private Set<SystemUserJPA> users = new HashSet<>();

    /**
     * Owning side: whatever is in this set when the role is saved is what the link table holds.
     */
    @ManyToMany
    private Set<SystemRightJPA> rights = new HashSet<>();

    /**
     * Codes of the roles, in iteration order (for logging).
     */
    public static List<String> getRolesCodes(Iterable<SystemRoleJPA> roles) {
        // An empty iterable gives an empty list, and null codes are copied as they are.
        List<String> codes = new ArrayList<>();
        for (SystemRoleJPA role : roles) {
            codes.add(role.getCode());
        }
        return codes;
    }

    /**
     * Stamps the creation date when none was given.
     */
    @PrePersist
    public void created() {
        // Keeps a creation date that was already set before the first insert.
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

    public Set<SystemUserJPA> getUsers() {
        return users;
    }

    public void setUsers(Set<SystemUserJPA> users) {
        this.users = users;
    }

    public Set<SystemRightJPA> getRights() {
        return rights;
    }

    public void setRights(Set<SystemRightJPA> rights) {
        this.rights = rights;
    }

    public void addRight(SystemRightJPA right) {
        rights.add(right);
    }

    /**
     * Only the id counts, so a role built from its DTO finds the stored one in a user's role set.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares ids with ==, so two roles with the same id are equal even when their codes or
        // descriptions differ. hashCode returns that same id, so equal roles always hash alike.
        return this == obj || obj instanceof SystemRoleJPA && id == ((SystemRoleJPA) obj).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }
}
