/*
 * Pairs licence details with a signature and an optional stored id. The signature array is cloned
 * on the way in and on the way out, so callers never share it. The date, number, licensee and core
 * getters read straight through to the details. Two licences are equal only with the same id, the
 * same signature bytes and equal details.
 */
package pl.dormezo.hyperon.runtime.license;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * A licence: its details and the signature over them. The id is that of the stored licence, null
 * for one read from a key.
 */
public class HyperonLicenseDto {

    private final Integer id;
    private final byte[] signature;
    private final HyperonLicenseDetailsDto licenseDetails;

    public HyperonLicenseDto(Integer id, byte[] signature, HyperonLicenseDetailsDto licenseDetails) {
        this.id = id;
        // Cloning keeps later changes to the caller's array out of this licence; a null signature
        // stays null.
        this.signature = signature == null ? null : signature.clone();
        this.licenseDetails = licenseDetails;
    }

    public HyperonLicenseDto(byte[] signature, HyperonLicenseDetailsDto licenseDetails) {
        this(null, signature, licenseDetails);
    }

    public Integer getId() {
        return id;
    }

    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }

    public HyperonLicenseDetailsDto getLicenseDetails() {
        return licenseDetails;
    }

    public Date getValidFrom() {
        // These delegating getters throw NullPointerException if the licence was built with null
        // details.
        return licenseDetails.getValidFrom();
    }

    public Date getValidTo() {
        return licenseDetails.getValidTo();
    }

    public String getLicenseNumber() {
        return licenseDetails.getLicenseNumber();
    }

    public String getLicensee() {
        return licenseDetails.getLicensee();
    }

    public Integer getPermittedCpuCores() {
        return licenseDetails.getPermittedCpuCores();
    }

    public String getSpecialConditions() {
        return licenseDetails.getSpecialConditions();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HyperonLicenseDto that = (HyperonLicenseDto) o;
        return Objects.equals(id, that.id)
                && Arrays.equals(signature, that.signature)
                && Objects.equals(licenseDetails, that.licenseDetails);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the signature by content, matching the Arrays.equals check, so
        // licences that are equal share a hash code.
        return 31 * Objects.hash(id, licenseDetails) + Arrays.hashCode(signature);
    }

    @Override
    public String toString() {
        // The signature is left out of the text.
        return "HyperonLicense[id=" + id + ", " + licenseDetails + "]";
    }
}
