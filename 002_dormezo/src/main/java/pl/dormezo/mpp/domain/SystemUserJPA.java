/*
 * Maps a user account with a unique login, its roles and its preferences. The user side writes the
 * user-role link. Preferences are saved and deleted together with the user because of the cascade
 * and orphan removal. Before every insert and update, lastUpdate is replaced by the result of
 * DateUtil.touch applied to its current value.
 */
package pl.dormezo.mpp.domain;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * A user account. lastUpdate is moved on every change, so the users cache can tell that a user
 * (or its roles) changed.
 */
@Entity
public class SystemUserJPA extends Identifiable {

    @Column(nullable = false, unique = true, length = L100)
    private String login;

    @Column(length = L100)
    private String firstName;

    @Column(length = L100)
    private String lastName;

    @Column(length = L200)
    private String email;

    @Column(length = L200)
    private String password;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Enumerated(EnumType.STRING)
    @Column(length = CODE_FIELD_LENGTH)
    private UserStatus status;

    /**
     * Starts at construction time, so onUpdate has a value to pass to DateUtil.touch unless
     * setLastUpdate(null) was called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdate = new Date();

    /**
     * Owning side of the user-role link. Adding a role here does not add the user to that role's
     * users set in memory.
     */
    @ManyToMany
    private Set<SystemRoleJPA> roles = new HashSet<>();

    /**
     * Removing a preference from this set deletes its row on flush. Saving or deleting the user
     * does the same to every preference in the set.
     */
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<SystemUserPreferenceJPA> preferences = new HashSet<>();

    @PrePersist
    @PreUpdate
    public void onUpdate() {
        lastUpdate = DateUtil.touch(lastUpdate);
    }

    public void addRole(SystemRoleJPA role) {
        roles.add(role);
    }

    public void addPreference(SystemUserPreferenceJPA preference) {
        // The back-reference must be set first: the preference owns the user foreign key and its
        // user is not optional, so a preference saved without it is rejected.
        preference.setUser(this);
        preferences.add(preference);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Set<SystemRoleJPA> getRoles() {
        return roles;
    }

    public void setRoles(Set<SystemRoleJPA> roles) {
        this.roles = roles;
    }

    public Set<SystemUserPreferenceJPA> getPreferences() {
        return preferences;
    }

    public void setPreferences(Set<SystemUserPreferenceJPA> preferences) {
        this.preferences = preferences;
    }

    @Override
    public String toString() {
        // Shows only id, login and status, so it never touches the role or preference collections.
        return "SystemUserJPA#" + getId() + "[" + login + ", " + status + "]";
    }
}
