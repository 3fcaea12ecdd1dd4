/*
 * Sends licensing requests as JSON POSTs to a base URL and returns the parsed JSON reply. Each
 * public method builds a request object with its own fields and hands it to post. post sends it
 * synchronously, parses the body and turns any status of 400 or above into a RuntimeException
 * carrying the server's message. All calls on an instance share one HttpClient with a 15-second
 * connect timeout that follows redirects.
 */
package com.selnorio.sfdc.api;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * HTTP client for the licensing server.
 *
 * Uses java.net.http.HttpClient with JSON request and response bodies.
 * All methods are synchronous; call them from a background thread in the UI.
 */
public class SelnorioApiClient {

    private static final Logger LOG = Logger.getLogger(SelnorioApiClient.class.getName());

    private final HttpClient httpClient;
    private final String baseUrl;

    public SelnorioApiClient() {
        // Every endpoint path is appended to this base, for example "/license/validate.php". The
        // sfdc.licensing.url system property points it at another licensing server.
        this.baseUrl = System.getProperty("sfdc.licensing.url", "https://licensing.example/services/V3/api");
        // The 15-second limit covers only opening a connection; each request also gets its own
        // 20-second timeout in post. NORMAL follows redirects except from HTTPS to HTTP.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    // ── Public API methods ────────────────────────────────────────────────────

    /**
     * Registers a new installation; optional contact fields are sent only when non-blank.
     *
     * POST /subscription/register.php
     */
    public JSONObject registerNewInstallation(String machineFingerprint, String machineLabel,
                                              String companyName, String email,
                                              String contact, String website) throws Exception {
        // The product name is fixed; org.json drops a key whose value is null, so a null
        // fingerprint or label is simply left out of the body.
        JSONObject req = new JSONObject();
        req.put("machine_fingerprint", machineFingerprint);
        req.put("machine_label",       machineLabel);
        req.put("product_name",        "SFDC File Exporter (Bulk Download Salesforce Files)");
        if (companyName != null && !companyName.isBlank()) req.put("company_name", companyName);
        if (email != null && !email.isBlank())             req.put("email",        email);
        if (contact != null && !contact.isBlank())         req.put("contact",      contact);
        if (website != null && !website.isBlank())         req.put("website",      website);

        return post("/subscription/register.php", req);
    }

    /**
     * Activates a subscription for this machine.
     *
     * POST /subscription/activate.php
     */
    public JSONObject activateSubscription(String subscriptionId, String machineFingerprint,
                                           String machineLabel) throws Exception {
        JSONObject req = new JSONObject();
        req.put("subscription_id",     subscriptionId);
        req.put("machine_fingerprint", machineFingerprint);
        req.put("machine_label",       machineLabel);
        req.put("product_name",        "SFDC File Exporter (Bulk Download Salesforce Files)");

        return post("/subscription/activate.php", req);
    }

    /**
     * Validates an existing license.
     *
     * POST /license/validate.php
     */
    public JSONObject validateLicense(String activationId, String machineFingerprint) throws Exception {
        // Validation and deactivation send the same two fields and differ only in the endpoint
        // path.
        JSONObject req = new JSONObject();
        req.put("activation_id",       activationId);
        req.put("machine_fingerprint", machineFingerprint);

        return post("/license/validate.php", req);
    }

    /**
     * Deactivates a license on this machine.
     *
     * POST /license/deactivate.php
     */
    public JSONObject deactivateLicense(String activationId, String machineFingerprint) throws Exception {
        JSONObject req = new JSONObject();
        req.put("activation_id",       activationId);
        req.put("machine_fingerprint", machineFingerprint);

        return post("/license/deactivate.php", req);
    }

    // ── Internal HTTP post ────────────────────────────────────────────────────

    private JSONObject post(String path, JSONObject body) throws Exception {
        // The URI is plain concatenation, so each path must start with a slash and the base must
        // not end with one, or the result has a missing or doubled slash.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("User-Agent", "SFDC File Exporter (Bulk Download Salesforce Files)/1.0.0")
            .timeout(Duration.ofSeconds(20))
            .build();

        // send blocks the calling thread until the whole body is read or the 20-second request
        // timeout passes; connection failures and timeouts surface to the caller through throws
        // Exception.
        HttpResponse<String> response = httpClient.send(request,
            HttpResponse.BodyHandlers.ofString());

        JSONObject result;
        // The body is parsed before the status is checked, so an error reply that is not JSON is
        // reported as invalid JSON with its raw body rather than by its status code.
        try {
            result = new JSONObject(response.body());
        } catch (Exception e) {
            throw new RuntimeException("Invalid JSON from API: " + response.body());
        }

        // A status of 400 or above throws even when the body parsed: a 403 reply of
        // {"message":"Expired"} throws "Expired", and one without a message key throws "API error
        // 403". Lower statuses return the parsed object unchanged, so callers read its fields to
        // learn the outcome.
        if (response.statusCode() >= 400) {
            String msg = result.optString("message", "API error " + response.statusCode());
            throw new RuntimeException(msg);
        }

        return result;
    }
}
