/*
 * Runs a one-shot local HTTP server that waits for the browser redirect on /callback, reads the
 * code, error and error_description query values, answers with a small HTML page and settles a
 * shared future with the code or an IOException. Callers call start() and then wait on
 * getCodeFuture(). After each response the handler starts a thread that stops the server one
 * second later. stop() clears the server field, so calling it again does nothing.
 */
package com.selnorio.sfdc.sf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Lightweight embedded HTTP server that captures the OAuth authorization code
 * from the Salesforce redirect after the user logs in.
 */
public class OAuthCallbackServer {
    private static final Logger LOG = Logger.getLogger(OAuthCallbackServer.class.getName());

    private final int port;
    private HttpServer server;
    /**
     * Settled by the first callback. A CompletableFuture ignores any later complete or
     * completeExceptionally calls, so a second request cannot change the result.
     */
    private final CompletableFuture<String> codeFuture = new CompletableFuture<>();

    public OAuthCallbackServer(int port) {
        this.port = port;
    }

    /** Starts listening for the OAuth callback. */
    public void start() throws IOException {
        // Binding to "localhost" keeps the listener on the loopback interface. A backlog of 0 lets
        // the system pick its default.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/callback", exchange -> {
            // The raw query, so each value is decoded once, in parseParam.
            String query = exchange.getRequestURI().getRawQuery();
            String code = parseParam(query, "code");
            String error = parseParam(query, "error");
            String errorDescription = parseParam(query, "error_description");

            String html;
            // A non-empty code wins even if an error value is also present. An empty code such as
            // "?code=" falls through to the failure branch.
            if (code != null && !code.isEmpty()) {
                html = buildPage("Authorization Successful", "#1e8e3e",
                        "&#10003; Authorization Successful",
                        "You have successfully authorized SFDC File Exporter.<br>"
                        + "You can close this tab and return to the application.");
                codeFuture.complete(code);
            } else {
                // Prefers error_description, then error, then a fixed text. For example,
                // "?error=access_denied" yields the message "Salesforce authorization denied:
                // access_denied".
                String reason = errorDescription != null
                        ? errorDescription
                        : (error != null ? error : "Unknown error");

                boolean isRedirectMismatch = "redirect_uri_mismatch".equals(error);
                // The mismatch text embeds only the int port. The other branch escapes the reason
                // because it comes straight from the request URL.
                String body = isRedirectMismatch
                    ? "The Callback URL in your Salesforce Connected App does not match.<br><br>"
                      + "In Salesforce, go to: <b>Setup \u2192 App Manager \u2192 [your app] \u2192 Edit</b><br>"
                      + "Under <b>OAuth Settings</b>, add this exact Callback URL:<br><br>"
                      + "<code style='background:#f1f3f4;padding:4px 10px;border-radius:4px;font-size:14px;"
                      + "color:#1a73e8'>http://localhost:" + port + "/callback</code><br><br>"
                      + "Save the Connected App and try again."
                    : "<b>Reason:</b> " + escapeHtml(reason) + "<br><br>"
                      + "Please close this tab and try again.";
                // Plain text for the future's exception, not HTML, so the reason is left unescaped
                // here.
                String errMsg = isRedirectMismatch
                    ? "redirect_uri_mismatch — add 'http://localhost:" + port + "/callback' as the "
                      + "Callback URL in your Salesforce Connected App."
                    : "Salesforce authorization denied: " + reason;
                html = buildPage("Authorization Failed", "#d93025",
                        "&#10007; Authorization Failed", body);
                codeFuture.completeExceptionally(new IOException(errMsg));
            }

            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Uses the byte count, not the character count, because the UTF-8 arrow character in
            // the mismatch page takes three bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }

            // Stop server asynchronously so response is fully sent first
            new Thread(() -> {
                // The one-second pause is the only thing that lets the response finish before
                // stop(0) runs.
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                stop();
            }, "oauth-server-stopper").start();
        });
        // A null executor makes HttpServer use its default, which handles exchanges on the thread
        // created by start().
        server.setExecutor(null);
        server.start();
        LOG.info("OAuth callback server listening on http://localhost:" + port + "/callback");
    }

    /** Returns a future that completes with the authorization code or fails with an exception. */
    public CompletableFuture<String> getCodeFuture() {
        return codeFuture;
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for open exchanges.
            server.stop(0);
            server = null;
        }
    }

    // ---- helpers -------------------------------------------------

    private static String parseParam(String query, String name) {
        // Returns the first matching pair and skips pairs without '='. For example,
        // "code=a%2Bb&state=x" gives "a+b" for "code". URLDecoder also turns '+' into a space.
        if (query == null || query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Escapes text taken from the request before it is placed into the HTML page. */
    private static String escapeHtml(String text) {
        // Replaces the five characters that could open tags or attributes. The text must be
        // non-null, and the only caller passes the non-null reason.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String buildPage(String title, String color, String heading, String message) {
        // All four arguments are inserted as they are, so callers pass fixed text or text already
        // escaped.
        return "<!DOCTYPE html><html lang='en'><head><meta charset='utf-8'>"
            + "<title>" + title + "</title><style>"
            + "body{margin:0;font-family:'Segoe UI',Arial,sans-serif;background:#f0f4f8;"
            + "display:flex;align-items:center;justify-content:center;min-height:100vh;}"
            + ".card{background:#fff;border-radius:12px;padding:48px 52px;max-width:480px;"
            + "box-shadow:0 4px 24px rgba(0,0,0,.10);text-align:center;}"
            + "h1{color:" + color + ";font-size:22px;margin:0 0 14px;}"
            + "p{color:#5f6368;line-height:1.65;font-size:15px;}"
            + "</style></head><body><div class='card'>"
            + "<h1>" + heading + "</h1>"
            + "<p>" + message + "</p>"
            + "</div></body></html>";
    }
}
