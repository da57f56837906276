/*
 * Integration tests that start one embedded Tomcat for the whole class, with a servlet that
 * answers with any status, body and options given in the query. Each test sends a raw GET over a
 * socket and compares the status line, a non-ASCII header and the end of the body. 403 and 409
 * bodies carrying a quarantine message in errors[].message must get that message as the reason
 * phrase. Every other response must keep Tomcat's bare "HTTP/1.1 nnn " line.
 */
package com.telralix.safevalve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the valve in embedded Tomcat, joined the way server.xml joins it, and reads the raw
 * responses off the socket.
 */
class SafeValveTest {

    private static final String QUARANTINED = "{\"errors\":[{\"message\":\"Requested item is quarantined: virus found\"}]}";

    private static Tomcat tomcat;

    @BeforeAll
    static void start(@TempDir Path baseDir) throws LifecycleException {
        tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.toString());
        // Port 0 lets the system pick a free port, which get() reads back from the connector.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "app", new AppServlet());
        context.addServletMappingDecoded("/app", "app");
        // The listener is added before start so it receives the service's lifecycle events as
        // Tomcat starts.
        tomcat.getService().addLifecycleListener(new SafeListener());
        tomcat.start();
    }

    @AfterAll
    static void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void quarantinedForbiddenGetsTheMessageAsReasonPhrase() throws IOException {
        assertResponse(app(403, QUARANTINED, ""), "HTTP/1.1 403 Requested item is quarantined: virus found", QUARANTINED);
        // longHeader adds a 2000-byte header, so the rewrite must also hold for a larger header
        // block.
        assertResponse(app(403, QUARANTINED, "&longHeader=true"), "HTTP/1.1 403 Requested item is quarantined: virus found", QUARANTINED);
    }

    @Test
    void quarantinedConflictSentChunkedGetsTheMessageAsReasonPhrase() throws IOException {
        String body = "{\"errors\":[{\"message\":\"Requested item is quarantined: in use\"}]}";
        String response = get(app(409, body, "&chunked=true"));
        assertTrue(response.startsWith("HTTP/1.1 409 Requested item is quarantined: in use\r\n"), response);
        // The body is 64 characters, so the single chunk is announced as hex "40", followed by the
        // zero-length chunk that ends the stream.
        assertTrue(response.endsWith("\r\n\r\n" + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n"), response);
    }

    @Test
    void otherResponsesAreLeftAsTomcatSendsThem() throws IOException {
        String forbidden = "{\"errors\":[{\"message\":\"Access denied\"}]}";
        // A 403 whose message says nothing of quarantine keeps the status line with its trailing
        // space and no reason phrase.
        assertResponse(app(403, forbidden, ""), "HTTP/1.1 403 ", forbidden);
        assertResponse(app(200, QUARANTINED, "&longHeader=true"), "HTTP/1.1 200 ", QUARANTINED);
        // An unmapped path gets Tomcat's own HTML error page, which must also pass unchanged.
        assertTrue(get("/nope").matches("(?s)HTTP/1\\.1 404 \r\n.*<h1>HTTP Status 404.*"));
    }

    @Test
    void quarantinedResponsesWithoutAMessageKeepTheStatusLineWithoutReasonPhrase() throws IOException {
        // Here the quarantine text sits outside errors[].message, so no reason phrase is expected.
        String noErrors = "{\"message\":\"Requested item is quarantined\"}";
        String noMessage = "{\"errors\":[{\"detail\":\"Requested item is quarantined\"}]}";
        assertResponse(app(403, noErrors, ""), "HTTP/1.1 403 ", noErrors);
        assertResponse(app(403, noMessage, ""), "HTTP/1.1 403 ", noMessage);
    }

    private static void assertResponse(String target, String statusLine, String body) throws IOException {
        String response = get(target);
        assertEquals(statusLine, response.substring(0, response.indexOf("\r\n")), response);
        // The header block, including the byte for é, must arrive intact whether or not the status
        // line was rewritten.
        assertTrue(response.contains("\r\nX-Name: caf\u00e9\r\n"), response);
        assertTrue(response.endsWith("\r\n\r\n" + body), response);
    }

    private static String app(int status, String body, String options) {
        return "/app?status=" + status + "&body=" + URLEncoder.encode(body, StandardCharsets.UTF_8) + options;
    }

    private static String get(String target) throws IOException {
        try (Socket socket = new Socket("localhost", tomcat.getConnector().getLocalPort())) {
            // The timeout makes a stalled response fail the test instead of hanging it.
            socket.setSoTimeout(10_000);
            // Connection: close makes the server close the socket after one response, which is
            // what lets readAllBytes return.
            socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Answers like the web application behind the valve, with the status and body it is asked for. */
    static class AppServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setStatus(Integer.parseInt(request.getParameter("status")));
            response.setContentType("application/json");
            // Tomcat sends header values as ISO-8859-1 bytes
            response.setHeader("X-Name", "caf\u00e9");
            if (request.getParameter("longHeader") != null) {
                response.setHeader("X-Long", "a".repeat(2000));
            }
            response.getWriter().write(request.getParameter("body"));
            if (request.getParameter("chunked") != null) {
                // Flushing after the write commits the response before the body length is known,
                // which makes Tomcat send it chunked.
                response.flushBuffer();
            }
        }
    }
}
