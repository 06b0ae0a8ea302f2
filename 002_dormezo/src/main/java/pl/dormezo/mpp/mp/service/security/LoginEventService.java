/*
 * Contract for recording a login result for a user and for listing the stored login events for one
 * id, passed as blockedId.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.List;

import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

public interface LoginEventService {
	
	void saveLoginEvent(SystemUser user, LoginEvent.Type result);
	
	List<LoginEvent> getLoginEvents(Integer blockedId);
}
