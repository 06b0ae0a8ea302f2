/*
 * Holds one attribute definition for serialization: its containing type id, its data type, a
 * multivalue flag, and how and where it is persisted through GMO. Lombok generates the other
 * accessors and an equals/hashCode that includes superclass state. setGmoPersistence reads
 * dataType and multivalue, so set those before it.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;

@Data
@EqualsAndHashCode(callSuper = true)
public class SandboxAttributeDto extends AbstractModelElementDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer containingTypeId;

    private SandboxDataTypeDto dataType;

    private boolean multivalue = false;

    private SandboxAttrGmoPersistence gmoPersistence;

    private String gmoColumnName;

    public SandboxAttributeDto() {
        super();
    }

    public SandboxAttributeDto(Integer id, Date createdDate, Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }

    /**
     * Null becomes NO. Any other mode becomes YES for a sandbox-defined or multivalue attribute,
     * and YES then becomes GENERIC for a SMART_PARAM type. For example, GENERIC with a SANDBOX
     * type ends as YES.
     */
    public void setGmoPersistence(SandboxAttrGmoPersistence gmo) {
        this.gmoPersistence = (gmo != null) ? gmo : SandboxAttrGmoPersistence.NO;

        if (((this.dataType != null && this.dataType.isDefinedBySandbox()) || this.isMultivalue())
                && this.gmoPersistence != SandboxAttrGmoPersistence.NO) {
            this.gmoPersistence = SandboxAttrGmoPersistence.YES;
        }
        if (this.dataType != null && this.dataType.isDefinedByTordeTra()
                && this.gmoPersistence == SandboxAttrGmoPersistence.YES) {
            this.gmoPersistence = SandboxAttrGmoPersistence.GENERIC;
        }
    }

    /**
     * Empty and whitespace-only names are both stored as null.
     */
    public void setGmoColumnName(String gmoColumnName) {
        if (StringUtils.isBlank(gmoColumnName)) {
            this.gmoColumnName = null;
        } else {
            this.gmoColumnName = gmoColumnName;
        }
    }
}
