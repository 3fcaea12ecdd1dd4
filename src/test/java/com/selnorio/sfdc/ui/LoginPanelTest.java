/*
 * Exercises LoginPanel end to end. It covers its forms and logins by client credentials, by
 * username and password, through a proxy with Basic credentials, and by the PKCE
 * authorization-code flow. It also covers the saved-connections list and the help dialogs. Each
 * test calls home(), builds a new ConnectionService and opens the panel in its own frame on the
 * event thread. Logins are confirmed by waiting for the callback that receives a logged-in
 * SalesforceClient. The proxy test sets preferences and system properties and resets them in
 * finally.
 */
package com.selnorio.sfdc.ui;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.SalesforceConnection;
import com.selnorio.sfdc.service.ConnectionService;
import com.selnorio.sfdc.sf.SalesforceClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.salesforce.SalesforceStub;

/** Logging in from the login form, past the licence check (no LicenseService). */
class LoginPanelTest {

    private ConnectionService connections;
    /**
     * Receives the client the panel hands over on a successful login; it stays null while a form
     * is refused.
     */
    private final AtomicReference<SalesforceClient> loggedIn = new AtomicReference<>();

    @BeforeEach
    void setUp() throws Exception {
        home();
        Preferences.userNodeForPackage(LoginPanel.class).putBoolean("app.first.launch", false);
        connections = new ConnectionService();
    }

    /**
     * Builds the panel with no LicenseService on the event thread, shows it in a visible 1300 ×
     * 900 frame and returns it.
     */
    private LoginPanel open() throws Exception {
        return onEdt(() -> {
            LoginPanel panel = new LoginPanel(connections, null, loggedIn::set);
            JFrame f = new JFrame();
            f.add(panel);
            f.setSize(1300, 900);
            f.setVisible(true);
            return panel;
        });
    }

    /**
     * Looks a text component up by its field name and sets its text on the event thread.
     */
    private static void type(Object panel, String field, String text) throws Exception {
        JTextComponent c = get(panel, field);
        onEdt(() -> { c.setText(text); return null; });
    }

    private static void choose(Object panel, String radio) throws Exception {
        JRadioButton rb = get(panel, radio);
        onEdt(() -> { rb.doClick(); return null; });
    }

    /**
     * Fills the connected-app form for the client-credentials flow against a custom URL, clicks
     * Save and Connect, and waits up to 15 seconds for the login callback.
     */
    private void connectedAppClientCredentials(LoginPanel panel, String url) throws Exception {
        type(panel, "fldLabel", "Integration");
        type(panel, "fldUsername", "integration@acme.test");
        type(panel, "fldClientId", "SAMPLE_CONSUMER_KEY");
        type(panel, "fldClientSecret", "SAMPLE_CONSUMER_SECRET");
        choose(panel, "rbFlowClientCreds");
        choose(panel, "rbCustomUrl");
        type(panel, "fldCustomUrl", url);
        onEdt(() -> { ((javax.swing.AbstractButton) get(panel, "btnSaveConnect")).doClick(); return null; });
        waitFor("login", 15_000, () -> loggedIn.get() != null);
    }

    @Test
    void clientCredentialsLoginSavesTheConnectionWithItsUsername() throws Exception {
        SalesforceStub sf = salesforce();
        LoginPanel panel = open();
        // A parent on the username field shows it is part of the form for this flow.
        assertNotNull(((JTextComponent) get(panel, "fldUsername")).getParent(), "Username row on the form");
        connectedAppClientCredentials(panel, sf.url());

        assertEquals("Acme Sample Org", loggedIn.get().getConnection().getOrgName());
        List<SalesforceConnection> saved = connections.loadAll();
        assertEquals(1, saved.size());
        assertEquals("integration@acme.test", saved.get(0).getUsername());
        // The saved connection keeps both the username typed into the form and the
        // client-credentials auth type.
        assertEquals(SalesforceConnection.AuthType.CLIENT_CREDENTIALS, saved.get(0).getAuthType());
        sf.stop();
    }

