/*
 * Immutable value for one attribute of a domain type; Lombok's all-arguments constructor takes the
 * fields in declaration order, and equality compares all seven.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An attribute of a domain type: its kind, name, order within its group, the group, and the
 * default reference (type and name) its value starts with, if any.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class DomainAttributeTypeModel {
    private final String type;
    private final String name;
    private final int order;
    private final int groupOrder;
    private final String groupName;
    private final String defaultRefType;
    private final String defaultRefName;
}
