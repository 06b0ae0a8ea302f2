/*
 * Serialises engine parameter values into the text form that test cases hold, so a computed result
 * can be written out and later read back. The caller chooses the column delimiter, while array
 * cells always use the default comma inside their brackets.
 */
package pl.dormezo.mpp.mp.service.test;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.core.output.GettingWrongTypeException;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;

public class ParamValueUtil {

    public static final String NUMBER_DELIMETER = ",";

    public static final String BEG_ARRAY = "(";

    public static final String END_ARRAY = ")";

    public static final String ARRAY_DELIMETER = ";";

    /**
     * Writes the text read back by ParamValueTransformer: "" when empty, a bare value for one
     * cell, otherwise "(a,b);(c,d)"; an array cell is written "[x,y]".
     */
    public static String stringParamValue(ParamValue param, ColumnDelimiter columnDelimiter) {
        List<MultiValue> lista = param.rows();
        StringBuilder sb = new StringBuilder();
        if (lista.isEmpty()) {
            sb.append("");
        } else if (lista.size() == 1 && lista.get(0).size() == 1) {
            appendString(sb, lista.get(0), 0);
        } else {
            for (MultiValue e : lista) {
                sb.append(BEG_ARRAY);
                for (int i = 0; i < e.size(); i++) {
                    appendString(sb, e, i);
                    sb.append(columnDelimiter.getDelimiter());
                }
                // Removes the delimiter after the last cell; with VERTICAL_BAR, rows [1,a] and
                // [2,b] give "(1|a);(2|b)".
                sb.setLength(sb.length() - 1);
                sb.append(END_ARRAY);
                sb.append(ARRAY_DELIMETER);
            }
            // Removes the semicolon after the last row.
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    private static void appendString(StringBuilder sb, MultiValue e, int i) {
        try {
            sb.append(e.getString(i));
        } catch (GettingWrongTypeException ex) {
            final Object[] arr = e.getArray(i);
            if (arr.length == 0) {
                sb.append("");
            } else {
                sb.append('[').append(StringUtils.join(e.getStringArray(i), ColumnDelimiter.getDefaultDelimiter().getDelimiter())).append(']');
            }
        }
    }

}
