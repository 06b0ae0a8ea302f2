/*
 * Stores LifeSimulationDto objects as indented JSON in LifeSimulationParameters rows keyed by
 * simulation name, and answers lookups against the parameter engine through MpService. Saving is
 * an upsert: a row with the same name is overwritten, otherwise a new row is created, and the
 * current user is recorded as modifier. Jackson mix-ins shape the JSON. The writer registers both
 * the fund and payment mix-ins, while the reader registers only the payment one, whose @type
 * property lets each payment definition be rebuilt as its concrete class. Fund data comes from
 * evaluating a parameter at a date, with one retry under the parameter's first level code if the
 * default level yields nothing.
 */
package pl.dormezo.mpp.mp.service.simulation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tordetra.engine.core.context.DefaultContext;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.simulation.LifeSimulationParametersDao;
import pl.dormezo.mpp.domain.mp.simulation.LifeSimulationParameters;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.simulation.LifeSimulationDto;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

@Service
public class LifeSimulationServiceImpl implements LifeSimulationService {

    @Autowired
    private LifeSimulationParametersDao dao;

    @Autowired
    private MpService mpService;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkIfExistsByName(String simulationName) {
        return dao.countByName(simulationName) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(LifeSimulationDto parameters) {
        // Reusing the row found by name means a second save under the same name overwrites the
        // stored JSON instead of adding a row.
        LifeSimulationParameters newObject = dao.findByName(parameters.getSimulationName());
        if (newObject == null) {
            newObject = new LifeSimulationParameters();
        }
        newObject.setName(parameters.getSimulationName());
        newObject.setContent(write(parameters));
        newObject.setModifiedBy(LoginHelper.getCurrentUserName());
        dao.save(newObject);
    }

    private String write(LifeSimulationDto parameters) {
        StringWriter out = new StringWriter();
        try {
            // A fresh mapper is built on each call. INDENT_OUTPUT pretty-prints the stored JSON,
            // the fund mix-in drops the ignored FundDefinition methods, and the payment mix-in
            // adds the @type class property.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT)
                    .addMixIn(FundDefinition.class, FundDefinitionJsonMixIn.class)
                    .addMixIn(PaymentDefinition.class, PaymentDefinitionJsonMixIn.class);
            objectMapper.writeValue(out, parameters);
        } catch (Exception e) {
            // Any serialization failure is rethrown unchecked before dao.save runs, so nothing is
            // stored when writing fails.
            throw new RuntimeException("Error writing to json", e);
        }
        return out.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LifeSimulationDto findByName(String name) {
        LifeSimulationParameters param = dao.findByName(name);
        return read(LifeSimulationDto.class, param.getContent());
    }

    private LifeSimulationDto read(Class<LifeSimulationDto> type, String content) {
        try {
            // Only the payment mix-in is registered here; its @type property tells Jackson which
            // PaymentDefinition class to instantiate.
            ObjectMapper objectMapper = new ObjectMapper()
                    .addMixIn(PaymentDefinition.class, PaymentDefinitionJsonMixIn.class);
            LifeSimulationDto obj = objectMapper.readValue(new StringReader(content), type);
            return obj;
        } catch (Exception e) {
            throw new RuntimeException("Error reading " + type + " from json", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SimulationDescriptorDto> findAvailableSimulation() {
        return dao.findAvailable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeById(Integer id) {
        dao.delete(id);
    }

    @Override
    public List<String> findMppParameterByCategoryCode(String categoryCode) {
        // Codes are collected from parameters first, then from functions, both filtered to the
        // single given category and appended to one list.
        List<String> result = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        categories.add(categoryCode);

        ParamFilter filter = new ParamFilter();
        filter.setPlusCategories(categories);
        // Page 0 with size Integer.MAX_VALUE requests every match in a single page.
        for (ParameterDto param : mpService.findParameters(filter, new PageRequest(0, Integer.MAX_VALUE))) {
            result.add(param.getCode());
        }

        FunctionFilter funcfilter = new FunctionFilter();
        funcfilter.setPlusCategories(categories);
        for (FunctionDto param : mpService.findFunctions(funcfilter, new PageRequest(0, Integer.MAX_VALUE))) {
            result.add(param.getCode());
        }
        return result;
    }

    @Override
    public List<String[]> getFundsData(String fundParam, Date vd) {
        // The first attempt binds the date to the level named proposal.calculationDate.
        String levelName = "proposal.calculationDate";
        ParamValue value = mpService.get(fundParam, new DefaultContext().with(levelName, vd, true));

        // If that yields nothing, the parameter definition is fetched (first match only) and its
        // first level's code becomes the level name for one retry. When the definition or its
        // first level is absent, the retry reuses the default name.
        if (value == null) {
            List<ParameterDto> parameter = mpService.findParameters(new ParamFilter(fundParam), new PageRequest(0, 1));
            if (parameter != null && !parameter.isEmpty() && parameter.get(0) != null && parameter.get(0).getAllLevels().get(0) != null) {
                levelName = parameter.get(0).getAllLevels().get(0).getCode();
            }
            value = mpService.get(fundParam, new DefaultContext().with(levelName, vd, true));

            if (value == null) {
                // No value under either level name returns null, not an empty list.
                return null;
            }
        }

        // Each result row becomes a three-element array in fixed order: fundID, fundName,
        // fundShortName. For example, a value with 2 rows gives a list of 2 arrays.
        List<String[]> funds = new ArrayList<>(value.size());
        for (MultiValue row : value.rows()) {
            funds.add(new String[]{row.getString("fundID"), row.getString("fundName"), row.getString("fundShortName")});
        }

        return funds;
    }
}
