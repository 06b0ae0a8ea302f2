/*
 * Extends the basic domain element DTO with a path and a broken check based on the id sign.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * A reference to a domain element placed in a collection of another element, with the path of the
 * referenced element. A reference with a negative id is broken (its element no longer exists).
 */
@Getter
@Setter
public class DomainReferenceDto extends DomainElementBasicDto {

    private static final long serialVersionUID = 1L;

    private String path;

    public DomainReferenceDto() {
        super();
    }

    public DomainReferenceDto(int id, String code, String name, boolean head, Integer regionVersionId) {
        super(id, code, name, head, regionVersionId);
    }

    /**
     * Reads the inherited id; for example id -5 is broken, while ids 0 and 7 are not.
     */
    public boolean isBroken() {
        return id < 0;
    }

    @Override
    public String toString() {
        // Puts path first and then the parent's text inside the brackets.
        return "DomainReferenceDto [path=" + path + ", " + super.toString() + "]";
    }
}
