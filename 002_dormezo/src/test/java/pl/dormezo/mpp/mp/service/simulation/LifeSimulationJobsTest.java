/*
 * Runs the policy value simulation for product UL1 over two months. It reads two parameters
 * created in the test user's work session and never published. Both parameters take the product
 * from simulation.productCode, so the run's product code selects their rows. The premium is 100 at
 * XP_12, all of it goes into fund F1 at rate 0, and a charge of 2 is taken. So the expected
 * capital is 100 minus 2, 98, after month one, and 98 more, 196, after month two.
 */
package pl.dormezo.mpp.mp.service.simulation;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.Frequency;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.InvestPolicyValueResultBuilder;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SimulationResult;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * The policy value simulation on the program's backend, as its screen runs it: the funds and the
 * charges come from parameters the user is editing, looked up by the simulated product.
 */
public class LifeSimulationJobsTest extends BackendTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private SimulationExecutionService execution;

    @Test
    public void monthlyPaymentsBuyUnitsAndChargesComeFromTheParameters() {
        // Row: product UL1, fund F1, rate 0. The zero rate keeps the fund from growing, so the
        // totals are plain sums.
        parameter("life.funds", Arrays.asList("fundID", "rate"), new String[]{"UL1", "F1", "0"});
        // Row: product UL1, phase MONTHLY, code ADM, base AMOUNT, value 2, the flat sum taken off
        // each month.
        parameter("life.charges", Arrays.asList("phase", "code", "name", "base", "value"),
                new String[]{"UL1", "MONTHLY", "ADM", "Administration", "AMOUNT", "2"});
        PaymentDefinition premium = new PaymentDefinition.RegularPaymentDefinition(Frequency.XP_12);
        premium.setAmount(new BigDecimal("100"));
        // A split of 1 puts the whole payment into F1, the fund the parameter row names.
        SuspenseAccountDefinition account = new SuspenseAccountDefinition()
                .withFundDefinitions(Collections.singletonList(new FundDefinition("F1", "FUND", BigDecimal.ONE, "Fund one")))
                .withPaymentDefinitions(Collections.singletonList(premium));
        account.setName("Basic");
        PolicyValueSimulationParameters run = new PolicyValueSimulationParameters().withProductCode("UL1")
                .withInsuranceTermInMonths(2).withFundsParameterName("life.funds")
                .withAlgorithmParameterName("life.charges").withSuspenseAcountDefinition(account);
        InvestPolicyValueResultBuilder results = new InvestPolicyValueResultBuilder();

        // Runs inside the bound session so the simulation reads the unpublished parameters.
        inSession(() -> execution.executeSimulation(run, results));

        SimulationResult result = results.getSimulationResult();
        assertEquals(Collections.emptyList(), result.getMissingRequiredParams());
        // compareTo ignores scale, so 98 and 98.00 both pass.
        assertEquals(0, new BigDecimal("98").compareTo(result.getMonthlyResults().get(0).getTotalCapital()));
        assertEquals(0, new BigDecimal("196").compareTo(result.getMonthlyResults().get(1).getTotalCapital()));
    }

    /** A parameter keyed by simulation.productCode, with the given outputs (rate and value numbers) and one row. */
    private void parameter(String code, List<String> outputs, String[] row) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        InputLevelDto product = new InputLevelDto();
        product.setCode("product");
        product.setType("string");
        product.setSource("simulation.productCode");
        parameter.addInputLevel(product);
        // Rate and value become numbers and every other output a string. The row lists the product
        // key first, then the outputs in this order.
        for (String name : outputs) {
            OutputLevelDto output = new OutputLevelDto();
            output.setCode(name);
            output.setType(name.equals("rate") || name.equals("value") ? "number" : "string");
            parameter.addOutputLevel(output);
        }
        inSession(() -> crud.addRows(parameters.createParameter(parameter).getId(), Collections.singletonList(row)));
    }

    private void inSession(Runnable action) {
        // Unbinding in finally keeps a failing action from leaving the session bound.
        as("lena", () -> {
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                action.run();
                return null;
            } finally {
                SessionManager.unbind();
            }
        });
    }
}
