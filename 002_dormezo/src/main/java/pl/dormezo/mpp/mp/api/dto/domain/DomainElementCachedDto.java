/*
 * Extends the domain element DTO with a tree path set through its setter.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * A domain element read from the domain cache (not from the database), with its path in the
 * domain tree.
 */
@Getter
@Setter
public class DomainElementCachedDto extends DomainElementDto {

    private static final long serialVersionUID = 1L;

    private String path;

    /**
     * path is not set here and stays null until setPath is called.
     */
    public DomainElementCachedDto(Integer id, String code, String name, boolean head, Integer versionId) {
        super(id, code, name, head, versionId);
    }
}
