/*
 * Starts the program through Main.main with a LicensingStub that refuses every subscription, then
 * drives its dialogs on the Swing event thread as a user would. It walks the first-launch guide,
 * then the Product Setup field checks and the server refusal for an existing ID and for a first
 * registration. Next it continues offline and reaches the main frame, which reports an invalid
 * licence. Finally it tries Settings > License activation and checks that no activation ID is
 * stored. A second test runs --deactivate against a counting HTTP server and checks that no
 * request is sent.
 */
package com.selnorio.sfdc;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.Document;
import javax.swing.text.View;

import org.junit.jupiter.api.Test;

import stubs.licensing.LicensingStub;

/** Starting the program as its users do, against the licensing stand-in that refuses. */
class MainTest {

    /**
     * Sets field text on the event thread through onEdt; the null return only satisfies Callable.
     */
    private static void type(JTextField f, String text) throws Exception { onEdt(() -> { f.setText(text); return null; }); }

    @Test
    void firstRunShowsProductSetupWhoseRefusalLeavesTheLicenceInvalid() throws Exception {
        // A new user.home before Main starts, so no earlier config exists and the run counts as a
        // first launch.
        home();
        LicensingStub licensing = new LicensingStub(0);
        licensing.start();
        // Set before main so the program sends licensing calls to the stub's URL.
        System.setProperty("sfdc.licensing.url", licensing.url());
        Main.main(new String[0]);

        JDialog guide = dialog("Salesforce External App Configuration", 20_000);   // first launch
        onEdt(() -> { button(guide.getContentPane(), "Cancel").doClick(); return null; });

        JDialog setup = dialog("Product Setup", 20_000);
        // Relies on the depth-first order in which find returns the setup fields: subscription,
        // company, then email.
        List<JTextField> fields = find(setup.getContentPane(), JTextField.class, f -> true);
        JTextField subscription = fields.get(0), company = fields.get(1), email = fields.get(2);
        onEdt(() -> { button(setup.getContentPane(), "Continue").doClick(); return null; });
        // With every field empty, the company check is the one that reports.
        assertTrue(labels(setup.getContentPane()).contains("Company Name is required."));
        type(company, "Acme");
        type(email, "not-an-email");
        onEdt(() -> { button(setup.getContentPane(), "Continue").doClick(); return null; });
        assertTrue(labels(setup.getContentPane()).contains("A valid Email address is required."));

        // An existing Subscription ID: checked, then refused by the server.
        JRadioButton have = find(setup.getContentPane(), JRadioButton.class,
                r -> r.getText().contains("already have a Subscription ID")).get(0);
        onEdt(() -> { have.doClick(); return null; });
        type(subscription, "12345");
        onEdt(() -> { button(setup.getContentPane(), "Continue").doClick(); return null; });
        // Five digits are rejected locally with the length message, before any server call.
        assertTrue(labels(setup.getContentPane()).contains("Subscription ID must be exactly 10 digits."));
        type(subscription, "1234567890");
        onEdt(() -> { button(setup.getContentPane(), "Continue").doClick(); return null; });
        // The server's answer arrives asynchronously, so the label text is polled for up to 10 s.
        waitFor("refusal", 10_000, () -> labels(setup.getContentPane()).contains("Subscription is not active"));

        // First time: registration refused, the dialog offers to continue offline.
        JRadioButton first = find(setup.getContentPane(), JRadioButton.class,
                r -> r.getText().contains("first time")).get(0);
        onEdt(() -> { first.doClick(); return null; });
        type(email, "ada@acme.test");
        onEdt(() -> { button(setup.getContentPane(), "Continue").doClick(); return null; });
        // Continue Offline appears only after the registration attempt fails, so its presence is
        // polled.
        waitFor("Continue Offline", 10_000, () -> !find(setup.getContentPane(), javax.swing.AbstractButton.class,
                b -> "Continue Offline".equals(b.getText())).isEmpty());
        JLabel status = find(setup.getContentPane(), JLabel.class, l -> l.getText().contains("Could not reach")).get(0);
        // Reads the text of the label's rendered HTML view, so the assertion checks what the user
        // sees after HTML parsing, not the raw markup.
        Document shown = ((View) status.getClientProperty(BasicHTML.propertyKey)).getDocument();   // as rendered
        assertTrue(shown.getText(0, shown.getLength()).contains("server: Subscription is not active"));
        onEdt(() -> { button(setup.getContentPane(), "Continue Offline").doClick(); return null; });
        waitFor("setup closed", 5_000, () -> !setup.isShowing());

        // Picks the showing main frame by title prefix; orElseThrow fails the test if none is
        // open.
        JFrame frame = (JFrame) java.util.Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && f.getTitle().startsWith("SFDC File Exporter")).findFirst().orElseThrow();
        assertFalse(frame.getIconImages().isEmpty());
        // The licence message appears asynchronously after the frame shows, so it is polled.
        waitFor("licence message", 10_000, () -> labels(frame.getContentPane()).contains("license is invalid"));

        // Settings > License from the login screen: checked, then refused by the licensing server.
        JLabel settingsLink = find(frame.getContentPane(), JLabel.class, l -> l.getText().contains(">Settings<")).get(0);
        // Clicked from a separate thread because click waits on the event thread, and the link
        // opens a modal Settings dialog that would hold that call until the dialog closed.
        new Thread(() -> { try { click(settingsLink); } catch (Exception ignored) {} }).start();
        JDialog settings = dialog("Settings", 10_000);
        // Located by its placeholder client property, since the dialog has several text fields.
        JTextField key = find(settings.getContentPane(), JTextField.class,
                f -> "10-digit Subscription ID".equals(f.getClientProperty("JTextField.placeholderText"))).get(0);
        type(key, "123");
        onEdt(() -> { button(settings.getContentPane(), "Validate & Activate").doClick(); return null; });
        assertTrue(labels(settings.getContentPane()).contains("Subscription ID must be exactly 10 digits."));
        type(key, "1234567890");
        onEdt(() -> { button(settings.getContentPane(), "Validate & Activate").doClick(); return null; });
        waitFor("refusal", 10_000, () -> labels(settings.getContentPane()).contains("Activation failed: Subscription is not active"));
        // A refused activation must leave no activation ID in the config.
        assertFalse(com.selnorio.sfdc.util.ConfigManager.getInstance().hasActivationId());
        // Disposing the modal dialog also lets the clicking thread return.
        onEdt(() -> { settings.dispose(); return null; });
        licensing.stop();
    }

    @Test
    void deactivateWithoutAnActivationSendsNoRequest() throws Exception {
        home();
        AtomicInteger requests = new AtomicInteger();
        // Binds an ephemeral loopback port; every request is counted and answered with 500 and no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> { requests.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close(); });
        server.start();
        System.setProperty("sfdc.licensing.url", "http://localhost:" + server.getAddress().getPort());
        Main.main(new String[]{"--deactivate"});
        // Checked right after main returns: deactivating with no stored activation must not
        // contact the licensing server.
        assertEquals(0, requests.get());
        server.stop(0);
    }
}
