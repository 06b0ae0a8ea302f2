/*
 * Read-only summary of a test: its id, its name, and who last modified it and when. The
 * constructor takes the modification date before the modifier name.
 */
package pl.dormezo.mpp.mp.api.dto.test;

import java.util.Date;

public class TestDescriptor {

    private Integer id;
    private String name;
    private String modifiedBy;
    private Date modifiedDate;

    public TestDescriptor(final Integer id, final String name, final Date modifiedDate, final String modifiedBy) {
        this.id = id;
        this.name = name;
        this.modifiedDate = modifiedDate;
        this.modifiedBy = modifiedBy;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
