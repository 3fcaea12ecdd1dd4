/*
 * Drives the Settings dialog through its Save checks for the proxy, miscellaneous and notification
 * options, then confirms what was stored by building a fresh configuration object. The dialog runs
 * against a login to the Salesforce stub. It is shown asynchronously, and the test waits for its
 * window before touching any field. Fields are set on the Swing event thread by reaching the
 * dialog's private components by name, so each expected Validation message depends on which fields
 * are already filled.
 */
package com.selnorio.sfdc.ui;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.util.ConfigManager;

import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import stubs.salesforce.SalesforceStub;

/** Settings: Proxy Configuration, Miscellaneous and Notifications (License: MainTest). */
class SettingsDialogTest {

    /**
     * The generic result of get is assigned to JTextComponent, so a renamed field or one of
     * another type fails here with an exception. It does not fail later with a wrong value.
     */
    private static void type(Object owner, String field, String text) throws Exception {
        JTextComponent c = get(owner, field);
        onEdt(() -> { c.setText(text); return null; });
    }

    /**
     * This can only tick a box, never clear one. setSelected notifies item and change listeners
     * but does not fire action listeners.
     */
    private static void check(Object owner, String field) throws Exception {
        AbstractButton b = get(owner, field);
        onEdt(() -> { b.setSelected(true); return null; });
    }

    @Test
    void settingsAreCheckedSavedAndKeptAcrossARestart() throws Exception {
        home();
        SalesforceStub sf = salesforce();
        JFrame frame = onEdt(JFrame::new);
        SettingsDialog settings = new SettingsDialog(frame, login(sf));
        // show is queued on the event thread so this thread stays free to find and drive the
        // window, which dialog waits up to 10 000 ms to see.
        SwingUtilities.invokeLater(settings::show);
        JDialog dlg = dialog("Settings", 10_000);
        // The same Save button serves every failed validation attempt and the final successful
        // save.
        AbstractButton save = button(dlg.getContentPane(), "Save");

        // Proxy Configuration
        check(settings, "chkProxy");
        // With only the proxy box ticked, the empty host is the rule that fails.
        assertEquals("Proxy Host is required when proxy is enabled.", messageOf("Validation", save));
        type(settings, "fldProxyHost", "127.0.0.1");
        // With the host now set, a non-numeric port such as "80a" is reported next.
        type(settings, "fldProxyPort", "80a");
        assertEquals("Proxy Port must be a number.", messageOf("Validation", save));
        type(settings, "fldProxyPort", "3128");
        type(settings, "fldProxyUser", "proxyuser");
        type(settings, "fldProxyPass", "proxypass");

        // Miscellaneous
        check(settings, "chkLogging");
        check(settings, "chkAllowHistoryDeletion");

        // Notifications: a sender found by search, recipients, subject and body
        check(settings, "chkNotifOnFailure");
        // The check is on a substring, so other text in the same message does not fail it.
        assertTrue(messageOf("Validation", save).contains("Please select a Salesforce user as the email sender."));
        type(settings, "fldNotifSearch", "ada");
        onEdt(() -> { button(dlg.getContentPane(), "Search").doClick(); return null; });
        DefaultListModel<?> users = get(settings, "userListModel");
        // Search results reach userListModel asynchronously, so it is polled for up to 10 s until
        // exactly one user matches "ada". That row is then selected to satisfy the sender rule.
        waitFor("users", 10_000, () -> users.size() == 1);
        onEdt(() -> { ((JList<?>) get(settings, "lstUsers")).setSelectedIndex(0); return null; });
        // Send To is emptied explicitly so the recipient rule is reached whatever the field held.
        type(settings, "fldNotifTo", "");
        assertEquals("At least one recipient email address is required in 'Send To'.", messageOf("Validation", save));
        type(settings, "fldNotifTo", "ops@acme.test, not-an-address");
        assertTrue(messageOf("Validation", save).startsWith("Invalid address in 'Send To': \"not-an-address\""));
        type(settings, "fldNotifTo", "ops@acme.test");
        // "boss@" has no domain, so CC is rejected even though Send To now passes.
        type(settings, "fldNotifCc", "boss@");
        assertTrue(messageOf("Validation", save).startsWith("Invalid address in 'CC'"));
        type(settings, "fldNotifCc", "boss@acme.test");
        type(settings, "fldNotifSubject", " ");
        // A lone space counts as no subject, which shows the subject is trimmed before it is
        // checked.
        assertEquals("Email subject is required.", messageOf("Validation", save));
        type(settings, "fldNotifSubject", "Job {jobName} failed");
        type(settings, "taNotifBody", "Error: {error}");
        // The confirmation is HTML text that, with logging ticked, mentions the Logs tab. A
        // successful save also closes the dialog.
        assertTrue(messageOf("Settings Saved", save).contains("Logs</b> tab will appear"));
        assertFalse(dlg.isShowing());

        // A restart of the program reads them back.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        // Clearing the static field makes getInstance build a new ConfigManager from stored values
        // instead of returning the one in memory. The null target in set is allowed because the
        // field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        ConfigManager cfg = ConfigManager.getInstance();
        assertTrue(cfg.isLoggingEnabled());
        assertTrue(cfg.isAllowHistoryDeletion());
        assertTrue(cfg.isNotifyOnFailure());
        // The sender saved is the Id of the user picked from the search results, not the search
        // text.
        assertEquals("005000000000001AAA", cfg.getNotifSfUserId());
        assertEquals("ops@acme.test", cfg.getNotifToEmails());
        assertEquals("boss@acme.test", cfg.getNotifCcEmails());
        assertEquals("Job {jobName} failed", cfg.getNotifSubject());
        assertEquals("Error: {error}", cfg.getNotifBody());
        // Proxy settings are kept in the Preferences node of LoginPanel's package, not in
        // ConfigManager.
        Preferences p = Preferences.userNodeForPackage(LoginPanel.class);
        assertEquals("127.0.0.1:3128 proxyuser", p.get("proxy.host", "") + ":" + p.get("proxy.port", "") + " " + p.get("proxy.username", ""));
        // Saving also sets the JVM-wide http.proxyUser system property.
        assertEquals("proxyuser", System.getProperty("http.proxyUser"));
        assertFalse(p.get("proxy.password", "").contains("proxypass"), "the password is kept encrypted");
        sf.stop();
    }
}
