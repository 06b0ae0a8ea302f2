/*
 * Reads a zip archive of functions. Spreadsheet definition entries are parsed row by row and text
 * body entries are read whole, and both are fed into one FunctionBlockBuilder, so their order in
 * the archive does not matter. Each definition row also records the body file name it refers to,
 * and after all entries are read each recorded name is resolved to a built function, with
 * unresolved names reported as errors in the ImportStatus. Builder and recorded names live in
 * fields, so a second deserialize call on the same instance still sees everything from the first.
 */
package pl.dormezo.mpp.superpack.imports.function;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.imports.ExcelRowValuesHolder;
import pl.dormezo.mpp.imports.FunctionExcelRowValuesHolder;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.function.CorrectFileSuffixes;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.utils.Messages;

public class FunctionDeserializer {
    private static Logger log = LoggerFactory.getLogger(FunctionDeserializer.class);
    private FunctionBlockBuilder functionBuilder;
    /**
     * Body file names from the FUNCTION column, deduplicated in first-seen order; they become the
     * keys of the result map.
     */
    private Set<String> functionBodyFileNames;

    public FunctionDeserializer(Collection<RegionDto> allRegions,
                                Collection<RegionVersionDto> activeVersions,
                                Collection<CategoryDto> activeCategories) {
        functionBuilder = new FunctionBlockBuilder(allRegions, activeVersions, activeCategories);
        functionBodyFileNames = new LinkedHashSet<>();
    }

