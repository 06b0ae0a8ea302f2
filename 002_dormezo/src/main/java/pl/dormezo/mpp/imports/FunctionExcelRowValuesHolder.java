/*
 * Row holder where the function and function-arguments headers fall back to their legacy header
 * names when nothing is stored under the current name. All other headers are read directly from
 * the map.
 */
package pl.dormezo.mpp.imports;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.exports.function.LegacyFunctionHeaderName;

public class FunctionExcelRowValuesHolder extends ExcelRowValuesHolder {

    @Override
    public String getCellValue(final String header) {
        if (StringUtils.equals(header, HeaderName.FUNCTION.toString())) {
            return getCellValue(header, LegacyFunctionHeaderName.RHINO_FUNCTION);
        }
        if (StringUtils.equals(header, HeaderName.FUNCTION_ARGS.toString())) {
            return getCellValue(header, LegacyFunctionHeaderName.RHINO_FUNCTION_ARGS);
        }
        return super.getCellValue(header);
    }

    private String getCellValue(final String header, final LegacyFunctionHeaderName legacyName) {
        final String value = headerToValueMapping.get(header);
        // Only null triggers the fallback. An empty string stored under the current header is
        // returned unchanged.
        if (value == null) {
            return headerToValueMapping.get(legacyName.toString());
        }
        return value;
    }

}
