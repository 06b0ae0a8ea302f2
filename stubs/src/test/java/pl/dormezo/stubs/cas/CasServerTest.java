/*
 * Starts CasServer on a free port and signs in by posting the form. It then checks, with the CAS
 * 2.0 validator, that the ticket validates once for its own service and is rejected when replayed,
 * when used for another service, or when it was never issued.
 */
package pl.dormezo.stubs.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.junit.Test;

public class CasServerTest {

    private static final String SERVICE = "http://localhost:8080/app/";

    /** Checked with the CAS 2.0 validator that CasAuthenticator uses. */
    @Test
    public void issuedTicketValidatesOnceAndOnlyForItsService() throws Exception {
        HttpServer server = new CasServer().start(new InetSocketAddress("localhost", 0));
        try {
            String prefix = "http://localhost:" + server.getAddress().getPort() + CasServer.CONTEXT + "/";
            Cas20ServiceTicketValidator validator = new Cas20ServiceTicketValidator(prefix);

            String ticket = signIn(prefix, "admin");
            assertEquals("admin", validator.validate(ticket, SERVICE).getPrincipal().getName());
            assertRejected(validator, ticket, SERVICE);
            assertRejected(validator, signIn(prefix, "admin"), "http://localhost:8080/other/");
            assertRejected(validator, "ST-1-unknown", SERVICE);
        } finally {
            server.stop(0);
        }
    }

    /** Posts the login form and returns the ticket of the redirect back to the service. */
    private static String signIn(String prefix, String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(prefix + "login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + user + "&service=" + URLEncoder.encode(SERVICE, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        assertEquals(SERVICE + "?ticket=", location.substring(0, location.indexOf("ticket=") + "ticket=".length()));
        return location.substring(location.indexOf("ticket=") + "ticket=".length());
    }

    private static void assertRejected(Cas20ServiceTicketValidator validator, String ticket, String service) {
        try {
            validator.validate(ticket, service);
            fail("ticket " + ticket + " accepted for " + service);
        } catch (TicketValidationException expected) {
            // the CAS server answered with an authentication failure
        }
    }
}
