/*
 * Signals a missing region version, keeping region code, version number as text and profile code
 * beside the caller's message; none of these fields are worked into the message itself.
 */
package pl.dormezo.mpp.exception.region;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class RegionVersionNotFoundException extends HyperonRuntimeException {

  private final String regionCode;
  private final String versionNumber;
  private final String profileCode;

  public RegionVersionNotFoundException(String regionCode, String versionNumber, String profileCode, String msg) {
    super(msg);
    this.regionCode = regionCode;
    this.versionNumber = versionNumber;
    this.profileCode = profileCode;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public String getVersionNumber() {
    return versionNumber;
  }

  public String getProfileCode() {
    return profileCode;
  }
}
