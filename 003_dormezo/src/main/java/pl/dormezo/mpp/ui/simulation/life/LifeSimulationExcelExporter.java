/*
 * Builds an Excel workbook from a life-policy investment simulation's parameters and monthly
 * results and writes it into the given byte stream. export creates the workbook and the shared
 * header and data styles, then writes three sheets in a fixed order: monthly results, parameters
 * and funds. The workbook and both styles are instance fields that every helper reads, so the
 * helpers only work inside an export call, and one instance serves one export at a time. The
 * helpers place styled cells, merge cells across columns or down rows, and draw thin borders
 * around merged blocks.
 */
package pl.dormezo.mpp.ui.simulation.life;

import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.FundResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.MonthlyResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SimulationResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SuspenseAccountResult;

public class LifeSimulationExcelExporter {
    /**
     * Width in characters; POI measures column widths in 1/256 of a character, so 20 * 256 = 5120
     * units.
     */
    private static final int COLUMN_CHARACTERS_NUMBER = 20;
    private static final XSSFColor headerColor = new XSSFColor(new Color(22, 13, 153));
    /**
     * One shared style for every header cell, rebuilt for each workbook by initHeaderStyle.
     */
    private XSSFCellStyle headerStyle;
    private static final XSSFColor dataColor = new XSSFColor(new Color(180, 200, 230));
    /**
     * Shared by all plain data cells; percent cells get their own copies so that a number format
     * never leaks onto this shared style.
     */
    private XSSFCellStyle dataStyle;

    /**
     * Replaced on each export call and disposed at its end; every helper writes through this
     * field.
     */
    private SXSSFWorkbook workBook;

    public void export(ByteArrayOutputStream outputStream, PolicyValueSimulationParameters simulationParameters, SimulationResult results) throws IOException {
        // A window of -1 turns off automatic flushing, so all rows stay in memory and rows written
        // earlier can still be reached while later rows are added.
        workBook = new SXSSFWorkbook(-1);
        try {
            // Styles must exist before any sheet is written, because every writer below reads
            // headerStyle and dataStyle.
            initHeaderStyle();
            dataStyle = initDataStyle();
            writeResults(simulationParameters, results);
            writeParametersSheet(simulationParameters);
            writeFundsSheet(simulationParameters);
            workBook.write(outputStream);
        } finally {
            // In finally so that the temporary files SXSSF may create are removed even when
            // writing fails.
            workBook.dispose();
        }
    }

    /**
     * Writes one block of rows per fund of each account. The block's first row holds account,
     * code, name and split plus the first rate-change month. Each further month adds a row with
     * only columns 4 and 5. Columns 0-3 are then merged down the block. Example: a fund starting
     * at row 1 with months "1", "13", "25" takes rows 1-3, and the next fund starts at row 4.
     */
    private void writeFundsSheet(PolicyValueSimulationParameters simulationParameters) {
        Sheet fundsSheet = workBook.createSheet(message("simulation.life.excel.funds.sheetName"));
        // Only the first four columns are widened; the month and rate columns keep the default
        // width.
        fundsSheet.setColumnWidth(0, COLUMN_CHARACTERS_NUMBER * 256);
        fundsSheet.setColumnWidth(1, COLUMN_CHARACTERS_NUMBER * 256);
        fundsSheet.setColumnWidth(2, COLUMN_CHARACTERS_NUMBER * 256);
        fundsSheet.setColumnWidth(3, COLUMN_CHARACTERS_NUMBER * 256);
        Row header = fundsSheet.createRow(0);
        addHeaderCells(header,
            message("simulation.life.excel.funds.headers.account"),
            message("simulation.life.excel.funds.headers.fundCode"),
            message("simulation.life.excel.funds.headers.fundName"),
            message("simulation.life.excel.funds.headers.split"),
            message("simulation.life.excel.funds.headers.rateChangeMonth"),
            message("simulation.life.excel.funds.headers.rate")
        );
        int rowIndex = 1;
        for (SuspenseAccountDefinition accountDefinition : simulationParameters.getSuspenseAccountDefinitions()) {
            for (FundDefinition fundDefinition : accountDefinition.getFundDefinitions()) {
                // Remembers the block's first row so that columns 0-3 can later be merged from
                // here.
                int spanFrom = rowIndex;
                Row row = fundsSheet.createRow(rowIndex++);
                addStringCell(row, 0, accountDefinition.getName(), dataStyle);
                addStringCell(row, 1, fundDefinition.getCode(), dataStyle);
                addStringCell(row, 2, fundDefinition.getName(), dataStyle);
                // The split is rounded to the five fraction digits that the "0.000%" format shows.
                addPercentCell(row, 3, fundDefinition.getSplit().setScale(5, RoundingMode.HALF_EVEN).doubleValue());
                boolean first = true;
                for (String month : fundDefinition.getMonthsWhenRateChange()) {
                    // The first month reuses the fund's row; only later months need a new row.
                    if (!first) {
                        row = fundsSheet.createRow(rowIndex++);
                    }
                    first = false;
                    addStringCell(row, 4, month, dataStyle);
                    addPercentCell(row, 5, fundDefinition.getYearRateReturnFromMonth(month).setScale(5, RoundingMode.HALF_EVEN).doubleValue());
                }

                // rowIndex has already moved past the block, so rowIndex - 1 is its last row; a
                // fund with no rate months gives a one-row block that only gets borders.
                spanColumns(fundsSheet, spanFrom, rowIndex - 1, 0, 3);
            }
        }
    }

