/*
 * Persists a region: a code, optional description, archive flag, owning profile and its
 * RegionVersion rows. The created callback fills the audit fields on first insert, and version
 * rows are removed with the region or when dropped from its list.
 */
package pl.dormezo.mpp.domain.region;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.DomainProfile;

@Entity
public class Region {

  private static final int DESCRIPTION_LENGTH = 512;
  private static final String SEQUENCE_NAME = "REGION_SEQ";

  /**
   * Ids come from REGION_SEQ with allocationSize 100, so the provider may reserve ids in blocks
   * and leave gaps between saved regions.
   */
  @Id
  @SequenceGenerator(name = SEQUENCE_NAME, sequenceName = SEQUENCE_NAME, allocationSize = 100)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQUENCE_NAME)
  private Integer id;

  /**
   * At most 30 characters and must not be null.
   */
  @Column(length = 30)
  @NotNull
  private String code;

  @Column(length = DESCRIPTION_LENGTH)
  private String description;

  @Temporal(value = TemporalType.TIMESTAMP)
  @Column(nullable = false)
  private Date createdDate;

  @Column
  private String createdBy;

  /**
   * Primitive boolean, so a new region starts unarchived and the column never receives null.
   */
  @Column(nullable = false)
  private boolean archive;

  @ManyToOne
  private DomainProfile profile;

  /**
   * Mapped by the region field of RegionVersion and loaded lazily. Starts as an empty list so a
   * new region never returns null here.
   */
  @OneToMany(mappedBy = "region", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
  private List<RegionVersion> regionVersions = new ArrayList<>();

  /**
   * Runs before the first insert: stamps the current time and LoginHelper's current user name,
   * overwriting any values set through the setters.
   */
  @PrePersist
  public void created() {
    createdDate = new Date();
    createdBy = LoginHelper.getCurrentUserName();
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public boolean isArchive() {
    return archive;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  public DomainProfile getProfile() {
    return profile;
  }

  public void setProfile(DomainProfile profile) {
    this.profile = profile;
  }

  public List<RegionVersion> getRegionVersions() {
    return regionVersions;
  }

  public void setRegionVersions(List<RegionVersion> regionVersions) {
    this.regionVersions = regionVersions;
  }
}
