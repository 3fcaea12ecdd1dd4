package com.selnorio.sfdc.api;

import com.selnorio.sfdc.model.ConnectionInfo;
import com.selnorio.sfdc.util.CryptoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all communication with Salesforce: OAuth URL building / token
 * exchange, REST API calls for SOQL / sObject queries, and file download.
 *
 * <p>Uses the JDK's built-in {@link HttpClient} — no third-party HTTP
 * dependencies required.</p>
 *
 * <h3>OAuth flow</h3>
 * 1. Call {@link #buildAuthorizeUrl(String)} to get the URL to open in
 *    the user's browser.<br>
 * 2. After Salesforce redirects back with a {@code code}, call
 *    {@link #exchangeCodeForToken(String, String)} to obtain the
 *    access token and update {@link ConnectionInfo}.<br>
 *
 */
public class SalesforceClient {

    private static final Logger LOGGER = Logger.getLogger(SalesforceClient.class.getName());

    public final ConnectionInfo settings;
    private final HttpClient  httpClient;

    public SalesforceClient(ConnectionInfo settings) {
        this.settings   = settings;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(30000L))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    // ── Authorization URL ─────────────────────────────────────────────────────

    /**
     * Builds the Authorization URL — plain OAuth 2.0, no PKCE.
     * @param redirectUri must match a Callback URL configured in the Connected App.
     */
    public String buildAuthorizeUrl(String redirectUri) {
        String instanceUrl = settings.instanceUrl;
        if (instanceUrl == null || instanceUrl.isBlank()) return "";
        if (instanceUrl.endsWith("/")) instanceUrl = instanceUrl.substring(0, instanceUrl.length() - 1);

        StringBuilder sb = new StringBuilder(instanceUrl + "/services/oauth2/authorize");
        sb.append("?response_type=code");
        sb.append("&client_id=") .append(URLEncoder.encode(settings.consumerKey, StandardCharsets.UTF_8));
        sb.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
        return sb.toString();
    }

    // ── OAuth token exchange ──────────────────────────────────────────────────

    /**
     * Exchanges the authorization code for an access token (plain OAuth 2.0, no PKCE).
     * Updates {@link #settings} in-place.
     */
    public void exchangeCodeForToken(String code, String redirectUri)
            throws IOException, InterruptedException {

        String base = settings.instanceUrl;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        Map<String, String> body = new LinkedHashMap<>();
        body.put("grant_type",    "authorization_code");
        body.put("code",          code);
        body.put("client_id",     settings.consumerKey);
        body.put("client_secret", getConsumerSecret());
        body.put("redirect_uri",  redirectUri);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base + "/services/oauth2/token"))
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(body)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofMillis(30000L))
                .build();

        final HttpResponse<String> resp;
        try {
            resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException | UnknownHostException e) {
            throw new IOException("Cannot reach Salesforce at: " + base
                    + "\nCheck the Instance URL and your internet connection.", e);
        }
        JSONObject json = new JSONObject(resp.body());

        if (resp.statusCode() != 200) {
            String errCode = json.optString("error", "unknown_error");
            String errDesc = json.optString("error_description", "No description provided");
            throw new IOException(
                    "Salesforce error [HTTP " + resp.statusCode() + "]\n" +
                            "error: "             + errCode + "\n" +
                            "error_description: " + errDesc);
        }

        settings.accessToken = json.getString("access_token");
        if (json.has("instance_url"))  settings.instanceUrl = json.getString("instance_url");
        if (json.has("refresh_token")) json.getString("refresh_token");

        fetchUserAndOrgInfo();
    }

    /**
     * Authenticates using the OAuth 2.0 Client Credentials flow.
     * Does NOT require a redirect URI — calls the Salesforce token endpoint
     * directly with the Consumer Key and Secret.
     *
     * <p>The Connected App must have "Enable Client Credentials Flow" checked
     * and a Run As user configured in its settings.</p>
     */
    public void authenticateClientCredentials() throws IOException, InterruptedException {
        String base = settings.instanceUrl;
        if (base == null || base.isBlank()) {
            throw new IOException("Instance URL is required for Client Credentials flow");
        }
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        String consumerSecret = getConsumerSecret();
        if (consumerSecret.isEmpty()) {
            throw new IOException("Consumer Secret is required for Client Credentials flow");
        }

        Map<String, String> body = new LinkedHashMap<>();
        body.put("grant_type",    "client_credentials");
        body.put("client_id",     settings.consumerKey);
        body.put("client_secret", consumerSecret);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base + "/services/oauth2/token"))
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(body)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofMillis(30000L))
                .build();

        final HttpResponse<String> resp;
        try {
            resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException | UnknownHostException e) {
            throw new IOException("Cannot reach Salesforce at: " + base
                    + "\nCheck the Instance URL and your internet connection.", e);
        }
        JSONObject json = new JSONObject(resp.body());

        if (resp.statusCode() != 200) {
            String errCode = json.optString("error", "unknown_error");
            String errDesc = json.optString("error_description", "No description provided");
            throw new IOException(
                    "Salesforce error [HTTP " + resp.statusCode() + "]\n" +
                            "error: "             + errCode + "\n" +
                            "error_description: " + errDesc);
        }

        settings.accessToken = json.getString("access_token");
        if (json.has("instance_url")) settings.instanceUrl = json.getString("instance_url");

        fetchUserAndOrgInfo();
    }

    /**
     * Decrypts and returns the stored Consumer Secret.
     * Returns an empty string if no secret is stored.
     */
    private String getConsumerSecret() {
        try {
            if (settings.consumerSecret == null || settings.consumerSecret.isEmpty()) return "";
            return CryptoUtil.decrypt(settings.consumerSecret, "");
        } catch (Exception e) {
            return "";
        }
    }

    private void fetchUserAndOrgInfo() throws IOException, InterruptedException {
        String userInfoUrl = settings.instanceUrl + "/services/oauth2/userinfo";
        try {
            JSONObject user = getJson(userInfoUrl);
            settings.userName  = user.optString("name",  "");
            settings.userEmail = user.optString("email", "");
        } catch (Exception e) {
            LOGGER.warning("Could not fetch user info: " + e.getMessage());
        }

        try {
            JSONObject orgResult = query("SELECT Id, Name FROM Organization LIMIT 1");
            JSONArray records = orgResult.optJSONArray("records");
            if (records != null && records.length() > 0) {
                JSONObject rec = records.getJSONObject(0);
                settings.orgId   = rec.optString("Id",   "");
                settings.orgName = rec.optString("Name", "");
            }
        } catch (Exception e) {
            LOGGER.warning("Could not fetch org info: " + e.getMessage());
        }
    }

    // ── SOQL query ────────────────────────────────────────────────────────────

    /**
     * Executes a SOQL query and returns all records across all pages.
     * All returned records are stored in {@code json.records} and
     * {@code json.totalSize} is set to the actual number of records fetched.
     */
    public JSONObject query(String soql) throws IOException, InterruptedException {
        String url = settings.instanceUrl
                + "/services/data/v59.0/query?q="
                + URLEncoder.encode(soql, StandardCharsets.UTF_8);
        return queryPages(url, null);
    }

    /** Fetches all pages of a SOQL query by following {@code nextRecordsUrl}. */
    private JSONObject queryPages(String url, JSONArray accumulated)
            throws IOException, InterruptedException {
        JSONObject page = getJson(url);
        JSONArray  pageRecs = page.optJSONArray("records");

        if (accumulated == null) {
            accumulated = (pageRecs != null) ? pageRecs : new JSONArray();
        } else if (pageRecs != null) {
            for (int i = 0; i < pageRecs.length(); i++)
                accumulated.put(pageRecs.get(i));
        }

        boolean done = page.optBoolean("done", true);
        if (done) {
            // Store the full accumulated array back into the response object
            page.put("records", accumulated);
            page.put("totalSize", accumulated.length());
            return page;
        }

        String nextUrl = settings.instanceUrl + page.getString("nextRecordsUrl");
        return queryPages(nextUrl, accumulated);
    }

    // ── sObjects ──────────────────────────────────────────────────────────────

    /**
     * Returns sorted list of "Label (ApiName)" strings for queryable sObjects.
     * E.g. "Account (Account)", "Case (Case)", "Invoice__c (Invoice__c)".
     */
    public List<String> listSobjectNames() throws IOException, InterruptedException {
        String url = settings.instanceUrl + "/services/data/v59.0/sobjects";
        JSONObject json = getJson(url);
        JSONArray sobjects = json.optJSONArray("sobjects");
        List<String> names = new ArrayList<>();
        if (sobjects != null) {
            for (int i = 0; i < sobjects.length(); i++) {
                JSONObject obj = sobjects.getJSONObject(i);
                if (!obj.optBoolean("queryable", false)) continue;
                String apiName = obj.getString("name");
                String label   = obj.optString("label", apiName);
                names.add(label + " (" + apiName + ")");
            }
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    /**
     * Extracts the API name from a display string like "Account (Account)"
     * or "Invoice__c (Invoice__c)".
     * Returns the string as-is if no parentheses are found.
     */
    public static String extractApiName(String s) {
        if (s == null) return "";
        int open = s.lastIndexOf('(');
        if (open >= 0 && s.endsWith(")"))
            return s.substring(open + 1, s.length() - 1).trim();
        return s.trim();
    }

    /**
     * Returns a list of ListView entries for the given sObject.
     * Each entry is a String[] of {id, label}, sorted by label.
     * Returns an empty list if the object has no ListViews.
     */
    public List<String[]> listListViews(String sobjectName)
            throws IOException, InterruptedException {
        String url  = settings.instanceUrl
                + "/services/data/v59.0/sobjects/" + sobjectName + "/listviews";
        JSONObject json = getJson(url);
        JSONArray lvList = json.optJSONArray("listviews");
        List<String[]> result = new ArrayList<>();
        if (lvList != null) {
            for (int i = 0; i < lvList.length(); i++) {
                JSONObject lv = lvList.getJSONObject(i);
                if (!lv.optBoolean("soqlCompatible", true)) continue;
                String id    = lv.getString("id");
                String label = lv.getString("label");
                result.add(new String[]{ id, label });
            }
        }
        result.sort((lhs, rhs) -> lhs[1].compareToIgnoreCase(rhs[1]));
        return result;
    }

    /**
     * Returns the raw SOQL query string backing the given ListView, or an
     * empty string if the response has no query.
     */
    public String getListViewQuery(String sobjectName, String listViewId)
            throws IOException, InterruptedException {
        String url  = settings.instanceUrl + "/services/data/v59.0/sobjects/"
                + sobjectName + "/listviews/" + listViewId + "/describe";
        JSONObject json = getJson(url);
        return json.optString("query", "");
    }

    public JSONObject describeSobject(String apiName)
            throws IOException, InterruptedException {
        String url = settings.instanceUrl + "/services/data/v59.0/sobjects/" + apiName + "/describe";
        return getJson(url);
    }

    /**
     * Returns daily API usage as "used / total" (e.g. "4706 / 200000"),
     * or "—" if unavailable.
     */
    public String getApiUsage() {
        try {
            JSONObject limits = getJson(settings.instanceUrl + "/services/data/v59.0/limits");
            JSONObject daily  = limits.optJSONObject("DailyApiRequests");
            if (daily == null) return "—";
            int max  = daily.optInt("Max",       -1);
            int used = max - daily.optInt("Remaining", -1);
            return used + " / " + max;
        } catch (Exception e) {
            LOGGER.fine("Could not fetch API limits: " + e.getMessage());
            return "—";
        }
    }

    // ── File download ─────────────────────────────────────────────────────────

    /**
     * Streams {@code pathOrUrl} (absolute, or relative to instance URL) into {@code out}.
     * Calls {@code onProgress.accept(bytesRead)} as bytes arrive.
     * The response body is closed but {@code out} is NOT closed.
     */
    public void downloadFile(String pathOrUrl, OutputStream out,
                             ProgressListener onProgress)
            throws IOException, InterruptedException {

        String url = pathOrUrl.startsWith("http")
                ? pathOrUrl : settings.instanceUrl + pathOrUrl;

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .header("Authorization", "Bearer " + settings.accessToken)
                .timeout(Duration.ofMinutes(10))
                .build();

        HttpResponse<InputStream> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());

        if (resp.statusCode() == 401)
            throw new IOException("Salesforce token expired (401)");
        if (resp.statusCode() != 200)
            throw new IOException("HTTP " + resp.statusCode() + " downloading from Salesforce");

        try (InputStream in = resp.body()) {
            byte[] buf = new byte[5 * 1024 * 1024];
            int    n;
            long   total = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                if (onProgress != null) onProgress.accept(total);
            }
        }
    }

    /** Callback interface for download progress. */
    @FunctionalInterface
    public interface ProgressListener { void accept(long bytesRead); }

    /**
     * Searches Salesforce Users by name, email, username or Id.
     * Returns up to 10 matching active users.
     */
    public List<JSONObject> searchUsers(String term)
            throws IOException, InterruptedException {
        if (term == null || term.isBlank()) return Collections.emptyList();
        String escaped = term.replace("\\", "\\\\").replace("'", "\\'");
        boolean lookLikeId = term != null && (term.length() == 15 || term.length() == 18)
                && term.matches("[a-zA-Z0-9]+");
        String soql = "SELECT Id, Name, Username, Email FROM User"
                + " WHERE IsActive = true"
                + " AND (Name LIKE '%" + escaped + "%'"
                + " OR Email LIKE '%" + escaped + "%'"
                + " OR Username LIKE '%" + escaped + "%'"
                + (lookLikeId ? " OR Id = '" + escaped + "'" : "") + ")"
                + " ORDER BY Name LIMIT 10";
        JSONObject json = query(soql);
        JSONArray records = json.optJSONArray("records");
        List<JSONObject> result = new ArrayList<>();
        if (records != null)
            for (int i = 0; i < records.length(); i++)
                result.add(records.getJSONObject(i));
        return result;
    }

    /**
     * Sends a plain email via the Salesforce {@code emailSimple} standard action.
     * The email is sent from the authenticated user's Salesforce email address.
     *
     * <p>Requires the API endpoint:<br>
     * {@code POST /services/data/vXX.0/actions/standard/emailSimple}</p>
     */
    public void sendEmail(String to, String cc, String subject, String body)
            throws IOException, InterruptedException {

        String url = settings.instanceUrl + "/services/data/v59.0/actions/standard/emailSimple";

        // Build the input object for the action
        JSONObject input = new JSONObject();
        input.put("emailAddresses", to.trim());
        input.put("emailSubject",   subject);
        input.put("emailBody",      body);
        // senderType = CurrentUser → sends as the OAuth token owner
        input.put("senderType",     "CurrentUser");
        if (cc != null && !cc.isBlank()) {
            input.put("emailCcAddresses", cc.trim());
        }

        // Wrap in the standard SF action envelope
        JSONObject envelope = new JSONObject();
        envelope.put("inputs", new JSONArray().put(input));

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(envelope.toString()))
                .header("Authorization", "Bearer " + settings.accessToken)
                .header("Content-Type",  "application/json")
                .header("Accept",        "application/json")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());

        if (resp.statusCode() == 401)
            throw new IOException("Salesforce token expired — please reconnect");
        if (resp.statusCode() < 200 || resp.statusCode() >= 300)
            throw new IOException("SF API error " + resp.statusCode()
                    + ": " + resp.body());

        // Parse and check isSuccess in the result array
        try {
            JSONArray results = new JSONArray(resp.body());
            if (results.length() > 0) {
                JSONObject result = results.getJSONObject(0);
                if (!result.optBoolean("isSuccess", true)) {
                    JSONArray errors = result.optJSONArray("errors");
                    String msg = (errors != null && errors.length() > 0)
                            ? errors.getJSONObject(0).optString("message", "Unknown error")
                            : "Email action returned isSuccess=false";
                    throw new IOException("emailSimple failed: " + msg);
                }
            }
        } catch (JSONException ignored) {
            // Non-standard response — assume success
        }
    }

    private JSONObject getJson(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .header("Authorization", "Bearer " + settings.accessToken)
                .header("Accept", "application/json")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() == 401)
            throw new IOException("Salesforce token expired — please reconnect");
        if (resp.statusCode() < 200 || resp.statusCode() >= 300)
            throw new IOException("SF API error " + resp.statusCode() + ": " + resp.body());
        return new JSONObject(resp.body());
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private static String formEncode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> {
            if (!sb.isEmpty()) sb.append('&');
            sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(v, StandardCharsets.UTF_8));
        });
        return sb.toString();
    }

}
