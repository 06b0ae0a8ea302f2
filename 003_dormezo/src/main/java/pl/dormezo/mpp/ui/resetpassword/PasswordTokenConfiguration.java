/*
 * Reads the application base URL and the switch for sending reset mails from Spring properties and
 * exposes both through read-only getters.
 */
package pl.dormezo.mpp.ui.resetpassword;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PasswordTokenConfiguration {
	private String applicationUrl;
	private boolean sendResetPasswordTokens;

	/**
	 * mpp.url has no default, so it must be configured; the send switch defaults to false when
	 * unset.
	 */
	PasswordTokenConfiguration(@Value("${mpp.url}") String applicationUrl,
							   @Value("${mpp.authentication.sendResetPasswordTokens:false}")
									   boolean sendResetPasswordTokens) {
		this.applicationUrl = applicationUrl;
		this.sendResetPasswordTokens = sendResetPasswordTokens;
	}

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public boolean isSendResetPasswordTokens() {
		return sendResetPasswordTokens;
	}
}
