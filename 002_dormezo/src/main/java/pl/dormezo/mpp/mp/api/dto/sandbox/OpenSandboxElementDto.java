/*
 * Request to open a sandbox element by type id, optionally narrowed to one attribute. A non-null
 * attribute id marks the request as an attribute-opening action. Lombok supplies the getters and
 * value equality.
 */
package pl.dormezo.mpp.mp.api.dto.sandbox;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class OpenSandboxElementDto {
    private int sandboxTypeId;
    private Integer sandboxAttributeId;

    public OpenSandboxElementDto(int typeId) {
        sandboxTypeId = typeId;
    }

    public OpenSandboxElementDto(int typeId, Integer attributeId) {
        sandboxTypeId = typeId;
        sandboxAttributeId = attributeId;
    }

    public boolean isOpenSandboxAttributeAction() {
        return sandboxAttributeId != null;
    }
}
