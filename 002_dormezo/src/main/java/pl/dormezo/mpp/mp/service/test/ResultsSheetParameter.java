/*
 * Holds what a results-sheet writer needs: the test cases, a streaming workbook, the verification
 * type, and five cell styles created once in the constructor. Callers must call setHeaders and set
 * the separator and results column indexes before using getHeaderSize, getHeaderName or the area
 * checks, because none of these are set at construction. Those two indexes split a row into an
 * attribute area, an expected-value area and a results area. getCellStyle maps a result type onto
 * one of the shared styles, so cells reuse the same few style objects.
 */
package pl.dormezo.mpp.mp.service.test;

import java.awt.Color;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestResultType;

/**
 * Class containing all test report generation parameters.
 * 
 */
public class ResultsSheetParameter {

	/**
	 * RGB fills used by createTestElementResultCellStyle, one per style that getCellStyle can
	 * return.
	 */
	private static final XSSFColor NONE_COLOR = new XSSFColor(new Color(242, 242, 242));
	private static final XSSFColor SUCCESS_COLOR = new XSSFColor(new Color(198, 239, 206));
	private static final XSSFColor FAILD_COLOR = new XSSFColor(new Color(255, 199, 206));
	private static final XSSFColor NO_EXPECTED_COLOR = new XSSFColor(new Color(223, 223, 0));
	
	private final List<TestCaseWithResult> testCases;
	private final SXSSFWorkbook workbook;
	private final VerificationType verificationType;

	/**
	 * Each style comes from workbook.createCellStyle, so it belongs to this workbook and should
	 * only be applied to cells of the same workbook.
	 */
	private final CellStyle successStyle;
	private final CellStyle faildStyle;
	private final CellStyle noneStyle;
	private final CellStyle noExpectedStyle;
	private final CellStyle headerStyle;
	/**
	 * Stays null until setHeaders is called, so getHeaderSize and getHeaderName throw
	 * NullPointerException before then.
	 */
	private List<String> headers;
	/**
	 * Both indexes default to 0 until set. With both at 0, no column is in the attribute or
	 * expected-value area, and every column above 0 is in the results area.
	 */
	private int separatorCellIndex;
	private int resultsCellIndex;

	public ResultsSheetParameter(List<TestCaseWithResult> testCases, SXSSFWorkbook workbook, VerificationType verificationType) {
		this.testCases = testCases;
		this.workbook = workbook;
		this.verificationType = verificationType;
		this.successStyle = createTestElementResultCellStyle(workbook, SUCCESS_COLOR);
		this.faildStyle = createTestElementResultCellStyle(workbook, FAILD_COLOR);
		this.noneStyle = createTestElementResultCellStyle(workbook, NONE_COLOR);
		this.noExpectedStyle = createTestElementResultCellStyle(workbook, NO_EXPECTED_COLOR);
		this.headerStyle = initHeaderStyle(workbook);
	}

	public List<TestCaseWithResult> getTestCases() {
		return this.testCases;
	}
	
	public SXSSFWorkbook getWorkbook() {
		return workbook;
	}
	
	public VerificationType getVerificationType() {
		return verificationType;
	}

	/**
	 * Creates the sheet on first request, then looks it up again by name, so every call with the
	 * same name returns the same sheet.
	 */
	public Sheet getSheet(String sheetName) {
		if (workbook.getSheet(sheetName) == null) {
			workbook.createSheet(sheetName);
		}
		return workbook.getSheet(sheetName);
	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	public int getSeparatorCellIndex() {
		return separatorCellIndex;
	}
	
	public void setSeparatorCellIndex(int separatorCellIndex) {
		this.separatorCellIndex = separatorCellIndex;
	}
	
	public int getResultsCellIndex() {
		return resultsCellIndex;
	}

	public void setResultsCellIndex(int resultsCellIndex) {
		this.resultsCellIndex = resultsCellIndex;
	}
	
	public CellStyle getSuccessStyle() {
		return successStyle;
	}

	public CellStyle getFaildStyle() {
		return faildStyle;
	}
	
	public CellStyle getNoneStyle() {
		return noneStyle;
	}
	
	public CellStyle getNoExpectedStyle() {
		return noExpectedStyle;
	}
	
	public CellStyle getHeaderStyle() {
		return headerStyle;
	}
	
	/**
	 * The sheet is created if it is missing, so rows can be added without a separate sheet setup
	 * step.
	 */
	public Row createRow(String sheetName, int rownum) {
		Sheet sheet = this.getSheet(sheetName);
		return sheet.createRow(rownum);
	}
	
	public int getHeaderSize() {
		return this.headers.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when cellIndex is negative or not below getHeaderSize.
	 */
	public String getHeaderName(int cellIndex) {
		return this.headers.get(cellIndex);
	}

	public void setColumnWidth(String sheetName, int cellIndex, int width) {
		this.getSheet(sheetName).setColumnWidth(cellIndex, width);
	}
	
	/**
	 * The separator and results columns belong to no area. With separator 3 and results 7, columns
	 * 0–2 are attributes, 4–6 are expected values, 8 and above are results, and columns 3 and 7
	 * match none of the checks.
	 */
	public boolean isAttributeArea(int cellIndex) {
		return cellIndex < separatorCellIndex;
	}
	
	public boolean isExpectedValueArea(int cellIndex) {
		return cellIndex > separatorCellIndex && cellIndex < resultsCellIndex;
	}
	
	public boolean isResultsArea(int cellIndex) {
		return cellIndex > resultsCellIndex;
	}
	
	/**
	 * The cast to XSSFCellStyle is needed because setFillForegroundColor taking an XSSFColor is
	 * not on the CellStyle interface. The result is a solid fill with thin borders on all four
	 * sides and no wrapping.
	 */
	private static CellStyle createTestElementResultCellStyle(SXSSFWorkbook workbook, XSSFColor color) {
		XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
		style.setFillForegroundColor(color);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setWrapText(false);
		return style;
	}
	
	/**
	 * Header cells only get wrapping, so long header names break across lines instead of widening
	 * the column.
	 */
	private static CellStyle initHeaderStyle(SXSSFWorkbook workbook) {
		XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
		style.setWrapText(true);
		return style;
	}

	/**
	 * A NONE verification type overrides any result. Otherwise null gives noneStyle, NO_EXPECTED
	 * gives noExpectedStyle, SUCCESS gives successStyle, and every other type gives faildStyle.
	 */
	public CellStyle getCellStyle(TestResultType resultType) {
		if (verificationType == VerificationType.NONE) {
			return noneStyle;
		}
		if (resultType == null || resultType == TestResultType.NO_EXPECTED) {
			// Inside this branch resultType is either null or NO_EXPECTED, so this test is true
			// only for null.
			if (resultType == null || resultType != TestResultType.NO_EXPECTED) {
				return noneStyle;
			}else {
				return noExpectedStyle;
			}
		}else {
			return resultType == TestResultType.SUCCESS ? successStyle : faildStyle;
		}
	}
	
}
