/*
 * Authentication that wraps an already loaded UserDetails and is authenticated from the moment it
 * is constructed. Authorities and the name come from the wrapped details, and the details object
 * is also returned as the principal. Credentials and details are always null. The authenticated
 * flag can only be switched off, because setAuthenticated(true) throws.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring security authentication implementation
 *
 */
public class SimpleAuthentication implements Authentication {
	private boolean authenticated;
	private UserDetails userDetails;

	/**
	 * Constructor
	 * 
	 * @param userDetails
	 *            user details
	 */
	public SimpleAuthentication(UserDetails userDetails) {
		this.userDetails = userDetails;
		this.authenticated = true;
	}

	public Collection<? extends GrantedAuthority> getAuthorities() {
		return userDetails.getAuthorities();
	}

	public Object getCredentials() {
		return null;
	}

	public Object getDetails() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return userDetails;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean value)
			throws IllegalArgumentException {
		// Only revocation is allowed, so once revoked the token can never be marked authenticated
		// again.
		if (value) {
			throw new IllegalArgumentException();
		} else {
			authenticated = false;
		}
	}

	public String getName() {
		return userDetails.getUsername();
	}
}
