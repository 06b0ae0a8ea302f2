/*
 * Runs the month-by-month value simulation of a unit-linked policy through a HyperonEngine and
 * reports it as events. execute builds a Run, whose execute evaluates the funds parameter each
 * month in fundRates, then lets every Account pay in, ask the algorithm for its charges through
 * charges, and move units and prices; the month's totals become a MonthlyResult event. Run and
 * Account hold all mutable state of one run, and the simulation values written into the shared
 * LifeSimulationContext before each engine call tell the engine which month and account it serves.
 * initialize must come before execute.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListenerSupport;
import pl.dormezo.hyperon.mp.simulation.life.invest.api.RhinoSimulationLife;
import pl.dormezo.hyperon.mp.simulation.life.invest.charge.Charge;
import pl.dormezo.hyperon.mp.simulation.life.invest.charge.ChargeBase;
import pl.dormezo.hyperon.mp.simulation.life.invest.charge.CollectedCharge;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.CapitalControl;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.FundResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.MonthlyResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SuspenseAccountResult;
import pl.dormezo.hyperon.runtime.core.HyperonEngine;

/**
 * Simulates the value of a unit-linked policy month by month (months 0 to term - 1). Each month:
 * <ol>
 * <li>the funds parameter is evaluated; its rows give each fund's yearly rate of return in the
 * columns "fundID" and "rate" (a fraction; empty is 0). Every fund of the accounts needs a row;</li>
 * <li>for each suspense account, the payments due in the month are paid in and split over the
 * account's funds; the algorithm sets the month's charges: a parameter by its rows (columns
 * "phase", "code", "name", "base", "value"), or a function, called with the {@link RhinoSimulationLife}
 * object, through its {@code charge} method;</li>
 * <li>PAYMENT charges are taken from the payment before it buys units at the month's opening unit
 * price; the unit prices then grow by the funds' rates compounded to a month; CAPITAL and AMOUNT
 * charges are then taken, in their order, by cancelling units of each fund in proportion to its
 * capital (by the split when there is no capital), limited to the capital left when the capital
 * control says so; SURRENDER charges give the surrender value.</li>
 * </ol>
 * Unit prices start at 1. While the engine evaluates, it reads the simulation's own values from the
 * context: "simulation.productCode", ".variant", ".insuranceTerm", ".month" (from 0), ".year" (from
 * 1), ".sumAssured" and ".insuredAge" (when set) and, for the algorithm, ".account", ".payment",
 * ".capital" (at the start of the month) and ".totalPaid"; any other path is read from the given
 * context elements, and reported as missing when it is not there. A missing funds parameter (or
 * fund row) or algorithm stops the run and is reported as a missing required parameter.
 */
public class InvestPolicyValueSimulation implements Simulator {

    private static final Logger log = LoggerFactory.getLogger(InvestPolicyValueSimulation.class);

    /**
     * DECIMAL64 (16 digits, half-even rounding) is used for every multiplication and division, so
     * amounts are rounded at each step rather than kept exact.
     */
    private static final MathContext MC = MathContext.DECIMAL64;
    private static final String SIMULATION = "simulation.";

    private final HyperonEngine engine;
    private final SimulationListenerSupport listenerSupport = new SimulationListenerSupport();
    private PolicyValueSimulationParameters parameters;

    public InvestPolicyValueSimulation(HyperonEngine engine) {
        this.engine = engine;
    }

    @Override
    public void initialize(Object parameters) {
        // The cast throws ClassCastException for any other parameter object; execute reads the
        // stored object, so initialize must come first.
        this.parameters = (PolicyValueSimulationParameters) parameters;
    }

    @Override
    public void registerListeners(SimulationListener... listeners) {
        listenerSupport.registerListeners(Arrays.asList(listeners));
    }

