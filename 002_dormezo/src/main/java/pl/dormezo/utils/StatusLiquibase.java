/*
 * Asks Liquibase, without changing anything, which change sets of the changelog the database has
 * not run, and keeps the answer for later queries. run overrides the LiquibaseRunner hook and
 * fills the two fields, while somethingChange and statusInfo only read what the last run left. If
 * they are called before any run, the list is empty and the count zero, so statusInfo reports an
 * up-to-date schema with 0 change sets.
 */
package pl.dormezo.utils;

import java.util.ArrayList;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;

/**
 * Checks the program's database schema without changing it: finds the change sets of the
 * changelog that the database has not run. {@link #somethingChange()} tells whether an update
 * would change the database, {@link #statusInfo()} says what it would do.
 */
public class StatusLiquibase extends LiquibaseRunner {

    /**
     * Text of each unrun change set from the last run. It is cleared at the start of every run so
     * that repeated runs don't pile up entries.
     */
    private final List<String> unrunChangeSets = new ArrayList<>();

    /**
     * Size of the whole changelog, which lets statusInfo tell a missing schema from a partly
     * updated one.
     */
    private int changeSetCount;

    /**
     * Lists the change sets not run yet; neither Liquibase's own tables nor any other are created.
     */
    @Override
    protected void run(Liquibase liquibase) throws LiquibaseException {
        unrunChangeSets.clear();
        changeSetCount = liquibase.getDatabaseChangeLog().getChangeSets().size();
        // Empty contexts and labels apply no filtering, and the false flag skips the check of
        // Liquibase's own tables.
        for (ChangeSet changeSet : liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression(), false)) {
            unrunChangeSets.add(changeSet.toString(false));
        }
    }

    /**
     * @return true when the last run found change sets not run
     */
    public boolean somethingChange() {
        return !unrunChangeSets.isEmpty();
    }

    /**
     * @return what the last run found: the schema missing when no change set has run, otherwise
     *         the change sets not run, one a line
     */
    public String statusInfo() {
        if (unrunChangeSets.isEmpty()) {
            return "schema is up to date (" + changeSetCount + " change sets of " + CHANGELOG + " run)\n";
        }
        StringBuilder sb = new StringBuilder();
        // When every change set is unrun, e.g. 12 of 12, it reports a missing schema without a
        // list; 3 of 12 gives a header and three indented lines. An empty changelog never gets
        // here, because its empty list takes the first branch.
        if (unrunChangeSets.size() == changeSetCount) {
            sb.append("database schema is missing: none of the ").append(changeSetCount)
                    .append(" change sets of ").append(CHANGELOG).append(" has been run\n");
        } else {
            sb.append(unrunChangeSets.size()).append(" of ").append(changeSetCount)
                    .append(" change sets of ").append(CHANGELOG).append(" not run:\n");
            for (String changeSet : unrunChangeSets) {
                sb.append("  ").append(changeSet).append('\n');
            }
        }
        return sb.toString();
    }
}
