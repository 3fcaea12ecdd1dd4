/*
 * Builds the main connection screen of a Swing desktop tool. On the left is a dark list of saved
 * Salesforce connections with search and sort; on the right is a form for a new connection. Saved
 * entries are loaded from the ConnectionStore into the connections list, which applyFilter narrows
 * and sorts into the list model that ConnectionCellRenderer draws. Both the Connect button and
 * Save & Connect call connect. That method either authenticates by client credentials on a
 * background thread, or runs the browser authorization-code flow through a local callback server
 * and then exchangeCode. After a token arrives, the license is refreshed. An inactive or expired
 * license, or a declined registration, stops before onConnected gets the SalesforceClient. Status
 * text always goes through setStatus, which hops to the event thread so that worker threads can
 * call it.
 */
package com.selnorio.sfdc.settings;

import com.selnorio.sfdc.license.ConnectionStore;
import com.selnorio.sfdc.license.LicenseManager;
import com.selnorio.sfdc.model.ConnectionInfo;
import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.api.OAuthCallbackServer;
import com.selnorio.sfdc.api.SalesforceClient;
import com.selnorio.sfdc.settings.widgets.ActionButton;
import com.selnorio.sfdc.settings.widgets.FieldFactory;
import com.selnorio.sfdc.settings.widgets.FieldFactory.LabeledTextField;
import com.selnorio.sfdc.settings.widgets.FieldFactory.PasswordField;
import com.selnorio.sfdc.util.AppSettings;
import com.selnorio.sfdc.util.CryptoUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The top-level panel has a title bar in the north and a split pane in the center that holds the
 * saved-connection list and the new-connection form. Form widgets are kept as fields so that the
 * listeners, setFormEnabled and buildConnectionFromForm all work on the same instances.
 */
public class ConnectionPanel extends JPanel {

    private final ConnectionStore store;
    /**
     * May be null. Every use checks for null first. With no service, the startup license check is
     * skipped, and a connect attempt goes straight to onConnected after authentication.
     */
    final LicenseManager licenseService;
    /**
     * Called on the event thread with the authenticated client, at most once per connect attempt.
     * It is reached only after the license branches in connect or exchangeCode have let the
     * attempt through.
     */
    private final Consumer<SalesforceClient> onConnected;

    LabeledTextField labelField;
    LabeledTextField usernameField;
    LabeledTextField consumerKeyField;
    private PasswordField consumerSecretField;
    JRadioButton productionButton;
    JRadioButton sandboxButton;
    /**
     * Selecting this button shows customUrlPanel. Production and Sandbox hide it again, and
     * buildConnectionFromForm reads customUrlField only while this button is selected.
     */
    JRadioButton customUrlButton;
    LabeledTextField customUrlField;
    JPanel customUrlPanel;
    /**
     * Exactly one of the two flow buttons is selected, because they share a ButtonGroup.
     * buildConnectionFromForm maps clientCredsButton to CLIENT_CREDENTIALS and anything else to
     * OAUTH_CODE.
     */
    JRadioButton authCodeButton;
    JRadioButton clientCredsButton;

    /**
     * Holds only the rows that pass the current search, in the current sort order, and applyFilter
     * rebuilds it from scratch. The full unfiltered set stays in connections, which the duplicate
     * check on Save searches.
     */
    private DefaultListModel<ConnectionInfo> listModel;
    JList<ConnectionInfo> connectionList;
    /**
     * Replaced as a whole by reloadConnections with the store's list. It is never edited in place,
     * so the list view is refreshed only after a store write followed by a reload.
     */
    private List<ConnectionInfo> connections = new ArrayList<>();
    private JTextField searchField;
    private JComboBox<String> sortBox;

    /**
     * These display strings also serve as the case keys in comparatorFor. An option here with no
     * matching case there falls back to the default last-connected order. Index 0 is the default
     * whenever no sort box or selection exists.
     */
    private static final String[] SORT_OPTIONS = {
        "Last Connected", "Label A–Z", "Label Z–A", "Username A–Z", "Instance URL"
    };

    /**
     * The authorization-code callback server that is currently listening, or null. connect stops
     * any earlier instance before binding a new one. The cancel, submit and future handlers clear
     * this field once their attempt ends.
     */
    private OAuthCallbackServer callbackServer;

    private ActionButton saveButton;
    private ActionButton connectButton;
    private JPanel formHolder;
    private JLabel statusLabel;
    private JButton copyButton;
    /**
     * The plain text of the current status message. It is kept apart from the HTML in statusLabel
     * so that Copy puts the unformatted message on the clipboard. It is written only inside
     * setStatus's event-thread task.
     */
    private String statusText = "";
    private Color statusColor = Color.RED;

