/*
 * Builds a workbook with three sheets for a profile's regions: the regions themselves, their
 * versions and their validity schedules, then writes it to the given stream. export fetches the
 * regions once and hands the list to each sheet writer, while versions and schedules are fetched
 * per region through the service kept in a field. After each sheet, the progress listener's
 * nextFile is called with that sheet's name. Every data sheet has a header in row 0 and data from
 * row 1 onward, with cancellation checked before each data row.
 */
package pl.dormezo.mpp.exports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.DateUtil;

public class RegionExcelExporter extends AbstractExcelExporter {

    /**
     * Matches the three nextFile calls in export.
     */
    public static final int HOW_MANY_STEPS = 3;
    /**
     * Set at the start of export; the version and schedule writers call it once per region.
     */
    private RegionService regionService;


    /**
     * A writer stopped by cancellation still leaves its sheet in place, and the following sheets
     * and the final write still run.
     */
    public void export(FileOutputStream out, RegionService regionService, String profile, ProgressListener progressListener) throws IOException {

        this.regionService = regionService;
        List<RegionDto> regions = regionService.getAllRegions(profile);

        writeRegions(regions);
        progressListener.nextFile(message("region.excel.regionSheet"));
        writeRegionVersions(regions);
        progressListener.nextFile(message("region.excel.regionVersionSheet"));
        writeRegionSchedule(regions);
        progressListener.nextFile(message("region.excel.regionScheduleSheet"));
        workBook.write(out);
    }

    private void writeRegions(List<RegionDto> regions) {
        Sheet sheet = workBook.createSheet(message("region.excel.regionSheet"));
        initColumnsWidth(3, sheet);

        Row header = sheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, message("region.excel.regionSheet.profileCode"), header);
        createHeaderCell(i++, message("region.excel.regionSheet.regionCode"), header);
        // The last header uses i without incrementing it, since no column follows.
        createHeaderCell(i, message("region.excel.regionSheet.regionDescription"), header);

        int rowIndex = 1;
        for (RegionDto region : regions) {
            // Cancellation is checked before each row, so rows already written stay in the sheet.
            if (isCancelled()) return;
            createRow(sheet, rowIndex++, region.getProfileCode(), region.getCode(), region.getDescription());
        }
    }

    private void writeRegionVersions(List<RegionDto> regions) {
        Sheet sheet = workBook.createSheet(message("region.excel.regionVersionSheet"));
        initColumnsWidth(5, sheet);

        Row header = sheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, message("region.excel.regionVersionSheet.profileCode"), header);
        createHeaderCell(i++, message("region.excel.regionVersionSheet.regionCode"), header);
        createHeaderCell(i++, message("region.excel.regionVersionSheet.versionNumber"), header);
        createHeaderCell(i++, message("region.excel.regionVersionSheet.versionDescription"), header);
        createHeaderCell(i, message("region.excel.regionVersionSheet.versionActive"), header);

        int rowIndex = 1;
        for (RegionDto region : regions) {
            // One service call per region, and row numbers continue across regions; for example,
            // regions with 2 and 3 versions fill rows 1 to 5.
            for (RegionVersionDto version : regionService.getRegionVersionToExport(region.getId())) {
                if (isCancelled()) return;
                createRow(sheet, rowIndex++, region.getProfileCode(), region.getCode(), version.getNumber(), version.getDescription(),
                        Boolean.toString(version.isActive()));
            }
        }
    }

    private void writeRegionSchedule(List<RegionDto> regions) {
        Sheet sheet = workBook.createSheet(message("region.excel.regionScheduleSheet"));
        initColumnsWidth(5, sheet);

        Row header = sheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, message("region.excel.regionScheduleSheet.profileCode"), header);
        createHeaderCell(i++, message("region.excel.regionScheduleSheet.regionCode"), header);
        createHeaderCell(i++, message("region.excel.regionScheduleSheet.versionNumber"), header);
        createHeaderCell(i, message("region.excel.regionScheduleSheet.validFrom"), header);

        int rowIndex = 1;
        for (RegionDto region : regions) {
            for (RegionVersionScheduleDto schedule : regionService.getRegionSchedule(region.getId())) {
                if (isCancelled()) return;
                createRow(sheet, rowIndex++, region.getProfileCode(), region.getCode(), schedule.getNumber(),
                        DateUtil.printTime(schedule.getValidFrom()));
            }
        }
    }

    /**
     * Writes the values left to right from column 0, so the number of cells equals the number of
     * values passed.
     */
    private void createRow(Sheet sheet, int rowIndex, String... cellValues) {
        Row row = sheet.createRow(rowIndex);

        for (int i = 0; i < cellValues.length; i++) {
            createDataCell(i, cellValues[i], row);
        }
    }

}
