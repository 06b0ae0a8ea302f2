/*
 * Rewrites SQL written for every database into the SQL of one database, and reads result set
 * columns by their logical names. Both go through one HyperonDialect and an optional schema fixed
 * at construction. parse() scans the text once, copies quoted runs untouched, and replaces each
 * @name and $name with the dialect's table or column name. The reader methods apply the same
 * column mapping. Sequence statements are built from a checked name qualified by the schema.
 */
package pl.dormezo.hyperon.runtime.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Raw SQL written once for every database. In the text given to {@link #parse(String)},
 * "@name" stands for the table "name" and "$name" for the column "name"; both are replaced by the
 * names the dialect gives (the table qualified by the schema, when one is set). Text inside quotes
 * is left as it is. Result set columns are read by their logical names through the same mapping.
 */
public class DialectTemplate {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final HyperonDialect dialect;
    private final String schema;

    /**
     * @param schema schema that qualifies table names, or null for the connection's default
     */
    public DialectTemplate(HyperonDialect dialect, String schema) {
        this.dialect = dialect;
        // Null and blank schemas both become null, and a set schema is trimmed, so " app "
        // qualifies tables as "app.".
        this.schema = schema == null || schema.trim().isEmpty() ? null : schema.trim();
    }

    public HyperonDialect getDialect() {
        return dialect;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Resolves the "@table" and "$column" placeholders, e.g. "select $array from @parameterlevel"
     * gives "select array_ from parameterlevel".
     */
    public String parse(String sql) {
        StringBuilder out = new StringBuilder(sql.length() + 16);
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            // A quote copies everything up to and including the next quote of the same kind, so
            // "'@x'" stays as it is; an unclosed quote copies the rest of the text. A doubled
            // quote inside a literal ends one run and starts the next, which copies the same
            // characters.
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if ((c == '@' || c == '$') && i + 1 < n && isIdentifierStart(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < n && isIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                String name = sql.substring(i + 1, end);
                // Under HSQLDB "$array" becomes "array_", and with schema "app" "@parameterlevel"
                // becomes "app.parameterlevel".
                out.append(c == '@' ? table(name) : dialect.column(name));
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private String table(String name) {
        String table = dialect.table(name);
        return schema == null ? table : schema + "." + table;
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * @return the statement that reads the next value of the sequence
     * @throws HyperonRuntimeException when the name is not a plain identifier
     */
    public String selectFromSequence(String sequenceName) {
        // Only names made of ASCII letters, digits and underscores, not starting with a digit,
        // pass, because the name goes into the SQL text as it is; the schema is added after this
        // check.
        if (sequenceName == null || !IDENTIFIER.matcher(sequenceName).matches()) {
            throw new HyperonRuntimeException("illegal sequence name: " + sequenceName);
        }
        return dialect.selectFromSequence(schema == null ? sequenceName : schema + "." + sequenceName);
    }

    /**
     * @return the hint as an Oracle optimizer hint comment followed by a space, e.g.
     *         "/*+ use_nl(f,impl) *&#47; "; other databases read it as a comment
     */
    public String getOracleHint(String hint) {
        return "/*+ " + hint.replace("*/", "") + " */ ";
    }

    public String getJdbcDriverClassName() {
        return dialect.getJdbcDriverClassName();
    }

    public String getValidationQuery() {
        return dialect.getValidationQuery();
    }

    public String getString(ResultSet rs, String column) throws SQLException {
        return rs.getString(dialect.column(column));
    }

    /**
     * Like {@link #getString(ResultSet, String)}, the value interned: for texts that repeat
     * across many rows (codes, labels, names).
     */
    public String getStringIntern(ResultSet rs, String column) throws SQLException {
        String value = getString(rs, column);
        // Interning makes equal texts share one String instance, so many rows carrying the same
        // code cost one copy in memory.
        return value == null ? null : value.intern();
    }

    /**
     * Reads a flag stored as a boolean, a number (non-zero is true) or text ("1", "t", "true", "y",
     * "yes"); SQL NULL is false.
     */
    public boolean getBoolean(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(dialect.column(column));
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // The value is cut to an int first, so 2 reads as true and 0.5 as false.
            return ((Number) value).intValue() != 0;
        }
        // Text is trimmed and compared in lower case, so " YES " is true; any other text,
        // including "0", "n" or "false", is false.
        switch (value.toString().trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "t":
            case "true":
            case "y":
            case "yes":
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the day the column holds, or null
     */
    public Date getDate(ResultSet rs, String column) throws SQLException {
        java.sql.Date value = rs.getDate(dialect.column(column));
        // The java.sql value is copied into a plain java.util.Date that holds the same
        // milliseconds.
        return value == null ? null : new Date(value.getTime());
    }

    /**
     * @return the moment the column holds, to the millisecond, or null
     */
    public Date getTimestamp(ResultSet rs, String column) throws SQLException {
        Timestamp value = rs.getTimestamp(dialect.column(column));
        return value == null ? null : new Date(value.getTime());
    }

    /**
     * @return the constant named by the column's text, or null for NULL or blank text
     * @throws IllegalArgumentException when no constant has the name
     */
    public <E extends Enum<E>> E getEnum(ResultSet rs, String column, Class<E> enumClass) throws SQLException {
        String value = getString(rs, column);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // The trimmed text must match a constant name exactly, case included.
        return Enum.valueOf(enumClass, value.trim());
    }

    @Override
    public String toString() {
        return "DialectTemplate[" + dialect + (schema == null ? "" : ", schema=" + schema) + "]";
    }
}
