/*
 * Reads test cases from an Excel workbook in steps. validateExcelBySheetName turns a sheet name
 * into its id, countDataRows sizes the data sheet, and readData and readConfig stream that sheet's
 * rows, together with the shared strings, into a TestCaseReadingHandler.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.InputStream;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriter.TestCaseReadingHandler;

public interface TestCaseImportService {
    
    /**
     * 
     * @param workbookStream
     * @param importSheetName
     * @return id of the proper sheet to be imported
     * @throws ImportException
     */
    String validateExcelBySheetName(InputStream workbookStream, String importSheetName) throws ImportException;

    int countDataRows(InputStream dataSheetStream);

    void readData(InputStream dataSheetStream, InputStream sharedStringsStream, TestCaseReadingHandler handler,
            int total);

    void readConfig(InputStream dataSheetStream, InputStream sharedStringsStream, TestCaseReadingHandler handler);


    
}
