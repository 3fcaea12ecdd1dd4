package com.selnorio.sfdc.sf;

import com.selnorio.sfdc.model.SalesforceConnection;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Salesforce REST API client — handles auth, SOQL queries, and sObject describes. */
public class SalesforceClient {

    private static final Logger LOG = Logger.getLogger(SalesforceClient.class.getName());

    private final SalesforceConnection connection;
    private final HttpClient httpClient;

    /** @param connection Salesforce connection configuration and tokens (mutated during auth) */
    public SalesforceClient(SalesforceConnection connection) {
        // The connection is held by reference; the auth methods write tokens, instance URL and org
        // details into it.
        this.connection = connection;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP. The 30-second connect
        // timeout applies to every request, and each request also sets its own overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(30000L))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Generates a PKCE code_verifier: 32 cryptographically random bytes,
     * base64url-encoded without padding.
     */
    public static String generateCodeVerifier() {
        // 32 bytes encode to 43 base64url characters without padding, within the 43 to 128
        // characters PKCE allows.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Derives the PKCE code_challenge from a code_verifier: BASE64URL(SHA-256(verifier)).
     * Uses the S256 method.
     */
    public static String computeCodeChallenge(String codeVerifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The verifier is base64url text, so US-ASCII encoding loses nothing. The 32-byte
            // digest also encodes to 43 characters.
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new RuntimeException("SHA-256 unavailable", e);
        }
    }

    /** Builds the OAuth authorization URL for the authorization code flow (no PKCE). */
    public String buildAuthorizationUrl(String redirectUri) {
        return buildAuthorizationUrl(redirectUri, null);
    }

    /**
     * Builds the OAuth authorization URL for the authorization code flow.
     * When {@code codeChallenge} is non-null and non-blank, PKCE parameters
     * ({@code code_challenge} + {@code code_challenge_method=S256}) are appended.
     */
    public String buildAuthorizationUrl(String redirectUri, String codeChallenge) {
        String baseUrl = connection.getInstanceUrl();
        // Without an instance URL the method returns an empty string rather than throwing.
        if (baseUrl == null || baseUrl.isBlank()) return "";
        // One trailing slash is removed so the path does not start with "//".
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        StringBuilder url = new StringBuilder(baseUrl + "/services/oauth2/authorize");
        url.append("?response_type=code");
        url.append("&client_id=").append(URLEncoder.encode(connection.getClientId(), StandardCharsets.UTF_8));
        url.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
        // Encodes to "api+refresh_token".
        url.append("&scope=").append(URLEncoder.encode("api refresh_token", StandardCharsets.UTF_8));
        // A blank challenge is treated like null, so the URL has no PKCE parameters.
        if (codeChallenge != null && !codeChallenge.isBlank()) {
            url.append("&code_challenge=").append(URLEncoder.encode(codeChallenge, StandardCharsets.UTF_8));
            url.append("&code_challenge_method=S256");
        }
        return url.toString();
    }

    /** Exchanges an authorization code for an access token (no PKCE). */
    public void exchangeCodeForToken(String code, String redirectUri) throws IOException, InterruptedException {
        exchangeCodeForToken(code, redirectUri, null);
    }

    /**
     * Exchanges an authorization code for an access token.
     * When {@code codeVerifier} is non-null and non-blank, it is included in the
     * token request so Salesforce can verify the PKCE challenge.
     */
    public void exchangeCodeForToken(String code, String redirectUri, String codeVerifier) throws IOException, InterruptedException {
        String baseUrl = connection.getInstanceUrl();
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        // LinkedHashMap keeps the form fields in insertion order in the body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("client_id", connection.getClientId());
        params.put("redirect_uri", redirectUri);
        String clientSecret = safeClientSecret();
        // client_secret is sent only when one is configured.
        if (!clientSecret.isEmpty()) params.put("client_secret", clientSecret);
        if (codeVerifier != null && !codeVerifier.isBlank()) {
            params.put("code_verifier", codeVerifier);
        }

        String body = buildFormBody(params);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/services/oauth2/token"))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> response;
        try {
            response = send(request, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException | UnknownHostException e) {
            throw new IOException("Cannot reach Salesforce at: " + baseUrl +
                    "\nCheck the Instance URL and your internet connection.", e);
        }
        // The body is parsed before the status check so error and error_description can be read
        // from a failed response.
        JSONObject json = tokenJson(response.body());
        if (response.statusCode() != 200) {
            String error = json.optString("error", "unknown_error");
            String description = json.optString("error_description", "No description provided");
            throw new IOException("Salesforce error [HTTP " + response.statusCode() + "]\n" +
                    "error: " + error + "\n" +
                    "error_description: " + description);
        }
        connection.setAccessToken(json.getString("access_token"));
        // The token response may name a different instance than the one used to log in. It is
        // stored before fetchOrgInfo so that call and all later REST requests go to the returned
        // instance.
        if (json.has("instance_url")) connection.setInstanceUrl(json.getString("instance_url"));
        if (json.has("refresh_token")) connection.setRefreshToken(json.getString("refresh_token"));
        // fetchOrgInfo never fails the login; its own errors are only logged.
        fetchOrgInfo();
    }

    /** Authenticates using the OAuth 2.0 Client Credentials flow (server-to-server). */
    public void loginClientCredentials() throws IOException, InterruptedException {
        String baseUrl = connection.getInstanceUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IOException("Instance URL is required for Client Credentials flow");
        }
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        String clientSecret = safeClientSecret();
        if (clientSecret.isEmpty()) {
            throw new IOException("Consumer Secret is required for Client Credentials flow");
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "client_credentials");
        params.put("client_id", connection.getClientId());
        params.put("client_secret", clientSecret);

        String body = buildFormBody(params);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/services/oauth2/token"))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> response;
        try {
            response = send(request, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException | UnknownHostException e) {
            throw new IOException("Cannot reach Salesforce at: " + baseUrl +
                    "\nCheck the Instance URL and your internet connection.", e);
        }
        JSONObject json = tokenJson(response.body());
        if (response.statusCode() != 200) {
            String error = json.optString("error", "unknown_error");
            String description = json.optString("error_description", "No description provided");
            throw new IOException("Salesforce error [HTTP " + response.statusCode() + "]\n" +
                    "error: " + error + "\n" +
                    "error_description: " + description);
        }
        connection.setAccessToken(json.getString("access_token"));
        if (json.has("instance_url")) connection.setInstanceUrl(json.getString("instance_url"));
        // This flow stores no refresh token.
        fetchOrgInfo();
    }

    /**
     * Authenticates using the Salesforce SOAP Partner API. Posts a login SOAP
     * envelope to {@code <instanceUrl>/services/Soap/u/<apiVersion>}, extracts the
     * session id + server URL from the response, and stores the session id as the
     * access token, which is then used as a Bearer token for subsequent REST calls.
     *
     * @param username      full Salesforce username
     * @param password      current org password
     * @param securityToken security token appended to the password; may be null
     */
    public void loginSoap(String username, String password, String securityToken)
            throws IOException, InterruptedException {
        String baseUrl = connection.getInstanceUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            baseUrl = connection.isSandbox() ? "https://test.salesforce.com" : "https://login.salesforce.com";
        }
        baseUrl = baseUrl.replaceAll("/+$", "");
        String apiVersion = "v62.0";
        // "v62.0" becomes "62.0", giving the path /services/Soap/u/62.0.
        if (apiVersion.startsWith("v")) apiVersion = apiVersion.substring(1);

        // The security token is appended directly to the password; a null token adds nothing.
        String pwdPlusToken = password + (securityToken == null ? "" : securityToken);
        // Username and password are XML-escaped so characters such as '&' or '<' cannot break the
        // envelope.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:urn=\"urn:partner.soap.sforce.com\">"
                + "<soapenv:Body>"
                + "<urn:login>"
                + "<urn:username>" + escapeXml(username) + "</urn:username>"
                + "<urn:password>" + escapeXml(pwdPlusToken) + "</urn:password>"
                + "</urn:login>"
                + "</soapenv:Body>"
                + "</soapenv:Envelope>";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/services/Soap/u/" + apiVersion))
                .POST(HttpRequest.BodyPublishers.ofString(envelope))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "login")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> response;
        try {
            response = send(request, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException | UnknownHostException e) {
            throw new IOException("Cannot reach Salesforce at: " + baseUrl +
                    "\nCheck the Login Server and your internet connection.", e);
        }
        String body = response.body();
        if (response.statusCode() != 200) {
            // Prefer the SOAP <faultstring> as the error message when present.
            String fault = extractXmlValue(body, "faultstring");
            throw new IOException("Salesforce login failed: " + (fault != null ? fault : "HTTP " + response.statusCode()));
        }
        String sessionId = extractXmlValue(body, "sessionId");
        String serverUrl = extractXmlValue(body, "serverUrl");
        String orgId = extractXmlValue(body, "organizationId");
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IOException("SOAP login: sessionId missing in response");
        }
        connection.setAccessToken(sessionId);
        if (serverUrl != null && !serverUrl.isEmpty()) {
            try {
                URI serverUri = URI.create(serverUrl);
                // Only scheme and host are kept, so the SOAP path and any port are dropped. Later
                // REST paths are built on this base.
                connection.setInstanceUrl(serverUri.getScheme() + "://" + serverUri.getHost());
            } catch (Exception e) {
                // keep existing instanceUrl — serverUrl malformed
            }
        }
        if (orgId != null && !orgId.isEmpty()) connection.setOrgId(orgId);
        fetchOrgInfo();
    }

