package pl.dormezo.mpp.mp.simulation.parameter;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.output.ParamValueImpl;
import org.tordetra.engine.types.number.NumberHolder;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

public class ParameterSimulatorTest {

    private static final TypeConverter TYPE = new TypeConverter();

    @Test
    public void computesEachDataSetForEverySample() {
        // parameter "price" = x * factor, both read from the context
        MpService engine = proxy(MpService.class, (method, args) -> {
            ParamContext ctx = (ParamContext) args[1];
            BigDecimal value = TYPE.getDecimal(ctx.get("x")).multiply(TYPE.getDecimal(ctx.get("factor")));
            return new ParamValueImpl(new MultiValue[]{new MultiValue(new Object[]{new NumberHolder(value)})});
        });
        ParameterSimulator simulator = new ParameterSimulator();
        ReflectionTestUtils.setField(simulator, "service", engine);
        ReflectionTestUtils.setField(simulator, "workSessionService", proxy(WorkSessionService.class, (method, args) -> null));

        SamplesDefinition samples = new SamplesDefinition();
        samples.setPropertyName("x");
        samples.setPropertyType("integer");
        samples.setSamplesType(Samples.Type.RANGE_BASED);
        samples.setSettings(Arrays.asList("1", "3", "1"));
        ParameterSimulationParameters parameters = new ParameterSimulationParameters();
        parameters.setSamples(samples);
        parameters.addDataSetConfigurations(Arrays.asList(dataSet("double", "2"), dataSet("triple", "3")));
        parameters.setParamContext(new Sandbox());
        DataSetResultBuilder results = new DataSetResultBuilder();

        simulator.initialize(parameters);
        simulator.registerListeners(results);
        simulator.execute();

        List<DataSetResult> sets = results.getSimulationResult();
        assertEquals("double", sets.get(0).getName());
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(sets.get(0).getArguments().toArray()));
        assertEquals(Arrays.asList("2", "4", "6"), numbers(sets.get(0)));
        assertEquals(Arrays.asList("3", "6", "9"), numbers(sets.get(1)));
    }

    private static DataSetDefinition dataSet(String name, String factor) {
        DataSetDefinition dataSet = new DataSetDefinition();
        dataSet.setDataSetName(name);
        dataSet.setType(ParameterSimulator.ELEMENT_TYPE_PARAMETER);
        dataSet.setName("price");
        dataSet.getOverwrittenParameters().put("factor", factor);
        return dataSet;
    }

    private static List<String> numbers(DataSetResult set) {
        return Arrays.asList(set.getValues().stream().map(v -> ((ParamValue) v).getBigDecimal().toPlainString()).toArray(String[]::new));
    }

    interface Handler {
        Object handle(java.lang.reflect.Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(ParameterSimulatorTest.class.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> method.getName().equals("toString") ? type.getSimpleName() : handler.handle(method, args));
    }
}
