/*
 * Wires LicenseManagerImpl with a recording repository proxy, a real ActiveLicenseHolder, an event
 * bus and a LicenseWatcher that shares the same repository and holder. It then calls save with two
 * keys that must both be refused. The proxy logs every repository method name and returns null.
 * The final checks show that neither refused key reached storage or became the active licence.
 */
package pl.dormezo.mpp.ui.mp.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import pl.dormezo.hyperon.runtime.license.VerificationException;
import pl.dormezo.mpp.domain.license.MalformedLicenseException;
import pl.dormezo.mpp.mp.dao.license.LicenseRepository;
import pl.dormezo.mpp.mp.manager.ActiveLicenseHolder;
import pl.dormezo.mpp.mp.watcher.LicenseWatcher;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;

/**
 * Adding a licence from the licence screen: a key that cannot be read and a key whose signature is
 * not verified are both refused, and nothing is stored or made active.
 */
public class LicenseManagerImplTest {

    /**
     * Well-formed licence XML whose signature element does not verify against its details, so
     * reading the key succeeds and verification fails.
     */
    private static final String LICENSE = "<license><signature>AQIDBA==</signature><licenseDetails>"
            + "<validFrom>2026-01-01</validFrom><validTo>2099-12-31</validTo><licenseNumber>L-1</licenseNumber>"
            + "<licensee>Tester</licensee><permittedCpuCores>4</permittedCpuCores></licenseDetails></license>";

    private final List<String> repositoryCalls = new ArrayList<>();

    @Test
    public void unreadableAndUnverifiedKeysAreRefusedAndNothingIsStored() {
        // Records every repository call, reads as well as writes, so the final check also rules
        // out lookups.
        LicenseRepository repository = (LicenseRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LicenseRepository.class}, (proxy, method, args) -> {
                    repositoryCalls.add(method.getName());
                    return null;
                });
        ActiveLicenseHolder active = new ActiveLicenseHolder();
        LicenseManagerImpl manager = new LicenseManagerImpl(repository, active, new EventBusGlobal(),
                new LicenseWatcher(repository, active));

        try {
            // Plain text rather than Base64-encoded licence XML, so reading fails with
            // MalformedLicenseException before any verification.
            manager.save("not a licence key");
            fail("an unreadable key was accepted");
        } catch (MalformedLicenseException expected) {
            // refused
        }
        try {
            // Encoded the way a key is expected: the UTF-8 bytes of the XML, then Base64.
            manager.save(Base64.getEncoder().encodeToString(LICENSE.getBytes(StandardCharsets.UTF_8)));
            fail("a key with an unverified signature was accepted");
        } catch (VerificationException expected) {
            // refused
        }

        // An empty list means that no repository method was called at all.
        assertEquals(new ArrayList<String>(), repositoryCalls);
        assertNull(active.getActiveLicense());
    }
}
