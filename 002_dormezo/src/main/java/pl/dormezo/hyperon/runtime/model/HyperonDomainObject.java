/*
 * A read-only view of a cached domain element: its identity, its collection and type, its
 * attributes, and its children. The children mix real children with referenced elements, and
 * isRealChild and isReferenceInCollection tell the two apart.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.List;
import java.util.Set;

/**
 * A cached domain element. Its children hold both its real children and the elements it
 * references in one of its collections.
 */
public interface HyperonDomainObject {

    Integer getId();

    String getCode();

    String getName();

    /**
     * @return the element's path without a trailing slash, e.g. "/risks[R1]"; an element of a
     *         single (not multiple) collection is addressed by the collection code alone
     */
    String getPath();

    HyperonDomainObjectType getCollection();

    String getCollectionCode();

    /**
     * @return the type code of the element
     */
    String getCollectionType();

    /**
     * @return the id of the element this one was copied from, or null
     */
    Integer getCopyFrom();

    MpRegionCached getRegion();

    boolean isHead();

    List<HyperonDomainAttribute> getAttributes();

    /**
     * @return the attribute with the given code, set on the element or added to it dynamically, or
     *         null
     */
    HyperonDomainAttribute getAttribute(String code);

    /**
     * All children, real and referenced, not split by collection.
     */
    Set<? extends HyperonDomainObject> getChildren();

    /**
     * @return the real children in the collection and the elements referenced in it
     */
    List<HyperonDomainObject> getChildren(String collectionCode);

    /**
     * Only the real children, without the referenced elements.
     */
    Set<? extends HyperonDomainObject> getNotRefChildren();

    /**
     * Whether the id belongs to a child whose parent is this element, as opposed to a referenced
     * one.
     */
    boolean isRealChild(Integer id);

    boolean isReferenceInCollection(String collectionCode, Integer id);
}
