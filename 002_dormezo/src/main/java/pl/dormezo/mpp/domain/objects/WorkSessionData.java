/*
 * Standalone entity holding the same work-session flags found on DomainElement: session id, head,
 * archive, copied-from id and region version. Instances are built by WorkSessionDataCreator, and
 * the protected no-argument constructor serves JPA while limiting direct creation to this package
 * and subclasses.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import pl.dormezo.mpp.domain.region.RegionVersion;

@Entity
public class WorkSessionData {

    private static final String SEQUENCE_NAME = "s_do_worksession_data_id";

    /**
     * The provider reserves 100 ids per sequence call, so ids left unused in a block are lost on
     * restart and gaps appear.
     */
    @Id
    @GeneratedValue(strategy = SEQUENCE, generator = SEQUENCE_NAME)
    @SequenceGenerator(name = SEQUENCE_NAME, sequenceName = SEQUENCE_NAME, allocationSize = 100)
    private Integer id;

    /**
     * Nullable Integer, because createForImport leaves it null when there is no session.
     */
    @Column
    private Integer workSessionId;

    @Column(nullable = false)
    private boolean head;

    @Column(nullable = false)
    private boolean archive;

    /**
     * Null when the data describes a new object rather than a copy of an existing one.
     */
    @Column
    private Integer copyFromId;

    @ManyToOne(fetch = LAZY, optional = true)
    private RegionVersion regionVersion;

    protected WorkSessionData() {
    }

    public Integer getId() {
        return id;
    }

    public void setWorkSessionId(Integer workSessionId) {
        this.workSessionId = workSessionId;
    }

    public Integer getWorkSessionId() {
        return workSessionId;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public boolean isHead() {
        return head;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setCopyFromId(Integer copyFromId) {
        this.copyFromId = copyFromId;
    }

    public Integer getCopyFromId() {
        return copyFromId;
    }

    public RegionVersion getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }
}
