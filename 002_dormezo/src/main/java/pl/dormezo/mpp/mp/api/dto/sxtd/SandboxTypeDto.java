package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A type of the context model (sandbox). The context model type is the root of the model; a type
 * may be persisted in its own table (gmoTableName).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SandboxTypeDto extends AbstractModelElementDto {

    private static final long serialVersionUID = 1L;

    private boolean contextModel;

    private String gmoTableName;

    public SandboxTypeDto(Integer id, Date createdDate, Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }
}
