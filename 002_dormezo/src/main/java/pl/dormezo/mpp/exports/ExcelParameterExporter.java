/*
 * Writes one parameter's entries into a streamed Excel workbook and, on finish, into the given
 * output stream. Callers first call init, which copies the parameter, opens the workbook with its
 * data sheet, builds the cell styles and sets column widths. Then come addHeader and
 * addParameterEntries, which share currentRowNumber, so rows appear in the order of the calls.
 * addConfiguration can then add a second sheet holding the parameter as JSON, and finish writes
 * the workbook, closes the stream and clears the state. Column order comes from the parameter's
 * level list, and each column's level type decides whether a value is stored as a number or as
 * text.
 */
package pl.dormezo.mpp.exports;

import static pl.dormezo.mpp.utils.Messages.message;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.converter.ExpParameterDtoConverter;

public class ExcelParameterExporter implements ParameterExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelParameterExporter.class);

    /**
     * Column width in characters; initColumnWidth multiplies it by 256 because POI measures column
     * widths in 1/256 of a character.
     */
    private static final int COLUMN_CHARACTERS_NUMBER = 30;
    private static final XSSFColor HEADER_FONT_COLOR = new XSSFColor(new Color(254, 255, 255));
    private static final XSSFColor INPUT_HEADER_COLOR = new XSSFColor(new Color(22, 13, 153));
    private static final XSSFColor OUTPUT_HEADER_COLOR = new XSSFColor(new Color(12, 140, 13));
    private static final XSSFColor INPUT_DATA_COLOR = new XSSFColor(new Color(180, 200, 230));
    private static final XSSFColor OUTPUT_DATA_COLOR = new XSSFColor(new Color(195, 215, 155));
    private static final XSSFColor CONFIGURATION_CELL_COLOR = new XSSFColor(new Color(255, 240, 10));


    private XSSFCellStyle headerInputLevelStyle;
    private XSSFCellStyle headerOutputLevelStyle;
    private XSSFCellStyle dataInputLevelStyle;
    private XSSFCellStyle dataOutputLevelStyle;

    private SXSSFWorkbook workBook;
    private Sheet entriesSheet;
    private ParameterDto parameter;
    private OutputStream outputStream;
    /**
     * Number of leading columns that get the input styles; all later columns get the output
     * styles.
     */
    private int inputLevelsCount;
    /**
     * Index of the next row to create on the data sheet, advanced by both addHeader and
     * addParameterEntries.
     */
    private int currentRowNumber;
    private List<ParameterLevelDto> allLevels;
    private ExpParameterDtoConverter converter;


    public ExcelParameterExporter() {
        this.converter = new ExpParameterDtoConverter();
    }

    @Override
    public void init(ParameterDto parameterToExp, OutputStream out) {
        this.parameter = parameterToExp.copy();
        this.outputStream = out;
        // A window of -1 turns off automatic flushing, so rows stay in memory until
        // addParameterEntries calls flushRows.
        workBook = new SXSSFWorkbook(-1);

        entriesSheet = workBook.createSheet(message("parametrization.parameters.excel.dataSheet"));

        inputLevelsCount = parameter.getInputLevels().size();
        allLevels = parameter.getAllLevels();
        currentRowNumber = 0;

        initStyles();
        initColumnWidth();
    }

    private void initStyles() {
        workBook.getCreationHelper();

        XSSFFont font = (XSSFFont) workBook.createFont();
        font.setBold(true);
        font.setColor(HEADER_FONT_COLOR);

        headerInputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();
        headerInputLevelStyle.setFont(font);

        headerOutputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();
        headerOutputLevelStyle.setFont(font);

        dataInputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();

        dataOutputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();

        setCellStyle(headerInputLevelStyle, INPUT_HEADER_COLOR);
        setCellStyle(headerOutputLevelStyle, OUTPUT_HEADER_COLOR);
        setCellStyle(dataInputLevelStyle, INPUT_DATA_COLOR);
        setCellStyle(dataOutputLevelStyle, OUTPUT_DATA_COLOR);

    }

    /**
     * Gives a style a solid fill of the given colour, thin borders on all four sides and wrapped
     * text; the four level styles and the configuration cell style all use it.
     */
    private void setCellStyle(XSSFCellStyle style, XSSFColor color) {
        style.setFillForegroundColor(color);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setWrapText(true);
    }

    private void initColumnWidth() {
        // One column per level; at 30 characters each column is 256 * 30 = 7680 units wide.
        for (int colnum = 0; colnum < allLevels.size(); colnum++) {
            entriesSheet.setColumnWidth(colnum, 256 * COLUMN_CHARACTERS_NUMBER);
        }
    }

    /**
     * Adds one row per entry after any rows already written, then flushes the rows held in memory
     * to the streaming workbook's temporary storage, so memory holds at most one batch; flushed
     * rows can no longer be changed. A flush failure is only logged, not rethrown.
     */
    @Override
    public void addParameterEntries(List<ParameterEntry> entries) {
        for (ParameterEntry entry : entries) {
            Row row = entriesSheet.createRow(currentRowNumber++);
            // Values are read from the entry by column index, so an entry's values must follow the
            // same order as allLevels.
            for (int colnum = 0; colnum < allLevels.size(); colnum++) {
                Cell cell = row.createCell(colnum);
                setCellFormat(cell, colnum);
                setCellValue(cell, entry.getLevelValue(colnum), colnum);
            }
        }
        try {
            ((SXSSFSheet) entriesSheet).flushRows();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Picks the input or output data style by column index; for example, with 2 input levels,
     * columns 0 and 1 get the input style and column 2 onward the output style.
     */
    private void setCellFormat(Cell cell, int colnum) {
        if (colnum < inputLevelsCount) {
            cell.setCellStyle(dataInputLevelStyle);
        } else {
            cell.setCellStyle(dataOutputLevelStyle);
        }
    }

    /**
     * Stores an int for INTEGER columns and a double for NUMBER columns, and text otherwise or
     * when parsing fails. For example, "1.5" in an INTEGER column passes NumberUtils.isCreatable,
     * but new Integer throws NumberFormatException, so the cell holds the text "1.5". A
     * NullPointerException is logged and leaves an empty text cell.
     */
    private void setCellValue(Cell cell, String value, int colnum) {
        // The level at the same column index decides the type; a null type matches neither check,
        // so the value becomes text.
        String levelType = allLevels.get(colnum).getType();
        try {
            if (isCellIntegerType(levelType, value)) {
                cell.setCellValue(new Integer(value));
            } else if (isCellNumberType(levelType, value)) {
                cell.setCellValue(new Double(value));
            } else {
                cell.setCellValue(value);
            }
        } catch (NumberFormatException e) {
            cell.setCellValue(value);
        } catch (NullPointerException e) {
            LOGGER.error("", e);
            cell.setCellValue("");
        }
    }

    /**
     * Type names are compared ignoring case, and a null or non-numeric value makes the check
     * false, which sends the value down the text branch.
     */
    private boolean isCellIntegerType(String levelType, String value) {
        return "INTEGER".equalsIgnoreCase(levelType) && NumberUtils.isCreatable(value);
    }

    private boolean isCellNumberType(String levelType, String value) {
        return "NUMBER".equalsIgnoreCase(levelType) && NumberUtils.isCreatable(value);
    }

    /**
     * Adds a second sheet with a warning in A1 and, in A2, the parameter converted by
     * ExpParameterDtoConverter and serialized as pretty-printed JSON. Any failure while converting
     * or serializing replaces the JSON with an error message. Both cells share one filled,
     * bordered, wrapping style.
     */
    @Override
    public void addConfiguration() {

        String info = message("parametrization.parameters.excel.configurationSheet.warning");
        String configuration = "";

        ObjectWriter writer = new ObjectMapper().writer().withDefaultPrettyPrinter();
        try {
            configuration += writer.writeValueAsString(converter.toDto(parameter));
            // Removing carriage returns leaves only \n line breaks in the cell text, whatever line
            // separator the pretty printer used.
            configuration = configuration.replaceAll("\r", "");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            configuration = message("parametrization.parameters.excel.configurationSheet.error");
        }

        Sheet configurationSheet = workBook.createSheet(message("parametrization.parameters.excel.configurationSheet"));

        XSSFCellStyle cellStyle = (XSSFCellStyle) workBook.createCellStyle();
        setCellStyle(cellStyle, CONFIGURATION_CELL_COLOR);

        Row row1 = configurationSheet.createRow(0);
        Cell cell1 = row1.createCell(0);
        cell1.setCellValue(info);
        cell1.setCellStyle(cellStyle);

        Row row2 = configurationSheet.createRow(1);
        Cell cell2 = row2.createCell(0);
        cell2.setCellValue(configuration);
        cell2.setCellStyle(cellStyle);
        // A 250-point row and a 100-character column (256 * 100 units) give the multi-line JSON
        // room to show.
        row2.setHeightInPoints(250);

        configurationSheet.setColumnWidth(0, 256 * 100);
    }

    /**
     * Writes the workbook to the stream, then closes the stream and disposes of the workbook's
     * temporary files. I/O errors are only logged, so callers never receive an exception.
     * Afterwards the workbook, parameter and stream fields are null, so init must run again before
     * the exporter is reused.
     */
    @Override
    public void finish() {
        try {
            workBook.write(outputStream);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                outputStream.close();
                workBook.dispose();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        workBook = null;
        parameter = null;
        outputStream = null;
    }

    /**
     * Writes one header row at the current row: input level labels first, then output labels, each
     * with its own header style. This matches the input-first column split that setCellFormat
     * uses.
     */
    @Override
    public void addHeader() {
        Row header = entriesSheet.createRow(currentRowNumber++);
        int colNumber = 0;
        for (ParameterLevelDto level : parameter.getInputLevels()) {
            Cell levelCell = header.createCell(colNumber++);
            levelCell.setCellValue(level.getLabel());
            levelCell.setCellStyle(headerInputLevelStyle);
        }
        for (ParameterLevelDto level : parameter.getOutputLevels()) {
            Cell levelCell = header.createCell(colNumber++);
            levelCell.setCellValue(level.getLabel());
            levelCell.setCellStyle(headerOutputLevelStyle);
        }
    }


}