    private static String escapeXml(String s) {
        if (s == null) return "";
        // '&' must be replaced first; otherwise the ampersands introduced by the later entities
        // would be escaped a second time.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** Extracts the text content of an XML element by tag name (no namespace resolution). */
    private static String extractXmlValue(String xml, String tag) {
        // The optional "prefix:" group lets namespaced tags such as sf:sessionId match, and the
        // optional attribute group tolerates attributes. The capture stops at the first '<', so
        // only elements holding plain text match. For example, <sf:serverUrl a="1"> x
        // </sf:serverUrl> yields "x". Only the first occurrence is used.
        Matcher m = Pattern
                .compile("<(?:[\\w]+:)?" + Pattern.quote(tag) + "(?:\\s[^>]*)?>([^<]*)</")
                .matcher(xml);
        // An absent tag gives null, not an empty string, so callers check for both.
        return m.find() ? m.group(1).trim() : null;
    }

    /** Authenticates using the OAuth 2.0 Username-Password flow. */
    public void loginUsernamePassword() throws IOException, InterruptedException {
        // This flow always uses the login or test host chosen by the sandbox flag and ignores any
        // stored instance URL.
        String baseUrl = connection.isSandbox() ? "https://test.salesforce.com" : "https://login.salesforce.com";
        String plainPassword;
        String plainToken;
        try {
            plainPassword = connection.getPlainPassword();
            plainToken = connection.getPlainSecurityToken();
        } catch (Exception e) {
            throw new IOException("Failed to decrypt credentials: " + e.getMessage(), e);
        }
        // The security token is appended directly to the password.
        String passwordWithToken = plainPassword + plainToken;

        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "password");
        params.put("client_id", connection.getClientId());
        params.put("client_secret", safeClientSecret());
        params.put("username", connection.getUsername());
        params.put("password", passwordWithToken);

        String body = buildFormBody(params);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/services/oauth2/token"))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());
        JSONObject json = tokenJson(response.body());
        if (response.statusCode() != 200) {
            String error = json.optString("error_description", json.optString("error", "Unknown error"));
            throw new IOException("Salesforce login failed: " + error);
        }
        connection.setAccessToken(json.getString("access_token"));
        // The response must carry instance_url; getString throws without it.
        connection.setInstanceUrl(json.getString("instance_url"));
        if (json.has("refresh_token")) connection.setRefreshToken(json.getString("refresh_token"));
        fetchOrgInfo();
    }

