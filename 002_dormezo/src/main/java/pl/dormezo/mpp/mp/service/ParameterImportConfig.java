/*
 * Holds the inputs of one parameter sheet import in a single object: the target parameter, the
 * open data sheet stream, the shared strings table, the XLSX reader, a progress listener, the
 * expected column count, the total row count, a delimiter and the import status. The setters and
 * getters only store and return references, with no checks and no copies.
 */
package pl.dormezo.mpp.mp.service;

import java.io.InputStream;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * POJO class which holds required import data.
 *
 */
public class ParameterImportConfig {

    private ParameterDto parameterDto;
    /**
     * Only the reference is held; this class neither opens nor closes the stream, so it stays the
     * responsibility of the code that set it.
     */
    private InputStream dataSheetInputStream;
    /**
     * The array is stored by reference, so later changes the caller makes to it are seen through
     * the getter.
     */
    private String[] sharedStringsTable;
    private StreamExcelReader xlsxProcessor;
    private IntegerProgressListener listener;
    /**
     * Both counts stay 0 until set, because no constructor or default assigns them.
     */
    private int expectedColCount;
    private int totalRowCount;
    /**
     * Stays null until set.
     */
    private String delimiter;
    private ImportStatus importStatus;

    public void setParameterDto(final ParameterDto parameterDto) {
        this.parameterDto = parameterDto;
    }

    public void setDataSheetInputStream(final InputStream dataSheetInputStream) {
        this.dataSheetInputStream = dataSheetInputStream;
    }

    public void setSharedStringsTable(final String[] sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setXlsxProcessor(final StreamExcelReader xlsxProcessor) {
        this.xlsxProcessor = xlsxProcessor;
    }

    public void setListener(final IntegerProgressListener listener) {
        this.listener = listener;
    }

    public void setExpectedColCount(final int expectedColCount) {
        this.expectedColCount = expectedColCount;
    }

    public void setTotalRowCount(final int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public void setDelimiter(final String delimiter) {
        this.delimiter = delimiter;
    }


    public void setImportStatus(final ImportStatus importStatus) {
        this.importStatus = importStatus;
    }


    public ParameterDto getParameterDto() {
        return this.parameterDto;
    }

    public InputStream getDataSheetInputStream() {
        return this.dataSheetInputStream;
    }

    public String[] getSharedStringsTable() {
        return this.sharedStringsTable;
    }

    public StreamExcelReader getXlsxProcessor() {
        return this.xlsxProcessor;
    }

    public IntegerProgressListener getListener() {
        return this.listener;
    }

    public int getExpectedColCount() {
        return this.expectedColCount;
    }

    public int getTotalRowCount() {
        return this.totalRowCount;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public ImportStatus getImportStatus() {
        return this.importStatus;
    }


}