    /**
     * Builds the whole UI, loads the saved connections, and then starts a background license
     * check. On the first launch it also queues the setup guide. Proxy system properties are
     * applied before any widget or client is created.
     */
    public ConnectionPanel(ConnectionStore store, LicenseManager licenseService,
                           Consumer<SalesforceClient> onConnected) {
        this.store = store;
        this.licenseService = licenseService;
        this.onConnected = onConnected;

        // Proxy settings are copied into the JVM-wide http and https system properties, so every
        // later HTTP connection in the process uses them. Nothing is set unless proxy.enabled is
        // true and the host is non-empty. The port is applied only when non-empty. The password is
        // applied together with the user and only when the user is non-empty. Example: host set,
        // port empty and user set gives host and user properties but no port properties.
        Preferences prefs = Preferences.userNodeForPackage(ConnectionPanel.class);
        if (prefs.getBoolean("proxy.enabled", false)) {
            String host = prefs.get("proxy.host", "");
            String port = prefs.get("proxy.port", "");
            String user = prefs.get("proxy.username", "");
            String pass = prefs.get("proxy.password", "");
            if (!host.isEmpty()) {
                System.setProperty("http.proxyHost",    host);
                System.setProperty("https.proxyHost",   host);
                if (!port.isEmpty()) {
                    System.setProperty("http.proxyPort",  port);
                    System.setProperty("https.proxyPort", port);
                }
                if (!user.isEmpty()) {
                    System.setProperty("http.proxyUser",      user);
                    System.setProperty("https.proxyUser",     user);
                    System.setProperty("http.proxyPassword",  pass);
                    System.setProperty("https.proxyPassword", pass);
                }
            }
        }

        setLayout(new BorderLayout());
        setBackground(Color.decode("#f8f9fa"));

        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(Color.decode("#1a1a2e"));
        titleBar.setBorder(new EmptyBorder(16, 24, 16, 24));
        titleBar.setPreferredSize(new Dimension(0, 70));

        JLabel title = new JLabel("SFDC File Exporter (Bulk Download Salesforce Files)");
        title.setFont(new Font("Tahoma", Font.BOLD, 22));
        title.setForeground(Color.WHITE);

        JLabel designedBy = new JLabel("Designed and developed by ");
        designedBy.setFont(new Font("Tahoma", Font.PLAIN, 13));
        designedBy.setForeground(Color.decode("#90a4ae"));
        JLabel company = new JLabel("<html><a href='https://acmelabs.example' style='color:#90a4ae'>ACME LABS</a></html>");
        company.setFont(new Font("Tahoma", Font.PLAIN, 13));
        company.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A failure to browse, such as a platform without desktop support, is swallowed, so the
        // click just does nothing.
        company.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create("https://acmelabs.example")); }
                catch (Exception ex) { /* ignore */ }
            }
        });
        JPanel subtitleRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        subtitleRow.setOpaque(false);
        subtitleRow.add(designedBy);
        subtitleRow.add(company);
        JPanel titleCol = new JPanel(new GridLayout(2, 1));
        titleCol.setOpaque(false);
        titleCol.add(title);
        titleCol.add(subtitleRow);

        titleBar.add(titleCol, BorderLayout.WEST);

        JPanel links = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 12, 8));
        links.setOpaque(false);
        // Documentation and Support open in the system browser through createLink. Settings and
        // Product Details run in-process through createActionLink and open modal dialogs.
        links.add(createLink("Documentation", "https://acmelabs.example/sfdc-file-exporter/docs"));
        links.add(createActionLink("Settings", this::showSettings));
        links.add(createActionLink("Product Details", this::showProductDetails));
        links.add(createLink("Support", "https://acmelabs.example/contact/"));
        titleBar.add(links, BorderLayout.EAST);
        add(titleBar, BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The divider starts 380 pixels from the left, which sets the initial width of the
        // saved-connection column. The 1-pixel divider is barely visible but can still be dragged.
        split.setDividerLocation(380);
        split.setDividerSize(1);
        split.setBorder(null);

        JPanel leftPanel = new JPanel(new BorderLayout(0, 0));
        leftPanel.setBackground(Color.decode("#1a1a2e"));

        JLabel listHeader = new JLabel("  Saved Connections");
        listHeader.setFont(new Font("Tahoma", Font.BOLD, 15));
        listHeader.setForeground(Color.WHITE);
        listHeader.setBorder(new EmptyBorder(14, 12, 6, 12));

        JPanel searchBar = new JPanel(new BorderLayout(6, 4));
        searchBar.setBackground(Color.decode("#1a1a2e"));
        searchBar.setBorder(new EmptyBorder(4, 10, 8, 10));

        searchField = new JTextField();
        searchField.setFont(new Font("Tahoma", Font.PLAIN, 13));
        searchField.setBackground(Color.decode("#16213e"));
        searchField.setForeground(Color.WHITE);
        searchField.setCaretColor(Color.WHITE);
        searchField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#2a3a5c"), 1),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        // The client property shows a hint only under a look-and-feel that reads it. Otherwise
        // Swing stores it and it has no visible effect.
        searchField.putClientProperty("JTextField.placeholderText", "Search…");
        // Every insert, removal or attribute change re-runs applyFilter, so the list is filtered
        // again on each keystroke rather than on Enter.
        searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
        });
        sortBox = new JComboBox<>(SORT_OPTIONS);
        sortBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        sortBox.setBackground(Color.decode("#16213e"));
        sortBox.setForeground(Color.decode("#1e8e3e"));
        sortBox.setPreferredSize(new Dimension(140, 28));
        // Changing the sort choice re-runs applyFilter with the same search text, so the filter
        // and the order are always applied together.
        sortBox.addActionListener(e -> applyFilter());
        searchBar.add(searchField, BorderLayout.CENTER);
        searchBar.add(sortBox, BorderLayout.EAST);

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setBackground(Color.decode("#1a1a2e"));
        northPanel.add(listHeader, BorderLayout.NORTH);
        northPanel.add(searchBar, BorderLayout.SOUTH);
        leftPanel.add(northPanel, BorderLayout.NORTH);

        listModel = new DefaultListModel<>();
        connectionList = new JList<>(listModel);
        connectionList.setCellRenderer(new ConnectionCellRenderer());
        connectionList.setBackground(Color.decode("#1a1a2e"));
        connectionList.setSelectionBackground(Color.decode("#16213e"));
        connectionList.setForeground(Color.WHITE);
        // A fixed height lets JList skip asking each cell for its preferred size. This matters
        // because the renderer builds a fresh panel tree for every cell it paints.
        connectionList.setFixedCellHeight(80);

        // A double-click copies the selected connection into the form for editing or re-saving.
        // The consumer secret field is not touched, so it keeps whatever was typed before. Null
        // fields become empty strings so that setText and the URL prefix checks never see null.
        connectionList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    ConnectionInfo sel = connectionList.getSelectedValue();
                    if (sel != null) {
                        // Normalize null fields to empty strings
                        String cLabel   = sel.label   != null ? sel.label   : "";
                        String cUser    = sel.username != null ? sel.username : "";
                        String cKey     = sel.consumerKey != null ? sel.consumerKey : "";
                        String cLoginUrl = sel.loginUrl  != null ? sel.loginUrl  : "";

                        labelField.setText(cLabel);
                        usernameField.setText(cUser);
                        consumerKeyField.setText(cKey);
                        // The stored login URL picks a radio button by prefix. A URL starting with
                        // the production login host selects Production, and one starting with the
                        // test host selects Sandbox. Anything else, including the empty string
                        // from a null URL, selects Custom URL and copies the URL into its field.
                        // setSelected fires no ActionEvent, so the panel visibility is set here
                        // directly instead of through the radio listeners.
                        if (cLoginUrl.equals("https://login.salesforce.com/")
                                || cLoginUrl.startsWith("https://login.salesforce.com")) {
                            productionButton.setSelected(true);
                            customUrlPanel.setVisible(false);
                        } else if (cLoginUrl.equals("https://test.salesforce.com/")
                                || cLoginUrl.startsWith("https://test.salesforce.com")) {
                            sandboxButton.setSelected(true);
                            customUrlPanel.setVisible(false);
                        } else {
                            customUrlButton.setSelected(true);
                            customUrlField.setText(cLoginUrl);
                            customUrlPanel.setVisible(true);
                        }
                        // Any stored flow other than CLIENT_CREDENTIALS, including null, selects
                        // the authorization-code button.
                        if (clientCredsButton != null) {
                            boolean cc = sel.authFlow == ConnectionInfo.AuthFlow.CLIENT_CREDENTIALS;
                            clientCredsButton.setSelected(cc);
                            authCodeButton.setSelected(!cc);
                        }
                    }
                }
            }
        });
        JScrollPane listScroll = new JScrollPane(connectionList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        leftPanel.add(listScroll, BorderLayout.CENTER);

        JPanel listButtons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 8, 8));
        listButtons.setBackground(Color.decode("#1a1a2e"));
        connectButton = new ActionButton("Connect", ActionButton.ButtonStyle.PRIMARY);
        ActionButton deleteButton = new ActionButton("Delete", ActionButton.ButtonStyle.DANGER);
        connectButton.setPreferredSize(new Dimension(110, 32));
        deleteButton.setPreferredSize(new Dimension(90, 32));

        // Both buttons are disabled before connect starts. Each failure or cancel branch in
        // connect and exchangeCode turns them back on, while a successful connection leaves them
        // off. saveOnSuccess is false here, so lastConnected is updated on the object in memory
        // but not written back to the store.
        connectButton.addActionListener(e -> {
            ConnectionInfo sel = connectionList.getSelectedValue();
            if (sel == null) { showError("Select a saved connection first"); return; }
            if (saveButton != null) saveButton.setEnabled(false);
            if (connectButton != null) connectButton.setEnabled(false);
            connect(sel, false);
        });
        // Deletion goes by id, then reloads the full list from the store and re-applies the
        // current search and sort. The confirm text shows the connection's toString value.
        deleteButton.addActionListener(e -> {
            ConnectionInfo sel = connectionList.getSelectedValue();
            if (sel == null) return;
            int confirm = JOptionPane.showConfirmDialog(this,
                    "Delete connection \"" + sel + "\"?",
                    "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                store.delete(sel.id);
                reloadConnections();
                setStatus("Credentials deleted successfully", Color.decode("#1e8e3e"));
            }
        });
        listButtons.add(connectButton);
        listButtons.add(deleteButton);
        leftPanel.add(listButtons, BorderLayout.SOUTH);
        split.setLeftComponent(leftPanel);

        // A GridBagLayout with fill BOTH, both weights at 1 and 40-pixel insets stretches the
        // white form card to fill the right side, leaving a fixed margin.
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setBackground(Color.decode("#f8f9fa"));
        // Kept so that setFormEnabled can walk every control in the form card at once.
        formHolder = holder;

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(Color.decode("#ffffff"));
        form.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1, true),
                BorderFactory.createEmptyBorder(24, 28, 24, 28)));

        JPanel titleRow = new JPanel();
        titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
        titleRow.setOpaque(false);
        titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // In a BoxLayout column, capping the row's height at 44 stops it from growing vertically,
        // while the unbounded width lets the glue push the guide link to the right edge.
        titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        JLabel formTitle = new JLabel("New Connection");
        formTitle.setFont(new Font("Tahoma", Font.BOLD, 18));

        // The icon draws a 13-pixel circle with a bold "i" centered in a 14-pixel box. The
        // horizontal offset is half of 14 minus the glyph width. The baseline is half of 14 plus
        // ascent minus descent, then lifted by 1. Example: with ascent 9 and descent 2, the
        // baseline is 21 / 2 = 10, minus 1 = 9 pixels below y. Painting happens on a copy of the
        // Graphics so that the hint, stroke and font do not carry over to the label's text.
        JLabel setupGuideLink = new JLabel("Salesforce App Setup Guide",
                new javax.swing.Icon() {
                    @Override public int getIconWidth()  { return 14; }
                    @Override public int getIconHeight() { return 14; }
                    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(Color.decode("#1a73e8"));
                        g2.setStroke(new java.awt.BasicStroke(1.4f));
                        g2.drawOval(x, y, 13, 13);
                        g2.setFont(new Font("Dialog", Font.BOLD, 9));
                        java.awt.FontMetrics fm = g2.getFontMetrics();
                        g2.drawString("i",
                                x + (14 - fm.stringWidth("i")) / 2,
                                y + (14 + fm.getAscent() - fm.getDescent()) / 2 - 1);
                        g2.dispose();
                    }
                }, SwingConstants.LEFT);
        setupGuideLink.setIconTextGap(5);
        setupGuideLink.setFont(new Font("Tahoma", Font.PLAIN, 15));
        setupGuideLink.setForeground(Color.decode("#1a73e8"));
        setupGuideLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setupGuideLink.setToolTipText("How to create a Salesforce Connected App");
        setupGuideLink.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showSetupGuide(); }
        });

        titleRow.add(formTitle);
        titleRow.add(Box.createHorizontalGlue());
        titleRow.add(setupGuideLink);
        form.add(titleRow);
        form.add(Box.createVerticalStrut(8));

        // Hidden until setStatus receives non-blank text. The Copy button is shown and hidden
        // together with it.
        statusLabel = new JLabel();
        statusLabel.setOpaque(true);
        statusLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
        statusLabel.setBorder(new EmptyBorder(8, 10, 8, 10));
        statusLabel.setVisible(false);
        copyButton = new JButton("Copy");
        copyButton.setFont(new Font("Tahoma", Font.BOLD, 13));
        copyButton.setFocusPainted(false);
        copyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        copyButton.setVisible(false);
        // Copies only when there is status text. The anonymous Timer subclass runs
        // setRepeats(false) and start() in its initializer, so the caption goes back to Copy once,
        // 1500 ms later. setStatus also resets the caption when a new message arrives.
        copyButton.addActionListener(e -> {
            if (!statusText.isBlank()) {
                var sel = new java.awt.datatransfer.StringSelection(statusText);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
                copyButton.setText("Copied!");
                new javax.swing.Timer(1500, ev -> copyButton.setText("Copy")) {{ setRepeats(false); start(); }};
            }
        });
        JPanel statusRow = new JPanel(new BorderLayout(8, 0));
        statusRow.setOpaque(false);
        statusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The very large maximum height lets the row grow for multi-line wrapped messages inside
        // the BoxLayout column without limiting its width.
        statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32767));
        statusRow.add(statusLabel, BorderLayout.CENTER);
        statusRow.add(copyButton, BorderLayout.EAST);
        form.add(statusRow);
        form.add(Box.createVerticalStrut(8));

        labelField = FieldFactory.labeled("Connection label");
        usernameField = FieldFactory.labeled("username@example.com (optional — pre-fills login page)");
        consumerKeyField = FieldFactory.labeled("Connected App Consumer Key");
        consumerSecretField = FieldFactory.password("Connect App Consumer Secret");

        // This field sits in its own panel so that the whole row can be hidden. Hiding the panel
        // removes the row from the BoxLayout column instead of leaving an empty gap.
        customUrlField = FieldFactory.labeled("https://your-domain.my.salesforce.com");
        customUrlPanel = new JPanel(new BorderLayout());
        customUrlPanel.setOpaque(false);
        customUrlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        customUrlPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        customUrlPanel.add(customUrlField, BorderLayout.CENTER);
        customUrlPanel.setVisible(false);

        productionButton = new JRadioButton("Production", true);
        sandboxButton = new JRadioButton("Sandbox");
        customUrlButton = new JRadioButton("Custom URL");
        ButtonGroup urlGroup = new ButtonGroup();
        Font radioFont = new Font("Tahoma", Font.PLAIN, 15);
        for (JRadioButton btn : new JRadioButton[]{productionButton, sandboxButton, customUrlButton}) {
            btn.setOpaque(false);
            btn.setFont(radioFont);
            urlGroup.add(btn);
        }

        // Changing visibility alone does not re-run layout. revalidate and repaint on the form
        // make the rows below move up or down. The listeners fire only after the panel has been
        // added, so getParent is not null here.
        customUrlButton.addActionListener(e -> {
            customUrlPanel.setVisible(true);
            customUrlPanel.getParent().revalidate();
            customUrlPanel.getParent().repaint();
        });
        // One listener is shared by Production and Sandbox because both hide the custom URL row in
        // the same way.
        ActionListener hideCustomUrl = e -> {
            customUrlPanel.setVisible(false);
            customUrlPanel.getParent().revalidate();
            customUrlPanel.getParent().repaint();
        };
        productionButton.addActionListener(hideCustomUrl);
        sandboxButton.addActionListener(hideCustomUrl);

        JPanel radioRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 16, 0));
        radioRow.setOpaque(false);
        radioRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        radioRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        radioRow.add(productionButton);
        radioRow.add(sandboxButton);
        radioRow.add(customUrlButton);

        // The authorization-code flow is the default, and Clear restores it.
        authCodeButton   = new JRadioButton("Authorization Code Flow", true);
        clientCredsButton = new JRadioButton("Client Credentials Flow");
        ButtonGroup flowGroup = new ButtonGroup();
        for (JRadioButton b : new JRadioButton[]{authCodeButton, clientCredsButton}) {
            b.setOpaque(false);
            b.setFont(radioFont);
            flowGroup.add(b);
        }
        JPanel flowRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 16, 0));
        flowRow.setOpaque(false);
        flowRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        flowRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        flowRow.add(authCodeButton);
        flowRow.add(clientCredsButton);
        JLabel flowNote = new JLabel("<html><span style='color:#6c757d;font-size:10px'>Client Credentials requires 'Enable Client Credentials Flow' on the Connected App</span></html>");
        flowNote.setFont(new Font("Tahoma", Font.PLAIN, 10));
        flowNote.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel flowLabel = new JLabel("OAuth Flow");
        flowLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        flowLabel.setForeground(Color.decode("#212529"));
        flowLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(flowLabel);
        form.add(Box.createVerticalStrut(3));
        form.add(flowRow);
        form.add(flowNote);
        form.add(Box.createVerticalStrut(10));

        // Rows are added top to bottom: flow choice, then these four fields, then the instance URL
        // choice, then the buttons. The order on screen follows the order of these add calls.
        addFormRow(form, "Connection Label", labelField);
        addFormRow(form, "Username", usernameField);
        addFormRow(form, "Consumer Key", consumerKeyField);
        addFormRow(form, "Consumer Secret", consumerSecretField);

        JLabel urlLabel = new JLabel("Instance URL");
        urlLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        urlLabel.setForeground(Color.decode("#212529"));
        urlLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(urlLabel);
        form.add(Box.createVerticalStrut(3));
        form.add(radioRow);
        form.add(customUrlPanel);
        form.add(Box.createVerticalStrut(20));

        JPanel formButtons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
        formButtons.setOpaque(false);
        formButtons.setAlignmentX(Component.LEFT_ALIGNMENT);
        saveButton = new ActionButton("Save & Connect", ActionButton.ButtonStyle.PRIMARY);
        ActionButton clearButton = new ActionButton("Clear", ActionButton.ButtonStyle.SECONDARY);

        // Save checks for a duplicate by label and username, ignoring case, across all stored
        // connections, not just the filtered view. Null fields compare as empty strings. Example:
        // a stored label "PROD" with a null username matches a new label "prod" with an empty
        // username. Confirming the update reuses the existing id so that store.save replaces that
        // entry. Declining stops without any write.
        saveButton.addActionListener(e -> {
            ConnectionInfo conn = buildConnectionFromForm();
            if (conn == null) return;

            Optional<ConnectionInfo> existing = connections.stream()
                    .filter(c ->
                        toLowerSafe(c.label).equalsIgnoreCase(toLowerSafe(conn.label))
                        && toLowerSafe(c.username).equalsIgnoreCase(toLowerSafe(conn.username))
                    )
                    .findFirst();

            if (existing.isPresent()) {
                int choice = JOptionPane.showConfirmDialog(
                        this,
                        "<html>A connection with label <b>\"" + conn.label + "\"</b> "
                        + "and username <b>\"" + conn.username + "\"</b> already exists.<br><br>"
                        + "Would you like to update the existing credentials?</html>",
                        "Connection Already Exists",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                );
                if (choice != JOptionPane.YES_OPTION) {
                    showError("Save cancelled — connection already exists.");
                    return;
                }
                conn.id = existing.get().id;
            }

            // The store is written only after authentication succeeds, inside connect or
            // exchangeCode, so a failed login leaves the saved list unchanged.
            saveButton.setEnabled(false);
            connect(conn, true);
        });
        // Clear resets only the form widgets and defaults. The status line, the list selection and
        // any running connect attempt are left as they are.
        clearButton.addActionListener(e -> {
            labelField.setText("");
            usernameField.setText("");
            consumerKeyField.setText("");
            consumerSecretField.setText("");
            productionButton.setSelected(true);
            customUrlField.setText("");
            customUrlPanel.setVisible(false);
            if (authCodeButton != null) authCodeButton.setSelected(true);
        });
        formButtons.add(saveButton);
        formButtons.add(clearButton);
        form.add(formButtons);

        // Both weights at 1 let the single form cell take all extra space in the holder, and fill
        // BOTH stretches the card to match.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(40, 40, 40, 40);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        holder.add(form, gbc);

        split.setRightComponent(holder);
        add(split, BorderLayout.CENTER);

        // This runs after listModel, searchField and sortBox exist, because applyFilter reads all
        // three.
        reloadConnections();

        // The form card and the Connect button stay disabled while licenseService.refresh runs on
        // a SwingWorker thread. done() runs on the event thread. An active, unexpired license
        // re-enables the form and clears the status. Otherwise the form stays disabled and an
        // error is shown. When errorMessage is set, the error shows that message. Otherwise it
        // names the product in upper case, or UNKNOWN when absent, with either its expiry text or
        // the word invalid.
        if (licenseService != null) {
            setFormEnabled(false);
            setStatus("Verifying license…", Color.decode("#1a73e8"));
            new SwingWorker<LicenseInfo, Void>() {
                @Override protected LicenseInfo doInBackground() throws Exception {
                    return licenseService.refresh();
                }
                @Override protected void done() {
                    try {
                        LicenseInfo info = get();
                        if (info.active && !info.isExpired()) {
                            setFormEnabled(true);
                            setStatus("", Color.BLACK);
                        } else {
                            if (info.errorMessage != null) {
                                String msg = "Subscription check failed: " + info.errorMessage
                                        + "\n\nPlease contact ACME LABS support to renew or reactivate your subscription.";
                                showError(msg);
                            } else {
                                String product = info.productName != null ? info.productName.toUpperCase() : "UNKNOWN";
                                String reason = info.isExpired() ? "expired on " + info.expiryText() : "invalid";
                                showError("Your " + product + " license is " + reason + ".\n\nPlease contact ACME LABS support to renew your license.");
                            }
                        }
                    } catch (Exception ignored) {
                        setFormEnabled(true);
                        setStatus("", Color.BLACK);
                    }
                }
            }.execute();
        }

        // The first-launch flag defaults to true and is stored as false right away, so the guide
        // opens once per user preference node. invokeLater delays the modal dialog until after the
        // constructor returns. By then the panel can sit in a window, which showSetupGuide uses as
        // the dialog owner.
        Preferences appPrefs = Preferences.userNodeForPackage(ConnectionPanel.class);
        boolean isFirstLaunch = appPrefs.getBoolean("app.first.launch", true);
        if (isFirstLaunch) {
            appPrefs.putBoolean("app.first.launch", false);
        }
        if (isFirstLaunch) {
            SwingUtilities.invokeLater(this::showSetupGuide);
        }
    }

    /**
     * Adds a bold caption, a 3-pixel gap, the field and a 10-pixel gap. The field's height is
     * capped at 36 pixels so that BoxLayout does not stretch it. Left alignment matches the other
     * rows, because BoxLayout lines up children by their alignmentX.
     */
    private static void addFormRow(JPanel parent, String labelText, JComponent field) {
        JLabel lbl = new JLabel(labelText);
        lbl.setFont(new Font("Tahoma", Font.BOLD, 15));
        lbl.setForeground(Color.decode("#212529"));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        parent.add(lbl);
        parent.add(Box.createVerticalStrut(3));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        parent.add(field);
        parent.add(Box.createVerticalStrut(10));
    }

    /**
     * Re-reads every connection from the store and redraws through applyFilter. The search text
     * and sort choice are kept.
     */
    private void reloadConnections() {
        connections = store.listAll();
        applyFilter();
    }

    /**
     * Only the form card with everything inside it, plus the Connect button, are switched. The
     * list, search box, sort box and Delete button stay usable.
     */
    final void setFormEnabled(boolean enabled) {
        if (formHolder != null) setEnabledRecursive(formHolder, enabled);
        if (connectButton != null) connectButton.setEnabled(enabled);
    }

    /**
     * Disabling a Swing container does not disable its children, so the method walks down the tree
     * and sets each descendant.
     */
    private static void setEnabledRecursive(Component comp, boolean enabled) {
        comp.setEnabled(enabled);
        if (comp instanceof java.awt.Container c) {
            for (Component child : c.getComponents())
                setEnabledRecursive(child, enabled);
        }
    }

    /**
     * The query is trimmed and lower-cased, then matched as a substring against the label,
     * username and login URL. A null field never matches, and an empty query keeps every row.
     * Example: the query " Prod " becomes "prod" and matches a label "Production Org". The null
     * checks let this run before the search widgets exist, using all rows and the first sort
     * option.
     */
    final void applyFilter() {
        String query = searchField != null ? searchField.getText().trim().toLowerCase() : "";
        String sort  = sortBox != null ? (String) sortBox.getSelectedItem() : SORT_OPTIONS[0];

        java.util.stream.Stream<ConnectionInfo> stream = connections.stream()
                .filter(c -> query.isEmpty()
                        || (c.label    != null && c.label.toLowerCase().contains(query))
                        || (c.username != null && c.username.toLowerCase().contains(query))
                        || (c.loginUrl != null && c.loginUrl.toLowerCase().contains(query)));

        java.util.Comparator<ConnectionInfo> comparator = comparatorFor(sort);
        // Stream.sorted is stable on this ordered stream, so rows that compare equal keep the
        // store's order.
        List<ConnectionInfo> filtered = stream.sorted(comparator).collect(Collectors.toList());

        // Rebuilding the model removes every row, which also drops the current list selection.
        listModel.clear();
        filtered.forEach(listModel::addElement);
    }

    /**
     * The default order puts the most recent lastConnected first. Rows with a timestamp come
     * before rows without one, and rows without one are ordered by label ignoring case. Example: A
     * at 10:00, B at 09:00 and C never connected give A, B, C. In the label sorts a null label
     * counts as an empty string, so it comes first in A–Z and last in Z–A.
     */
    private static java.util.Comparator<ConnectionInfo> comparatorFor(String sort) {
        if (sort == null) sort = SORT_OPTIONS[0];
        return switch (sort) {
            case "Label A–Z"     -> java.util.Comparator.comparing(c -> toLowerSafe(c.label));
            case "Label Z–A"    -> java.util.Comparator.comparing((ConnectionInfo c) -> toLowerSafe(c.label)).reversed();
            case "Username A–Z" -> java.util.Comparator.comparing(c -> toLowerSafe(c.username));
            case "Instance URL" -> java.util.Comparator.comparing(c -> toLowerSafe(c.loginUrl));
            default             -> (a, b) -> {
                if (a.lastConnected != null && b.lastConnected != null)
                    return b.lastConnected.compareTo(a.lastConnected);
                if (a.lastConnected != null) return -1;
                if (b.lastConnected != null) return 1;
                return toLowerSafe(a.label).compareToIgnoreCase(toLowerSafe(b.label));
            };
        };
    }

    private static String toLowerSafe(String v) {
        return v != null ? v.toLowerCase() : "";
    }

    /**
     * Dispatches by auth flow. The client-credentials path does everything on a named plain thread
     * and returns at once. The authorization-code path opens the browser, starts a local callback
     * server and blocks in a modal wait dialog until a code arrives, the user pastes one, or the
     * user cancels. Both paths end with the same license checks before onConnected.
     */
    private void connect(ConnectionInfo conn, boolean saveOnSuccess) {
        if (conn.authFlow == ConnectionInfo.AuthFlow.CLIENT_CREDENTIALS) {
            setStatus("Connecting via Client Credentials…", Color.decode("#1a73e8"));
            final SalesforceClient client = new SalesforceClient(conn);
            // Authentication, the store write and the license refresh all do I/O, so they run off
            // the event thread. Widget changes come back through invokeLater and setStatus.
            new Thread(() -> {
                try {
                    client.authenticateClientCredentials();
                    conn.lastConnected = java.time.Instant.now();
                    // The connection is saved as soon as authentication succeeds, before the
                    // license result is known.
                    if (saveOnSuccess) store.save(conn);
                    setStatus("Verifying license…", Color.decode("#1a73e8"));
                    // This is null when there is no license service. Neither license branch then
                    // applies, and the attempt goes straight to success.
                    LicenseInfo license = licenseService != null ? licenseService.refresh() : null;
                    SwingUtilities.invokeLater(() -> {
                        if (saveOnSuccess) reloadConnections();
                        // When registration is required, a modal RegistrationDialog is shown. If
                        // it returns false, the buttons come back and an error is shown. If it
                        // returns true, control falls through to the success lines below.
                        if (license != null && license.registrationRequired) {
                            setStatus("Registration required…", Color.decode("#f9ab00"));
                            RegistrationDialog regDialog = new RegistrationDialog(licenseService, licenseService.storage);
                            if (!regDialog.showDialog()) {
                                if (saveButton != null) saveButton.setEnabled(true);
                                if (connectButton != null) connectButton.setEnabled(true);
                                showError("Product registration is required to continue.");
                                return;
                            }
                        } else if (license != null && (!license.active || license.isExpired())) {
                            if (saveButton != null) saveButton.setEnabled(true);
                            if (connectButton != null) connectButton.setEnabled(true);
                            if (license.errorMessage != null) {
                                String msg = "Subscription check failed: " + license.errorMessage
                                        + "\n\nPlease contact ACME LABS support to renew or reactivate.";
                                showError(msg);
                            } else {
                                String product = license.productName != null ? license.productName.toUpperCase() : "UNKNOWN";
                                String reason = license.isExpired() ? "expired on " + license.expiryText() : "invalid";
                                showError("Your " + product + " license is " + reason + ".\n\nPlease contact ACME LABS support to renew your license.");
                            }
                            return;
                        }
                        setStatus("Connection successful!", Color.decode("#1e8e3e"));
                        onConnected.accept(client);
                    });
                } catch (Exception ex) {
                    // Falls back to toString when the exception has no message, so the status
                    // never just reads "null".
                    String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    SwingUtilities.invokeLater(() -> {
                        if (saveButton != null) saveButton.setEnabled(true);
                        if (connectButton != null) connectButton.setEnabled(true);
                        showError("Connection failed: " + msg);
                    });
                }
            }, "client-credentials-auth").start();
            return;
        }

        // The redirect URI comes from the preferences that the setup guide edits. The callback
        // server listens on that URI's port, which is 8085 when none can be parsed.
        final Preferences prefs = Preferences.userNodeForPackage(ConnectionPanel.class);
        final String redirectUri = prefs.get("oauth.callback.url", "http://localhost:8085/callback");
        final int callbackPort = parsePort(redirectUri);

        // Any server left from an earlier attempt is stopped first, so it no longer holds the
        // callback port.
        if (callbackServer != null) {
            callbackServer.stop();
            callbackServer = null;
        }

        // callbackServer is assigned only after start succeeds. If start throws, for example
        // because another process holds the port, the buttons come back and the method returns
        // without opening the browser.
        final OAuthCallbackServer server = new OAuthCallbackServer(callbackPort);
        try {
            server.start();
            callbackServer = server;
        } catch (IOException e) {
            if (saveButton != null) saveButton.setEnabled(true);
            if (connectButton != null) connectButton.setEnabled(true);
            showError("Cannot start OAuth callback server on port " + callbackPort
                    + ": " + e.getMessage()
                    + "\nAnother process may be using that port.");
            return;
        }

        final SalesforceClient client = new SalesforceClient(conn);
        // OAuth 2.0 requires the token request to carry the same redirect URI as the authorization
        // request. That is why redirectUri is passed on unchanged to exchangeCode.
        final String authUrl = client.buildAuthorizeUrl(redirectUri);

        // If the browser cannot be opened, the server just started is stopped, because no redirect
        // can ever reach it.
        try {
            Desktop.getDesktop().browse(URI.create(authUrl));
        } catch (Exception e) {
            server.stop();
            if (saveButton != null) saveButton.setEnabled(true);
            if (connectButton != null) connectButton.setEnabled(true);
            showError("Cannot open browser: " + e.getMessage());
            return;
        }

        setStatus("Waiting for authorization in browser…", Color.decode("#1a73e8"));

        // APPLICATION_MODAL means setVisible(true) at the end of this method does not return until
        // the dialog is disposed. Events keep being processed meanwhile. Every listener and the
        // codeFuture handlers must therefore be attached before that call.
        final JDialog waitDialog =
                new JDialog(
                        SwingUtilities.getWindowAncestor(this),
                        "Waiting for Authorization",
                        java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        waitDialog.setSize(560, 320);
        waitDialog.setLocationRelativeTo(this);
        waitDialog.setResizable(false);
        // Closing the window does nothing by default. The windowClosing listener below sends the
        // close box through doCancel, so the server is stopped and the buttons come back.
        waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        JPanel waitRoot = new JPanel(new BorderLayout());
        waitRoot.setBackground(Color.decode("#f8f9fa"));

        JPanel waitHeader = new JPanel(new BorderLayout());
        waitHeader.setBackground(Color.decode("#1a1a2e"));
        waitHeader.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel waitTitle = new JLabel("Waiting for Salesforce Authorization");
        waitTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        waitTitle.setForeground(Color.WHITE);
        waitHeader.add(waitTitle, BorderLayout.WEST);
        waitRoot.add(waitHeader, BorderLayout.NORTH);

        JPanel waitContent = new JPanel();
        waitContent.setLayout(new BoxLayout(waitContent, BoxLayout.Y_AXIS));
        waitContent.setBackground(Color.decode("#f8f9fa"));
        waitContent.setBorder(new EmptyBorder(18, 24, 12, 24));

        JLabel waitMsg = new JLabel(
                "<html><div style='width:480px'>"
                + "A Salesforce login page has been opened in your browser. "
                + "Log in and approve access — this window will close automatically."
                + "</div></html>");
        waitMsg.setFont(new Font("Tahoma", Font.PLAIN, 13));
        waitMsg.setAlignmentX(Component.LEFT_ALIGNMENT);
        waitContent.add(waitMsg);
        waitContent.add(Box.createVerticalStrut(18));

        JLabel manualHint = new JLabel(
                "<html><div style='width:480px;color:#6c757d'>"
                + "If the browser showed an error or did not redirect back, copy the full "
                + "URL from the browser address bar and paste it below:"
                + "</div></html>");
        manualHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        manualHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        waitContent.add(manualHint);
        waitContent.add(Box.createVerticalStrut(8));

        // This is the manual fallback for when the redirect never reaches the local server. Submit
        // pulls the code out of whatever URL is pasted here.
        JTextField pasteField = new JTextField();
        pasteField.setFont(new Font("Tahoma", Font.PLAIN, 13));
        pasteField.putClientProperty("JTextField.placeholderText",
                "http://localhost:8085/callback?code=...");
        pasteField.setAlignmentX(Component.LEFT_ALIGNMENT);
        pasteField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        waitContent.add(pasteField);
        waitRoot.add(waitContent, BorderLayout.CENTER);

        JPanel waitFooter = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 12));
        waitFooter.setBackground(Color.decode("#f8f9fa"));
        waitFooter.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
                BorderFactory.createEmptyBorder(0, 16, 0, 16)));

        ActionButton cancelButton = new ActionButton("Cancel", ActionButton.ButtonStyle.SECONDARY);
        ActionButton submitButton = new ActionButton("Submit", ActionButton.ButtonStyle.PRIMARY);

        // Shared by Cancel and the close box. It stops the server, clears the field, closes the
        // dialog, which unblocks connect, re-enables both buttons and shows a grey status.
        Runnable doCancel = () -> {
            server.stop();
            callbackServer = null;
            waitDialog.dispose();
            if (saveButton != null) saveButton.setEnabled(true);
            if (connectButton != null) connectButton.setEnabled(true);
            setStatus("Authorization cancelled.", Color.decode("#6c757d"));
        };

        cancelButton.addActionListener(e -> doCancel.run());
        waitDialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) { doCancel.run(); }
        });

        // Empty input is ignored. If no code can be found, a warning is shown and the dialog stays
        // open for another try. With a code, the server is stopped and the dialog closed before
        // the exchange starts.
        submitButton.addActionListener(e -> {
            String raw = pasteField.getText().trim();
            if (raw.isEmpty()) return;

            String code = extractAuthCode(raw);
            if (code == null || code.isEmpty()) {
                JOptionPane.showMessageDialog(
                        waitDialog,
                        "Could not find an authorization code in the pasted URL.\n"
                        + "Make sure you paste the full URL from the browser address bar.",
                        "Invalid URL",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            server.stop();
            callbackServer = null;
            waitDialog.dispose();
            exchangeCode(code, client, conn, redirectUri, saveOnSuccess);
        });

        waitFooter.add(cancelButton);
        waitFooter.add(submitButton);
        waitRoot.add(waitFooter, BorderLayout.SOUTH);

        // When the callback server completes codeFuture, the handler runs on a pool thread and
        // then moves to the event thread to close the dialog and start the exchange. exceptionally
        // sits on the thenAcceptAsync stage, so a failure arrives wrapped. The handler therefore
        // prefers the cause's message.
        server.codeFuture.thenAcceptAsync(code -> {
            SwingUtilities.invokeLater(() -> {
                callbackServer = null;
                waitDialog.dispose();
                exchangeCode(code, client, conn, redirectUri, saveOnSuccess);
            });
        }).exceptionally(ex -> {
            String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            SwingUtilities.invokeLater(() -> {
                callbackServer = null;
                waitDialog.dispose();
                if (saveButton != null) saveButton.setEnabled(true);
                if (connectButton != null) connectButton.setEnabled(true);
                showError("Authorization failed: " + msg);
            });
            return null;
        });

        // This call blocks until one of the paths above disposes the dialog.
        waitDialog.setContentPane(waitRoot);
        waitDialog.setVisible(true);
    }

    /**
     * Reads the query of a pasted URL and returns the first code parameter, URL-decoded as UTF-8.
     * Splitting with limit 2 keeps any later equals signs in the value. Example: state=x&code=abc
     * gives abc, and code=a=b gives a=b. If no code is found, or the text is not a valid URI,
     * input without a question mark or space is returned as a bare code. Otherwise the result is
     * null, for example for a URL whose query holds only an error parameter.
     */
    private static String extractAuthCode(String input) {
        try {
            String query = URI.create(input).getQuery();
            if (query != null) {
                for (String param : query.split("&")) {
                    String[] kv = param.split("=", 2);
                    if (kv.length == 2 && kv[0].equals("code")) {
                        return java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception ignored) {}
        if (!input.contains("?") && !input.contains(" ")) return input;
        return null;
    }

    /**
     * This is the authorization-code counterpart of the client-credentials thread in connect. It
     * exchanges the code, stamps lastConnected, saves when asked, refreshes the license, and then
     * applies the same registration, validity and success branches on the event thread.
     */
    private void exchangeCode(String code, SalesforceClient client,
                              ConnectionInfo conn, String redirectUri,
                              boolean saveOnSuccess) {
        setStatus("Exchanging authorization code…", Color.decode("#1a73e8"));
        new Thread(() -> {
            try {
                client.exchangeCodeForToken(code, redirectUri);
                conn.lastConnected = java.time.Instant.now();
                if (saveOnSuccess) store.save(conn);
                setStatus("Verifying license…", Color.decode("#1a73e8"));
                LicenseInfo license = licenseService != null ? licenseService.refresh() : null;
                SwingUtilities.invokeLater(() -> {
                    if (saveOnSuccess) reloadConnections();
                    if (license != null && license.registrationRequired) {
                        setStatus("Registration required…", Color.decode("#f9ab00"));
                        RegistrationDialog regDialog = new RegistrationDialog(licenseService, licenseService.storage);
                        if (!regDialog.showDialog()) {
                            if (saveButton != null) saveButton.setEnabled(true);
                            if (connectButton != null) connectButton.setEnabled(true);
                            showError("Product registration is required to continue.");
                            return;
                        }
                    } else if (license != null && (!license.active || license.isExpired())) {
                        if (saveButton != null) saveButton.setEnabled(true);
                        if (connectButton != null) connectButton.setEnabled(true);
                        if (license.errorMessage != null) {
                            showError("Subscription check failed: " + license.errorMessage
                                    + "\n\nPlease contact ACME LABS support to renew or reactivate your subscription.");
                        } else {
                            String product = license.productName != null
                                    ? license.productName.toUpperCase() : "UNKNOWN";
                            String reason = license.isExpired() ? "expired on " + license.expiryText() : "invalid";
                            showError("Your " + product + " license is " + reason
                                    + ".\n\nPlease contact ACME LABS support to renew your license.");
                        }
                        return;
                    }
                    setStatus("Connection successful!", Color.decode("#1e8e3e"));
                    onConnected.accept(client);
                });
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                SwingUtilities.invokeLater(() -> {
                    if (saveButton != null) saveButton.setEnabled(true);
                    if (connectButton != null) connectButton.setEnabled(true);
                    showError("Connection failed: " + msg);
                });
            }
        }, "oauth-token-exchange").start();
    }

    /**
     * Returns null after showing an error when the consumer key is empty, when Custom URL is
     * chosen with an empty URL, or when encryption throws. Callers treat null as a cancelled save.
     * A blank label falls back to the username, then to the consumer key. Example: a blank label
     * with username "ops" gives label "ops". Each call makes a new random id, which Save replaces
     * with the id of a matching stored connection.
     */
    private ConnectionInfo buildConnectionFromForm() {
        String consumerKey = consumerKeyField.getText().trim();
        String username = usernameField.getText().trim();
        if (consumerKey.isEmpty()) { showError("Consumer Key is required"); return null; }

        ConnectionInfo conn = new ConnectionInfo();
        conn.id = UUID.randomUUID().toString();
        conn.label = labelField.getText().trim().isEmpty() ? (username.isEmpty() ? consumerKey : username)
                : labelField.getText().trim();
        conn.username = username;
        conn.consumerKey = consumerKey;
        conn.authFlow = (clientCredsButton != null && clientCredsButton.isSelected())
                ? ConnectionInfo.AuthFlow.CLIENT_CREDENTIALS
                : ConnectionInfo.AuthFlow.OAUTH_CODE;

        String loginUrl;
        // The sandbox flag is true only for the Sandbox button, so a custom URL is never flagged,
        // whatever host it names. The list renderer uses this flag for the sandbox badge.
        if (customUrlButton.isSelected()) {
            loginUrl = customUrlField.getText().trim();
            if (loginUrl.isEmpty()) { showError("Custom URL is required"); return null; }
            conn.sandbox = false;
        } else if (sandboxButton.isSelected()) {
            loginUrl = "https://test.salesforce.com/"; conn.sandbox = true;
        } else {
            loginUrl = "https://login.salesforce.com/"; conn.sandbox = false;
        }
        conn.loginUrl = loginUrl;

        // The secret is encrypted only when the field is non-empty. An empty field leaves
        // encryptedSecret as it was after construction. Only the value returned by
        // CryptoUtil.encrypt is stored on the connection.
        try {
            char[] secretChars = consumerSecretField.getPassword();
            if (secretChars.length > 0) {
                String secret = new String(secretChars);
                conn.encryptedSecret = secret.isEmpty() ? "" : CryptoUtil.encrypt(secret, "");
            }
        } catch (Exception e) {
            showError("Encryption error: " + e.getMessage());
            return null;
        }
        return conn;
    }
    /**
     * Always posts to the event thread, so worker threads may call it. Blank or null text hides
     * the label and the Copy button and stops there. Otherwise the background is color.darker(),
     * the text is white, and newlines become HTML line breaks wrapped at 350 pixels. Example: the
     * error red 217, 48, 37 darkens by a factor of 0.7 to 151, 33, 25.
     */
    final void setStatus(String text, Color color) {
        SwingUtilities.invokeLater(() -> {
            statusText = text != null ? text : "";
            statusColor = color;
            boolean visible = !statusText.isBlank();
            statusLabel.setVisible(visible);
            if (copyButton != null) {
                copyButton.setText("Copy");
                copyButton.setVisible(visible);
            }
            if (!visible) return;
            statusLabel.setOpaque(true);
            statusLabel.setBackground(color.darker());
            statusLabel.setForeground(Color.WHITE);
            String html = "<html><body style='width:350px'>"
                    + statusText.replace("\n", "<br>") + "</body></html>";
            statusLabel.setText(html);
            statusLabel.revalidate();
            statusLabel.repaint();
        });
    }

    final void showError(String msg) { setStatus(msg, Color.decode("#d93025")); }

    /**
     * The anchor is only for looks, since a JLabel does not follow href. The mouse listener opens
     * the URL, and any browse failure is ignored.
     */
    private JLabel createLink(String text, String url) {
        JLabel lbl = new JLabel("<html><a href='" + url + "' style='color:#90a4ae'>" + text + "</a></html>");
        lbl.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lbl.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ex) { /* ignore */ }
            }
        });
        return lbl;
    }

    /**
     * The placeholder href has no effect. A click runs the action directly on the event thread.
     */
    private JLabel createActionLink(String text, Runnable action) {
        JLabel lbl = new JLabel("<html><a href='#' style='color:#90a4ae'>" + text + "</a></html>");
        lbl.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lbl.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { action.run(); }
        });
        return lbl;
    }

    /**
     * URI.getPort returns -1 when the URI has no explicit port, so both that case and a parse
     * failure fall back to 8085. Example: a redirect on port 9090 gives 9090, and one with no port
     * gives 8085.
     */
    private static int parsePort(String redirectUri) {
        try {
            int port = URI.create(redirectUri).getPort();
            return port > 0 ? port : 8085;
        } catch (Exception e) { return 8085; }
    }

    /**
     * Shows a modal, numbered guide with the callback URL in an editable field, pre-filled from
     * preferences. Only Save writes that field back to the preference, which the next connect
     * reads. Reset changes just the field, and Cancel discards the edit.
     */
    void showSetupGuide() {
        final Preferences prefs = Preferences.userNodeForPackage(ConnectionPanel.class);
        JDialog dlg = new JDialog(
                SwingUtilities.getWindowAncestor(this),
                "Salesforce External App Configuration",
                java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(820, 760);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(true);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.decode("#f8f9fa"));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel hTitle = new JLabel("Salesforce External App Configuration");
        hTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        hTitle.setForeground(Color.WHITE);
        JLabel hSub = new JLabel("Follow these steps to create a Connected App in Salesforce");
        hSub.setFont(new Font("Tahoma", Font.PLAIN, 13));
        hSub.setForeground(Color.decode("#90a4ae"));
        JPanel hLeft = new JPanel(new GridLayout(2, 1, 0, 2));
        hLeft.setOpaque(false);
        hLeft.add(hTitle);
        hLeft.add(hSub);
        header.add(hLeft, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Color.decode("#f8f9fa"));
        content.setBorder(new EmptyBorder(20, 24, 10, 24));

        String currentCallback = prefs.get("oauth.callback.url", "http://localhost:8085/callback");
        addStepRow(content, "1", "Open Salesforce Setup",
                "Log in to your Salesforce org. Click the gear icon (⚙) in the top-right corner and select <b>Setup</b>.");
        addStepRow(content, "2", "Navigate to App Manager",
                "In the Quick Find box, type <b>App Manager</b> and click <b>App Manager</b> under Apps.");
        addStepRow(content, "3", "Create a New Connected App",
                "Click <b>New Connected App</b> in the top-right corner of the App Manager page.");
        addStepRow(content, "4", "Fill in Basic Information",
                "Enter a <b>Connected App Name</b> (e.g. <i>SFDC File Exporter</i>), "
                + "an <b>API Name</b> (auto-filled), and a <b>Contact Email</b>.");
        addStepRow(content, "5", "Enable OAuth Settings",
                "Under <b>API (Enable OAuth Settings)</b>, check <b>Enable OAuth Settings</b>. "
                + "A new section will expand.");
        addStepRow(content, "6", "Set the Callback URL",
                "In the <b>Callback URL</b> field, enter the URL shown below. "
                + "It must start with <b>http://</b> (not https://) and match this application exactly. "
                + "Using <b>https://</b> will cause a redirect error because the local server does not use SSL.");

        JTextField bigUrlField = new JTextField(currentCallback);
        bigUrlField.setFont(new Font("Tahoma", Font.BOLD, 15));
        bigUrlField.setForeground(Color.decode("#1a73e8"));
        bigUrlField.setAlignmentX(Component.LEFT_ALIGNMENT);
        bigUrlField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        JButton copyBtn = new JButton("Copy");
        copyBtn.setFont(new Font("Tahoma", Font.PLAIN, 13));
        copyBtn.setFocusPainted(false);
        copyBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        copyBtn.addActionListener(e -> {
            var sel = new java.awt.datatransfer.StringSelection(bigUrlField.getText().trim());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            copyBtn.setText("Copied!");
            // Same one-shot 1500 ms timer pattern as the status Copy button: the initializer turns
            // off repeats and starts the timer.
            new javax.swing.Timer(1500, ev -> copyBtn.setText("Copy")) {{ setRepeats(false); start(); }};
        });

        JPanel bigFieldRow = new JPanel(new BorderLayout(8, 0));
        bigFieldRow.setOpaque(false);
        bigFieldRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        bigFieldRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        bigFieldRow.setBorder(new EmptyBorder(0, 32, 0, 0));
        bigFieldRow.add(bigUrlField, BorderLayout.CENTER);
        bigFieldRow.add(copyBtn, BorderLayout.EAST);
        content.add(bigFieldRow);
        content.add(Box.createVerticalStrut(14));

        addStepRow(content, "7", "Add OAuth Scopes",
                "Under <b>Selected OAuth Scopes</b>, add:<br>"
                + "&nbsp;&nbsp;• <b>Manage user data via APIs (api)</b><br>"
                + "&nbsp;&nbsp;• <b>Perform requests at any time (refresh_token, offline_access)</b>");
        addStepRow(content, "8", "Enable the Right Flow",
                "Check <b>Enable Authorization Code and Credentials Flow</b>. "
                + "Optionally uncheck flows you do not need.");
        addStepRow(content, "9", "Save the Connected App",
                "Click <b>Save</b>. Salesforce may take <b>2–10 minutes</b> to apply the changes.");
        addStepRow(content, "10", "Copy Consumer Key and Consumer Secret",
                "After saving, click <b>Manage Consumer Details</b> (you may need to verify your identity). "
                + "Copy the <b>Consumer Key</b> and <b>Consumer Secret</b> and paste them into the New Connection form on the left.");

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Color.decode("#f8f9fa"));
        root.add(scroll, BorderLayout.CENTER);

        JPanel btnBar = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 12));
        btnBar.setBackground(Color.decode("#f8f9fa"));
        btnBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
                BorderFactory.createEmptyBorder(0, 16, 0, 16)));

        ActionButton resetBtn  = new ActionButton("Reset URL to Default", ActionButton.ButtonStyle.SECONDARY);
        ActionButton cancelBtn = new ActionButton("Cancel", ActionButton.ButtonStyle.SECONDARY);
        ActionButton saveBtn   = new ActionButton("Save Callback URL", ActionButton.ButtonStyle.PRIMARY);

        resetBtn.addActionListener(e -> bigUrlField.setText("http://localhost:8085/callback"));
        cancelBtn.addActionListener(e -> dlg.dispose());
        saveBtn.addActionListener(e -> {
            String url = bigUrlField.getText().trim();
            if (url.isEmpty()) {
                JOptionPane.showMessageDialog(dlg, "Callback URL cannot be empty.",
                        "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // URI.create rejects only syntax errors. A valid URI without a port still passes, and
            // parsePort later maps it to 8085.
            try { URI.create(url); }
            catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dlg, "Invalid URL: " + ex.getMessage(),
                        "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            prefs.put("oauth.callback.url", url);
            dlg.dispose();
        });

        btnBar.add(resetBtn);
        btnBar.add(cancelBtn);
        btnBar.add(saveBtn);
        root.add(btnBar, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        dlg.setVisible(true);
    }

    /**
     * The number badge goes in the NORTH slot of its own wrapper, so it stays 32 by 32 at the top
     * instead of stretching to the row's height. The 680-pixel div width makes the HTML wrap.
     * Title and body are inserted as HTML, so bold and line-break tags in the step strings take
     * effect.
     */
    private static void addStepRow(JPanel parent, String num, String title, String body) {
        JPanel row = new JPanel(new BorderLayout(14, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32767));
        row.setBorder(new EmptyBorder(0, 0, 14, 0));

        JLabel numLabel = new JLabel(num, SwingConstants.CENTER);
        numLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        numLabel.setForeground(Color.WHITE);
        numLabel.setOpaque(true);
        numLabel.setBackground(Color.decode("#1a73e8"));
        numLabel.setPreferredSize(new Dimension(32, 32));
        numLabel.setBorder(new EmptyBorder(2, 0, 2, 0));

        JPanel numWrapper = new JPanel(new BorderLayout());
        numWrapper.setOpaque(false);
        numWrapper.add(numLabel, BorderLayout.NORTH);
        numWrapper.setPreferredSize(new Dimension(32, 32));

        JLabel text = new JLabel("<html><div style='width:680px'>"
                + "<span style='font-size:13pt;color:#1a1a2e'><b>" + title + "</b></span><br>"
                + "<span style='font-size:12pt;color:#212529'>" + body + "</span>"
                + "</div></html>");
        text.setFont(new Font("Tahoma", Font.PLAIN, 15));

        row.add(numWrapper, BorderLayout.WEST);
        row.add(text, BorderLayout.CENTER);
        parent.add(row);
    }

    private void showSettings() {
        new SettingsDialog(SwingUtilities.getWindowAncestor(this)).showDialog();
    }

    /**
     * Shows a modal dialog with fixed product rows, an optional activation ID row, and
     * subscription details from licenseService.buildLicense. No refresh is made here. Nothing in
     * the panel changes, so closing just disposes the dialog.
     */
    private void showProductDetails() {
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Product Details",
                java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(620, 530);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(false);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.decode("#f8f9fa"));

        JPanel hdr = new JPanel(new BorderLayout());
        hdr.setBackground(Color.decode("#1a1a2e"));
        hdr.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel hTitle = new JLabel("Product Details");
        hTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        hTitle.setForeground(Color.WHITE);
        hdr.add(hTitle, BorderLayout.WEST);
        root.add(hdr, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.decode("#f8f9fa"));
        body.setBorder(new EmptyBorder(20, 24, 20, 24));

        JPanel productSection = createSection("Product Details");
        addInfoRow(productSection, "Product", "SFDC File Exporter (Bulk Download Salesforce Files)");
        addInfoRow(productSection, "Version", "1.0.0");
        addLinkRow(productSection, "Vendor", "ACME LABS", "https://acmelabs.example");
        addLinkRow(productSection, "Support", "support@acmelabs.example", "https://acmelabs.example/contact/");
        addLinkRow(productSection, "Documentation", "https://acmelabs.example/sfdc-file-exporter/docs", "https://acmelabs.example/sfdc-file-exporter/docs");
        addLinkRow(productSection, "Services", "https://acmelabs.example/services", "https://acmelabs.example/services");

        // Any failure reading the activation ID is ignored, and the row is added only for a
        // non-blank value. actId is an effectively final copy so that the copy lambda can capture
        // it.
        String activationId = null;
        try { activationId = AppSettings.getInstance().getActivationId(); }
        catch (Exception ignored) {}
        if (activationId != null && !activationId.isBlank()) {
            productSection.add(Box.createVerticalStrut(4));
            final String actId = activationId;
            String label = "Activation ID";
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

            JLabel keyLbl = new JLabel(label + ":");
            keyLbl.setFont(new Font("Tahoma", Font.BOLD, 13));
            keyLbl.setForeground(Color.decode("#6c757d"));
            keyLbl.setPreferredSize(new Dimension(140, 28));

            JTextField actField = new JTextField(actId);
            actField.setEditable(false);
            actField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
            actField.setForeground(Color.decode("#212529"));
            actField.setBackground(Color.decode("#eef1f7"));
            actField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                    BorderFactory.createEmptyBorder(2, 6, 2, 6)));
            // Putting the caret at 0 scrolls the read-only field so that the start of a long ID
            // stays in view.
            actField.setCaretPosition(0);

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
            copyBtn.addActionListener(e -> {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new java.awt.datatransfer.StringSelection(actId), null);
                // The caption and blue color are saved and restored by a one-shot 1500 ms timer
                // after each copy.
                String original = copyBtn.getText();
                copyBtn.setText("Copied!");
                copyBtn.setForeground(Color.decode("#1e8e3e"));
                new javax.swing.Timer(1500, ev -> {
                    copyBtn.setText(original);
                    copyBtn.setForeground(Color.decode("#1a73e8"));
                }) {{ setRepeats(false); start(); }};
            });

            row.add(keyLbl, BorderLayout.WEST);
            row.add(actField, BorderLayout.CENTER);
            row.add(copyBtn, BorderLayout.EAST);
            productSection.add(row);
            productSection.add(Box.createVerticalStrut(6));
        }

        body.add(productSection);
        body.add(Box.createVerticalStrut(14));

        JPanel subSection = createSection("Subscription Details");
        LicenseInfo info = licenseService != null ? licenseService.buildLicense() : null;
        // With no license, or no product name, the type reads FREE. The other subscription values
        // show a dash when there is no license at all.
        String licenseType = (info != null && info.productName != null && !info.productName.isBlank())
                ? info.productName.toUpperCase() : "FREE";
        String validTill = info != null ? info.expiryText() : "—";
        String dlLimit   = info != null ? info.downloadLimitText() : "—";
        String maxInstall = info != null ? String.valueOf(info.maxInstallations) : "—";

        // These locals shadow the panel's fields of the same name. They only style this dialog's
        // status row and leave the panel's status line unchanged.
        String statusText;
        Color statusColor;
        // Expired is checked before active, so an active license past its expiry shows Expired in
        // red. Only an unexpired license that is not active shows Inactive.
        if (info == null) {
            statusText  = "Unknown";
            statusColor = Color.decode("#6c757d");
        } else if (info.isExpired()) {
            statusText  = "Expired";
            statusColor = Color.decode("#d93025");
        } else if (info.active) {
            statusText  = "Active";
            statusColor = Color.decode("#1e8e3e");
        } else {
            statusText  = "Inactive";
            statusColor = Color.decode("#f9ab00");
        }

        addInfoRow(subSection, "License Type", licenseType);
        JLabel statusKeyLbl = new JLabel("Status:");
        statusKeyLbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        statusKeyLbl.setForeground(Color.decode("#6c757d"));
        statusKeyLbl.setPreferredSize(new Dimension(140, 24));
        JLabel statusValLbl = new JLabel(statusText);
        statusValLbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        statusValLbl.setForeground(statusColor);
        JPanel statusRow = new JPanel(new BorderLayout(16, 0));
        statusRow.setOpaque(false);
        statusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        statusRow.add(statusKeyLbl, BorderLayout.WEST);
        statusRow.add(statusValLbl, BorderLayout.CENTER);
        subSection.add(statusRow);
        subSection.add(Box.createVerticalStrut(6));

        addInfoRow(subSection, "Valid Till", validTill);
        addInfoRow(subSection, "Download Limit", dlLimit);
        addInfoRow(subSection, "Max Installations", maxInstall);
        body.add(subSection);
        body.add(Box.createVerticalGlue());
        root.add(body, BorderLayout.CENTER);

        JPanel footer = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.decode("#f8f9fa"));
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
                BorderFactory.createEmptyBorder(0, 16, 0, 16)));
        ActionButton closeBtn = new ActionButton("Close", ActionButton.ButtonStyle.SECONDARY);
        closeBtn.addActionListener(e -> dlg.dispose());
        footer.add(closeBtn);
        root.add(footer, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        dlg.setVisible(true);
    }

    /**
     * Wraps a titled line border around a 6 to 10 pixel inner padding. The unbounded maximum size
     * lets the BoxLayout body stretch the section to full width.
     */
    private static JPanel createSection(String title) {
        JPanel section = new JPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBackground(Color.decode("#ffffff"));
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        section.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15),
                        Color.decode("#6c757d")),
                BorderFactory.createEmptyBorder(6, 10, 10, 10)));
        return section;
    }

    /**
     * The key label is fixed at 140 pixels wide so that values line up in one column across rows.
     * The 6-pixel strut spaces the rows apart.
     */
    private static void addInfoRow(JPanel section, String key, String value) {
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel k = new JLabel(key + ":");
        k.setFont(new Font("Tahoma", Font.BOLD, 13));
        k.setForeground(Color.decode("#6c757d"));
        k.setPreferredSize(new Dimension(140, 24));
        JLabel v = new JLabel(value);
        v.setFont(new Font("Tahoma", Font.PLAIN, 13));
        v.setForeground(Color.decode("#212529"));
        row.add(k, BorderLayout.WEST);
        row.add(v, BorderLayout.CENTER);
        section.add(row);
        section.add(Box.createVerticalStrut(6));
    }

    /**
     * Same layout as addInfoRow, but the value is an HTML link that opens its URL on click. Browse
     * failures are ignored.
     */
    private void addLinkRow(JPanel section, String key, String value, String url) {
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel k = new JLabel(key + ":");
        k.setFont(new Font("Tahoma", Font.BOLD, 13));
        k.setForeground(Color.decode("#6c757d"));
        k.setPreferredSize(new Dimension(140, 24));
        JLabel v = new JLabel("<html><a href='" + url + "' style='color:#1a73e8'>" + value + "</a></html>");
        v.setFont(new Font("Tahoma", Font.PLAIN, 13));
        v.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        v.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create(url)); }
                catch (Exception ex) { /* ignore */ }
            }
        });
        row.add(k, BorderLayout.WEST);
        row.add(v, BorderLayout.CENTER);
        section.add(row);
        section.add(Box.createVerticalStrut(6));
    }

    /**
     * Builds a new component tree for every cell: a dark wrapper with a rounded card holding the
     * toString label, the username, and a sandbox badge when the sandbox flag is set. Selection
     * changes the card's fill and border colors. The focus flag is not used.
     */
    static final class ConnectionCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                       int index, boolean selected, boolean focus) {
            ConnectionInfo conn = (ConnectionInfo) value;

            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.setBackground(Color.decode("#1a1a2e"));
            wrapper.setBorder(new EmptyBorder(6, 8, 2, 8));

            JPanel card = new JPanel(new BorderLayout(10, 0)) {
                @Override
                protected void paintComponent(Graphics g) {
                    // The card is non-opaque, so its rounded background is painted here
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                    g2.dispose();
                    // The rounded fill happens first, and the super call comes after it. Since the
                    // card is not opaque, the super call does not paint a rectangle over the
                    // rounded fill.
                    super.paintComponent(g);
                }
            };
            card.setOpaque(false);

            Color bg = selected ? Color.decode("#1a4f9c") : Color.decode("#16213e");
            Color border = selected ? Color.decode("#4dabf7") : Color.decode("#2a3a5c");
            card.setBackground(bg);
            card.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(border, 1, true),
                    BorderFactory.createEmptyBorder(10, 14, 10, 14)));

            JLabel name = new JLabel(conn.toString());
            name.setFont(new Font("Tahoma", Font.BOLD, 15));
            name.setForeground(Color.WHITE);

            JLabel user = new JLabel(conn.username != null ? conn.username : "");
            user.setFont(new Font("Tahoma", Font.PLAIN, 13));
            user.setForeground(Color.decode("#90a4ae"));

            JPanel labels = new JPanel(new GridLayout(2, 1, 0, 2));
            labels.setOpaque(false);
            labels.add(name);
            labels.add(user);

            JPanel badges = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 4, 0));
            badges.setOpaque(false);
            if (conn.sandbox) {
                JLabel sb = new JLabel("sandbox");
                sb.setFont(new Font("Tahoma", Font.BOLD, 10));
                sb.setForeground(Color.decode("#f9ab00"));
                sb.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.decode("#f9ab00"), 1, true),
                        BorderFactory.createEmptyBorder(2, 6, 2, 6)));
                badges.add(sb);
            }
            card.add(labels, BorderLayout.CENTER);
            // The badge panel is added only when it has a badge, so cards without one give the
            // whole width to the labels.
            if (badges.getComponentCount() > 0)
                card.add(badges, BorderLayout.EAST);
            wrapper.add(card, BorderLayout.CENTER);
            return wrapper;
        }
    }
}
