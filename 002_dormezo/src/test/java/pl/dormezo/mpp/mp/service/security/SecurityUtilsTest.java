/*
 * Checks that the stored password form from user management matches what the login encoder
 * verifies, and that generated tokens differ.
 */
package pl.dormezo.mpp.mp.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;

/**
 * A password stored by user management is what the login's MD5 encoder checks against.
 */
public class SecurityUtilsTest {

    @Test
    public void storedPasswordIsWhatLoginEncoderAccepts() {
        Md5PasswordEncoder login = new Md5PasswordEncoder();
        // Non-ASCII letters make both sides agree on how characters become bytes, and the null
        // salt matches a stored form made without one.
        String stored = SecurityUtils.encryptPassword("Zażółć-1");
        assertTrue(login.isPasswordValid(stored, "Zażółć-1", null));
        // Pins the exact stored form for one fixed input.
        assertEquals("21116c86a1014b6bfdd29734201ca434", SecurityUtils.encryptPassword("admin"));
    }

    @Test
    public void tokensAreRandom() {
        assertNotEquals(SecurityUtils.generateToken(), SecurityUtils.generateToken());
    }
}
