/*
 * Describes one attribute in the context model. A null node means a plain value, and a non-null
 * node points to the entity the attribute holds. The collection flag marks multi-valued
 * attributes. CtxModel builds these objects and calls deCollection when a path indexes into a
 * collection.
 */
package pl.dormezo.mpp.mp.service.sonar.context;

import java.util.Objects;

import org.tordetra.engine.annotated.annotations.CtxPathParam;

public final class CtxAttribute {
    private final CtxNode node;

    private boolean collection;

    public CtxAttribute(CtxNode node, boolean collection) {
        this.node = node;
        this.collection = collection;
    }

    public boolean isSimpleType() {
        return node == null;
    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isSingleEntity() {
        return node != null && !collection;
    }

    /**
     * Returns a new single-valued copy that shares the same node and leaves this instance
     * unchanged. That matters because this instance is also stored in node maps and in the name
     * index.
     */
    public CtxAttribute deCollection() {
        return new CtxAttribute(node, false);
    }

    public CtxNode getNode() {
        return node;
    }

    /**
     * Collection is checked first, so collections of values and collections of nodes both report
     * COLLECTION. Only non-collections are split into VALUE or NODE.
     */
    public CtxPathParam.CtxAttrType getAttrType() {
        if (isCollection()) return CtxPathParam.CtxAttrType.COLLECTION;
        else if (isSimpleType()) return CtxPathParam.CtxAttrType.VALUE;
        else return CtxPathParam.CtxAttrType.NODE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CtxAttribute that = (CtxAttribute) o;
        return collection == that.collection && Objects.equals(node, that.node);
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, collection);
    }

}
