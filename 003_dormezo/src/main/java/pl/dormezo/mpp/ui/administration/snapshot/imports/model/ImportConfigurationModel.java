/*
 * Immutable value carrying an uploaded file name and two import flags; Lombok derives getters,
 * toString, equals and hashCode from all three fields, so models with equal values compare equal.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class ImportConfigurationModel
{
    private final String uploadedFilename;
    private final boolean autocommit;
    private final boolean considerConfigFile;

    public ImportConfigurationModel(String uploadedFilename, boolean autocommit, boolean considerConfigFile)
    {
        this.uploadedFilename = uploadedFilename;
        this.autocommit = autocommit;
        this.considerConfigFile = considerConfigFile;
    }
}
