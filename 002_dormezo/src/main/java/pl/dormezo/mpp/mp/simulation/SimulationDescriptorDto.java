/*
 * Immutable summary of a stored simulation: its id, its name, and who last modified it and when,
 * all set once by the constructor and exposed only through getters.
 */
package pl.dormezo.mpp.mp.simulation;

import java.util.Date;

public class SimulationDescriptorDto {
    private Integer id;
    private String name;
    private String modifiedBy;

    private Date modifiedDate;

    /**
     * The constructor takes modifiedDate before modifiedBy, which is the reverse of the field
     * declaration order above.
     */
    public SimulationDescriptorDto(Integer id, String name, Date modifiedDate, String modifiedBy) {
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

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }
}
