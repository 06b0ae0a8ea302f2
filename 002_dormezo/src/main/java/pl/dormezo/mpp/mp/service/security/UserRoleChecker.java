/*
 * Static helpers that read the current Authentication from SecurityContextHolder and answer right
 * checks for it. currentUser extracts the MppUserDetails principal, and every check returns false
 * when there is none, so a missing or anonymous authentication grants nothing. SystemRights values
 * are matched against the user's right strings by their enum name.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.List;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.domain.SystemRights;

public class UserRoleChecker {

	private UserRoleChecker() {
		// Throws even when reached through reflection; the class only holds static methods.
		throw new UnsupportedOperationException();
	}

	public static Authentication getAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

	/**
	 * Checks if user has given right.
	 *
	 */
	public static boolean hasRight(SystemRights right) {
		return hasRight(right.name());
	}

	public static boolean hasRight(String right) {
		MppUserDetails userDetails = UserRoleChecker.currentUser();
		if (userDetails == null) {
			return false;
		}

		return userDetails.hasRight(right);
	}

	public static boolean hasAnyRights(List<SystemRights> rightsList) {
		MppUserDetails userDetails = UserRoleChecker.currentUser();
		if (userDetails == null) {
			return false;
		}
		// A null list grants nothing, and an empty list also gives false because anyMatch on an
		// empty stream is false.
		if (rightsList != null) {
			return rightsList.stream().anyMatch(r -> userDetails.hasRight(r.name()));
		} else{
			return false;
		}
	}

	public static boolean hasAnyParamReadRight() {
		MppUserDetails userDetails = UserRoleChecker.currentUser();
		if (userDetails == null) {
			return false;
		}

		return userDetails.canReadAnyParam();
	}

	public static boolean hasAnyParamWriteRight() {
		MppUserDetails userDetails = UserRoleChecker.currentUser();
		if (userDetails == null) {
			return false;
		}

		return userDetails.hasAnyParamWriteRight();
	}

	/**
	 * Return current user, or null when there is no authenticated user
	 */
	public static MppUserDetails currentUser() {
		Authentication auth = UserRoleChecker.getAuthentication();
		if (auth == null) {
			return null;
		}
		Object principal = auth.getPrincipal();
		if (principal instanceof MppUserDetails) {
			return (MppUserDetails) principal;
		}

		// Anonymous sessions count as no user. Any other authentication whose principal is not
		// MppUserDetails fails fast, with the authentication class in the message.
		if (auth instanceof AnonymousAuthenticationToken) {
			return null;
		}

		// principal of an unexpected type
		throw new IllegalStateException("Illegal authentication class: " + auth.getClass());
	}
}
