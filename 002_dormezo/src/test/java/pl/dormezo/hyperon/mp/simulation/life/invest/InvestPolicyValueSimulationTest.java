/*
 * Runs InvestPolicyValueSimulation over two months against a stub HyperonEngine and checks the
 * results collected by an InvestPolicyValueResultBuilder. The stub answers the funds parameter
 * with fund rates and any other code with the charges table, and its call charges 25 a month. The
 * tests therefore cover both the charges parameter and a charges function. Results are compared as
 * doubles within 1e-9.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.output.ParamValueImpl;
import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.number.NumberHolder;
import org.tordetra.engine.types.string.StringHolder;

import pl.dormezo.hyperon.mp.simulation.life.invest.api.RhinoSimulationLife;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.CapitalControl;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.Frequency;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.FundResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.InvestPolicyValueResultBuilder;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.MonthlyResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SimulationResult;
import pl.dormezo.hyperon.runtime.core.HyperonEngine;

public class InvestPolicyValueSimulationTest {

    /** A yearly rate that gives 1% a month. */
    private static final String ONE_PERCENT_A_MONTH = "0.126825030131969720661201";

    /**
     * Funds parameter "funds": F1 at 0%, F2 at 1% a month. Algorithm parameter "charges": 10% of
     * the payment (times the given "policy.discount" / 0.1), 2 a month, surrender keeps 50%; it
     * also reads "policy.age", which nobody sets.
     */
    private static final HyperonEngine ENGINE = new HyperonEngine() {
        @Override
        public ParamValue get(String code, ParamContext ctx) {
            // Only funds gets the fund table; every other code gets the charges table.
            if ("funds".equals(code)) {
                return value(new String[]{"fundID", "rate"}, row("F1", "0"), row("F2", ONE_PERCENT_A_MONTH));
            }
            // The allocation charge rate is the text given in policy.discount, 0.1 in the first
            // test.
            BigDecimal allocation = new BigDecimal((String) ctx.get("policy.discount"));
            // Read but never set, so the run records it as a missing path.
            ctx.get("policy.age");
            return value(new String[]{"phase", "code", "name", "base", "value"},
                    row("ENTRY", "ALLOC", "Allocation", "PAYMENT", allocation.toString()),
                    row("MONTHLY", "ADM", "Administration", "AMOUNT", "2"),
                    row("EXIT", "SUR", "Surrender", "SURRENDER", "0.5"));
        }

        // Every function call charges a monthly administration of 25 on the simulation passed as
        // the first argument.
        @Override
        public Object call(String name, ParamContext ctx, Object... args) {
            ((RhinoSimulationLife) args[0]).charge("MONTHLY", "ADM", "Administration", "amount", 25);
            return null;
        }
    };

    @Test
    public void computesMonthlyFundAndAccountResults() {
        // F2 receives half of each amount to invest.
        FundDefinition f2 = new FundDefinition("F2", "FUND", new BigDecimal("0.5"), "Fund two");
        // 100 is paid every month, plus 50 paid once in month 1.
        PaymentDefinition premium = new PaymentDefinition.RegularPaymentDefinition(Frequency.XP_12);
        premium.setAmount(new BigDecimal(100));
        PaymentDefinition extra = new PaymentDefinition.IrregularPaymentDefinition(1);
        extra.setAmount(new BigDecimal(50));
        SuspenseAccountDefinition account = new SuspenseAccountDefinition().withFundDefinitions(Arrays.asList(
                new FundDefinition("F1", "FUND", new BigDecimal("0.5"), "Fund one"), f2))
                .withPaymentDefinitions(Arrays.asList(premium, extra));
        account.setName("Basic");
        Map<String, String> given = new HashMap<>();
        given.put("policy.discount", "0.1");
        PolicyValueSimulationParameters parameters = parameters("charges", null, account)
                .withContextElements(given);

        SimulationResult result = run(parameters);

        assertEquals(Arrays.asList("ENTRY", "MONTHLY"), result.getChargePhasesInOrder());
        MonthlyResult month0 = result.getMonthlyResults().get(0);
        // In month 0, 100 is paid and the 10% entry charge leaves 90, so each fund gets 45. F2
        // grows 1% to 45.45, which makes 90.45; less the monthly 2, that is 88.45. Surrender keeps
        // 50%, giving 44.225.
        assertClose("88.45", month0.getTotalCapital());
        assertClose("44.225", month0.getSurrender());
        MonthlyResult month1 = result.getMonthlyResults().get(1);
        // Month 1 takes 100 plus 50, so 150 this month and 250 in all. The entry charge of 15
        // leaves 135, which is 67.5 per fund.
        assertClose("150", month1.getPaidInPremiumAmount());
        assertClose("250", month1.getTotalPaidInPremiumAmount());
        assertClose("222.569450248756", month1.getTotalCapital());
        assertClose("15", month1.getAccountResult("Basic").getChargedAmountPerPhase().get("ENTRY"));
        FundResult fund2 = month1.getAccountResult("Basic").getFundResult("F2");
        assertClose("67.5", fund2.getAmountToInvest());
        // F2's unit price starts month 1 at 1.01 and ends at 1.0201, which is 1.01 squared,
        // because the yearly rate compounds to 1% a month.
        assertClose("1.01", fund2.getInitialUnitPrice());
        assertClose("1.0201", fund2.getFinalUnitPrice());
        assertClose("109.849554675797", fund2.getFinalUnitCount());
        assertEquals(4, month1.getSuspenseAccountResults().iterator().next().getCollectedCharges().size());

        // Only a given context path that was actually read counts as used.
        assertEquals(Collections.singleton("policy.discount"), result.getUsedAdditionalPaths());
        // policy.age is read but never given, so it is reported missing, here with a count of 2,
        // and the run is flagged as not having all paths valid.
        assertEquals(Integer.valueOf(2), result.getMissingPaths().get("policy.age"));
        assertFalse(result.isAllPathsVallid());
        // The run records, on the FundDefinition passed in, the yearly rate it found for F2,
        // starting from month 0.
        assertArrayEquals(new String[]{"0"}, f2.getMonthsWhenRateChange());
        assertClose(ONE_PERCENT_A_MONTH, f2.getYearRateReturnFromMonth("0"));
    }

    @Test
    public void chargesAreLimitedToTheCapitalWhenControlled() {
        // XP_0 pays 10 once, in month 0 only.
        PaymentDefinition single = new PaymentDefinition.RegularPaymentDefinition(Frequency.XP_0);
        single.setAmount(new BigDecimal(10));
        SuspenseAccountDefinition account = new SuspenseAccountDefinition()
                .withFundDefinitions(Collections.singletonList(new FundDefinition("F1", "FUND", BigDecimal.ONE, "Fund one")))
                .withPaymentDefinitions(Collections.singletonList(single));
        account.setName("Basic");

        // No algorithm parameter is named, so there is no entry charge; the function charges 25 in
        // each month.
        SimulationResult uncontrolled = run(parameters(null, "chargesFunction", account));
        SimulationResult controlled = run(parameters(null, "chargesFunction", account)
                .withCapitalControl(CapitalControl.LIMIT_TO_CAPITAL));

        // Without control the capital goes negative, with no messages: 10 - 25 = -15 in month 0
        // and -40 in month 1.
        assertClose("-40", uncontrolled.getMonthlyResults().get(1).getTotalCapital());
        assertFalse(uncontrolled.isMessagesToShow());
        // LIMIT_TO_CAPITAL cuts month 0's charge to the 10 held and month 1's charge to nothing,
        // leaving 0, and two messages are recorded.
        assertClose("0", controlled.getMonthlyResults().get(1).getTotalCapital());
        assertClose("10", controlled.getMonthlyResults().get(0).getAccountResult("Basic").getChargedAmountPerPhase().get("MONTHLY"));
        assertEquals(2, controlled.getMessages().size());
    }

    @Test
    public void missingFundsParameterStopsTheRun() {
        // F9 is not in the funds table.
        SuspenseAccountDefinition account = new SuspenseAccountDefinition().withFundDefinitions(
                Collections.singletonList(new FundDefinition("F9", "FUND", BigDecimal.ONE, "Unknown")));
        account.setName("Basic");

        SimulationResult result = run(parameters(null, "chargesFunction", account));

        // The missing row is named by parameter and fund ID, and no month is computed.
        assertEquals(Collections.singletonList("funds[fundID=F9]"), result.getMissingRequiredParams());
        assertFalse(result.isAllParametersVallid());
        assertTrue(result.getMonthlyResults().isEmpty());
    }

    /**
     * Shared settings: a two-month term (months 0 and 1), funds read from the funds parameter, and
     * either a charges parameter or a charges function named.
     */
    private static PolicyValueSimulationParameters parameters(String algorithmParameter, String algorithmFunction,
                                                              SuspenseAccountDefinition account) {
        return new PolicyValueSimulationParameters().withInsuranceTermInMonths(2).withProductCode("UL1")
                .withAlgorithmParameterName(algorithmParameter).withAlgorithmFunctionName(algorithmFunction)
                .withFundsParameterName("funds").withSuspenseAcountDefinition(account);
    }

    /**
     * Uses a fresh simulation and builder for each run. Listeners are registered after initialize
     * and before execute, which produces the results the builder then holds.
     */
    private static SimulationResult run(PolicyValueSimulationParameters parameters) {
        InvestPolicyValueResultBuilder builder = new InvestPolicyValueResultBuilder();
        InvestPolicyValueSimulation simulation = new InvestPolicyValueSimulation(ENGINE);
        simulation.initialize(parameters);
        simulation.registerListeners(builder);
        simulation.execute();
        return builder.getSimulationResult();
    }

    /**
     * Compares as doubles within 1e-9, so scale and digits beyond that don't matter.
     */
    private static void assertClose(String expected, BigDecimal actual) {
        assertEquals(Double.parseDouble(expected), actual.doubleValue(), 1e-9);
    }

    private static ValueHolder[] row(String... cells) {
        ValueHolder[] row = new ValueHolder[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // Only a last cell that starts with a digit becomes a NumberHolder, so rates and
            // charge values are numbers while fund IDs and codes stay text.
            row[i] = i == cells.length - 1 && Character.isDigit(cells[i].charAt(0))
                    ? new NumberHolder(new BigDecimal(cells[i])) : new StringHolder(cells[i]);
        }
        return row;
    }

    /**
     * Maps each column name to its position and wraps every row in a MultiValue that shares that
     * index.
     */
    private static ParamValue value(String[] names, ValueHolder[]... rows) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            index.put(names[i], i);
        }
        List<MultiValue> values = new java.util.ArrayList<>();
        for (ValueHolder[] row : rows) {
            values.add(new MultiValue(row, index));
        }
        return new ParamValueImpl(values.toArray(new MultiValue[0]));
    }
}
