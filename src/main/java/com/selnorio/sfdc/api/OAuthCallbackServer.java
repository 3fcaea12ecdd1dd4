package com.selnorio.sfdc.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Lightweight embedded HTTP server that listens on a fixed local port
 * to capture the OAuth 2.0 Authorization Code sent by Salesforce after
 * the user grants access in their browser.
 *
 * <p>Uses a <em>fixed</em> port (set at construction time) so that the
 * Callback URL can be decided in advance — you add it once to your
 * Salesforce Connected App and reuse it for every connection.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * OAuthCallbackServer server = new OAuthCallbackServer(8080);
 * server.start(); // listens on http://localhost:8080/callback
 * // ... open browser ...
 * String code = server.codeFuture.get();
 * }</pre>
 *
 * The server is shut down automatically after the first request is received.
 */
public class OAuthCallbackServer {

    private static final Logger LOGGER = Logger.getLogger(OAuthCallbackServer.class.getName());

    /** Completed with the authorization code, or exceptionally on error. */
    public final CompletableFuture<String> codeFuture = new CompletableFuture<>();

    private final int          port;
    private       HttpServer   server;

    /**
     * Creates a new callback server that will bind to the given fixed port.
     *
     * @param port local TCP port (e.g. 8080).
     */
    public OAuthCallbackServer(int port) {
        this.port = port;
    }

    /**
     * Binds to localhost on the fixed port and starts accepting requests
     * on {@code http://localhost:<port>/callback}.
     *
     * @throws IOException if the port is already in use.
     */
    public void start() throws IOException {
        server = HttpServer.create(
                new InetSocketAddress("localhost", port), 0
        );
        server.createContext("/callback", this::handleCallback);
        server.setExecutor(null);   // default executor is sufficient
        server.start();
        LOGGER.info("OAuth callback server listening on http://localhost:" + port + "/callback");
    }

    /** Stops the embedded server and releases the port. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ── Request handler ───────────────────────────────────────────────────────

    private void handleCallback(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();

        String code             = getQueryParam(query, "code");
        String error            = getQueryParam(query, "error");
        String errorDescription = getQueryParam(query, "error_description");

        String html;
        if (code != null && !code.isEmpty()) {
            html = buildPage("Authorization Successful", "#1e8e3e",
                    "&#10003; Authorization Successful",
                    "You have successfully authorized SFDC File Exporter.<br>"
                            + "You can close this tab and return to the application.");
            codeFuture.complete(code);

        } else {
            String errorDetail = errorDescription != null
                    ? errorDescription
                    : (error != null ? error : "Unknown error");

            boolean isMismatch = "redirect_uri_mismatch".equals(error);
            String body = isMismatch
                    ? "The Callback URL in your Salesforce Connected App does not match."
                    + "<br><br>In Salesforce, go to: <b>Setup → App Manager → [your app] → Edit</b>"
                    + "<br>Under <b>OAuth Settings</b>, add this exact Callback URL:"
                    + "<br><br><code style='background:#f1f3f4;padding:4px 10px;border-radius:4px;"
                    + "font-size:14px;color:#1a73e8'>http://localhost:" + port + "/callback</code>"
                    + "<br><br>Save the Connected App and try again."
                    : "<b>Reason:</b> " + escapeHtml(errorDetail) + "<br><br>Please close this tab and try again.";

            html = buildPage("Authorization Failed", "#d93025",
                    "&#10007; Authorization Failed", body);
            codeFuture.completeExceptionally(new IOException(
                    isMismatch
                            ? "redirect_uri_mismatch — add 'http://localhost:" + port
                            + "/callback' as the Callback URL in your Salesforce Connected App."
                            : "Salesforce authorization denied: " + errorDetail));
        }

        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }

        // Shut down the server after a brief delay (let the response finish)
        new Thread(() -> {
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            stop();
        }, "oauth-server-stopper").start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String getQueryParam(String query, String key) {
        if (query == null || query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Escapes text taken from the request before it is placed into the HTML page. */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String buildPage(String title, String accentColor,
                                    String headline, String body) {
        return "<!DOCTYPE html>"
                + "<html lang='en'><head>"
                + "<meta charset='utf-8'>"
                + "<title>" + title + "</title>"
                + "<style>"
                + "body{margin:0;font-family:'Segoe UI',Arial,sans-serif;"
                + "background:#f0f4f8;display:flex;align-items:center;"
                + "justify-content:center;min-height:100vh;}"
                + ".card{background:#fff;border-radius:12px;padding:48px 52px;"
                + "max-width:480px;box-shadow:0 4px 24px rgba(0,0,0,.10);"
                + "text-align:center;}"
                + "h1{color:" + accentColor + ";font-size:22px;margin:0 0 14px;}"
                + "p{color:#5f6368;line-height:1.65;font-size:15px;}"
                + "</style></head><body>"
                + "<div class='card'>"
                + "<h1>" + headline + "</h1>"
                + "<p>" + body + "</p>"
                + "</div></body></html>";
    }
}
