/*
 * Gives one RecentHistory per login name, created on first request and kept in a concurrent map.
 */
package pl.dormezo.mpp.ui.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.LoginHelper;

@Component
public class RecentProvider {

	private Map<String, RecentHistory> histories = new ConcurrentHashMap<>();
	
	RecentHistory getRecent() {
		String login = LoginHelper.getCurrentUserName();
		if (login == null) {
			// A null login gets a fixed key, because ConcurrentHashMap rejects null keys.
			login = "NOT_LOGGED";
		}
		RecentHistory history = histories.get(login);
		if (history == null) {
			history = new RecentHistory();
			histories.put(login, history);
		}
		return history;
	}
}
