/*
 * Maps a single large text value that has nothing but the inherited id beside it.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * A value of an external output level, kept outside the matrix row. The row cell holds "@" followed
 * by the id of this record.
 */
@Entity
public class ExternalStorage extends Identifiable {

    /**
     * Column size of the text (a CLOB).
     */
    private static final int LOB_LENGTH = 16 * 1024 * 1024;

    /**
     * 16 * 1024 * 1024 gives a declared column size of 16,777,216 characters; the value may be
     * null.
     */
    @Lob
    @Column(length = LOB_LENGTH)
    private String value;

    public ExternalStorage() {
    }

    public ExternalStorage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
