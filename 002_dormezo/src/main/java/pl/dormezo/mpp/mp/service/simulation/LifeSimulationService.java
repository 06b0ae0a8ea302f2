/*
 * Contract for keeping life simulation setups by name (existence check, save, load, list, delete
 * by id). It also looks up the parameter and function codes of a category and the fund rows valid
 * at a date.
 */
package pl.dormezo.mpp.mp.service.simulation;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.mp.simulation.LifeSimulationDto;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

public interface LifeSimulationService {

    boolean checkIfExistsByName(String simulationName);

    void save(LifeSimulationDto objectToSave);

    LifeSimulationDto findByName(String name);

    List<SimulationDescriptorDto> findAvailableSimulation();

    void removeById(Integer id);

    List<String> findMppParameterByCategoryCode(String categoryCode);

    List<String[]> getFundsData(String fundParam, Date vd);
}
