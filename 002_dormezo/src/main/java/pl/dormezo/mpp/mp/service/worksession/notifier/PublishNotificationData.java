/*
 * Input stored with each notification action. It holds the target URL with its password removed,
 * which is the key used to find the notifier, and the operation log accumulated for that target.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

class PublishNotificationData {
  private String urlWithoutPassword;
  private SessionOperationLog operationLog;

  @JsonCreator
  PublishNotificationData(@JsonProperty("urlWithoutPassword") String urlWithoutPassword,
                          @JsonProperty("changeLog") SessionOperationLog changeLog) {
    this.urlWithoutPassword = urlWithoutPassword;
    this.operationLog = changeLog;
  }

  public String getUrlWithoutPassword() {
    return urlWithoutPassword;
  }

  public SessionOperationLog getOperationLog() {
    return operationLog;
  }
}
