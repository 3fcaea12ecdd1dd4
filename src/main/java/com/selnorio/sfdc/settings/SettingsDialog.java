/*
 * Builds and runs a modal settings window with four tabs: proxy, miscellaneous flags,
 * failure-email notifications and license activation. Each call to show() rebuilds the whole UI,
 * reading proxy values from a per-package Preferences node and everything else from the
 * AppSettings singleton. Save checks the proxy and notification inputs first, then writes proxy
 * keys to Preferences and JVM system properties, and writes flags and notification fields into
 * AppSettings data saved as "app.json". The chosen email sender lives in three instance fields
 * shared by the search worker, the result list, the Clear link and Save. Two SwingWorkers do
 * network work off the event thread: the user search here and SenderActivationWorker, which reads
 * activationClient, subscriptionIdField and showStatus from this class.
 */
package com.selnorio.sfdc.settings;

import com.selnorio.sfdc.Main;
import com.selnorio.sfdc.api.SalesforceClient;
import com.selnorio.sfdc.config.AppSettings;
import com.selnorio.sfdc.license.LicenseManager;
import com.selnorio.sfdc.settings.components.ActionButton;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.json.JSONObject;

/**
 * Modal Settings dialog with Proxy Configuration, Miscellaneous, Notifications and License tabs.
 *
 * <p>The <em>Notifications</em> tab sender picker uses an inline live search panel:
 * type a name, email, username, or Salesforce ID and press <b>Enter</b> or click
 * <b>Search</b> to populate the result list, then click a row to assign it as the sender.
 * </p>
 *
 * <p>A read-only <em>This Installation</em> section at the top of the License tab
 * shows the current {@code Activation ID} and {@code Subscription ID}
 * with one-click copy buttons. The <em>Activate with a Different Subscription</em>
 * section below it lets the user validate and register a new subscription via
 * {@link LicenseManager} without leaving the app.</p>
 */
public class SettingsDialog {

    /**
     * Used only to record a failed save of the notification settings; the user is not shown that
     * failure.
     */
    private static final Logger logger = Logger.getLogger(SettingsDialog.class.getName());

    /**
     * Parent of the dialog and anchor for its position; it also parents the post-save message,
     * because the dialog is already disposed by then.
     */
    private final Window owner;
    /**
     * Null when the one-argument constructor is used; the search field, Search button and result
     * list are then disabled and the sender warning row is shown.
     */
    final SalesforceClient client;
    /**
     * Package-visible so SenderActivationWorker can call activate on it from its background
     * thread; that worker skips the call when this is null.
     */
    final LicenseManager activationClient;

    // ── Fields referenced across inner workers / helpers ─────────────────────
    private JCheckBox  proxyEnabledBox;
    /**
     * Created by buildMiscellaneousTab and read by the Save handler; it is null until show() has
     * run.
     */
    private JCheckBox  localLoggingBox;
    /**
     * Its selection is stored under the "allow_history_deletion" key when the user saves.
     */
    private JCheckBox  historyDeletionBox;
    /** Logging state when the dialog was opened; compared on save. */
    private boolean    localLoggingEnabled;
    /** Whether to send a failure notification email. */
    private JCheckBox  notifyOnFailureBox;

    /** Free-text search field for Salesforce user lookup. */
    private JTextField  userSearchField;
    /** Live search results shown under the search field. */
    DefaultListModel<SalesforceUser> userModel;
    /** Visible list of search results; clicking a row selects the sender. */
    JList<SalesforceUser> userList;
    /** Label showing the currently selected sender. */
    JLabel     senderLabel;
    /** SF User ID of the configured sender (empty = none selected). */
    String     senderId    = "";
    /** Display name of the configured sender. */
    String     senderName  = "";
    /** Email of the configured sender. */
    String     senderEmail = "";
    /**
     * These four notification inputs are created in buildNotificationsTab and are read on Save
     * only while the failure-notification checkbox is selected.
     */
    private JTextField  sendToField;
    private JTextField  ccField;
    private JTextField  subjectField;
    private JTextArea   bodyArea;
    /**
     * The proxy fields start with the stored Preferences values; an empty string is used when a
     * key is absent.
     */
    private JTextField  proxyHostField;

    private JTextField  proxyPortField;
    private JTextField  proxyUserField;
    /**
     * getPassword returns a char array, and the Save handler converts it to a String before
     * storing it.
     */
    private JPasswordField proxyPasswordField;

    // ── License tab fields ────────────────────────────────────────────────────

    /** Text field for entering a new Subscription ID to validate and activate. */
    JTextField  subscriptionIdField;
    /** Status label updated by the activation worker. */
    private JLabel     statusLabel;

    /** The top-level dialog. */
    private JDialog    dialog;

    /** The tab pane; the selected index is kept in a static field so it survives re-open. */
    private JTabbedPane tabbedPane;
    /**
     * Static, so every SettingsDialog in the JVM shares it; the tab change listener updates it and
     * show() clamps it when the dialog opens again.
     */
    private static int selectedTabIndex = 0;

    /**
     * Builds a dialog with no Salesforce client and no license manager. Sender search is then
     * unavailable and the Notifications tab explains why.
     */
    public SettingsDialog(Window owner) {
        this(owner, null, null);
    }

    /**
     * Constructs a new SettingsDialog with the specified dependencies.
     * 
     * @param owner the window that owns this dialog
     * @param client the Salesforce client instance
     * @param activationClient the license validation manager instance
     */
    public SettingsDialog(Window owner, SalesforceClient client,
                          LicenseManager activationClient) {
        // Only stores the dependencies; no Swing component exists until show() is called, so
        // showStatus and the worker-facing fields are null before that.
        this.owner            = owner;
        this.client           = client;
        this.activationClient = activationClient;
    }

