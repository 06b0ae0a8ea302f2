/*
 * Holds one changed-element row. All fields are final and are set through the all-arguments
 * constructor in declaration order. No setters are generated.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The last operation made on an element in a work session: who made it, when, and in which region
 * version ("REGION/NUMBER", null for a global element).
 */
@Getter
@ToString
@AllArgsConstructor
public class WorkSessionChangedElementDto {

    private final int id;

    /**
     * Kept separate from id, which identifies the change record rather than the element.
     */
    private final int elementId;

    private final String code;

    private final Date operationDate;

    private final MpOperation operation;

    private final String modifiedBy;

    private final MpElementType elementType;

    private final String regionVersion;
}