    /**
     * colTo is inclusive, so spanColumns(sheet, 1, 2, 5, 5) merges rows 1-2 in column 5 only, and
     * (…, 0, 3) handles four columns. Each column is merged on its own, one vertical region per
     * column. Borders are drawn whether or not a merge happened.
     */
    private void spanColumns(Sheet sheet, int spanFrom, int spanTo, int colFrom, int colTo) {
        for (int i = colFrom; i < colTo + 1; i++) {
            CellRangeAddress region = new CellRangeAddress(spanFrom, spanTo, i, i);
            // POI refuses a merged region of one cell, so a single row is not merged.
            if (spanFrom < spanTo) {
                sheet.addMergedRegion(region);
            }
            RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
            RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
            RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
            RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
        }
    }

    /**
     * Lists each account as a header-styled name cell in column 0, with one row per payment
     * holding amount and frequency in columns 1 and 2. The name is merged down its payment rows.
     * Five label/value rows for the policy settings follow the last account.
     */
    private void writeParametersSheet(PolicyValueSimulationParameters simulationParameters) {
        Sheet parametersSheet = workBook.createSheet(message("simulation.life.excel.parameters.sheetName"));
        parametersSheet.setColumnWidth(0, 80 * 128); // 40 characters
        parametersSheet.setColumnWidth(1, 80 * 128); // 40 characters
        parametersSheet.setColumnWidth(2, 80 * 128); // 40 characters
        int rowIndex = 0;
        for (SuspenseAccountDefinition suspenseAccountDefinition : simulationParameters.getSuspenseAccountDefinitions()) {
            int spanFrom = rowIndex;
            Row row = parametersSheet.createRow(rowIndex++);
            Cell name = row.createCell(0);
            name.setCellStyle(headerStyle);
            name.setCellValue(suspenseAccountDefinition.getName());
            // The name row was already created and counted, so an account without payments still
            // takes exactly one row; the returned value is the next free row.
            rowIndex = insertPayments(parametersSheet, rowIndex, suspenseAccountDefinition, row);
            // Example: an account starting at row 0 with three payments ends with rowIndex 3, so
            // column 0 is merged over rows 0-2.
            spanColumns(parametersSheet, spanFrom, rowIndex - 1, 0, 0);
        }
        // Values pass through addStringCell, so even numeric settings such as the term and sum are
        // stored as text cells.
        addParameterRow(parametersSheet, rowIndex++, message("simulation.life.excel.parameters.insuranceTerm"), simulationParameters.getInsuranceTermInMonths());
        addParameterRow(parametersSheet, rowIndex++, message("simulation.life.excel.parameters.assuredSum"), simulationParameters.getSumAssured());
        addParameterRow(parametersSheet, rowIndex++, message("simulation.life.excel.parameters.insuredAge"), simulationParameters.getInsuredAgeAtEntry());
        addParameterRow(parametersSheet, rowIndex++, message("simulation.life.excel.parameters.productCode"), simulationParameters.getProductCode());
        // No increment here, as no row follows the last setting.
        addParameterRow(parametersSheet, rowIndex, message("simulation.life.excel.parameters.simulationVariant"), simulationParameters.getSimulationVariant().name());
    }

