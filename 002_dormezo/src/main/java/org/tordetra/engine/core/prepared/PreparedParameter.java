/*
 * Value object whose three final fields are set once in the constructor. The metadata is typed as
 * Object and returned as given. toString adds each flag only when it is set, e.g.
 * "PreparedParameter[m, cacheable]".
 */
package org.tordetra.engine.core.prepared;

/**
 * A parameter made ready for evaluation, as kept in the {@link PreparedParamCache}. The metadata
 * is the definition the parameter was prepared from; a nullable parameter gives no value instead
 * of failing when no row matches, and a cacheable one keeps its rows in memory.
 */
public class PreparedParameter {

    private final Object metadata;

    private final boolean nullable;

    private final boolean cacheable;

    public PreparedParameter(Object metadata, boolean nullable, boolean cacheable) {
        this.metadata = metadata;
        this.nullable = nullable;
        this.cacheable = cacheable;
    }

    public Object getMetadata() {
        return metadata;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public String toString() {
        return "PreparedParameter[" + metadata + (nullable ? ", nullable" : "") + (cacheable ? ", cacheable" : "") + "]";
    }
}
