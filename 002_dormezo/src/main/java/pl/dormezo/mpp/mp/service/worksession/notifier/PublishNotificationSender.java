/*
 * Notifies every configured URL of a work session's publication through persistent actions.
 * sendNotifications maps the session's elements and cancels the pending notification actions,
 * collecting their operation logs per URL. It then merges the new elements into each URL's log and
 * submits one fresh action per URL. Because cancelling comes first, earlier changes not yet
 * delivered to a target are sent together with the new ones in the replacing action.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.actions.BasicActionDto;
import pl.dormezo.mpp.mp.service.actions.PeriodicActionDto;

@Service
public class PublishNotificationSender {
  private static final Logger LOG = LoggerFactory.getLogger(PublishNotificationSender.class);
  static final String ACTION_CODE = "SESSION_PUBLISH_PUSH_NOTIFY";

  private ElementMapper mapper;
  private PublishNotifierProvider notifierProvider;
  private PersistentNotifierExecutor persistentNotifierExecutor;
  private long betweenMillis;
  private long tryForMillis;

  public PublishNotificationSender(@Lazy ElementMapper elementMapper,
                                   PublishNotifierProvider notifierProvider,
                                   PersistentNotifierExecutor persistentNotifierExecutor,
                                   @Value("${mpp.session.notify.onPublish.betweenMillis:10000}") long betweenMillis,
                                   @Value("${mpp.session.notify.onPublish.tryForMillis:1200000}") long tryForMillis) {
    this.mapper = elementMapper;
    this.notifierProvider = notifierProvider;
    this.persistentNotifierExecutor = persistentNotifierExecutor;
    this.betweenMillis = betweenMillis;
    this.tryForMillis = tryForMillis;
  }

  /**
   * Runs asynchronously. When no URL was parsed from the property it returns after a debug log,
   * and no actions are cancelled or created.
   */
  @Async
  public void sendNotifications(WorkSession session) {
    LOG.debug("Sending notifications of new session publication");

    Set<String> urls = notifierProvider.getUrls();

    if (urls.isEmpty()) {
      LOG.debug("Property '{}' does not specify any correct URLs for sending notifications. Operation aborted.",
        PublishNotifierProvider.URLS_PROPERTY);
      return;
    }

    List<ElementOperationLog> modifiedElements = getModifiedElements(session);
    Map<String, SessionOperationLog> operationLogs = cancelAndGetLogs();

    for (String urlWoPwd : urls) {
      LOG.debug("Updating session operation log for url '{}'", urlWoPwd);

      // A URL with no cancelled action starts from an empty log.
      SessionOperationLog operationLog = operationLogs.getOrDefault(urlWoPwd, new SessionOperationLog());
      operationLog.addOperations(modifiedElements);

      PublishNotificationData input = new PublishNotificationData(urlWoPwd, operationLog);
      // The try-until date is now plus tryForMillis, so with the default 1200000 it lies 20
      // minutes ahead. betweenMillis, default 10000, is passed to the builder alongside it.
      PeriodicActionDto<PublishNotificationData> actionDto = new PeriodicActionDto.PeriodicActionDtoBuilder<>(ACTION_CODE, input, true, 0L, betweenMillis, false)
        .setTryUntil(Date.from(Instant.now().plusMillis(tryForMillis)))
        .build();

      LOG.debug("Re-scheduling notification of session publication for url '{}'", urlWoPwd);
      persistentNotifierExecutor.submit(actionDto);
    }
  }

  /**
   * Each element becomes a separate log holding one operation. Repeated elements are merged only
   * later, when added to a SessionOperationLog.
   */
  private List<ElementOperationLog> getModifiedElements(WorkSession session) {
    return session.getElements()
      .stream()
      .map(mapper::mapToElementOperationLog)
      .collect(Collectors.toList());
  }

  /**
   * Only actions whose cancel call returns a value contribute a log. If several cancelled actions
   * carry the same URL key, the last one found replaces the earlier ones.
   */
  private Map<String, SessionOperationLog> cancelAndGetLogs() {
    Map<String, SessionOperationLog> operationLogs = new HashMap<>();

    for (BasicActionDto<PublishNotificationData> actionDto : persistentNotifierExecutor.findByAction(ACTION_CODE, PublishNotificationData.class)) {
      persistentNotifierExecutor.cancel(actionDto)
        .map(BasicActionDto::getInput)
        .ifPresent(i -> {
          String urlWoPwd = i.getUrlWithoutPassword();
          LOG.debug("Scheduled notifications for url {} were cancelled", urlWoPwd);
          operationLogs.put(urlWoPwd, i.getOperationLog());
        });
    }
    return operationLogs;
  }
}
