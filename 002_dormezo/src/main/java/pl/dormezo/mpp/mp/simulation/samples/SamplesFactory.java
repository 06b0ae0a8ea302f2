/*
 * Turns the text settings of a simulation into a Samples object. createSamples either converts
 * each non-blank setting into one list sample or hands off to createRange. createRange reads from,
 * to and step, checks the step and builds a generator from sample index to value. Both paths pick
 * the value type by comparing the property type with the known type constants through one shared
 * static converter, so the same text yields an int, a BigDecimal, a Date or a Boolean.
 */
package pl.dormezo.mpp.mp.simulation.samples;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.mp.simulation.samples.ListSamples;
import pl.dormezo.hyperon.mp.simulation.samples.RangeSamples;
import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.HyperonConstantsUtil;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;

/**
 * Builds the samples of a parameter simulation from the settings the simulation screen gives, as
 * values of the x property's engine type ("integer", "number", "date", "boolean"; any other type
 * keeps the text).
 * <ul>
 * <li>LIST_BASED: every setting is one sample; blank settings are skipped.</li>
 * <li>RANGE_BASED: the settings are from, to and step, and for a date the step unit: "r" years,
 * "mc" months, "d" days (the default), "g" hours, "m" minutes. Only integer, number and date
 * properties have ranges; the step must be above zero.</li>
 * </ul>
 */
public class SamplesFactory {

    private static final TypeConverter TYPE = new TypeConverter();

    public Samples<?> createSamples(Samples.Type type, String propertyType, List<String> settings) {
        // Range settings are read by position, so they get no blank filtering; a blank required
        // setting fails instead.
        if (type == Samples.Type.RANGE_BASED) {
            return createRange(propertyType, settings);
        }
        List<Object> values = new ArrayList<>();
        for (String setting : settings) {
            // Blank entries are dropped before conversion, so settings "1", " ", "3" give two
            // samples, 1 and 3, for an integer property.
            if (StringUtils.isNotBlank(setting)) {
                values.add(convert(propertyType, setting.trim()));
            }
        }
        return new ListSamples<>(values);
    }

    private Samples<?> createRange(String propertyType, List<String> settings) {
        String from = setting(settings, 0, "from");
        String to = setting(settings, 1, "to");
        String step = setting(settings, 2, "step");
        if (HyperonConstantsUtil.TYPE_INTEGER.equals(propertyType)) {
            int intStep = positive(TYPE.toIntegerHolder(step).intValue(), step);
            int first = TYPE.toIntegerHolder(from).intValue();
            // Sample i is from plus i steps, and the to value is passed as the bound; with from 10
            // and step 5, the samples at i = 0, 1, 2 are 10, 15, 20.
            return new RangeSamples<>(i -> first + i * intStep, TYPE.toIntegerHolder(to).intValue());
        }
        if (HyperonConstantsUtil.TYPE_NUMBER.equals(propertyType)) {
            BigDecimal decimalStep = TYPE.getDecimal(step);
            // signum is 1 only for a positive step, so 0.0 or -0.5 is rejected through the same
            // check as the integer step.
            positive(decimalStep.signum(), step);
            BigDecimal first = TYPE.getDecimal(from);
            // Uses BigDecimal addition and multiplication, so from 0.1 with step 0.1 gives exactly
            // 0.3 at i = 2, with no binary rounding.
            return new RangeSamples<>(i -> first.add(decimalStep.multiply(BigDecimal.valueOf(i))), TYPE.getDecimal(to));
        }
        if (HyperonConstantsUtil.TYPE_DATE.equals(propertyType)) {
            int amount = positive(TYPE.toIntegerHolder(step).intValue(), step);
            // The unit is the optional fourth setting; with only three settings the step counts
            // days.
            int field = calendarField(settings.size() > 3 ? settings.get(3) : null);
            Date first = TYPE.getDate(from);
            return new RangeSamples<>(i -> {
                // Each sample gets a fresh Calendar, so the generator holds no shared mutable
                // state. Each sample is offset from the first date, not from the previous one.
                // From 31 January with a one-month step, i = 1 gives the last day of February
                // under Calendar's month clamping, while i = 2 still gives 31 March.
                Calendar c = Calendar.getInstance();
                c.setTime(first);
                c.add(field, i * amount);
                return c.getTime();
            }, TYPE.getDate(to));
        }
        throw new HyperonRuntimeException("Range samples need an integer, number or date property, not: " + propertyType);
    }

    private static String setting(List<String> settings, int index, String name) {
        // A missing index and a blank value are treated alike, so a list shorter than three fails
        // with the name of the first absent setting.
        String value = settings.size() > index ? settings.get(index) : null;
        if (StringUtils.isBlank(value)) {
            throw new HyperonRuntimeException("Range samples need the " + name + " value");
        }
        return value.trim();
    }

    /**
     * Returns the checked value so callers can check and assign in one expression; the number path
     * passes only the sign and ignores the result.
     */
    private static int positive(int value, String step) {
        if (value <= 0) {
            throw new HyperonRuntimeException("Range samples need a step above zero, not: " + step);
        }
        return value;
    }

    private static int calendarField(String unit) {
        // The unit is compared as given, without trimming, so only null or exactly "d" selects
        // days; an empty string reaches the default branch and fails.
        if (unit == null || "d".equals(unit)) {
            return Calendar.DAY_OF_MONTH;
        }
        switch (unit) {
            case "r":
                return Calendar.YEAR;
            case "mc":
                return Calendar.MONTH;
            case "g":
                return Calendar.HOUR_OF_DAY;
            case "m":
                return Calendar.MINUTE;
            default:
                throw new HyperonRuntimeException("Unknown date step unit: " + unit);
        }
    }

    private static Object convert(String propertyType, String value) {
        if (HyperonConstantsUtil.TYPE_INTEGER.equals(propertyType)) {
            return TYPE.toIntegerHolder(value).intValue();
        }
        if (HyperonConstantsUtil.TYPE_NUMBER.equals(propertyType)) {
            return TYPE.getDecimal(value);
        }
        if (HyperonConstantsUtil.TYPE_DATE.equals(propertyType)) {
            return TYPE.getDate(value);
        }
        if (HyperonConstantsUtil.TYPE_BOOLEAN.equals(propertyType)) {
            return TYPE.getBoolean(value);
        }
        // Any other type, including null, keeps the trimmed text as the sample.
        return value;
    }
}
