/*
 * JPA entity for a stored license. It holds the signature as text, plus the validity dates,
 * number, licensee and optional limits that the XML details model also carries. The db
 * LicenseConverter reads it field by field into a HyperonLicenseDto and decodes the signature from
 * Base64. Equality and hashing use only these license fields, not the identifier inherited from
 * Identifiable.
 */
package pl.dormezo.mpp.domain.license.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;

@Entity
public class License extends Identifiable {

	@Column(nullable = false)
	private String signature;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date validFrom;

	@Temporal(TemporalType.TIMESTAMP)
	private Date validTo;

	@Column(nullable = false)
	private String licenseNumber;

	@Column(nullable = false)
	private String licensee;

	private Integer permittedCpuCores;

	@Lob
	private String specialConditions;

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date from) {
		this.validFrom = from;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date to) {
		this.validTo = to;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public Integer getPermittedCpuCores() {
		return permittedCpuCores;
	}

	public void setPermittedCpuCores(Integer permittedCpuCores) {
		this.permittedCpuCores = permittedCpuCores;
	}

	public String getSpecialConditions() {
		return specialConditions;
	}

	public void setSpecialConditions(String specialConditions) {
		this.specialConditions = specialConditions;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		License license = (License) object;

		if (!signature.equals(license.signature)) {
			return false;
		}
		if (!validFrom.equals(license.validFrom)) {
			return false;
		}
		if (validTo != null ? !validTo.equals(license.validTo) : license.validTo != null) {
			return false;
		}
		if (!licenseNumber.equals(license.licenseNumber)) {
			return false;
		}
		if (!licensee.equals(license.licensee)) {
			return false;
		}
		if (permittedCpuCores != null ? !permittedCpuCores.equals(license.permittedCpuCores) :
				license.permittedCpuCores != null) {
			return false;
		}
		return specialConditions != null ? specialConditions.equals(license.specialConditions) :
				license.specialConditions == null;

	}

	@Override
	public int hashCode() {
		// Uses the same seven fields as equals with the usual 31 multiplier, and a null field adds
		// 0, so equal entities produce equal hashes.
		int result = signature.hashCode();
		result = 31 * result + validFrom.hashCode();
		result = 31 * result + (validTo != null ? validTo.hashCode() : 0);
		result = 31 * result + licenseNumber.hashCode();
		result = 31 * result + licensee.hashCode();
		result = 31 * result + (permittedCpuCores != null ? permittedCpuCores.hashCode() : 0);
		result = 31 * result + (specialConditions != null ? specialConditions.hashCode() : 0);
		return result;
	}
}
