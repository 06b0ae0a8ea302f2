/*
 * Operations a simulation picker needs: listing saved simulations, opening one by name, deleting
 * one by id.
 */
package pl.dormezo.mpp.ui.simulation;

import java.util.List;

import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

public interface SimulationSelection {

    void openSimulationParameters(String name);

    List<SimulationDescriptorDto> getAvailableSimulations();

    void removeSimulation(Integer id);

}
