/*
 * Immutable value locating a referenced element by collection code, collection type code, element
 * code and path, compared by all four fields.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class DomainElementRefModel {
    @Getter
    private final String collectionCode;
    @Getter
    private final String collectionTypeCode;
    @Getter
    private final String elementCode;
    @Getter
    private final String path;
}
