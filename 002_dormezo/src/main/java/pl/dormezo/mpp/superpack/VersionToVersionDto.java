/*
 * Holds a source version and a target version that starts equal to the source until set. toString
 * writes the bracketed "[fromVersion=1;toVersion=2]" element that BasicPackStepBean.addVersions
 * parses back, splitting on ";" and "=".
 */
package pl.dormezo.mpp.superpack;

public class VersionToVersionDto {

  public static final String FROM_PROP = "fromVersion";
  public static final String TO_PROP = "toVersion";
  private final String fromVersion;
  private String toVersion;


  public VersionToVersionDto(String fromVersion) {
    this.fromVersion = fromVersion;
    this.toVersion = fromVersion;
  }


  public String getToVersion() {
    return toVersion;
  }

  public void setToVersion(String toVersion) {
    this.toVersion = toVersion;
  }

  public String getFromVersion() {
    return fromVersion;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("[");
    result.append(FROM_PROP).append('=').append(fromVersion).append(';')
        .append(TO_PROP).append('=').append(toVersion).append(']');
    return result.toString();
  }
}
