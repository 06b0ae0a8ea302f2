/*
 * Reads a three-sheet workbook in fixed order: regions, then versions, then schedules. It skips
 * each sheet's header row and passes every data row to a RegionExcelProcessor. Ids returned for
 * regions and versions are kept in two maps so later sheets can resolve their parent rows by text
 * keys, and rows whose parent is absent are reported through onFailure rather than thrown. The
 * maps live as long as the reader and are never cleared, so ids from earlier loadData calls stay
 * resolvable. Interruption is polled before each sheet and each row.
 */
package pl.dormezo.mpp.imports.region;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.functional.ThrowingBiConsumer;
import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionExcelReader {

    /**
     * Sheet positions are fixed, and the call order in loadData matters because versions look up
     * region ids and schedules look up version ids.
     */
    private static final int REGIONS_SHEET_INDEX = 0;
    private static final int VERSIONS_SHEET_INDEX = 1;
    private static final int SCHEDULES_SHEET_INDEX = 2;

    public enum RegionReaderErrorType {
        EXCEPTION,
        MISSING_REGION,
        MISSING_VERSION,
        INCORRECT_SCHEDULE_DATE
    }

    /**
     * The key is the upper-cased profile code and the region code, e.g. "AB-R1".
     */
    private Map<String, Integer> savedRegionsIds = new HashMap<>();
    /**
     * The key is the profile code as typed, the region code and the version number, e.g.
     * "ab-R1-2". An entry is added only when the processor returns an id.
     */
    private Map<String, Integer> savedNewRegionVersionsIds = new HashMap<>();

    private final DataFormatter formatter = new DataFormatter();
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    void loadData(@NotNull InputStream xlsInputStream, @NotNull RegionExcelProcessor processor) throws IOException, MissingProfileRightsException {
        XSSFWorkbook workbook = new XSSFWorkbook(xlsInputStream);
        if (processor.isInterrupted()) {
            return;
        }
        processSheet(processor, workbook.getSheetAt(REGIONS_SHEET_INDEX), this::loadRegion);
        if (processor.isInterrupted()) {
            return;
        }
        processSheet(processor, workbook.getSheetAt(VERSIONS_SHEET_INDEX), this::loadVersion);
        if (processor.isInterrupted()) {
            return;
        }
        processSheet(processor, workbook.getSheetAt(SCHEDULES_SHEET_INDEX), this::loadSchedule);
    }

    private void processSheet(RegionExcelProcessor processor, XSSFSheet sheet,
                              ThrowingBiConsumer<RegionExcelProcessor, Row, MissingProfileRightsException> rowProcessor)
            throws MissingProfileRightsException {
        Iterator<Row> rowIterator = sheet.iterator();
        // The sheet must contain at least the header row.
        rowIterator.next(); //skip first row (headers)
        while (!processor.isInterrupted() && rowIterator.hasNext()) {
            rowProcessor.accept(processor, rowIterator.next());
        }
    }

    private void loadRegion(RegionExcelProcessor processor, Row from) throws MissingProfileRightsException {
        String[] values = readNValuesFrom(3, from);
        RegionDto region = new RegionDto();
        region.setProfileCode(values[0].toUpperCase());
        region.setCode(values[1]);
        region.setDescription(values[2]);
        // POI row numbers are 0-based; the +1 matches the number a spreadsheet shows, e.g. the
        // first data row, index 1, is reported as row 2.
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();

        try {
            int id = processor.processRegionAndGetId(region, sheetName, rowNo);
            savedRegionsIds.put(region.getProfileCode() + "-" + region.getCode(), id);
        } catch (MissingProfileRightsException e) {
            // A rights failure aborts the whole load; any other failure is reported for this row
            // and reading continues.
            throw e;
        } catch (Exception e) {
            processor.onFailure(sheetName, rowNo, RegionReaderErrorType.EXCEPTION, e);
        }
    }

    private void loadVersion(RegionExcelProcessor processor, Row from) {
        String[] values = readNValuesFrom(5, from);
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();

        // Upper-cases the profile code to match the region key, so "ab" and "AB" find the same
        // region.
        Integer regionId = savedRegionsIds.get(values[0].toUpperCase() + "-" + values[1]);
        if (regionId == null) {
            processor.onFailure(sheetName, rowNo, RegionReaderErrorType.MISSING_REGION, null);
            return;
        }

        RegionVersionDto version = new RegionVersionDto();
        version.setRegionId(regionId);
        version.setNumber(values[2]);
        version.setDescription(values[3]);
        // parseBoolean ignores case, so TRUE or true marks the version active; anything else,
        // including an empty cell, gives false.
        version.setActive(Boolean.parseBoolean(values[4]));

        try {
            // The version key keeps the profile code's original case, so schedule rows must spell
            // it exactly as the version row did.
            processor.processVersionAndGetId(version, sheetName, rowNo)
                    .ifPresent(id -> savedNewRegionVersionsIds.put(values[0] + "-" + values[1] + "-" + version.getNumber(), id));
        } catch (Exception e) {
            processor.onFailure(sheetName, rowNo, RegionReaderErrorType.EXCEPTION, e);
        }
    }

    private void loadSchedule(RegionExcelProcessor processor, Row from) {
        String[] values = readNValuesFrom(4, from);
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();

        try {
            RegionVersionScheduleDto scheduleEntry = new RegionVersionScheduleDto();
            // No case folding is applied here, matching the version key. A row whose version was
            // skipped, failed or returned no id ends as MISSING_VERSION.
            Integer versionId = savedNewRegionVersionsIds.get(values[0] + "-" + values[1] + "-" + values[2]);
            if (versionId == null) {
                processor.onFailure(sheetName, rowNo, RegionReaderErrorType.MISSING_VERSION, null);
                return;
            }

            scheduleEntry.setRegionVersionId(versionId);
            // Text that does not begin with a yyyy-MM-dd date is reported as
            // INCORRECT_SCHEDULE_DATE.
            try {
                scheduleEntry.setValidFrom(dateFormatter.parse(values[3]));
            } catch (ParseException parseException) {
                processor.onFailure(sheetName, rowNo, RegionReaderErrorType.INCORRECT_SCHEDULE_DATE, parseException);
                return;
            }

            processor.processSchedule(scheduleEntry, sheetName, rowNo);
        } catch (Exception e) {
            processor.onFailure(sheetName, rowNo, RegionReaderErrorType.EXCEPTION, e);
        }
    }

    /**
     * Always returns n strings for cells 0 to n-1. Missing cells become empty strings, others
     * become DataFormatter's displayed text, and extra cells are ignored.
     */
    private String[] readNValuesFrom(int n, Row row) {
        String[] values = new String[n];
        for (int i = 0; i < values.length; i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                values[i] = "";
                continue;
            }
            values[i] = formatter.formatCellValue(cell);
        }
        return values;
    }
}