    public Map<String, FunctionDto> deserialize(ZipFile zipFile, ImportStatus importStatus) throws IOException {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Checked before each entry; on interruption all partial results are discarded and an
            // empty map is returned.
            if (importStatus.isInterrupted()) {
                return Collections.emptyMap();
            }
            try (InputStream stream = zipFile.getInputStream(entry)) {
                String entryName = entry.getName();

                // Definitions are read only while the status still marks the file as valid,
                // whereas body entries are not checked.
                if (isDefinition(entryName) && importStatus.fileIsValid(entryName)) {
                    extractFunctionDefinition(importStatus, stream, entryName);
                } else if (isBody(entryName)) {
                    // The code is the bare file name without its extension, so a body at
                    // dir/calc.js attaches to function calc whatever its folder.
                    extractFunctionBody(stream, getFunctionCodeFromFilename(Paths.get(entryName).getFileName()));
                }
            }
        }
        return convertExtractedFunctions(importStatus);
    }

    private boolean isDefinition(String entryName) {
        return entryName.endsWith(CorrectFileSuffixes.DEFINITION.getSuffix());
    }

    private void extractFunctionDefinition(ImportStatus importStatus, InputStream stream, String entryName) throws IOException {
        // Only ImportException is turned into an error status for the file; IOException and other
        // runtime exceptions propagate out of deserialize.
        try {
            extractFunctionDefinition(stream);
        } catch (ImportException e) {
            log.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(entryName,
                    Messages.message("parametrization.functions.import.incorrect.all.data"),
                    false,
                    ImportStatus.FileImportStatus.Phase.IMPORT,
                    ImportStatus.FileImportStatus.Status.ERROR));
        }
    }

    private void extractFunctionDefinition(InputStream stream) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            Iterator<Row> rowIterator = getRowIterator(workbook);
            // A sheet without even a header row is rejected outright.
            if (!rowIterator.hasNext()) {
                throw new IllegalStateException("excel file has 0 rows!");
            }
            int functionCount = 0;
            int errorsCount = 0;
            // The first row names the columns, and cells in later rows are matched to headers by
            // column index.
            List<String> headers = getHeaders(formatter, rowIterator.next());

            while (rowIterator.hasNext()) {
                functionCount++;
                Row row = rowIterator.next();
                ExcelRowValuesHolder valuesHolder = new FunctionExcelRowValuesHolder();
                for (int i = 0; i < headers.size(); i++) {
                    Cell cell = row.getCell(i);
                    // Missing cells are stored as empty text so that every header has a value.
                    valuesHolder.saveCell(headers.get(i), cell == null ? "" : formatter.formatCellValue(cell));
                }
                // A failing row is logged and counted but does not stop later rows, and rows
                // already saved stay in the builder.
                try {
                    saveFunctionDefinition(valuesHolder);
                } catch (ImportException e) {
                    log.error("", e);
                    errorsCount++;
                }
            }
            // Fails only when every row failed: 3 rows with 3 errors throw, while 3 rows with 2
            // errors are accepted. A sheet with headers only gives 0 and 0 and also throws.
            if (allFunctionsHaveErrors(functionCount, errorsCount)) {
                throw new ImportException(Messages.message("parametrization.functions.import.incorrect.all.data"));
            }
        }
    }

    private Iterator<Row> getRowIterator(XSSFWorkbook workbook) {
        XSSFSheet sheet = workbook.getSheetAt(0); // first sheet holds the definitions
        return sheet.iterator();
    }

    /**
     * Copies the named columns into the wrapper. The body file name is recorded before the builder
     * call, so it stays recorded even if that call throws.
     */
    private void saveFunctionDefinition(ExcelRowValuesHolder valuesHolder) {
        FunctionBlockBuilder.FunctionDefinitionWrapper definitionWrapper = new FunctionBlockBuilder.FunctionDefinitionWrapper();
        definitionWrapper.setCode(valuesHolder.getCellValue(HeaderName.NAME.toString()));
        definitionWrapper.setType(valuesHolder.getCellValue(HeaderName.TYPE.toString()));
        definitionWrapper.setRegion(valuesHolder.getCellValue(HeaderName.REGION.toString()));
        definitionWrapper.setCategories(valuesHolder.getCellValue(HeaderName.CATEGORIES.toString()));
        definitionWrapper.setArgumentsSignatureList(valuesHolder.getCellValue(HeaderName.FUNCTION_ARGS.toString()));
        functionBodyFileNames.add(valuesHolder.getCellValue(HeaderName.FUNCTION.toString()));
        functionBuilder.addDefinition(definitionWrapper);
    }

    private boolean isBody(String entryName) {
        return entryName.endsWith(CorrectFileSuffixes.JS.getSuffix()) ||
                entryName.endsWith(CorrectFileSuffixes.GROOVY.getSuffix());
    }

    private String getFunctionCodeFromFilename(Path filenamePath) {
        String filename = filenamePath.toString();
        return getFunctionCodeFromFilename(filename);
    }

    /**
     * Strips only the last extension: calc.v2.js gives calc.v2, and a name without a dot is
     * returned unchanged.
     */
    private String getFunctionCodeFromFilename(String functionBodyFileName) {
        int extensionIndex = functionBodyFileName.lastIndexOf('.');
        if (extensionIndex < 0) {
            return functionBodyFileName;
        }
        return functionBodyFileName.substring(0, extensionIndex);
    }

    /**
     * The order of header cells from the iterator defines the column index used for every data
     * row.
     */
    private List<String> getHeaders(DataFormatter dataFormatter, Row headerRow) {
        List<String> headers = new ArrayList<>();
        Iterator<Cell> cellIterator = headerRow.cellIterator();
        while (cellIterator.hasNext()) {
            headers.add(dataFormatter.formatCellValue(cellIterator.next()));
        }
        return headers;
    }

    private boolean allFunctionsHaveErrors(int howMany, int howManyErrors) {
        return howMany == howManyErrors;
    }

    private void extractFunctionBody(InputStream stream, String functionCode) {
        // The whole entry is decoded as UTF-8; a read failure is only logged, which leaves that
        // function without this body.
        try (StringWriter writer = new StringWriter()) {
            IOUtils.copy(stream, writer, StandardCharsets.UTF_8);
            saveFunctionBody(functionCode, writer.toString());
        } catch (IOException e) {
            log.error("could not read body of " + functionCode, e);
        }
    }

    private void saveFunctionBody(String functionCode, String functionBody) {
        functionBuilder.addBody(functionCode, functionBody);
    }

    /**
     * Each recorded file name is resolved by its base name, so calc.js looks up calc, against
     * codes that come from the NAME column or from body file names. Names without a matching entry
     * get a missing-definition error and are left out of the result.
     */
    private Map<String, FunctionDto> convertExtractedFunctions(ImportStatus importStatus) {
        Map<String, FunctionDto> fileNameToFunctionMapping = new HashMap<>();
        for (String functionFileName : functionBodyFileNames) {
            FunctionDto function = functionBuilder.getFunction(getFunctionCodeFromFilename(functionFileName));
            if (function == null) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(functionFileName,
                        Messages.message("parametrization.functions.import.missing.function.definition"),
                        false,
                        ImportStatus.FileImportStatus.Phase.IMPORT,
                        ImportStatus.FileImportStatus.Status.ERROR));
                continue;
            }
            fileNameToFunctionMapping.put(functionFileName, function);
        }
        return fileNameToFunctionMapping;
    }
}
