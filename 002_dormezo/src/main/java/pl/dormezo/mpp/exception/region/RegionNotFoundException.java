/*
 * Signals a missing region; the region and profile codes are kept for callers to read, while the
 * message is used exactly as given.
 */
package pl.dormezo.mpp.exception.region;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class RegionNotFoundException extends HyperonRuntimeException {

  private final String regionCode;
  private final String profileCode;

  public RegionNotFoundException(String regionCode, String profileCode, String msg) {
    super(msg);
    this.regionCode = regionCode;
    this.profileCode = profileCode;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public String getProfileCode() {
    return profileCode;
  }

}
