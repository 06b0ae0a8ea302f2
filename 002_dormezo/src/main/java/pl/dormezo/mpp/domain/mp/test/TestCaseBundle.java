/*
 * Maps a test case row whose whole definition sits in one large text column. The name and the
 * modification stamp come from BaseTestEntity, and no field here reads or writes packageId.
 */
package pl.dormezo.mpp.domain.mp.test;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * One stored test case: its definition serialized as text. A bundle may belong to a package
 * (column packageId, kept by TestCasePackage) or stand alone.
 */
@Entity
public class TestCaseBundle extends BaseTestEntity {

    /**
     * Column size of the text (a CLOB).
     */
    private static final int LOB_LENGTH = 16 * 1024 * 1024;

    @Lob
    @Column(length = LOB_LENGTH)
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