    /** A token response's JSON; a body that is not JSON, such as an HTML error page, gives an empty object. */
    private static JSONObject tokenJson(String body) {
        return body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
    }

    private String safeClientSecret() {
        // Any failure reading the secret is treated as no secret. The code flow then omits
        // client_secret, and the client credentials flow rejects the call.
        try { return connection.getPlainClientSecret(); } catch (Exception e) { return ""; }
    }

    /** Populates user name/email and org ID/name after a successful auth. */
    public void fetchOrgInfo() throws IOException, InterruptedException {
        String instanceUrl = connection.getInstanceUrl();
        String userinfoUrl = instanceUrl + "/services/oauth2/userinfo";
        // Each lookup has its own try, so a userinfo failure still lets the Organization query
        // run. On failure the earlier values in the connection are left as they were.
        try {
            JSONObject json = getJson(userinfoUrl);
            connection.setUserFullName(json.optString("name", ""));
            connection.setUserEmail(json.optString("email", ""));
        } catch (Exception e) {
            LOG.warning("Could not fetch user info: " + e.getMessage());
        }
        try {
            JSONObject result = soqlQuery("SELECT Id, Name FROM Organization LIMIT 1");
            JSONArray records = result.optJSONArray("records");
            if (records != null && !records.isEmpty()) {
                JSONObject org = records.getJSONObject(0);
                connection.setOrgId(org.optString("Id", ""));
                connection.setOrgName(org.optString("Name", ""));
            }
        } catch (Exception e) {
            LOG.warning("Could not fetch org info: " + e.getMessage());
        }
    }

