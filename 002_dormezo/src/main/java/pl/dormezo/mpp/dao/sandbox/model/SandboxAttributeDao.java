/*
 * Spring Data repository for SandboxAttribute rows keyed by Integer, adding two JPQL lookups to
 * the inherited CRUD methods.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttribute;

public interface SandboxAttributeDao extends CrudRepository<SandboxAttribute, Integer> {

    /**
     * Matches on both the owning type's id and the attribute name; with a single-entity return,
     * Spring Data yields null when nothing matches.
     */
    @Query("FROM SandboxAttribute sa where sa.type.id=:typeId and sa.name=:name")
    SandboxAttribute findByTypeIdAndName(@Param("typeId") final int typeId, @Param("name") String name);

    /**
     * Returns every attribute whose dataType refers to the sandbox type with this id.
     */
    @Query("from SandboxAttribute where dataType.sandboxType.id = :id")
    List<SandboxAttribute> findAllTypesUsedAsAttributes(@Param("id") int id);
}
