/*
 * Maps a matrix row onto a fixed set of level columns plus one joined overflow column, with an
 * in-memory values array as the source of truth. readColumns fills the array when a row is loaded.
 * syncColumns copies it back after every setter call and before every insert or update, using
 * getColumnValue to decide what each column holds. generateSha1 hashes the same array, so the hash
 * follows the current values rather than the stored columns.
 */
package pl.dormezo.mpp.domain.mp;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.api.MpConfig;
import pl.dormezo.mpp.utils.Sha1Encryption;

/**
 * One row of a parameter matrix. The row is stored in eight columns: level1..level7 hold the first
 * seven values and level8 holds the remaining values joined with ";" (the vararg column). The
 * values array is the working copy: callers may change its cells in place (external storage
 * pointers), and the columns are computed from it.
 */
@Entity
public class ParameterEntry extends Identifiable implements org.tordetra.engine.core.parameter.ParameterEntry {

    /**
     * Capacity of the columns level1..level7.
     */
    public static final int LEVEL_COLUMN_LENGTH = 1000;

    /**
     * Capacity of the vararg column level8.
     */
    public static final int VARARG_COLUMN_LENGTH = LONG_FIELD_LENGTH;

    /**
     * Number of storage columns. The first COLUMNS - 1 values map one to one onto level1 onward,
     * and index COLUMNS - 1 is the vararg column.
     */
    private static final int COLUMNS = MpConfig.LEVEL_COLUMNS_COUNT;

    @ManyToOne(fetch = FetchType.LAZY)
    private Parameter parameter;

    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level1;
    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level2;
    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level3;
    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level4;
    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level5;
    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level6;
    @Column(length = LEVEL_COLUMN_LENGTH)
    private String level7;
    @Column(length = VARARG_COLUMN_LENGTH)
    private String level8;

    /**
     * Changes only when generateSha1 or setSha1Code is called, so after values are edited it may
     * still describe the old ones.
     */
    @Column(length = 40)
    private String sha1Code;

    /**
     * Values of all levels, inputs first; null until first needed after the row is loaded.
     */
    @Transient
    private String[] levelValues;

    /**
     * Id of the parameter when the row was read by JDBC, without loading the parameter.
     */
    @Transient
    private int pid;

    public ParameterEntry() {
    }

    public ParameterEntry(String[] levelValues) {
        setLevelValues(levelValues);
    }

    /**
     * Capacity of a storage column (0-based): the vararg column is longer than the others.
     */
    public static int getColumnCapacity(int colIndex) {
        // Example: index COLUMNS - 1 reports VARARG_COLUMN_LENGTH, and every lower index reports
        // 1000.
        return colIndex == COLUMNS - 1 ? VARARG_COLUMN_LENGTH : LEVEL_COLUMN_LENGTH;
    }

    /**
     * Computes the SHA-1 of the level values, stores it on the entry and returns it.
     */
    public String generateSha1() {
        try {
            // Hashes the full values array, building it from the columns first if needed. A
            // GeneralSecurityException becomes an unchecked HyperonRuntimeException.
            sha1Code = Sha1Encryption.encrypt(getLevelValues());
        } catch (GeneralSecurityException e) {
            throw new HyperonRuntimeException("SHA1 encoding failed", e);
        }
        return sha1Code;
    }

    public String[] getLevelValues() {
        // Null only before the first read. readColumns then builds the array from the current
        // columns, which for a new row with no values gives COLUMNS nulls.
        if (levelValues == null) {
            readColumns();
        }
        return levelValues;
    }

    /**
     * The working level values, as the engine sees a row (same array as getLevelValues).
     */
    @Override
    public String[] getLevels() {
        return getLevelValues();
    }

    /**
     * Keeps the given array as the working copy (no copy is made).
     */
    public void setLevelValues(String[] levelValues) {
        // Null becomes an empty array, which makes every column null after the sync.
        this.levelValues = levelValues != null ? levelValues : new String[0];
        syncColumns();
    }

    /**
     * Value of a level (0-based), null when the row is shorter.
     */
    public String getLevelValue(int levelIx) {
        String[] values = getLevelValues();
        return levelIx < values.length ? values[levelIx] : null;
    }

    /**
     * Sets the value of a level (0-based); a shorter row is extended with nulls.
     */
    public void setLevelValue(int levelIx, String value) {
        // getLevelValues runs before copyOf so that the array exists. Example: with 3 values,
        // setting index 5 grows the array to 6 and leaves indexes 3 and 4 null.
        if (levelIx >= getLevelValues().length) {
            levelValues = Arrays.copyOf(levelValues, levelIx + 1);
        }
        levelValues[levelIx] = value;
        syncColumns();
    }

    /**
     * Content of a storage column (0-based), as it is written to the database.
     */
    public String getColumnValue(int colIndex) {
        String[] levelValues = getLevelValues();
        if (colIndex < COLUMNS - 1) {
            // A plain column beyond the end of the row is null, for example column 4 of a row with
            // 3 values.
            return colIndex < levelValues.length ? levelValues[colIndex] : null;
        }
        // The vararg column is null when the row does not reach it. It holds the last value
        // unchanged when the row has exactly COLUMNS values, and otherwise joins all the remaining
        // values.
        if (levelValues.length < COLUMNS) {
            return null;
        }
        if (levelValues.length == COLUMNS) {
            return levelValues[COLUMNS - 1];
        }
        // Example: a row two values longer than COLUMNS, ending in x, y, z, stores x;y;z here,
        // which readColumns splits back into three values.
        String[] varargs = Arrays.copyOfRange(levelValues, COLUMNS - 1, levelValues.length);
        return StringUtils.join(varargs, MpConfig.LEVEL_VARARG_SEPARATOR);
    }

    /**
     * Rebuilds the level values from the stored columns: seven plain levels, then the vararg column
     * split on ";".
     */
    @PostLoad
    void readColumns() {
        String[] plain = {level1, level2, level3, level4, level5, level6, level7};
        // Without a vararg value, the array is the seven plain levels padded with nulls up to
        // COLUMNS entries, so a short row reads back longer, with trailing nulls.
        if (level8 == null) {
            levelValues = Arrays.copyOf(plain, COLUMNS);
        } else {
            // splitPreserveAllTokens keeps empty tokens, so a;;b reads back as three values with
            // an empty one in the middle.
            String[] varargs = StringUtils.splitPreserveAllTokens(level8, MpConfig.LEVEL_VARARG_SEPARATOR);
            levelValues = Arrays.copyOf(plain, plain.length + varargs.length);
            System.arraycopy(varargs, 0, levelValues, plain.length, varargs.length);
        }
    }

    /**
     * Copies the working values into the columns; also run before writes, since cells may have
     * been changed in place.
     */
    @PrePersist
    @PreUpdate
    void syncColumns() {
        // Also called by both setters, so the columns follow the array after every setter call,
        // not only at save time.
        level1 = getColumnValue(0);
        level2 = getColumnValue(1);
        level3 = getColumnValue(2);
        level4 = getColumnValue(3);
        level5 = getColumnValue(4);
        level6 = getColumnValue(5);
        level7 = getColumnValue(6);
        level8 = getColumnValue(7);
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public String getSha1Code() {
        return sha1Code;
    }

    public void setSha1Code(String sha1Code) {
        this.sha1Code = sha1Code;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        return "ParameterEntry#" + getId() + Arrays.toString(getLevelValues());
    }
}
