/*
 * Builds a modal settings window with four tabs, loads its starting values from user Preferences
 * and the ConfigManager singleton, and writes them back only after every check in Save passes.
 * show() calls one build method per tab, and each build method stores its widgets in instance
 * fields; onSave later reads those same fields, so show() must run before any listener can fire.
 * The Notifications tab searches Salesforce users on a background SwingWorker through the
 * SalesforceClient. Picking a result copies its id, name and email into the notifUser fields,
 * which onSave persists. The License tab sends a 10-digit subscription ID to LicenseService in the
 * background and reports the outcome in a status label, while the static lastTabIndex reopens the
 * last viewed tab for every later instance.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.Main;
import com.selnorio.sfdc.service.LicenseService;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.util.ConfigManager;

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
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.json.JSONObject;

/**
 * Modal Settings dialog with Proxy Configuration, Miscellaneous, Notifications, and License tabs.
 */
public class SettingsDialog {

    /**
     * Used only for the two warnings in onSave: a proxy password that could not be encrypted, and
     * notification settings that could not be saved.
     */
    private static final Logger LOG = Logger.getLogger(SettingsDialog.class.getName());

    /**
     * Parent window: the dialog is centred on it and is modal to it, and it also parents the
     * information message shown after the dialog has been disposed.
     */
    private final Window owner;
    /**
     * May be null. When it is, the user search controls are disabled, a warning row is added to
     * the Notifications tab, and the sender validation message changes its advice.
     */
    private final SalesforceClient sfClient;
    /**
     * Null when the two-argument constructor is used; the activation worker then skips the service
     * call.
     */
    private final LicenseService licenseService;

    /**
     * The widget fields below are created by the build methods during show() and read by onSave
     * and the listeners; they stay null until show() has run.
     */
    private JCheckBox  chkProxy;
    private JTextField fldProxyHost, fldProxyPort, fldProxyUser;
    private JPasswordField fldProxyPass;
    private JCheckBox  chkLogging;
    private JCheckBox  chkAllowHistoryDeletion;
    /**
     * Logging flag as it was loaded when the Miscellaneous tab was built. onSave compares the
     * checkbox against it to decide whether to show the notice about the Logs tab.
     */
    private boolean    logWas;
    private JCheckBox  chkNotifOnFailure;

    // User search / select
    private JTextField     fldNotifSearch;
    /**
     * Filled only in runUserSearch's done(), which runs on the event thread, after being cleared
     * before each search.
     */
    private DefaultListModel<UserItem> userListModel;
    private JList<UserItem> lstUsers;
    private JLabel         lblSelectedUser;
    /**
     * Currently chosen sender. It starts from the stored config, is replaced by a list selection
     * and is emptied by the Clear link. An empty id means no sender, which blocks Save while
     * failure notifications are enabled.
     */
    private String notifUserId    = "";
    private String notifUserName  = "";
    private String notifUserEmail = "";

    private JTextField  fldNotifTo, fldNotifCc, fldNotifSubject;
    private JTextArea   taNotifBody;

    /**
     * License tab input and its status line; the label's text is always set through
     * setProductKeyStatus.
     */
    private JTextField  fldProductKey;
    private JLabel      lblProductKeyStatus;

    /**
     * A new dialog is created on each show(). onSave uses it as the parent for validation warnings
     * and disposes it on success.
     */
    private JDialog dlg;
    private JTabbedPane tabs;
    /**
     * Static, so every instance in the JVM shares it. The tab change listener updates it, and
     * show() restores it after clamping it to the tab count.
     */
    private static int lastTabIndex = 0;

    /**
     * Without a license service, Validate & Activate still validates the input and runs its
     * worker, but makes no service call.
     */
    public SettingsDialog(Window owner, SalesforceClient sfClient) {
        this(owner, sfClient, null);
    }

    /**
     * Only stores the dependencies; no component exists until show() builds them.
     */
    public SettingsDialog(Window owner, SalesforceClient sfClient, LicenseService licenseService) {
        this.owner          = owner;
        this.sfClient       = sfClient;
        this.licenseService = licenseService;
    }

