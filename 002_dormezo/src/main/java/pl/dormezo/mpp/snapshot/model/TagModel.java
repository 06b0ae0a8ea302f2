/*
 * Mutable bean with Lombok-generated accessors; equality covers both name and description.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.Data;

/**
 * A tag (category) file {@code <name>.tag} of a snapshot: the name comes from the file name, the
 * description from the file.
 */
@Data
public class TagModel {
    private String name;
    private String description;
}
