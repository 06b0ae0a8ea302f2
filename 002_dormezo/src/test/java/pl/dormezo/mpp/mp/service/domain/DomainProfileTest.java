/*
 * Creates, edits and deletes a domain profile through its service, checking that the profile's
 * access rights exist only while the profile does.
 */
package pl.dormezo.mpp.mp.service.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;

/**
 * Domain profiles as the profile screens keep them: created with their access rights, edited in
 * place, deleted with their rights.
 */
public class DomainProfileTest extends BackendTest {

    @Autowired
    private DomainProfileService profiles;
    @Autowired
    private SystemRightService rights;

    @Test
    public void profileIsCreatedEditedAndDeletedWithItsRights() {
        // A null second argument saves a new profile, which also creates its rights.
        profiles.save(new DomainProfileDto("HOME", "Home products", null), null);
        assertTrue(rights.isRightsForProfile("HOME"));

        // Passing the existing code as the second argument edits the profile in place.
        profiles.save(new DomainProfileDto("HOME", "Home and garden", null), "HOME");
        assertEquals("Home and garden", profiles.findByCode("HOME").getDescription());

        // The profile has no elements, so it is deleted, rights included.
        profiles.deleteIfUnused("HOME");
        assertNull(profiles.findByCode("HOME"));
        assertFalse(rights.isRightsForProfile("HOME"));
    }
}
