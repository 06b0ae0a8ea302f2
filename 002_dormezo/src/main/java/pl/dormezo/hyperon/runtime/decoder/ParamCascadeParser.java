/*
 * Checks the target text of a parameter cascade and splits it into a ParamCascade holding the
 * parameter code and, when brackets are present, the level between them. Blank text fails first.
 * Then the bracket part is cut off and checked, and what remains must be one word. Every failure
 * is a HyperonRuntimeException that quotes the raw text.
 */
package pl.dormezo.hyperon.runtime.decoder;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Reads the target of a parameter cascade, the text after "$p " in a cell or attribute value:
 * a parameter code, optionally followed by the output level to take in square brackets, e.g.
 * "tariff.rate" or "tariff.rate[premium]".
 */
public class ParamCascadeParser {

    /**
     * @throws HyperonRuntimeException when the text names no parameter or its brackets are not
     *                                 closed at its end
     */
    public ParamCascade parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new HyperonRuntimeException("empty parameter cascade");
        }
        String s = text.trim();
        String level = null;
        int open = s.indexOf('[');
        if (open >= 0) {
            // The first ']' must be the last character, so "rate[a]x" and "rate[a]]" fail. Example
            // "tariff.rate[premium]": open is 11, the length is 20 and ']' sits at 19, which gives
            // level "premium".
            if (!s.endsWith("]") || s.indexOf(']') != s.length() - 1) {
                throw new HyperonRuntimeException("malformed parameter cascade: " + text);
            }
            level = s.substring(open + 1, s.length() - 1).trim();
            if (level.isEmpty()) {
                throw new HyperonRuntimeException("empty level in parameter cascade: " + text);
            }
            s = s.substring(0, open).trim();
        }
        // A code with a space or '(' fails, such as "tariff rate" or "rate(x)", and "[premium]"
        // alone fails because it leaves an empty code.
        if (s.isEmpty() || s.contains(" ") || s.contains("(")) {
            throw new HyperonRuntimeException("malformed parameter cascade: " + text);
        }
        return new ParamCascade(s, level);
    }

    /**
     * A parsed parameter cascade.
     */
    public static class ParamCascade {

        private final String paramCode;
        private final String level;

        ParamCascade(String paramCode, String level) {
            this.paramCode = paramCode;
            this.level = level;
        }

        public String getParamCode() {
            return paramCode;
        }

        /**
         * @return the output level to take (its code or 1-based number), or null for the whole
         *         value
         */
        public String getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return paramCode + (level == null ? "" : "[" + level + "]");
        }
    }
}
