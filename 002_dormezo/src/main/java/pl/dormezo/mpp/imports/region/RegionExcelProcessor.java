/*
 * Callback contract between RegionExcelReader and its consumer. The reader hands over regions,
 * versions and schedules sheet by sheet, polls isInterrupted before each row and routes rows it
 * cannot use to onFailure.
 */
package pl.dormezo.mpp.imports.region;

import java.util.OptionalInt;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public interface RegionExcelProcessor {

    int processRegionAndGetId(RegionDto regionDto, String xlsSheetName, int xlsRowNumber) throws MissingProfileRightsException;

    /**
     * An empty result means no id is kept for the version, so its schedule rows are later reported
     * as MISSING_VERSION.
     */
    OptionalInt processVersionAndGetId(RegionVersionDto versionDto, String xlsSheetName, int xlsRowNumber);

    void processSchedule(RegionVersionScheduleDto scheduleDto, String xlsSheetName, int xlsRowNumber);

    boolean isInterrupted();

    void onFailure(String xlsSheetName, int xlsRowNumber, RegionExcelReader.RegionReaderErrorType errorType, Exception exception);

}
