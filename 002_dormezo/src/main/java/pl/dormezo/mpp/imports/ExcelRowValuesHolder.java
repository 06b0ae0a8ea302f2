/*
 * Holds one spreadsheet row's cell values keyed by column header text. Saving the same header
 * twice keeps the last value, and a header never saved reads as null.
 */
package pl.dormezo.mpp.imports;

import java.util.HashMap;
import java.util.Map;

public class ExcelRowValuesHolder {

    /**
     * Protected so that subclasses can read raw entries when applying fallbacks.
     */
    protected Map<String, String> headerToValueMapping;

    public ExcelRowValuesHolder() {
        headerToValueMapping = new HashMap<>();
    }

    public String getCellValue(final String header) {
        return headerToValueMapping.get(header);
    }

    public void saveCell(final String header, final String cellValue) {
        headerToValueMapping.put(header, cellValue);
    }
    
}
