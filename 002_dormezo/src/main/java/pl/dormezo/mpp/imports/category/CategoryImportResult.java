/*
 * Holds the outcome of one category import: the general status and message kept by ImportResult,
 * plus the action taken and the category name used as its code. Lombok generates the builder,
 * accessors, equals, hashCode and toString, and these include the superclass fields.
 */
package pl.dormezo.mpp.imports.category;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CategoryImportResult extends ImportResult {

    private final Action action;
    private final String categoryCode;

    @Builder
    CategoryImportResult(GeneralImportStatus importStatus, String message, Action action, String categoryCode) {
        super(importStatus);
        this.action = action;
        this.categoryCode = categoryCode;
        // The message is set after the super call because the ImportResult constructor takes only
        // the status.
        setMessage(message);
    }

    public enum Action {
        CREATED, UPDATED
    }
}
