/*
 * Implements the login-event contract over LoginEventDao. Saving builds a new LoginEvent stamped
 * with the current time, converts the SystemUser DTO into its model form, sets the result and
 * persists it. Reading hands the id straight to the DAO lookup by user id. Both methods run inside
 * a transaction.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.authorization.LoginEventDao;
import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.SystemUserConverter;

@Service
public class LoginEventServiceImpl implements LoginEventService {

	/**
	 * Created with new rather than injected, and shared by every call on this singleton service.
	 */
	private final SystemUserConverter userConverter = new SystemUserConverter();

	@Autowired
	private LoginEventDao dao;

	@Override
	@Transactional
	public List<LoginEvent> getLoginEvents(Integer userId) {
		return dao.findByUserId(userId);
	}

	@Override
	@Transactional
	public void saveLoginEvent(SystemUser user, LoginEvent.Type result) {
		LoginEvent event = new LoginEvent();
		event.setDate(new Date());
		event.setUser(userConverter.toModel(user));
		event.setResult(result);
		dao.save(event);
	}
}
