/*
 * Checked exception naming a profile and the rights lacking on it, held as an EnumSet so
 * duplicates collapse.
 */
package pl.dormezo.mpp.exception.rights;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class MissingProfileRightsException extends MissingRightsException {

  private final String profileCode;
  private final Set<ProfileRight> missingRights;

  public enum ProfileRight {
    READ, WRITE
  }

  public MissingProfileRightsException(String profileCode, ProfileRight... missingRights) {
    this.profileCode = profileCode;
    // EnumSet.copyOf throws IllegalArgumentException for an empty list, so at least one right must
    // be given; READ, READ becomes just READ.
    this.missingRights = EnumSet.copyOf(Arrays.asList(missingRights));
  }

  public MissingProfileRightsException(String message, String profileCode, ProfileRight... missingRights) {
    super(message);
    this.profileCode = profileCode;
    this.missingRights = EnumSet.copyOf(Arrays.asList(missingRights));
  }

  public String getProfileCode() {
    return profileCode;
  }

  public Set<ProfileRight> getMissingRights() {
    return missingRights;
  }
}
