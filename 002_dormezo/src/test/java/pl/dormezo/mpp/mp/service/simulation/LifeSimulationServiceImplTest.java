/*
 * Saves a simulation and opens it again by name. The DAO is replaced by a dynamic proxy over a map
 * keyed by simulation name. The service turns the DTO's parameters into the stored entity on save
 * and rebuilds them on findByName. Each assertion checks one field that must survive that round
 * trip: term, variant, funds parameter, context, capital control, and the fund and both payment
 * kinds of the account.
 */
package pl.dormezo.mpp.mp.service.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.CapitalControl;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.Frequency;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SimulationVariant;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.mpp.dao.simulation.LifeSimulationParametersDao;
import pl.dormezo.mpp.domain.mp.simulation.LifeSimulationParameters;
import pl.dormezo.mpp.mp.simulation.LifeSimulationDto;

public class LifeSimulationServiceImplTest {

    @Test
    public void savedSimulationOpensWithItsParameters() {
        Map<String, LifeSimulationParameters> stored = new HashMap<>();
        // save stores the entity under its name and returns it, and findByName reads it back.
        // Every other method returns the string "dao", which fails for most return types, so the
        // service must use only these two here.
        LifeSimulationParametersDao dao = (LifeSimulationParametersDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LifeSimulationParametersDao.class}, (proxy, method, args) -> {
                    if (method.getName().equals("save")) {
                        stored.put(((LifeSimulationParameters) args[0]).getName(), (LifeSimulationParameters) args[0]);
                        return args[0];
                    }
                    return method.getName().equals("findByName") ? stored.get(args[0]) : "dao";
                });
        LifeSimulationServiceImpl service = new LifeSimulationServiceImpl();
        // No container runs here, so the private field dao is set by reflection before any call.
        ReflectionTestUtils.setField(service, "dao", dao);

        FundDefinition fund = new FundDefinition("F1", "FUND", new BigDecimal("0.25"), "Fund one");
        fund.recordYearRateReturn(0, new BigDecimal("0.05"));
        PaymentDefinition premium = new PaymentDefinition.RegularPaymentDefinition(Frequency.XP_4);
        premium.setAmount(new BigDecimal("300"));
        premium.setPaymentSource("PREMIUM");
        // An irregular payment of 50 in month 7; isDue(7) below proves the month survived.
        PaymentDefinition extra = new PaymentDefinition.IrregularPaymentDefinition(7);
        extra.setAmount(new BigDecimal("50"));
        extra.setPaymentSource("AVC");
        SuspenseAccountDefinition account = new SuspenseAccountDefinition()
                .withFundDefinitions(Collections.singletonList(fund)).withPaymentDefinitions(Arrays.asList(premium, extra));
        account.setName("Basic");
        LifeSimulationDto dto = new LifeSimulationDto();
        dto.setSimulationName("S1");
        dto.setParameters(new PolicyValueSimulationParameters().withInsuranceTermInMonths(120).withProductCode("UL1")
                .withSimulationVariant(SimulationVariant.OPTIMISTIC).withAlgorithmFunctionName("f.charges")
                .withFundsParameterName("funds").withContextElements(Collections.singletonMap("policy.age", "40"))
                .withCapitalControl(CapitalControl.LIMIT_TO_CAPITAL).withSuspenseAcountDefinition(account));

        service.save(dto);
        // The map hands back the same entity that save stored, so what is checked is the
        // conversion out to the entity and back in.
        PolicyValueSimulationParameters read = service.findByName("S1").getParameters();

        assertEquals(120, read.getInsuranceTermInMonths());
        assertEquals(SimulationVariant.OPTIMISTIC, read.getSimulationVariant());
        assertEquals("funds", read.getFundsParams());
        assertEquals("40", read.getContextElements().get("policy.age"));
        assertEquals(CapitalControl.LIMIT_TO_CAPITAL, read.getCapitalControl());
        SuspenseAccountDefinition readAccount = read.getSuspenseAccountDefinitions().get(0);
        assertEquals("Fund one", readAccount.getFundDefinitions().get(0).getName());
        // compareTo is used so that a different scale after the round trip still passes.
        assertEquals(0, readAccount.getFundDefinitions().get(0).getSplit().compareTo(new BigDecimal("0.25")));
        PaymentDefinition readPremium = readAccount.getPaymentDefinitions().get(0);
        // The casts also check that each payment comes back as its own subtype, in the order
        // saved.
        assertEquals(Frequency.XP_4, ((PaymentDefinition.RegularPaymentDefinition) readPremium).getFrequency());
        assertEquals("PREMIUM", readPremium.getPaymentSource());
        PaymentDefinition readExtra = readAccount.getPaymentDefinitions().get(1);
        assertEquals(Integer.valueOf(7), ((PaymentDefinition.IrregularPaymentDefinition) readExtra).getMonthNumber());
        assertTrue(readExtra.isDue(7));
    }
}
