package pl.dormezo.hyperon.runtime.license;

/**
 * Checks that a licence was signed by its issuer.
 */
public interface LicenseSignatureService {

    /**
     * @return true only when the signature of the licence is accepted
     */
    boolean verify(HyperonLicenseDto license);
}
