package pl.dormezo.mpp.mp.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Reads parameter definitions and entries from xlsx workbooks through XSSFReader. Sheets are
 * addressed by id, and cell text is resolved against the workbook's shared strings.
 */
public interface ParameterExcelImportService {

    /**
     * Returns the count of data rows stored in the given worksheet.
     */
    int countDataRows(XSSFReader r, String sheetId) throws IOException, InvalidFormatException;

    /**
     * Returns shared strings from given xlsx file.
     */
    String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException;

    /**
     * Gets file sheets descriptions map (sheet name to sheet id).
     */
    Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException;

    /**
     * Reads import configuration info.
     */
    ParameterDto importConfiguration(XSSFReader reader, String sheetId, String[] sharedStrings) throws IOException, InvalidFormatException;

    /**
     * Removes parameters by code, reporting progress to the listener. The flag decides whether
     * their entries are removed as well.
     */
    int removeByCodes(List<String> codes, boolean removeWithEntries, ProgressListener progressListener);

    /**
     * Imports given entries into param.
     */
    void importEntries(ParameterDto param, List<ParameterEntry> entries);

    /**
     * Returns given parameter definition.
     */
    ParameterDto getParameterDefinition(int paramId);

    /**
     * Processes (for given sheet) entries, calling rowHandler for each row
     */
    void processEntriesDataStream(XSSFReader reader, String sheetId, String[] sharedStrings, ExcelRowHandler rowHandler)
            throws IOException, InvalidFormatException;
}