    /**
     * Raises the start event, one event per computed month, and the end event, the last also when
     * the run fails.
     */
    @Override
    public void execute() {
        // Null context elements are replaced by an empty map, so the context is always built from
        // a map.
        Map<String, String> given = parameters.getContextElements() == null
                ? Collections.<String, String>emptyMap() : parameters.getContextElements();
        Run run = new Run(new LifeSimulationContext(given));
        // The start event precedes any engine call, and the finished event in the finally block
        // carries whatever the run gathered before it stopped, missing parameters included.
        dispatch(PolicyValueSimulationEvent.started(this));
        try {
            run.execute();
        } finally {
            // Phases and missing and used paths are copied, so listeners see them as they stood at
            // the end; messages and missing parameters are handed over as the run's own lists.
            dispatch(PolicyValueSimulationEvent.finished(this, new ArrayList<>(run.phases), run.messages,
                    new LinkedHashMap<>(run.context.getMissingPaths()), run.missingRequiredParams,
                    new LinkedHashSet<>(run.context.getUsedPaths())));
        }
    }

    private void dispatch(SimulationEvent event) {
        listenerSupport.dispatchEvent(event);
    }

    /**
     * The state of one run.
     */
    private final class Run {
        /**
         * Shared by every engine call of the run; its simulation values are set anew before each
         * call.
         */
        private final LifeSimulationContext context;
        /**
         * Charge phases in the order first met, across all months and accounts.
         */
        private final Set<String> phases = new LinkedHashSet<>();
        /**
         * Notes about charges that were limited to the capital.
         */
        private final List<String> messages = new ArrayList<>();
        /**
         * Names of required inputs found missing; any entry means the run stopped early.
         */
        private final List<String> missingRequiredParams = new ArrayList<>();
        private final List<Account> accounts = new ArrayList<>();

        Run(LifeSimulationContext context) {
            this.context = context;
        }

        void execute() {
            // Both checks happen before any month is simulated, so a run without funds parameter
            // or algorithm sends only the start and finished events.
            if (StringUtils.isBlank(parameters.getFundsParams())) {
                missingRequiredParams.add("funds parameter");
                return;
            }
            if (StringUtils.isBlank(parameters.getAlgorithmParameterName())
                    && StringUtils.isBlank(parameters.getAlgorithmFunctionName())) {
                missingRequiredParams.add("algorithm");
                return;
            }
            // Creating the accounts calls clearRateChanges on each fund definition and starts unit
            // prices at 1 and units at 0.
            for (SuspenseAccountDefinition definition : parameters.getSuspenseAccountDefinitions()) {
                accounts.add(new Account(definition));
            }
            BigDecimal totalPaid = BigDecimal.ZERO;
            // Months count from 0, so a term of 24 runs months 0 to 23; a term of 0 or less runs
            // none.
            for (int month = 0; month < parameters.getInsuranceTermInMonths(); month++) {
                Map<String, BigDecimal> rates = fundRates(month);
                // A missing funds value or fund row ends the run here; months already dispatched
                // stay sent.
                if (rates == null) {
                    return;
                }
                BigDecimal paid = BigDecimal.ZERO;
                List<SuspenseAccountResult> accountResults = new ArrayList<>();
                for (Account account : accounts) {
                    accountResults.add(account.simulate(month, rates));
                    // Account.simulate sets payment, so it must run before the field is read.
                    paid = paid.add(account.payment);
                }
                // Example: payments of 100 and 50 in month 0 and 100 in month 1 give paid 150 then
                // 100, and totals 150 then 250.
                totalPaid = totalPaid.add(paid);
                MonthlyResult result = new MonthlyResult(month, paid, totalPaid);
                accountResults.forEach(result::addAccountResult);
                // One event per completed month, sent before the next month is evaluated, so
                // listeners see months in order.
                dispatch(PolicyValueSimulationEvent.month(InvestPolicyValueSimulation.this, result));
            }
        }