    /** Executes a SOQL query and returns all matching records, paginated automatically. */
    public JSONObject soqlQuery(String soql) throws IOException, InterruptedException {
        String instanceUrl = connection.getInstanceUrl();
        String encoded = URLEncoder.encode(soql, StandardCharsets.UTF_8);
        String url = instanceUrl + "/services/data/v62.0/query?q=" + encoded;
        return soqlQueryPaginated(url, null);
    }

    /**
     * Runs a count query and returns the count: the {@code expr0} value of the
     * first record if any records are returned, otherwise {@code totalSize}.
     */
    public int soqlCount(String soql) throws IOException, InterruptedException {
        JSONObject result = soqlQuery(soql);
        // Aggregate queries such as COUNT(Id) return one row with the value in expr0.
        JSONArray records = result.optJSONArray("records");
        if (records != null && records.length() > 0) {
            JSONObject row = records.getJSONObject(0);
            // A missing expr0 gives 0.
            return row.optInt("expr0", 0);
        }
        // Simple COUNT() puts the total in totalSize
        return result.optInt("totalSize", 0);
    }

    private JSONObject soqlQueryPaginated(String url, JSONArray accumulated) throws IOException, InterruptedException {
        JSONObject json = getJson(url);
        JSONArray records = json.optJSONArray("records");
        // The first page's records array becomes the accumulator and later pages are appended to
        // it. The returned object is the last page's JSON with every record merged in.
        if (accumulated == null) accumulated = records != null ? records : new JSONArray();
        else if (records != null) for (int i = 0; i < records.length(); i++) accumulated.put(records.get(i));
        if (!json.optBoolean("done", true)) {
            // nextRecordsUrl is a path relative to the instance, so the instance URL is prefixed.
            // Each further page adds one level of recursion. A missing "done" counts as true and
            // ends paging.
            return soqlQueryPaginated(connection.getInstanceUrl() + json.getString("nextRecordsUrl"), accumulated);
        }
        // totalSize is overwritten with the number of records actually collected across all pages.
        json.put("records", accumulated);
        json.put("totalSize", accumulated.length());
        return json;
    }

