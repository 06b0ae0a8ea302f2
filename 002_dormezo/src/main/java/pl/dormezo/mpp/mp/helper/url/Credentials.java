/*
 * Holds a user name and password taken from a URL. equals and hashCode cover both fields, while
 * toString leaves the password out.
 */
package pl.dormezo.mpp.mp.helper.url;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * User name and password read from the user info part of a URL; the password may be null.
 */
@Getter
@EqualsAndHashCode
public class Credentials {

    private final String username;

    private final String password;

    public Credentials(String username, String password) {
        // Neither value is checked, so a null password is kept as null.
        this.username = username;
        this.password = password;
    }

    @Override
    public String toString() {
        // The password is not printed.
        return "Credentials[username=" + username + "]";
    }
}