        /**
         * @return fund code to yearly rate, or null when the funds parameter gives nothing or lacks
         *         a fund of the accounts
         */
        private Map<String, BigDecimal> fundRates(int month) {
            // The month's general simulation values are set before the funds parameter is
            // evaluated, so a funds table can depend on month, year or age.
            context.setSimulationValues(simulationValues(month));
            ParamValue value = engine.get(parameters.getFundsParams(), context);
            if (value == null) {
                missingRequiredParams.add(parameters.getFundsParams());
                return null;
            }
            Map<String, BigDecimal> rates = new HashMap<>();
            // A later row with the same fundID overwrites an earlier one, and an empty rate counts
            // as 0.
            for (MultiValue row : value) {
                BigDecimal rate = row.getBigDecimal("rate");
                rates.put(row.getString("fundID"), rate == null ? BigDecimal.ZERO : rate);
            }
            // Every fund of every account needs a row; the first one missing is reported as
            // parameter[fundID=code] and stops the run.
            for (Account account : accounts) {
                for (FundDefinition fund : account.definition.getFundDefinitions()) {
                    if (!rates.containsKey(fund.getCode())) {
                        missingRequiredParams.add(parameters.getFundsParams() + "[fundID=" + fund.getCode() + "]");
                        return null;
                    }
                    // The month's yearly rate is handed to the fund definition before the accounts
                    // use it.
                    fund.recordYearRateReturn(month, rates.get(fund.getCode()));
                }
            }
            return rates;
        }

        private Map<String, Object> simulationValues(int month) {
            Map<String, Object> values = new HashMap<>();
            values.put(SIMULATION + "productCode", parameters.getProductCode());
            values.put(SIMULATION + "variant", parameters.getSimulationVariant() == null ? null
                    : parameters.getSimulationVariant().name());
            values.put(SIMULATION + "insuranceTerm", parameters.getInsuranceTermInMonths());
            values.put(SIMULATION + "month", month);
            // Integer division: months 0 to 11 are year 1 and month 12 starts year 2; the age
            // rises likewise, so entry age 30 gives 32 in month 25.
            values.put(SIMULATION + "year", month / 12 + 1);
            if (parameters.getSumAssured() != null) {
                values.put(SIMULATION + "sumAssured", parameters.getSumAssured());
            }
            if (parameters.getInsuredAgeAtEntry() != null) {
                values.put(SIMULATION + "insuredAge", parameters.getInsuredAgeAtEntry() + month / 12);
            }
            return values;
        }

        /**
         * @return the charges the algorithm sets for the account in the month
         */
        private List<Charge> charges(int month, String account, BigDecimal payment, BigDecimal capital,
                                     BigDecimal totalPaid) {
            // Starts from the month's general values and adds the account's own; the map is
            // rebuilt for each call, so it holds nothing from another account.
            Map<String, Object> values = simulationValues(month);
            values.put(SIMULATION + "account", account);
            values.put(SIMULATION + "payment", payment);
            values.put(SIMULATION + "capital", capital);
            values.put(SIMULATION + "totalPaid", totalPaid);
            context.setSimulationValues(values);

            List<Charge> charges = new ArrayList<>();
            // A named algorithm parameter takes precedence; the function is used only when the
            // parameter name is blank.
            if (StringUtils.isNotBlank(parameters.getAlgorithmParameterName())) {
                ParamValue value = engine.get(parameters.getAlgorithmParameterName(), context);
                // A null parameter value gives no charges for the account and month; unlike a
                // missing funds parameter, it does not stop the run.
                if (value != null) {
                    for (MultiValue row : value) {
                        // An empty value counts as 0; phase, code and name are taken as given, and
                        // the base text goes through ChargeBase.of.
                        BigDecimal v = row.getBigDecimal("value");
                        charges.add(new Charge(row.getString("phase"), row.getString("code"), row.getString("name"),
                                ChargeBase.of(row.getString("base")), v == null ? BigDecimal.ZERO : v));
                    }
                }
            } else {
                String variant = parameters.getSimulationVariant() == null ? null : parameters.getSimulationVariant().name();
                // The charges list is passed inside the object, so charges recorded through its
                // charge method end up in the list returned below; the call's return value is not
                // used.
                engine.call(parameters.getAlgorithmFunctionName(), context,
                        new RhinoSimulationLife(parameters.getProductCode(), variant,
                                parameters.getInsuranceTermInMonths(), month, account, payment, capital, totalPaid,
                                charges));
            }
            return charges;
        }

