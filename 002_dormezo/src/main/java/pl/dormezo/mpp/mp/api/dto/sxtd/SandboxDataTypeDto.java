/*
 * Describes a data type by name, an optional sandbox type id and an origin tag (SANDBOX or
 * SMART_PARAM), exposed read-only through generated getters. The public constructors choose the
 * origin, and the two origin predicates and the qualified name read it. Equality, hashing and
 * ordering decide how instances match and sort.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Model typu danych uzywany w module SxTd.
 */
@Getter
@ToString(of = "name")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class SandboxDataTypeDto implements Serializable, Comparable<SandboxDataTypeDto> {

    private static final long serialVersionUID = 1L;

    public static final String DEFINED_BY_SMART_PARAM = "SMART_PARAM";
    public static final String DEFINED_BY_SANDBOX_DEFINITION = "SANDBOX";

    private String name;
    private Integer sandboxTypeId;
    private String definedBy;

    public SandboxDataTypeDto(String definedBy, String name, Integer sandboxTypeId) {
        this.definedBy = definedBy;
        this.name = name;
        this.sandboxTypeId = sandboxTypeId;
    }

    /**
     * Without an explicit origin, a type that has an id is treated as sandbox-defined.
     */
    public SandboxDataTypeDto(String name, Integer sandboxTypeId) {
        this(DEFINED_BY_SANDBOX_DEFINITION, name, sandboxTypeId);
    }

    /**
     * A name alone means a SMART_PARAM type with no sandbox id.
     */
    public SandboxDataTypeDto(String name) {
        this(DEFINED_BY_SMART_PARAM, name, null);
    }

    /**
     * For example, origin SANDBOX and name "Date" give "SANDBOX:Date"; null parts print as "null".
     */
    public String getQualifiedName() {
        return this.getDefinedBy() + ":" + this.getName();
    }

    public boolean isDefinedByTordeTra() {
        return DEFINED_BY_SMART_PARAM.equals(definedBy);
    }

    public boolean isDefinedBySandbox() {
        return DEFINED_BY_SANDBOX_DEFINITION.equals(definedBy);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SandboxDataTypeDto other = (SandboxDataTypeDto) obj;
        return new EqualsBuilder()
            .append(this.name, other.name)
            .append(this.sandboxTypeId, other.sandboxTypeId)
            .append(this.definedBy, other.definedBy)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes name and id but not the origin; this stays consistent with equals, since equal
        // objects share both.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.name);
        hash = 41 * hash + Objects.hashCode(this.sandboxTypeId);
        return hash;
    }

    @Override
    public int compareTo(SandboxDataTypeDto o) {
        // Orders by name alone with nulls first, so types that differ only in id or origin compare
        // as 0.
        return StringUtils.compare(this.name, o.getName());
    }
}
