/*
 * Immutable value for one collection of a domain type; the generated constructor takes the fields
 * in declaration order, so name (first) and collectionTypeCode (last) can be swapped by mistake
 * without a compile error.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A collection of a domain type: its name, whether it holds several elements and is shown, its
 * order, and the type of its elements.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class DomainCollectionModel {
    private final String name;
    private final boolean multiple;
    private final boolean visible;
    private final int order;
    private final String collectionTypeCode;
}