    /**
     * Every call creates a new JDialog and new components. Because the modality is
     * APPLICATION_MODAL, the setVisible(true) call at the end blocks until the dialog is disposed,
     * so this method returns only after Save or Cancel or after the window is closed.
     */
    public final void show() {
        dialog = new JDialog(owner, "Settings", Dialog.ModalityType.APPLICATION_MODAL);
        // Fixed starting size of 720 by 680 pixels; the user may resize, and the Notifications tab
        // scrolls vertically when its content is taller.
        dialog.setSize(720, 680);
        dialog.setLocationRelativeTo(owner);
        dialog.setResizable(true);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Color.decode("#f8f9fa"));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel headerTitle = new JLabel("Settings");
        headerTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        headerTitle.setForeground(Color.WHITE);
        header.add(headerTitle, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // Tab order matters: index 0 is Proxy, 1 Miscellaneous, 2 Notifications and 3 License. The
        // validation code jumps to indexes 0 and 2 directly, so reordering tabs would send the
        // user to the wrong page.
        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tabbedPane.setBackground(Color.decode("#f8f9fa"));

        // Passed to SenderActivationWorker as its owner, giving the worker access to
        // activationClient, subscriptionIdField and showStatus.
        final SettingsDialog self = this;
        // The node is per package. Any class in com.selnorio.sfdc.settings that uses
        // userNodeForPackage reads and writes the same proxy.* keys.
        final Preferences prefs = Preferences.userNodeForPackage(ConnectionPanel.class);

        // ── Proxy Tab ─────────────────────────────────────────────────────────
        JPanel proxyPanel = new JPanel();
        proxyPanel.setLayout(new BoxLayout(proxyPanel, BoxLayout.Y_AXIS));
        proxyPanel.setBackground(Color.decode("#f8f9fa"));
        proxyPanel.setBorder(new EmptyBorder(20, 24, 20, 24));

        proxyEnabledBox = new JCheckBox("Enable Proxy");
        proxyEnabledBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        proxyEnabledBox.setOpaque(false);
        // Defaults to unchecked when "proxy.enabled" has never been stored.
        proxyEnabledBox.setSelected(prefs.getBoolean("proxy.enabled", false));
        proxyEnabledBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        proxyHostField = createTextField(prefs.get("proxy.host", ""));
        proxyPortField = createTextField(prefs.get("proxy.port", ""));
        proxyUserField = createTextField(prefs.get("proxy.username", ""));
        proxyPasswordField = new JPasswordField(prefs.get("proxy.password", ""));
        proxyPasswordField.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Enables or disables all four proxy inputs together from the checkbox state. It runs on
        // each checkbox click and once after the fields are built, so the initial state matches
        // the stored flag.
        Runnable setProxyFieldsEnabled = () -> {
            boolean enabled = proxyEnabledBox.isSelected();
            proxyHostField.setEnabled(enabled);
            proxyPortField.setEnabled(enabled);
            proxyUserField.setEnabled(enabled);
            proxyPasswordField.setEnabled(enabled);
        };
        proxyEnabledBox.addActionListener(e -> setProxyFieldsEnabled.run());

        proxyPanel.add(proxyEnabledBox);
        proxyPanel.add(Box.createVerticalStrut(12));
        // Each call appends a label, a 3-pixel gap, the field and a 10-pixel gap, and caps the
        // field height at 34 pixels.
        addLabeledField(proxyPanel, "Proxy Host", proxyHostField);
        addLabeledField(proxyPanel, "Proxy Port", proxyPortField);
        addLabeledField(proxyPanel, "Username (optional)", proxyUserField);
        addLabeledField(proxyPanel, "Password (optional)", proxyPasswordField);
        // Vertical glue takes the spare height, so the fields stay packed at the top when the
        // dialog is enlarged.
        proxyPanel.add(Box.createVerticalGlue());
        setProxyFieldsEnabled.run();

        tabbedPane.addTab("  Proxy Configuration  ", proxyPanel);

        // Besides returning the panel, this call creates localLoggingBox and historyDeletionBox
        // and records localLoggingEnabled, which the Save handler compares against later.
        tabbedPane.addTab("  Miscellaneous  ", buildMiscellaneousTab());

        // This call also reloads senderId, senderName and senderEmail from settings and creates
        // every notification field that Save reads.
        tabbedPane.addTab("  Notifications  ", buildNotificationsTab());

        // ── License Tab ───────────────────────────────────────────────────────
        final AppSettings appSettings     = loadAppSettings();

        // Laid out top to bottom with BoxLayout; children set LEFT_ALIGNMENT so their left edges
        // line up.
        JPanel licensePanel = new JPanel();
        licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));
        licensePanel.setBackground(Color.decode("#f8f9fa"));
        licensePanel.setBorder(new EmptyBorder(24, 28, 24, 28));

        // ── Section: This Installation ────────────────────────────────────────
        JLabel installSection = new JLabel("This Installation");
        installSection.setFont(new Font("Tahoma", Font.BOLD, 15));
        installSection.setForeground(Color.decode("#212529"));
        installSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        licensePanel.add(installSection);
        licensePanel.add(Box.createVerticalStrut(12));

        // appSettings is null when AppSettings.getInstance failed; both IDs are then null and the
        // rows show their placeholder text.
        String currentActivationId = appSettings != null ? appSettings.getActivationId()   : null;
        String currentSubId        = appSettings != null ? appSettings.getSubscriptionId() : null;

        // The third argument is true only for a non-null, non-blank ID. It picks the darker text
        // color and enables Copy. For example, an Activation ID of "   " counts as blank, so the
        // row shows "(not yet activated)" and Copy stays disabled.
        licensePanel.add(createReadOnlyRow("Activation ID",
                currentActivationId != null && !currentActivationId.isBlank()
                        ? currentActivationId : "(not yet activated)",
                currentActivationId != null && !currentActivationId.isBlank()));
        licensePanel.add(Box.createVerticalStrut(10));
        licensePanel.add(createReadOnlyRow("Subscription ID",
                currentSubId != null && !currentSubId.isBlank()
                        ? currentSubId : "(none)",
                currentSubId != null && !currentSubId.isBlank()));
        licensePanel.add(Box.createVerticalStrut(6));

        // Plain HTML in a JLabel, used here for grey colored text.
        JLabel installHint = new JLabel("<html><div style='color:#6c757d'>"
                + "The <b>Activation ID</b> uniquely identifies this machine. "
                + "Use it when contacting support."
                + "</div></html>");
        installHint.setFont(new Font("Tahoma", Font.PLAIN, 12));
        installHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        licensePanel.add(installHint);
        licensePanel.add(Box.createVerticalStrut(28));

        // ── Section: Activate with a Different Subscription ───────────────────
        JLabel activationSection = new JLabel("Activate with a Different Subscription");
        activationSection.setFont(new Font("Tahoma", Font.BOLD, 15));
        activationSection.setForeground(Color.decode("#212529"));
        activationSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        licensePanel.add(activationSection);
        licensePanel.add(Box.createVerticalStrut(6));

        // The 580px width in the HTML makes this label wrap instead of growing one long line.
        JLabel activationDesc = new JLabel("<html><div style='color:#6c757d;width:580px'>"
                + "Enter a 10-digit Subscription ID to register this machine "
                + "under a different subscription. The server will check "
                + "max-installations and validity before creating a new Activation."
                + "</div></html>");
        activationDesc.setFont(new Font("Tahoma", Font.PLAIN, 12));
        activationDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        licensePanel.add(activationDesc);
        licensePanel.add(Box.createVerticalStrut(10));

        // Package-visible because SenderActivationWorker clears this field after a successful
        // activation.
        subscriptionIdField = new JTextField();
        subscriptionIdField.setFont(new Font("Monospaced", Font.PLAIN, 15));
        subscriptionIdField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Under BoxLayout the maximum size sets the limits: the width may stretch across the
        // panel, while the height stays at 34 pixels.
        subscriptionIdField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        // Only look-and-feels that read this client property draw the hint text; the others ignore
        // it.
        subscriptionIdField.putClientProperty("JTextField.placeholderText",
                "10-digit Subscription ID");
        licensePanel.add(subscriptionIdField);
        licensePanel.add(Box.createVerticalStrut(10));

        ActionButton validateBtn = new ActionButton(
                "Validate & Activate", ActionButton.ButtonStyle.PRIMARY);
        validateBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        licensePanel.add(validateBtn);
        licensePanel.add(Box.createVerticalStrut(10));

        // Starts as a single space so the label keeps one line of height and the layout does not
        // jump when the first status appears.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        licensePanel.add(statusLabel);
        licensePanel.add(Box.createVerticalGlue());

        // Trims the input and requires exactly ten digits 0–9 for the whole string. For example, "
        // 1234567890 " passes after trimming, while "12345 67890" fails and only the red status is
        // shown.
        validateBtn.addActionListener(e -> {
            String inputId = subscriptionIdField.getText().trim();
            if (!inputId.matches("\\d{10}")) {
                showStatus(false, "Subscription ID must be exactly 10 digits."); return;
            }
            // Disabled so a second activation cannot start while one is running; the worker's
            // done() enables it again whether activation succeeds or fails.
            validateBtn.setEnabled(false);
            // A null first argument gives the grey status with no check or cross mark.
            showStatus(null, "Validating subscription and activating…");
            // activate runs on a worker thread and the status is updated in done() on the event
            // thread. This happens on its own, apart from Save or Cancel.
            new SenderActivationWorker(self, inputId, appSettings, validateBtn).execute();
        });

        tabbedPane.addTab("  License  ", licensePanel);
        // Clamped to the last tab index, because setSelectedIndex throws for an index past the
        // end.
        tabbedPane.setSelectedIndex(Math.min(selectedTabIndex, tabbedPane.getTabCount() - 1));
        // Added only after every tab exists. Adding the first tab selects index 0 and fires a
        // change event, so an earlier listener would overwrite the remembered index before it was
        // read.
        tabbedPane.addChangeListener(e -> selectedTabIndex = tabbedPane.getSelectedIndex());
        root.add(tabbedPane, BorderLayout.CENTER);

        // ── Footer ────────────────────────────────────────────────────────────
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        // The footer uses the same background as the root panel.
        footer.setBackground(Color.decode("#f8f9fa"));
        // The matte border draws a one-pixel line on the top edge only, separating the footer from
        // the tabs.
        footer.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
                new EmptyBorder(0, 16, 0, 16)));
        ActionButton saveBtn = new ActionButton("Save", ActionButton.ButtonStyle.PRIMARY);
        ActionButton cancelBtn = new ActionButton("Cancel", ActionButton.ButtonStyle.SECONDARY);
        // Discards every unsaved edit. An activation already done on the License tab is not
        // undone, because it never depended on Save.
        cancelBtn.addActionListener(e -> dialog.dispose());



        // Validation runs in order: proxy first, then notifications if enabled. The first failure
        // switches to the matching tab, shows a warning and returns with nothing written and the
        // dialog still open. After validation passes, the handler writes proxy Preferences and
        // system properties, then the AppSettings flags, then the notification fields, disposes
        // the dialog and, last, may show a notice.
        saveBtn.addActionListener(e -> {
            boolean proxyEnabled = proxyEnabledBox.isSelected();
            String host = proxyHostField.getText().trim();
            String port = proxyPortField.getText().trim();
            String username = proxyUserField.getText().trim();
            String password = new String(proxyPasswordField.getPassword());

            // A host is required only when the proxy is enabled; with the proxy disabled, any text
            // left in these fields is still stored.
            if (proxyEnabled && host.isEmpty()) {
                tabbedPane.setSelectedIndex(0);
                JOptionPane.showMessageDialog(dialog, "Proxy Host is required when proxy is enabled.", "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // An empty port is allowed; otherwise the value must parse as an int. For example,
            // "80a" fails and jumps to tab 0.
            if (proxyEnabled && !port.isEmpty()) {
                try { Integer.parseInt(port); } 
                catch (NumberFormatException ex) {
                    tabbedPane.setSelectedIndex(0);
                    JOptionPane.showMessageDialog(dialog, "Proxy Port must be a number.", "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // ── Notifications validation ───────────────────────────────────────────
            boolean notifyOnFailure = notifyOnFailureBox.isSelected();

            // When notifications are off, no notification field is checked, and the save step
            // below blanks all of them.
            if (notifyOnFailure) {
                if (senderId == null || senderId.isEmpty()) {
                    tabbedPane.setSelectedIndex(2);
                    // The second line of the message depends on client: without one, the user is
                    // told to reopen Settings after logging in, because search is disabled here.
                    JOptionPane.showMessageDialog(dialog,
                            "<html>Please select a Salesforce user as the email sender."
                            + "<br>"
                            + (client == null
                               ? "Open Settings from the dashboard after logging in."
                               : "Use the search box above to find and select a user.")
                            + "</html>",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // At least one recipient is needed; commas or semicolons between addresses are
                // accepted by findInvalidEmail.
                String toVal = sendToField.getText().trim();
                if (toVal.isEmpty()) {
                    tabbedPane.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dialog,
                            "At least one recipient email address is required in 'Send To'.",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Returns a ready-made message naming the first bad address, or null when every
                // address passes.
                String invalidTo = findInvalidEmail(toVal);
                if (invalidTo != null) {
                    tabbedPane.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dialog,
                            "Invalid address in 'Send To': " + invalidTo,
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // CC is optional, so its addresses are checked only when the field has text.
                String ccVal = ccField.getText().trim();
                if (!ccVal.isEmpty()) {
                    String invalidCc = findInvalidEmail(ccVal);
                    if (invalidCc != null) {
                        tabbedPane.setSelectedIndex(2);
                        JOptionPane.showMessageDialog(dialog,
                                "Invalid address in 'CC': " + invalidCc,
                                "Validation", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }

                // Only an empty subject is rejected; the {jobName}-style placeholders are not
                // checked.
                if (subjectField.getText().trim().isEmpty()) {
                    tabbedPane.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dialog,
                            "Email subject is required.",
                            "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Runs only after every validation has passed; host, port and credentials are stored
            // even when the proxy is disabled, so they reappear next time.
            prefs.putBoolean("proxy.enabled", proxyEnabled);
            prefs.put("proxy.host", host);
            prefs.put("proxy.port", port);
            prefs.put("proxy.username", username);
            prefs.put("proxy.password", password);

            // These properties apply to the running JVM at once. With an empty port, the port
            // properties are cleared rather than set to an empty string.
            if (proxyEnabled && !host.isEmpty()) {
                System.setProperty("http.proxyHost", host);
                System.setProperty("https.proxyHost", host);
                if (!port.isEmpty()) {
                    System.setProperty("http.proxyPort", port);
                    System.setProperty("https.proxyPort", port);
                } else {
                    System.clearProperty("http.proxyPort");
                    System.clearProperty("https.proxyPort");
                }
                // The user and password properties are set only when a username is given;
                // otherwise all four credential properties are cleared.
                if (!username.isEmpty()) {
                    System.setProperty("http.proxyUser", username);
                    System.setProperty("https.proxyUser", username);
                    System.setProperty("http.proxyPassword", password);
                    System.setProperty("https.proxyPassword", password);
                } else {
                    for (String prop : new String[]{"http.proxyUser","https.proxyUser","http.proxyPassword","https.proxyPassword"}) {
                        System.clearProperty(prop);
                    }
                }
            } else {
                // When the proxy is disabled, all eight proxy properties are removed from the JVM,
                // whatever was set before.
                for (String prop : new String[]{"http.proxyHost","https.proxyHost","http.proxyPort","https.proxyPort","http.proxyUser","https.proxyUser","http.proxyPassword","https.proxyPassword"}) {
                    System.clearProperty(prop);
                }
            }
            boolean loggingEnabled = localLoggingBox.isSelected();
            try {
                // Writes into the shared data object of the AppSettings singleton and saves it to
                // "app.json"; the notification block below saves the same object again.
                AppSettings settings = AppSettings.getInstance();
                settings.data.put("logging_enabled", loggingEnabled);
                settings.save("app.json", settings.data);
                // The deletion flag is read only after the logging flag has been stored.
                boolean deletionAllowed = historyDeletionBox.isSelected();
                settings.data.put("allow_history_deletion", deletionAllowed);
                settings.save("app.json", settings.data);
                // Logging is set up right away only when it is turned on; turning it off only
                // stores the flag here.
                if (loggingEnabled) {
                    Main.initLogging();
                }
            } catch (Exception ex) {
                // The error is shown, but the handler goes on to save the notifications and close
                // the dialog.
                JOptionPane.showMessageDialog(dialog, "Could not save the settings: " + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }

            // Persist notification settings
            try {
                // When notifications are off, every notification value is stored as an empty
                // string, which clears any sender, recipients, subject and body saved before. For
                // example, unchecking the box and saving sets "notif_to_emails" to "".
                AppSettings notif = AppSettings.getInstance();
                String notifSenderId    = notifyOnFailure ? senderId    : "";
                String notifSenderName  = notifyOnFailure ? senderName  : "";
                String notifSenderEmail = notifyOnFailure ? senderEmail : "";
                String notifTo          = notifyOnFailure ? sendToField.getText().trim()  : "";
                String notifCc          = notifyOnFailure ? ccField.getText().trim()      : "";
                String notifSubject     = notifyOnFailure ? subjectField.getText().trim() : "";
                String notifBody        = notifyOnFailure ? bodyArea.getText().trim()     : "";
                notif.data.put("notif_on_failure", notifyOnFailure);
                // The null checks matter for the sender values: senderId, senderName and
                // senderEmail are plain fields and are not guarded elsewhere.
                notif.data.put("notif_sf_user_id",    notifSenderId    != null ? notifSenderId    : "");
                notif.data.put("notif_sf_user_name",  notifSenderName  != null ? notifSenderName  : "");
                notif.data.put("notif_sf_user_email", notifSenderEmail != null ? notifSenderEmail : "");
                notif.data.put("notif_to_emails",     notifTo          != null ? notifTo          : "");
                notif.data.put("notif_cc_emails",     notifCc          != null ? notifCc          : "");
                notif.data.put("notif_subject",       notifSubject     != null ? notifSubject     : "");
                notif.data.put("notif_body",          notifBody        != null ? notifBody        : "");
                notif.save("app.json", notif.data);
            } catch (Exception ex) {
                // The failure is only logged; the dialog still closes as if the save had worked.
                logger.warning("Could not save notification settings: " + ex.getMessage());
            }

            // Disposing ends the modal loop, so the setVisible call in show() returns after this.
            dialog.dispose();

            // Compared against the snapshot taken when the Miscellaneous tab was built. The notice
            // appears when logging was switched on or off, and it is parented to the owner because
            // the dialog is already gone.
            if (loggingEnabled != localLoggingEnabled) {
                JOptionPane.showMessageDialog(owner,
                        "<html>Miscellaneous settings saved.<br>"
                        + "The <b>Logs</b> tab will appear after your next login.</html>",
                        "Settings Saved", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // FlowLayout.RIGHT with Cancel added first puts Save on the far right.
        footer.add(cancelBtn);
        footer.add(saveBtn);
        root.add(footer, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        // This call blocks until the dialog is disposed, because the dialog is application-modal.
        dialog.setVisible(true);
    }

    // ── Miscellaneous tab ─────────────────────────────────────────────────────

    private JPanel buildMiscellaneousTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#f8f9fa"));
        panel.setBorder(new EmptyBorder(20, 24, 20, 24));

        // Null when AppSettings cannot be loaded, so both checkboxes start unchecked.
        AppSettings settings = loadAppSettings();

        // Reset before the try block so that an exception from isLoggingEnabled leaves the
        // snapshot false, not a value left from an earlier show().
        localLoggingEnabled = false;
        try { localLoggingEnabled = settings != null && settings.isLoggingEnabled(); }
        catch (Exception ignored) {}

        localLoggingBox = new JCheckBox("Enable local logging");
        localLoggingBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        localLoggingBox.setOpaque(false);
        localLoggingBox.setSelected(localLoggingEnabled);
        localLoggingBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The width in the HTML div makes the hint wrap at about 520 pixels.
        JLabel hint = new JLabel("<html><div style='width:520px;color:#6c757d'>"
                + "When enabled, application activity is written to rotating log files on "
                + "your local disk. A <b>Logs</b> tab will appear on the main dashboard "
                + "where you can review and clear entries. Log files are stored in the "
                + "application home directory under the <code>logs</code> folder."
                + "</div></html>");
        hint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel loggingCard = new JPanel();
        loggingCard.setLayout(new BoxLayout(loggingCard, BoxLayout.Y_AXIS));
        loggingCard.setOpaque(false);
        loggingCard.add(localLoggingBox);
        loggingCard.add(Box.createVerticalStrut(8));
        loggingCard.add(hint);

        // The section panel puts its title at NORTH, so the content goes into CENTER below it.
        JPanel card = createSectionPanel("Logging");
        card.add(loggingCard, BorderLayout.CENTER);

        // ── History Deletion card ──────────────────────────────────────────────
        boolean deletionAllowed = settings != null && settings.isHistoryDeletionAllowed();

        // Starts from the stored value when settings loaded; otherwise it starts unchecked.
        historyDeletionBox = new JCheckBox("Allow History Deletion");
        historyDeletionBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        historyDeletionBox.setOpaque(false);
        historyDeletionBox.setSelected(deletionAllowed);
        historyDeletionBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel deletionHint = new JLabel("<html><div style='width:520px;color:#6c757d'>"
                + "When enabled, a <b>Clear History</b> link appears on the <b>Manual Exports</b> "
                + "and <b>Scheduled Jobs</b> subtabs, letting you permanently delete all run history "
                + "records. Disable this to prevent accidental deletion of historical data."
                + "</div></html>");
        deletionHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        deletionHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel deletionCard = new JPanel();
        deletionCard.setLayout(new BoxLayout(deletionCard, BoxLayout.Y_AXIS));
        deletionCard.setOpaque(false);
        deletionCard.add(historyDeletionBox);
        deletionCard.add(Box.createVerticalStrut(8));
        deletionCard.add(deletionHint);

        JPanel deletionSection = createSectionPanel("History Deletion");
        deletionSection.add(deletionCard, BorderLayout.CENTER);

        // A 16-pixel strut separates the two cards; the closing glue keeps them at the top.
        panel.add(card);
        panel.add(Box.createVerticalStrut(16));
        panel.add(deletionSection);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Creates a bordered, padded card panel with a bold title at the top.
     */
    private static JPanel createSectionPanel(String title) {
        // The card uses BorderLayout with a 10-pixel vertical gap between heading and content. It
        // has a white fill, a one-pixel line border and inner padding, and LEFT_ALIGNMENT so it
        // lines up inside a BoxLayout parent.
        JPanel card = new JPanel(new BorderLayout(0, 10));
        card.setBackground(Color.WHITE);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6")),
                new EmptyBorder(14, 16, 16, 16)));

        JLabel heading = new JLabel(title);
        heading.setFont(new Font("Tahoma", Font.BOLD, 15));
        heading.setForeground(Color.decode("#212529"));

        card.add(heading, BorderLayout.NORTH);
        return card;
    }

    // ── Notifications tab ────────────────────────────────────────────────────

    private Component buildNotificationsTab() {
        // If getInstance throws, settings stays null and every field below falls back to its empty
        // or default value.
        AppSettings settings = null;
        try { settings = AppSettings.getInstance(); } catch (Exception ignored) {}

        // Restore persisted sender into instance fields so search/save work correctly
        senderId    = settings != null ? settings.data.optString("notif_sf_user_id", "")    : "";
        senderName  = settings != null ? settings.data.optString("notif_sf_user_name", "")  : "";
        senderEmail = settings != null ? settings.data.optString("notif_sf_user_email", "") : "";

        /** JPanel that always tracks the viewport width so nothing is clipped horizontally. */
        final class ScrollablePanel extends JPanel implements Scrollable {
            /**
             * Tracking the viewport width keeps the content as wide as the scroll pane, so HTML
             * labels wrap instead of pushing sideways. Not tracking the height lets tall content
             * scroll vertically. One scroll unit is 16 pixels and one block is 60.
             */
            @Override public final Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            @Override public final int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
            @Override public final int getScrollableBlockIncrement(Rectangle r, int o, int d) { return 60; }
            @Override public final boolean getScrollableTracksViewportWidth()  { return true;  }
            @Override public final boolean getScrollableTracksViewportHeight() { return false; }
        }
        ScrollablePanel content = new ScrollablePanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Color.decode("#f8f9fa"));
        content.setBorder(new EmptyBorder(20, 24, 20, 24));

        // ── Enable checkbox ───────────────────────────────────────────────────
        notifyOnFailureBox = new JCheckBox("Send email notification when a scheduled job fails");
        notifyOnFailureBox.setFont(new Font("Tahoma", Font.BOLD, 15));
        notifyOnFailureBox.setOpaque(false);
        notifyOnFailureBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        notifyOnFailureBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        // With no settings, the checkbox keeps its default unchecked state.
        if (settings != null) notifyOnFailureBox.setSelected(settings.isNotifyOnFailure());
        content.add(notifyOnFailureBox);
        content.add(Box.createVerticalStrut(16));

        // ── Sender Section ────────────────────────────────────────────────────
        if (client == null) {
            // The warning row is built only when there is no client, which is when search is
            // unavailable.
            Color orange = Color.decode("#e65100");
            // Painted triangle-! icon
            Icon warnIcon = new Icon() {
                // The icon is 14 by 13 pixels, matching the triangle drawn below.
                public int getIconWidth()  { return 14; }
                public int getIconHeight() { return 13; }
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Draws on a copy of the Graphics, so the antialiasing, stroke, color and font
                    // changes do not leak into the label's own painting; the copy is disposed at
                    // the end.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(orange);
                    g2.setStroke(new BasicStroke(1.5f,
                            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The apex is at (x+7, y) and the base runs from (x, y+13) to (x+14, y+13),
                    // filling the 14-by-13 icon box.
                    g2.drawPolygon(
                            new int[]{x + 7,  x,        x + 14},
                            new int[]{y,      y + 13,   y + 13}, 3);
                    g2.setFont(new Font("Dialog", Font.BOLD, 8));
                    FontMetrics fm = g2.getFontMetrics();
                    // Centers the "!" across the 14-pixel width: if the glyph is 3 pixels wide, it
                    // starts at x+5. The baseline is at y+11, inside the triangle's base.
                    g2.drawString("!", x + (14 - fm.stringWidth("!")) / 2, y + 11);
                    g2.dispose();
                }
            };
            JLabel warnText = new JLabel("<html><div style='width:600px'>"
                    + "Salesforce user search requires an active connection. Open Settings "
                    + "from the main dashboard after logging in to search for and select a sender."
                    + "</div></html>");
            warnText.setFont(new Font("Tahoma", Font.PLAIN, 13));
            warnText.setForeground(orange);
            JPanel warnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            warnRow.setOpaque(false);
            warnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            warnRow.add(new JLabel(warnIcon));
            warnRow.add(warnText);
            content.add(warnRow);
            content.add(Box.createVerticalStrut(12));
        }

        // ── Email Sender section ───────────────────────────────────────────────
        content.add(createHeading("Sender (Salesforce User)"));
        // A small gap between the heading and the search row.
        content.add(Box.createVerticalStrut(5));

        // Search row: [ JTextField ] [ Search ]
        userSearchField = createTextField("");
        // Whether this hint text is shown depends on the look-and-feel, as with the subscription
        // field.
        userSearchField.putClientProperty("JTextField.placeholderText",
                "Search by name, email, username, or Salesforce ID…");
        // With no client, the search field, Search button and list are disabled, and searchUsers
        // returns at once anyway.
        userSearchField.setEnabled(client != null);

        ActionButton searchBtn = new ActionButton("Search", ActionButton.ButtonStyle.OUTLINE_PRIMARY);
        // A fixed 100-by-34 size keeps the button narrow at EAST, while the field at CENTER takes
        // the rest of the row.
        searchBtn.setPreferredSize(new Dimension(100, 34));
        searchBtn.setEnabled(client != null);

        JPanel searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        searchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        searchRow.add(userSearchField, BorderLayout.CENTER);
        searchRow.add(searchBtn,       BorderLayout.EAST);
        content.add(searchRow);
        content.add(Box.createVerticalStrut(6));

        // Result list – single selection
        userModel = new DefaultListModel<>();
        // The list is backed by userModel, which searchUsers clears and fills.
        userList  = new JList<>(userModel);
        userList.setFont(new Font("Tahoma", Font.PLAIN, 13));
        // Only one user can be chosen, since exactly one sender is stored.
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userList.setVisibleRowCount(4);
        userList.setCellRenderer(new UserCellRenderer());
        // A fixed cell height spares the list from measuring each HTML cell, and it fits the four
        // visible rows into the 120-pixel scroll area.
        userList.setFixedCellHeight(28);
        userList.setEnabled(client != null);

        JScrollPane listScroll = new JScrollPane(userList);
        listScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A preferred width of 0 with an unlimited maximum lets BoxLayout stretch the list to the
        // full content width, with the height fixed at 120.
        listScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
        listScroll.setPreferredSize(new Dimension(0, 120));
        listScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        content.add(listScroll);
        content.add(Box.createVerticalStrut(6));

        // Selected sender + Clear
        senderLabel = new JLabel(senderSummary());
        senderLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        senderLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Grey when no sender is set, green when one is restored from settings.
        senderLabel.setForeground(senderId.isEmpty()
                ? Color.decode("#6c757d") : Color.decode("#1e8e3e"));

        JLabel clearSenderLink = new JLabel("<html><a href='#' style='color:#d93025'>Clear</a></html>");
        clearSenderLink.setFont(new Font("Tahoma", Font.PLAIN, 13));
        clearSenderLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clearing empties all three sender fields and resets the label. The clearSelection call
        // fires a selection event with a null value, which the list listener ignores.
        clearSenderLink.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                senderId    = "";
                senderName  = "";
                senderEmail = "";
                senderLabel.setText(senderSummary());
                senderLabel.setForeground(Color.decode("#6c757d"));
                userList.clearSelection();
            }
        });

        // The summary label takes the free width at CENTER and the Clear link sits at EAST.
        JPanel senderRow = new JPanel(new BorderLayout(8, 0));
        senderRow.setOpaque(false);
        senderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        senderRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        senderRow.add(senderLabel, BorderLayout.CENTER);
        senderRow.add(clearSenderLink, BorderLayout.EAST);
        content.add(senderRow);
        content.add(Box.createVerticalStrut(16));

        // ── Recipients ────────────────────────────────────────────────────────
        sendToField = createTextField(settings != null ? settings.getNotifToEmails() : "");
        // The label promises comma-separated addresses; validation also accepts semicolons.
        addLabeledField(content, "Send To (comma-separated email addresses)", sendToField);
        // CC is loaded from settings the same way as the recipients and may stay empty.
        ccField = createTextField(settings != null ? settings.getNotifCcEmails() : "");
        addLabeledField(content, "CC (optional, comma-separated)", ccField);

        // ── Subject ───────────────────────────────────────────────────────────
        String savedSubject = settings != null ? settings.getNotifSubject() : "";
        // An empty stored subject is replaced by a default that uses the {jobName} placeholder. An
        // all-space subject is not replaced, because this uses isEmpty, unlike the body below.
        if (savedSubject.isEmpty()) savedSubject = "Scheduled Job Failed: {jobName}";
        subjectField = createTextField(savedSubject);
        addLabeledField(content, "Subject", subjectField);

        // ── Body ──────────────────────────────────────────────────────────────
        content.add(createHeading("Email Body"));
        content.add(Box.createVerticalStrut(4));
        String savedBody = settings != null ? settings.getNotifBody() : "";
        // isBlank, so a body of only spaces or newlines also falls back to the default text.
        if (savedBody.isBlank()) {
            savedBody =
                "Hi Team,\n\n" +
                "The scheduled export job \"{jobName}\" failed on {dateTime}.\n\n" +
                "Error Details:\n" +
                "{error}\n\n" +
                "Please open the SFDC File Exporter application and check the Job History tab for more details.\n\n" +
                "Regards,\nSFDC File Exporter";
        }
        // Five visible rows and zero columns: the scroll pane's sizing, not the column count, sets
        // the width.
        bodyArea = new JTextArea(savedBody, 5, 0);
        bodyArea.setFont(new Font("Tahoma", Font.PLAIN, 13));
        bodyArea.setLineWrap(true);
        bodyArea.setWrapStyleWord(true);
        JScrollPane bodyScroll = new JScrollPane(bodyArea);
        bodyScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        bodyScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
        bodyScroll.setPreferredSize(new Dimension(0, 160));
        bodyScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        content.add(bodyScroll);
        content.add(Box.createVerticalStrut(8));

        // Lists the three placeholders used in the default subject and body.
        JLabel placeholderHint = new JLabel("<html><div style='color:#6c757d'>"
                + "Available placeholders: <b>{jobName}</b>, <b>{error}</b>, <b>{dateTime}</b></div></html>");
        placeholderHint.setFont(new Font("Tahoma", Font.ITALIC, 12));
        placeholderHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        placeholderHint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        content.add(placeholderHint);
        content.add(Box.createVerticalGlue());

        // ── Listeners ─────────────────────────────────────────────────────────
        searchBtn.addActionListener(e -> searchUsers());
        // Pressing Enter in the field fires its ActionListener, so Enter and the Search button
        // both run the same search.
        userSearchField.addActionListener(e -> searchUsers());
        // Acts only when the selection has settled. A null selection, as when the model is cleared
        // for a new search, leaves the stored sender as it was.
        userList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                SalesforceUser u = userList.getSelectedValue();
                if (u != null) {
                    senderId    = u.id;
                    senderName  = u.name;
                    senderEmail = u.email;
                    senderLabel.setText(senderSummary());
                    senderLabel.setForeground(Color.decode("#1e8e3e"));
                }
            }
        });

        // Only vertical scrolling is offered; the width is handled by the panel tracking the
        // viewport.
        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Color.decode("#f8f9fa"));
        return scroll;
    }

    /**
     * Builds one line of label, read-only field and Copy button. The value is captured by the copy
     * action, so Copy places exactly the displayed text on the clipboard. Copy is disabled when
     * valid is false, so placeholder text is never copied.
     */
    private static JPanel createReadOnlyRow(String label, String value, boolean valid) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        // A fixed 130-pixel label width lines up the fields of both ID rows.
        lbl.setPreferredSize(new Dimension(130, 28));

        JTextField field = new JTextField(value);
        field.setEditable(false);
        field.setFont(new Font("Monospaced", Font.BOLD, 15));
        field.setForeground(Color.decode(valid ? "#212529" : "#6c757d"));
        field.setBackground(Color.decode("#eef1f7"));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                BorderFactory.createEmptyBorder(2, 8, 2, 8)));

        JButton copyBtn = new JButton("Copy");
        copyBtn.setFont(new Font("Tahoma", Font.PLAIN, 13));
        copyBtn.setForeground(Color.decode("#1a73e8"));
        copyBtn.setBackground(Color.decode("#ffffff"));
        copyBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#1a73e8"), 1, true),
                BorderFactory.createEmptyBorder(3, 10, 3, 10)));
        copyBtn.setFocusPainted(false);
        copyBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        copyBtn.setPreferredSize(new Dimension(72, 28));
        copyBtn.setEnabled(valid);
        // Puts the value on the system clipboard with no ownership listener.
        copyBtn.addActionListener(ev -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(value), null);
            copyBtn.setText("Copied!");
            copyBtn.setForeground(Color.decode("#1e8e3e"));
            // A one-shot 1.5-second Swing timer, which fires on the event thread, restores the
            // button's text and color.
            Timer t = new Timer(1500, te -> {
                copyBtn.setText("Copy");
                copyBtn.setForeground(Color.decode("#1a73e8"));
            });
            t.setRepeats(false);
            t.start();
        });

        row.add(lbl, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        row.add(copyBtn, BorderLayout.EAST);
        return row;
    }

    /**
     * Three states: null shows grey text, true shows green with a check mark, false shows red with
     * a cross mark. The text is placed inside HTML as given. It is called from the activate
     * button's listener and from the activation worker's done(), both on the event thread.
     */
    final void showStatus(Boolean valid, String text) {
        if (valid == null) {
            statusLabel.setText("<html><font color='#6c757d'>" + text + "</font></html>");
        } else if (valid) {
            statusLabel.setText("<html><font color='#1e8e3e'>&#10003; " + text + "</font></html>");
        } else {
            statusLabel.setText("<html><font color='#d93025'>&#10007; " + text + "</font></html>");
        }
    }

    // ── User search ───────────────────────────────────────────────────────────

    /** Simple record to hold a User row from Salesforce. */
    static final class SalesforceUser {
        /**
         * Built from search records in which a missing field becomes "", so none of these is null
         * when made by searchUsers.
         */
        final String id, name, username, email;
        SalesforceUser(String id, String name, String username, String email) {
            this.id = id; this.name = name; this.username = username; this.email = email;
        }
        /**
         * The cell renderer replaces this text for SalesforceUser values, so it shows only where
         * that renderer is not used.
         */
        @Override public final String toString() { return name + " (" + email + ") — " + username; }
    }

    /** Runs a User search query and populates {@link #userModel}. */
    private void searchUsers() {
        // An empty query or a missing client returns at once and leaves the list and the label
        // unchanged.
        String query = userSearchField.getText().trim();
        if (query.isEmpty() || client == null) return;

        // Old results are removed and the summary label shows progress at once; the label is set
        // again when the worker finishes.
        userModel.clear();
        senderLabel.setText("Searching…");
        senderLabel.setForeground(Color.decode("#6c757d"));

        new javax.swing.SwingWorker<List<SalesforceUser>, Void>() {
            @Override
            protected final List<SalesforceUser> doInBackground() throws Exception {
                // Runs on the worker thread. Each JSONObject's Id, Name, Username and Email become
                // a SalesforceUser, with "" for any missing key.
                List<JSONObject> records = client.searchUsers(query);
                List<SalesforceUser> result = new ArrayList<>();
                for (JSONObject r : records) {
                    result.add(new SalesforceUser(
                            r.optString("Id", ""),
                            r.optString("Name", ""),
                            r.optString("Username", ""),
                            r.optString("Email", "")));
                }
                return result;
            }
            @Override
            protected final void done() {
                try {
                    // get() rethrows a background failure wrapped in an ExecutionException, whose
                    // message includes the cause's class and message; the catch below shows that
                    // text.
                    List<SalesforceUser> results = get();
                    // Cleared again before adding. If two searches overlap, the one that finishes
                    // last replaces the other's rows instead of adding to them.
                    userModel.clear();
                    // With no results the label shows a red notice instead of the sender summary;
                    // the stored sender fields are not changed.
                    if (results.isEmpty()) {
                        senderLabel.setText("No users found for: " + query);
                        senderLabel.setForeground(Color.decode("#d93025"));
                    } else {
                        results.forEach(userModel::addElement);
                        // Restore selected-sender label after repopulating
                        senderLabel.setText(senderSummary());
                        senderLabel.setForeground(senderId.isEmpty()
                                ? Color.decode("#6c757d") : Color.decode("#1e8e3e"));
                    }
                } catch (Exception ex) {
                    senderLabel.setText("Search failed: " + ex.getMessage());
                    senderLabel.setForeground(Color.decode("#d93025"));
                }
            }
        }.execute();
    }

    /**
     * Shows "✓ name (email)" when a sender ID is set, and an instruction otherwise; null and empty
     * IDs are handled the same way.
     */
    final String senderSummary() {
        return (senderId == null || senderId.isEmpty())
                ? "No sender selected — search and click a user above"
                : "\u2713 " + senderName + " (" + senderEmail + ")";
    }

    /** Renders a {@link SalesforceUser} as an HTML row in the list. */
    static final class UserCellRenderer extends javax.swing.DefaultListCellRenderer {
        @Override
        public final Component getListCellRendererComponent(JList<?> list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets the selection colors and a default text; for SalesforceUser
            // values the text is then replaced with the HTML below.
            JLabel lbl = (JLabel) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            if (value instanceof SalesforceUser u) {
                // A lighter grey is used on the selected row so the email stays readable on the
                // selection background.
                String muted = isSelected ? "#aaccff" : "#6c757d";
                lbl.setText("<html><b>" + u.name + "</b> "
                        + "<span style='color:" + muted + "'>" + u.email + "</span>"
                        + " &mdash; <span style='font-size:11pt'>" + u.username + "</span></html>");
            }
            return lbl;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static AppSettings loadAppSettings() {
        // Any exception becomes null; every caller null-checks the result.
        try { return AppSettings.getInstance(); }
        catch (Exception e) { return null; }
    }

    /** Returns the first invalid address in a comma/semicolon-separated string, or {@code null} if all are valid. */
    private static String findInvalidEmail(String value) {
        for (String part : value.split("[,;]+")) {
            String addr = part.trim();
            if (!addr.isEmpty() && !addr.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
                return "\"" + addr + "\" does not appear to be a valid email address";
        }
        return null;
    }

    /**
     * Every text field gets the same font; size limits are set later by addLabeledField or by the
     * caller.
     */
    private static JTextField createTextField(String value) {
        JTextField f = new JTextField(value);
        f.setFont(new Font("Tahoma", Font.PLAIN, 15));
        return f;
    }

    /**
     * Height capped at 20 pixels, so BoxLayout gives it no extra vertical space.
     */
    private static JLabel createHeading(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Tahoma", Font.BOLD, 13));
        l.setForeground(Color.decode("#6c757d"));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        return l;
    }

    /**
     * Sets the field's alignment and a 34-pixel maximum height, replacing any maximum set before.
     * It then appends the label, a 3-pixel strut, the field and a 10-pixel strut, in that order.
     */
    private static void addLabeledField(JPanel panel, String labelText, javax.swing.JComponent field) {
        JLabel label = new JLabel(labelText);
        label.setFont(new Font("Tahoma", Font.BOLD, 13));
        label.setForeground(Color.decode("#6c757d"));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        panel.add(label);
        panel.add(Box.createVerticalStrut(3));
        panel.add(field);
        panel.add(Box.createVerticalStrut(10));
    }
}