    /**
     * Builds the whole dialog each time it is called. Because the dialog is APPLICATION_MODAL, the
     * final setVisible(true) does not return until Cancel or a successful Save disposes it.
     */
    public void show() {
        dlg = new JDialog(owner, "Settings", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(720, 680);
        dlg.setLocationRelativeTo(owner);
        dlg.setResizable(true);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Color.decode("#f8f9fa"));

        // Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel title = new JLabel("Settings");
        title.setFont(new Font("Tahoma", Font.BOLD, 15));
        title.setForeground(Color.WHITE);
        header.add(title, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tabs.setBackground(Color.decode("#f8f9fa"));
        // Tab order matters: onSave selects index 0 for proxy errors and index 2 for notification
        // errors, so reordering these addTab calls means updating those indexes too.
        tabs.addTab("  Proxy Configuration  ", buildProxyTab());
        tabs.addTab("  Miscellaneous  ",        buildMiscTab());
        tabs.addTab("  Notifications  ",        buildNotificationsTab());
        tabs.addTab("  License  ",              buildProductKeyTab());
        // Clamps a remembered index that is out of range. For example, a stored 7 with 4 tabs
        // gives min(7, 3) = 3, the License tab.
        tabs.setSelectedIndex(Math.min(lastTabIndex, tabs.getTabCount() - 1));
        // Added after the restore, so the restore itself does not trigger it; later the index is
        // recorded on every tab change.
        tabs.addChangeListener(e -> lastTabIndex = tabs.getSelectedIndex());
        root.add(tabs, BorderLayout.CENTER);

        // Footer
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.decode("#f8f9fa"));
        footer.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
            new EmptyBorder(0, 16, 0, 16)));

        StyledButton btnSave   = new StyledButton("Save",   StyledButton.Variant.PRIMARY);
        StyledButton btnCancel = new StyledButton("Cancel", StyledButton.Variant.SECONDARY);
        // Cancel writes nothing to Preferences or the config, so all edits made in the tabs are
        // dropped.
        btnCancel.addActionListener(e -> dlg.dispose());
        // onSave may return early on a validation failure, and the dialog then stays open with the
        // offending tab selected.
        btnSave.addActionListener(e -> onSave());
        footer.add(btnCancel);
        footer.add(btnSave);
        root.add(footer, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        dlg.setVisible(true);
    }

    // ── Tab 1: Proxy ──────────────────────────────────────────────────────────

    private JPanel buildProxyTab() {
        // Node for LoginPanel's package; onSave writes to the same node, so this tab and that
        // class read and write one set of proxy.* keys.
        Preferences prefs = Preferences.userNodeForPackage(LoginPanel.class);
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#f8f9fa"));
        p.setBorder(new EmptyBorder(20, 24, 20, 24));

        chkProxy = new JCheckBox("Enable Proxy");
        chkProxy.setFont(new Font("Tahoma", Font.BOLD, 15));
        chkProxy.setOpaque(false);
        chkProxy.setSelected(prefs.getBoolean("proxy.enabled", false));
        chkProxy.setAlignmentX(Component.LEFT_ALIGNMENT);

        fldProxyHost = makeField(prefs.get("proxy.host", ""));
        fldProxyPort = makeField(prefs.get("proxy.port", ""));
        fldProxyUser = makeField(prefs.get("proxy.username", ""));
        // The password comes from LoginPanel.storedProxyPassword instead of a plain get(), because
        // onSave stores an encrypted value under proxy.password.
        fldProxyPass = new JPasswordField(LoginPanel.storedProxyPassword(prefs));
        fldProxyPass.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Enables host, port, user and password only while the checkbox is ticked. It runs on
        // every toggle and once before the panel is returned.
        Runnable setEnabled = () -> {
            boolean en = chkProxy.isSelected();
            fldProxyHost.setEnabled(en); fldProxyPort.setEnabled(en);
            fldProxyUser.setEnabled(en); fldProxyPass.setEnabled(en);
        };
        chkProxy.addActionListener(e -> setEnabled.run());

        p.add(chkProxy);
        p.add(Box.createVerticalStrut(12));
        addRow(p, "Proxy Host", fldProxyHost);
        addRow(p, "Proxy Port", fldProxyPort);
        addRow(p, "Username (optional)", fldProxyUser);
        addRow(p, "Password (optional)", fldProxyPass);
        p.add(Box.createVerticalGlue());
        // The initial run makes the fields match the loaded proxy.enabled value before the user
        // touches the checkbox.
        setEnabled.run();
        return p;
    }

    // ── Tab 2: Miscellaneous ──────────────────────────────────────────────────

    private JPanel buildMiscTab() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#f8f9fa"));
        p.setBorder(new EmptyBorder(20, 24, 20, 24));

        // safeGetConfig returns null instead of throwing, so this tab still builds with both
        // checkboxes unticked when the config is unavailable.
        ConfigManager cfg = safeGetConfig();
        // Reset before each read, so an exception from isLoggingEnabled leaves it false rather
        // than keeping a value from an earlier show().
        logWas = false;
        try { logWas = cfg != null && cfg.isLoggingEnabled(); } catch (Exception ignore) {}

        // ── Logging card ──────────────────────────────────────────────────────
        chkLogging = new JCheckBox("Enable local logging");
        chkLogging.setFont(new Font("Tahoma", Font.BOLD, 15));
        chkLogging.setOpaque(false);
        chkLogging.setSelected(logWas);
        chkLogging.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel loggingDesc = new JLabel(
            "<html><div style='width:520px;color:#6c757d'>"
          + "When enabled, application activity is written to rotating log files on your local disk. "
          + "A <b>Logs</b> tab will appear on the main dashboard where you can review and clear entries. "
          + "Log files are stored in the application home directory under the <code>logs</code> folder."
          + "</div></html>");
        loggingDesc.setFont(new Font("Tahoma", Font.PLAIN, 13));
        loggingDesc.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel loggingBody = new JPanel();
        loggingBody.setLayout(new BoxLayout(loggingBody, BoxLayout.Y_AXIS));
        loggingBody.setOpaque(false);
        loggingBody.add(chkLogging);
        loggingBody.add(Box.createVerticalStrut(8));
        loggingBody.add(loggingDesc);

        JPanel loggingCard = buildMiscCard("Logging");
        loggingCard.add(loggingBody, BorderLayout.CENTER);

        // ── History Deletion card ─────────────────────────────────────────────
        boolean allowDeletion = cfg != null && cfg.isAllowHistoryDeletion();
        chkAllowHistoryDeletion = new JCheckBox("Allow History Deletion");
        chkAllowHistoryDeletion.setFont(new Font("Tahoma", Font.BOLD, 15));
        chkAllowHistoryDeletion.setOpaque(false);
        chkAllowHistoryDeletion.setSelected(allowDeletion);
        chkAllowHistoryDeletion.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel historyDesc = new JLabel(
            "<html><div style='width:520px;color:#6c757d'>"
          + "When enabled, a <b>Clear History</b> link appears on the <b>Manual Exports</b> "
          + "and <b>Scheduled Jobs</b> subtabs, letting you permanently delete all run history records. "
          + "Disable this to prevent accidental deletion of historical data."
          + "</div></html>");
        historyDesc.setFont(new Font("Tahoma", Font.PLAIN, 13));
        historyDesc.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel historyBody = new JPanel();
        historyBody.setLayout(new BoxLayout(historyBody, BoxLayout.Y_AXIS));
        historyBody.setOpaque(false);
        historyBody.add(chkAllowHistoryDeletion);
        historyBody.add(Box.createVerticalStrut(8));
        historyBody.add(historyDesc);

        JPanel historyCard = buildMiscCard("History Deletion");
        historyCard.add(historyBody, BorderLayout.CENTER);

        // Cards are stacked top to bottom with a 16 px gap, and the glue takes up the spare height
        // so they stay at the top.
        p.add(loggingCard);
        p.add(Box.createVerticalStrut(16));
        p.add(historyCard);
        p.add(Box.createVerticalGlue());
        return p;
    }

    /**
     * Builds a white, bordered card with a BorderLayout. The title sits in NORTH and the caller
     * adds its body to CENTER.
     */
    private JPanel buildMiscCard(String title) {
        JPanel card = new JPanel(new BorderLayout(0, 10));
        card.setBackground(Color.WHITE);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.decode("#dee2e6")),
            new EmptyBorder(14, 16, 16, 16)));
        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font("Tahoma", Font.BOLD, 15));
        lbl.setForeground(Color.decode("#212529"));
        card.add(lbl, BorderLayout.NORTH);
        return card;
    }

    // ── Tab 3: Notifications ──────────────────────────────────────────────────

    private Component buildNotificationsTab() {
        // Same effect as safeGetConfig: cfg stays null on failure, and every read below falls back
        // to an empty string.
        ConfigManager cfg = null;
        try { cfg = ConfigManager.getInstance(); } catch (Exception ignore) {}

        // Pre-populate from stored config
        notifUserId    = cfg != null ? cfg.getNotifSfUserId()    : "";
        notifUserName  = cfg != null ? cfg.getNotifSfUserName()  : "";
        notifUserEmail = cfg != null ? cfg.getNotifSfUserEmail() : "";

        // Scrollable outer shell that tracks the viewport width
        class ScrollablePanel extends JPanel implements Scrollable {
            @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 16; }
            @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return 60; }
            @Override public boolean getScrollableTracksViewportWidth() { return true; }
            @Override public boolean getScrollableTracksViewportHeight() { return false; }
        }
        JPanel p = new ScrollablePanel();
        // We wrap in a JScrollPane below to handle overflow
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#f8f9fa"));
        p.setBorder(new EmptyBorder(20, 24, 20, 24));

        // ── Enable toggle ─────────────────────────────────────────────────────
        chkNotifOnFailure = new JCheckBox("Send email notification when a scheduled job fails");
        chkNotifOnFailure.setFont(new Font("Tahoma", Font.BOLD, 15));
        chkNotifOnFailure.setOpaque(false);
        chkNotifOnFailure.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 28 px so the vertical BoxLayout does not stretch the checkbox when
        // there is spare room.
        chkNotifOnFailure.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        if (cfg != null) chkNotifOnFailure.setSelected(cfg.isNotifyOnFailure());
        p.add(chkNotifOnFailure);
        p.add(Box.createVerticalStrut(16));

        // ── Warning if opened without active connection ───────────────────────
        if (sfClient == null) {
            Color amber = Color.decode("#e65100");
            // Warning triangle icon drawn with Java2D
            Icon triangleIcon = new Icon() {
                @Override public int getIconWidth()  { return 14; }
                @Override public int getIconHeight() { return 13; }
                @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Draws on a copy of the Graphics so the antialiasing hint, stroke and font do
                    // not leak to the caller; the copy is disposed at the end.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(amber);
                    g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Triangle outline
                    int[] xs = {x+7, x,    x+14};
                    int[] ys = {y,   y+13, y+13};
                    g2.drawPolygon(xs, ys, 3);
                    // Exclamation mark
                    g2.setFont(new Font("Dialog", Font.BOLD, 8));
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString("!", x + (14 - fm.stringWidth("!")) / 2, y + 11);
                    g2.dispose();
                }
            };
            JLabel lblWarn = new JLabel(
                "<html><div style='width:600px'>"
                + "Salesforce user search requires an active connection. "
                + "Open Settings from the main dashboard after logging in "
                + "to search for and select a sender."
                + "</div></html>");
            lblWarn.setFont(new Font("Tahoma", Font.PLAIN, 13));
            lblWarn.setForeground(amber);

            JPanel warnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            warnRow.setOpaque(false);
            warnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            warnRow.add(new JLabel(triangleIcon));
            warnRow.add(lblWarn);
            p.add(warnRow);
            p.add(Box.createVerticalStrut(12));
        }

        // ── Sender label ──────────────────────────────────────────────────────
        JLabel senderLabel = makeSectionLabel("Sender (Salesforce User)");
        p.add(senderLabel);
        p.add(Box.createVerticalStrut(5));

        // ── Search bar ────────────────────────────────────────────────────────
        fldNotifSearch = makeField("");
        // Client properties are read only by a look-and-feel that recognises this key; otherwise
        // the field simply shows no hint.
        fldNotifSearch.putClientProperty("JTextField.placeholderText",
                "Search by name, email, username, or Salesforce ID…");
        // runUserSearch also returns early when sfClient is null, so the Enter key cannot start a
        // search either.
        fldNotifSearch.setEnabled(sfClient != null);

        StyledButton btnSearch = new StyledButton("Search", StyledButton.Variant.OUTLINE_PRIMARY);
        btnSearch.setPreferredSize(new Dimension(100, 34));
        btnSearch.setEnabled(sfClient != null);

        JPanel searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        searchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        searchRow.add(fldNotifSearch, BorderLayout.CENTER);
        searchRow.add(btnSearch,      BorderLayout.EAST);
        p.add(searchRow);
        p.add(Box.createVerticalStrut(6));

        // ── User list ─────────────────────────────────────────────────────────
        userListModel = new DefaultListModel<>();
        lstUsers = new JList<>(userListModel);
        lstUsers.setFont(new Font("Tahoma", Font.PLAIN, 13));
        // Allows one selection at a time, because selectUserFromList takes a single sender. The
        // fixed 28 px cell height spares the list from measuring each HTML row, and 4 rows are
        // requested as visible.
        lstUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstUsers.setVisibleRowCount(4);
        lstUsers.setCellRenderer(new UserCellRenderer());
        lstUsers.setFixedCellHeight(28);
        lstUsers.setEnabled(sfClient != null);

        JScrollPane spUsers = new JScrollPane(lstUsers);
        spUsers.setAlignmentX(Component.LEFT_ALIGNMENT);
        spUsers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
        // A preferred width of 0 together with an unbounded maximum width lets BoxLayout stretch
        // the list to the panel's width, while the height stays at 120 px.
        spUsers.setPreferredSize(new Dimension(0, 120));
        spUsers.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        p.add(spUsers);
        p.add(Box.createVerticalStrut(6));

        // ── Selected user display ─────────────────────────────────────────────
        lblSelectedUser = new JLabel(selectedUserText());
        lblSelectedUser.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblSelectedUser.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Colours the label with the success colour only when a sender is already stored.
        lblSelectedUser.setForeground(notifUserId.isEmpty() ? Color.decode("#6c757d") : Color.decode("#1e8e3e"));

        // A link-styled JLabel with a mouse listener. Clicking it empties the three sender fields
        // and the list selection. The clearSelection call fires the selection listener, but
        // selectUserFromList returns at once because nothing is selected.
        JLabel btnClear = new JLabel("<html><a href='#' style='color:#d93025'>Clear</a></html>");
        btnClear.setFont(new Font("Tahoma", Font.PLAIN, 13));
        btnClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnClear.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                notifUserId = ""; notifUserName = ""; notifUserEmail = "";
                lblSelectedUser.setText(selectedUserText());
                lblSelectedUser.setForeground(Color.decode("#6c757d"));
                lstUsers.clearSelection();
            }
        });
        JPanel selectedRow = new JPanel(new BorderLayout(8, 0));
        selectedRow.setOpaque(false);
        selectedRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectedRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        selectedRow.add(lblSelectedUser, BorderLayout.CENTER);
        selectedRow.add(btnClear,        BorderLayout.EAST);
        p.add(selectedRow);
        p.add(Box.createVerticalStrut(16));

        // ── Email fields ──────────────────────────────────────────────────────
        fldNotifTo      = makeField(cfg != null ? cfg.getNotifToEmails() : "");
        addRow(p, "Send To (comma-separated email addresses)", fldNotifTo);
        fldNotifCc      = makeField(cfg != null ? cfg.getNotifCcEmails() : "");
        addRow(p, "CC (optional, comma-separated)", fldNotifCc);
        String storedSubject = cfg != null ? cfg.getNotifSubject() : "";
        // A stored empty subject is replaced by a default that uses the {jobName} placeholder, so
        // the field is never shown empty at first.
        if (storedSubject.isEmpty()) storedSubject = "Scheduled Job Failed: {jobName}";
        fldNotifSubject = makeField(storedSubject);
        addRow(p, "Subject", fldNotifSubject);

        // ── Body ──────────────────────────────────────────────────────────────
        JLabel bodyLabel = makeSectionLabel("Email Body");
        p.add(bodyLabel);
        p.add(Box.createVerticalStrut(4));
        String storedBody = cfg != null ? cfg.getNotifBody() : "";
        // A blank stored body, including one made only of whitespace, is replaced by a default
        // template. That template uses the three placeholders listed in the hint below.
        if (storedBody.isBlank()) {
            storedBody = "Hi Team,\n\nThe scheduled export job \"{jobName}\" failed on {dateTime}.\n\n"
                       + "Error Details:\n{error}\n\n"
                       + "Please open the SFDC File Exporter application and check the Job History tab for more details.\n\n"
                       + "Regards,\nSFDC File Exporter";
        }
        // Sets 5 rows and 0 columns; the width comes from the stretched scroll pane, and word
        // wrapping keeps lines inside it.
        taNotifBody = new JTextArea(storedBody, 5, 0);
        taNotifBody.setFont(new Font("Tahoma", Font.PLAIN, 13));
        taNotifBody.setLineWrap(true);
        taNotifBody.setWrapStyleWord(true);
        JScrollPane bodyScroll = new JScrollPane(taNotifBody);
        bodyScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        bodyScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
        bodyScroll.setPreferredSize(new Dimension(0, 160));
        bodyScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        p.add(bodyScroll);
        p.add(Box.createVerticalStrut(8));

        JLabel hintLabel = new JLabel(
            "<html><div style='color:#6c757d'>Available placeholders: "
          + "<b>{jobName}</b>, <b>{error}</b>, <b>{dateTime}</b>"
          + "</div></html>");
        hintLabel.setFont(new Font("Tahoma", Font.ITALIC, 12));
        hintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hintLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        p.add(hintLabel);
        p.add(Box.createVerticalGlue());

        // ── Events ────────────────────────────────────────────────────────────
        btnSearch.addActionListener(e -> runUserSearch());
        fldNotifSearch.addActionListener(e -> runUserSearch()); // Enter key
        // Events still marked as adjusting, such as during a mouse drag, are ignored, so the
        // sender is set once the selection settles.
        lstUsers.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) selectUserFromList();
        });

        // Wrap in scroll pane
        JScrollPane scroll = new JScrollPane(p, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Color.decode("#f8f9fa"));
        return scroll;
    }

    // ── Tab 4: License ────────────────────────────────────────────────────────

    private JPanel buildProductKeyTab() {
        // This cfg is also captured by the activation worker below, which reads the new activation
        // ID from it after the service call.
        ConfigManager cfg = safeGetConfig();

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#f8f9fa"));
        p.setBorder(new EmptyBorder(24, 28, 24, 28));

        // ── Section: This Installation ────────────────────────────────────────
        JLabel secInstall = new JLabel("This Installation");
        secInstall.setFont(new Font("Tahoma", Font.BOLD, 15));
        secInstall.setForeground(Color.decode("#212529"));
        secInstall.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(secInstall);
        p.add(Box.createVerticalStrut(12));

        // Activation ID row
        String activationId = cfg != null ? cfg.getActivationId() : null;
        // Show the full activation ID so the user can copy it.
        String maskedKey = (activationId != null && !activationId.isBlank())
                ? activationId
                : "(not yet activated)";
        p.add(makeIdRow("Activation ID", maskedKey, activationId != null && !activationId.isBlank()));
        p.add(Box.createVerticalStrut(10));

        // Subscription ID row
        String subscriptionId = cfg != null ? cfg.getSubscriptionId() : null;
        // Same rule as the activation row: a null or blank subscription ID shows "(none)" with
        // Copy disabled.
        p.add(makeIdRow("Subscription ID", subscriptionId != null && !subscriptionId.isBlank() ? subscriptionId : "(none)", subscriptionId != null && !subscriptionId.isBlank()));

        p.add(Box.createVerticalStrut(6));
        JLabel idInfoLabel = new JLabel(
            "<html><div style='color:#6c757d'>The <b>Activation ID</b> uniquely identifies this machine. "
          + "Use it when contacting support.</div></html>");
        idInfoLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        idInfoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(idInfoLabel);

        p.add(Box.createVerticalStrut(28));

        // ── Section: Activate with a Different Subscription ───────────────────
        JLabel secSwitch = new JLabel("Activate with a Different Subscription");
        secSwitch.setFont(new Font("Tahoma", Font.BOLD, 15));
        secSwitch.setForeground(Color.decode("#212529"));
        secSwitch.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(secSwitch);

        p.add(Box.createVerticalStrut(6));
        JLabel switchDesc = new JLabel(
            "<html><div style='color:#6c757d;width:580px'>"
          + "Enter a 10-digit Subscription ID to register this machine under a different subscription. "
          + "The server will check max-installations and validity before creating a new Activation."
          + "</div></html>");
        switchDesc.setFont(new Font("Tahoma", Font.PLAIN, 12));
        switchDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(switchDesc);

        p.add(Box.createVerticalStrut(10));

        fldProductKey = new JTextField();
        fldProductKey.setFont(new Font("Monospaced", Font.PLAIN, 15));
        fldProductKey.setAlignmentX(Component.LEFT_ALIGNMENT);
        fldProductKey.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        fldProductKey.putClientProperty("JTextField.placeholderText", "10-digit Subscription ID");
        p.add(fldProductKey);
        p.add(Box.createVerticalStrut(10));

        StyledButton btnValidate = new StyledButton("Validate & Activate", StyledButton.Variant.PRIMARY);
        btnValidate.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(btnValidate);
        p.add(Box.createVerticalStrut(10));

        lblProductKeyStatus = new JLabel(" ");
        lblProductKeyStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblProductKeyStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        lblProductKeyStatus.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        p.add(lblProductKeyStatus);

        p.add(Box.createVerticalGlue());

        // ── Action ────────────────────────────────────────────────────────────
        btnValidate.addActionListener(e -> {
            String subId = fldProductKey.getText().trim();
            if (!subId.matches("\\d{10}")) {
                setProductKeyStatus(false, "Subscription ID must be exactly 10 digits.");
                return;
            }
            // Disabled while the worker runs so a second click cannot start a second activation;
            // done() re-enables it on both success and failure.
            btnValidate.setEnabled(false);
            setProductKeyStatus(null, "Validating subscription and activating…");
            // The service call runs off the event thread, and done() updates the widgets back on
            // the event thread.
            new SwingWorker<Void, Void>() {
                @Override protected Void doInBackground() throws Exception {
                    if (licenseService != null) {
                        licenseService.activateExistingSubscription(subId);
                    }
                    return null;
                }
                @Override protected void done() {
                    try {
                        get();
                        // Reads the ID back from the config after the call, which relies on the
                        // service having stored it there; the value is "—" when no config is
                        // available.
                        String newActivationId = cfg != null ? cfg.getActivationId() : "—";
                        // The input is cleared only on success, so a failed ID stays in place to
                        // be corrected.
                        fldProductKey.setText("");
                        setProductKeyStatus(true, "Activated! New Activation ID: " + newActivationId);
                    } catch (Exception ex) {
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        setProductKeyStatus(false, "Activation failed: " + cause.getMessage());
                    }
                    btnValidate.setEnabled(true);
                }
            }.execute();
        });

        return p;
    }

    /**
     * Read-only info row: label on left, selectable value field in center, copy button on right.
     */
    private JPanel makeIdRow(String label, String value, boolean valid) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setPreferredSize(new Dimension(130, 28));

        // Selectable value field (read-only JTextField so user can copy manually too)
        JTextField fldValue = new JTextField(value);
        fldValue.setEditable(false);
        fldValue.setFont(new Font("Monospaced", Font.BOLD, 15));
        fldValue.setForeground(valid ? Color.decode("#212529") : Color.decode("#6c757d"));
        fldValue.setBackground(Color.decode("#eef1f7"));
        fldValue.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                BorderFactory.createEmptyBorder(2, 8, 2, 8)));

        // Copy button
        JButton btnCopy = new JButton("Copy");
        btnCopy.setFont(new Font("Tahoma", Font.PLAIN, 13));
        btnCopy.setForeground(Color.decode("#1a73e8"));
        btnCopy.setBackground(Color.decode("#ffffff"));
        btnCopy.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#1a73e8"), 1, true),
                BorderFactory.createEmptyBorder(3, 10, 3, 10)));
        btnCopy.setFocusPainted(false);
        btnCopy.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnCopy.setPreferredSize(new Dimension(72, 28));
        // With valid false, the placeholder text cannot be copied.
        btnCopy.setEnabled(valid);

        // Puts the value on the system clipboard, then shows "Copied!" for 1500 ms. The Swing
        // Timer fires on the event thread, so changing the button back there is allowed.
        btnCopy.addActionListener(e -> {
            StringSelection sel = new StringSelection(value);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            btnCopy.setText("Copied!");
            btnCopy.setForeground(Color.decode("#1e8e3e"));
            Timer t = new Timer(1500, ev -> {
                btnCopy.setText("Copy");
                btnCopy.setForeground(Color.decode("#1a73e8"));
            });
            // Fires only once; without this, the timer would keep resetting the text every 1.5
            // seconds.
            t.setRepeats(false);
            t.start();
        });

        row.add(lbl,      BorderLayout.WEST);
        row.add(fldValue, BorderLayout.CENTER);
        row.add(btnCopy,  BorderLayout.EAST);

        return row;
    }

    /**
     * A tri-state Boolean: null gives a neutral progress message, true adds a check-mark entity in
     * the success colour, and false adds a cross-mark entity in the error colour.
     */
    private void setProductKeyStatus(Boolean ok, String msg) {
        if (ok == null) {
            lblProductKeyStatus.setText("<html><font color='#6c757d'>" + msg + "</font></html>");
        } else if (ok) {
            lblProductKeyStatus.setText("<html><font color='#1e8e3e'>&#10003; " + msg + "</font></html>");
        } else {
            lblProductKeyStatus.setText("<html><font color='#d93025'>&#10007; " + msg + "</font></html>");
        }
    }

    // ── User search ───────────────────────────────────────────────────────────

    private void runUserSearch() {
        // Does nothing for an empty or whitespace-only term, or when there is no client; in that
        // case the list and label stay as they are.
        String term = fldNotifSearch.getText().trim();
        if (term.isEmpty() || sfClient == null) return;
        // Old results are cleared and the label shows progress before the worker starts, so stale
        // rows cannot be picked during a search.
        userListModel.clear();
        lblSelectedUser.setText("Searching…");
        lblSelectedUser.setForeground(Color.decode("#6c757d"));

        // Turns each JSON record into a UserItem, with optString putting "" in place of any
        // missing Id, Name, Username or Email.
        new SwingWorker<List<UserItem>, Void>() {
            @Override protected List<UserItem> doInBackground() throws Exception {
                List<JSONObject> raw = sfClient.searchUsers(term);
                List<UserItem> items = new ArrayList<>();
                for (JSONObject u : raw) {
                    items.add(new UserItem(
                            u.optString("Id",       ""),
                            u.optString("Name",     ""),
                            u.optString("Username", ""),
                            u.optString("Email",    "")));
                }
                return items;
            }
            // Runs on the event thread. An empty result shows a "No users found" message.
            // Otherwise the label goes back to the current sender, because the progress text
            // replaced it; a sender chosen earlier stays selected even if the new results do not
            // include it.
            @Override protected void done() {
                try {
                    List<UserItem> items = get();
                    userListModel.clear();
                    if (items.isEmpty()) {
                        lblSelectedUser.setText("No users found for: " + term);
                        lblSelectedUser.setForeground(Color.decode("#d93025"));
                    } else {
                        items.forEach(userListModel::addElement);
                        lblSelectedUser.setText(selectedUserText());
                        lblSelectedUser.setForeground(notifUserId.isEmpty()
                                ? Color.decode("#6c757d") : Color.decode("#1e8e3e"));
                    }
                } catch (Exception ex) {
                    lblSelectedUser.setText("Search failed: " + ex.getMessage());
                    lblSelectedUser.setForeground(Color.decode("#d93025"));
                }
            }
        }.execute();
    }

    /**
     * Copies the selected row into the sender fields. A null value comes from the selection being
     * cleared, and in that case the current sender is kept.
     */
    private void selectUserFromList() {
        UserItem u = lstUsers.getSelectedValue();
        if (u == null) return;
        notifUserId    = u.id;
        notifUserName  = u.name;
        notifUserEmail = u.email;
        lblSelectedUser.setText(selectedUserText());
        lblSelectedUser.setForeground(Color.decode("#1e8e3e"));
    }

    /**
     * A null or empty id counts as no sender. Otherwise, a name N with email E produces "✓ N (E)".
     */
    private String selectedUserText() {
        if (notifUserId == null || notifUserId.isEmpty())
            return "No sender selected — search and click a user above";
        return "✓ " + notifUserName + " (" + notifUserEmail + ")";
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    private void onSave() {
        // Checks all proxy and notification input first, and on the first problem selects the
        // matching tab and returns before anything is written. Only then does it save the proxy
        // settings, set or clear the JVM proxy properties, save the Miscellaneous and Notification
        // settings, dispose the dialog and, when needed, show the logging notice.
        Preferences prefs = Preferences.userNodeForPackage(LoginPanel.class);

        // ── Proxy validation and save ────────────────────────────────────────
        boolean en = chkProxy.isSelected();
        String host = fldProxyHost.getText().trim();
        String port = fldProxyPort.getText().trim();
        String user = fldProxyUser.getText().trim();
        String pass = new String(fldProxyPass.getPassword());

        if (en && host.isEmpty()) {
            tabs.setSelectedIndex(0);
            JOptionPane.showMessageDialog(dlg, "Proxy Host is required when proxy is enabled.", "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The port is checked only by parsing it as an int, and only while the proxy is enabled.
        // For example, "8080" passes and "80a" fails, while a blank port is allowed.
        if (en && !port.isEmpty()) {
            try { Integer.parseInt(port); } catch (NumberFormatException ex) {
                tabs.setSelectedIndex(0);
                JOptionPane.showMessageDialog(dlg, "Proxy Port must be a number.", "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // ── Notification validation ──────────────────────────────────────────
        boolean notifEnabled = chkNotifOnFailure.isSelected();
        // The notification checks run only while the checkbox is ticked. They require a sender, at
        // least one valid To address, valid CC addresses if any are given, and a non-blank
        // subject.
        if (notifEnabled) {
            if (notifUserId == null || notifUserId.isEmpty()) {
                tabs.setSelectedIndex(2);
                JOptionPane.showMessageDialog(dlg,
                    "<html>Please select a Salesforce user as the email sender.<br>"
                    + (sfClient == null
                        ? "Open Settings from the dashboard after logging in."
                        : "Use the search box above to find and select a user.")
                    + "</html>",
                    "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String toEmails = fldNotifTo.getText().trim();
            if (toEmails.isEmpty()) {
                tabs.setSelectedIndex(2);
                JOptionPane.showMessageDialog(dlg, "At least one recipient email address is required in 'Send To'.", "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // validateEmails returns null when every address passes, or else a message naming the
            // first bad address.
            String invalidTo = validateEmails(toEmails);
            if (invalidTo != null) {
                tabs.setSelectedIndex(2);
                JOptionPane.showMessageDialog(dlg, "Invalid address in 'Send To': " + invalidTo, "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String ccEmails = fldNotifCc.getText().trim();
            if (!ccEmails.isEmpty()) {
                String invalidCc = validateEmails(ccEmails);
                if (invalidCc != null) {
                    tabs.setSelectedIndex(2);
                    JOptionPane.showMessageDialog(dlg, "Invalid address in 'CC': " + invalidCc, "Validation", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            if (fldNotifSubject.getText().trim().isEmpty()) {
                tabs.setSelectedIndex(2);
                JOptionPane.showMessageDialog(dlg, "Email subject is required.", "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // ── Save proxy ───────────────────────────────────────────────────────
        prefs.putBoolean("proxy.enabled",   en);
        prefs.put("proxy.host",        host);
        prefs.put("proxy.port",        port);
        prefs.put("proxy.username",    user);
        try {
            // An empty password is stored as "". Any other value is stored in encrypted form. If
            // encryption throws, only a warning is logged and the earlier proxy.password value
            // stays in Preferences.
            prefs.put("proxy.password", pass.isEmpty() ? "" : com.selnorio.sfdc.util.CryptoUtil.encrypt(pass));
        } catch (java.security.GeneralSecurityException ex) {
            LOG.warning("Could not encrypt the proxy password: " + ex.getMessage());
        }

        // Reached only while the proxy is enabled, since an enabled proxy with a blank host is
        // rejected above. Setting JVM-wide system properties lets the whole process see one proxy.
        // The port and credential pairs are cleared when blank, so values from an earlier save do
        // not linger.
        if (en && !host.isEmpty()) {
            System.setProperty("http.proxyHost",  host);
            System.setProperty("https.proxyHost", host);
            if (!port.isEmpty()) {
                System.setProperty("http.proxyPort",  port);
                System.setProperty("https.proxyPort", port);
            } else {
                System.clearProperty("http.proxyPort");
                System.clearProperty("https.proxyPort");
            }
            if (!user.isEmpty()) {
                System.setProperty("http.proxyUser",       user);
                System.setProperty("https.proxyUser",      user);
                System.setProperty("http.proxyPassword",   pass);
                System.setProperty("https.proxyPassword",  pass);
            } else {
                for (String k : new String[]{"http.proxyUser", "https.proxyUser", "http.proxyPassword", "https.proxyPassword"})
                    System.clearProperty(k);
            }
        } else {
            // The proxy is disabled here, so all eight http and https proxy properties are
            // removed.
            for (String k : new String[]{
                    "http.proxyHost", "https.proxyHost",
                    "http.proxyPort", "https.proxyPort",
                    "http.proxyUser", "https.proxyUser",
                    "http.proxyPassword", "https.proxyPassword"}) {
                System.clearProperty(k);
            }
        }

        // ── Save miscellaneous ───────────────────────────────────────────────
        boolean loggingEnabled = chkLogging.isSelected();
        // Failures are silently ignored. File logging is started at once when it is enabled, but
        // nothing here stops it when it is disabled; the notice below only mentions the Logs tab
        // after the next login.
        try {
            ConfigManager cfg = ConfigManager.getInstance();
            cfg.setLoggingEnabled(loggingEnabled);
            cfg.setAllowHistoryDeletion(chkAllowHistoryDeletion.isSelected());
            if (loggingEnabled) Main.enableFileLogging();
        } catch (Exception ignore) {}

        // ── Save notifications ───────────────────────────────────────────────
        try {
            // While notifications are disabled, every sender and email value is saved as empty, so
            // turning the feature off discards what was typed in those fields.
            ConfigManager.getInstance().saveNotifSettings(
                notifEnabled,
                notifEnabled ? notifUserId    : "",
                notifEnabled ? notifUserName  : "",
                notifEnabled ? notifUserEmail : "",
                notifEnabled ? fldNotifTo.getText().trim()      : "",
                notifEnabled ? fldNotifCc.getText().trim()      : "",
                notifEnabled ? fldNotifSubject.getText().trim() : "",
                notifEnabled ? taNotifBody.getText().trim()     : "");
        } catch (Exception ex) {
            LOG.warning("Could not save notification settings: " + ex.getMessage());
        }

        // The dialog is disposed before the notice, so the notice is parented to the owner window
        // rather than to a closed dialog.
        dlg.dispose();

        // Notify the user only when the logging setting changed
        if (loggingEnabled != logWas) {
            JOptionPane.showMessageDialog(owner,
                    "<html>Miscellaneous settings saved.<br>"
                  + "The <b>Logs</b> tab will " + (loggingEnabled ? "appear" : "be hidden") + " after your next login.</html>",
                    "Settings Saved", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static ConfigManager safeGetConfig() {
        // Turns any exception from getInstance into null, so callers only need a null check.
        try { return ConfigManager.getInstance(); } catch (Exception e) { return null; }
    }

    /** Returns a message for the first invalid address, or null if all are valid. */
    private static String validateEmails(String raw) {
        // Splits on runs of commas or semicolons and skips empty pieces, so a trailing comma or
        // ",," is accepted. Each remaining piece must have exactly one @, no whitespace, and a dot
        // after the @ with text on both sides of it; a piece with no dot after the @ fails.
        for (String addr : raw.split("[,;]+")) {
            String trimmed = addr.trim();
            if (!trimmed.isEmpty() && !trimmed.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
                return "\"" + trimmed + "\" does not appear to be a valid email address";
        }
        return null;
    }

    /**
     * Applies the shared 15 pt input font; the caller sets alignment and sizing.
     */
    private JTextField makeField(String text) {
        JTextField f = new JTextField(text);
        f.setFont(new Font("Tahoma", Font.PLAIN, 15));
        return f;
    }

    /**
     * Caps the label at 20 px high so the vertical BoxLayout does not stretch it.
     */
    private JLabel makeSectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Tahoma", Font.BOLD, 13));
        l.setForeground(Color.decode("#6c757d"));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        return l;
    }

    /**
     * Adds a label, a 3 px gap, the field and a 10 px gap. The field is capped at 34 px high and
     * left-aligned, so a vertical BoxLayout does not stretch it or shift it sideways.
     */
    private void addRow(JPanel p, String label, JComponent field) {
        JLabel l = new JLabel(label);
        l.setFont(new Font("Tahoma", Font.BOLD, 13));
        l.setForeground(Color.decode("#6c757d"));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        p.add(l);
        p.add(Box.createVerticalStrut(3));
        p.add(field);
        p.add(Box.createVerticalStrut(10));
    }

    // ── Inner classes ─────────────────────────────────────────────────────────

    private static class UserItem {
        final String id, name, username, email;
        UserItem(String id, String name, String username, String email) {
            this.id = id; this.name = name; this.username = username; this.email = email;
        }
        /**
         * Gives the plain text that the default renderer starts from; UserCellRenderer replaces it
         * with an HTML layout.
         */
        @Override public String toString() {
            return name + " (" + email + ") — " + username;
        }
    }

    /**
     * The super call supplies the selection colours, font and focus border, and the text is then
     * replaced with HTML that shows the name in bold, then the email and the username. The
     * secondary text changes colour while the row is selected so it stays readable on the
     * selection background.
     */
    private static class UserCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof UserItem u) {
                String gray = isSelected ? "#aaccff" : "#6c757d";
                lbl.setText("<html><b>" + u.name + "</b> <span style='color:" + gray + "'>"
                        + u.email + "</span> &mdash; <span style='font-size:11pt'>" + u.username + "</span></html>");
            }
            return lbl;
        }
    }
}
