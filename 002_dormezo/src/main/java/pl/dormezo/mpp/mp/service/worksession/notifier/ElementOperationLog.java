/*
 * Describes one element touched by a publication, with the operations applied to it, in the JSON
 * shape posted to notification targets. Equality and hashing use only code, type, profile, region
 * and version, never the operations. This lets SessionOperationLog find the stored entry for an
 * element and append to it, and appending never changes the hash of an entry that is already a
 * HashMap key.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

/**
 * Null fields, such as profile and version for elements without a region version, are left out of
 * the JSON instead of being written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class ElementOperationLog {
  private String code;
  private MpElementType type;
  private String profile;
  private String region;
  private String version;

  @NotNull
  private ArrayList<ElementOperation> operations = new ArrayList<>();

  ElementOperationLog() {
  }

  ElementOperationLog(String code, MpElementType type, String profile, String region, String version) {
    this.code = code;
    this.type = type;
    this.profile = profile;
    this.region = region;
    this.version = version;
  }

  public String getCode() {
    return code;
  }

  public MpElementType getType() {
    return type;
  }

  public String getProfile() {
    return profile;
  }

  public String getRegion() {
    return region;
  }

  public String getVersion() {
    return version;
  }

  @NotNull
  public List<ElementOperation> getOperations() {
    return operations;
  }

  /**
   * Appends to the live list, so every holder of this instance sees the added operation.
   */
  void addOperation(ElementOperation operation) {
    operations.add(operation);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ElementOperationLog that = (ElementOperationLog) o;
    return Objects.equals(code, that.code) &&
           type == that.type &&
           Objects.equals(profile, that.profile) &&
           Objects.equals(region, that.region) &&
           Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(code, type, profile, region, version);
  }
}
