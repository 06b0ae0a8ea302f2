/*
 * Stores SimulationDto objects as serialized content in SimulationParameters rows keyed by
 * simulation name. Persistence goes through SimulationParametersDao, and conversion through the
 * injected ObjectReaderWriter. Saving is an upsert by name that also records the current user as
 * modifier. Loading finds the row by name and converts its content back into a SimulationDto.
 * Listing and deletion go straight to the DAO.
 */
package pl.dormezo.mpp.mp.service.simulation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.simulation.SimulationParametersDao;
import pl.dormezo.mpp.domain.mp.simulation.SimulationParameters;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.mp.simulation.SimulationDto;

@Service
public class SimulationServiceImpl implements SimulationService {

    @Autowired
    private SimulationParametersDao simulationParametersDao;

    @Autowired
    private ObjectReaderWriter readerWriter;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkIfExistsByName(String simulationName) {
        return simulationParametersDao.countByName(simulationName) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(SimulationDto objectToSave) {
        // Reusing the row found by name means a repeat save overwrites the existing content
        // instead of adding a second row with the same name.
        SimulationParameters newObject = simulationParametersDao.findByName(objectToSave.getSimulationName());
        if (newObject == null) {
            newObject = new SimulationParameters();
        }
        newObject.setName(objectToSave.getSimulationName());
        newObject.setContent(readerWriter.write(objectToSave));
        newObject.setModifiedBy(LoginHelper.getCurrentUserName());

        simulationParametersDao.save(newObject);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimulationDto findByName(String name) {
        SimulationParameters simulation = simulationParametersDao.findByName(name);
        // The content is converted back by the same ObjectReaderWriter that wrote it in save, with
        // SimulationDto as the target type.
        return readerWriter.read(SimulationDto.class, simulation.getContent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SimulationDescriptorDto> findAvailableSimulation() {
        return simulationParametersDao.findAvailable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeById(Integer id) {
        simulationParametersDao.delete(id);
    }

}
