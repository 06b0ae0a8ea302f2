/*
 * JAXB root element that pairs a signature's bytes with the license details; this is the document
 * LicenseUtil marshals to XML before Base64 encoding. Field access maps the private fields
 * directly, and JAXB writes the byte array as Base64 text.
 */
package pl.dormezo.mpp.domain.license.xml;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class License implements Serializable {

	@XmlElement(required = true)
	private byte[] signature;

	@XmlElement(required = true)
	private LicenseDetails licenseDetails;

	/**
	 * JAXB needs this no-argument constructor to create instances when unmarshalling.
	 */
	public License() {
		super();
	}

	/**
	 * Rejects a null signature or null details with IllegalStateException, so instances built this
	 * way always have both.
	 */
	public License(byte[] signature, LicenseDetails licenseDetails) {
		if (signature == null) {
			throw new IllegalStateException("signature cannot be null");
		}
		this.signature = signature;
		if (licenseDetails == null) {
			throw new IllegalStateException("licenseDetails cannot be null");
		}
		this.licenseDetails = licenseDetails;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public LicenseDetails getLicenseDetails() {
		return licenseDetails;
	}

	public void setLicenseDetails(LicenseDetails licenseDetails) {
		this.licenseDetails = licenseDetails;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		License license = (License) o;

		// Arrays.equals compares the signature bytes by content rather than by array reference;
		// licenseDetails is dereferenced, so it must be non-null.
		if (!Arrays.equals(signature, license.signature)) {
			return false;
		}
		return licenseDetails.equals(license.licenseDetails);

	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(signature);
		result = 31 * result + licenseDetails.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "License{" +
				"signature=" + Arrays.toString(signature) +
				", licenseDetails=" + licenseDetails +
				'}';
	}
}
