/*
 * Persistent-action executor for SESSION_PUBLISH_PUSH_NOTIFY actions: each run finds the notifier
 * for the action's URL key and posts that URL's accumulated element logs. The boolean from execute
 * reports the outcome of one attempt to the action framework. onFailure only logs a warning, and
 * onReSubmission accepts a stored action only while its URL key still has a notifier built from
 * the configured property.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.actions.BasicActionDto;
import pl.dormezo.mpp.mp.service.actions.PersistentExecutor;

@Component
class NotifierExecutor implements PersistentExecutor<PublishNotificationData> {
  private static final Logger LOG = LoggerFactory.getLogger(NotifierExecutor.class);

  /**
   * Uses the same action code under which PublishNotificationSender submits its actions, which
   * links those actions to this executor.
   */
  private static final Set<String> actionCodes = Collections.singleton(PublishNotificationSender.ACTION_CODE);

  private PublishNotifierProvider notifierProvider;

  NotifierExecutor(PublishNotifierProvider notifierProvider) {
    this.notifierProvider = notifierProvider;
  }

  @Override
  public boolean execute(BasicActionDto<PublishNotificationData> actionDto) {
    PublishNotificationData input = actionDto.getInput();
    String urlWoPwd = input.getUrlWithoutPassword();
    LOG.debug("Sending notification of session publication to '{}'", urlWoPwd);

    PublishNotifier notifier = notifierProvider.getNotifier(urlWoPwd);
    boolean success = notifier.sendNotification(input.getOperationLog().getElements());

    if (success) {
      LOG.debug("Notification of session publication was successfully sent to '{}'", urlWoPwd);
    } else {
      LOG.debug("Notification of session publication sent to '{}' failed", urlWoPwd);
    }

    return success;
  }

  @Override
  public void onFailure(BasicActionDto<PublishNotificationData> actionDto) {
    String urlWoPwd = actionDto.getInput().getUrlWithoutPassword();

    LOG.warn("All attempts to send notification of session publication to URL '{}' failed", urlWoPwd);
  }

  /**
   * Returns false, after a warning, when the URL key matches no notifier built from the property;
   * returns true otherwise.
   */
  @Override
  public boolean onReSubmission(BasicActionDto<PublishNotificationData> actionDto, Date reCreated) {
    String urlWoPwd = actionDto.getInput().getUrlWithoutPassword();

    PublishNotifier notifier = notifierProvider.getNotifier(urlWoPwd);
    if (notifier == null) {
      LOG.warn("URL '{}' is not listed in application property '{}' and will NOT be notified of session publications",
        urlWoPwd, PublishNotifierProvider.URLS_PROPERTY);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public Set<String> getActionCodes() {
    return actionCodes;
  }

  @Override
  public boolean isActionInterruptable(String actionCode) {
    return false;
  }

  @Override
  public boolean isOnFailureInterruptable(String actionCode) {
    return false;
  }

  @Override
  public Class<PublishNotificationData> getInputClass() {
    return PublishNotificationData.class;
  }
}
