/*
 * Checked base exception for missing rights, with or without a message.
 */
package pl.dormezo.mpp.exception.rights;

public class MissingRightsException extends Exception {
  public MissingRightsException() {
  }

  public MissingRightsException(String message) {
    super(message);
  }
}
