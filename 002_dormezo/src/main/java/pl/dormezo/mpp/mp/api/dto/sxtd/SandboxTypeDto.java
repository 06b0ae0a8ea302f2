/*
 * Adds the context-model flag and a table name to the model element. equals and hashCode are
 * replaced so that types are identified by name alone. Because these methods are written
 * explicitly, Lombok's @Data does not generate its own.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.util.Date;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A type of the context model (sandbox). The context model type is the root of the model; a type
 * may be persisted in its own table (gmoTableName).
 */
@Data
@NoArgsConstructor
public class SandboxTypeDto extends AbstractModelElementDto {

    private static final long serialVersionUID = 1L;

    private boolean contextModel;

    private String gmoTableName;

    public SandboxTypeDto(Integer id, Date createdDate, Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }

    /**
     * Types are told apart by name, which a profile's model holds once: the Excel import matches
     * the types read from a file (no ids) to the stored ones this way.
     */
    @Override
    public boolean equals(Object other) {
        // Id, dates, contextModel and gmoTableName are ignored; two types with null names are
        // equal.
        return other instanceof SandboxTypeDto && Objects.equals(getName(), ((SandboxTypeDto) other).getName());
    }

    @Override
    public int hashCode() {
        // Uses only the name, matching equals; a null name hashes to 0.
        return Objects.hashCode(getName());
    }
}
