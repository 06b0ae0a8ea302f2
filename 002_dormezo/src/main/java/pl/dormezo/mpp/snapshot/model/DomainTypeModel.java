/*
 * Mutable holder for one domain type: its name, whether it is the root type, and its collections
 * and attribute types keyed by code. The maps are filled by chained add calls, and equality covers
 * all four.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POJO class for holding domain type data.
 */
public class DomainTypeModel {

	private final String name;
	private final boolean rootType;
	/**
	 * Insertion-ordered, so iteration follows the order of add calls; putting an existing code
	 * replaces the value but keeps its original position.
	 */
	private final Map<String, DomainCollectionModel> collection = new LinkedHashMap<>();
	private final Map<String, DomainAttributeTypeModel> attr = new LinkedHashMap<>();

	public DomainTypeModel(String name, boolean rootType) {
		this.name = name;
		this.rootType = rootType;
	}

	public DomainTypeModel addCollection(String collectionCode, DomainCollectionModel collectionModel) {
		collection.put(collectionCode, collectionModel);
		return this;
	}

	public DomainTypeModel addAttribute(String attributeCode, DomainAttributeTypeModel attributeModel) {
		attr.put(attributeCode, attributeModel);
		return this;
	}

	public String getName() {
		return name;
	}

	public boolean isRootType() {
		return rootType;
	}

	/**
	 * Returns the live map, so changes made through it alter this model and its equality.
	 */
	public Map<String, DomainCollectionModel> getCollections() {
		return collection;
	}

	public DomainCollectionModel getCollection(String collectionCode) {
		return collection.get(collectionCode);
	}

	public Map<String, DomainAttributeTypeModel> getAttr() {
		return attr;
	}

	/**
	 * Map equality ignores insertion order, so two types with the same entries added in a
	 * different order are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DomainTypeModel that = (DomainTypeModel) o;

		if (rootType != that.rootType) {
			return false;
		}
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		if (!collection.equals(that.collection)) {
			return false;
		}
		return attr.equals(that.attr);

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (rootType ? 1 : 0);
		result = 31 * result + collection.hashCode();
		result = 31 * result + attr.hashCode();
		return result;
	}

}
