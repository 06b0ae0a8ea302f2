/*
 * Spring Data repository for SimulationParameters, providing a name count, a derived name lookup
 * and a descriptor listing of all stored sets.
 */
package pl.dormezo.mpp.dao.simulation;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.simulation.SimulationParameters;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

public interface SimulationParametersDao extends CrudRepository<SimulationParameters, Integer> {

    /**
     * Exact-name count that loads no entities; zero means the name is free.
     */
    @Query("SELECT count(d.id) FROM SimulationParameters d where d.name=:name")
    long countByName(@Param("name") String name);

    SimulationParameters findByName(String name);

    /**
     * Every row becomes a SimulationDescriptorDto holding id, name, modifiedDate and modifiedBy;
     * the list is unfiltered and unordered.
     */
    @Query("SELECT  new pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto(b.id, b.name, b.modifiedDate, b.modifiedBy) FROM SimulationParameters b")
    List<SimulationDescriptorDto> findAvailable();

}
