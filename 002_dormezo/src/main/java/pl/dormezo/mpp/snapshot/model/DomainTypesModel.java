/*
 * Collects the domain types of one profile keyed by type code and remembers the code of the type
 * flagged as root.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DomainTypesModel {

	private final String profileCode;
	private final Map<String, DomainTypeModel> type = new LinkedHashMap<>();
	private String rootTypeCode;

	public DomainTypesModel(String profileCode) {
		this.profileCode = profileCode;
	}

	/**
	 * When several root types are added, the last one added becomes rootTypeCode; adding a
	 * non-root type never clears it.
	 */
	public DomainTypesModel addType(String typeCode, DomainTypeModel domainTypeModel) {
		type.put(typeCode, domainTypeModel);
		if (domainTypeModel.isRootType()) {
			setRootTypeCode(typeCode);
		}
		return this;
	}

	public boolean isEmpty() {
		return type.isEmpty();
	}

	public String getProfileCode() {
		return profileCode;
	}

	public Map<String, DomainTypeModel> getTypes() {
		return type;
	}

	public String getRootTypeCode() {
		return rootTypeCode;
	}

	private void setRootTypeCode(String rootTypeCode) {
		this.rootTypeCode = rootTypeCode;
	}

	/**
	 * Equality and hash cover only the profile code and the type map; rootTypeCode is not
	 * compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DomainTypesModel that = (DomainTypesModel) o;

		if (profileCode != null ? !profileCode.equals(that.profileCode) : that.profileCode != null) return false;
		return type.equals(that.type);
	}

	@Override
	public int hashCode() {
		int result = profileCode != null ? profileCode.hashCode() : 0;
		result = 31 * result + type.hashCode();
		return result;
	}

}
