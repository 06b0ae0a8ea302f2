package pl.dormezo.hyperon.persistence.validation;

import java.util.regex.Pattern;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;

/**
 * Checks the name of a table that a context model type is stored in.
 */
public final class TablenameValidator {

    /**
     * The column holding the name keeps at most 50 characters.
     */
    public static final int MAX_LENGTH = 50;

    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private TablenameValidator() {
    }

    /**
     * A valid name is a plain SQL identifier: a letter followed by letters, digits or '_', at most
     * 50 characters long.
     *
     * @throws HyperonPersistenceException for any other name
     */
    public static void validateTableName(String tableName) {
        if (tableName == null || !TABLE_NAME.matcher(tableName).matches()) {
            throw new HyperonPersistenceException("Invalid table name: '" + tableName
                    + "', a table name starts with a letter and holds only letters, digits and '_'");
        }
        if (tableName.length() > MAX_LENGTH) {
            throw new HyperonPersistenceException("Invalid table name: '" + tableName
                    + "', a table name holds at most " + MAX_LENGTH + " characters");
        }
    }
}
