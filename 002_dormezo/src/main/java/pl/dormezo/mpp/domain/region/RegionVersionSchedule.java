/*
 * Persists a schedule row for one RegionVersion, holding the date it becomes valid and the date
 * until which it may be edited. The creation time is stamped by the created callback on first
 * persist.
 */
package pl.dormezo.mpp.domain.region;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;

@Entity
public class RegionVersionSchedule {

  private static final String SEQUENCE_NAME = "REG_SCHED_SEQ";

  /**
   * Ids come from REG_SCHED_SEQ, allocated in blocks of 100.
   */
  @Id
  @SequenceGenerator(name = SEQUENCE_NAME, sequenceName = SEQUENCE_NAME, allocationSize = 100)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQUENCE_NAME)
  private Integer id;

  /**
   * Every schedule must point to a version; the version is fetched lazily.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private RegionVersion regionVersion;

  @Column(nullable = false)
  private Date validFrom;

  @Column(nullable = false)
  private Date editableTo;

  @Column
  private Date createdDate;

  /**
   * Sets createdDate just before insert, replacing any value given to setCreatedDate; later
   * updates leave it alone.
   */
  @PrePersist
  public void created() {
    createdDate = new Date();
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public RegionVersion getRegionVersion() {
    return regionVersion;
  }

  public void setRegionVersion(RegionVersion regionVersion) {
    this.regionVersion = regionVersion;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Date validFrom) {
    this.validFrom = validFrom;
  }

  public Date getEditableTo() {
    return editableTo;
  }

  public void setEditableTo(Date editableTo) {
    this.editableTo = editableTo;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }
}
