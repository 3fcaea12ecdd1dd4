/*
 * STAND-IN, not part of the product: a small Salesforce server for this machine, since the real
 * one can't be had here. It serves the requests the exporter makes (shared/salesforce-calls.md)
 * over one data file (org.json) and the file bodies beside it (files/<record Id>).
 *
 * Start: java -cp target/sfdc-file-exporter.jar stubs.salesforce.SalesforceStub stubs/salesforce 80
 */
package stubs.salesforce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceStub implements Soql.Org {

    private static final String API = "/services/data/v62.0";
    private static final int DAILY_MAX = 15000;

    private final Path dataDir;
    private final Path outbox;
    private final JSONObject data;
    private final Map<String, JSONObject> byId = new HashMap<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();    // token -> User
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();     // code -> grant
    private final Map<String, List<JSONObject>> cursors = new ConcurrentHashMap<>();
    private final AtomicInteger served = new AtomicInteger();
    private final HttpServer server;
    /** Records per query page; small values make the client page. */
    private volatile int pageSize = 2000;

    /** Serves dataDir/org.json and dataDir/files on the port (0 = any free port) of 127.0.0.1. */
    public SalesforceStub(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.outbox = dataDir.resolve("outbox");
        this.data = new JSONObject(Files.readString(dataDir.resolve("org.json")));
        JSONObject records = data.getJSONObject("records");
        for (String object : records.keySet()) {
            for (Object o : records.getJSONArray(object)) byId.put(((JSONObject) o).getString("Id"), (JSONObject) o);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/salesforce");
        SalesforceStub stub = new SalesforceStub(dir, args.length > 1 ? Integer.parseInt(args[1]) : 80);
        stub.start();
        System.out.println("Salesforce stand-in on " + stub.url() + " (data: " + dir + ")");
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://localhost:" + port(); }

    public Path outbox() { return outbox; }

    public void setPageSize(int size) { this.pageSize = size; }

    // ── Soql.Org ──────────────────────────────────────────────────────────

    @Override public List<JSONObject> records(String object) {
        JSONObject records = data.getJSONObject("records");
        for (String k : records.keySet()) {
            if (k.equalsIgnoreCase(object)) {
                List<JSONObject> list = new ArrayList<>();
                for (Object o : records.getJSONArray(k)) list.add((JSONObject) o);
                return list;
            }
        }
        return null;
    }

    @Override public JSONObject byId(String id) { return byId.get(id); }

    @Override public boolean hasField(String object, String field) {
        for (JSONObject f : fields(object)) if (f.getString("name").equalsIgnoreCase(field)) return true;
        return false;
    }

    // ── Dispatch ──────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/services/oauth2/authorize")) authorize(ex);
            else if (path.equals("/services/oauth2/token") && method.equals("POST")) token(ex);
            else if (path.startsWith("/services/Soap/u/") && method.equals("POST")) soapLogin(ex);
            else if (path.equals("/services/oauth2/userinfo")) withUser(ex, u -> userinfo(ex, u));
            else if (path.startsWith(API + "/")) withUser(ex, u -> { served.incrementAndGet(); rest(ex, path.substring(API.length())); });
            else sendJson(ex, 404, errors("NOT_FOUND", "The requested resource does not exist"));
        } catch (Soql.QueryException e) {
            sendJson(ex, 400, errors(e.code, e.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 500, errors("UNKNOWN_EXCEPTION", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private interface UserHandler { void run(JSONObject user) throws Exception; }

    private void withUser(HttpExchange ex, UserHandler h) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        // Tokens stay valid until this stub stops; Salesforce sessions time out.
        if (user == null) { sendJson(ex, 401, errors("INVALID_SESSION_ID", "Session expired or invalid")); return; }
        h.run(user);
    }

    // ── Sign-in ───────────────────────────────────────────────────────────

    private JSONObject app(String clientId) {
        for (Object o : data.getJSONArray("connectedApps")) {
            if (((JSONObject) o).getString("clientId").equals(clientId)) return (JSONObject) o;
        }
        return null;
    }

    private JSONObject user(String username) {
        for (JSONObject u : records("User")) if (u.getString("Username").equalsIgnoreCase(username)) return u;
        return null;
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        JSONObject app = app(q.getOrDefault("client_id", ""));
        String redirect = q.getOrDefault("redirect_uri", "");
        if (app == null || !redirect.equals(app.getString("callbackUrl"))) {
            sendJson(ex, 400, new JSONObject().put("error", app == null ? "invalid_client_id" : "redirect_uri_mismatch")
                    .put("error_description", app == null ? "client identifier invalid" : "redirect_uri must match configuration"));
            return;
        }
        String sep = redirect.contains("?") ? "&" : "?";
        String location;
        if (!"code".equals(q.get("response_type"))) {
            location = redirect + sep + "error=unsupported_response_type&error_description=" + enc("response type not supported");
        } else {
            // No sign-in or consent page is shown: a code is issued at once for the app's runAs
            // user, whereas Salesforce first asks the user to log in.
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, new JSONObject().put("clientId", app.getString("clientId")).put("redirect", redirect)
                    .put("challenge", q.getOrDefault("code_challenge", "")).put("user", app.getString("runAs")));
            location = redirect + sep + "code=" + enc(code);
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = f.getOrDefault("grant_type", "");
        JSONObject app = app(f.getOrDefault("client_id", ""));
        if (app == null) { oauthError(ex, "invalid_client_id", "client identifier invalid"); return; }
        String secret = f.get("client_secret");
        if (grant.equals("authorization_code")) {
            JSONObject grantData = codes.remove(f.getOrDefault("code", ""));
            if (grantData == null || !grantData.getString("clientId").equals(app.getString("clientId"))) {
                oauthError(ex, "invalid_grant", "invalid authorization code"); return;
            }
            if (!grantData.getString("redirect").equals(f.getOrDefault("redirect_uri", ""))) {
                oauthError(ex, "redirect_uri_mismatch", "redirect_uri must match configuration"); return;
            }
            if (secret != null && !secret.equals(app.getString("clientSecret"))) {
                oauthError(ex, "invalid_client", "invalid client credentials"); return;
            }
            String challenge = grantData.getString("challenge");
            if (!challenge.isEmpty()) {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(f.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII));
                if (!Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(challenge)) {
                    oauthError(ex, "invalid_grant", "invalid code verifier"); return;
                }
            }
            sendJson(ex, 200, issue(ex, user(grantData.getString("user"))).put("refresh_token", UUID.randomUUID().toString()));
        } else if (grant.equals("client_credentials")) {
            if (secret == null || !secret.equals(app.getString("clientSecret"))) {
                oauthError(ex, "invalid_client", "invalid client credentials"); return;
            }
            sendJson(ex, 200, issue(ex, user(app.getString("runAs"))));
        } else {
            // Only the authorization_code and client_credentials grants are accepted here, so a
            // refresh_token grant, which Salesforce supports, is refused even though a refresh
            // token is handed out above.
            oauthError(ex, "unsupported_grant_type", "grant type not supported");
        }
    }

    private JSONObject issue(HttpExchange ex, JSONObject user) {
        String token = "00D!" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return new JSONObject().put("access_token", token).put("instance_url", baseUrl(ex))
                .put("token_type", "Bearer").put("issued_at", String.valueOf(System.currentTimeMillis()));
    }

    private void soapLogin(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String username = xmlValue(body, "username"), password = xmlValue(body, "password");
        JSONObject user = username == null ? null : user(username);
        // The password must always be followed by the security token, while Salesforce also
        // accepts the password alone from trusted IP ranges.
        if (user == null || password == null
                || !password.equals(user.getString("password") + user.getString("securityToken"))) {
            send(ex, 500, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode><faultstring>INVALID_LOGIN: Invalid username, "
                    + "password, security token; or user locked out.</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
            return;
        }
        String token = issue(ex, user).getString("access_token");
        String orgId = records("Organization").get(0).getString("Id");
        send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:partner.soap.sforce.com\">"
                + "<soapenv:Body><loginResponse><result><serverUrl>" + baseUrl(ex) + "/services/Soap/u/62.0/" + orgId
                + "</serverUrl><sessionId>" + token + "</sessionId><userId>" + user.getString("Id")
                + "</userId><userInfo><organizationId>" + orgId + "</organizationId></userInfo></result>"
                + "</loginResponse></soapenv:Body></soapenv:Envelope>");
    }

    private void userinfo(HttpExchange ex, JSONObject user) throws IOException {
        sendJson(ex, 200, new JSONObject().put("user_id", user.getString("Id")).put("name", user.getString("Name"))
                .put("email", user.getString("Email")).put("preferred_username", user.getString("Username"))
                .put("organization_id", records("Organization").get(0).getString("Id")));
    }

    // ── REST ──────────────────────────────────────────────────────────────

    private static final Pattern BLOB = Pattern.compile(
            "/sobjects/(ContentVersion|Attachment|StaticResource|Document)/(\\w+)/(VersionData|Body)");

    private void rest(HttpExchange ex, String path) throws Exception {
        Matcher blob = BLOB.matcher(path);
        if (path.equals("/query")) {
            String q = form(ex.getRequestURI().getRawQuery()).get("q");
            if (q == null) throw new Soql.QueryException("MALFORMED_QUERY", "q is required");
            page(ex, UUID.randomUUID().toString(), Soql.run(q, this), 0);
        } else if (path.startsWith("/query/")) {
            String[] cursor = path.substring(7).split("-(?=\\d+$)");
            List<JSONObject> rows = cursors.get(cursor[0]);
            // Cursors are kept for the life of the process and never expire, whereas Salesforce
            // drops query locators after a period without use.
            if (rows == null) sendJson(ex, 400, errors("INVALID_QUERY_LOCATOR", "invalid query locator"));
            else page(ex, cursor[0], rows, Integer.parseInt(cursor[1]));
        } else if (path.equals("/sobjects")) {
            JSONArray list = new JSONArray();
            for (String name : new TreeSet<>(data.getJSONObject("records").keySet())) {
                list.put(new JSONObject().put("name", name).put("label", label(name)).put("queryable", true));
            }
            sendJson(ex, 200, new JSONObject().put("sobjects", list));
        } else if (path.matches("/sobjects/\\w+/describe")) {
            String object = path.split("/")[2];
            if (records(object) == null) { sendJson(ex, 404, errors("NOT_FOUND", "The requested resource does not exist")); return; }
            sendJson(ex, 200, new JSONObject().put("name", object).put("label", label(object))
                    .put("fields", new JSONArray(fields(object))).put("childRelationships", childRelationships(object)));
        } else if (path.matches("/sobjects/\\w+/listviews")) {
            JSONArray views = new JSONArray();
            for (JSONObject v : listViews(path.split("/")[2])) {
                views.put(new JSONObject().put("id", v.getString("id")).put("label", v.getString("label"))
                        .put("soqlCompatible", v.optBoolean("soqlCompatible", true)));
            }
            sendJson(ex, 200, new JSONObject().put("listviews", views).put("size", views.length()));
        } else if (path.matches("/sobjects/\\w+/listviews/\\w+/describe")) {
            String[] p = path.split("/");
            for (JSONObject v : listViews(p[2])) {
                if (v.getString("id").equals(p[4])) { sendJson(ex, 200, new JSONObject().put("id", p[4]).put("query", v.getString("query"))); return; }
            }
            sendJson(ex, 404, errors("NOT_FOUND", "The requested resource does not exist"));
        } else if (path.equals("/limits")) {
            // Max is fixed at 15000, and Remaining only falls by the REST calls served since this
            // stub started, whereas Salesforce sets the daily maximum per org and counts over a
            // rolling 24 hours.
            sendJson(ex, 200, new JSONObject().put("DailyApiRequests",
                    new JSONObject().put("Max", DAILY_MAX).put("Remaining", DAILY_MAX - served.get())));
        } else if (blob.matches()) {
            JSONObject rec = byId.get(blob.group(2));
            Path file = dataDir.resolve("files").resolve(blob.group(2));
            if (rec == null || !records(blob.group(1)).contains(rec) || !Files.exists(file)) {
                sendJson(ex, 404, errors("NOT_FOUND", "The requested resource does not exist"));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = ex.getResponseBody()) { Files.copy(file, out); }
        } else if (path.equals("/actions/standard/emailSimple") && ex.getRequestMethod().equals("POST")) {
            emailSimple(ex);
        } else {
            sendJson(ex, 404, errors("NOT_FOUND", "The requested resource does not exist"));
        }
    }

    private void page(HttpExchange ex, String cursor, List<JSONObject> rows, int from) throws IOException {
        int to = Math.min(rows.size(), from + pageSize);
        JSONObject out = new JSONObject().put("totalSize", rows.size()).put("done", to >= rows.size())
                .put("records", new JSONArray(rows.subList(from, to)));
        if (to < rows.size()) {
            cursors.put(cursor, rows);
            out.put("nextRecordsUrl", API + "/query/" + cursor + "-" + to);
        }
        sendJson(ex, 200, out);
    }

    private void emailSimple(HttpExchange ex) throws IOException {
        JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray inputs = req.optJSONArray("inputs");
        JSONArray results = new JSONArray();
        boolean ok = inputs != null && !inputs.isEmpty();
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            JSONObject in = inputs.getJSONObject(i);
            String problem = null;
            for (String a : (in.optString("emailAddresses") + "," + in.optString("emailCcAddresses")).split("[,;]")) {
                if (!a.isBlank() && !a.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) problem = "Invalid email address: " + a.trim();
            }
            if (in.optString("emailAddresses").isBlank()) problem = "Missing required input parameter: emailAddresses";
            else if (in.optString("emailSubject").isBlank()) problem = "Missing required input parameter: emailSubject";
            else if (!in.has("emailBody")) problem = "Missing required input parameter: emailBody";
            if (problem == null) {
                Files.createDirectories(outbox);
                // The email is only saved as a JSON file in the outbox and nothing is sent, unlike
                // Salesforce, which delivers the message.
                Files.writeString(outbox.resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json"), in.toString(2));
                results.put(new JSONObject().put("actionName", "emailSimple").put("isSuccess", true));
            } else {
                ok = false;
                results.put(new JSONObject().put("actionName", "emailSimple").put("isSuccess", false)
                        .put("errors", new JSONArray().put(new JSONObject().put("message", problem))));
            }
        }
        send(ex, ok ? 200 : 400, "application/json", results.toString());
    }

    // ── Metadata ──────────────────────────────────────────────────────────

    private String label(String object) {
        return data.optJSONObject("labels") != null ? data.getJSONObject("labels").optString(object, object) : object;
    }

    private List<JSONObject> listViews(String object) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray views = data.optJSONObject("listViews") != null ? data.getJSONObject("listViews").optJSONArray(object) : null;
        if (views != null) for (Object o : views) list.add((JSONObject) o);
        return list;
    }

    /** Fields found on the object's records, typed from their values; picklists from the data file. */
    private List<JSONObject> fields(String object) {
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        List<JSONObject> recs = records(object);
        for (JSONObject r : recs == null ? List.<JSONObject>of() : recs) {
            for (String k : r.keySet()) {
                if (fields.containsKey(k) || k.equals("password") || k.equals("securityToken")) continue;
                Object v = r.get(k);
                // Types are inferred from record values, so every number is described as double
                // and a field absent from all records is not described, whereas Salesforce
                // describes fields from the object's schema.
                String type = k.equals("Id") ? "id"
                        : v instanceof Boolean ? "boolean"
                        : v instanceof Number ? "double"
                        : v instanceof String s && s.matches("\\d{4}-\\d{2}-\\d{2}T.*") ? "datetime"
                        : v instanceof String s && s.matches("\\d{4}-\\d{2}-\\d{2}") ? "date"
                        : v instanceof String s && (k.endsWith("Id") || k.endsWith("__c")) && byId.containsKey(s) ? "reference"
                        : k.equals("Body") ? "textarea" : "string";
                JSONObject f = new JSONObject().put("name", k).put("label", k).put("type", type);
                for (String kind : new String[]{"picklist", "multipicklist"}) {
                    JSONObject lists = data.optJSONObject(kind + "s");
                    JSONArray values = lists != null ? lists.optJSONArray(object + "." + k) : null;
                    if (values == null) continue;
                    JSONArray pv = new JSONArray();
                    for (Object val : values) pv.put(new JSONObject().put("value", val).put("label", val).put("active", true));
                    f.put("type", kind).put("picklistValues", pv);
                }
                fields.put(k, f);
            }
        }
        return new ArrayList<>(fields.values());
    }

    /** Objects whose reference fields point at this object's records. */
    private JSONArray childRelationships(String object) {
        JSONArray rels = new JSONArray();
        List<JSONObject> mine = records(object);
        JSONObject records = data.getJSONObject("records");
        for (String child : new TreeSet<>(records.keySet())) {
            for (JSONObject f : fields(child)) {
                if (!"reference".equals(f.getString("type"))) continue;
                for (JSONObject r : records(child)) {
                    if (mine.contains(byId.get(r.optString(f.getString("name"))))) {
                        rels.put(new JSONObject().put("childSObject", child).put("field", f.getString("name"))
                                .put("deprecatedAndHidden", false));
                        break;
                    }
                }
            }
        }
        return rels;
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────

    private static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
    }

    private static JSONArray errors(String code, String message) {
        return new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message));
    }

    private static void oauthError(HttpExchange ex, String error, String description) throws IOException {
        sendJson(ex, 400, new JSONObject().put("error", error).put("error_description", description));
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json", json.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String xmlValue(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }
}
