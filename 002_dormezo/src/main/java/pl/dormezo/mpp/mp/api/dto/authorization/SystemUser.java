/*
 * Represents one user account. Lombok supplies the bean accessors, roles and preferences are
 * mutable sets grown by the add methods, and identity rests on the numeric id alone.
 * nothingChanged compares the account data field by field, separately from equals, which looks
 * only at the id.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.UserStatus;

/**
 * A user account with its roles and preferences. Users are identified by id, like roles.
 */
@Getter
@Setter
public class SystemUser {

    private int id;

    /**
     * Validated as non-null and 1 to 100 characters, with messages resolved from the given keys.
     */
    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = 100, message = "{common.incorrectName}")
    private String login;

    private String firstName;

    private String lastName;

    private String email;

    /**
     * The stored (hashed) password; a new user's is empty, not null, as the editor's password
     * field compares it.
     */
    private String password = "";

    private Date createDate;

    private UserStatus status;

    /**
     * nothingChanged compares these with Set.equals, so the roles' own equality decides whether a
     * role change is seen.
     */
    private Set<SystemRole> roles = new HashSet<>();

    private Set<SystemUserPreference> preferences = new HashSet<>();

    public void addRole(SystemRole role) {
        roles.add(role);
    }

    public void addPreference(SystemUserPreference preference) {
        preferences.add(preference);
    }

    /**
     * An id of 0 marks a user that has not been stored yet.
     */
    public boolean isNewObject() {
        return id == 0;
    }

    /**
     * Tells whether the other user carries the same account data: login, names, e-mail, password,
     * status and roles. Ids, dates and preferences are not compared.
     */
    public boolean nothingChanged(SystemUser other) {
        // A null other throws here. Fields that are null on both sides count as equal through
        // Objects.equals.
        return Objects.equals(login, other.login)
                && Objects.equals(firstName, other.firstName)
                && Objects.equals(lastName, other.lastName)
                && Objects.equals(email, other.email)
                && Objects.equals(password, other.password)
                && status == other.status
                && Objects.equals(roles, other.roles);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only the id counts, so two unsaved users, both with id 0, are equal and a hash set keeps
        // just one of them.
        return id == ((SystemUser) o).id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the id.
        return id;
    }

    @Override
    public String toString() {
        return "SystemUser#" + id + "[" + login + ", " + status + "]";
    }
}
