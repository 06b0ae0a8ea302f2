/*
 * Builds snapshot model objects from three kinds of input. An imported domain type description
 * becomes a DomainTypeModel, with its collections and attribute types keyed by code. A domain
 * element arrives either as a DomainElementDto or as a runtime HyperonDomainObjectImpl and becomes
 * a DomainElementModel. Each element path constructs the model from the element's identity fields,
 * then fills region and version, attributes and local attributes through overloaded private
 * helpers chosen by the source type; only the DTO path also adds references. All methods are
 * static and keep no state.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.hyperon.runtime.model.MpRegionCached;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.snapshot.PathUtils;

/**
 * Factory for domain type and domain element models.
 */
public class DomainModelFactory {

	/**
	 * Separator between region code and version in a DTO's region number; String.split treats it
	 * as a regex, which matches a plain slash literally.
	 */
	private static final String SPLIT_CHAR_FOR_REGION_AND_VERSION = "/";
	/**
	 * Format template that is filled with the offending region number when it does not split into
	 * exactly two parts.
	 */
	private static final String SPLIT_REGION_ERROR_MSG = "Region number has wrong format: %s, it should be like [regionCode/version]";

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private DomainModelFactory() {
	}

	/**
	 * Collections and attributes are added in the order the imported lists give them, and a
	 * repeated code replaces the earlier entry in the model's map. The helpers below read a
	 * missing collections or attributes container as an empty list, so a type without them yields
	 * a model with empty maps.
	 */
	public static DomainTypeModel create(DomainType domainType) {
		final DomainTypeModel result = new DomainTypeModel(domainType.getName(), domainType.isRootType());
		for (final DomainTypeCollection collectionType : getTypeCollections(domainType.getTypeCollections())) {
			result.addCollection(collectionType.getCode(), create(collectionType));
		}
		for (final DomainTypeAttribute attributeType : getTypeAttributes(domainType.getTypeAttributes())) {
			result.addAttribute(attributeType.getCode(), create(attributeType));
		}
		return result;
	}

	/**
	 * The region number must be null, blank or of the form code/version. Otherwise
	 * IllegalArgumentException stops the build before any attribute or reference is added.
	 */
	public static DomainElementModel create(DomainElementDto domainElement) {
		final DomainElementModel result = new DomainElementModel(
				domainElement.getCode(),
				domainElement.getName(),
				domainElement.getCollectionId(),
				domainElement.getCollectionCode(),
				domainElement.getCollectionTypeCode(),
				domainElement.getParentId()
		);
		buildRegionAndVersion(domainElement, result);
		buildAttributes(domainElement, result);
		buildLocalAttributes(domainElement, result);
		buildReferences(domainElement, result);
		return result;
	}

	/**
	 * Each reference takes its collection code and code from the reference but its collection type
	 * code from the owning element. Its path passes through PathUtils.normalizePath before it is
	 * stored.
	 */
	private static void buildReferences(DomainElementDto domainElement, DomainElementModel result) {
		for (final DomainReferenceDto reference : domainElement.getReferences()) {
			final String pathWithoutLastSlash = PathUtils.normalizePath(reference.getPath());
			result.addReference(new DomainElementRefModel(
					reference.getCollectionCode(), domainElement.getCollectionTypeCode(), reference.getCode(), pathWithoutLastSlash
			));
		}
	}

	/**
	 * The element's collection is cast to HyperonDomainObjectTypeImpl to read its id and code, so
	 * any other implementation fails with ClassCastException. References are not built on this
	 * path.
	 */
	public static DomainElementModel create(HyperonDomainObjectImpl domainElement) {
		final HyperonDomainObjectTypeImpl collection = (HyperonDomainObjectTypeImpl) domainElement.getCollection();

		final DomainElementModel result = new DomainElementModel(
				domainElement.getCode(),
				domainElement.getName(),
				collection.getId(),
				collection.getCode(),
				domainElement.getCollectionType(),
				domainElement.getParentId()
		);
		buildRegionAndVersion(domainElement, result);
		buildAttributes(domainElement, result);
		buildLocalAttributes(domainElement, result);
		return result;
	}

	/**
	 * Dynamic attributes of the runtime object become local attributes, with the raw type's enum
	 * name as the type and the raw value as the value.
	 */
	private static void buildLocalAttributes(HyperonDomainObjectImpl domainElement, DomainElementModel result) {
		for (final HyperonDomainAttribute localAttr : domainElement.getDynamicAttributes()) {
			result.addLocalAttribute(
					new DomainAttributeModel(
							localAttr.getCode(),
							localAttr.getName(),
							localAttr.getRawType().name(),
							localAttr.getRawValue()
					)
			);
		}

	}