    /**
     * Fills the given row with the first payment and creates a new row for each later one,
     * advancing rowIndex only for those new rows. Any payment that is not a
     * RegularPaymentDefinition is cast to IrregularPaymentDefinition and shown by its month
     * number.
     */
    private int insertPayments(Sheet parametersSheet, int rowIndex, SuspenseAccountDefinition suspenseAccountDefinition, Row row) {
        boolean first = true;
        for (PaymentDefinition payment : suspenseAccountDefinition.getPaymentDefinitions()) {
            if (!first) {
                row = parametersSheet.createRow(rowIndex++);
            }
            first = false;
            Cell amount = row.createCell(1);
            Cell frequency = row.createCell(2);
            amount.setCellStyle(dataStyle);
            frequency.setCellStyle(dataStyle);
            amount.setCellValue(payment.getAmount().doubleValue());
            if (payment instanceof PaymentDefinition.RegularPaymentDefinition) {
                frequency.setCellValue(enumMessage(((PaymentDefinition.RegularPaymentDefinition) payment).getFrequency()));
            } else {
                frequency.setCellValue(message("simulation.life.excel.parameters.paymentMonthNumber", ((PaymentDefinition.IrregularPaymentDefinition) payment).getMonthNumber()));
            }
        }
        return rowIndex;
    }

    /**
     * Label in column 0 with header style, value as text in column 1 with data style.
     */
    private void addParameterRow(Sheet sheet, int rowIndex, String description, Object value) {
        Row row = sheet.createRow(rowIndex);
        addStringCell(row, 0, description, headerStyle);
        addStringCell(row, 1, value, dataStyle);
    }

    private void addStringCell(Row row, int colIndex, Object value, XSSFCellStyle style) {
        Cell cell = row.createCell(colIndex);
        // String.valueOf stores every value as text; a null value becomes the text "null".
        cell.setCellValue(String.valueOf(value));
        cell.setCellStyle(style);
    }

