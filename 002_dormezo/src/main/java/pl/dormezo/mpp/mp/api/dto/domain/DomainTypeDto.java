/*
 * Editable domain type that adds a nature and a root-type flag to the id, code, name and audit
 * data of its parent. Instances built from nothing or from a code alone start with id -1. The copy
 * constructor and copy() both let the parent handle its part first, then take typeNature and
 * rootType. equals needs the exact same class, parent equality and matching nature and root flag,
 * and hashCode mixes the same parts, so equal objects hash alike.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.TypeNature;

@Getter
@Setter
public class DomainTypeDto extends AbstractTimeMarkerDto {
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TYPE_NATURE = "typeNature";
    public static final String PROPERTY_ROOT_TYPE = "rootType";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    private TypeNature typeNature;

    private boolean rootType;

    public DomainTypeDto() {
        // The no-argument form uses an empty code.
        super("");
        id = -1;
    }

    public DomainTypeDto(String code) {
        super(code);
        id = -1;
    }

    public DomainTypeDto(int id,
                         String code,
                         String name,
                         TypeNature typeNature,
                         boolean rootType,
                         String createdBy,
                         Date createdDate,
                         String modifiedBy,
                         Date modifiedDate) {
        super(code);
        this.id = id;
        this.name = name;
        this.typeNature = typeNature;
        this.rootType = rootType;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
    }

    public DomainTypeDto(DomainTypeDto source) {
        super(source);
        this.typeNature = source.typeNature;
        this.rootType = source.rootType;
    }

    @Override
    public String toString() {
        // Wraps the parent's text, so only the parent's fields appear in it.
        return "DomainTypeDto =[" + super.toString() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain DomainTypeDto,
        // even with the same data.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        DomainTypeDto that = (DomainTypeDto) o;
        return rootType == that.rootType &&
                typeNature == that.typeNature;
    }

    @Override
    public int hashCode() {
        // Includes the parent's hash to stay consistent with equals, which also requires the
        // parent's equality.
        return Objects.hash(super.hashCode(), typeNature, rootType);
    }

    public void copy(DomainTypeDto previousDto) {
        super.copy(previousDto);
        this.typeNature = previousDto.typeNature;
        this.rootType = previousDto.rootType;
    }
}
