/*
 * Turns a sort configuration text into an ordered list of sort keys and checks each entry against
 * the output level codes given at construction. parse() throws on the first fault it meets.
 * validate() runs the same parse and turns that exception into a result that carries the message.
 * Each key records the level code, its position in the code list and its direction, so callers can
 * compare rows by position.
 */
package pl.dormezo.hyperon.runtime.sorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Reads the sort configuration of a parameter, which orders the rows of a multi-row value: a
 * comma-separated list of output level codes, each optionally followed by "asc" (the default) or
 * "desc", e.g. "age, premium desc". Every code must be an output level of the parameter and may
 * appear once.
 */
public class SortConfigParser {

    private static final String ASC = "asc";
    private static final String DESC = "desc";

    private final String config;
    private final List<String> outputCodes;

    public SortConfigParser(String config, List<String> outputCodes) {
        this.config = config;
        this.outputCodes = outputCodes;
    }

    public SortConfigValidationResult validate() {
        try {
            parse();
            return SortConfigValidationResult.ok();
        } catch (HyperonRuntimeException e) {
            return SortConfigValidationResult.error(e.getMessage());
        }
    }

    /**
     * @return the sort keys in order
     * @throws HyperonRuntimeException when the configuration is wrong
     */
    public List<SortItem> parse() {
        if (config == null || config.trim().isEmpty()) {
            throw new HyperonRuntimeException("empty sort configuration");
        }
        List<SortItem> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The -1 limit keeps trailing empty parts, so "age," or "age,,premium" yields an empty
        // entry that is rejected below instead of silently dropped.
        for (String part : config.split(",", -1)) {
            String[] tokens = part.trim().split("\\s+");
            // An empty part splits into one empty token, and a third word, as in "age desc x",
            // makes three tokens; both are malformed.
            if (tokens[0].isEmpty() || tokens.length > 2) {
                throw new HyperonRuntimeException("malformed sort entry: '" + part.trim() + "'");
            }
            String code = tokens[0];
            boolean descending = false;
            if (tokens.length == 2) {
                // The direction is read without regard to case, so "DESC" and "Desc" both sort
                // descending; an entry with only a code stays ascending.
                String direction = tokens[1].toLowerCase(Locale.ROOT);
                if (!ASC.equals(direction) && !DESC.equals(direction)) {
                    throw new HyperonRuntimeException("unknown sort direction: '" + tokens[1] + "'");
                }
                descending = DESC.equals(direction);
            }
            // Codes match exactly, case included; with codes [age, premium], "premium" gets index
            // 1.
            int index = outputCodes.indexOf(code);
            if (index < 0) {
                throw new HyperonRuntimeException("not an output level: '" + code + "'");
            }
            // Set.add returns false for a code already taken, so "age, age desc" fails here.
            if (!seen.add(code)) {
                throw new HyperonRuntimeException("output level sorted twice: '" + code + "'");
            }
            items.add(new SortItem(code, index, descending));
        }
        // Callers get a read-only list.
        return Collections.unmodifiableList(items);
    }

    /**
     * One sort key: an output level, by code and by its 0-based position among the output levels.
     */
    public static final class SortItem {

        private final String levelCode;
        private final int outputIndex;
        private final boolean descending;

        SortItem(String levelCode, int outputIndex, boolean descending) {
            this.levelCode = levelCode;
            this.outputIndex = outputIndex;
            this.descending = descending;
        }

        public String getLevelCode() {
            return levelCode;
        }

        public int getOutputIndex() {
            return outputIndex;
        }

        public boolean isDescending() {
            return descending;
        }

        @Override
        public String toString() {
            return levelCode + (descending ? " desc" : " asc");
        }
    }
}
