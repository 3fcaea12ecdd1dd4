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
    private final AtomicReference<SalesforceClient> loggedIn = new AtomicReference<>();

    @BeforeEach
    void setUp() throws Exception {
        home();
        Preferences.userNodeForPackage(LoginPanel.class).putBoolean("app.first.launch", false);
        connections = new ConnectionService();
    }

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

    private static void type(Object panel, String field, String text) throws Exception {
        JTextComponent c = get(panel, field);
        onEdt(() -> { c.setText(text); return null; });
    }

    private static void choose(Object panel, String radio) throws Exception {
        JRadioButton rb = get(panel, radio);
        onEdt(() -> { rb.doClick(); return null; });
    }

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
        assertNotNull(((JTextComponent) get(panel, "fldUsername")).getParent(), "Username row on the form");
        connectedAppClientCredentials(panel, sf.url());

        assertEquals("Acme Sample Org", loggedIn.get().getConnection().getOrgName());
        List<SalesforceConnection> saved = connections.loadAll();
        assertEquals(1, saved.size());
        assertEquals("integration@acme.test", saved.get(0).getUsername());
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
        HttpServer proxy = proxy("proxyuser", "proxypass", authorized);
        Preferences p = Preferences.userNodeForPackage(LoginPanel.class);
        p.putBoolean("proxy.enabled", true);
        p.put("proxy.host", "127.0.0.1");
        p.put("proxy.port", String.valueOf(proxy.getAddress().getPort()));
        p.put("proxy.username", "proxyuser");
        p.put("proxy.password", "proxypass");
        System.setProperty("http.nonProxyHosts", "");   // loopback goes through the proxy too

        try {
            connectedAppClientCredentials(open(), sf.url());
            assertEquals("Acme Sample Org", loggedIn.get().getConnection().getOrgName());
            assertTrue(authorized.get() >= 2, "requests went through the proxy: " + authorized.get());
        } finally {
            p.putBoolean("proxy.enabled", false);
            for (String k : new String[]{"proxyHost", "proxyPort", "proxyUser", "proxyPassword", "nonProxyHosts"}) {
                System.clearProperty("http." + k);
                System.clearProperty("https." + k);
            }
            proxy.stop(0);
            sf.stop();
        }
    }

    /** A forward proxy on loopback that asks for Basic credentials. */
    private static HttpServer proxy(String user, String pass, AtomicInteger authorized) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
        HttpClient direct = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try (ex) {
                if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
                    ex.sendResponseHeaders(407, -1);
                    return;
                }
                authorized.incrementAndGet();
                byte[] body = ex.getRequestBody().readAllBytes();
                HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(ex.getRequestURI().toString()))
                        .method(ex.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofByteArray(body));
                for (String h : new String[]{"Authorization", "Content-Type", "Accept"}) {
                    String v = ex.getRequestHeaders().getFirst(h);
                    if (v != null) rb.header(h, v);
                }
                HttpResponse<byte[]> r = direct.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
                r.headers().firstValue("Content-Type").ifPresent(v -> ex.getResponseHeaders().set("Content-Type", v));
                ex.sendResponseHeaders(r.statusCode(), r.body().length == 0 ? -1 : r.body().length);
                ex.getResponseBody().write(r.body());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }
}
