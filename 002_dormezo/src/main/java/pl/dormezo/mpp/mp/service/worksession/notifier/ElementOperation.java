/*
 * Immutable pair of a session id and an operation. The Jackson creator lets the pair be rebuilt
 * when stored notification input is read back, and equality and hashing use both fields.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

final class ElementOperation {
  private final int sessionId;
  private final MpOperation operation;

  @JsonCreator
  ElementOperation(@JsonProperty("sessionId") int sessionId, @JsonProperty("operation") MpOperation operation) {
    this.sessionId = sessionId;
    this.operation = operation;
  }

  public int getSessionId() {
    return sessionId;
  }

  public MpOperation getOperation() {
    return operation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ElementOperation other = (ElementOperation) o;
    return sessionId == other.sessionId &&
           operation == other.operation;
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId, operation);
  }
}