    /** Returns queryable sObjects as sorted "Label (ApiName)" display strings. */
    public List<String> getQueryableSObjects() throws IOException, InterruptedException {
        JSONObject json = getJson(connection.getInstanceUrl() + "/services/data/v62.0/sobjects");
        JSONArray sobjects = json.optJSONArray("sobjects");
        List<String> result = new ArrayList<>();
        if (sobjects != null) {
            for (int i = 0; i < sobjects.length(); i++) {
                JSONObject obj = sobjects.getJSONObject(i);
                if (obj.optBoolean("queryable", false)) {
                    // The label falls back to the API name. An entry without "name" throws
                    // JSONException.
                    String label = obj.optString("label", obj.getString("name"));
                    result.add(label + " (" + obj.getString("name") + ")");
                }
            }
        }
        // Case-insensitive order of the whole display string, so entries sort by label first.
        result.sort(String::compareToIgnoreCase);
        return result;
    }

    /** Extracts the API name from a "Label (ApiName)" display string. */
    public static String apiNameFromDisplay(String display) {
        if (display == null) return "";
        // lastIndexOf takes the final parenthesised group, so "Foo (Old) (Foo__c)" gives "Foo__c".
        // Strings not ending in ")" are returned trimmed as they are.
        int paren = display.lastIndexOf('(');
        if (paren >= 0 && display.endsWith(")")) {
            return display.substring(paren + 1, display.length() - 1).trim();
        }
        return display.trim();
    }

    /** Returns list views as [id, label] pairs. */
    public List<String[]> getListViews(String objectApiName) throws IOException, InterruptedException {
        String url = connection.getInstanceUrl() + "/services/data/v62.0/sobjects/" + objectApiName + "/listviews";
        JSONObject json = getJson(url);
        JSONArray views = json.optJSONArray("listviews");
        List<String[]> result = new ArrayList<>();
        if (views != null) {
            for (int i = 0; i < views.length(); i++) {
                JSONObject view = views.getJSONObject(i);
                // A view without a soqlCompatible flag is kept.
                if (view.optBoolean("soqlCompatible", true)) {
                    result.add(new String[]{ view.getString("id"), view.getString("label") });
                }
            }
        }
        result.sort((a, b) -> a[1].compareToIgnoreCase(b[1]));
        return result;
    }

    /** Returns the SOQL query string associated with a list view. */
    public String getListViewSoql(String objectApiName, String listViewId) throws IOException, InterruptedException {
        String url = connection.getInstanceUrl() + "/services/data/v62.0/sobjects/" + objectApiName + "/listviews/" + listViewId + "/describe";
        JSONObject json = getJson(url);
        return json.optString("query", "");
    }

    /** Returns full describe metadata for an sObject. */
    public JSONObject describeSObject(String objectApiName) throws IOException, InterruptedException {
        String url = connection.getInstanceUrl() + "/services/data/v62.0/sobjects/" + objectApiName + "/describe";
        return getJson(url);
    }

    /**
     * Returns a formatted "used / max" string for the Salesforce daily API call quota,
     * or an em-dash if the limits endpoint fails or has no DailyApiRequests entry.
     */
    public String getApiUsage() {
        try {
            String url = connection.getInstanceUrl()
                    + "/services/data/v62.0/limits";
            JSONObject limits = getJson(url);
            JSONObject daily = limits.optJSONObject("DailyApiRequests");
            if (daily == null) return "—";
            int max = daily.optInt("Max", -1);
            int remaining = daily.optInt("Remaining", -1);
            // For example, Max 15000 and Remaining 14200 give "800 / 15000".
            int used = max - remaining;
            return used + " / " + max;
        } catch (Exception e) {
            // Logged at fine level only; this method never throws.
            LOG.fine("Could not fetch API limits: " + e.getMessage());
            return "—";
        }
    }

