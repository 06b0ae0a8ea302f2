/*
 * Immutable pair of an element's path and the reason it stayed unpublished, with equality over
 * both.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An element an autocommit after a snapshot import could not publish, with the reason.
 */
@Getter
@EqualsAndHashCode
@ToString
public class UnpublishedChange {
    private final String path;
    private final String message;

    public UnpublishedChange(String path, String message) {
        this.path = path;
        this.message = message;
    }
}
