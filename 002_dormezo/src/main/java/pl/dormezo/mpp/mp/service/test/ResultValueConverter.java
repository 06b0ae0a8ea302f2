/*
 * Turns a test result into text: parameter values through ParamValueUtil, dates as yyyy-MM-dd with
 * any time dropped, null kept as null, and anything else by toString.
 */
package pl.dormezo.mpp.mp.service.test;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.tordetra.engine.core.output.ParamValue;

public class ResultValueConverter {

    public static String convertToString(Object resultValue, final ColumnDelimiter columnDelimiter){
        if(resultValue instanceof ParamValue){
            resultValue = ParamValueUtil.stringParamValue((ParamValue) resultValue, columnDelimiter);
        } else if(resultValue instanceof Date){
            resultValue = new SimpleDateFormat("yyyy-MM-dd").format((Date)resultValue);
        }else if(resultValue == null){
            return null;
        }else{
            resultValue = resultValue.toString();
        }
        return (String)resultValue;
    }
}
