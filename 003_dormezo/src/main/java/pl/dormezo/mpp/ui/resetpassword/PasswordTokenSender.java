/*
 * Mails password reset links on a timer. Each run fetches tokens with status NEW, builds a message
 * from a template bean plus a link carrying the token, sends it and then marks that token ACTIVE.
 * The URL and switch are copied once in the constructor. A token whose send fails keeps status NEW
 * and is retried on the next run.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static pl.dormezo.mpp.domain.ResetPasswordStatus.ACTIVE;
import static pl.dormezo.mpp.domain.ResetPasswordStatus.NEW;
import static pl.dormezo.mpp.ui.Messages.message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

@Service
public class PasswordTokenSender {
	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordTokenSender.class);
	private UserManagementService userService;
	private MailSender mailSender;
	private SimpleMailMessage resetPasswordMailMessage;
	private String applicationUrl;
	private boolean sendResetPasswordTokens;

	@Autowired
	PasswordTokenSender(UserManagementService userService, MailSender mailSender,
						SimpleMailMessage resetPasswordMailMessage,
						PasswordTokenConfiguration configuration) {
		this.userService = userService;
		this.mailSender = mailSender;
		this.resetPasswordMailMessage = resetPasswordMailMessage;

		this.applicationUrl = configuration.getApplicationUrl();
		this.sendResetPasswordTokens = configuration.isSendResetPasswordTokens();
	}

	/**
	 * The first run is one second after start and each later run 30 seconds after the previous one
	 * finishes; while the switch is false every run returns at once.
	 */
	@Scheduled(initialDelay = 1000, fixedDelay = 30000)
	public void sendEmailsWithToken() {
		if (!sendResetPasswordTokens) {
			return;
		}

		for (ResetPasswordToken token : userService.getPasswordTokensByStatus(NEW)) {
			LOGGER.info("sending mail with token to: " + token.getEmail());

			SimpleMailMessage mailMessage = createMailMessage(token);

			// The status changes only after a successful send, and catching per token lets the
			// loop go on with the remaining tokens.
			try {
				mailSender.send(mailMessage);
				setTokenAsActive(token);
			} catch (Exception e) {
				LOGGER.error("send email with token error: " + e.getMessage(), e);
			}
		}
	}

	private void setTokenAsActive(ResetPasswordToken token) {
		token.setStatus(ACTIVE);
		userService.persistPasswordToken(token);
	}

	private SimpleMailMessage createMailMessage(ResetPasswordToken token) {
		// A fresh copy of the template per token keeps the shared template bean unchanged while
		// the recipient and text are set.
		SimpleMailMessage mailMessage = new SimpleMailMessage(resetPasswordMailMessage);
		mailMessage.setTo(token.getEmail());

		// The link is the base URL followed by /resetPassword?token= and the token value, and it
		// is inserted into the localized message text.
		String resetPasswordLink = applicationUrl + "/resetPassword?token=" + token.getToken();
		mailMessage.setText(message("authentication.resetPassword.clickLinkToResetPassword", resetPasswordLink));

		return mailMessage;
	}
}
