/*
 * Holds one immutable import result row for a grid; Lombok generates the getters and a constructor
 * taking status, path and message in that order.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import lombok.AllArgsConstructor;
import lombok.Getter;

import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * One detail row of an import job: the status, the path of the imported element and the message.
 */
@Getter
@AllArgsConstructor
public class GridImportResultDto {

    private final GeneralImportStatus status;
    private final String importPath;
    private final String message;
}
