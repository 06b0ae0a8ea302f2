/*
 * Stand-in for the CAS sign-in server that CAS sign-in (authType=cas, CasAuthenticator) talks to. A
 * sign-in service is not rebuilt here: this plain server only lets the program's CAS path run on this
 * machine. It asks for a user name only (no password; the program itself then checks that the user
 * exists and may enter), keeps a sign-in cookie, issues service tickets and answers CAS 2.0 ticket
 * validation. It needs nothing but the JDK, so it runs straight from this file:
 *
 *   java stubs/src/main/java/pl/dormezo/stubs/cas/CasServer.java [port]      (port 8090 by default)
 *
 * with the program's properties pointed at it:
 *   server.cas=http://localhost:8090/cas/            (the validator appends "serviceValidate")
 *   server.cas.login=http://localhost:8090/cas/login
 *   server.cas.logout=http://localhost:8090/cas/logout
 *
 * URLs: GET /cas/login?service=URL shows the form (or, when signed in already, goes straight back with
 * a ticket); POST /cas/login signs in and redirects to URL?ticket=ST-...; GET /cas/serviceValidate?
 * ticket=ST-...&service=URL answers the CAS 2.0 XML success for a ticket this server issued for that
 * service, once, and a failure otherwise; GET /cas/logout signs out.
 */
package pl.dormezo.stubs.cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CasServer {

    static final String CONTEXT = "/cas";
    private static final String SESSION_COOKIE = "CASTGC";
    private static final int DEFAULT_PORT = 8090;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Tickets tickets = new Tickets();
    /** Sign-in cookie value to user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new CasServer().start(new InetSocketAddress("localhost", port));
        System.out.println("CAS stand-in listening on http://localhost:" + port + CONTEXT + "/");
    }

    HttpServer start(InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext(CONTEXT + "/login", this::login);
        server.createContext(CONTEXT + "/serviceValidate", this::serviceValidate);
        server.createContext(CONTEXT + "/logout", this::logout);
        server.start();
        return server;
    }

    /**
     * Unlike a CAS server, this ignores the renew and gateway parameters. A browser that is
     * already signed in always gets a ticket at once, and one that is not always gets the form.
     */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        String service = params.get("service");
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            String user = params.getOrDefault("username", "").trim();
            if (user.isEmpty()) {
                sendHtml(exchange, 200, loginForm(service, "Enter a user name."));
                return;
            }
            // The sign-in session never expires here, unlike a CAS ticket-granting ticket. It
            // lasts until logout or until the server stops.
            String session = "TGT-" + randomHex(16);
            sessions.put(session, user);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=" + CONTEXT + "; HttpOnly");
            signedIn(exchange, user, service);
            return;
        }
        String user = sessionUser(exchange);
        if (user != null) {
            signedIn(exchange, user, service);
        } else {
            sendHtml(exchange, 200, loginForm(service, null));
        }
    }

    private void signedIn(HttpExchange exchange, String user, String service) throws IOException {
        if (service == null || service.isEmpty()) {
            sendHtml(exchange, 200, page("Signed in", "<p>Signed in as " + escape(user) + ".</p>"));
            return;
        }
        String ticket = tickets.issue(user, service);
        String target = service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Location", target);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * Unlike a CAS server, this ignores the pgtUrl and renew parameters, so no proxy-granting
     * ticket is ever issued.
     */
    private void serviceValidate(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        Validation validation = tickets.validate(params.get("ticket"), params.get("service"));
        String body = validation.isSuccess()
                ? "    <cas:authenticationSuccess>\n        <cas:user>" + escape(validation.user()) + "</cas:user>\n    </cas:authenticationSuccess>\n"
                : "    <cas:authenticationFailure code=\"" + validation.code() + "\">" + escape(validation.message()) + "</cas:authenticationFailure>\n";
        send(exchange, 200, "text/xml; charset=UTF-8",
                "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n" + body + "</cas:serviceResponse>\n");
    }

    /**
     * Unlike a CAS server, this ignores any service parameter for a redirect. It sends no
     * single-logout requests to the services that were signed in.
     */
    private void logout(HttpExchange exchange) throws IOException {
        String session = cookie(exchange, SESSION_COOKIE);
        if (session != null) {
            sessions.remove(session);
        }
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=" + CONTEXT + "; Max-Age=0");
        sendHtml(exchange, 200, page("Signed out", "<p>You are signed out.</p><p><a href=\"" + CONTEXT + "/login\">Sign in</a></p>"));
    }

    private String sessionUser(HttpExchange exchange) {
        String session = cookie(exchange, SESSION_COOKIE);
        return session == null ? null : sessions.get(session);
    }

    private static String randomHex(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String loginForm(String service, String error) {
        return page("Sign in", (error == null ? "" : "<p style=\"color:#b00\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"" + CONTEXT + "/login\">"
                + "<label>User name <input name=\"username\" autofocus></label> "
                + (service == null ? "" : "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">")
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>"
                + "<body style=\"font-family:sans-serif;margin:3em\"><h2>" + title + " (CAS stand-in)</h2>" + body + "</body></html>";
    }

    /** Query parameters, and for a POST also the form fields of the body. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addPairs(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            addPairs(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addPairs(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=UTF-8", html);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Outcome of a ticket validation: the user, or a CAS failure code and message. */
    record Validation(String user, String code, String message) {
        boolean isSuccess() {
            return user != null;
        }
    }

    /** Service tickets: each is issued for one user and one service and validates once. */
    static final class Tickets {
        private record Issued(String user, String service) {
        }

        private final Map<String, Issued> issued = new ConcurrentHashMap<>();
        private final AtomicLong counter = new AtomicLong();

        /**
         * A service ticket issued here never expires and stays valid until it is validated once. A
         * CAS server lets service tickets expire after a short time.
         */
        String issue(String user, String service) {
            String ticket = "ST-" + counter.incrementAndGet() + "-" + randomHex(12);
            issued.put(ticket, new Issued(user, service));
            return ticket;
        }

        Validation validate(String ticket, String service) {
            if (ticket == null || ticket.isEmpty() || service == null || service.isEmpty()) {
                return new Validation(null, "INVALID_REQUEST", "Both ticket and service are required.");
            }
            Issued issue = issued.remove(ticket);
            if (issue == null) {
                return new Validation(null, "INVALID_TICKET", "Ticket " + ticket + " not recognized.");
            }
            if (!issue.service().equals(service)) {
                return new Validation(null, "INVALID_SERVICE", "Ticket " + ticket + " was issued for another service.");
            }
            return new Validation(issue.user(), null, null);
        }
    }
}
