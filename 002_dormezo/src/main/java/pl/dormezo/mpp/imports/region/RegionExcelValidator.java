/*
 * Checks that an uploaded .xlsx workbook has the layout expected for a region import.
 * isFileCorrect visits sheets 0, 1 and 2 in order and reads only the first row of each.
 * invalidFormat chooses the message keys for that sheet index. A sheet passes only when both its
 * name and the text of its first cell appear among the values Messages.multiMessage returns for
 * those keys. Checking stops at the first sheet that fails.
 */
package pl.dormezo.mpp.imports.region;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.utils.Messages;

public class RegionExcelValidator {

    public boolean isFileCorrect(InputStream xlsInputStream) throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook(xlsInputStream);
        DataFormatter formatter = new DataFormatter();

        // The bound of 3 matches the three cases in invalidFormat, and a larger bound would reach
        // the default branch and throw.
        for (int i = 0; i < 3; i++) {
            XSSFSheet sheet = workbook.getSheetAt(i);
            Iterator<Row> rowIterator = sheet.iterator();
            Row row = rowIterator.next();
            if (invalidFormat(formatter, sheet, row, i)) {
                return false;
            }
        }
        return true;
    }

    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row, int sheetNumber) {
        switch (sheetNumber) {
            case 0:
                // The cell is read through DataFormatter, so a numeric or date header is compared
                // as its displayed text rather than its raw value.
                return !Messages.multiMessage("region.excel.regionSheet").contains(sheet.getSheetName()) ||
                       !Messages.multiMessage("region.excel.regionSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            case 1:
                return !Messages.multiMessage("region.excel.regionVersionSheet").contains(sheet.getSheetName()) ||
                       !Messages.multiMessage("region.excel.regionVersionSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            case 2:
                return !Messages.multiMessage("region.excel.regionScheduleSheet").contains(sheet.getSheetName()) ||
                       !Messages.multiMessage("region.excel.regionScheduleSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            default:
                throw new UnsupportedOperationException("Attempt to validate excel sheet with index outside of the range 0 - 2 supported by validator");
        }
    }
}