	/**
	 * Same mapping as for the dynamic attributes, but into the regular attribute list.
	 */
	private static void buildAttributes(HyperonDomainObjectImpl domainElement, DomainElementModel result) {
		for (final HyperonDomainAttribute attr : domainElement.getAttributes()) {
			result.addAttribute(
					new DomainAttributeModel(
							attr.getCode(),
							attr.getName(),
							attr.getRawType().name(),
							attr.getRawValue()
					)
			);
		}
	}

	/**
	 * A null region leaves the region and version codes unset; otherwise both are copied straight
	 * from the cached region without parsing.
	 */
	private static void buildRegionAndVersion(HyperonDomainObjectImpl domainElement, DomainElementModel result) {
		final MpRegionCached mpRegionCached = domainElement.getRegion();
		if (mpRegionCached != null) {
			result.addRegionCode(mpRegionCached.getRegionCode());
			result.addVersionCode(mpRegionCached.getVersionNumber());
		}
	}

	private static void buildRegionAndVersion(DomainElementDto domainElement, DomainElementModel result) {
		final String regionNumber = domainElement.getRegionNumber();
		if (StringUtils.isNotBlank(regionNumber)) {
			// Example: "R1/3" gives region "R1" and version "3". "R1" and "R1/3/4" throw, and so
			// does "R1/", because split drops trailing empty strings and leaves one part.
			final String[] split = regionNumber.split(SPLIT_CHAR_FOR_REGION_AND_VERSION);
			if (split.length != 2) {
				throw new IllegalArgumentException(String.format(SPLIT_REGION_ERROR_MSG, regionNumber));
			}
			result.addRegionCode(split[0]);
			result.addVersionCode(split[1]);
		}
	}

	/**
	 * DTO attributes store their reference type's enum name as the type and the reference name as
	 * the value.
	 */
	private static void buildAttributes(DomainElementDto domainElement, DomainElementModel result) {
		for (final DomainElementAttributeDto attr : domainElement.getAttributes()) {
			result.addAttribute(
					new DomainAttributeModel(
							attr.getCode(),
							attr.getName(),
							attr.getRefType().name(),
							attr.getRefName()
					)
			);
		}
	}

	/**
	 * Extra attributes become local attributes using their value type's enum name and their value.
	 */
	private static void buildLocalAttributes(DomainElementDto domainElement, DomainElementModel result) {
		for (final DomainElementExtraAttrDto localAttr : domainElement.getExtraAttributes()) {
			result.addLocalAttribute(
					new DomainAttributeModel(
							localAttr.getCode(),
							localAttr.getName(),
							localAttr.getValueType().name(),
							localAttr.getValue()
					)
			);
		}
	}

	/**
	 * The order is unboxed with intValue, so it must be non-null or a NullPointerException is
	 * thrown.
	 */
	private static DomainCollectionModel create(DomainTypeCollection collectionType) {
		return new DomainCollectionModel(
				collectionType.getName(),
				collectionType.isMultiple(),
				collectionType.isVisible(),
				collectionType.getOrder().intValue(),
				collectionType.getCollectionTypeCode()
		);
	}

	/**
	 * Order and group order are unboxed and so must be present, while the default reference type
	 * may be absent and then maps to null.
	 */
	private static DomainAttributeTypeModel create(DomainTypeAttribute attributeType) {
		return new DomainAttributeTypeModel(
				attributeType.getAttributeType().value(),
				attributeType.getName(),
				attributeType.getOrder().intValue(),
				attributeType.getGroupOrder().intValue(),
				attributeType.getGroupName(),
				attributeType.getDefaultRefType() == null ? null : attributeType.getDefaultRefType().value(),
				attributeType.getDefaultRefName()
		);
	}

	/**
	 * A missing container yields an immutable empty list, so callers can iterate without a null
	 * check.
	 */
	private static List<DomainTypeCollection> getTypeCollections(DomainTypeCollections domainTypeCollections) {
		if (domainTypeCollections == null) {
			return Collections.emptyList();
		}
		return domainTypeCollections.getTypeCollection();
	}

	private static List<DomainTypeAttribute> getTypeAttributes(DomainTypeAttributes domainTypeAttributes) {
		if (domainTypeAttributes == null) {
			return Collections.emptyList();
		}
		return domainTypeAttributes.getTypeAttribute();
	}

}
