/*
 * Checks the database against the changelog. verifySchema replays the changelog's table and column
 * changes in definedTables, reads the tables and columns of the current schema in databaseTables,
 * and compares the two maps, filling two lists of messages. Both maps hold lower-case names in a
 * TreeMap, so messages come out in alphabetical order. The remaining methods only read those
 * lists, which do not change after verifySchema returns.
 */
package pl.dormezo.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import liquibase.change.Change;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.DropColumnChange;
import liquibase.change.core.DropTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.LiquibaseException;

/**
 * The outcome of comparing the tables of the database with those the changelog of
 * {@link LiquibaseRunner} defines. A table the changelog defines is invalid when the database lacks
 * it or one of its columns (in a strict comparison also when the database table has columns the
 * changelog does not define); a table of the database that the changelog does not define (other
 * than Liquibase's own) is additional. Names are compared without regard to case.
 */
public class SchemaStatus {

    /**
     * Lower case, because every name is lowered before comparison.
     */
    private static final Set<String> LIQUIBASE_TABLES = new HashSet<>(Arrays.asList("databasechangelog", "databasechangeloglock"));

    private final List<String> additionalTables = new ArrayList<>();

    /**
     * Each entry is a table name followed by its problems in brackets, for example "orders
     * (missing)".
     */
    private final List<String> invalidTables = new ArrayList<>();

    /**
     * Only verifySchema creates instances.
     */
    private SchemaStatus() {
    }

    /**
     * Compares the tables of the connection's current schema with the changelog.
     *
     * @param parameters the settings the schema was updated with
     * @param strict     whether columns the changelog does not define make a table invalid
     * @throws SQLException when the database metadata cannot be read, or the changelog (the cause)
     */
    public static SchemaStatus verifySchema(Connection connection, Parameters parameters, boolean strict) throws SQLException {
        Map<String, Set<String>> expected;
        try {
            // Only the changelog is parsed here; update is never called, so the database is not
            // changed.
            expected = definedTables(LiquibaseRunner.createLiquibase(connection).getDatabaseChangeLog());
        } catch (LiquibaseException e) {
            // Wrapped so callers handle a single exception type; the parameters serve only this
            // message.
            throw new SQLException("cannot read changelog " + LiquibaseRunner.CHANGELOG + " for user " + parameters.getUser(), e);
        }
        Map<String, Set<String>> actual = databaseTables(connection);

        SchemaStatus status = new SchemaStatus();
        for (Map.Entry<String, Set<String>> table : expected.entrySet()) {
            // A table the changelog defines but the schema lacks gets no column check.
            Set<String> columns = actual.get(table.getKey());
            if (columns == null) {
                status.invalidTables.add(table.getKey() + " (missing)");
                continue;
            }
            // Example: changelog columns {email, id} and database columns {email, id, note} give
            // an empty missing set and extra {note}, so the table is invalid only when strict, as
            // "users (columns not in the changelog: note)".
            Set<String> missing = new TreeSet<>(table.getValue());
            missing.removeAll(columns);
            Set<String> extra = new TreeSet<>(columns);
            extra.removeAll(table.getValue());
            List<String> problems = new ArrayList<>();
            if (!missing.isEmpty()) {
                problems.add("missing columns: " + String.join(", ", missing));
            }
            if (strict && !extra.isEmpty()) {
                problems.add("columns not in the changelog: " + String.join(", ", extra));
            }
            // A table with no problem adds nothing; a table with both kinds lists them joined by
            // "; ".
            if (!problems.isEmpty()) {
                status.invalidTables.add(table.getKey() + " (" + String.join("; ", problems) + ")");
            }
        }
        for (String table : actual.keySet()) {
            // Liquibase's bookkeeping tables exist in any database it has updated, so they never
            // count as additional.
            if (!expected.containsKey(table) && !LIQUIBASE_TABLES.contains(table)) {
                status.additionalTables.add(table);
            }
        }
        return status;
    }

