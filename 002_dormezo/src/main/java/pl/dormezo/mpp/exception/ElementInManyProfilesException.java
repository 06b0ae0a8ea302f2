/*
 * Unchecked exception carrying the snapshot element, its code and the profiles it was found in; no
 * message is passed to the superclass, so getMessage returns null, and the profiles array is kept
 * as passed.
 */
package pl.dormezo.mpp.exception;

import javax.validation.constraints.Size;

import pl.dormezo.mpp.snapshot.SnapshotElement;

public class ElementInManyProfilesException extends IllegalStateException {

  private final SnapshotElement element;
  private final String code;
  private final String[] profiles;

  public ElementInManyProfilesException(final SnapshotElement element, String code,
                                        @Size(min = 2) String... profiles) {
    this.element = element;
    this.code = code;
    this.profiles = profiles;
  }

  public SnapshotElement getElement() {
    return element;
  }

  public String getCode() {
    return code;
  }

  public String[] getProfiles() {
    return profiles;
  }
}