    private void addNumberCell(Row row, int colIndex, double value, XSSFCellStyle style) {
        Cell cell = row.createCell(colIndex);
        cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    /**
     * Builds a fresh data style for every call so the percent format does not change the shared
     * dataStyle; each call therefore adds one more cell style to the workbook.
     */
    private void addPercentCell(Row row, int colIndex, double value) {
        Cell cell = row.createCell(colIndex);
        cell.setCellValue(value);
        XSSFCellStyle percentStyle = initDataStyle();
        // getFormat reuses the format index when "0.000%" is already registered and adds it
        // otherwise.
        percentStyle.setDataFormat(workBook.createDataFormat().getFormat("0.000%"));
        cell.setCellStyle(percentStyle);
    }

    /**
     * Fills all size cells, the first with the value and the rest with empty text, so the style's
     * fill and borders cover the whole region before it is merged along the row. The loop writes
     * nothing beyond the first cell when size is 1 or less.
     */
    private void addCellRegion(Sheet sheet, Row row, int startIndex, int size, Object value, XSSFCellStyle style) {
        addStringCell(row, startIndex, value, style);
        for (int i = startIndex + 1; i < startIndex + size; i++) {
            addStringCell(row, i, "", style);
        }
        if (size > 1) {
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), startIndex, startIndex + size - 1));
        }
    }

    /**
     * Builds three header rows: row 0 holds account names spanning each account's columns, row 1
     * holds fund names, a charges group and the surrender value, and row 2 holds the column
     * titles. Data starts at row 3 with one row per monthly result. Each account takes funds * 7 +
     * charge phases + 1 columns after the four general columns 0-3.
     */
    private void writeResults(PolicyValueSimulationParameters parameters, SimulationResult results) {
        Sheet capitalSheet = workBook.createSheet(message("simulation.life.excel.result.sheetName"));
        Row header1 = capitalSheet.createRow(0);
        Row header2 = capitalSheet.createRow(1);
        Row header3 = capitalSheet.createRow(2);

        String[] capitalHeader = {
            message("simulation.life.excel.result.columns.monthNumber"),
            message("simulation.life.excel.result.columns.paidInPremiumAmount"),
            message("simulation.life.excel.result.columns.totalPaidInPremiumAmount"),
            message("simulation.life.excel.result.columns.totalCapital")
        };
        addHeaderCells(header3, capitalHeader);

        int colsPerFund = 7;
        int colsPerCharges = results.getChargePhasesInOrder().size();
        // Index of the last column already used; it starts at 3, after the four general columns.
        int lastColumnIndex = capitalHeader.length - 1;
        int colsPerAccountData = 1;
        for (SuspenseAccountDefinition accountDefinition : parameters.getSuspenseAccountDefinitions()) {
            // Example: 2 funds and 3 charge phases give 2 * 7 + 3 + 1 = 18 columns, i.e. columns
            // 4-21 for a first account.
            int colsPerAccount = accountDefinition.getFundDefinitions().size() * colsPerFund + colsPerCharges + colsPerAccountData;
            addCellRegion(capitalSheet, header1, lastColumnIndex + 1, colsPerAccount, accountDefinition.getName(), headerStyle);
            // Walks through this account's columns without moving lastColumnIndex, which only
            // advances once the whole account is laid out.
            int lastFundColumnIndex = lastColumnIndex;
            for (FundDefinition fund : accountDefinition.getFundDefinitions()) {
                addCellRegion(capitalSheet, header2, lastFundColumnIndex + 1, colsPerFund, fund.getName(), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 1, message("simulation.life.excel.result.columns.fund.amountToInvest"), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 2, message("simulation.life.excel.result.columns.fund.effectiveReturnRate"), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 3, message("simulation.life.excel.result.columns.fund.initialUnitPrice"), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 4, message("simulation.life.excel.result.columns.fund.initialUnitCount"), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 5, message("simulation.life.excel.result.columns.fund.finalUnitPrice"), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 6, message("simulation.life.excel.result.columns.fund.finalUnitCount"), headerStyle);
                addStringCell(header3, lastFundColumnIndex + 7, message("simulation.life.excel.result.columns.fund.finalAmount"), headerStyle);
                lastFundColumnIndex += colsPerFund;
            }
            addCellRegion(capitalSheet, header2, lastFundColumnIndex + 1, colsPerCharges, message("simulation.life.excel.result.columns.charges"), headerStyle);
            // After the fund loop this index is the last fund column; one step moves it to the
            // first charge column, and the post-increments below leave it on the surrender column.
            // Example continued: funds 4-17, charges 18-20, surrender 21.
            lastFundColumnIndex++;
            for (String chargePhase : results.getChargePhasesInOrder()) {
                addStringCell(header3, lastFundColumnIndex++, chargePhase, headerStyle);
            }
            addStringCell(header2, lastFundColumnIndex, message("simulation.life.excel.result.columns.surrenderValue"), headerStyle);
            // The surrender value has no title in row 2, so its header cell is merged over rows 1
            // and 2.
            spanColumns(capitalSheet, 1, 2, lastFundColumnIndex, lastFundColumnIndex);
            lastColumnIndex += colsPerAccount;
        }

        int rowIndex = 3;
        // Data columns follow the same account, fund and phase order as the header loops, so both
        // loops must iterate the same lists in the same order.
        for (MonthlyResult monthlyResult : results.getMonthlyResults()) {
            Row row = capitalSheet.createRow(rowIndex++);
            int colIndex = 0;
            // The month number goes through addStringCell and is stored as text, unlike the
            // amounts beside it.
            addStringCell(row, colIndex++, monthlyResult.getMonthNumber(), dataStyle);
            addNumberCell(row, colIndex++, monthlyResult.getPaidInPremiumAmount().doubleValue(), dataStyle);
            addNumberCell(row, colIndex++, monthlyResult.getTotalPaidInPremiumAmount().doubleValue(), dataStyle);
            addNumberCell(row, colIndex++, monthlyResult.getTotalCapital().doubleValue(), dataStyle);
            for (SuspenseAccountDefinition accountDefinition : parameters.getSuspenseAccountDefinitions()) {
                // Account results are looked up by account name and fund results by fund code, so
                // these must match the keys the results were stored under.
                SuspenseAccountResult accountResult = monthlyResult.getAccountResult(accountDefinition.getName());
                for (FundDefinition fund : accountDefinition.getFundDefinitions()) {
                    FundResult fundResult = accountResult.getFundResult(fund.getCode());
                    addNumberCell(row, colIndex++, fundResult.getAmountToInvest().doubleValue(), dataStyle);
                    addNumberCell(row, colIndex++, fundResult.getEffectiveRateReturn().doubleValue(), dataStyle);
                    addNumberCell(row, colIndex++, fundResult.getInitialUnitPrice().doubleValue(), dataStyle);
                    addNumberCell(row, colIndex++, fundResult.getInitialUnitCount().doubleValue(), dataStyle);
                    addNumberCell(row, colIndex++, fundResult.getFinalUnitPrice().doubleValue(), dataStyle);
                    addNumberCell(row, colIndex++, fundResult.getFinalUnitCount().doubleValue(), dataStyle);
                    addNumberCell(row, colIndex++, fundResult.getFinalCapital().doubleValue(), dataStyle);
                }
                for (String chargePhase : results.getChargePhasesInOrder()) {
                    BigDecimal chargeAmount = accountResult.getChargedAmountPerPhase().get(chargePhase);
                    // A phase that did not charge this account is written as 0 so the column stays
                    // aligned.
                    if (chargeAmount == null) {
                        chargeAmount = BigDecimal.ZERO;
                    }
                    addNumberCell(row, colIndex++, chargeAmount.doubleValue(), dataStyle);

                }
                addNumberCell(row, colIndex++, accountResult.getSurrenderValue().doubleValue(), dataStyle);
            }
        }

        // getLastCellNum is one past the last cell index of the title row, so this widens every
        // column it holds, including the surrender columns, whose titles sit in row 2 as well.
        for (int i = 0; i < header3.getLastCellNum(); i++) {
            capitalSheet.setColumnWidth(i, COLUMN_CHARACTERS_NUMBER * 256);
        }
    }

    /**
     * Places the names from column 0 onward, one per column, with the shared header style.
     */
    private void addHeaderCells(Row row, String... names) {
        int colIndex = 0;
        for (String name : names) {
            Cell cell = row.createCell(colIndex++);
            cell.setCellValue(name);
            cell.setCellStyle(headerStyle);
        }
    }

    /**
     * Header cells combine the base style with the header fill, a bold near-white font and
     * centered text.
     */
    private void initHeaderStyle() {
        XSSFColor fontColor = new XSSFColor(new Color(254, 255, 255));
        headerStyle = initStyle();
        headerStyle.setFillForegroundColor(headerColor);
        XSSFFont font = (XSSFFont) workBook.createFont();
        font.setBold(true);
        font.setColor(fontColor);
        headerStyle.setFont(font);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
    }

    /**
     * Returns a new style on every call; export keeps one as dataStyle and addPercentCell makes
     * one per percent cell.
     */
    private XSSFCellStyle initDataStyle() {
        XSSFCellStyle newStyle = initStyle();
        newStyle.setFillForegroundColor(dataColor);
        return newStyle;
    }

    /**
     * Solid fill is needed for the foreground colour set by the callers to show; all four borders
     * are thin and text wraps within the column width.
     */
    private XSSFCellStyle initStyle() {
        XSSFCellStyle cellStyle = (XSSFCellStyle) workBook.createCellStyle();
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setWrapText(true);
        return cellStyle;
    }
}
