/*
 * Reads workbook sheets through StreamExcelReader and turns their rows into TestCase objects or
 * configuration values for a TestCaseReadingHandler. In readData the first row is a header. A
 * separator column and an optional result column split each later row into test arguments, then
 * test elements, then ignored result cells. Element types are resolved by TestElementResolver, and
 * attribute codes are looked up in DomainCacheService. readConfig takes the second cell of the
 * first two qualifying rows as the verification type and the tolerance. Both read methods load the
 * shared strings before streaming the sheet.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.mp.service.ExcelRowHandler;
import pl.dormezo.mpp.mp.service.StreamExcelReader;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriter.TestCaseReadingHandler;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestElementUid;
import pl.dormezo.mpp.utils.Messages;

@Service
public class TestCaseImportServiceImpl implements TestCaseImportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestCaseImportServiceImpl.class);
    
    @Autowired
    private StreamExcelReader streamExcelReader;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private DomainCacheService dcService;

    @Override
    public String validateExcelBySheetName(InputStream workbookStream, String sheetName) throws ImportException {
        // A missing name raises an ImportException carrying the requested sheet name. Otherwise
        // the mapped id is returned.
        Map<String, String> sheetsNameAndIds = streamExcelReader.readSheetName2Ids(workbookStream);
        if (!sheetsNameAndIds.containsKey(sheetName)) {
            throw new ImportException(sheetName);
        } else {
            return sheetsNameAndIds.get(sheetName);
        }
    }

    @Override
    public int countDataRows(InputStream dataSheetStream) {
        return streamExcelReader.countDataRows(dataSheetStream);
    }

    @Override
    public void readData(InputStream dataSheetStream, InputStream sharedStringsStream, TestCaseReadingHandler handler,
            int total) {
        // The shared strings are loaded into an array first, because processStream needs them
        // while the sheet is streamed.
        String[] sharedStringsTable = streamExcelReader.readSharedStringsTable(sharedStringsStream);
        streamExcelReader.processStream(dataSheetStream, sharedStringsTable, 1, new ExcelRowHandler() {

            // SEP matches either "#" or an empty header, so the first blank header cell also ends
            // the argument block. RES matches only "##". For headers [a, b, #, x, y, ##, r], the
            // separator is 2 and the result column is 5.
            private static final String DEF_SEP = "#";
            private static final String RES_SEP = "##";
            private final String[] SEP = {DEF_SEP, ""};
            private final String[] RES = {RES_SEP};
            // Counts the header plus the data rows handled so far. The state lives in this
            // anonymous handler, so each readData call starts again at 0.
            private int currentRow;
            private List<String> headers;
            private int separatorCellIndex;
            private int resultCellIndex;
            private final TestElementResolver resolver = new TestElementResolver(perspectiveProvider);

            
            @Override
            public void onRow(String[] row) {
                if (currentRow == 0) {
                    // The header row is copied into its own list, so later rows do not depend on
                    // the array the reader passes in.
                    headers = new ArrayList<>(Arrays.asList(row));
                    separatorCellIndex = getSeparatorIndex(headers);
                    resultCellIndex = getResultIndex(headers);
                    currentRow++;
                } else {
                    TestCase testCase = new TestCase();
                    // Cells past the end of a short row, the result column and everything after
                    // it, and the separator column itself are skipped. If no separator is found
                    // (index -1), no cell counts as an argument and every column before the result
                    // column becomes a test element.
                    for (int cellIndex = headers.size() - 1; cellIndex >= 0; cellIndex--) {
                        String name = headers.get(cellIndex);
                        if (cellIndex < row.length
                                && (resultCellIndex == -1 || cellIndex < resultCellIndex)) {
                            String value = row[cellIndex];
                            if (cellIndex < separatorCellIndex) {
                                testCase.addTestArgument(name, value);
                            } else if (cellIndex > separatorCellIndex) {
                                addTestElement(testCase, name, value);
                            }
                        }
                    }

                    // Incremented before the handler call, so the first data row is reported as 2
                    // because the header counted as 1. The progress log therefore also counts the
                    // header.
                    currentRow++;
                    if (handler != null) {
                        handler.testCaseReaded(testCase, currentRow, total);
                    }
                    if (currentRow % 1000 == 0) {
                        LOGGER.info("Test cases read {}/{}", currentRow, total);
                    }
                }
            }

            private void addTestElement(TestCase testCase, String name, String value) {
                // Blank cells create no test element, so empty expected values are left out of the
                // test case.
                if (StringUtils.isBlank(value)) {
                    return;
                }
                TestElementUid uid = resolveType(name);
                if (uid.type() == TestElementType.ATTRIBUTE) {
                    reloadAttributeTestElement(testCase, value, uid);
                } else {
                    testCase.addTestElement(uid.type(), uid.code(), value);
                }
            }

            // Attribute codes found in the domain cache are added through the
            // HyperonDomainAttribute overload. Unknown codes fall back to the plain type-and-code
            // form.
            private void reloadAttributeTestElement(TestCase testCase, String value, TestElementUid uid) {
                HyperonDomainAttribute attribute = dcService.findAttribute(uid.code());
                if (attribute == null) {
                    testCase.addTestElement(uid.type(), uid.code(), value);
                } else {
                    testCase.addTestElement(attribute, uid.code(), value);
                }
            }

            // Returns the first "##" column, or -1 when none exists; onRow then reads every column
            // up to the end of the row.
            private int getResultIndex(List<String> names) {
                int size = names.size();
                for (int i = 0; i < size; ++i) {
                    if (ArrayUtils.contains(RES, names.get(i))) {
                        return i;
                    }
                }

                return -1;
            }

            private int getSeparatorIndex(List<String> names) {
                int size = names.size();
                for (int i = 0; i < size; ++i) {
                    if (ArrayUtils.contains(SEP, names.get(i))) {
                        return i;
                    }
                }

                return -1;
            }

            // A header the resolver cannot map stops the whole read with an exception the first
            // time a non-blank value appears under it.
            private TestElementUid resolveType(String fullName) {
                TestElementUid type = resolver.resolveType(fullName);
                if (type == null) {
                    throw new HyperonIllegalStateException("failed to determine type for element: " + fullName);
                }
                return type;
            }
        });
    }

    @Override
    public void readConfig(InputStream dataSheetStream, InputStream sharedStringsStream, TestCaseReadingHandler handler) {
        String[] sharedStringsTable = streamExcelReader.readSharedStringsTable(sharedStringsStream);

        streamExcelReader.processStream(dataSheetStream, sharedStringsTable, 1, new ExcelRowHandler() {
            // Counts only rows that have at least two cells while a handler is present. Row 1 sets
            // the verification type, row 2 sets the tolerance as raw text, and later rows are
            // ignored.
            int rowIndex = 0;

            @Override
            public void onRow(String[] row) {
                if (handler != null && row.length >= 2) {
                    rowIndex++;
                    if (rowIndex == 1) {
                        handler.setVerificationType(getCompatibleValue(row[1]));
                    } else if (rowIndex == 2) {
                        handler.setTolerance(row[1]);
                    }
                }
            }

            // The localized yes text maps to NO_TOLERANCE and the no text maps to NONE. Any other
            // text must exactly match a VerificationType constant name, or valueOf throws
            // IllegalArgumentException.
            private VerificationType getCompatibleValue(String value) {
                if (Messages.message("common.capital.yes").equals(value)) {
                    return VerificationType.NO_TOLERANCE;
                } else if (Messages.message("common.capital.no").equals(value)) {
                    return VerificationType.NONE;
                } else {
                    return VerificationType.valueOf(value);
                }
            }
        });

    }

}
