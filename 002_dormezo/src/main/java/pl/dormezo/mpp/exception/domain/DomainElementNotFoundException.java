/*
 * Runtime error whose message, built with %d, names the missing id; a null id prints as null.
 */
package pl.dormezo.mpp.exception.domain;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class DomainElementNotFoundException extends HyperonRuntimeException {

  private static final String MISSING_DOMAIN_EXCEPTION = "Missing domain element for id: %d";

  public DomainElementNotFoundException(final Integer id) {
    super(String.format(MISSING_DOMAIN_EXCEPTION, id));
  }

}
