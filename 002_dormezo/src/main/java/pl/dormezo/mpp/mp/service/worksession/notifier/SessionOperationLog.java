/*
 * Collects the element logs to send to one target, with one entry per element identity, and merges
 * the operations of repeated elements into that entry.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class SessionOperationLog {
  /**
   * Each log maps to itself, so a lookup with an equal log returns the stored instance that
   * operations are appended to.
   */
  private Map<ElementOperationLog, ElementOperationLog> elementOperationLogs = new HashMap<>();

  @JsonProperty
  public Set<ElementOperationLog> getElements() {
    return elementOperationLogs.keySet();
  }

  @JsonProperty
  public void setElements(Set<ElementOperationLog> elementOperationLogs) {
    elementOperationLogs.forEach(e -> {
      ElementOperationLog log = this.elementOperationLogs.put(e, e);
    });
  }

  public void clear() {
    elementOperationLogs.clear();
  }

  /**
   * An element not yet present is stored as given; otherwise its operations are appended to the
   * stored entry. Example: if element A holds (session 1, o1) and a log for A with (session 2, o2)
   * arrives, one entry for A remains, holding both in that order.
   */
  void addOperations(Collection<ElementOperationLog> modifiedElements) {
    for (ElementOperationLog modifiedElement : modifiedElements) {
      ElementOperationLog elementOperationLog = elementOperationLogs.get(modifiedElement);
      if (elementOperationLog == null) {
        elementOperationLogs.put(modifiedElement, modifiedElement);
      } else {
        for (ElementOperation operation : modifiedElement.getOperations()) {
          elementOperationLog.addOperation(operation);
        }
      }
    }
  }
}