    /**
     * Downloads a Salesforce REST resource (Bearer auth) straight into an
     * {@link OutputStream} without buffering the whole body in memory.
     *
     * @param urlOrPath        absolute URL or SF path beginning with {@code "/"}
     * @param outputStream     sink for the blob bytes; caller closes
     * @param progressCallback called with the cumulative byte count after each read; may be null
     */
    public void downloadToStream(String urlOrPath, OutputStream outputStream, LongConsumer progressCallback)
            throws IOException, InterruptedException {
        // Anything beginning with "http", including https, is used as an absolute URL. Otherwise
        // it is appended to the instance URL and must start with "/".
        String url = urlOrPath.startsWith("http") ? urlOrPath : connection.getInstanceUrl() + urlOrPath;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .header("Authorization", "Bearer " + connection.getAccessToken())
                .timeout(Duration.ofMinutes(10))
                .build();

        HttpResponse<InputStream> response = send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) response.body().close();   // releases the connection
        // 401 gets its own message so callers can tell an expired token from other failures.
        if (response.statusCode() == 401) throw new IOException("Salesforce token expired (401)");
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " downloading from Salesforce");
        }

        // Only the response stream is closed here; outputStream stays open for the caller.
        try (InputStream input = response.body()) {
            // At most 5 MiB (5,242,880 bytes) per read; a read may return fewer.
            byte[] buffer = new byte[5 * 1024 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                total += read;
                // The callback receives the running total, not the size of this chunk.
                if (progressCallback != null) progressCallback.accept(total);
            }
        }
    }

    /**
     * Searches active Salesforce Users by name, email, username, or 15/18-char Id.
     * Returns up to 10 matches using {@code LIKE '%term%'}.
     *
     * @param term user-supplied search term (backslashes and single-quotes are escaped)
     * @return matched User records with {@code Id}, {@code Name}, {@code Username}, {@code Email}
     */
    public List<JSONObject> searchUsers(String term) throws IOException, InterruptedException {
        if (term == null || term.isBlank()) return Collections.emptyList();
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again. For example, O'Brien becomes O\'Brien.
        String safe = term.replace("\\", "\\\\").replace("'", "\\'");
        // isLikelySfId is tested on the raw term. It accepts only letters and digits, so safe
        // equals term whenever the Id clause is added.
        String soql = "SELECT Id, Name, Username, Email FROM User"
                + " WHERE IsActive = true"
                + " AND (Name LIKE '%" + safe + "%'"
                + " OR Email LIKE '%" + safe + "%'"
                + " OR Username LIKE '%" + safe + "%'"
                + (isLikelySfId(term) ? " OR Id = '" + safe + "'" : "")
                + ")"
                + " ORDER BY Name LIMIT 10";
        JSONObject resp = soqlQuery(soql);
        JSONArray records = resp.optJSONArray("records");
        List<JSONObject> out = new ArrayList<>();
        if (records != null) {
            for (int i = 0; i < records.length(); i++) out.add(records.getJSONObject(i));
        }
        return out;
    }

    private boolean isLikelySfId(String s) {
        // Any alphanumeric string of 15 or 18 characters passes, the two lengths a Salesforce
        // record Id can have.
        return s != null && (s.length() == 15 || s.length() == 18) && s.matches("[a-zA-Z0-9]+");
    }

    /**
     * Sends an email through the Salesforce {@code emailSimple} Standard Action
     * as the current user.
     *
     * @param toAddress  recipient email address(es)
     * @param cc         CC addresses (optional; pass empty / null to omit)
     * @param subject    email subject
     * @param body       plain-text body
     *
     * @throws IOException if the API returns an error or the response indicates failure
     */
    public void sendEmailSimple(String toAddress, String cc, String subject, String body)
            throws IOException, InterruptedException {
        String url = connection.getInstanceUrl()
                + "/services/data/v62.0"
                + "/actions/standard/emailSimple";

        JSONObject input = new JSONObject();
        // toAddress must be non-null; cc is optional.
        input.put("emailAddresses", toAddress.trim());
        input.put("emailSubject", subject);
        input.put("emailBody", body);
        input.put("senderType", "CurrentUser");
        if (cc != null && !cc.isBlank()) input.put("emailCcAddresses", cc.trim());

        JSONObject requestBody = new JSONObject();
        requestBody.put("inputs", new JSONArray().put(input));

        String response = postJsonRaw(url, requestBody);
        // The response is parsed as an array of result objects
        try {
            // The IOException thrown below is not a JSONException, so it still escapes the catch.
            // Only JSON errors are swallowed.
            JSONArray arr = new JSONArray(response);
            if (arr.length() > 0) {
                JSONObject result = arr.getJSONObject(0);
                // A missing isSuccess counts as success.
                if (!result.optBoolean("isSuccess", true)) {
                    JSONArray errors = result.optJSONArray("errors");
                    String msg = errors != null && errors.length() > 0
                            ? errors.getJSONObject(0).optString("message", "Unknown error")
                            : "Email action returned isSuccess=false";
                    throw new IOException("emailSimple failed: " + msg);
                }
            }
        } catch (JSONException ignored) {
            // Response wasn't an array — assume success since postJsonRaw already throws on HTTP errors
        }
    }

    /**
     * Performs an authenticated POST with a JSON body, returning the raw response
     * string.
     */
    public String postJsonRaw(String url, JSONObject body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Authorization", "Bearer " + connection.getAccessToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(Duration.ofMillis(30000L))
                .build();
        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            throw new IOException("Salesforce token expired — please reconnect");
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("SF API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /** Performs an authenticated GET request and returns the parsed JSON response. */
    public JSONObject getJson(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .header("Authorization", "Bearer " + connection.getAccessToken())
                .header("Accept", "application/json")
                .timeout(Duration.ofMillis(30000L))
                .build();

        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());
        // 401 gets its own message so callers can prompt a reconnect.
        if (response.statusCode() == 401) {
            throw new IOException("Salesforce token expired — please reconnect");
        }
        // Any 2xx status counts as success.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("SF API error " + response.statusCode() + ": " + response.body());
        }
        // The body must be a JSON object; an array response fails to parse here.
        return new JSONObject(response.body());
    }

    /**
     * Sends a request. HttpClient ignores the http.proxyUser / http.proxyPassword properties that
     * the proxy settings set (and an Authenticator would drop the Bearer header), so the stored
     * proxy credentials go along as a Proxy-Authorization header while a proxy is configured.
     */
    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        String proxyUser = System.getProperty("http.proxyUser");
        if (System.getProperty("http.proxyHost") != null && proxyUser != null && !proxyUser.isEmpty()) {
            String credentials = proxyUser + ":" + System.getProperty("http.proxyPassword", "");
            request = HttpRequest.newBuilder(request, (name, value) -> true)
                    .header("Proxy-Authorization", "Basic " + Base64.getEncoder()
                            .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .build();
        }
        return httpClient.send(request, handler);
    }

    private String buildFormBody(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        params.forEach((key, value) -> {
            // The first pair gets no leading '&'. URLEncoder encodes spaces as '+', which matches
            // application/x-www-form-urlencoded.
            if (!body.isEmpty()) body.append('&');
            body.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
            body.append('=');
            body.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        });
        return body.toString();
    }

    public SalesforceConnection getConnection() { return connection; }

    /** Callback for streaming download progress. */
    @FunctionalInterface
    public interface LongConsumer { void accept(long byteCount); }
}
