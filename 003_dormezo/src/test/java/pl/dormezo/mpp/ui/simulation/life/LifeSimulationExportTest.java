/*
 * Tests the Excel export of a life simulation and the fund-row conversion of the account window.
 * Two tests write a workbook with exportResults into a memory stream, reopen it with Apache POI
 * and read cells by sheet, row and column. The first sheet holds monthly results, the second the
 * account and policy parameters, and the third the fund definitions. Fund split and rate come back
 * as fractions. The last test drives the account window's accept step with a presenter whose funds
 * data is null and whose account registration is recorded in a list.
 */
package pl.dormezo.mpp.ui.simulation.life;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.Frequency;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SimulationVariant;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.FundResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.MonthlyResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SimulationResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SuspenseAccountResult;

/**
 * Export to Excel of a life simulation whose account has one payment, whose fund kept one rate and
 * whose charges have one phase: the workbook holds the results, the parameters and the funds.
 */
public class LifeSimulationExportTest {

    @Test
    public void oneRowAccountAndFundAreExported() throws Exception {
        // A regular premium of 100 with frequency XP_12; the parameters sheet shows the 100 next
        // to the account name.
        PaymentDefinition premium = new PaymentDefinition.RegularPaymentDefinition(Frequency.XP_12);
        premium.setAmount(new BigDecimal("100"));
        FundDefinition fund = new FundDefinition("F1", "FUND", BigDecimal.ONE, "Fund one");
        // Year 0 gets a rate of 0.12, which the funds sheet is expected to show unchanged in
        // column 5.
        fund.recordYearRateReturn(0, new BigDecimal("0.12"));
        SuspenseAccountDefinition account = new SuspenseAccountDefinition()
                .withFundDefinitions(Collections.singletonList(fund))
                .withPaymentDefinitions(Collections.singletonList(premium));
        account.setName("Basic");
        PolicyValueSimulationParameters parameters = new PolicyValueSimulationParameters().withProductCode("P1")
                .withInsuranceTermInMonths(12).withSimulationVariant(SimulationVariant.BASE)
                .withSuspenseAcountDefinition(account);
        SuspenseAccountResult basic = new SuspenseAccountResult("Basic");
        basic.addFundResult(new FundResult("F1", "Fund one", new BigDecimal("90"), new BigDecimal("0.0095"),
                BigDecimal.ONE, BigDecimal.ZERO, new BigDecimal("1.0095"), new BigDecimal("85")));
        // Month 0 with two amounts of 100; the Basic account and its fund result are attached to
        // it.
        MonthlyResult month = new MonthlyResult(0, new BigDecimal("100"), new BigDecimal("100"));
        month.addAccountResult(basic);
        SimulationResult result = new SimulationResult();
        // One charge phase named ENTRY is listed; the export must accept it, though no cell is
        // read back for it.
        result.getChargePhasesInOrder().add("ENTRY");
        result.getMonthlyResults().add(month);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Writes the whole workbook into the in-memory stream, whose bytes are parsed again below.
        new LifeSimulationPresenter().exportResults(out, result, parameters);

        // Parsing the bytes with XSSFWorkbook also proves they form a readable xlsx;
        // try-with-resources closes the workbook.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            // The results cell in row 3, column 3 must equal 85 × 1.0095 = 85.8075, the product of
            // the last two figures of the fund result; the delta of 1e-9 absorbs double rounding.
            assertEquals(85 * 1.0095, workbook.getSheetAt(0).getRow(3).getCell(3).getNumericCellValue(), 1e-9);
            assertEquals("Basic", workbook.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
            assertEquals(100, workbook.getSheetAt(1).getRow(0).getCell(1).getNumericCellValue(), 0);
            // The "12" in row 1, column 1 is read as text, unlike the numeric 100 above it, so a
            // change of cell type fails here.
            assertEquals("12", workbook.getSheetAt(1).getRow(1).getCell(1).getStringCellValue());
            assertEquals("F1", workbook.getSheetAt(2).getRow(1).getCell(1).getStringCellValue());
            assertEquals(0.12, workbook.getSheetAt(2).getRow(1).getCell(5).getNumericCellValue(), 0);
        }
    }

    @Test
    public void fundSplitAndRateKeepTheirFractionalPercent() throws Exception {
        // A split of 0.125 and a rate of 0.0325 have digits past whole percents; rounding to whole
        // percents on export would turn them into 0.13 and 0.03.
        FundDefinition fund = new FundDefinition("F1", "FUND", new BigDecimal("0.125"), "Fund one");
        fund.recordYearRateReturn(0, new BigDecimal("0.0325"));
        SuspenseAccountDefinition account = new SuspenseAccountDefinition()
                .withFundDefinitions(Collections.singletonList(fund))
                .withPaymentDefinitions(Collections.emptyList());
        account.setName("Basic");
        PolicyValueSimulationParameters parameters = new PolicyValueSimulationParameters().withProductCode("P1")
                .withInsuranceTermInMonths(12).withSimulationVariant(SimulationVariant.BASE)
                .withSuspenseAcountDefinition(account);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // An empty result with no months or phases must still yield a funds sheet built from the
        // parameters alone.
        new LifeSimulationPresenter().exportResults(out, new SimulationResult(), parameters);

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            // Both comparisons use a delta of 0, so the exported doubles must equal 0.125 and
            // 0.0325 exactly.
            assertEquals(0.125, workbook.getSheetAt(2).getRow(1).getCell(3).getNumericCellValue(), 0);
            assertEquals(0.0325, workbook.getSheetAt(2).getRow(1).getCell(5).getNumericCellValue(), 0);
        }
    }

    @Test
    public void fundSplitEnteredAsFractionalPercentIsStoredExactly() {
        SuspenseAccountDefinitionWindow.FundDefinitionRow row = new SuspenseAccountDefinitionWindow.FundDefinitionRow();
        // The row takes the split as a percent: 12.5 is entered and 0.125 is expected in the
        // definition, a division by 100.
        row.setSplit(new BigDecimal("12.5"));

        FundDefinition fund = SuspenseAccountDefinitionWindow.FundDefinitionRow.convertToDefinition(row);

        // compareTo ignores BigDecimal scale, so 0.125 and 0.1250 both pass where equals would
        // fail.
        assertEquals(0, new BigDecimal("0.125").compareTo(fund.getSplit()));
    }

    @Test
    public void accountWithAFundIsAcceptedWhenTheFundsParameterHasNoData() {
        List<SuspenseAccountDefinition> added = new ArrayList<>();
        // Overrides two package-private hooks, the funds lookup and the account registration, so
        // the window's accept step runs without any parameter source.
        LifeSimulationPresenter presenter = new LifeSimulationPresenter() {
            @Override
            List<String[]> getAllFundsData() {
                // Null stands for a funds parameter that returns no data; accept must not reject
                // the account's fund because of it.
                return null;
            }

            @Override
            void addSuspenseAccountDefinitionIfNeed(SuspenseAccountDefinition definition) {
                added.add(definition);
            }
        };
        SuspenseAccountDefinition account = new SuspenseAccountDefinition()
                .withFundDefinitions(Collections.singletonList(new FundDefinition("F1", "FUND", new BigDecimal("0.5"), "Fund one")))
                .withPaymentDefinitions(Collections.emptyList());
        account.setName("Basic");

        // Accepting the window must hand the account to addSuspenseAccountDefinitionIfNeed.
        new SuspenseAccountDefinitionWindow(presenter, account).accept();

        // The list must hold only this account, so it was registered exactly once.
        assertEquals(Collections.singletonList(account), added);
    }
}
