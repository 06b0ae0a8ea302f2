package pl.dormezo.mpp.imports.domain.xml;

import org.apache.commons.lang3.builder.EqualsBuilder;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;

/**
 * Comparator for domain objects. It is used in import mechanism for detection what will be imported/updated/deleted.
 *
 */
public class DomainComparator {

    private DomainComparator() {
    }


    /**
     * Checks if document type and XML document type are the same, the same means it is an update of the xml type for document type.
     *
     * @param type    document type
     * @param xmlType XML document type
     * @return if both object are the same <code>true</code> otherwise <code>false</code>
     */
    public static boolean isEquals(DomainType type, pl.dormezo.mpp.imports.xml.domain.DomainType xmlType) {
        // Type nature is compared by enum name because the stored and XML sides use different enum
        // types. Null on both sides counts as equal.
        return new EqualsBuilder()
                .append(type.getCode(), xmlType.getCode())
                .append(type.getName(), xmlType.getName())
                .append(type.isRootType(), xmlType.isRootType())
                .append(type.getTypeNature() == null ? null : type.getTypeNature().name(), xmlType.getTypeNature() == null ? null : xmlType.getTypeNature().name())
                .isEquals();
    }

    /**
     * Checks if document type collection and XML document type collection are the same, the same means it is an update of the xml type for document type collection.
     *
     * @param collection    document type collection
     * @param xmlCollection XML document type collection
     * @return if both object are the same <code>true</code> otherwise <code>false</code>
     */
    public static boolean isEquals(DomainTypeCollection collection, pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCollection) {
        // The collection type is compared through its code. An absent XML order is mapped to
        // Integer.MIN_VALUE, so it matches only a stored order holding that value.
        return new EqualsBuilder()
                .append(collection.getCode(), xmlCollection.getCode())
                .append(collection.getName(), xmlCollection.getName())
                .append(collection.isMultiple(), xmlCollection.isMultiple())
                .append(collection.isVisible(), xmlCollection.isVisible())
                .append(collection.getCollectionType() == null ? null : collection.getCollectionType().getCode(), xmlCollection.getCollectionTypeCode())
                .append(collection.getCollOrder(), xmlCollection.getOrder() == null ? Integer.MIN_VALUE : xmlCollection.getOrder().intValue())
                .isEquals();
    }

    /**
     * Checks if document type attribute and XML document type attribute are the same, the same means it is an update of the xml type for document type attribute.
     *
     * @param attribute    document type attribute
     * @param xmlAttribute XML document type attribute
     * @return if both object are the same <code>true</code> otherwise <code>false</code>
     */
    public static boolean isEquals(DomainTypeAttribute attribute,
                                   pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttribute) {
        // The stored attribute type name is compared with the lowercased XML type name, so they
        // match only when the stored name is lowercase. An absent XML order defaults to
        // Integer.MIN_VALUE but an absent group order defaults to 0.
        return new EqualsBuilder()
                .append(attribute.getCode(), xmlAttribute.getCode())
                .append(attribute.getName(), xmlAttribute.getName())
                .append(attribute.getAttrtype() == null ? null : attribute.getAttrtype().name(), xmlAttribute.getAttributeType() == null ? null : xmlAttribute.getAttributeType().name().toLowerCase())
                .append(attribute.getAttrOrder(), xmlAttribute.getOrder() == null ? Integer.MIN_VALUE : xmlAttribute.getOrder().intValue())
                .append(attribute.getGroupOrder(), xmlAttribute.getGroupOrder() == null ? 0 : xmlAttribute.getGroupOrder().intValue())
                .append(attribute.getDefaultRefName(), xmlAttribute.getDefaultRefName())
                .append(attribute.getDefaultRefType() == null ? null : attribute.getDefaultRefType().name(),
                        xmlAttribute.getDefaultRefType() == null ? null : xmlAttribute.getDefaultRefType().name())
                .append(attribute.getGroupName(), xmlAttribute.getGroupName())
                .isEquals();
    }

    /**
     * Checks if document element and XML document element are the same, the same means it is an update of the xml element for document element.
     *
     * @param element    document element
     * @param xmlElement XML document element
     * @return if both object are the same <code>true</code> otherwise <code>false</code>
     */
    public static boolean isEquals(DomainElement element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        // Only code, name and region code are compared. A stored element with no region version
        // matches only an XML element whose region code is null.
        return new EqualsBuilder()
                .append(element.getCode(), xmlElement.getCode())
                .append(element.getName(), xmlElement.getName())
                .append(element.getRegionVersion() == null ? null : element.getRegionVersion().getRegionCode(), xmlElement.getRegionCode())
                .isEquals();

    }

    /**
     * Checks if document element attribute and XML document element attribute are the same, the same means it is an update of the xml attribute for document element attribute.
     *
     * @param attr    document element attribute
     * @param xmlAttr XML document element attribute
     * @return if both object are the same <code>true</code> otherwise <code>false</code>
     */
    public static boolean isEquals(DomainElementAttribute attr, DomainAttribute xmlAttr) {
        // Both ref types are dereferenced without a null check, so both must be non-null or this
        // throws NullPointerException.
        return new EqualsBuilder()
                .append(attr.getRefName(), xmlAttr.getRefName())
                .append(attr.getRefType().name(), xmlAttr.getRefType().name())
                .isEquals();
    }

    /**
     * Checks if document element extra attribute and XML document element extra attribute are the same, the same means it is an update of the xml extra attribute for document element extra attribute.
     *
     * @param attr    document element extra attribute
     * @param xmlAttr XML document element extra attribute
     * @return if both object are the same <code>true</code> otherwise <code>false</code>
     */
    public static boolean isEquals(DomainElementExtraAttr attr, DomainExtraAttribute xmlAttr) {
        // An absent XML ref type counts as LITERAL, so a stored LITERAL equals a missing one.
        final DomainObjectTypeAttributeValueType xmlAttrType = normalizeXmlAttributeType(xmlAttr.getRefType());
        return new EqualsBuilder()
                .append(attr.getCode(), xmlAttr.getCode())
                .append(attr.getName(), xmlAttr.getName())
                .append(attr.getAttrType(), xmlAttr.getAttrType())
                .append(attr.getAttrValue(), xmlAttr.getAttrValue())
                .append(attr.getRefType(), xmlAttrType)
                .isEquals();
    }

    /**
     * valueOf throws IllegalArgumentException when the XML type's toString is not a constant name
     * of DomainObjectTypeAttributeValueType.
     */
    private static DomainObjectTypeAttributeValueType normalizeXmlAttributeType(AttributeValueType xmlType) {
        return xmlType == null ? DomainObjectTypeAttributeValueType.LITERAL : DomainObjectTypeAttributeValueType.valueOf(xmlType.toString());
    }
}
