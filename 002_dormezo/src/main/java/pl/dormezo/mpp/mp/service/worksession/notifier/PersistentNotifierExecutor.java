/*
 * Typed persistent action executor for PublishNotificationData, which PublishNotificationSender
 * uses to submit, find and cancel notification actions.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.actions.PersistentActionExecutor;

@Service
class PersistentNotifierExecutor extends PersistentActionExecutor<PublishNotificationData> {
}
