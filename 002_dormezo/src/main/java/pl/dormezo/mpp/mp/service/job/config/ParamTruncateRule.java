/*
 * Describes one rule for truncating parameter entries. It holds which parameter codes it covers,
 * its priority, the minimal and maximal tail length, a maximal interval and whether out-of-tail
 * entries are archived. Instances are filled in only through the nested Builder, which also
 * compiles the wildcard pattern into the regex that matches uses.
 */
package pl.dormezo.mpp.mp.service.job.config;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.system.conf.Period;

/**
 * Rule for truncating parameters whose code matches a pattern.
 */
public class ParamTruncateRule {

    /** rule priority, lower value means higher priority */
    private int priority;

    /**
     * Wildcard text as given; kept for printing, while matching uses the compiled regex.
     */
    private String pattern;

    private Pattern regex;

    /** minimal tail length of parameter entries */
    private int minTail;

    /** maximum tail length of parameter entries */
    private int maxTail;

    private Period maxInterval;

    /**
     * Archive out-of-tail entries
     */
    private boolean archive;

    /**
     * The regex is anchored at both ends, so the whole code must match, not just part of it.
     */
    public boolean matches(String paramCode) {
        return regex.matcher(paramCode).matches();
    }

    public boolean isArchive() {
        return archive;
    }

    public Period getMaxInterval() {
        return maxInterval;
    }

    public int getMaxTail() {
        return maxTail;
    }

    public int getMinTail() {
        return minTail;
    }

    public String getPattern() {
        return pattern;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Rule[");
        sb.append(priority);
        // The pattern is padded to 30 characters so rules printed one under another line up.
        sb.append(' ').append(StringUtils.rightPad(pattern, 30));
        sb.append(" tail=").append(minTail).append('/').append(maxTail).append('/').append(maxInterval);
        if (archive) {
            sb.append(", archive");
        }
        sb.append(']');
        return sb.toString();
    }

    public static class Builder {

        /**
         * Each with-call writes into this one instance and build returns it, so setting a value
         * after build changes the rule already handed out.
         */
        ParamTruncateRule rule = new ParamTruncateRule();

        /**
         * Fields left unset keep Java defaults: tails 0, no interval and no archiving.
         */
        public Builder(int priority, String pattern) {
            rule.priority = priority;
            rule.pattern = pattern;
            // Only '*' is turned into '.*' and other characters keep their regex meaning, so
            // 'PRM*' becomes '^PRM.*$' and matches 'PRM_A', while a '.' in the pattern matches any
            // single character.
            rule.regex = Pattern.compile("^" + pattern.replace("*", ".*") + "$");
        }

        public Builder withMinTail(int minTail) {
            rule.minTail = minTail;
            return this;
        }

        public Builder withMaxTail(int maxTail) {
            rule.maxTail = maxTail;
            return this;
        }

        public Builder withMaxInterval(Period maxInterval) {
            rule.maxInterval = maxInterval;
            return this;
        }

        public Builder withArchive(boolean archive) {
            rule.archive = archive;
            return this;
        }

        public ParamTruncateRule build() {
            return rule;
        }
    }
}
