/*
 * Validates the string cells of one parameter entry row. The cell at a given index belongs to the
 * level at the same position in the parameter's levels. isValidType checks a cell against its
 * level's declared type, and isValidNonMemoryIndexAttribute rejects the don't-care symbol on input
 * levels. hasCorrectValuesCount checks the row width. The index-based methods need an index below
 * the number of levels.
 */
package pl.dormezo.mpp.utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.exception.MpException;

/**
 * Validator for parameter entries.
 */
public class ParameterEntryValidator {

    private static final String DONT_CARE_LOGIC_SYMBOL = "*";

    private List<ParameterLevelDto> levels;

    public ParameterEntryValidator(ParameterDto def) {
        levels = def.getAllLevels();
    }

    public boolean isValidType(String value, int index) {

        if (StringUtils.isBlank(value)) {
            return true;
        }

        ParameterLevelDto level = levels.get(index);

        // Input levels with a matcher, or a cell equal to "*", skip type decoding.
        if (level instanceof InputLevelDto && (StringUtils.isNotBlank( ((InputLevelDto) level).getMatcher()) || StringUtils.equalsIgnoreCase(value, DONT_CARE_LOGIC_SYMBOL))) {
            return true;

        }

        if (level instanceof OutputLevelDto) {
            OutputLevelDto out = (OutputLevelDto) level;
            if (out.isArray()) {
                return true;
            }
            // Cells containing "$" skip decoding, as do all cells of array outputs.
            if (value.contains("$")) {
                return true;
            }
        }

        String type = level.getType().toLowerCase();

        try {
            // Type names are compared in lowercase, and an unrecognised type is checked as a
            // string. A decode returning null yields false, while a decode that throws becomes an
            // MpException carrying the level code.
            switch (type) {
                case "integer":
                    return HyperonContext.getIntegerType().decode(value) != null;
                case "boolean":
                    return HyperonContext.getBooleanType().decode(value) != null;
                case "date":
                    return HyperonContext.getDateType().decode(value) != null;
                case "number":
                    return HyperonContext.getNumberType().decode(value) != null;
                case "string":
                default:
                    return HyperonContext.getStringType().decode(value) != null;
            }
        } catch (Exception e) {
            throw new MpException(Messages.message("parametrization.parameters.import.error.incorrectEntryType", level.getCode()));
        }
    }

    public boolean isValidNonMemoryIndexAttribute(String value, int index) {

        if (StringUtils.isBlank(value)) {
            return true;
        }

        ParameterLevelDto level = levels.get(index);

        if (level instanceof OutputLevelDto) {
            return true;
        }
        if (level instanceof InputLevelDto) {
            return !containsDontCareSymbol(value);
        }
        // Levels that are neither input nor output reject any non-blank value.
        return false;
    }

    private boolean containsDontCareSymbol(String value) {
        return StringUtils.equals(value, DONT_CARE_LOGIC_SYMBOL);
    }

    public boolean hasCorrectValuesCount(String[] values) {
        return levels.size() == values.length;
    }
}
