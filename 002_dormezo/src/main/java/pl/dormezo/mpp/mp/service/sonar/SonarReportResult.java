/*
 * Common view of a report entry, implemented by function and parameter results, exposing its code,
 * status, issues and messages.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.List;

public interface SonarReportResult {
    String getCode();

    int getIssuesCount();

    String getStatus();

    String getType();

    boolean isSuccess();

    List<SonarValidationMessage> getMessages();

    String getId();
}
