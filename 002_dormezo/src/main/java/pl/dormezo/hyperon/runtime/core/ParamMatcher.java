/*
 * Filters a parameter's rows by its input values. Match converts each value once to its level's
 * type, keeps the rows whose input cells all pass the static per-cell test, then narrows the
 * result level by level so that concrete cells win over "*" cells. Like turns a "text/like"
 * pattern into a regular expression, and the class keeps no state between calls.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.tordetra.engine.core.parameter.Level;
import org.tordetra.engine.core.parameter.MatchMode;
import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.HyperonConstantsUtil;
import pl.dormezo.hyperon.runtime.model.MpParameter;

/**
 * Chooses the rows of a parameter that match the values of its input levels.
 * <p>
 * A cell "*" matches any value; a blank cell matches only a missing (null or blank) value. Other
 * cells are read as the level's type and compared by the level's matcher: none (equality),
 * "in" (one of the values separated by ','), "between" ("from;to", from included, to excluded,
 * either end may be empty) or "text/like" ('%' any text, '_' one character). A reverse matcher
 * swaps the roles: the input value is the pattern and the cell the value.
 * <p>
 * Of the matching rows, a level in STANDARD mode keeps only the rows naming a value for it, when
 * there are any, so that "*" rows serve as defaults; a level in UNION mode keeps them all.
 */
final class ParamMatcher {

    static final String ANY = "*";

    /**
     * Rows must have at least as many cells as the parameter has input levels, and levelValues at
     * least that many values, with the input levels first in both; otherwise indexing throws.
     */
    List<String[]> match(MpParameter parameter, List<String[]> rows, Object[] levelValues) {
        int inputCount = parameter.getInputLevels();
        List<Level> levels = parameter.getLevels();
        ValueHolder[] values = new ValueHolder[inputCount];
        for (int i = 0; i < inputCount; i++) {
            values[i] = inputValue(parameter, levels.get(i), levelValues[i]);
        }

        List<String[]> matched = new ArrayList<>();
        for (String[] row : rows) {
            if (matches(parameter, levels, row, values)) {
                matched.add(row);
            }
        }

        // Narrowing runs in level order and stops once one row is left. Example with values A and
        // X: rows [A,*], [*,*] and [A,X] all match. Level 0 drops [*,*] because concrete rows
        // exist, then level 1 drops [A,*], leaving [A,X]. A level whose matched cells are all "*"
        // removes nothing.
        for (int i = 0; i < inputCount && matched.size() > 1; i++) {
            if (levels.get(i).getMatchMode() != MatchMode.UNION && anyConcrete(matched, i)) {
                for (Iterator<String[]> it = matched.iterator(); it.hasNext(); ) {
                    if (isAny(it.next()[i])) {
                        it.remove();
                    }
                }
            }
        }
        return matched;
    }

    private static ValueHolder inputValue(MpParameter parameter, Level level, Object value) {
        try {
            // A conversion failure surfaces as IllegalArgumentException and is rethrown naming the
            // parameter, value, level and type; an unknown type name throws from LevelTypes
            // without being wrapped.
            return LevelTypes.of(level.getType()).convert(value);
        } catch (IllegalArgumentException e) {
            throw new HyperonRuntimeException("parameter " + parameter.getName() + ": value [" + value
                    + "] of level " + level.getName() + " is not of type " + level.getType(), e);
        }
    }

    private static boolean matches(MpParameter parameter, List<Level> levels, String[] row, ValueHolder[] values) {
        for (int i = 0; i < values.length; i++) {
            try {
                if (!matches(levels.get(i), row[i], values[i])) {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                throw new HyperonRuntimeException("parameter " + parameter.getName() + ": cell [" + row[i]
                        + "] of level " + levels.get(i).getName() + " does not read as " + levels.get(i).getType(), e);
            }
        }
        return true;
    }

    static boolean matches(Level level, String cell, ValueHolder value) {
        if (isAny(cell)) {
            return true;
        }
        boolean missing = value.isNull() || (value.getValue() instanceof String && value.getString().trim().isEmpty());
        // A blank cell matches only a missing value, and a missing value matches only a blank or
        // "*" cell, because the "*" test above runs first.
        if (cell == null || cell.trim().isEmpty()) {
            return missing;
        }
        if (missing) {
            return false;
        }
        Type<? extends ValueHolder> type = LevelTypes.of(level.getType());
        // In reverse mode the input's text becomes the pattern and the decoded cell becomes the
        // value, so a reverse "in" level with input "a,b" matches a cell "b".
        if (level.isReverseMatcher()) {
            return matches(type, level.getMatcher(), value.getString(), type.decode(cell));
        }
        return matches(type, level.getMatcher(), cell, value);
    }

    private static boolean matches(Type<? extends ValueHolder> type, String matcher, String pattern, ValueHolder value) {
        if (matcher == null || matcher.trim().isEmpty()) {
            return type.decode(pattern).compareTo(value) == 0;
        }
        switch (matcher.trim()) {
            case HyperonConstantsUtil.MATCHER_IN:
                for (String item : pattern.split(",")) {
                    if (type.decode(item.trim()).compareTo(value) == 0) {
                        return true;
                    }
                }
                return false;
            case HyperonConstantsUtil.MATCHER_BETWEEN:
                // The limit -1 keeps empty trailing parts, so "10;" splits into two parts rather
                // than one, and an end that decodes to null leaves that side open. With "10;20"
                // the value 10 matches and 20 does not.
                String[] range = pattern.split(";", -1);
                if (range.length != 2) {
                    throw new IllegalArgumentException("not a range 'from;to': " + pattern);
                }
                ValueHolder from = type.decode(range[0].trim());
                ValueHolder to = type.decode(range[1].trim());
                return (from.isNull() || from.compareTo(value) <= 0) && (to.isNull() || value.compareTo(to) < 0);
            case HyperonConstantsUtil.MATCHER_TEXT_LIKE:
                return like(pattern).matcher(value.getString()).matches();
            default:
                throw new HyperonRuntimeException("unknown matcher: " + matcher);
        }
    }

    /**
     * Quotes each run of literal text and turns '%' into ".*" and '_' into ".", so "ab%c_" becomes
     * quote("ab") .* quote("c") . quote(""). DOTALL lets both wildcards match line breaks, and
     * matches() in the caller requires the whole value to fit.
     */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                regex.append(Pattern.quote(literal.toString())).append(c == '%' ? ".*" : ".");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        regex.append(Pattern.quote(literal.toString()));
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static boolean anyConcrete(List<String[]> rows, int level) {
        for (String[] row : rows) {
            if (!isAny(row[level])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Surrounding blanks are ignored, so " * " is a wildcard; a null cell never is.
     */
    private static boolean isAny(String cell) {
        return cell != null && ANY.equals(cell.trim());
    }
}