    @Test
    void usernamePasswordLoginWithCustomUrl() throws Exception {
        // loginSoap keeps only scheme and host of the server URL, so the stand-in listens on 80.
        SalesforceStub sf = new SalesforceStub(salesforce().outbox().getParent(), 80);
        sf.start();
        LoginPanel panel = open();
        type(panel, "fldSoapLabel", "Acme");
        type(panel, "fldSoapUsername", "admin@acme.test");
        type(panel, "fldSoapPassword", "Passw0rd!");
        type(panel, "fldSoapSecurityToken", "TOKEN123");
        choose(panel, "rbSoapCustomUrl");
        type(panel, "fldSoapCustomUrl", "http://localhost");
        onEdt(() -> { ((javax.swing.AbstractButton) get(panel, "btnSoapConnect")).doClick(); return null; });
        waitFor("login", 15_000, () -> loggedIn.get() != null);

        SalesforceConnection conn = loggedIn.get().getConnection();
        assertEquals("Acme Sample Org", conn.getOrgName());
        // The SOAP login also fills in the org name and the user's full name.
        assertEquals("Ada Admin", conn.getUserFullName());
        assertEquals(1, connections.loadAll().size());
        sf.stop();
    }

    @Test
    void wrongPasswordShowsTheServersFault() throws Exception {
        SalesforceStub sf = salesforce();
        SalesforceConnection conn = new SalesforceConnection();
        conn.setInstanceUrl(sf.url());
        Exception ex = assertThrows(Exception.class,
                () -> new SalesforceClient(conn).loginSoap("admin@acme.test", "wrong", "TOKEN123"));
        assertTrue(ex.getMessage().contains("INVALID_LOGIN"), ex.getMessage());
        sf.stop();
    }

    @Test
    void proxyWithCredentialsCarriesTheLogin() throws Exception {
        SalesforceStub sf = salesforce();
        AtomicInteger authorized = new AtomicInteger();
        // A local proxy that counts each request carrying the right Basic credentials.
        HttpServer proxy = proxy("proxyuser", "proxypass", authorized);
        Preferences p = Preferences.userNodeForPackage(LoginPanel.class);
        p.putBoolean("proxy.enabled", true);
        p.put("proxy.host", "127.0.0.1");
        p.put("proxy.port", String.valueOf(proxy.getAddress().getPort()));
        p.put("proxy.username", "proxyuser");
        p.put("proxy.password", com.selnorio.sfdc.util.CryptoUtil.encrypt("proxypass"));   // as Settings saves it
        System.setProperty("http.nonProxyHosts", "");   // loopback goes through the proxy too

        try {
            connectedAppClientCredentials(open(), sf.url());
            assertEquals("Acme Sample Org", loggedIn.get().getConnection().getOrgName());
            // At least two counted requests show the login traffic went through the proxy with its
            // credentials.
            assertTrue(authorized.get() >= 2, "requests went through the proxy: " + authorized.get());
        } finally {
            p.putBoolean("proxy.enabled", false);
            // Clears both the http. and https. forms of all five proxy properties, so later tests
            // in the same JVM connect directly.
            for (String k : new String[]{"proxyHost", "proxyPort", "proxyUser", "proxyPassword", "nonProxyHosts"}) {
                System.clearProperty("http." + k);
                System.clearProperty("https." + k);
            }
            proxy.stop(0);
            sf.stop();
        }
    }

    /**
     * Builds a client-credentials connection with the shared consumer key and secret. A negative
     * daysAgo leaves it never connected.
     */
    private static SalesforceConnection saved(String label, String user, String url, int daysAgo) throws Exception {
        SalesforceConnection c = new SalesforceConnection();
        c.setLabel(label);
        c.setUsername(user);
        c.setInstanceUrl(url);
        c.setClientId("SAMPLE_CONSUMER_KEY");
        c.setPlainClientSecret("SAMPLE_CONSUMER_SECRET");
        c.setAuthType(SalesforceConnection.AuthType.CLIENT_CREDENTIALS);
        if (daysAgo >= 0) c.setLastConnectedAt(java.time.Instant.now().minus(java.time.Duration.ofDays(daysAgo)));
        return c;
    }

