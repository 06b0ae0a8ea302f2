package pl.dormezo.mpp.domain.mp;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;

/**
 * Super class for most persistent entities (ones with ids).
 */
@MappedSuperclass
public class Identifiable {

    /**
     * Code fields length in DB.
     */
    public static final int CODE_FIELD_LENGTH = 30;

    /**
     * Name fields length in DB.
     */
    public static final int NAME_FIELD_LENGTH = 500;

    /**
     * Long fields length in DB.
     */
    public static final int LONG_FIELD_LENGTH = 4000;

    public static final int L100 = 100;

    public static final int L200 = 200;

    /**
     * Allocation size of the id sequence.
     */
    public static final int HILO_SIZE = 100;

    public static final String MPP_SEQUENCE_NAME = "mpp_sequence";

    /**
     * All subclasses draw ids from one sequence, so ids are unique across entity types. Hibernate
     * reserves 100 ids per sequence call.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "mpp_sequence_generator")
    @SequenceGenerator(name = "mpp_sequence_generator", sequenceName = MPP_SEQUENCE_NAME, allocationSize = HILO_SIZE)
    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Shorthand for {@link #getId}
     */
    public int getIdNotNull() {
        // Never null, because the id is a primitive int.
        return getId();
    }
}
