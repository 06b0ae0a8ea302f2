/*
 * An entity in the context model: an id that alone decides equality, and a map of its attributes
 * by name that CtxModel fills in after all nodes exist.
 */
package pl.dormezo.mpp.mp.service.sonar.context;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class CtxNode {

    private final int id;

    private Map<String, CtxAttribute> attributes;

    public CtxNode(int id) {
        this.id = id;
        // Starts as an empty immutable map, so getAttribute returns null until setAttributes is
        // called.
        this.attributes = Collections.EMPTY_MAP;
    }

    public Collection<CtxAttribute> getAttributes() {
        return attributes.values();
    }

    public CtxAttribute getAttribute(String attrName) {
        return attributes.get(attrName);
    }

    public void setAttributes(Map<String, CtxAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CtxNode ctxNode = (CtxNode) o;
        // Only the id is compared, so the attribute map affects neither equality nor hashing.
        return id == ctxNode.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
