/*
 * Converts raw test values, mostly strings, into typed objects through the Commons BeanUtils
 * registry, and into BigDecimal through either that registry or the runtime TypeConverter. A
 * static block registers a date converter for the listed patterns when the class loads. Because
 * that registry is global, the patterns then hold for every later BeanUtils date conversion in the
 * process.
 */
package pl.dormezo.mpp.mp.service.test;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

public class Convert {
    private static TypeConverter typeConverter = new TypeConverter();

    private Convert() {
        // hide constructor
    }

    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm"
    };

    static {
        DateConverter converter = new DateConverter();
        converter.setPatterns(DATE_FORMATS);
        ConvertUtils.register(converter, Date.class);
    }

    public static <T> List<T> convertList(Class<T> type, List<String> values) {
        List<T> list = new ArrayList<>();
        for (String v : values) {
            list.add(convert(type, v));
        }
        return list;
    }

    public static <T> T convert(final Class<T> type, final Object value) {
        return (T) ConvertUtils.convert(value, type);
    }

    public static BigDecimal convert2BigDecimal(final Object value) {
        return (BigDecimal) ConvertUtils.convert(value, BigDecimal.class);
    }

    /**
     * Goes through TypeConverter, unlike convert2BigDecimal, which uses the BeanUtils registry.
     */
    public static BigDecimal convertToBigDecimal(Object value){
        return typeConverter.getDecimal(value);
    }

    /**
     * Null stays null; otherwise rounds half-up, so 2.345 with scale 2 gives 2.35.
     */
    public static BigDecimal convertToBigDecimal(Object value, int scale){
        BigDecimal number = convertToBigDecimal(value);
        return number != null ? number.setScale(scale, RoundingMode.HALF_UP) : null;
    }
}
