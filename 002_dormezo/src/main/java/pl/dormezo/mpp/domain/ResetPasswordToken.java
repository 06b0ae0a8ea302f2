/*
 * Stores a reset token and its status against a user's e-mail address. Because the email column is
 * unique and non-null, a second row for the same address fails when inserted, so an existing row
 * has to be updated instead.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * A password reset token sent to the e-mail address of a user. One token is kept per address.
 */
@Entity
public class ResetPasswordToken extends Identifiable {

    @Column(nullable = false, unique = true)
    private String email;

    @Column(length = L100)
    private String token;

    /**
     * Saved as the constant's name, so renaming a ResetPasswordStatus constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = CODE_FIELD_LENGTH)
    private ResetPasswordStatus status;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ResetPasswordStatus getStatus() {
        return status;
    }

    public void setStatus(ResetPasswordStatus status) {
        this.status = status;
    }
}
