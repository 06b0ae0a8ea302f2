/*
 * Spring Data repository for SandboxType rows, where every custom query is scoped by the name of
 * the owning definition, passed in as profile. The list queries sort by type name ascending, and
 * one of them builds SandboxDataTypeDto objects directly instead of entities.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxType;

public interface SandboxTypeDao extends CrudRepository<SandboxType, Integer> {

    /**
     * Keeps only types flagged contextModel=1 in the named definition; the single return value
     * relies on there being at most one such type.
     */
    @Query("FROM SandboxType sxt where sxt.contextModel=1 AND sxt.definition.name = :profile")
    SandboxType findContextModelTypeByDefinitionName(@Param("profile") final String profile);

    @Query("FROM SandboxType sxt where sxt.definition.name = :profile ORDER BY sxt.name ASC")
    List<SandboxType> findAllByDefinitionName(@Param("profile") final String profile);

    /**
     * The JPQL constructor expression fills each SandboxDataTypeDto from name and id, so no full
     * entities are loaded.
     */
    @Query("SELECT new pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto(sxt.name, sxt.id) FROM SandboxType sxt where sxt.definition.name = :profile ORDER BY sxt.name ASC")
    List<SandboxDataTypeDto> findAllDataTypesByDefinitionName(@Param("profile") final String profile);

    /**
     * The type name is matched only within the given definition, not across all definitions.
     */
    @Query("FROM SandboxType sxt where sxt.definition.name = :profile and sxt.name=:name")
    SandboxType findByName(@Param("profile") final String profile, @Param("name") String name);
}
