/*
 * Stores a link between a user name and one RegionVersion. The class also hosts the
 * UserVersionDataMapping result mapping, which native queries use to build UserVersionData objects
 * straight from their rows instead of loading entities.
 */
package pl.dormezo.mpp.domain.region;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;

import pl.dormezo.mpp.mp.manager.model.UserVersionData;

/**
 * Columns are passed to the UserVersionData constructor in the listed order, so the query must
 * alias its columns with these names and the constructor's parameters must follow this order; id,
 * region_id and active are converted to Integer, the rest keep the type the driver returns.
 */
@Entity
@SqlResultSetMapping(name = "UserVersionDataMapping",
    classes = @ConstructorResult(
        targetClass = UserVersionData.class,
        columns = {@ColumnResult(name = "username"),
            @ColumnResult(name = "id", type = Integer.class),
            @ColumnResult(name = "region_id", type = Integer.class),
            @ColumnResult(name = "code"),
            @ColumnResult(name = "profile_code"),
            @ColumnResult(name = "versionnumber"),
            @ColumnResult(name = "active", type = Integer.class),
            @ColumnResult(name = "description")}))
public class UserRegionVersion {

  private static final String SEQUENCE_NAME = "USER_REGION_SEQ";

  @Id
  @SequenceGenerator(name = SEQUENCE_NAME, sequenceName = SEQUENCE_NAME, allocationSize = 100)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQUENCE_NAME)
  private Integer id;

  @Column(nullable = false)
  private String userName;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private RegionVersion regionVersion;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public RegionVersion getRegionVersion() {
    return regionVersion;
  }

  public void setRegionVersion(RegionVersion regionVersion) {
    this.regionVersion = regionVersion;
  }
}
