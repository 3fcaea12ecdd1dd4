/*
 * STAND-IN, not part of the product: the licensing server, which can't be had here. It checks
 * that each request carries the fields the exporter sends and then always refuses: it never
 * issues a registration or an activation.
 *
 * Start: java -cp target/sfdc-file-exporter.jar stubs.licensing.LicensingStub 18081
 * and point the program at it with -Dsfdc.licensing.url=http://localhost:18081
 */
package stubs.licensing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LicensingStub {

    /** The fields each endpoint's caller always sends. */
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "/subscription/register.php", List.of("machine_fingerprint", "machine_label", "product_name"),
            "/subscription/activate.php", List.of("subscription_id", "machine_fingerprint", "machine_label", "product_name"),
            "/license/validate.php", List.of("activation_id", "machine_fingerprint"),
            "/license/deactivate.php", List.of("activation_id", "machine_fingerprint"));

    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port (0 = any free port). */
    public LicensingStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        LicensingStub stub = new LicensingStub(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        stub.start();
        System.out.println("Licensing stand-in on " + stub.url() + " (refuses every request)");
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public String url() { return "http://localhost:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            List<String> required = REQUIRED.get(ex.getRequestURI().getPath());
            if (required == null || !ex.getRequestMethod().equals("POST")) {
                send(ex, 404, "Not found");
                return;
            }
            JSONObject req;
            try {
                req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 400, "Request body must be JSON");
                return;
            }
            for (String field : required) {
                if (req.optString(field).isBlank()) {
                    send(ex, 400, "Missing required field: " + field);
                    return;
                }
            }
            send(ex, 403, "Subscription is not active");
        }
    }

    private static void send(HttpExchange ex, int status, String message) throws IOException {
        byte[] body = new JSONObject().put("success", false).put("message", message).toString()
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
