/*
 * License details carried inside the XML License document: validity dates, an 8-character license
 * number, the licensee, an optional CPU core limit and special conditions. Code creates instances
 * only through LicenseDetailsBuilder, whose build validates the required fields. JAXB instead
 * fills the private fields directly after calling the public no-argument constructor, so
 * unmarshalled instances never pass through build. There are no setters, so values cannot change
 * after construction.
 */
package pl.dormezo.mpp.domain.license.xml;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseDetails implements Serializable {

	@XmlElement(required = true)
	@XmlJavaTypeAdapter(DateXmlAdapter.class)
	private Date validFrom;

	/**
	 * Has no required flag, unlike validFrom, and may be null.
	 */
	@XmlJavaTypeAdapter(DateXmlAdapter.class)
	private Date validTo;

	@XmlElement(required = true)
	private String licenseNumber;

	@XmlElement(required = true)
	private String licensee;

	/**
	 * Optional, like specialConditions below; equals and hashCode handle null for both.
	 */
	private Integer permittedCpuCores;

	private String specialConditions;

	public LicenseDetails() {
		super();
	}

	/**
	 * Only LicenseDetailsBuilder.build calls this, after its checks pass.
	 */
	private LicenseDetails(LicenseDetailsBuilder builder) {
		this.validFrom = builder.from;
		this.validTo = builder.to;
		this.licenseNumber = builder.licenseNumber;
		this.licensee = builder.licensee;
		this.permittedCpuCores = builder.permittedCpuCores;
		this.specialConditions = builder.specialConditions;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public String getLicensee() {
		return licensee;
	}

	public Integer getPermittedCpuCores() {
		return permittedCpuCores;
	}

	public String getSpecialConditions() {
		return specialConditions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		LicenseDetails that = (LicenseDetails) o;

		// validFrom, licenseNumber and licensee are dereferenced without null checks, relying on
		// them being non-null as build enforces.
		if (!validFrom.equals(that.validFrom)) {
			return false;
		}
		if (validTo != null ? !validTo.equals(that.validTo) : that.validTo != null) {
			return false;
		}
		if (!licenseNumber.equals(that.licenseNumber)) {
			return false;
		}
		if (!licensee.equals(that.licensee)) {
			return false;
		}
		if (permittedCpuCores != null ? !permittedCpuCores.equals(that.permittedCpuCores) :
				that.permittedCpuCores != null) {
			return false;
		}
		return specialConditions != null ? specialConditions.equals(that.specialConditions) :
				that.specialConditions == null;

	}

	@Override
	public int hashCode() {
		// Hashes the same six fields as equals, with 31 as the multiplier and 0 for null optional
		// fields.
		int result = validFrom.hashCode();
		result = 31 * result + (validTo != null ? validTo.hashCode() : 0);
		result = 31 * result + licenseNumber.hashCode();
		result = 31 * result + licensee.hashCode();
		result = 31 * result + (permittedCpuCores != null ? permittedCpuCores.hashCode() : 0);
		result = 31 * result + (specialConditions != null ? specialConditions.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "LicenseDetails{" +
				"validFrom=" + validFrom +
				", validTo=" + validTo +
				", licenseNumber='" + licenseNumber + '\'' +
				", licensee='" + licensee + '\'' +
				", permittedCpuCores=" + permittedCpuCores +
				", specialConditions='" + specialConditions + '\'' +
				'}';
	}

	/**
	 * Fluent builder: each setter stores its value and returns the same builder, so calls chain
	 * and a later call overwrites an earlier one; nothing is checked until build.
	 */
	public static class LicenseDetailsBuilder {

		private Date from;
		private Date to;
		private String licenseNumber;
		private String licensee;
		private Integer permittedCpuCores;
		private String specialConditions;

		public LicenseDetailsBuilder() {
			super();
		}

		public LicenseDetailsBuilder from(Date from) {
			this.from = from;
			return this;
		}

		public LicenseDetailsBuilder to(Date to) {
			this.to = to;
			return this;
		}

		public LicenseDetailsBuilder licenseNumber(String licenseNumber) {
			this.licenseNumber = licenseNumber;
			return this;
		}

		public LicenseDetailsBuilder licensee(String licensee) {
			this.licensee = licensee;
			return this;
		}

		public LicenseDetailsBuilder permittedCpuCores(Integer cores) {
			this.permittedCpuCores = cores;
			return this;
		}

		public LicenseDetailsBuilder specialConditions(String specialConditions) {
			this.specialConditions = specialConditions;
			return this;
		}

		public LicenseDetails build() {
			if (from == null) {
				throw new IllegalStateException("validFrom date cannot be null");
			}
			// The length must be exactly 8. For example, 1234567 (7 characters) and 123456789 (9)
			// are rejected, while 12345678 is accepted. The check does not look at which
			// characters are used.
			if (licenseNumber == null || licenseNumber.length() != 8) {
				throw new IllegalStateException("licenseNumber cannot be null and must contain 8 characters");
			}
			if (licensee == null) {
				throw new IllegalStateException("licensee cannot be null");
			}
			return new LicenseDetails(this);
		}

	}

}
