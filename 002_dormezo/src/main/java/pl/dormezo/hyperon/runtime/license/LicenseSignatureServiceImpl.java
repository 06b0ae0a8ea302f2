/*
 * Refuses every licence. checkSignature throws a VerificationException on every call, and verify
 * turns that into a logged warning and a false result, so callers never get true from it.
 */
package pl.dormezo.hyperon.runtime.license;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN: the licence issuer's signature check cannot be had here. No signing key (nor its
 * public counterpart) ships with this build, so no signature can be checked, and this
 * implementation refuses every licence: the check ends in a {@link VerificationException} and
 * {@link #verify(HyperonLicenseDto)} answers false. The program then runs unlicensed ("dev"), as
 * its code allows. Nothing else may make a licence pass.
 */
public class LicenseSignatureServiceImpl implements LicenseSignatureService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseSignatureServiceImpl.class);

    @Override
    public boolean verify(HyperonLicenseDto license) {
        try {
            // Only VerificationException is caught; any other runtime exception from the check
            // passes out of verify.
            checkSignature(license);
            return true;
        } catch (VerificationException e) {
            // A null licence is logged with a null number instead of failing here.
            LOG.warn("licence {} refused: {}", license == null ? null : license.getLicenseNumber(), e.getMessage());
            return false;
        }
    }

    private void checkSignature(HyperonLicenseDto license) {
        throw new VerificationException("no licence verification key is available in this build, "
                + "licence signatures cannot be verified");
    }
}