    /**
     * Reads the labels in the list model on the event thread, in display order.
     */
    private static List<String> listed(LoginPanel panel) throws Exception {
        javax.swing.DefaultListModel<SalesforceConnection> model = get(panel, "listModel");
        return onEdt(() -> { List<String> l = new java.util.ArrayList<>();
            for (int i = 0; i < model.size(); i++) l.add(model.get(i).getLabel()); return l; });
    }

    @Test
    void savedConnectionsListSearchSortFillConnectDeleteAndClear() throws Exception {
        SalesforceStub sf = salesforce();
        connections.save(saved("Beta", "zed@acme.test", "http://b.example", 5));
        connections.save(saved("alpha", "amy@acme.test", "http://c.example", -1));
        connections.save(saved("Gamma", "bob@acme.test", sf.url(), 1));
        LoginPanel panel = open();
        javax.swing.JComboBox<String> sort = get(panel, "cmbSort");
        // Default Last Connected order: Gamma one day ago, Beta five days ago, and alpha, never
        // connected, last.
        assertEquals(List.of("Gamma", "Beta", "alpha"), listed(panel));            // Last Connected
        // Label sorts ignore case. By username, amy, bob, zed gives alpha, Gamma, Beta. By URL,
        // b.example and c.example come before the server's own URL, giving Beta, alpha, Gamma.
        String[][] sorts = {{"Label A–Z", "alpha,Beta,Gamma"}, {"Label Z–A", "Gamma,Beta,alpha"},
                {"Username A–Z", "alpha,Gamma,Beta"}, {"Instance URL", "Beta,alpha,Gamma"}};
        for (String[] s : sorts) {
            onEdt(() -> { sort.setSelectedItem(s[0]); return null; });
            assertEquals(List.of(s[1].split(",")), listed(panel), s[0]);
        }
        // Search ignores case and matches the label.
        type(panel, "fldSearch", "GAM");
        assertEquals(List.of("Gamma"), listed(panel));

        javax.swing.JList<SalesforceConnection> list = get(panel, "connectionList");
        onEdt(() -> {
            list.setSelectedIndex(0);
            // A made-up click with a count of 2 goes straight to the list's mouse listeners, as a
            // double-click would.
            java.awt.event.MouseEvent dbl = new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 2, false);
            for (java.awt.event.MouseListener l : list.getMouseListeners()) l.mouseClicked(dbl);
            return null;
        });
        // The double-click copies the saved connection into the form, including its flow.
        assertEquals("Gamma", ((JTextComponent) get(panel, "fldLabel")).getText());
        assertEquals("bob@acme.test", ((JTextComponent) get(panel, "fldUsername")).getText());
        assertTrue(((JRadioButton) get(panel, "rbFlowClientCreds")).isSelected());
        onEdt(() -> { button(panel, "Clear").doClick(); return null; });
        assertEquals("", ((JTextComponent) get(panel, "fldLabel")).getText());

        // After Clear empties the form, Connect still logs in as Gamma, the selected connection
        // and the only one pointing at the running server.
        onEdt(() -> { button(panel, "Connect").doClick(); return null; });
        waitFor("login", 15_000, () -> loggedIn.get() != null);
        assertEquals("Acme Sample Org", loggedIn.get().getConnection().getOrgName());

