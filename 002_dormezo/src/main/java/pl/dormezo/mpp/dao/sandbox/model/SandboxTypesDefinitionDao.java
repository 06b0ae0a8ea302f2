/*
 * Spring Data repository for SandboxTypesDefinition rows, with a derived lookup by name and a bulk
 * update that stamps modifiedDate.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.mp.sandbox.definition.SandboxTypesDefinition;

public interface SandboxTypesDefinitionDao extends CrudRepository<SandboxTypesDefinition, Integer> {

    SandboxTypesDefinition findByName(String name);

    /**
     * Bulk JPQL update using the database's current_timestamp; it needs an active transaction and
     * bypasses already-loaded entities.
     */
    @Modifying
    @Query(value = "update SandboxTypesDefinition set modifiedDate = current_timestamp where name = :name")
    void updateTimestamp(@Param("name") String name);
}
