/*
 * Streams parts of an XLSX workbook out of an XSSFReader and turns them into parameter imports and
 * deletions. Each reading method opens one package part (a sheet, the shared strings or the
 * workbook) in try-with-resources and hands it to the StreamExcelReader, so the stream is closed
 * once the reader returns. Sheet processing takes the shared strings array as input, so
 * getSharedStrings must run first, and sheet ids come from getSheetsNameWithId.
 * importConfiguration rebuilds a ParameterDto from JSON held in a sheet and swaps its categories
 * and region for stored ones. removeByCodes marks parameters for deletion and reports progress for
 * each item.
 */
package pl.dormezo.mpp.mp.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.converter.ExpParameterDtoConverter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class ParameterExcelImportServiceImpl implements ParameterExcelImportService {

    /**
     * Passed as the start row for every sheet streamed here, the config sheet included;
     * countDataRows in the reader counts rows numbered above 1, the same lower bound.
     */
    private static final int PARAMETER_SHEET_START_ROW = 2;

    @Autowired
    private StreamExcelReader streamParameterEntriesProcessor;

    @Autowired
    private ParameterManager parameterManager;

    @Autowired
    private CategoryManagementService categoryService;

    @Autowired
    private RegionService regionService;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private ImportHelper importHelper;

    /**
     * @param pkg        a #{@link XSSFReader} instance
     * @param dataSheetId - a sheet ID to parse number of rows
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public int countDataRows(
            final XSSFReader pkg,
            final String dataSheetId) throws IOException, InvalidFormatException {
        // The id is the sheet's relationship id, as returned by getSheetsNameWithId, and the
        // stream is closed whether counting succeeds or throws.
        try (InputStream is = pkg.getSheet(dataSheetId)) {
            return this.streamParameterEntriesProcessor.countDataRows(is);
        }
    }

    /**
     * @param pkg a #{@link XSSFReader} instance
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public String[] getSharedStrings(final XSSFReader pkg) throws IOException, InvalidFormatException {
        try (InputStream is = pkg.getSharedStringsData()) {
            return this.streamParameterEntriesProcessor.readSharedStringsTable(is);
        }
    }

    /**
     * @param reader a #{@link XSSFReader} instance
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public Map<String, String> getSheetsNameWithId(final XSSFReader reader)
            throws IOException, InvalidFormatException {
        // The returned map goes from sheet name to relationship id, which is the form getSheet
        // accepts in countDataRows and processEntriesDataStream.
        try (InputStream is = reader.getWorkbookData()) {
            return this.streamParameterEntriesProcessor.readSheetName2Ids(is);
        }
    }

    /**
     * Parses an input stream (#{@link InputStream}) to import parameter
     * configuration and returns #{@link ParameterDto} that represents parameter
     * described in XLSX file.
     *
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public ParameterDto importConfiguration(
            final XSSFReader pkg,
            final String configSheetId,
            final String[] sharedStrings) throws IOException, InvalidFormatException {

        // The JSON may be split over several rows; each row's first cell is appended in order with
        // no separator, so rows "{\"a\":" and "1}" give "{\"a\":1}".
        final StringBuilder configAsJson = new StringBuilder();
        this.processEntriesDataStream(pkg, configSheetId, sharedStrings,
                row -> configAsJson.append(row[0]));

        // An empty buffer means no row from the start row on contributed any text, which is
        // reported as bad config data rather than passed to the JSON parser.
        if (configAsJson.length() == 0) {
            throw new ImportException(Messages.message(
                    "parametrization.parameters.import.error.incorrectDataInConfigSheet"));
        }
        // Only JSON errors are turned into ImportException here; other IOExceptions from reading
        // propagate to the caller unchanged.
        try {
            final String serializedConfiguration = configAsJson.toString();
            return deserializeConfiguration(serializedConfiguration);
        } catch (JsonProcessingException ex) {
            throw new ImportException(
                    Messages.message("parametrization.parameters.import.error.incorrectConfigData"),
                    ex);
        }
    }

    /**
     * A new ObjectMapper and converter are built on each call. The file's JSON is mapped to the
     * export DTO, then converted into the model DTO before any database lookups run.
     */
    private ParameterDto deserializeConfiguration(final String serializedConfiguration) throws IOException {

        final ObjectMapper mapper = new ObjectMapper();
        final ExpParameterDtoConverter converter = new ExpParameterDtoConverter();
        final ExpParameterDto expParameter =
                mapper.readValue(serializedConfiguration, ExpParameterDto.class);
        final ParameterDto param = converter.toModel(expParameter);
        if (!param.getCategories().isEmpty()) {
            reloadCategoriesWithFetchedFromDB(param);
        }

        if (param.getRegion() != null) {
            reloadRegionWithFetchedFromDB(param);
        }
        return param;
    }

    /**
     * Looks up each category by name; a category found in the database is taken out of the
     * parameter's set and replaced by the stored one, while unknown ones stay as deserialized. For
     * example, {A, B} with only A stored ends as {B, A-from-database}. Removal goes through the
     * iterator, and the stored ones are added only after the loop, so the set is never changed
     * behind the iterator's back.
     */
    private void reloadCategoriesWithFetchedFromDB(final ParameterDto param) {
        final Set<CategoryDto> persistedCategories = new HashSet<>();
        Iterator<CategoryDto> iterator = param.getCategories().iterator();
        while(iterator.hasNext()) {
            final CategoryDto fetchedFromDb = this.categoryService.getByName(iterator.next().getName());
            if(fetchedFromDb != null) {
                persistedCategories.add(fetchedFromDb);
                iterator.remove();
            }
        }
        param.addCategories(persistedCategories);
    }

    /**
     * Only the region code from the file is used; region and version are both replaced by whatever
     * the lookups by that code return.
     */
    private void reloadRegionWithFetchedFromDB(final ParameterDto param) {
        final String regionCode = param.getRegion().getCode();
        final RegionDto region = this.regionService.getByCode(regionCode);
        final RegionVersionDto version = this.regionService.findVersionBy(regionCode);
        param.setRegion(region);
        param.setRegionVersion(version);
    }

    /**
     * With deleteElementsOnList true the listed codes are deleted; with false every parameter in
     * the view except the listed ones is deleted. The return value is the number of parameters
     * marked.
     */
    @Override
    @Transactional
    public int removeByCodes(
            final List<String> codes,
            final boolean deleteElementsOnList,
            final ProgressListener Listener) {
        return deleteElementsOnList
                ? this.deleteSelected(codes, Listener)
                : this.deleteOtherThanSelected(codes, Listener);
    }

    @Override
    public void importEntries(final ParameterDto parameter, final List<ParameterEntry> entries) {
        this.importHelper.importEntries(parameter, entries);

    }

    @Override
    public ParameterDto getParameterDefinition(final int pid) {
        return this.importHelper.getParameterDefinition(pid);
    }

    /**
     * Parses an input stream (#{@link InputStream}) in the context of a
     * #{@link XSSFReader} instance to process change rows one-by-one.
     *
     * @param pkg          a #{@link XSSFReader} instance
     * @param dataSheetId  a sheet ID to process
     * @param rowHandler   a #{@link ExcelRowHandler } instance to process
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public void processEntriesDataStream(
            final XSSFReader pkg,
            final String dataSheetId,
            final String[] sharedStrings,
            final ExcelRowHandler rowHandler) throws IOException, InvalidFormatException {
        // Also used by importConfiguration, so config and data sheets share the same start row.
        try (InputStream is = pkg.getSheet(dataSheetId)) {
            this.streamParameterEntriesProcessor.processStream(is, sharedStrings, PARAMETER_SHEET_START_ROW, rowHandler);
        }
    }

    /**
     * Walks every parameter in the perspective view and reports each one to the listener with the
     * view size as the total, including the ones that are kept. With a view of 5 and 2 listed
     * codes, 5 progress steps run and 3 parameters are marked.
     */
    private int deleteOtherThanSelected(final List<String> codes, final ProgressListener Listener) {
        int result = 0;
        final Collection<ParameterDto> params = perspectiveProvider.getParameterView();
        for (final ParameterDto entry : params) {
            Listener.nextFile(entry.getCode(), params.size());
            if (codes.contains(entry.getCode())) {
                continue;
            }
            parameterManager.markParameterToDelete(entry.getId());
            result++;
        }
        return result;
    }

    /**
     * Reports progress for every listed code, even one with no current parameter, which is then
     * skipped and not counted. A code listed twice is looked up, marked and counted twice.
     */
    private int deleteSelected(final List<String> codes, final ProgressListener Listener) {
        int result = 0;
        for (final String code : codes) {
            Listener.nextFile(code, codes.size());
            final ParameterDto param = parameterManager.getCurrentParameter(code);
            if (null == param) {
                continue;
            }
            parameterManager.markParameterToDelete(param.getId());
            result++;
        }

        return result;
    }

}
