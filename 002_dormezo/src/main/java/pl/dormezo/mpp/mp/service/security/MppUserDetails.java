/*
 * Adapts a SystemUser DTO and its cached rights and preferences (UserCacheEntry) to Spring
 * Security's UserDetails. Authorities and right checks are built from the cache entry's right
 * names. The account counts as locked unless the user status is ACTIVE, while expiry and
 * enablement always report true. refresh swaps the user and the cache entry in place, so later
 * checks on the same principal see the new state. Both fields are transient, so after Java
 * deserialization they come back null.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;

public class MppUserDetails implements UserDetails {
	private static final long serialVersionUID = -449783697128600774L;

	/**
	 * Rights whose names start with this prefix are what hasAnyParamWriteRight counts as parameter
	 * write rights.
	 */
	private static final String PARAM_WRITE_RIGHT_PREFIX = "PAR_W";

	// fields
	// ====================================================================

	private transient SystemUser user;

	/** Rights and preferences */
	private transient UserCacheEntry userCacheEntry;

	// constructors
	// ====================================================================

	public MppUserDetails(SystemUser user, UserCacheEntry userCacheEntry) {
		this.user = user;
		this.userCacheEntry = userCacheEntry;
	}

	// UserDetails implementation
	// ====================================================================

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		List<GrantedAuthority> authorities = new ArrayList<>();
		// Without a cache entry the user gets an empty authority list instead of an error, which
		// means no rights.
		if (this.userCacheEntry == null) {
			return authorities;
		}

		// Each right name becomes one SimpleGrantedAuthority, in the cache entry's iteration
		// order.
		for (String right : this.userCacheEntry.getRights()) {
			authorities.add(new SimpleGrantedAuthority(right));
		}
		return authorities;
	}

	/**
	 * @param userPreference
	 *            preference key
	 * @return SystemUserPreference wrapping the value, or null if there is none
	 */
	public SystemUserPreference getPreference(String userPreference) {
		if (this.userCacheEntry == null) {
			return null;
		}
		String value = this.userCacheEntry.getPreference(userPreference);
		// StringUtils.isBlank treats null, empty and whitespace-only values as absent, so callers
		// never receive a preference with an empty value.
		if (StringUtils.isBlank(value)) {
			return null;
		} else {
			SystemUserPreference result = new SystemUserPreference();
			result.setKey(userPreference);
			result.setValue(value);
			return result;
		}
	}

	/**
	 * Replaces the user and the cache entry together, so authorities and right checks on this same
	 * instance immediately reflect the new values.
	 */
	public void refresh(SystemUser userUpdated, UserCacheEntry userCacheEntry) {
		this.user = userUpdated;
		this.userCacheEntry = userCacheEntry;
	}

	@Override
	public String getPassword() {
		return user.getPassword();
	}

	@Override
	public String getUsername() {
		return user.getLogin();
	}

	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		// Any status other than ACTIVE, including null, reports the account as locked.
		return user.getStatus() == UserStatus.ACTIVE;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	// methods
	// ====================================================================

	public SystemUser getUser() {
		return user;
	}

	public void setUser(SystemUser user) {
		this.user = user;
	}

	public boolean hasRight(String right) {
		// A missing cache entry means no rights, so this returns false instead of failing.
		return this.userCacheEntry != null && this.userCacheEntry.hasRight(right);
	}

	public boolean canReadAnyACParam() {
		return this.userCacheEntry.canReadAnyACParam();
	}

	public boolean canReadNoACParam() {
		return this.userCacheEntry.canReadNoACParams();
	}

	public boolean canReadAnyParam() {
		// True when either kind of parameter is readable: the ones the cache entry calls AC params
		// or the ones it calls no-AC params.
		return canReadAnyACParam() || canReadNoACParam();
	}

	public boolean hasAnyParamWriteRight() {
		// Stops at the first right that carries the write prefix. For example, two rights where
		// only the second starts with PAR_W return true on the second iteration.
		for (String right : this.userCacheEntry.getRights()) {
			if (right.startsWith(PARAM_WRITE_RIGHT_PREFIX)) {
				return true;
			}
		}
		return false;
	}

	public UserCacheEntry getUserCacheEntry() {
		return userCacheEntry;
	}
}