        type(panel, "fldSearch", "");
        // Back in label order with alpha selected first; the confirmed delete leaves Beta and
        // Gamma in both the list and the saved files.
        onEdt(() -> { sort.setSelectedItem("Label A–Z"); list.setSelectedIndex(0); return null; });
        answerLater("Confirm Delete", javax.swing.JOptionPane.YES_OPTION);
        onEdt(() -> { button(panel, "Delete").doClick(); return null; });
        assertEquals(List.of("Beta", "Gamma"), listed(panel));
        assertEquals(2, connections.loadAll().size());
        sf.stop();
    }

    @Test
    void formMistakesAreReported() throws Exception {
        LoginPanel panel = open();
        // Each click reports the first missing field on the SOAP form, in the order label,
        // username, password; the connected-app form then asks for its consumer key. No attempt
        // reaches a login.
        onEdt(() -> { ((javax.swing.AbstractButton) get(panel, "btnSoapConnect")).doClick(); return null; });
        waitFor("message", 5000, () -> labels(panel).contains("Connection Label is required"));
        type(panel, "fldSoapLabel", "Acme");
        onEdt(() -> { ((javax.swing.AbstractButton) get(panel, "btnSoapConnect")).doClick(); return null; });
        waitFor("message", 5000, () -> labels(panel).contains("Username is required"));
        type(panel, "fldSoapUsername", "admin@acme.test");
        onEdt(() -> { ((javax.swing.AbstractButton) get(panel, "btnSoapConnect")).doClick(); return null; });
        waitFor("message", 5000, () -> labels(panel).contains("Password is required"));
        type(panel, "fldLabel", "App");
        onEdt(() -> { ((javax.swing.AbstractButton) get(panel, "btnSaveConnect")).doClick(); return null; });
        waitFor("message", 5000, () -> labels(panel).contains("Consumer Key is required"));
        assertNull(loggedIn.get());
    }

    @Test
    void setupGuideSavesTheCallbackUrlAndProductDetailsShowTheProduct() throws Exception {
        LoginPanel panel = open();
        javax.swing.JLabel guideLink = find(panel, javax.swing.JLabel.class, l -> l.getText().contains("Setup Guide")).get(0);
        // Clicked on a separate thread, because the guide is modal and the click would not return
        // while it is open.
        new Thread(() -> { try { click(guideLink); } catch (Exception ignored) {} }).start();
        javax.swing.JDialog guide = dialog("Salesforce External App Configuration", 10_000);
        // The callback field is the one already holding a localhost URL.
        JTextComponent url = find(guide.getContentPane(), javax.swing.JTextField.class,
                f -> f.getText().startsWith("http://localhost")).get(0);
        onEdt(() -> { url.setText(""); return null; });
        // Answers the validation message that the empty URL raises.
        answerLater("Validation", javax.swing.JOptionPane.OK_OPTION);
        onEdt(() -> { button(guide.getContentPane(), "Save Callback URL").doClick(); return null; });
        assertTrue(guide.isShowing(), "an empty URL is refused");
        // A valid URL is stored in the package preferences under oauth.callback.url and closes the
        // guide.
        onEdt(() -> { url.setText("http://localhost:9099/cb"); button(guide.getContentPane(), "Save Callback URL").doClick(); return null; });
        assertFalse(guide.isShowing());
        assertEquals("http://localhost:9099/cb", Preferences.userNodeForPackage(LoginPanel.class).get("oauth.callback.url", ""));

        javax.swing.JLabel details = find(panel, javax.swing.JLabel.class, l -> l.getText().contains("Product Details")).get(0);
        new Thread(() -> { try { click(details); } catch (Exception ignored) {} }).start();
        javax.swing.JDialog product = dialog("Product Details", 10_000);
        // The product name and version are searched for in both the labels and the text components
        // of the dialog.
        String text = labels(product.getContentPane()) + find(product.getContentPane(), JTextComponent.class, t -> true)
                .stream().map(JTextComponent::getText).toList();
        assertTrue(text.contains("1.0.0"), text);
        assertTrue(text.contains("SFDC File Exporter"), text);
        onEdt(() -> { product.dispose(); return null; });
    }

    @Test
    void authorizationCodeWithPkceThroughTheCallbackServer() throws Exception {
        SalesforceStub sf = salesforce();
        SalesforceConnection conn = saved("App", "", sf.url(), -1);
        conn.setAuthType(SalesforceConnection.AuthType.OAUTH_CODE);
        SalesforceClient client = new SalesforceClient(conn);
        String callback = "http://localhost:8085/callback";
        // Listens on 8085, the port in the callback URL that the authorization request names.
        com.selnorio.sfdc.sf.OAuthCallbackServer server = new com.selnorio.sfdc.sf.OAuthCallbackServer(8085);
        server.start();
        String verifier = SalesforceClient.generateCodeVerifier();
        // The authorization URL carries the challenge computed from the verifier, and the same
        // verifier must be sent later with the code.
        String authUrl = client.buildAuthorizationUrl(callback, SalesforceClient.computeCodeChallenge(verifier));

        // The browser follows the stand-in's redirect back to the callback server.
        HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
        // Following the redirect reaches the callback server, which answers 200 and completes its
        // future with the code.
        assertEquals(200, browser.send(HttpRequest.newBuilder(URI.create(authUrl)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        String code = server.getCodeFuture().get(5, java.util.concurrent.TimeUnit.SECONDS);
        // The exchange logs the connection in and fills in its org name.
        client.exchangeCodeForToken(code, callback, verifier);
        assertEquals("Acme Sample Org", conn.getOrgName());

        // A code exchanged with another verifier is refused.
        HttpResponse<String> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                client.buildAuthorizationUrl(callback, SalesforceClient.computeCodeChallenge(verifier)))).build(),
                HttpResponse.BodyHandlers.ofString());
        // Without following redirects, the code is read from the Location header as a user would
        // paste it; it starts right after "code=", which is 5 characters long.
        String pasted = redirect.headers().firstValue("Location").orElseThrow();
        String code2 = pasted.substring(pasted.indexOf("code=") + 5);
        // Exchanging that code with a fresh verifier fails with invalid_grant, since the challenge
        // came from the first verifier.
        Exception ex = assertThrows(Exception.class, () -> client.exchangeCodeForToken(code2, callback,
                SalesforceClient.generateCodeVerifier()));
        assertTrue(ex.getMessage().contains("invalid_grant"), ex.getMessage());
        sf.stop();
    }

    /** A forward proxy on loopback that asks for Basic credentials. */
    private static HttpServer proxy(String user, String pass, AtomicInteger authorized) throws Exception {
        // The Proxy-Authorization value a client must send: Basic followed by the Base64 of
        // user:pass.
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
        // Forwards with no proxy, so the proxy's own calls do not loop back through it while the
        // test's proxy settings are active.
        HttpClient direct = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
        // Port 0 lets the system pick a free port; the test reads it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Closing the exchange in try-with-resources covers every path, including the early
            // 407 return.
            try (ex) {
                // A missing or wrong header gets 407 with a Basic challenge and no body, marked by
                // -1.
                if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
                    ex.sendResponseHeaders(407, -1);
                    return;
                }
                authorized.incrementAndGet();
                byte[] body = ex.getRequestBody().readAllBytes();
                // A proxied request carries an absolute URI, which is reused as is for the
                // upstream call; an empty body is sent as no body.
                HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(ex.getRequestURI().toString()))
                        .method(ex.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofByteArray(body));
                // Only these three headers are copied; Proxy-Authorization and the rest stay at
                // the proxy.
                for (String h : new String[]{"Authorization", "Content-Type", "Accept"}) {
                    String v = ex.getRequestHeaders().getFirst(h);
                    if (v != null) rb.header(h, v);
                }
                HttpResponse<byte[]> r = direct.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
                r.headers().firstValue("Content-Type").ifPresent(v -> ex.getResponseHeaders().set("Content-Type", v));
                // -1 marks an empty response body; otherwise the exact length is sent ahead of the
                // bytes.
                ex.sendResponseHeaders(r.statusCode(), r.body().length == 0 ? -1 : r.body().length);
                ex.getResponseBody().write(r.body());
            } catch (Exception e) {
                // Wraps checked failures so the handler lambda can rethrow them.
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }
}
