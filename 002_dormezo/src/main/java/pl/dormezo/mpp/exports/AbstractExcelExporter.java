/*
 * Holds an in-memory streaming workbook and two cell styles, one for headers and one for data, for
 * subclasses that write sheets. The constructor calls initWorkBook, which must create the workbook
 * before the styles because both styles are created from that workbook. Calling initWorkBook again
 * replaces the workbook and both styles. Subclasses set column widths and then write cells through
 * createHeaderCell and createDataCell, which give each cell its matching style. A cancelled flag
 * can be set and read, and the code here never clears it.
 */
package pl.dormezo.mpp.exports;

import java.awt.Color;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public abstract class AbstractExcelExporter {

    private static final XSSFColor headerColor = new XSSFColor(new Color(22, 13, 153));
    private static final XSSFColor dataColor = new XSSFColor(new Color(180, 200, 230));

    protected static final int COLUMN_CHARACTERS_NUMBER = 40;

    protected XSSFCellStyle headerStyle;
    protected XSSFCellStyle dataStyle;
    protected SXSSFWorkbook workBook;
    private boolean cancelled = false;

    public AbstractExcelExporter() {
        initWorkBook();
    }

    public void initWorkBook() {
        workBook = new SXSSFWorkbook(-1); // turn off auto-flushing and accumulate all rows in memory
        initHeaderStyle();
        initDataStyle();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancelling works one way only: no method here sets the flag back to false.
     */
    public void setCancelled() {
        this.cancelled = true;
    }

    /**
     * Starts from the shared base style with its borders, wrapping and solid fill, then changes
     * the fill to the dark header colour and adds a bold, near-white font.
     */
    private void initHeaderStyle() {
        headerStyle = initStyle();
        XSSFColor fontColor = new XSSFColor(new Color(254, 255, 255));

        XSSFFont font = (XSSFFont) workBook.createFont();
        font.setBold(true);
        font.setColor(fontColor);

        headerStyle.setFont(font);
        headerStyle.setFillForegroundColor(headerColor);
    }

    private void initDataStyle() {
        dataStyle = initStyle();
        dataStyle.setFillForegroundColor(dataColor);
    }

    protected void initColumnsWidth(int howManyColumn, Sheet sheet) {
        for (int colnum = 0; colnum < howManyColumn; colnum++) {
            // Column width is counted in 1/256 of a character, so 256 * 40 = 10240 gives each
            // column room for about 40 characters.
            sheet.setColumnWidth(colnum, 256 * COLUMN_CHARACTERS_NUMBER);
        }
    }

    protected void createHeaderCell(int i, String headerName, Row header) {
        Cell cell = header.createCell(i);
        cell.setCellValue(headerName);
        cell.setCellStyle(headerStyle);
    }

    protected void createDataCell(int i, String value, Row row) {
        Cell cell = row.createCell(i);
        cell.setCellValue(value);
        cell.setCellStyle(dataStyle);
    }

    /**
     * Each call creates a new style in the workbook, so the header and data styles are separate
     * objects. Each one gets a solid fill in the data colour, thin borders on all four sides, and
     * wrapped text.
     */
    private XSSFCellStyle initStyle() {
        XSSFCellStyle cellStyle = (XSSFCellStyle) workBook.createCellStyle();

        cellStyle.setFillForegroundColor(dataColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);

        cellStyle.setWrapText(true);

        return cellStyle;
    }

}