        /**
         * A suspense account during the run: its funds' unit prices and counts.
         */
        private final class Account {
            private final SuspenseAccountDefinition definition;
            /**
             * Keyed by the fund definitions in the account's order; prices and units always hold
             * the same keys, and every fund loop below walks units.keySet().
             */
            private final Map<FundDefinition, BigDecimal> prices = new LinkedHashMap<>();
            private final Map<FundDefinition, BigDecimal> units = new LinkedHashMap<>();
            /**
             * This month's payment, read by Run.execute after simulate.
             */
            private BigDecimal payment = BigDecimal.ZERO;
            /**
             * Payments of this account over all months, including the current one by the time
             * charges are asked for.
             */
            private BigDecimal totalPaid = BigDecimal.ZERO;

            Account(SuspenseAccountDefinition definition) {
                this.definition = definition;
                for (FundDefinition fund : definition.getFundDefinitions()) {
                    fund.clearRateChanges();
                    prices.put(fund, BigDecimal.ONE);
                    units.put(fund, BigDecimal.ZERO);
                }
            }

            SuspenseAccountResult simulate(int month, Map<String, BigDecimal> rates) {
                String name = definition.getName();
                // Reset each month; payments that are not due or have no amount add nothing.
                payment = BigDecimal.ZERO;
                for (PaymentDefinition p : definition.getPaymentDefinitions()) {
                    if (p.isDue(month) && p.getAmount() != null) {
                        payment = payment.add(p.getAmount());
                    }
                }
                totalPaid = totalPaid.add(payment);

                // capital() here is what last month left, before this payment buys units and
                // before prices grow.
                List<Charge> charges = charges(month, name, payment, capital(), totalPaid);
                SuspenseAccountResult result = new SuspenseAccountResult(name);

                Map<FundDefinition, BigDecimal> toInvest = new LinkedHashMap<>();
                for (FundDefinition fund : units.keySet()) {
                    // The gross amount per fund is payment times split: a payment of 100 with
                    // splits 0.6 and 0.4 gives 60 and 40.
                    toInvest.put(fund, payment.multiply(split(fund), MC));
                }
                for (Charge charge : charges) {
                    if (charge.getBase() == ChargeBase.PAYMENT) {
                        phases.add(charge.getPhase());
                        for (FundDefinition fund : units.keySet()) {
                            // Each PAYMENT charge is a fraction of the fund's part of the payment:
                            // value 0.05 on 60 takes 3, leaving 57 to invest; the recorded units
                            // are that amount at the month's opening price.
                            BigDecimal share = payment.multiply(split(fund), MC).multiply(charge.getValue(), MC);
                            toInvest.put(fund, toInvest.get(fund).subtract(share, MC));
                            result.addCollectedCharge(new CollectedCharge(name, charge, fund.getCode(),
                                    share.divide(prices.get(fund), MC), share));
                        }
                    }
                }

                // Opening prices and units are copied before the purchase, for the fund results.
                Map<FundDefinition, BigDecimal> initialPrices = new HashMap<>(prices);
                Map<FundDefinition, BigDecimal> initialUnits = new HashMap<>(units);
                Map<FundDefinition, BigDecimal> monthRates = new HashMap<>();
                for (FundDefinition fund : units.keySet()) {
                    BigDecimal price = prices.get(fund);
                    // Units are bought at the opening price, before the growth below.
                    units.put(fund, units.get(fund).add(toInvest.get(fund).divide(price, MC), MC));
                    // The yearly rate becomes a monthly one by (1 + r)^(1/12) - 1 in double
                    // arithmetic: 0.12 a year gives about 0.00949 a month, and twelve such months
                    // compound back to 12%.
                    BigDecimal monthRate = BigDecimal.valueOf(
                            Math.pow(1 + rates.get(fund.getCode()).doubleValue(), 1.0 / 12) - 1);
                    monthRates.put(fund, monthRate);
                    // Prices grow after the purchase, so this month's units share in the month's
                    // return.
                    prices.put(fund, price.multiply(BigDecimal.ONE.add(monthRate), MC));
                }

                // CAPITAL and AMOUNT charges run in list order, each on the capital left by the
                // one before.
                for (Charge charge : charges) {
                    if (charge.getBase() == ChargeBase.CAPITAL || charge.getBase() == ChargeBase.AMOUNT) {
                        phases.add(charge.getPhase());
                        takeFromCapital(month, charge, result);
                    }
                }

                // Capital after all deductions; SURRENDER charges only lower the reported
                // surrender value and cancel no units.
                BigDecimal capital = capital();
                BigDecimal surrenderCharge = BigDecimal.ZERO;
                for (Charge charge : charges) {
                    if (charge.getBase() == ChargeBase.SURRENDER) {
                        // Each SURRENDER value is a fraction of the capital and fractions add: 0.1
                        // and 0.05 on 1000 give 150 and a surrender value of 850; a result below
                        // zero is set to 0.
                        surrenderCharge = surrenderCharge.add(capital.multiply(charge.getValue(), MC));
                    }
                }
                result.setSurrenderValue(capital.subtract(surrenderCharge).max(BigDecimal.ZERO));

                for (FundDefinition fund : units.keySet()) {
                    result.addFundResult(new FundResult(fund.getCode(), fund.getName(), toInvest.get(fund),
                            monthRates.get(fund), initialPrices.get(fund), initialUnits.get(fund), prices.get(fund),
                            units.get(fund)));
                }
                return result;
            }

