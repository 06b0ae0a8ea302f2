/*
 * Holds truncate rules and picks the one that applies to a parameter code. Rules are sorted by
 * ascending priority on the first lookup. getRule returns the first rule in that order whose
 * pattern matches.
 */
package pl.dormezo.mpp.mp.service.job.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tordetra.engine.util.Printer;

/**
 * Rules for parameters truncating.
 */
public class ParamTruncateRules {

    private List<ParamTruncateRule> rules = new ArrayList<>();

    private boolean sorted;

    public void addRule(ParamTruncateRule rule) {
        rules.add(rule);
    }

    private void sort() {
        Collections.sort(rules, new Comparator<ParamTruncateRule>() {
            @Override
            public int compare(ParamTruncateRule r1, ParamTruncateRule r2) {
                // A lower priority value sorts first; the sort is stable, so rules with equal
                // priority keep the order they were added in.
                return r1.getPriority() - r2.getPriority();
            }
        });
        sorted = true;
    }

    public ParamTruncateRule getRule(String paramCode) {
        if (!sorted) sort();
        for (ParamTruncateRule rule : rules) {
            if (rule.matches(paramCode)) {
                return rule;
            }
        }
        // Reached when no rule matches the code, including when no rules were added.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ParamTruncateRules[");
        sb.append(Printer.print(rules, "rules"));
        sb.append(']');
        return sb.toString();
    }
}
