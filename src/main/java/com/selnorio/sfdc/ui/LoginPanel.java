/*
 * Builds the login screen: a searchable, sortable list of saved Salesforce connections on the
 * left, and on the right a two-tab form for username and password (SOAP) login or Connected App
 * OAuth login. The OAuth tab uses either an authorization code caught by a local callback server
 * or client credentials. Every login path runs its network call off the event thread, stamps and
 * saves the connection, and re-checks the license. Only then does it hand the SalesforceClient to
 * onLoginSuccess on the event thread. The paths share the cached connection list, the three
 * connect buttons, the single active callback server and the status banner.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.model.SalesforceConnection;
import com.selnorio.sfdc.service.ConnectionService;
import com.selnorio.sfdc.service.LicenseService;
import com.selnorio.sfdc.sf.OAuthCallbackServer;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.ui.components.StyledPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class LoginPanel extends JPanel {

    /**
     * Persists and loads saved connections. Each login path that saves calls save here and then
     * refreshes the list through loadConnections.
     */
    private final ConnectionService connectionService;
    /**
     * May be null. Every license check is then skipped, and a login without a license service
     * counts as a success.
     */
    private final LicenseService licenseService;
    /**
     * Receives the logged-in client. It is called only on the event thread, and only after the
     * license check passed or product registration succeeded.
     */
    private final Consumer<SalesforceClient> onLoginSuccess;

    // Username & Password login fields (Tab 1)
    private JTextField         fldSoapLabel;
    private JTextField         fldSoapUsername;
    /**
     * Password and token are read as char arrays in connectSoap. populateForm never pre-fills
     * them, so they must be typed again for each SOAP save from this tab.
     */
    private JPasswordField     fldSoapPassword;
    private JPasswordField     fldSoapSecurityToken;
    private javax.swing.JRadioButton rbSoapProduction;
    private javax.swing.JRadioButton rbSoapSandbox;
    private javax.swing.JRadioButton rbSoapCustomUrl;
    private JTextField         fldSoapCustomUrl;
    /**
     * Holds the custom URL field and is shown only while the Custom URL radio is chosen.
     * setSelected fires no action event, so code that picks a radio itself must also set this
     * visibility, as populateForm and clearForm do.
     */
    private JPanel             pnlSoapCustomUrl;
    private StyledButton       btnSoapConnect;

    // OAuth form fields (Tab 2)
    private JTextField         fldLabel;
    private JTextField         fldUsername;
    private JTextField         fldClientId;
    private JPasswordField     fldClientSecret;
    private javax.swing.JRadioButton rbProduction;
    private javax.swing.JRadioButton rbSandbox;
    private javax.swing.JRadioButton rbCustomUrl;
    private JTextField                   fldCustomUrl;
    /**
     * Same role as pnlSoapCustomUrl, for the Connected App tab.
     */
    private JPanel                       pnlCustomUrl;
    /**
     * These decide the auth type that buildConnectionFromForm stores: CLIENT_CREDENTIALS when
     * rbFlowClientCreds is selected, otherwise OAUTH_CODE.
     */
    private javax.swing.JRadioButton     rbFlowAuthCode;
    private javax.swing.JRadioButton     rbFlowClientCreds;

    // Tab container
    private javax.swing.JTabbedPane tabsNewConnection;

    /**
     * Preset instance URLs stored on new connections for the Production and Sandbox radios.
     * populateForm maps a saved URL back to a radio by prefix, so a URL starting with the test
     * host selects Sandbox again.
     */
    private static final String URL_PRODUCTION = "https://login.salesforce.com/";
    private static final String URL_SANDBOX    = "https://test.salesforce.com/";
    private static final String LABEL_CUSTOM   = "Custom URL";

    // Saved connections list
    private DefaultListModel<SalesforceConnection> listModel;
    private JList<SalesforceConnection>            connectionList;
    /**
     * The full unfiltered list from the connection service. listModel only holds the filtered,
     * sorted view that applyFilter rebuilds from it. The duplicate checks in saveAndConnect and
     * connectSoap search this list, not the visible one.
     */
    private List<SalesforceConnection>             allConnections = new ArrayList<>();
    private JTextField                             fldSearch;
    private JComboBox<String>                      cmbSort;

    /**
     * These display strings double as keys in sortComparator's switch. An entry renamed here
     * without the matching case, en dash included, silently falls into the default Last Connected
     * order.
     */
    private static final String[] SORT_OPTIONS = {
        "Last Connected", "Label A–Z", "Label Z–A", "Username A–Z", "Instance URL"
    };

    // Status & actions
    private OAuthCallbackServer activeCallbackServer;
    /**
     * A login disables these buttons. resetButtons re-enables them together on every failure or
     * cancel; on success they stay disabled because the consumer takes over.
     */
    private StyledButton   btnSaveConnect;
    private StyledButton   btnConnectSaved;
    /**
     * Outer wrapper of the right-hand form. setConnectionsEnabled walks it recursively to lock
     * both tabs during the startup license check.
     */
    private JPanel         pnlConnectionForm;
    private JLabel         txtStatus;
    private javax.swing.JButton btnCopyError;
    /**
     * Plain-text copy of the banner message, since the label itself holds HTML. The Copy button
     * copies it, and a blank value means the banner is hidden.
     */
    private String         currentStatusMsg = "";
    private Color          currentStatusColor = Color.RED;

    public LoginPanel(ConnectionService connectionService,
                      LicenseService licenseService,
                      Consumer<SalesforceClient> onLoginSuccess) {
        this.connectionService = connectionService;
        this.licenseService    = licenseService;
        this.onLoginSuccess    = onLoginSuccess;
        // The order matters. Proxy properties are set before any network call. buildUI must create
        // listModel before loadConnections fills it. checkLicenseOnLoad needs the form panel and
        // the status label built. The setup dialog is posted with invokeLater so that it runs
        // after construction, when the panel can have a window to own the modal dialog.
        applyStoredProxySettings();
        buildUI();
        loadConnections();
        checkLicenseOnLoad();
        if (isFirstLaunch()) {
            SwingUtilities.invokeLater(this::showCallbackUrlDialog);
        }
    }

    /** Sets JVM proxy system properties from stored preferences. */
    private static void applyStoredProxySettings() {
        // Settings live in the user Preferences node for this package. Nothing is set unless
        // proxy.enabled is true and the host is non-empty. The port is set only when given, and
        // the user and password only when a username is given, each for both http and https. These
        // are JVM-wide system properties, so they apply to the whole process, not only to this
        // panel.
        java.util.prefs.Preferences p =
            java.util.prefs.Preferences.userNodeForPackage(LoginPanel.class);
        if (!p.getBoolean("proxy.enabled", false)) return;
        String host = p.get("proxy.host",     "");
        String port = p.get("proxy.port",     "");
        String user = p.get("proxy.username", "");
        String pass = storedProxyPassword(p);
        if (host.isEmpty()) return;
        System.setProperty("http.proxyHost",  host);
        System.setProperty("https.proxyHost", host);
        if (!port.isEmpty()) {
            System.setProperty("http.proxyPort",  port);
            System.setProperty("https.proxyPort", port);
        }
        if (!user.isEmpty()) {
            System.setProperty("http.proxyUser",         user);
            System.setProperty("https.proxyUser",        user);
            System.setProperty("http.proxyPassword",     pass);
            System.setProperty("https.proxyPassword",    pass);
        }
    }

    /** The proxy password, stored encrypted; one saved in plain text earlier is read as it is. */
    static String storedProxyPassword(java.util.prefs.Preferences p) {
        // Any exception from decrypt, not only a format mismatch, makes the raw stored text the
        // result, so a decrypt failure is never reported to the caller.
        String stored = p.get("proxy.password", "");
        try { return com.selnorio.sfdc.util.CryptoUtil.decrypt(stored); } catch (Exception plain) { return stored; }
    }

    // ── UI Build ──────────────────────────────────────────────────────────────

    private void buildUI() {
        // The fixed-height title bar goes in NORTH and a split pane fills CENTER. The saved list
        // is on the left and the new connection form on the right. Building the list side first
        // creates listModel, which later filtering relies on.
        setLayout(new BorderLayout());
        setBackground(Color.decode("#f8f9fa"));

        // ── Top bar ───────────────────────────────────────────────────────
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(Color.decode("#1a1a2e"));
        topBar.setBorder(new EmptyBorder(16, 24, 16, 24));
        // Width 0 with height 70 fixes only the bar's height; BorderLayout still stretches it
        // across the window.
        topBar.setPreferredSize(new Dimension(0, 70));

        // Left: app title + credit on separate lines
        JLabel title = new JLabel("SFDC File Exporter (Bulk Download Salesforce Files)");
        title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 22));
        title.setForeground(Color.WHITE);

        JLabel creditLabel = new JLabel("Designed and developed by ");
        creditLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        creditLabel.setForeground(Color.decode("#90a4ae"));

        JLabel companyLabel = new JLabel(
            "<html><a href='https://vendor.example' style='color:#90a4ae'>Example Vendor LLP</a></html>");
        companyLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        companyLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // A click opens the linked page in the default browser. Any failure, such as desktop
        // browsing being unsupported, is ignored.
        companyLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create("https://vendor.example")); }
                catch (Exception ignored) {}
            }
        });

        JPanel creditRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        creditRow.setOpaque(false);
        creditRow.add(creditLabel);
        creditRow.add(companyLabel);

        JPanel titleBlock = new JPanel(new GridLayout(2, 1));
        titleBlock.setOpaque(false);
        titleBlock.add(title);
        titleBlock.add(creditRow);

        topBar.add(titleBlock, BorderLayout.WEST);

        // Right: nav links
        JPanel topLinks = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 8));
        topLinks.setOpaque(false);
        topLinks.add(makeLinkLabel("Documentation",   "https://exporter.example/documentation.html"));
        // Settings and Product Details open dialogs instead of web pages, so they use
        // makeActionLabel rather than makeLinkLabel.
        topLinks.add(makeActionLabel("Settings",        this::showSettingsDialog));
        topLinks.add(makeActionLabel("Product Details", this::showProductDetailsDialog));
        topLinks.add(makeLinkLabel("Support",         "https://www.vendor.example/contact.html"));
        topBar.add(topLinks, BorderLayout.EAST);

        add(topBar, BorderLayout.NORTH);

        // ── Split pane: left=saved connections, right=new connection ───────
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // 380 pixels is the starting width of the saved list; the 1-pixel divider gives a thin
        // line between the two sides.
        splitPane.setDividerLocation(380);
        splitPane.setDividerSize(1);
        splitPane.setBorder(null);

        splitPane.setLeftComponent(buildSavedConnectionsPanel());
        splitPane.setRightComponent(buildConnectionForm());

        add(splitPane, BorderLayout.CENTER);
    }

    // ── Saved Connections Panel ───────────────────────────────────────────────

    private JPanel buildSavedConnectionsPanel() {
        // Assigns fldSearch, cmbSort, listModel, connectionList and btnConnectSaved, which the
        // filter, connect and delete methods read later.
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.setBackground(Color.decode("#1a1a2e"));

        // Title + search + sort row
        JLabel lblTitle = new JLabel("  Saved Connections");
        lblTitle.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        lblTitle.setForeground(Color.WHITE);
        lblTitle.setBorder(new EmptyBorder(14, 12, 6, 12));

        JPanel searchRow = new JPanel(new BorderLayout(6, 4));
        searchRow.setBackground(Color.decode("#1a1a2e"));
        searchRow.setBorder(new EmptyBorder(4, 10, 8, 10));

        fldSearch = new JTextField();
        fldSearch.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        fldSearch.setBackground(Color.decode("#16213e"));
        fldSearch.setForeground(Color.WHITE);
        fldSearch.setCaretColor(Color.WHITE);
        fldSearch.setBorder(new javax.swing.border.CompoundBorder(
                new javax.swing.border.LineBorder(Color.decode("#2a3a5c"), 1),
                new EmptyBorder(4, 8, 4, 8)));
        fldSearch.putClientProperty("JTextField.placeholderText", "Search…");
        // Every insert or removal in the search text re-runs applyFilter, so the list narrows as
        // the user types. For example, typing dev keeps entries whose label, username or instance
        // URL contains dev in any case.
        fldSearch.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { applyFilter(); }
        });

        // The combo starts on its first option, Last Connected, the same default applyFilter uses
        // while cmbSort is null. Its listener is added after the items, so building it fires no
        // filter.
        cmbSort = new JComboBox<>(SORT_OPTIONS);
        cmbSort.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        cmbSort.setBackground(Color.decode("#16213e"));
        cmbSort.setForeground(Color.decode("#1e8e3e"));
        cmbSort.setPreferredSize(new Dimension(140, 28));
        cmbSort.addActionListener(e -> applyFilter());

        searchRow.add(fldSearch, BorderLayout.CENTER);
        searchRow.add(cmbSort,   BorderLayout.EAST);

        JPanel northWrap = new JPanel(new BorderLayout());
        northWrap.setBackground(Color.decode("#1a1a2e"));
        northWrap.add(lblTitle,   BorderLayout.NORTH);
        northWrap.add(searchRow,  BorderLayout.SOUTH);
        panel.add(northWrap, BorderLayout.NORTH);

        listModel = new DefaultListModel<>();
        connectionList = new JList<>(listModel);
        connectionList.setCellRenderer(new ConnectionCellRenderer());
        connectionList.setBackground(Color.decode("#1a1a2e"));
        connectionList.setSelectionBackground(Color.decode("#16213e"));
        connectionList.setForeground(Color.WHITE);
        // 80 pixels fits the two-line card the renderer draws. While a fixed height is set, the
        // renderer's own preferred height is not used.
        connectionList.setFixedCellHeight(80);
        connectionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click only copies the entry into the form for editing; connecting needs
                // the Connect button below.
                if (e.getClickCount() == 2) {
                    SalesforceConnection sel = connectionList.getSelectedValue();
                    if (sel != null) populateForm(sel);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(connectionList,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scroll, BorderLayout.CENTER);

        // Bottom buttons
        JPanel btnBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
        btnBar.setBackground(Color.decode("#1a1a2e"));

        btnConnectSaved = new StyledButton("Connect", StyledButton.Variant.PRIMARY);
        StyledButton btnDelete = new StyledButton("Delete", StyledButton.Variant.DANGER);
        btnConnectSaved.setPreferredSize(new Dimension(110, 32));
        btnDelete.setPreferredSize(new Dimension(90, 32));

        btnConnectSaved.addActionListener(e -> connectSelected());
        btnDelete.addActionListener(e -> deleteSelected());

        btnBar.add(btnConnectSaved);
        btnBar.add(btnDelete);
        panel.add(btnBar, BorderLayout.SOUTH);

        return panel;
    }

    // ── New Connection Form ───────────────────────────────────────────────────

    private JPanel buildConnectionForm() {
        // pnlConnectionForm points at this outer panel so setConnectionsEnabled can disable every
        // control inside the card, both tabs included.
        JPanel outer = new JPanel(new GridBagLayout());
        outer.setBackground(Color.decode("#f8f9fa"));
        pnlConnectionForm = outer;

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(Color.decode("#ffffff"));
        card.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.LineBorder(Color.decode("#dee2e6"), 1, true),
            new EmptyBorder(24, 28, 24, 28)));

        // Card title
        JLabel lblCard = new JLabel("New Connection");
        lblCard.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 18));
        lblCard.setAlignmentX(LEFT_ALIGNMENT);
        card.add(lblCard);
        card.add(Box.createVerticalStrut(6));

        // Status panel — hidden by default, shown when a status message is set
        txtStatus = new JLabel();
        txtStatus.setOpaque(true);
        txtStatus.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        txtStatus.setBorder(new EmptyBorder(8, 10, 8, 10));
        txtStatus.setVisible(false);

        // Copy button — mirrors txtStatus visibility
        btnCopyError = new javax.swing.JButton("Copy");
        btnCopyError.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 13));
        btnCopyError.setFocusPainted(false);
        btnCopyError.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        btnCopyError.setVisible(false);
        // Copies currentStatusMsg, the plain message without the HTML wrapper, and shows Copied!
        // for 1.5 seconds through a one-shot timer. A blank message copies nothing.
        btnCopyError.addActionListener(e -> {
            if (!currentStatusMsg.isBlank()) {
                java.awt.datatransfer.StringSelection sel =
                        new java.awt.datatransfer.StringSelection(currentStatusMsg);
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
                btnCopyError.setText("Copied!");
                javax.swing.Timer t = new javax.swing.Timer(1500,
                        ev -> btnCopyError.setText("Copy"));
                t.setRepeats(false);
                t.start();
            }
        });

        JPanel statusWrap = new JPanel(new BorderLayout(8, 0));
        statusWrap.setOpaque(false);
        statusWrap.setAlignmentX(LEFT_ALIGNMENT);
        // A very large maximum height lets BoxLayout give the banner room for wrapped, multi-line
        // messages while its width still fills the card.
        statusWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32767));
        statusWrap.add(txtStatus, BorderLayout.CENTER);
        statusWrap.add(btnCopyError, BorderLayout.EAST);
        card.add(statusWrap);
        card.add(Box.createVerticalStrut(10));

        // Tabbed pane with the two login methods
        tabsNewConnection = new javax.swing.JTabbedPane();
        tabsNewConnection.setAlignmentX(LEFT_ALIGNMENT);
        tabsNewConnection.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15));
        tabsNewConnection.addTab("Username & Password", buildSoapTab());
        tabsNewConnection.addTab("Connected App",         buildOAuthTab());
        card.add(tabsNewConnection);

        GridBagConstraints gbc = new GridBagConstraints();
        // Insets of 40 on every side, weights of 1 and fill BOTH make the card grow with the pane
        // while keeping a margin around it.
        gbc.insets  = new java.awt.Insets(40, 40, 40, 40);
        gbc.fill    = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        outer.add(card, gbc);

        return outer;
    }

    // ── Tab: Username & Password ─────────────────────────────────────────────

    private JPanel buildSoapTab() {
        // Builds tab 0 and assigns its fields. Save & Connect runs connectSoap, which reads these
        // fields directly, and Clear resets both tabs.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(16, 4, 8, 4));

        fldSoapLabel         = StyledPanel.makeTextField("Connection label (e.g. My Org)");
        fldSoapUsername      = StyledPanel.makeTextField("username@example.com");
        fldSoapPassword      = StyledPanel.makePasswordField("Salesforce password");
        fldSoapSecurityToken = StyledPanel.makePasswordField("Security token — leave blank if your org uses trusted IPs or SSO");

        addFormRowTo(panel, "Connection Label", fldSoapLabel);
        addFormRowTo(panel, "Username",         fldSoapUsername);
        addFormRowTo(panel, "Password",         fldSoapPassword);
        addFormRowTo(panel, "Security Token",   fldSoapSecurityToken);

        JLabel helpLink = new JLabel(
            "<html><a href='#' style='color:#1a73e8;font-size:11px'>Need Help? How to generate security token?</a></html>");
        helpLink.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        helpLink.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        helpLink.setAlignmentX(LEFT_ALIGNMENT);
        helpLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(
                    URI.create("https://exporter.example/generate-security-token.html")); }
                catch (Exception ignored) {}
            }
        });
        panel.add(helpLink);
        panel.add(Box.createVerticalStrut(10));

        // Login server radios
        java.awt.Font labelBold = new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15);
        // Production is the default. The ButtonGroup keeps exactly one of the three selected, and
        // connectSoap derives the instance URL from whichever one it is.
        rbSoapProduction = new javax.swing.JRadioButton("Production", true);
        rbSoapSandbox    = new javax.swing.JRadioButton("Sandbox");
        rbSoapCustomUrl  = new javax.swing.JRadioButton(LABEL_CUSTOM);
        javax.swing.ButtonGroup soapGroup = new javax.swing.ButtonGroup();
        for (javax.swing.JRadioButton rb : new javax.swing.JRadioButton[]{rbSoapProduction, rbSoapSandbox, rbSoapCustomUrl}) {
            rb.setOpaque(false); rb.setFont(labelBold); soapGroup.add(rb);
        }

        fldSoapCustomUrl = StyledPanel.makeTextField("https://your-domain.my.salesforce.com");
        pnlSoapCustomUrl = new JPanel(new BorderLayout());
        pnlSoapCustomUrl.setOpaque(false);
        pnlSoapCustomUrl.setAlignmentX(LEFT_ALIGNMENT);
        pnlSoapCustomUrl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        pnlSoapCustomUrl.add(fldSoapCustomUrl, BorderLayout.CENTER);
        pnlSoapCustomUrl.setVisible(false);

        // Only user clicks reach these listeners. Revalidating the parent lets BoxLayout give or
        // reclaim the 36-pixel row for the URL field.
        rbSoapCustomUrl.addActionListener(e -> { pnlSoapCustomUrl.setVisible(true);
            pnlSoapCustomUrl.getParent().revalidate(); pnlSoapCustomUrl.getParent().repaint(); });
        ActionListener soapHide = e -> { pnlSoapCustomUrl.setVisible(false);
            pnlSoapCustomUrl.getParent().revalidate(); pnlSoapCustomUrl.getParent().repaint(); };
        rbSoapProduction.addActionListener(soapHide);
        rbSoapSandbox.addActionListener(soapHide);

        JPanel soapRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        soapRadioRow.setOpaque(false);
        soapRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        soapRadioRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        soapRadioRow.add(rbSoapProduction);
        soapRadioRow.add(rbSoapSandbox);
        soapRadioRow.add(rbSoapCustomUrl);

        JLabel lblSoapSrv = new JLabel("Login Server");
        lblSoapSrv.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        lblSoapSrv.setForeground(Color.decode("#212529"));
        lblSoapSrv.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(lblSoapSrv);
        panel.add(Box.createVerticalStrut(3));
        panel.add(soapRadioRow);
        panel.add(pnlSoapCustomUrl);
        panel.add(Box.createVerticalStrut(16));

        JPanel soapBtnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        soapBtnRow.setOpaque(false);
        soapBtnRow.setAlignmentX(LEFT_ALIGNMENT);
        btnSoapConnect = new StyledButton("Save & Connect", StyledButton.Variant.PRIMARY);
        btnSoapConnect.setPreferredSize(new Dimension(155, 36));
        // Clear resets the fields of both tabs, not only this one.
        btnSoapConnect.addActionListener(e -> connectSoap());
        StyledButton btnClear = new StyledButton("Clear", StyledButton.Variant.SECONDARY);
        btnClear.addActionListener(e -> clearForm());
        soapBtnRow.add(btnSoapConnect);
        soapBtnRow.add(btnClear);
        panel.add(soapBtnRow);

        return panel;
    }

    // ── Tab: OAuth 2.0 ───────────────────────────────────────────────────────

    private JPanel buildOAuthTab() {
        // Builds tab 1. The username is optional here, while label and consumer key are required.
        // Save & Connect runs saveAndConnect, which builds the connection through
        // buildConnectionFromForm.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(16, 4, 8, 4));

        fldLabel        = StyledPanel.makeTextField("Connection label (e.g. My Org)");
        fldUsername     = StyledPanel.makeTextField("username@example.com (optional)");
        fldClientId     = StyledPanel.makeTextField("Connected App Consumer Key");
        fldClientSecret = StyledPanel.makePasswordField("Connected App Consumer Secret");

        addFormRowTo(panel, "Connection Label", fldLabel);
        addFormRowTo(panel, "Username",         fldUsername);
        addFormRowTo(panel, "Consumer Key",     fldClientId);
        addFormRowTo(panel, "Consumer Secret",  fldClientSecret);

        // OAuth Flow selector
        java.awt.Font labelBold = new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15);
        // Authorization Code is the default. doConnect later branches on the stored auth type, so
        // this choice decides between the browser flow and the direct token request.
        rbFlowAuthCode     = new javax.swing.JRadioButton("Authorization Code Flow", true);
        rbFlowClientCreds  = new javax.swing.JRadioButton("Client Credentials Flow");
        javax.swing.ButtonGroup flowGroup = new javax.swing.ButtonGroup();
        for (javax.swing.JRadioButton rb : new javax.swing.JRadioButton[]{rbFlowAuthCode, rbFlowClientCreds}) {
            rb.setOpaque(false); rb.setFont(labelBold); flowGroup.add(rb);
        }

        JPanel flowRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        flowRow.setOpaque(false);
        flowRow.setAlignmentX(LEFT_ALIGNMENT);
        flowRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        flowRow.add(rbFlowAuthCode);
        flowRow.add(rbFlowClientCreds);

        JLabel flowHint = new JLabel(
            "<html><span style='color:#6c757d;font-size:10px'>"
            + "Client Credentials requires 'Enable Client Credentials Flow' on the Connected App"
            + "</span></html>");
        flowHint.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        flowHint.setAlignmentX(LEFT_ALIGNMENT);

        JLabel lblFlow = new JLabel("OAuth Flow");
        lblFlow.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        lblFlow.setForeground(Color.decode("#212529"));
        lblFlow.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(lblFlow);
        panel.add(Box.createVerticalStrut(3));
        panel.add(flowRow);
        panel.add(flowHint);
        panel.add(Box.createVerticalStrut(14));

        rbProduction = new javax.swing.JRadioButton("Production", true);
        rbSandbox    = new javax.swing.JRadioButton("Sandbox");
        rbCustomUrl  = new javax.swing.JRadioButton(LABEL_CUSTOM);
        javax.swing.ButtonGroup oauthGroup = new javax.swing.ButtonGroup();
        for (javax.swing.JRadioButton rb : new javax.swing.JRadioButton[]{rbProduction, rbSandbox, rbCustomUrl}) {
            rb.setOpaque(false); rb.setFont(labelBold); oauthGroup.add(rb);
        }

        fldCustomUrl = StyledPanel.makeTextField("https://your-domain.my.salesforce.com");
        pnlCustomUrl = new JPanel(new BorderLayout());
        pnlCustomUrl.setOpaque(false);
        pnlCustomUrl.setAlignmentX(LEFT_ALIGNMENT);
        pnlCustomUrl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        pnlCustomUrl.add(fldCustomUrl, BorderLayout.CENTER);
        pnlCustomUrl.setVisible(false);

        // Same show and hide wiring as on the SOAP tab, for this tab's own custom URL panel.
        rbCustomUrl.addActionListener(e -> { pnlCustomUrl.setVisible(true);
            pnlCustomUrl.getParent().revalidate(); pnlCustomUrl.getParent().repaint(); });
        ActionListener oauthHide = e -> { pnlCustomUrl.setVisible(false);
            pnlCustomUrl.getParent().revalidate(); pnlCustomUrl.getParent().repaint(); };
        rbProduction.addActionListener(oauthHide);
        rbSandbox.addActionListener(oauthHide);

        JPanel oauthRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        oauthRadioRow.setOpaque(false);
        oauthRadioRow.setAlignmentX(LEFT_ALIGNMENT);
        oauthRadioRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        oauthRadioRow.add(rbProduction);
        oauthRadioRow.add(rbSandbox);
        oauthRadioRow.add(rbCustomUrl);

        JLabel lblOAuthSrv = new JLabel("Login Server");
        lblOAuthSrv.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        lblOAuthSrv.setForeground(Color.decode("#212529"));
        lblOAuthSrv.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(lblOAuthSrv);
        panel.add(Box.createVerticalStrut(3));
        panel.add(oauthRadioRow);
        panel.add(pnlCustomUrl);
        panel.add(Box.createVerticalStrut(16));

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(LEFT_ALIGNMENT);
        btnSaveConnect = new StyledButton("Save & Connect", StyledButton.Variant.PRIMARY);
        StyledButton btnClear = new StyledButton("Clear", StyledButton.Variant.SECONDARY);
        JLabel setupGuide = new JLabel(
            "<html><a href='#' style='color:#1a73e8;font-size:11px'>Setup Guide</a></html>");
        setupGuide.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        setupGuide.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Setup Guide reopens the Connected App guide shown on first launch, where the callback
        // URL can also be changed.
        setupGuide.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { showCallbackUrlDialog(); }
        });
        btnSaveConnect.addActionListener(e -> saveAndConnect());
        btnClear.addActionListener(e -> clearForm());
        btnRow.add(btnSaveConnect);
        btnRow.add(btnClear);
        btnRow.add(Box.createHorizontalStrut(8));
        btnRow.add(setupGuide);
        panel.add(btnRow);

        return panel;
    }

    /**
     * Adds a bold label, a 3-pixel gap, the field and a 10-pixel gap. The field's maximum width is
     * unbounded so BoxLayout stretches it across the card. Its height is capped at 38 pixels for
     * combo boxes and 36 for other fields.
     */
    private void addFormRowTo(JPanel parent, String labelText, JComponent field) {
        JLabel lbl = new JLabel(labelText);
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        lbl.setForeground(Color.decode("#212529"));
        lbl.setAlignmentX(LEFT_ALIGNMENT);
        parent.add(lbl);
        parent.add(Box.createVerticalStrut(3));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                (field instanceof JComboBox) ? 38 : 36));
        field.setAlignmentX(LEFT_ALIGNMENT);
        parent.add(field);
        parent.add(Box.createVerticalStrut(10));
    }

    /**
     * Same as addFormRowTo, under a shorter name.
     */
    private void addFormRow(JPanel parent, String labelText, JComponent field) {
        addFormRowTo(parent, labelText, field);
    }

    // ── Load & filter connections ─────────────────────────────────────────────

    private void loadConnections() {
        // Replaces the whole cached list from the service, then applyFilter rebuilds the visible
        // list with the current search text and sort. It must run on the event thread because it
        // touches listModel.
        allConnections = connectionService.loadAll();
        applyFilter();
    }

    private void checkLicenseOnLoad() {
        // Without a license service nothing is checked and the controls stay enabled. Otherwise
        // the form and the saved Connect button stay disabled until validateLicenseFresh, run on a
        // worker thread, comes back.
        if (licenseService == null) return;
        setConnectionsEnabled(false);
        setStatus("Verifying license…", Color.decode("#1a73e8"));
        new SwingWorker<com.selnorio.sfdc.model.LicenseInfo, Void>() {
            @Override protected com.selnorio.sfdc.model.LicenseInfo doInBackground() {
                return licenseService.validateLicenseFresh();
            }
            // done runs on the event thread. A valid, unexpired license unlocks the controls and
            // clears the banner. An invalid or expired one leaves them locked and shows why,
            // preferring the server's message. If the worker threw, get rethrows and the catch
            // unlocks the controls; every login path checks the license again anyway.
            @Override protected void done() {
                try {
                    com.selnorio.sfdc.model.LicenseInfo info = get();
                    if (info.isValid() && !info.isExpired()) {
                        setConnectionsEnabled(true);
                        setStatus("", Color.BLACK);
                    } else if (info.getServerMessage() != null) {
                        showError("Subscription check failed: " + info.getServerMessage()
                                + "\n\nPlease contact Example Vendor support to renew or reactivate your subscription.");
                    } else {
                        // For example, license type pro on an expired license gives "Your PRO
                        // license is expired on" followed by the display date. A null type shows
                        // UNKNOWN.
                        String planType = info.getLicenseType() != null
                                ? info.getLicenseType().toUpperCase() : "UNKNOWN";
                        String reason   = info.isExpired()
                                ? "expired on " + info.getValidUntilDisplay() : "invalid";
                        showError("Your " + planType + " license is " + reason
                                + ".\n\nPlease contact Example Vendor support to renew your license.");
                    }
                } catch (Exception ex) {
                    setConnectionsEnabled(true);
                    setStatus("", Color.BLACK);
                }
            }
        }.execute();
    }

    private void setConnectionsEnabled(boolean enabled) {
        // The null checks let this run before the form or the button exists.
        if (pnlConnectionForm != null) setEnabledRecursive(pnlConnectionForm, enabled);
        if (btnConnectSaved  != null) btnConnectSaved.setEnabled(enabled);
    }

    /**
     * Walks depth-first, disabling the container and then every descendant. In Swing, disabling a
     * container alone leaves its children enabled.
     */
    private static void setEnabledRecursive(java.awt.Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof java.awt.Container) {
            for (java.awt.Component child : ((java.awt.Container) c).getComponents())
                setEnabledRecursive(child, enabled);
        }
    }

    private void applyFilter() {
        // Either control may still be null while buildSavedConnectionsPanel runs, so the query
        // falls back to empty and the sort to Last Connected.
        String query = fldSearch != null ? fldSearch.getText().trim().toLowerCase() : "";
        String sort  = cmbSort  != null ? (String) cmbSort.getSelectedItem() : SORT_OPTIONS[0];

        List<SalesforceConnection> filtered = allConnections.stream()
            .filter(c -> {
                // An empty query keeps every entry. Otherwise an entry is kept when its label,
                // username or instance URL contains the query, ignoring case, with null fields
                // treated as empty.
                if (query.isEmpty()) return true;
                String lbl  = c.getLabel()       != null ? c.getLabel().toLowerCase()       : "";
                String user = c.getUsername()    != null ? c.getUsername().toLowerCase()    : "";
                String host = c.getInstanceUrl() != null ? c.getInstanceUrl().toLowerCase() : "";
                return lbl.contains(query) || user.contains(query) || host.contains(query);
            })
            .sorted(sortComparator(sort))
            .collect(Collectors.toList());

        // Clearing and refilling the model drops the current selection, so Connect and Delete need
        // a fresh pick after each filter change or reload.
        listModel.clear();
        filtered.forEach(listModel::addElement);
    }

    private java.util.Comparator<SalesforceConnection> sortComparator(String sort) {
        // A null selection falls back to Last Connected, and any string no case matches also lands
        // in the default branch.
        if (sort == null) sort = SORT_OPTIONS[0];
        return switch (sort) {
            // The text keys compare nullSafe values, which are lowercased, so the order ignores
            // case and null fields sort first as empty strings.
            case "Label A–Z"    -> java.util.Comparator.comparing(c -> nullSafe(c.getLabel()));
            // The explicit type arguments are needed because reversed() is called on the result,
            // where Java cannot infer the lambda's parameter type.
            case "Label Z–A"    -> java.util.Comparator.<SalesforceConnection, String>comparing(c -> nullSafe(c.getLabel())).reversed();
            case "Username A–Z" -> java.util.Comparator.comparing(c -> nullSafe(c.getUsername()));
            case "Instance URL" -> java.util.Comparator.comparing(c -> nullSafe(c.getInstanceUrl()));
            // When both entries have a timestamp, they compare in reverse so the newest comes
            // first; a connection used at 12:00 precedes one used at 10:00. An entry with a
            // timestamp precedes one without, and entries without one are ordered by label,
            // ignoring case.
            default -> (a, b) -> {
                // Last Connected: never-connected go to the bottom, alphabetical among them
                if (a.getLastConnectedAt() != null && b.getLastConnectedAt() != null)
                    return b.getLastConnectedAt().compareTo(a.getLastConnectedAt());
                if (a.getLastConnectedAt() != null) return -1;  // a connected → a first
                if (b.getLastConnectedAt() != null) return 1;   // b connected → b first
                return nullSafe(a.getLabel()).compareToIgnoreCase(nullSafe(b.getLabel()));
            };
        };
    }

    /**
     * Lowercases as well as turning null into empty, so callers that compare with equalsIgnoreCase
     * or compareToIgnoreCase get the same result either way.
     */
    private static String nullSafe(String s) { return s != null ? s.toLowerCase() : ""; }

    // ── Form actions ──────────────────────────────────────────────────────────

    private void populateForm(SalesforceConnection conn) {
        // Fills the tab that matches the saved auth type. Secrets (password, token, client secret)
        // are never written back, so whatever was typed in those fields before stays until
        // cleared.
        if (conn.getAuthType() == SalesforceConnection.AuthType.USERNAME_PASSWORD) {
            // Switch to SOAP tab and populate
            if (tabsNewConnection != null) tabsNewConnection.setSelectedIndex(0);
            if (fldSoapLabel    != null) fldSoapLabel.setText(conn.getLabel()    != null ? conn.getLabel()    : "");
            if (fldSoapUsername != null) fldSoapUsername.setText(conn.getUsername() != null ? conn.getUsername() : "");
            String url = conn.getInstanceUrl() != null ? conn.getInstanceUrl() : "";
            if (rbSoapProduction != null && rbSoapSandbox != null && rbSoapCustomUrl != null) {
                // Sandbox is chosen if the URL starts with the test host, Custom for any other
                // non-empty URL that is not the login host, otherwise Production; so an empty URL
                // maps to Production. The custom panel's visibility is set here because
                // setSelected fires no action event.
                if (url.startsWith("https://test.salesforce.com")) {
                    rbSoapSandbox.setSelected(true);
                    if (pnlSoapCustomUrl != null) pnlSoapCustomUrl.setVisible(false);
                } else if (!url.isEmpty() && !url.startsWith("https://login.salesforce.com")) {
                    rbSoapCustomUrl.setSelected(true);
                    if (fldSoapCustomUrl != null) fldSoapCustomUrl.setText(url);
                    if (pnlSoapCustomUrl != null) pnlSoapCustomUrl.setVisible(true);
                } else {
                    rbSoapProduction.setSelected(true);
                    if (pnlSoapCustomUrl != null) pnlSoapCustomUrl.setVisible(false);
                }
            }
        } else {
            // Switch to OAuth tab and populate
            if (tabsNewConnection != null) tabsNewConnection.setSelectedIndex(1);
            fldLabel.setText(conn.getLabel()       != null ? conn.getLabel()       : "");
            fldUsername.setText(conn.getUsername() != null ? conn.getUsername() : "");
            fldClientId.setText(conn.getClientId() != null ? conn.getClientId() : "");
            String url = conn.getInstanceUrl() != null ? conn.getInstanceUrl() : "";
            // Production is tested first, by exact match or login-host prefix, then Sandbox by the
            // test host. Every other URL, such as a custom domain address, becomes Custom, with
            // the URL copied into the field.
            if (url.equals(URL_PRODUCTION) || url.startsWith("https://login.salesforce.com")) {
                rbProduction.setSelected(true); pnlCustomUrl.setVisible(false);
            } else if (url.equals(URL_SANDBOX) || url.startsWith("https://test.salesforce.com")) {
                rbSandbox.setSelected(true); pnlCustomUrl.setVisible(false);
            } else {
                rbCustomUrl.setSelected(true); fldCustomUrl.setText(url); pnlCustomUrl.setVisible(true);
            }
            // Both flow radios are set explicitly: a CLIENT_CREDENTIALS entry selects Client
            // Credentials, and every other non-SOAP type selects Authorization Code.
            if (rbFlowClientCreds != null) {
                boolean cc = conn.getAuthType() == SalesforceConnection.AuthType.CLIENT_CREDENTIALS;
                rbFlowClientCreds.setSelected(cc);
                rbFlowAuthCode.setSelected(!cc);
            }
        }
    }

    private void saveAndConnect() {
        SalesforceConnection conn = buildConnectionFromForm();
        if (conn == null) return;

        // Duplicate check — same label + username
        java.util.Optional<SalesforceConnection> duplicate = allConnections.stream()
            .filter(c -> nullSafe(c.getLabel()).equalsIgnoreCase(nullSafe(conn.getLabel()))
                      && nullSafe(c.getUsername()).equalsIgnoreCase(nullSafe(conn.getUsername())))
            .findFirst();

        if (duplicate.isPresent()) {
            int choice = JOptionPane.showConfirmDialog(this,
                "<html>A connection with label <b>\"" + conn.getLabel() + "\"</b> "
                + "and username <b>\"" + conn.getUsername() + "\"</b> already exists."
                + "<br><br>Would you like to update the existing credentials?</html>",
                "Connection Already Exists",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            // Declining leaves the saved entry untouched, sends nothing, and re-enables the
            // buttons.
            if (choice != JOptionPane.YES_OPTION) {
                resetButtons();
                showError("Save cancelled — connection already exists.");
                return;
            }
            // Preserve the existing ID so we overwrite instead of adding a new entry
            conn.setId(duplicate.get().getId());
        }

        // Only this tab's button is disabled here. doConnect and its helpers call resetButtons on
        // every failure or cancel.
        btnSaveConnect.setEnabled(false);
        doConnect(conn, true);
    }

    private void connectSelected() {
        // Dispatches on the saved auth type. USERNAME_PASSWORD logs in with the stored, encrypted
        // password. Every other type goes through doConnect, which splits again into client
        // credentials or the browser code flow.
        SalesforceConnection conn = connectionList.getSelectedValue();
        if (conn == null) { showError("Select a saved connection first"); return; }

        // Prevent double-click: disable all connect buttons immediately
        if (btnSoapConnect    != null) btnSoapConnect.setEnabled(false);
        if (btnSaveConnect    != null) btnSaveConnect.setEnabled(false);
        if (btnConnectSaved   != null) btnConnectSaved.setEnabled(false);

        // Saved again, so its last connected time (and any new token) is kept.
        if (conn.getAuthType() == SalesforceConnection.AuthType.USERNAME_PASSWORD) {
            doConnectSoap(conn, true);
        } else {
            doConnect(conn, true);
        }
    }

    private void connectSoap() {
        // Validates in this order: label, username, then password; the security token may be
        // blank. Label and username are trimmed, password and token are not.
        String label    = fldSoapLabel.getText().trim();
        String username = fldSoapUsername.getText().trim();
        if (label.isEmpty())    { showError("Connection Label is required");  return; }
        if (username.isEmpty()) { showError("Username is required");           return; }

        char[] passChars  = fldSoapPassword.getPassword();
        char[] tokenChars = fldSoapSecurityToken.getPassword();
        String password      = new String(passChars);
        String securityToken = new String(tokenChars);
        // The arrays from getPassword are zeroed once their contents are copied into the Strings
        // used below.
        java.util.Arrays.fill(passChars,  '\0');
        java.util.Arrays.fill(tokenChars, '\0');

        if (password.isEmpty()) { showError("Password is required"); return; }

        SalesforceConnection conn = new SalesforceConnection();
        // Starts with a random id. If an existing entry matches label and username, ignoring case,
        // its id is swapped in, so save overwrites it without the confirmation that saveAndConnect
        // asks for.
        conn.setId(UUID.randomUUID().toString());
        // The same label and username update the saved entry instead of adding another.
        allConnections.stream().filter(c -> nullSafe(c.getLabel()).equalsIgnoreCase(label)
                && nullSafe(c.getUsername()).equalsIgnoreCase(username)).findFirst().ifPresent(c -> conn.setId(c.getId()));
        conn.setLabel(label);
        conn.setUsername(username);
        conn.setAuthType(SalesforceConnection.AuthType.USERNAME_PASSWORD);

        // Only the Sandbox choice sets the sandbox flag, which drives the badge in the list. A
        // custom URL is stored exactly as typed, after trimming.
        if (rbSoapCustomUrl.isSelected()) {
            String url = fldSoapCustomUrl.getText().trim();
            if (url.isEmpty()) { showError("Custom URL is required"); return; }
            conn.setInstanceUrl(url);
        } else if (rbSoapSandbox.isSelected()) {
            conn.setInstanceUrl(URL_SANDBOX);
            conn.setSandbox(true);
        } else {
            conn.setInstanceUrl(URL_PRODUCTION);
        }

        // setPlainPassword and setPlainSecurityToken can throw while encrypting. That aborts
        // before any network call, with the button still enabled. A blank token is not stored at
        // all.
        try {
            conn.setPlainPassword(password);
            if (!securityToken.isEmpty()) conn.setPlainSecurityToken(securityToken);
        } catch (Exception ex) {
            showError("Encryption error: " + ex.getMessage());
            return;
        }

        if (btnSoapConnect != null) btnSoapConnect.setEnabled(false);
        setStatus("Logging in to Salesforce…", Color.decode("#1a73e8"));

        // The worker logs in, stamps the time and saves before the license check, so the entry and
        // its new timestamp are kept even if the license is then refused. setStatus may be called
        // from here because it always posts to the event thread.
        new Thread(() -> {
            try {
                SalesforceClient client = new SalesforceClient(conn);
                // loginSoap receives the plain password and token captured above; the connection
                // object only holds them through its encrypting setters.
                client.loginSoap(username, password, securityToken);
                conn.setLastConnectedAt(Instant.now());
                connectionService.save(conn);

                // Validate license server-side before proceeding
                setStatus("Verifying license…", Color.decode("#1a73e8"));
                com.selnorio.sfdc.model.LicenseInfo licInfo = licenseService != null
                        ? licenseService.validateLicenseFresh() : null;

                // From here on, code runs on the event thread: reload the list, then take one of
                // three outcomes. If the activation is not found on the server, the product key
                // dialog decides whether to continue. An invalid or expired license resets the
                // buttons and explains why. Anything else, including having no license service,
                // passes the client to onLoginSuccess.
                SwingUtilities.invokeLater(() -> {
                    loadConnections();
                    if (licInfo != null && licInfo.isNotFoundOnServer()) {
                        // Activation ID not found on server — force product key entry before proceeding
                        setStatus("Registration required…", Color.decode("#f9ab00"));
                        // The cast requires the panel to sit inside a Frame; the boolean from
                        // showAndWait decides whether login goes on.
                        java.awt.Frame parent = (java.awt.Frame) SwingUtilities.getWindowAncestor(LoginPanel.this);
                        ProductKeySetupDialog dialog = new ProductKeySetupDialog(parent, licenseService, licenseService.getConfig());
                        boolean registered = dialog.showAndWait();
                        if (registered) {
                            setStatus("Connection successful!", Color.decode("#1e8e3e"));
                            onLoginSuccess.accept(client);
                        } else {
                            resetButtons();
                            showError("Product registration is required to continue.");
                        }
                    } else if (licInfo != null && (!licInfo.isValid() || licInfo.isExpired())) {
                        resetButtons();
                        if (licInfo.getServerMessage() != null) {
                            showError("Subscription check failed: " + licInfo.getServerMessage()
                                    + "\n\nPlease contact Example Vendor support.");
                        } else {
                            String planType = licInfo.getLicenseType() != null
                                    ? licInfo.getLicenseType().toUpperCase() : "UNKNOWN";
                            String reason   = licInfo.isExpired()
                                    ? "expired on " + licInfo.getValidUntilDisplay() : "invalid";
                            showError("Your " + planType + " license is " + reason + ".\n\nPlease contact Example Vendor support.");
                        }
                    } else {
                        setStatus("Connection successful!", Color.decode("#1e8e3e"));
                        onLoginSuccess.accept(client);
                    }
                });
            } catch (Exception ex) {
                // Falls back to toString for exceptions without a message, so the banner names the
                // exception type instead of a bare null.
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                SwingUtilities.invokeLater(() -> { resetButtons(); showError("Login failed: " + msg); });
            }
        }, "soap-login").start();
    }

    private void doConnectSoap(SalesforceConnection conn, boolean save) {
        // Runs the same login, save and license sequence as connectSoap, but the credentials come
        // from the stored connection. They are decrypted here on the event thread before the
        // worker starts. save decides whether the timestamp is persisted and the list reloaded.
        String username = conn.getUsername() != null ? conn.getUsername() : "";
        String password, securityToken;
        try {
            password      = conn.getPlainPassword();
            securityToken = conn.getPlainSecurityToken();
        } catch (Exception ex) {
            showError("Could not decrypt stored credentials: " + ex.getMessage());
            resetButtons();
            return;
        }
        // An empty stored password stops before any network call and points the user to the
        // Username & Password tab.
        if (password.isEmpty()) {
            showError("No stored password found. Please reconnect using the Username & Password tab.");
            resetButtons();
            return;
        }
        setStatus("Logging in to Salesforce…", Color.decode("#1a73e8"));
        new Thread(() -> {
            try {
                SalesforceClient client = new SalesforceClient(conn);
                client.loginSoap(username, password, securityToken);
                conn.setLastConnectedAt(Instant.now());
                if (save) connectionService.save(conn);

                setStatus("Verifying license…", Color.decode("#1a73e8"));
                com.selnorio.sfdc.model.LicenseInfo licInfo = licenseService != null
                        ? licenseService.validateLicenseFresh() : null;

                SwingUtilities.invokeLater(() -> {
                    if (save) loadConnections();
                    if (licInfo != null && licInfo.isNotFoundOnServer()) {
                        setStatus("Registration required…", Color.decode("#f9ab00"));
                        java.awt.Frame parent = (java.awt.Frame) SwingUtilities.getWindowAncestor(LoginPanel.this);
                        ProductKeySetupDialog dialog = new ProductKeySetupDialog(parent, licenseService, licenseService.getConfig());
                        boolean registered = dialog.showAndWait();
                        if (registered) {
                            setStatus("Connection successful!", Color.decode("#1e8e3e"));
                            onLoginSuccess.accept(client);
                        } else {
                            resetButtons();
                            showError("Product registration is required to continue.");
                        }
                    } else if (licInfo != null && (!licInfo.isValid() || licInfo.isExpired())) {
                        resetButtons();
                        if (licInfo.getServerMessage() != null) {
                            showError("Subscription check failed: " + licInfo.getServerMessage()
                                    + "\n\nPlease contact Example Vendor support.");
                        } else {
                            String planType = licInfo.getLicenseType() != null
                                    ? licInfo.getLicenseType().toUpperCase() : "UNKNOWN";
                            String reason   = licInfo.isExpired()
                                    ? "expired on " + licInfo.getValidUntilDisplay() : "invalid";
                            showError("Your " + planType + " license is " + reason + ".\n\nPlease contact Example Vendor support.");
                        }
                    } else {
                        setStatus("Connection successful!", Color.decode("#1e8e3e"));
                        onLoginSuccess.accept(client);
                    }
                });
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                SwingUtilities.invokeLater(() -> { resetButtons(); showError("Login failed: " + msg); });
            }
        }, "soap-reconnect").start();
    }

    private void doConnect(SalesforceConnection conn, boolean save) {
        // Client credentials need no browser, so that type leaves here; everything below is the
        // authorization code flow.
        if (conn.getAuthType() == SalesforceConnection.AuthType.CLIENT_CREDENTIALS) {
            doConnectClientCredentials(conn, save);
            return;
        }
        String callbackUrl = getCallbackUrl();
        int callbackPort   = parsePortFromUrl(callbackUrl);

        // Stop any stale callback server that may still be occupying the port
        if (activeCallbackServer != null) {
            activeCallbackServer.stop();
            activeCallbackServer = null;
        }

        OAuthCallbackServer cbServer = new OAuthCallbackServer(callbackPort);
        try {
            // activeCallbackServer is set only once start succeeds, so a failed start leaves no
            // stale reference. The error message suggests that another process holds the port.
            cbServer.start();
            activeCallbackServer = cbServer;
        } catch (java.io.IOException ex) {
            showError("Cannot start OAuth callback server on port " + callbackPort + ": "
                + ex.getMessage() + "\nAnother process may be using that port.");
            resetButtons();
            return;
        }

        // PKCE pair: the challenge goes into the authorization URL now, and the verifier is kept
        // to be sent with the code in processAuthCode.
        String codeVerifier  = SalesforceClient.generateCodeVerifier();
        String codeChallenge = SalesforceClient.computeCodeChallenge(codeVerifier);

        SalesforceClient client = new SalesforceClient(conn);
        String authUrl = client.buildAuthorizationUrl(callbackUrl, codeChallenge);
        try {
            // If the browser cannot be opened, the server is stopped again and the buttons are
            // re-enabled, since no code can arrive.
            Desktop.getDesktop().browse(URI.create(authUrl));
        } catch (Exception ex) {
            cbServer.stop();
            showError("Cannot open browser: " + ex.getMessage());
            resetButtons();
            return;
        }

        setStatus("Waiting for authorization in browser…", Color.decode("#1a73e8"));
        // The waiting dialog is modal, so this call returns only after it is disposed by a cancel,
        // a pasted URL or the callback server.
        showWaitingDialog(cbServer, client, conn, callbackUrl, codeVerifier, save);
    }

    /**
     * Client Credentials flow — no browser, no redirect.
     */
    private void doConnectClientCredentials(SalesforceConnection conn, boolean save) {
        // The token request, timestamp, save and license check run on a worker thread named
        // client-credentials-auth. The result handling on the event thread matches the other login
        // paths.
        setStatus("Connecting via Client Credentials…", Color.decode("#1a73e8"));
        SalesforceClient client = new SalesforceClient(conn);
        new Thread(() -> {
            try {
                client.loginClientCredentials();
                conn.setLastConnectedAt(Instant.now());
                if (save) connectionService.save(conn);

                setStatus("Verifying license…", Color.decode("#1a73e8"));
                com.selnorio.sfdc.model.LicenseInfo licInfo = licenseService != null
                    ? licenseService.validateLicenseFresh() : null;

                SwingUtilities.invokeLater(() -> {
                    // save decides, as in the other paths, whether the list reloads.
                    // connectSelected always passes true, so reconnecting a saved entry moves it
                    // up in the Last Connected order.
                    if (save) loadConnections();
                    if (licInfo != null && licInfo.isNotFoundOnServer()) {
                        setStatus("Registration required…", Color.decode("#f9ab00"));
                        java.awt.Frame parent = (java.awt.Frame) SwingUtilities.getWindowAncestor(LoginPanel.this);
                        ProductKeySetupDialog dialog = new ProductKeySetupDialog(parent, licenseService, licenseService.getConfig());
                        boolean registered = dialog.showAndWait();
                        if (registered) {
                            setStatus("Connection successful!", Color.decode("#1e8e3e"));
                            onLoginSuccess.accept(client);
                        } else {
                            resetButtons();
                            showError("Product registration is required to continue.");
                        }
                    } else if (licInfo != null && (!licInfo.isValid() || licInfo.isExpired())) {
                        resetButtons();
                        if (licInfo.getServerMessage() != null) {
                            showError("Subscription check failed: " + licInfo.getServerMessage()
                                + "\n\nPlease contact Example Vendor support to renew or reactivate.");
                        } else {
                            String planType = licInfo.getLicenseType() != null
                                ? licInfo.getLicenseType().toUpperCase() : "UNKNOWN";
                            String reason   = licInfo.isExpired()
                                ? "expired on " + licInfo.getValidUntilDisplay() : "invalid";
                            showError("Your " + planType + " license is " + reason + ".\n\nPlease contact Example Vendor support to renew your license.");
                        }
                    } else {
                        setStatus("Connection successful!", Color.decode("#1e8e3e"));
                        onLoginSuccess.accept(client);
                    }
                });
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                SwingUtilities.invokeLater(() -> {
                    resetButtons();
                    showError("Connection failed: " + msg);
                });
            }
        }, "client-credentials-auth").start();
    }

    private void showWaitingDialog(OAuthCallbackServer cbServer,
                                   SalesforceClient client,
                                   SalesforceConnection conn,
                                   String callbackUrl,
                                   String codeVerifier,
                                   boolean save) {
        // Three events end the dialog, and each disposes it and clears activeCallbackServer:
        // Cancel or the window's close button, Submit with a pasted redirect URL, or the callback
        // server completing its code future.
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this),
                "Waiting for Authorization", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(560, 320);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(false);
        // The close button is routed to doCancel by the listener below instead of a plain hide, so
        // the server stops and the buttons come back.
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.decode("#f8f9fa"));

        // Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel hdrLabel = new JLabel("Waiting for Salesforce Authorization");
        hdrLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        hdrLabel.setForeground(Color.WHITE);
        header.add(hdrLabel, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // Body
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.decode("#f8f9fa"));
        body.setBorder(new EmptyBorder(18, 24, 12, 24));

        JLabel info = new JLabel("<html><div style='width:480px'>"
            + "A Salesforce login page has been opened in your browser. "
            + "Log in and approve access — this window will close automatically."
            + "</div></html>");
        info.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        info.setAlignmentX(LEFT_ALIGNMENT);
        body.add(info);
        body.add(Box.createVerticalStrut(18));

        JLabel pasteLabel = new JLabel("<html><div style='width:480px;color:#6c757d'>"
            + "If the browser showed an error or did not redirect back, copy the full URL "
            + "from the browser address bar and paste it below:"
            + "</div></html>");
        pasteLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        pasteLabel.setAlignmentX(LEFT_ALIGNMENT);
        body.add(pasteLabel);
        body.add(Box.createVerticalStrut(8));

        JTextField fldPaste = new JTextField();
        fldPaste.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        fldPaste.putClientProperty("JTextField.placeholderText", "http://localhost:8085/callback?code=...");
        fldPaste.setAlignmentX(LEFT_ALIGNMENT);
        fldPaste.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        body.add(fldPaste);

        root.add(body, BorderLayout.CENTER);

        // Buttons
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        btns.setBackground(Color.decode("#f8f9fa"));
        btns.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
            new EmptyBorder(0, 16, 0, 16)));

        StyledButton btnCancel = new StyledButton("Cancel", StyledButton.Variant.SECONDARY);
        StyledButton btnSubmit = new StyledButton("Submit", StyledButton.Variant.PRIMARY);

        // Stops the server before disposing so the port is freed, then re-enables the connect
        // buttons and shows a grey note instead of an error.
        Runnable doCancel = () -> {
            cbServer.stop(); activeCallbackServer = null;
            dlg.dispose();
            resetButtons();
            setStatus("Authorization cancelled.", Color.decode("#6c757d"));
        };
        btnCancel.addActionListener(e -> doCancel.run());
        dlg.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { doCancel.run(); }
        });

        btnSubmit.addActionListener(e -> {
            // An empty field does nothing. A URL with no code keeps the dialog open behind a
            // warning, so the user can paste again.
            String pasted = fldPaste.getText().trim();
            if (pasted.isEmpty()) return;
            String code = extractCodeFromCallbackUrl(pasted);
            if (code == null || code.isEmpty()) {
                JOptionPane.showMessageDialog(dlg,
                        "Could not find an authorization code in the pasted URL.\n"
                        + "Make sure you paste the full URL from the browser address bar.",
                        "Invalid URL", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Stop the callback server; the pasted code is used instead
            cbServer.stop(); activeCallbackServer = null;
            dlg.dispose();
            // The dialog is disposed before the exchange starts, so the modal setVisible below
            // returns while the exchange runs on its own thread.
            processAuthCode(code, client, conn, callbackUrl, codeVerifier, save);
        });

        btns.add(btnCancel);
        btns.add(btnSubmit);
        root.add(btns, BorderLayout.SOUTH);

        // Also react if the server captures the code first
        cbServer.getCodeFuture()
                .thenAcceptAsync(code -> SwingUtilities.invokeLater(() -> {
                    activeCallbackServer = null;
                    dlg.dispose();
                    processAuthCode(code, client, conn, callbackUrl, codeVerifier, save);
                }))
                .exceptionally(ex -> {
                    // Failures reach exceptionally wrapped in a CompletionException, so the
                    // cause's message is preferred when there is a cause.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    SwingUtilities.invokeLater(() -> {
                        activeCallbackServer = null;
                        dlg.dispose(); resetButtons(); showError("Authorization failed: " + msg);
                    });
                    return null;
                });

        dlg.setContentPane(root);
        dlg.setVisible(true);
    }

    /** Extracts the value of the {@code code} query parameter from a full redirect URL. */
    private static String extractCodeFromCallbackUrl(String url) {
        // The raw query is split on ampersands, and each pair on its first equals sign only, so a
        // value containing one stays whole; the value is then percent-decoded once as UTF-8. For
        // example, a query of state=x&code=ab%2Fcd returns ab/cd. Text that URI.create rejects,
        // such as a string with spaces, goes straight to the fallback below.
        try {
            URI uri = URI.create(url);
            String query = uri.getRawQuery();   // decoded once, below
            if (query != null) {
                for (String param : query.split("&")) {
                    String[] kv = param.split("=", 2);
                    if (kv.length == 2 && kv[0].equals("code")) {
                        return java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception ignored) {}
        // Maybe the user pasted just the code value itself
        if (!url.contains("?") && !url.contains(" ")) return url;
        // Text that has a query but no code parameter ends here with null, which the Submit
        // handler reports as an invalid URL.
        return null;
    }

    /**
     * Exchanges the code with the same callback URL and verifier that built the authorization URL.
     * Under OAuth with PKCE the token endpoint checks both against the original request, so
     * neither may change in between.
     */
    private void processAuthCode(String code,
                                  SalesforceClient client,
                                  SalesforceConnection conn,
                                  String callbackUrl,
                                  String codeVerifier,
                                  boolean save) {
        setStatus("Exchanging authorization code…", Color.decode("#1a73e8"));
        // Runs on a worker thread named oauth-token-exchange. The timestamp, save, license check
        // and outcomes then match the other login paths.
        new Thread(() -> {
            try {
                client.exchangeCodeForToken(code, callbackUrl, codeVerifier);
                conn.setLastConnectedAt(Instant.now());
                if (save) connectionService.save(conn);

                setStatus("Verifying license…", Color.decode("#1a73e8"));
                com.selnorio.sfdc.model.LicenseInfo licInfo = licenseService != null
                        ? licenseService.validateLicenseFresh() : null;

                SwingUtilities.invokeLater(() -> {
                    if (save) loadConnections();
                    if (licInfo != null && licInfo.isNotFoundOnServer()) {
                        setStatus("Registration required…", Color.decode("#f9ab00"));
                        java.awt.Frame parent = (java.awt.Frame) SwingUtilities.getWindowAncestor(LoginPanel.this);
                        ProductKeySetupDialog dialog = new ProductKeySetupDialog(parent, licenseService, licenseService.getConfig());
                        boolean registered = dialog.showAndWait();
                        if (registered) {
                            setStatus("Connection successful!", Color.decode("#1e8e3e"));
                            onLoginSuccess.accept(client);
                        } else {
                            resetButtons();
                            showError("Product registration is required to continue.");
                        }
                    } else if (licInfo != null && (!licInfo.isValid() || licInfo.isExpired())) {
                        resetButtons();
                        if (licInfo.getServerMessage() != null) {
                            showError("Subscription check failed: " + licInfo.getServerMessage()
                                    + "\n\nPlease contact Example Vendor support to renew or reactivate your subscription.");
                        } else {
                            String planType = licInfo.getLicenseType() != null
                                    ? licInfo.getLicenseType().toUpperCase() : "UNKNOWN";
                            String reason   = licInfo.isExpired()
                                    ? "expired on " + licInfo.getValidUntilDisplay() : "invalid";
                            showError("Your " + planType + " license is " + reason + ".\n\nPlease contact Example Vendor support to renew your license.");
                        }
                    } else {
                        setStatus("Connection successful!", Color.decode("#1e8e3e"));
                        onLoginSuccess.accept(client);
                    }
                });
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                SwingUtilities.invokeLater(() -> {
                    resetButtons();
                    showError("Connection failed: " + msg);
                });
            }
        }, "oauth-token-exchange").start();
    }

    /**
     * Re-enables all three connect buttons, whatever disabled them. It is called on every failure,
     * cancel and license refusal, never after a success.
     */
    private void resetButtons() {
        if (btnSoapConnect  != null) btnSoapConnect.setEnabled(true);
        if (btnSaveConnect  != null) btnSaveConnect.setEnabled(true);
        if (btnConnectSaved != null) btnConnectSaved.setEnabled(true);
    }

    private void deleteSelected() {
        // With no selection this does nothing, unlike Connect, which shows an error. Deletion goes
        // by id and is followed by a full reload, so the current search and sort still apply.
        SalesforceConnection conn = connectionList.getSelectedValue();
        if (conn == null) return;
        int ok = JOptionPane.showConfirmDialog(this,
            "Delete connection \"" + conn + "\"?", "Confirm Delete",
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok == JOptionPane.YES_OPTION) {
            connectionService.delete(conn.getId());
            loadConnections();
            setStatus("Credentials deleted successfully", Color.decode("#1e8e3e"));
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private SalesforceConnection buildConnectionFromForm() {
        // Returns null after showing an error when the label, the consumer key or a chosen custom
        // URL is blank; the username may stay empty. The id is always new here, and saveAndConnect
        // replaces it when the user confirms a duplicate.
        String label    = fldLabel.getText().trim();
        String clientId = fldClientId.getText().trim();
        String username = fldUsername.getText().trim();

        if (label.isEmpty())    { showError("Connection Label is required");  return null; }
        if (clientId.isEmpty()) { showError("Consumer Key is required"); return null; }

        SalesforceConnection conn = new SalesforceConnection();
        conn.setId(UUID.randomUUID().toString());
        conn.setLabel(label);
        conn.setUsername(username);
        conn.setClientId(clientId);
        conn.setAuthType(rbFlowClientCreds != null && rbFlowClientCreds.isSelected()
                ? SalesforceConnection.AuthType.CLIENT_CREDENTIALS
                : SalesforceConnection.AuthType.OAUTH_CODE);

        String url;
        if (rbCustomUrl.isSelected()) {
            url = fldCustomUrl.getText().trim();
            if (url.isEmpty()) { showError("Custom URL is required"); return null; }
            conn.setSandbox(false);
        } else if (rbSandbox.isSelected()) {
            url = URL_SANDBOX;
            conn.setSandbox(true);
        } else {
            url = URL_PRODUCTION;
            conn.setSandbox(false);
        }
        conn.setInstanceUrl(url);

        // An empty secret field leaves the secret unset instead of storing an empty one.
        // setPlainClientSecret may throw while encrypting, which aborts with an error.
        try {
            char[] secretChars = fldClientSecret.getPassword();
            if (secretChars.length > 0)
                conn.setPlainClientSecret(new String(secretChars));
        } catch (Exception ex) {
            showError("Encryption error: " + ex.getMessage());
            return null;
        }
        return conn;
    }

    /**
     * Clears both tabs and restores the default radios. The custom URL panels are hidden directly
     * because setSelected fires no action listener. The banner and the list selection are left as
     * they are.
     */
    private void clearForm() {
        // SOAP tab
        if (fldSoapLabel    != null) fldSoapLabel.setText("");
        if (fldSoapUsername != null) fldSoapUsername.setText("");
        if (fldSoapPassword != null) fldSoapPassword.setText("");
        if (fldSoapSecurityToken != null) fldSoapSecurityToken.setText("");
        if (rbSoapProduction != null) rbSoapProduction.setSelected(true);
        if (fldSoapCustomUrl != null) fldSoapCustomUrl.setText("");
        if (pnlSoapCustomUrl != null) pnlSoapCustomUrl.setVisible(false);
        // OAuth tab
        if (fldLabel   != null) fldLabel.setText("");
        if (fldUsername != null) fldUsername.setText("");
        if (fldClientId != null) fldClientId.setText("");
        if (fldClientSecret != null) fldClientSecret.setText("");
        if (rbProduction != null) rbProduction.setSelected(true);
        if (fldCustomUrl != null) fldCustomUrl.setText("");
        if (pnlCustomUrl  != null) pnlCustomUrl.setVisible(false);
        if (rbFlowAuthCode != null) rbFlowAuthCode.setSelected(true);
    }

    private void setStatus(String msg, Color color) {
        // Always posts to the event thread, so any thread may call it and calls take effect in
        // call order. A null or blank message hides the banner and its Copy button. Otherwise the
        // banner is painted in a darker shade of the given color with white text, and the Copy
        // label is reset.
        SwingUtilities.invokeLater(() -> {
            currentStatusMsg   = msg != null ? msg : "";
            currentStatusColor = color;
            boolean show = !currentStatusMsg.isBlank();
            txtStatus.setVisible(show);
            if (btnCopyError != null) { btnCopyError.setText("Copy"); btnCopyError.setVisible(show); }
            if (!show) return;
            txtStatus.setOpaque(true);
            txtStatus.setBackground(color.darker());
            txtStatus.setForeground(Color.WHITE);
            // The HTML body width of 350 makes long messages wrap, and each newline becomes a line
            // break, so a message of A, newline, B shows on two lines.
            String html = "<html><body style='width:350px'>"
                    + currentStatusMsg.replace("\n", "<br>")
                    + "</body></html>";
            txtStatus.setText(html);
            txtStatus.revalidate();
            txtStatus.repaint();
        });
    }

    private void showError(String msg) {
        // Same banner, in the error red; nothing is logged or thrown.
        setStatus(msg, Color.decode("#d93025"));
    }

    /**
     * The HTML anchor only styles the text; the mouse listener opens the URL in the default
     * browser and ignores any failure.
     */
    private JLabel makeLinkLabel(String text, String url) {
        JLabel lbl = new JLabel("<html><a href='" + url + "' style='color:#90a4ae'>" + text + "</a></html>");
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        lbl.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        lbl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) {}
            }
        });
        return lbl;
    }

    /**
     * Looks like a link but runs the given action on click instead of browsing.
     */
    private JLabel makeActionLabel(String text, Runnable action) {
        JLabel lbl = new JLabel("<html><a href='#' style='color:#90a4ae'>" + text + "</a></html>");
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        lbl.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        lbl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { action.run(); }
        });
        return lbl;
    }

    private static boolean isFirstLaunch() {
        // Reads the flag with true as the default and writes false right away. So only the very
        // first call for this user's preferences returns true; later calls and later launches
        // return false.
        java.util.prefs.Preferences p =
            java.util.prefs.Preferences.userNodeForPackage(LoginPanel.class);
        boolean first = p.getBoolean("app.first.launch", true);
        if (first) {
            p.putBoolean("app.first.launch", false);
        }
        return first;
    }

    private String getCallbackUrl() {
        // Falls back to the local default on port 8085 until the setup dialog saves another URL.
        // It is read again on each OAuth login.
        return java.util.prefs.Preferences.userNodeForPackage(LoginPanel.class)
                .get("oauth.callback.url", "http://localhost:8085/callback");
    }

    private int parsePortFromUrl(String url) {
        try {
            int port = URI.create(url).getPort();
            return port > 0 ? port : 8085;
        } catch (Exception e) {
            return 8085;
        }
    }

    private void showCallbackUrlDialog() {
        // Shows the current callback URL inside a step-by-step Connected App guide. Only Save
        // writes it to preferences: Reset URL to Default changes just the field until saved, and
        // Cancel discards edits.
        java.util.prefs.Preferences prefs =
            java.util.prefs.Preferences.userNodeForPackage(LoginPanel.class);
        String current = prefs.get("oauth.callback.url", "http://localhost:8085/callback");

        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this),
                "Salesforce External App Configuration",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(820, 760);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(true);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.decode("#f8f9fa"));

        // ── Header ────────────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel hdrLabel = new JLabel("Salesforce External App Configuration");
        hdrLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        hdrLabel.setForeground(Color.WHITE);
        JLabel hdrSub = new JLabel("Follow these steps to create a Connected App in Salesforce");
        hdrSub.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        hdrSub.setForeground(Color.decode("#90a4ae"));
        JPanel hdrText = new JPanel(new GridLayout(2, 1, 0, 2));
        hdrText.setOpaque(false);
        hdrText.add(hdrLabel);
        hdrText.add(hdrSub);
        header.add(hdrText, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // ── Body ──────────────────────────────────────────────────────────
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.decode("#f8f9fa"));
        body.setBorder(new EmptyBorder(20, 24, 10, 24));

        addStep(body, "1", "Open Salesforce Setup",
            "Log in to your Salesforce org. Click the gear icon (⚙) in the top-right corner and select <b>Setup</b>.");
        addStep(body, "2", "Navigate to App Manager",
            "In the Quick Find box, type <b>App Manager</b> and click <b>App Manager</b> under Apps.");
        addStep(body, "3", "Create a New Connected App",
            "Click <b>New Connected App</b> in the top-right corner of the App Manager page.");
        addStep(body, "4", "Fill in Basic Information",
            "Enter a <b>Connected App Name</b> (e.g. <i>SFDC File Exporter</i>), an <b>API Name</b> (auto-filled), and a <b>Contact Email</b>.");
        addStep(body, "5", "Enable OAuth Settings",
            "Under <b>API (Enable OAuth Settings)</b>, check <b>Enable OAuth Settings</b>. A new section will expand.");
        addStep(body, "6", "Set the Callback URL",
            "In the <b>Callback URL</b> field, enter the URL shown below. It must start with <b>http://</b> "
            + "(not https://) and match this application exactly. Using <b>https://</b> will cause a redirect error because the local server does not use SSL.");

        JTextField fldCallback = new JTextField(current);
        fldCallback.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        fldCallback.setForeground(Color.decode("#1a73e8"));
        fldCallback.setAlignmentX(LEFT_ALIGNMENT);
        fldCallback.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        javax.swing.JButton btnCopy = new javax.swing.JButton("Copy");
        btnCopy.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        btnCopy.setFocusPainted(false);
        btnCopy.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Copies the trimmed field text, so an unsaved edit is what goes to the clipboard.
        btnCopy.addActionListener(e -> {
            java.awt.datatransfer.StringSelection sel =
                new java.awt.datatransfer.StringSelection(fldCallback.getText().trim());
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            btnCopy.setText("Copied!");
            javax.swing.Timer t = new javax.swing.Timer(1500, ev -> btnCopy.setText("Copy"));
            t.setRepeats(false); t.start();
        });

        JPanel copyRow = new JPanel(new BorderLayout(8, 0));
        copyRow.setOpaque(false);
        copyRow.setAlignmentX(LEFT_ALIGNMENT);
        copyRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        copyRow.setBorder(new EmptyBorder(0, 32, 0, 0));
        copyRow.add(fldCallback, BorderLayout.CENTER);
        copyRow.add(btnCopy,     BorderLayout.EAST);
        body.add(copyRow);
        body.add(Box.createVerticalStrut(14));

        addStep(body, "7", "Add OAuth Scopes",
            "Under <b>Selected OAuth Scopes</b>, add:<br>"
            + "&nbsp;&nbsp;• <b>Manage user data via APIs (api)</b><br>"
            + "&nbsp;&nbsp;• <b>Perform requests at any time (refresh_token, offline_access)</b>");
        addStep(body, "8", "Enable the Right Flow",
            "Check <b>Enable Authorization Code and Credentials Flow</b>. "
            + "Optionally uncheck flows you do not need.");
        addStep(body, "9", "Save the Connected App",
            "Click <b>Save</b>. Salesforce may take <b>2–10 minutes</b> to apply the changes.");
        addStep(body, "10", "Copy Consumer Key and Consumer Secret",
            "After saving, click <b>Manage Consumer Details</b> (you may need to verify your identity). "
            + "Copy the <b>Consumer Key</b> and <b>Consumer Secret</b> and paste them into "
            + "the New Connection form on the left.");

        JScrollPane bodyScroll = new JScrollPane(body,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        bodyScroll.setBorder(null);
        bodyScroll.getViewport().setBackground(Color.decode("#f8f9fa"));
        root.add(bodyScroll, BorderLayout.CENTER);

        // ── Buttons ───────────────────────────────────────────────────────
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        btns.setBackground(Color.decode("#f8f9fa"));
        btns.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
            new EmptyBorder(0, 16, 0, 16)));

        StyledButton btnDefault = new StyledButton("Reset URL to Default", StyledButton.Variant.SECONDARY);
        StyledButton btnCancel  = new StyledButton("Cancel",               StyledButton.Variant.SECONDARY);
        StyledButton btnSave    = new StyledButton("Save Callback URL",    StyledButton.Variant.PRIMARY);

        btnDefault.addActionListener(e -> fldCallback.setText("http://localhost:8085/callback"));
        btnCancel.addActionListener(e -> dlg.dispose());
        // Validation checks only that the text is non-empty and parses as a URI. A string with a
        // space is rejected, but a URL without a port is accepted and later listens on 8085. The
        // new value applies from the next OAuth login.
        btnSave.addActionListener(e -> {
            String url = fldCallback.getText().trim();
            if (url.isEmpty()) {
                JOptionPane.showMessageDialog(dlg, "Callback URL cannot be empty.", "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            try { URI.create(url); } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dlg, "Invalid URL: " + ex.getMessage(), "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
            prefs.put("oauth.callback.url", url);
            dlg.dispose();
        });

        btns.add(btnDefault); btns.add(btnCancel); btns.add(btnSave);
        root.add(btns, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        dlg.setVisible(true);
    }

    /**
     * body is inserted into HTML unescaped, so callers pass bold and italic tags directly. The
     * fixed width of 680 pixels makes the text wrap inside the dialog, and the badge sits at the
     * top of a 32-pixel column.
     */
    private void addStep(JPanel parent, String num, String heading, String body) {
        JPanel row = new JPanel(new BorderLayout(14, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32767));
        row.setBorder(new EmptyBorder(0, 0, 14, 0));

        // Step number badge
        JLabel badge = new JLabel(num, JLabel.CENTER);
        badge.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        badge.setForeground(Color.WHITE);
        badge.setOpaque(true);
        badge.setBackground(Color.decode("#1a73e8"));
        badge.setPreferredSize(new Dimension(32, 32));
        badge.setBorder(new EmptyBorder(2, 0, 2, 0));

        JPanel badgeWrap = new JPanel(new BorderLayout());
        badgeWrap.setOpaque(false);
        badgeWrap.add(badge, BorderLayout.NORTH);
        badgeWrap.setPreferredSize(new Dimension(32, 32));

        // Text
        JLabel text = new JLabel("<html><div style='width:680px'>"
            + "<span style='font-size:13pt;color:#1a1a2e'>"
            + "<b>" + heading + "</b></span><br>"
            + "<span style='font-size:12pt;color:#212529'>" + body + "</span>"
            + "</div></html>");
        text.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15));

        row.add(badgeWrap, BorderLayout.WEST);
        row.add(text,      BorderLayout.CENTER);
        parent.add(row);
    }

    // ── Settings dialog ───────────────────────────────────────────────────────

    private void showSettingsDialog() {
        // Opens the settings dialog, owned by this panel's window, and passes the license service
        // along.
        new SettingsDialog(SwingUtilities.getWindowAncestor(this), null, licenseService).show();
    }

    private void showProductDetailsDialog() {
        // Shows fixed product links, the activation ID when one is configured, and a summary of
        // getCurrentLicenseInfo, unlike the login paths, which call validateLicenseFresh.
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this),
                "Product Details", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(620, 530);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(false);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.decode("#f8f9fa"));

        // ── Header ────────────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(14, 20, 14, 20));
        JLabel hdrLabel = new JLabel("Product Details");
        hdrLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        hdrLabel.setForeground(Color.WHITE);
        header.add(hdrLabel, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // ── Body ──────────────────────────────────────────────────────────
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.decode("#f8f9fa"));
        body.setBorder(new EmptyBorder(20, 24, 20, 24));

        // ── Product Details section ───────────────────────────────────────
        JPanel productSection = makeDetailSection("Product Details");
        addInfoRow(productSection, "Product",    "SFDC File Exporter (Bulk Download Salesforce Files)");
        addInfoRow(productSection, "Version",     "1.0.0");
        addLinkRow(productSection, "Vendor",   "Example Vendor LLP",      "https://vendor.example");
        addLinkRow(productSection, "Support",  "support@vendor.example",  "https://www.vendor.example/contact.html");
        addLinkRow(productSection, "Documentation", "https://exporter.example/documentation.html", "https://exporter.example/documentation.html");
        addLinkRow(productSection, "Services", "https://www.vendor.example/services.html", "https://www.vendor.example/services.html");
        // Any exception from the config lookup is ignored, and a null or blank ID leaves the row
        // out.
        String activationId = null;
        try { activationId = com.selnorio.sfdc.util.ConfigManager.getInstance().getActivationId(); }
        catch (Exception ignored) {}
        if (activationId != null && !activationId.isBlank()) {
            productSection.add(Box.createVerticalStrut(4));
            addCopyableInfoRow(productSection, "Activation ID", activationId);
        }
        body.add(productSection);
        body.add(Box.createVerticalStrut(14));

        // ── Subscription Details section ──────────────────────────────────
        JPanel subSection = makeDetailSection("Subscription Details");

        com.selnorio.sfdc.model.LicenseInfo licInfo = licenseService != null
                ? licenseService.getCurrentLicenseInfo() : null;

        // Without license info, every figure shows a dash and the type shows FREE; a blank type
        // also shows FREE.
        String subValidUntil   = licInfo != null ? licInfo.getValidUntilDisplay()   : "—";
        String subDownloadLimit= licInfo != null ? licInfo.getDownloadLimitDisplay() : "—";
        String subMaxInst      = licInfo != null ? String.valueOf(licInfo.getMaxInstallations()) : "—";
        String planType        = (licInfo != null && licInfo.getLicenseType() != null
                                  && !licInfo.getLicenseType().isBlank())
                                 ? licInfo.getLicenseType().toUpperCase() : "FREE";
        String statusText;
        Color statusColor;
        // Expired is tested before valid, so a license flagged both valid and expired shows
        // Expired. An unexpired, invalid license shows Inactive.
        if (licInfo == null) {
            statusText  = "Unknown";
            statusColor = Color.decode("#6c757d");
        } else if (licInfo.isExpired()) {
            statusText  = "Expired";
            statusColor = Color.decode("#d93025");
        } else if (licInfo.isValid()) {
            statusText  = "Active";
            statusColor = Color.decode("#1e8e3e");
        } else {
            statusText  = "Inactive";
            statusColor = Color.decode("#f9ab00");
        }

        addInfoRow(subSection, "License Type",      planType);
        addColoredInfoRow(subSection, "Status",     statusText, statusColor);
        addInfoRow(subSection, "Valid Till",        subValidUntil);
        addInfoRow(subSection, "Download Limit",     subDownloadLimit);
        addInfoRow(subSection, "Max Installations",  subMaxInst);
        body.add(subSection);
        body.add(Box.createVerticalGlue());

        root.add(body, BorderLayout.CENTER);

        // ── Footer ────────────────────────────────────────────────────────
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.decode("#f8f9fa"));
        footer.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
            new EmptyBorder(0, 16, 0, 16)));
        StyledButton btnClose = new StyledButton("Close", StyledButton.Variant.SECONDARY);
        btnClose.addActionListener(e -> dlg.dispose());
        footer.add(btnClose);
        root.add(footer, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        dlg.setVisible(true);
    }

    /**
     * A white box with a titled grey border. Its unbounded maximum size lets BoxLayout stretch it
     * across the dialog body.
     */
    private JPanel makeDetailSection(String title) {
        JPanel section = new JPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBackground(Color.decode("#ffffff"));
        section.setAlignmentX(LEFT_ALIGNMENT);
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        section.setBorder(new javax.swing.border.CompoundBorder(
            new javax.swing.border.TitledBorder(
                new javax.swing.border.LineBorder(Color.decode("#dee2e6"), 1),
                title, javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP,
                new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15), Color.decode("#6c757d")),
            new EmptyBorder(6, 10, 10, 10)));
        return section;
    }

    /**
     * Like addInfoRow, but the value is bold and drawn in the given color; the license status uses
     * it.
     */
    private void addColoredInfoRow(JPanel miniPanel, String label, String value, Color color) {
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setPreferredSize(new Dimension(140, 24));
        JLabel val = new JLabel(value);
        val.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 13));
        val.setForeground(color);
        row.add(lbl, BorderLayout.WEST);
        row.add(val, BorderLayout.CENTER);
        miniPanel.add(row);
        miniPanel.add(Box.createVerticalStrut(6));
    }

    /**
     * The label is held at 140 pixels wide so the values line up in one column across rows. Each
     * row is capped at 28 pixels high and followed by a 6-pixel gap.
     */
    private void addInfoRow(JPanel miniPanel, String label, String value) {
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setPreferredSize(new Dimension(140, 24));
        JLabel val = new JLabel(value);
        val.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        val.setForeground(Color.decode("#212529"));
        row.add(lbl, BorderLayout.WEST);
        row.add(val, BorderLayout.CENTER);
        miniPanel.add(row);
        miniPanel.add(Box.createVerticalStrut(6));
    }

    /**
     * linkText is what is shown and url is what opens, so the Support row shows an email address
     * while opening a web page.
     */
    private void addLinkRow(JPanel miniPanel, String label, String linkText, String url) {
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setPreferredSize(new Dimension(140, 24));
        JLabel lnk = new JLabel("<html><a href='" + url + "' style='color:#1a73e8'>" + linkText + "</a></html>");
        lnk.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        lnk.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        lnk.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) {}
            }
        });
        row.add(lbl, BorderLayout.WEST);
        row.add(lnk, BorderLayout.CENTER);
        miniPanel.add(row);
        miniPanel.add(Box.createVerticalStrut(6));
    }

    /** Info row with a read-only monospace field and a Copy button. */
    private void addCopyableInfoRow(JPanel miniPanel, String label, String value) {
        // A non-editable text field still lets the user select the text, and caret position 0
        // shows the start of a long value. Copy puts the passed-in value on the clipboard, not the
        // field text. After 1.5 seconds it restores the original label and color.
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setPreferredSize(new Dimension(140, 28));

        JTextField fld = new JTextField(value);
        fld.setEditable(false);
        fld.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 13));
        fld.setForeground(Color.decode("#212529"));
        fld.setBackground(new Color(0xEE, 0xF1, 0xF7));
        fld.setBorder(javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createLineBorder(Color.decode("#dee2e6"), 1),
            javax.swing.BorderFactory.createEmptyBorder(2, 6, 2, 6)));
        fld.setCaretPosition(0);

        javax.swing.JButton btnCopy = new javax.swing.JButton("Copy");
        btnCopy.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
        btnCopy.setForeground(Color.decode("#1a73e8"));
        btnCopy.setBackground(Color.WHITE);
        btnCopy.setBorder(javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createLineBorder(Color.decode("#1a73e8"), 1, true),
            javax.swing.BorderFactory.createEmptyBorder(3, 10, 3, 10)));
        btnCopy.setFocusPainted(false);
        btnCopy.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        btnCopy.setPreferredSize(new Dimension(72, 28));
        btnCopy.addActionListener(e -> {
            java.awt.datatransfer.StringSelection sel =
                new java.awt.datatransfer.StringSelection(value);
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            String orig = btnCopy.getText();
            btnCopy.setText("Copied!");
            btnCopy.setForeground(Color.decode("#1e8e3e"));
            javax.swing.Timer t = new javax.swing.Timer(1500, ev -> {
                btnCopy.setText(orig);
                btnCopy.setForeground(Color.decode("#1a73e8"));
            });
            t.setRepeats(false);
            t.start();
        });

        row.add(lbl,    BorderLayout.WEST);
        row.add(fld,    BorderLayout.CENTER);
        row.add(btnCopy,BorderLayout.EAST);
        miniPanel.add(row);
        miniPanel.add(Box.createVerticalStrut(6));
    }

    // ── Cell renderer ─────────────────────────────────────────────────────────

    private static class ConnectionCellRenderer extends DefaultListCellRenderer {
        /**
         * Builds a fresh component tree for every cell it paints instead of reusing the inherited
         * label. The list gives each one the fixed 80-pixel cell height.
         */
        @Override
        public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                                                               int index, boolean isSelected, boolean cellHasFocus) {
            // The cast requires the list to hold only SalesforceConnection items, which is all
            // that applyFilter puts into listModel.
            SalesforceConnection conn = (SalesforceConnection) value;

            JPanel outer = new JPanel(new BorderLayout());
            outer.setBackground(Color.decode("#1a1a2e"));
            outer.setBorder(new EmptyBorder(6, 8, 2, 8));

            // Card container — rounded border
            JPanel card = new JPanel(new BorderLayout(10, 0)) {
                // Fills a rounded rectangle in the background color instead of a plain one. The
                // card is non-opaque, so the dark outer panel shows at the corners, and the border
                // and children paint after this.
                @Override protected void paintComponent(java.awt.Graphics g) {
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                    g2.dispose();
                }
            };
            card.setOpaque(false);
            // Selection swaps both the fill and the border to blue shades; focus does not change
            // the look.
            Color cardBg     = isSelected ? Color.decode("#1a4f9c") : Color.decode("#16213e");
            Color cardBorder = isSelected ? Color.decode("#4dabf7") : Color.decode("#2a3a5c");
            card.setBackground(cardBg);
            card.setBorder(new javax.swing.border.CompoundBorder(
                new javax.swing.border.LineBorder(cardBorder, 1, true),
                new EmptyBorder(10, 14, 10, 14)));

            // Label + username
            JLabel lblName = new JLabel(conn.toString());
            lblName.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
            lblName.setForeground(Color.WHITE);

            // The first line shows the connection's toString and the second its username, blank
            // when the username is null.
            JLabel lblUser = new JLabel(conn.getUsername() != null ? conn.getUsername() : "");
            lblUser.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13));
            lblUser.setForeground(Color.decode("#90a4ae"));

            JPanel textCol = new JPanel(new GridLayout(2, 1, 0, 2));
            textCol.setOpaque(false);
            textCol.add(lblName);
            textCol.add(lblUser);
            card.add(textCol, BorderLayout.CENTER);

            // Badges
            JPanel badgeRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            badgeRow.setOpaque(false);
            // A badge appears only when the sandbox flag is set, as it is for connections saved
            // with the Sandbox choice.
            if (conn.isSandbox()) {
                JLabel badge = new JLabel("sandbox");
                badge.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 10));
                badge.setForeground(Color.decode("#f9ab00"));
                badge.setBorder(new javax.swing.border.CompoundBorder(
                    new javax.swing.border.LineBorder(Color.decode("#f9ab00"), 1, true),
                    new EmptyBorder(2, 6, 2, 6)));
                badgeRow.add(badge);
            }
            // The badge column is added only when it holds something, so cards without badges give
            // the text the full width.
            if (badgeRow.getComponentCount() > 0)
                card.add(badgeRow, BorderLayout.EAST);

            outer.add(card, BorderLayout.CENTER);
            return outer;
        }
    }
}