            private void takeFromCapital(int month, Charge charge, SuspenseAccountResult result) {
                BigDecimal capital = capital();
                // A CAPITAL charge is a fraction of the current capital, an AMOUNT charge a fixed
                // sum.
                BigDecimal due = charge.getBase() == ChargeBase.CAPITAL
                        ? capital.multiply(charge.getValue(), MC) : charge.getValue();
                BigDecimal taken = due;
                // Only with LIMIT_TO_CAPITAL is the charge capped, and a negative capital then
                // caps it at 0; otherwise the full amount is cancelled even beyond the capital.
                if (parameters.getCapitalControl() == CapitalControl.LIMIT_TO_CAPITAL && due.compareTo(capital) > 0) {
                    taken = capital.max(BigDecimal.ZERO);
                    messages.add("month " + month + ", account " + definition.getName() + ": charge "
                            + charge.getCode() + " limited to the capital " + taken + " (due " + due + ")");
                }
                for (FundDefinition fund : units.keySet()) {
                    // Each fund bears its share of the capital: with 600 in fund A and 400 in fund
                    // B, a charge of 10 takes 6 and 4; with no positive capital the split decides
                    // instead.
                    BigDecimal weight = capital.signum() > 0
                            ? units.get(fund).multiply(prices.get(fund), MC).divide(capital, MC)
                            : split(fund);
                    BigDecimal share = taken.multiply(weight, MC);
                    // Cancelled units are the share at the grown price, while the weights use the
                    // capital fixed at the start of this charge.
                    BigDecimal cancelled = share.divide(prices.get(fund), MC);
                    units.put(fund, units.get(fund).subtract(cancelled, MC));
                    result.addCollectedCharge(new CollectedCharge(definition.getName(), charge, fund.getCode(),
                            cancelled, share));
                }
                log.trace("month {}, account {}: {} taken {}", month, definition.getName(), charge, taken);
            }

            private BigDecimal capital() {
                BigDecimal capital = BigDecimal.ZERO;
                for (FundDefinition fund : units.keySet()) {
                    capital = capital.add(units.get(fund).multiply(prices.get(fund), MC));
                }
                return capital;
            }

            private BigDecimal split(FundDefinition fund) {
                // A fund without a split gets 0, so it receives no payment and, when the capital
                // is zero, no charge.
                return fund.getSplit() == null ? BigDecimal.ZERO : fund.getSplit();
            }
        }
    }
}
