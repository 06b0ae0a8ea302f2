/*
 * Spring Data repository for LifeSimulationParameters, offering a name count, a derived name
 * lookup and a lightweight listing of every stored parameter set.
 */
package pl.dormezo.mpp.dao.simulation;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.simulation.LifeSimulationParameters;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

public interface LifeSimulationParametersDao extends CrudRepository<LifeSimulationParameters, Integer> {

    /**
     * Counts rows with exactly this name without loading entities; a result above zero means the
     * name is already used.
     */
    @Query("SELECT count(d.id) FROM LifeSimulationParameters d where d.name=:name")
    long countByName(@Param("name") String name);

    LifeSimulationParameters findByName(String name);

    /**
     * Projects id, name, modifiedDate and modifiedBy of every row into a SimulationDescriptorDto,
     * with no filter and no ordering.
     */
    @Query("SELECT  new pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto(b.id, b.name, b.modifiedDate, b.modifiedBy) FROM LifeSimulationParameters b")
    List<SimulationDescriptorDto> findAvailable();

}
