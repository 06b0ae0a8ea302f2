/*
 * JPA entity recording one login attempt: when it happened, which user it concerned, and its
 * outcome as a Type value.
 */
package pl.dormezo.mpp.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import pl.dormezo.mpp.domain.mp.Identifiable;

@Entity
public class LoginEvent extends Identifiable {

    /**
     * Stored in column eventDate instead of a column named after the field.
     */
    @Column(name = "eventDate")
    private Date date;

    /**
     * Many events can point to the same user.
     */
    @ManyToOne
    private SystemUserJPA user;
    private Type result;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public SystemUserJPA getUser() {
        return user;
    }

    public void setUser(SystemUserJPA user) {
        this.user = user;
    }

    public Type getResult() {
        return result;
    }

    public void setResult(Type result) {
        this.result = result;
    }

    public enum Type {
        SUCCESS,
        BAD_CREDENTIALS,
        UNAUTHORIZED_ACCESS,
        ACCOUNT_INACTIVE;
    }
}
