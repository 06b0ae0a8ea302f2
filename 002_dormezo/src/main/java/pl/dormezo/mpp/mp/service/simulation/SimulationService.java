/*
 * Contract for keeping simulation setups by name: existence check, save, load by name, listing
 * descriptors and deletion by id.
 */
package pl.dormezo.mpp.mp.service.simulation;

import java.util.List;

import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.mp.simulation.SimulationDto;

public interface SimulationService {

    boolean checkIfExistsByName(String simulationName);

    void save(SimulationDto objectToSave);

    SimulationDto findByName(String name);

    List<SimulationDescriptorDto> findAvailableSimulation();

    void removeById(Integer id);
}
