/*
 * Maps one key-value preference row that belongs to exactly one user. This side holds the user
 * foreign key, so the link is saved from here, normally through SystemUserJPA.addPreference.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * One preference (key and value) of a user, e.g. DOMAIN_PROFILE.
 */
@Entity
public class SystemUserPreferenceJPA extends Identifiable {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private SystemUserJPA user;

    @Column(nullable = false, length = L100)
    private String key;

    /**
     * May be null; only the key is required.
     */
    @Column(length = LONG_FIELD_LENGTH)
    private String value;

    public SystemUserJPA getUser() {
        return user;
    }

    public void setUser(SystemUserJPA user) {
        this.user = user;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
