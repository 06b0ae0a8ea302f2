/*
 * A read-only view of one collection in the domain type tree; getChildrenTypes leads to the next
 * level down, so the type tree is walked level by level through it.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.List;

/**
 * A collection declared by a domain type: its code within the owning (parent) type and the type
 * of the elements it holds.
 */
public interface HyperonDomainObjectType {

    /**
     * @return the collection code, unique within the parent type
     */
    String getCode();

    /**
     * @return the code of the domain type of the collection's elements
     */
    String getCollectionType();

    /**
     * @return the collections declared by the element type
     */
    List<HyperonDomainObjectType> getChildrenTypes();

    List<HyperonAttributeDefinition> getAttributeDefinitions();
}
