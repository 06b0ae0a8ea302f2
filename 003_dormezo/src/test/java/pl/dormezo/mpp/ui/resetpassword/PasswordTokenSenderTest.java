/*
 * Runs one pass of PasswordTokenSender.sendEmailsWithToken with a users-service proxy, a recording
 * MailSender and a message template. The proxy returns the given tokens for
 * getPasswordTokensByStatus(NEW) and records persistPasswordToken calls; any other call throws, so
 * the sender may use only those two. The mail sender fails for recipients whose address starts
 * with "down" and keeps every other message. The checks show that only tokens whose mail went out
 * are activated and persisted, and that the template itself is not changed.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mail.MailSendException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * The scheduled reset-password mailing: each new token is mailed with its link and then counts as
 * active; a token whose mail fails stays new for the next run.
 */
public class PasswordTokenSenderTest {

    /**
     * Tokens the sender saved, in call order.
     */
    private final List<ResetPasswordToken> persisted = new ArrayList<>();
    /**
     * Messages the mail sender accepted.
     */
    private final List<SimpleMailMessage> sent = new ArrayList<>();

    @Test
    public void newTokensAreMailedWithTheirLinkAndActivatedUnlessTheMailFails() {
        ResetPasswordToken bob = token("bob@example.com", "t1");
        ResetPasswordToken down = token("down@example.com", "t2");
        SimpleMailMessage template = new SimpleMailMessage();
        template.setFrom("mpp@localhost");
        template.setSubject("Reset password");

        // The configuration holds the application base URL; the reset link in the mail is that URL
        // followed by /resetPassword?token= and the token value.
        new PasswordTokenSender(users(bob, down), mailSender(), template,
                new PasswordTokenConfiguration("http://localhost:8080/app", true)).sendEmailsWithToken();

        assertEquals(1, sent.size());
        SimpleMailMessage mail = sent.get(0);
        assertEquals("bob@example.com", mail.getTo()[0]);
        assertEquals("mpp@localhost", mail.getFrom());
        assertTrue(mail.getText(), mail.getText().contains("http://localhost:8080/app/resetPassword?token=t1"));
        // Only the token whose mail was sent is persisted; the failed one is never saved.
        assertEquals(Arrays.asList(bob), persisted);
        assertEquals(ResetPasswordStatus.ACTIVE, bob.getStatus());
        // The failed token keeps status NEW, so the next run picks it up and tries again.
        assertEquals(ResetPasswordStatus.NEW, down.getStatus());
        // The recipient is set on a separate message, never on the template, so one token's
        // address cannot carry over into the next mail.
        assertEquals(null, template.getTo());
    }

    private static ResetPasswordToken token(String email, String value) {
        ResetPasswordToken token = new ResetPasswordToken();
        token.setEmail(email);
        token.setToken(value);
        token.setStatus(ResetPasswordStatus.NEW);
        return token;
    }

    private UserManagementService users(ResetPasswordToken... tokens) {
        return (UserManagementService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UserManagementService.class},
                (proxy, method, args) -> {
                    // Only a query for NEW tokens is answered; a query for any other status falls
                    // through to the exception below.
                    if ("getPasswordTokensByStatus".equals(method.getName()) && args[0] == ResetPasswordStatus.NEW) {
                        return Arrays.asList(tokens);
                    }
                    if ("persistPasswordToken".equals(method.getName())) {
                        persisted.add((ResetPasswordToken) args[0]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Throws MailSendException for addresses starting with "down", as a failed delivery would. The
     * varargs form sends each message through the single form, so both behave the same.
     */
    private MailSender mailSender() {
        return new MailSender() {
            @Override
            public void send(SimpleMailMessage message) {
                if (message.getTo()[0].startsWith("down")) {
                    throw new MailSendException("no route");
                }
                sent.add(message);
            }

            @Override
            public void send(SimpleMailMessage... messages) {
                for (SimpleMailMessage message : messages) {
                    send(message);
                }
            }
        };
    }
}