    /**
     * Tables and their columns as the change sets of the changelog leave them, lower case.
     */
    private static Map<String, Set<String>> definedTables(DatabaseChangeLog changeLog) {
        // Change sets are replayed in changelog order, so a later drop undoes an earlier create or
        // add, and a table dropped and then created again starts with an empty column set. Any
        // other change, such as raw SQL or a rename, leaves the map as it is.
        Map<String, Set<String>> tables = new TreeMap<>();
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            for (Change change : changeSet.getChanges()) {
                if (change instanceof CreateTableChange) {
                    CreateTableChange create = (CreateTableChange) change;
                    Set<String> columns = tables.computeIfAbsent(lower(create.getTableName()), k -> new TreeSet<>());
                    for (ColumnConfig column : create.getColumns()) {
                        columns.add(lower(column.getName()));
                    }
                } else if (change instanceof AddColumnChange) {
                    AddColumnChange add = (AddColumnChange) change;
                    // computeIfAbsent makes the table expected even when the changelog never
                    // creates it.
                    Set<String> columns = tables.computeIfAbsent(lower(add.getTableName()), k -> new TreeSet<>());
                    for (ColumnConfig column : add.getColumns()) {
                        columns.add(lower(column.getName()));
                    }
                } else if (change instanceof DropColumnChange) {
                    DropColumnChange drop = (DropColumnChange) change;
                    Set<String> columns = tables.get(lower(drop.getTableName()));
                    // Dropping columns from a table the map does not hold is ignored.
                    if (columns != null) {
                        // A drop can name one column directly or several through its column list;
                        // both are removed.
                        if (drop.getColumnName() != null) {
                            columns.remove(lower(drop.getColumnName()));
                        }
                        for (ColumnConfig column : drop.getColumns()) {
                            columns.remove(lower(column.getName()));
                        }
                    }
                } else if (change instanceof DropTableChange) {
                    tables.remove(lower(((DropTableChange) change).getTableName()));
                }
            }
        }
        return tables;
    }

    /**
     * Tables of the connection's current schema and their columns, lower case.
     */
    private static Map<String, Set<String>> databaseTables(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String catalog = connection.getCatalog();
        String schema = connection.getSchema();
        Map<String, Set<String>> tables = new TreeMap<>();
        // The connection's own catalog and schema narrow the search, "%" matches every table name,
        // and the type TABLE leaves out views.
        try (ResultSet rs = metaData.getTables(catalog, schema, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.put(lower(rs.getString("TABLE_NAME")), new TreeSet<>());
            }
        }
        // Read in a second pass, so a table appears even when it has no columns; columns of
        // objects the first pass skipped, such as views, are dropped by the check below.
        try (ResultSet rs = metaData.getColumns(catalog, schema, "%", "%")) {
            while (rs.next()) {
                Set<String> columns = tables.get(lower(rs.getString("TABLE_NAME")));
                if (columns != null) {
                    columns.add(lower(rs.getString("COLUMN_NAME")));
                }
            }
        }
        return tables;
    }

    private static String lower(String name) {
        // Locale.ROOT makes the lowering independent of the default locale.
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    /**
     * @return true when no table is invalid or additional
     */
    public boolean isSchemaOK() {
        return !containsInvalidTables() && !containsAdditionalTables();
    }

    public boolean containsAdditionalTables() {
        return !additionalTables.isEmpty();
    }

    public boolean containsInvalidTables() {
        return !invalidTables.isEmpty();
    }

    /**
     * @return the names of the additional tables, joined by the separator
     */
    public String getConcatenatedAdditionalTablesInfo(String separator) {
        // With separator ", " and additional tables audit and notes this gives "audit, notes";
        // with no tables it gives an empty string.
        return String.join(separator, additionalTables);
    }

    /**
     * @return each invalid table with what is wrong with it, joined by the separator
     */
    public String getConcatenatedInvalidTablesInfo(String separator) {
        return String.join(separator, invalidTables);
    }
}
