/*
 * Converts test cases to and from an Excel workbook that has a CASES sheet of cases and a CONFIG
 * sheet of verification settings. Reading streams the package through XSSFReader and finds each
 * sheet by name through the import service. It counts the case rows and then parses them, reads
 * the config sheet, and hands the handler to the import service for both. It reports start and
 * then success or failure to the handler itself. Writing builds an SXSSF workbook whose header row
 * is derived from the argument codes and element ids of all cases, fills one row per case, then
 * adds the config sheet.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.utils.Messages;

/**
 * Reading and writing test cases to excel file.
 *
 */
@Component
public class TestCaseReaderWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestCaseReaderWriter.class);

    /**
     * Prefixes of the two result columns written for every element, such as "Evaluated:" plus the
     * element id; fillResultAndDiffValue later splits the header on ':' to tell the two apart.
     */
    private static final String DIFF = "Diff:";
    private static final String EVALUATED = "Evaluated:";

    /**
     * Header markers placed between the argument columns and the expected-value columns ("#"), and
     * between those and the result columns ("##"); both get a narrower width in the header row.
     */
    private static final String DEF_SEP = "#";
    private static final String RES_SEP = "##";

    /**
     * Names that count as the definition separator in getSeparatorIndex: the "#" marker or an
     * empty header name.
     */
    private static final String[] SEP = { DEF_SEP, "" };

    /**
     * Sheet names shared by read and write, so a workbook written here is found again by the same
     * names when read.
     */
    private static final String RESULT_SHEET_NAME = "CASES";
    private static final String SHEET_CONFIG_NAME = "CONFIG";

    private TestCaseImportService importService;

    @Autowired
    public TestCaseReaderWriter(TestCaseImportService importService) {
        this.importService = importService;
    }

    /**
     * Reading test cases from excel stream.
     * @param input Excel stream.
     * @return List of read test cases
     */
    public List<TestCase> read(InputStream input) {
        // This handler wraps any reading failure in a RuntimeException, so this overload throws
        // rather than returning a partial list.
        ListTestCaseReadingHandler listHandler = new ListTestCaseReadingHandler();
        read(input, listHandler);
        return listHandler.testCases;
    }

    /**
     * Reading test cases from excel stream.
     * @param input Excel stream.
     * @param handler Callback notified about read test cases and reading progress.
     */
    public void read(InputStream input, TestCaseReadingHandler handler) {

        try {
            readingStarted(handler);
            OPCPackage pkg = OPCPackage.open(input);
            XSSFReader reader = new XSSFReader(pkg);
            InputStream workbookInputStream = reader.getWorkbookData();

            // Gives the id of the CASES sheet within the package; XSSFReader opens a new stream
            // for each getSheet call with that id.
            String dataSheetId = importService.validateExcelBySheetName(workbookInputStream, RESULT_SHEET_NAME);
            InputStream dataSheetStream = reader.getSheet( dataSheetId );

            // Counting consumes the sheet stream, so the stream is closed and the sheet reopened
            // before the real pass; the count is passed on as the total and is reported on success
            // as the number read.
            int total = importService.countDataRows(dataSheetStream);
            dataSheetStream.close();

            LOGGER.debug("Reading test cases started, total: {}", total);

            InputStream sharedStringsStream = reader.getSharedStringsData();

            dataSheetStream = reader.getSheet( dataSheetId );
            importService.readData(dataSheetStream, sharedStringsStream, handler, total);

            dataSheetStream.close();
            sharedStringsStream.close();

            // The workbook part is opened again because the first stream was consumed by the CASES
            // lookup; the config sheet is read only after all case rows, so its settings reach the
            // handler last.
            InputStream configWorkbookStream = reader.getWorkbookData();

            dataSheetId = importService.validateExcelBySheetName(configWorkbookStream, SHEET_CONFIG_NAME);
            InputStream configSharedStringsStream = reader.getSharedStringsData();
            dataSheetStream = reader.getSheet( dataSheetId );
            importService.readConfig(dataSheetStream, configSharedStringsStream, handler);

            dataSheetStream.close();
            configSharedStringsStream.close();

            readingSuccessed(handler, total);

            LOGGER.debug("Reading test cases finished");

        } catch (ImportException e) {
            LOGGER.error("", e);

            readingFailed(handler, e, 0);

        } catch (Exception e) {
            LOGGER.error("", e);

            readingFailed(handler, e, -1);

        } finally {
            // The caller's input stream is closed on success and on failure.
            closeQuietly(input);
        }
    }

    /**
     * Using to write test cases to excel stream.
     * @param out Excel stream.
     * @param testCases List of test cases with results.
     * @param config Config of write process.
     */
    public void write(OutputStream out, List<TestCaseWithResult> testCases,
                      TestCaseReaderWriterConfig config) {

        // A window of -1 keeps every row in memory instead of flushing rows to temporary files;
        // try-with-resources closes the workbook.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(-1)) {
            
            addResultsSheet(new ResultsSheetParameter(testCases, workbook,
                    config.getVerificationType()));
            addConfigSheet(config, workbook);
            
            workbook.write(out);

        } catch (Exception e) {
            // Any exception is logged and rethrown wrapped in RuntimeException, and out is closed
            // in the finally block in every case.
            LOGGER.error("", e);
            throw new RuntimeException(e);
        } finally {

            closeQuietly(out);
        }
    }
    
    /**
     * The separator positions are computed and stored on the parameter object before any row is
     * written, because both the header row and the case rows classify each column through it.
     */
    private void addResultsSheet(ResultsSheetParameter parameterObject) {

        parameterObject.setHeaders(prepareSheetHeaders(parameterObject.getTestCases()));

        parameterObject.setSeparatorCellIndex(getSeparatorIndex(parameterObject.getHeaders()));

        parameterObject.setResultsCellIndex(getResultsIndex(parameterObject.getHeaders()));

        fillSheetHeader(parameterObject);

        fillTestCases(parameterObject);
    }

    /**
     * Row 0 is the header, so cases start at row 1 in list order; for example, the third case
     * lands in row 3.
     */
    private void fillTestCases(ResultsSheetParameter parameterObject) {

        int rowIndex = 1;

        for (TestCaseWithResult testCaseWithResult : parameterObject.getTestCases()) {

            TestCase testCase = testCaseWithResult.getTestCase();

            TestCaseResult testCaseResult = testCaseWithResult.getTestResult();

            Row caseRow = parameterObject.createRow(RESULT_SHEET_NAME, rowIndex);

            fillRow(parameterObject, testCase, testCaseResult, caseRow);

            rowIndex++;
        }
    }

    /**
     * Creates one cell per header column, so every row has as many cells as the header; columns
     * outside the three areas get an empty string.
     */
    private void fillRow(ResultsSheetParameter parameterObject, TestCase testCase,
            TestCaseResult testCaseResult, Row caseRow) {

        for (int cellIndex = 0; cellIndex < parameterObject.getHeaderSize(); cellIndex++) {

            String name = parameterObject.getHeaderName(cellIndex);

            Cell cell = caseRow.createCell(cellIndex);

            if (parameterObject.isAttributeArea(cellIndex)) {

                // Headers are the union over all cases, so a case that lacks an argument which
                // other cases have gets an empty string here.
                TestArgument parameter = testCase.getTestArgument(name);
                setCellValueAsString(cell, parameter != null ? parameter.getValue() : "");

            } else if (parameterObject.isExpectedValueArea(cellIndex)) {

                fillExpectedValue(testCase, name, cell);
                
            } else if (parameterObject.isResultsArea(cellIndex)) {

                fillResultAndDiffValue(parameterObject, testCase, testCaseResult, name, cell);
                
            } else {

                setCellValueAsString(cell, "");
            }
        }
    }

    private void fillResultAndDiffValue(ResultsSheetParameter parameterObject, TestCase testCase,
            TestCaseResult testCaseResult, String name, Cell cell) {

        // The header splits into the column kind and the element id; for example, "Diff:E1" gives
        // "Diff" and "E1".
        String[] subTypeAndElementName = name.split(":");

        TestElement element = testCase.getTestElement(subTypeAndElementName[1]);
        
        // A cell stays empty with the style for null when the case lacks the element, has no
        // overall result, or has no result for that element.
        if (isElementInColumnWithResults(testCaseResult, element)) {
            
            TestElementResult elementResult = testCaseResult.getTestElementResult(element);
            
            if (isEvaluatedColumn(subTypeAndElementName[0])) {
                
                fillResultValue(parameterObject, cell, elementResult, testCase.getColumnDelimiter());
                
            } else if (elementResult == null) {

                setCellValueAsString(cell, "");
                cell.setCellStyle(parameterObject.getCellStyle(null));

            } else {

                // The Diff column compares the expected value with the computed result, using the
                // verification type from the write config. A matrix result is compared with the
                // expected text read as a matrix, as the run verifies it.
                Object expected = element.getExpectedValue();
                if (elementResult.getResultValue() instanceof ParamValue && expected instanceof String) {
                    expected = ParamValueTransformer.transformStringToParamValue(new ParamValueTransformer.TransformAttributes(
                            (String) expected, testCase.getColumnDelimiter()), (ParamValue) elementResult.getResultValue());
                }
                Object odds = OddsCalculator.calculate(expected, 
                        elementResult.getResultValue(),
                        parameterObject.getVerificationType());
                // When the calculator yields null, the localized "not calculated" message is
                // written instead.
                setCellValueAsString(cell, odds == null ? 
                        Messages.message("test.runner.export.notCalculated") : odds);
            }
            
        } else {
            setCellValueAsString(cell, "");
            cell.setCellStyle(parameterObject.getCellStyle(null));
        }
    }

    /**
     * Checks whether the subtype is a substring of "Evaluated:", so "Evaluated" gives true and
     * "Diff" gives false.
     */
    private boolean isEvaluatedColumn(String subType) {
        return EVALUATED.contains(subType);
    }

    private boolean isElementInColumnWithResults(TestCaseResult testCaseResult,
            TestElement element) {
        // Both the element and the overall result of the case must exist for either result column
        // to hold a value.
        return element != null && testCaseResult != null;
    }

    /**
     * Converts the value with the case's column delimiter and styles the cell by result type; a
     * missing result gives an empty cell with the style for null.
     */
    private void fillResultValue(ResultsSheetParameter parameterObject, Cell cell,
            TestElementResult elementResult, ColumnDelimiter columnDelimiter) {
        
        if (elementResult != null) {
            TestResultType resultType = elementResult.getResultType();
            
            setCellValueAsString(cell, ResultValueConverter
                    .convertToString(elementResult.getResultValue(), columnDelimiter));
            cell.setCellStyle(parameterObject.getCellStyle(resultType));
        } else {
            setCellValueAsString(cell, "");
            cell.setCellStyle(parameterObject.getCellStyle(null));
        }
    }

    /**
     * When the case lacks the element or its expected value is null, the cell is created but given
     * no value, so it stays blank instead of holding an empty string.
     */
    private void fillExpectedValue(TestCase testCase, String name, Cell cell) {
        TestElement element = testCase.getTestElement(name);
        if (element != null && element.getExpectedValue() != null) {
            setCellValueAsString(cell, element.getExpectedValue());
        }
    }

    /**
     * POI column widths are in 1/256 of a character, so the separator columns are 5 characters
     * wide and all others 15. Element headers are shortened for display, while the full names stay
     * in the header list that drives the case rows.
     */
    private void fillSheetHeader(ResultsSheetParameter parameterObject) {
        Row headerRow = parameterObject.createRow(RESULT_SHEET_NAME, 0);
        
        for (int cellIndex = 0; cellIndex < parameterObject.getHeaderSize(); cellIndex++) {
            String headerName = parameterObject.getHeaderName(cellIndex);
            Cell cell = headerRow.createCell(cellIndex);
            cell.setCellStyle(parameterObject.getHeaderStyle());

            if (DEF_SEP.equals(headerName) || RES_SEP.equals(headerName)) {
                parameterObject.setColumnWidth(RESULT_SHEET_NAME, cellIndex, 256 * 5);
            } else {
                parameterObject.setColumnWidth(RESULT_SHEET_NAME, cellIndex, 256 * 15);
            }

            if (parameterObject.isAttributeArea(cellIndex)) {
                setCellValueAsString(cell, headerName);
            } else if (parameterObject.isExpectedValueArea(cellIndex)) {
                setCellValueAsString(cell, testElementName(headerName));
            } else if (parameterObject.isResultsArea(cellIndex)) {
                setCellValueAsString(cell, evaluatedDiffElementName(headerName));
            } else {
                setCellValueAsString(cell, headerName);
            }
        }
    }

    /**
     * Keeps the prefix and shortens the element part; for example, "Diff:ABCDEF@X" becomes
     * "Diff:ABC@X".
     */
    private Object evaluatedDiffElementName(String fullName) {
        String[] prefixAndElement = StringUtils.split(fullName, ':');

        return prefixAndElement[0] + ":" + testElementName(prefixAndElement[1]);
    }

    /**
     * Cuts the part before '@' to three characters, so "ABCDEF@X" becomes "ABC@X". The name must
     * contain '@' with at least three characters before it, otherwise an index exception ends the
     * write.
     */
    private Object testElementName(String fullName) {
        String[] typeAndElement = StringUtils.split(fullName, '@');

        return typeAndElement[0].substring(0, 3) + "@" + typeAndElement[1];
    }

    /**
     * Returns the position of the first "##" header, or -1 when there is none; with headers [A, #,
     * E1, ##, ...] it is 3.
     */
    private int getResultsIndex(List<String> names) {
        int size = names.size();
        for (int i = 0; i < size; i++) {
            if (ArrayUtils.contains(new String[]{ RES_SEP }, names.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Row 0 holds the verification label and the type name, row 1 the tolerance label and its
     * value, all written as strings; a null tolerance becomes an empty string.
     */
    private void addConfigSheet(TestCaseReaderWriterConfig configData, SXSSFWorkbook workbook) {
        Sheet config = workbook.createSheet(SHEET_CONFIG_NAME);

        Row validationRow = config.createRow(0);
        Cell validation = validationRow.createCell(0);
        setCellValueAsString(validation, Messages.message("test.runner.export.resultVerificationActive"));
        validation = validationRow.createCell(1);
        setCellValueAsString(validation, configData.getVerificationType());

        Row toleranceRow = config.createRow(1);
        Cell tolerance = toleranceRow.createCell(0);
        setCellValueAsString(tolerance, Messages.message("test.runner.export.resultTolerance"));
        tolerance = toleranceRow.createCell(1);
        setCellValueAsString(tolerance, configData.getTolerance() == null ? "" : configData.getTolerance());
    }

    /**
     * Builds the column order: all argument codes, "#", all element ids, "##", then an Evaluated
     * column and a Diff column per element. The HashSets merge duplicates across cases and give no
     * fixed order. The element set is iterated twice without change, so the result columns follow
     * the order of the expected-value columns. For example, arguments {A} and elements {E1} give
     * [A, #, E1, ##, Evaluated:E1, Diff:E1].
     */
    private List<String> prepareSheetHeaders(List<TestCaseWithResult> testCases) {

        Set<String> parameters = new HashSet<String>();
        Set<String> elements = new HashSet<String>();

        for (TestCaseWithResult tc : testCases) {
            TestCase testCase = tc.getTestCase();
            parameters.addAll(testCase.getTestArgumentsCodes());
            elements.addAll(testCase.getTestElementIds());
        }

        List<String> list = new ArrayList<String>(parameters);
        list.add(DEF_SEP);
        list.addAll(elements);
        List<String> evaluated = new ArrayList<String>();
        for (String elementName : elements) {
            evaluated.add(EVALUATED + elementName);
            evaluated.add(DIFF + elementName);
        }
        list.add(RES_SEP);
        list.addAll(evaluated);

        return list;
    }

    /**
     * Returns the first position that holds "#" or an empty name, or -1; for the example above it
     * is 1.
     */
    private int getSeparatorIndex(List<String> names) {
        int size = names.size();
        for (int i = 0; i < size; i++) {
            if (ArrayUtils.contains(SEP, names.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every cell is written as text; String.valueOf turns null into the text "null" and an enum
     * into its name.
     */
    private static void setCellValueAsString(Cell cell, Object value) {
        cell.setCellType(CellType.STRING);
        cell.setCellValue(String.valueOf(value));
    }

    /**
     * A null argument is ignored, and errors on close are only logged at debug level.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            LOGGER.debug("Error to close resource", ex);
        }
    }

    /**
     * Collects read cases in the order of the testCaseReaded calls and ignores the other
     * notifications; readingFailed rethrows the cause wrapped in RuntimeException.
     */
    public static class ListTestCaseReadingHandler implements TestCaseReadingHandler {

        private List<TestCase> testCases = new ArrayList<>();

        @Override
        public void readingStarted() {

        }

        @Override
        public void testCaseReaded(TestCase testCase, int idx, int total) {
            testCases.add(testCase);
        }

        @Override
        public void readingSuccessed(int readed) {

        }

        @Override
        public void readingFailed(Throwable e, int readed) {
            throw new RuntimeException(e);
        }

        @Override
        public void setVerificationType(TestCaseReaderWriterConfig.VerificationType verificationType) {

        }

        @Override
        public void setTolerance(String tolerance) {

        }
    }

    /**
     * In read, readingStarted comes first, then the handler is passed to the import service for
     * the case rows and for the config sheet, then readingSuccessed is called. readingFailed is
     * called instead when any step throws, including a callback.
     */
    public interface TestCaseReadingHandler {

        /**
         * Callback method called before start reading.
         */
        void readingStarted();

        /**
         * Callback method called each time one test successfully read from excel sheet.
         *
         * @param testCase Test case readed.
         * @param idx      Test case index, start from zero.
         * @param total    Total number of test cases.
         */
        void testCaseReaded(TestCase testCase, int idx, int total);

        /**
         * Callback method called when reading successfully finished.
         *
         * @param readed total number of test cases successfully read.
         */
        void readingSuccessed(int readed);

        /**
         * Callback method called when some errors occurred.
         *
         * @param e      Exception occurred.
         * @param readed total number of test cases successfully read.
         */
        void readingFailed(Throwable e, int readed);

        /**
         * Callback method which stores information from config sheet about whether the results should be verified 
         * and what type of verification.
         *
         * @param verificationType Type of verification use for results.
         */
        void setVerificationType(TestCaseReaderWriterConfig.VerificationType verificationType);

        /**
         * Callback method which stores information from config sheet about tolerance for odds calculation.
         * @param tolerance Tolerance value for odds calculation
         */
        void setTolerance(String tolerance);
    }

    /**
     * These helpers make the handler optional: with a null handler, no notification is sent from
     * here.
     */
    private static void readingStarted(TestCaseReadingHandler handler) {
        if (handler != null) {
            handler.readingStarted();
        }
    }

    private static void readingSuccessed(TestCaseReadingHandler handler, int readedCount) {
        if (handler != null) {
            handler.readingSuccessed(readedCount);
        }
    }

    private static void readingFailed(TestCaseReadingHandler handler, Throwable e, int readedCount) {
        if (handler != null) {
            handler.readingFailed(e, readedCount);
        }
    }
}
