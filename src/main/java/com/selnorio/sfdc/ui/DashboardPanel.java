/*
 * Builds the screen shown after login: a dark top bar with the app title, org name, live API
 * usage, a settings link, a license badge and a logout button, above a tabbed pane of download
 * tabs. The constructor builds the top bar, then the tabs, then starts a background scheduler that
 * keeps the API-usage label fresh. refreshApiUsage fetches the usage off the event thread through
 * a SwingWorker and writes the label back on it. All tabs share one DownloadService, which is also
 * handed to the job scheduler. Logout stops the refresh scheduler and then runs the caller's
 * onLogout callback on a later event.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.service.ConnectionService;
import com.selnorio.sfdc.service.DownloadService;
import com.selnorio.sfdc.service.LicenseService;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.ui.tabs.BulkDownloadTab;
import com.selnorio.sfdc.ui.tabs.CSVDownloadTab;
import com.selnorio.sfdc.ui.tabs.JobHistoryTab;
import com.selnorio.sfdc.ui.tabs.ListViewDownloadTab;
import com.selnorio.sfdc.ui.tabs.NotesDownloadTab;
import com.selnorio.sfdc.ui.tabs.RecordDownloadTab;
import com.selnorio.sfdc.ui.tabs.SimpleExportTab;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Main dashboard shown after successful Salesforce login.
 */
public class DashboardPanel extends JPanel {

    /**
     * Client for the logged-in org. It supplies the connection's org name and id and the API usage
     * text, and it is passed to every tab and to the settings dialog.
     */
    private final SalesforceClient sfClient;
    /**
     * May be null; the badge then reads "License: —" and stays white.
     */
    private final LicenseInfo licenseInfo;
    /**
     * Receives this dashboard's DownloadService in buildTabs and is passed to every download tab
     * and to the job history tab.
     */
    private final JobScheduler jobScheduler;
    private final LicenseService licenseService;
    /**
     * Run by the logout button through invokeLater, so it starts only after the click handler has
     * returned.
     */
    private final Runnable onLogout;

    // Live-updatable labels
    private JLabel lblOrgName;
    /**
     * Shows "API: …" until the first fetch completes; it is written only from refreshApiUsage's
     * done(), which runs on the event thread.
     */
    private JLabel lblApiUsage;
    private JLabel lblLicense;
    /**
     * Created in the constructor once the top bar exists, and shut down by the logout button.
     */
    private java.util.concurrent.ScheduledExecutorService apiUsageTimer;

    public DashboardPanel(SalesforceClient sfClient, LicenseInfo licenseInfo,
                          JobScheduler jobScheduler, ConnectionService connectionService,
                          LicenseService licenseService, Runnable onLogout) {
        this.sfClient = sfClient;
        this.licenseInfo = licenseInfo;
        this.jobScheduler = jobScheduler;
        this.licenseService = licenseService;
        this.onLogout = onLogout;
        setLayout(new BorderLayout(0, 0));
        setBackground(Color.decode("#f8f9fa"));

        // The top bar must be built first: it assigns lblApiUsage and starts the first usage
        // fetch, and the timer below refreshes that same label.
        add(buildTopBar(), BorderLayout.NORTH);
        add(buildTabs(), BorderLayout.CENTER);

        // Auto-refresh API usage every 5 minutes, until logout
        apiUsageTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread, so the refresh thread does not keep the JVM running after the
            // window closes.
            Thread t = new Thread(r, "api-usage-refresh"); t.setDaemon(true); return t;
        });
        // First tick 5 seconds after construction, then every 300 seconds (5 minutes). Each tick
        // only starts a SwingWorker, so it returns at once while the fetch runs on the worker
        // pool.
        apiUsageTimer.scheduleAtFixedRate(this::refreshApiUsage, 5, 300, TimeUnit.SECONDS);
    }

    private JPanel buildTopBar() {
        JPanel bar = new JPanel(new BorderLayout(0, 0));
        bar.setBackground(Color.decode("#1a1a2e"));
        // A preferred width of 0 is harmless because the NORTH slot stretches the bar to full
        // width; only the 52 px height takes effect.
        bar.setPreferredSize(new Dimension(0,52));
        bar.setBorder(new EmptyBorder(0, 20, 0, 20));

        // Left: App Title
        JLabel title = new JLabel("SFDC File Exporter (Bulk Download Salesforce Files)");
        title.setFont(new Font("Tahoma", Font.BOLD, 14));
        title.setForeground(Color.WHITE);

        // Center: Org + API usage
        JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 8));
        center.setOpaque(false);
        com.selnorio.sfdc.model.SalesforceConnection conn = sfClient.getConnection();
        // Shows an em dash when the connection has no org name.
        lblOrgName  = infoLabel("Org: " + (conn.getOrgName() != null ? conn.getOrgName() : "—"));
        lblApiUsage = infoLabel("API: …");
        center.add(lblOrgName);
        center.add(separator());
        center.add(lblApiUsage);

        // Right: Settings, License badge, Logout
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
        right.setOpaque(false);

        // Settings label — gear icon, changes to full white on hover
        final Color clrNormal = Color.decode("#90a4ae");
        final Color clrHover  = Color.WHITE;

        // Custom gear icon painted with Graphics2D
        final Color[] gearColor = {clrNormal}; // mutable reference for hover
        // The icon reads gearColor[0] on every paint. A one-element array lets both this icon and
        // the mouse listener share a changeable color, since anonymous classes can only capture
        // effectively final locals.
        javax.swing.Icon gearIcon = new javax.swing.Icon() {
            @Override public int getIconWidth()  { return 14; }
            @Override public int getIconHeight() { return 14; }
            @Override public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
                // Paints on a copy of the Graphics, so the antialiasing and stroke set here do not
                // leak into the label's own text painting; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(gearColor[0]);
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The center of the 14×14 icon.
                int cx = x + 7, cy = y + 7;
                // Draw gear: center circle + 8 teeth as lines
                int r = 3;          // inner circle radius
                int teethLen = 6;   // tooth length from center
                g2.drawOval(cx - r, cy - r, r * 2, r * 2);
                // Each tooth runs from r+1 = 4 px to 6 px out from the center, spaced 45° apart.
                // For example, i = 2 gives angle π/2, a line from (cx, cy+4) to (cx, cy+6).
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * 2 * i / 8;
                    int x1 = (int) Math.round(cx + Math.cos(angle) * (r + 1));
                    int y1 = (int) Math.round(cy + Math.sin(angle) * (r + 1));
                    int x2 = (int) Math.round(cx + Math.cos(angle) * teethLen);
                    int y2 = (int) Math.round(cy + Math.sin(angle) * teethLen);
                    g2.drawLine(x1, y1, x2, y2);
                }
                g2.dispose();
            }
        };
        JLabel lnkSettings = new JLabel("Settings", gearIcon, JLabel.LEFT);
        lnkSettings.setIconTextGap(5);
        lnkSettings.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lnkSettings.setForeground(clrNormal);
        lnkSettings.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lnkSettings.addMouseListener(new MouseAdapter() {
            // Changes both the icon color and the text color; repaint makes the icon pick up the
            // new gearColor[0].
            @Override public void mouseEntered(MouseEvent e)  { gearColor[0] = clrHover; lnkSettings.setForeground(clrHover); lnkSettings.repaint(); }
            @Override public void mouseExited(MouseEvent e)   { gearColor[0] = clrNormal; lnkSettings.setForeground(clrNormal); lnkSettings.repaint(); }
            @Override public void mouseClicked(MouseEvent e) {
                // getWindowAncestor returns null when the panel is not inside a window; that value
                // is passed to the dialog unchanged.
                java.awt.Window owner = SwingUtilities.getWindowAncestor(DashboardPanel.this);
                new SettingsDialog(owner, sfClient, licenseService).show();
            }
        });

        // License badge
        lblLicense = infoLabel(licenseInfo != null
            ? licenseInfo.getLicenseType().toUpperCase() + " License" : "License: —");
        // The badge text upper-cases the type, so "pro" reads "PRO License". The green color is
        // chosen only for "pro", matched in any case; every other type, and a null license, shows
        // white.
        lblLicense.setForeground(licenseInfo != null &&
            "pro".equalsIgnoreCase(licenseInfo.getLicenseType())
            ? Color.decode("#69f0ae") : Color.WHITE);

        // Log Out — icon drawn via Graphics2D, hover turns solid red with white icon+text
        JButton btnLogout = new JButton("Logout") {
            // Set by the mouse listener below and read in paintComponent; the button model's own
            // rollover state is not used.
            private boolean hovered = false;
            {
                // An instance initializer, so the listener is registered as the anonymous button
                // is constructed.
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseEntered(MouseEvent e) { hovered = true;  repaint(); }
                    @Override public void mouseExited (MouseEvent e) { hovered = false; repaint(); }
                });
            }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

                // Background fill + border
                if (hovered || getModel().isPressed()) {
                    // A pressed button gets the darker red. When the button is neither hovered nor
                    // pressed, nothing is filled, so the top bar shows through because default
                    // content-area painting is switched off below.
                    g2.setColor(getModel().isPressed() ? Color.decode("#b71c1c") : Color.decode("#c62828"));
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                }
                g2.setColor(hovered ? Color.WHITE : Color.decode("#ef9a9a"));
                g2.setStroke(new BasicStroke(1.2f));
                // Drawn inset by 1 px and 2 px smaller, so the 1.2 px stroke is not clipped at the
                // right and bottom edges.
                g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 10, 10);

                // --- Draw icon (power/exit symbol) ---
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                String txt = getText();
                int iconSize = 12;
                // The icon, a 5 px gap and the text are centered as one block. If the text
                // measures 45 px, the block is 12+5+45 = 62 px wide, so in a 130 px button startX
                // = (130−62)/2 = 34 and the text starts at x = 51.
                int totalContentW = iconSize + 5 + fm.stringWidth(txt);
                int startX = (getWidth() - totalContentW) / 2;
                int iconX  = startX;
                int iconY  = getHeight() / 2;

                // The arc starts at 135° and sweeps 270°, leaving the 90° gap at the top where the
                // vertical stroke sits.
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Circle arc (open top)
                g2.drawArc(iconX, iconY - iconSize / 2 + 1, iconSize, iconSize - 1, 135, 270);
                // Vertical line
                g2.drawLine(iconX + iconSize / 2, iconY - iconSize / 2,
                            iconX + iconSize / 2, iconY + 1);

                // --- Draw text ---
                int textX = startX + iconSize + 5;
                // Centers the text vertically between ascent and descent. With height 32, ascent
                // 13 and descent 3, the baseline is (32+13−3)/2 = 21.
                int textY = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                g2.drawString(txt, textX, textY);
                g2.dispose();
            }
        };
        btnLogout.setFont(new Font("Tahoma", Font.BOLD, 13));
        // These four calls switch off Swing's own background, border and focus painting, so
        // paintComponent alone decides how the button looks.
        btnLogout.setOpaque(false);
        btnLogout.setContentAreaFilled(false);
        btnLogout.setBorderPainted(false);
        btnLogout.setFocusPainted(false);
        // The fixed 130×32 size is the area that the centering math in paintComponent works
        // within.
        btnLogout.setPreferredSize(new Dimension(130, 32));
        btnLogout.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // "Logging you off…" label — shown while logging out
        JLabel lblLoggingOff = new JLabel("Logging you off…");
        lblLoggingOff.setFont(new Font("Tahoma", Font.ITALIC, 13));
        lblLoggingOff.setForeground(Color.decode("#ef9a9a"));
        lblLoggingOff.setVisible(false);

        // Hiding the button blocks a second click. onLogout is deferred to a later event so this
        // handler returns first. This dashboard is done with, so its usage timer stops.
        btnLogout.addActionListener(e -> {
            apiUsageTimer.shutdownNow();
            btnLogout.setVisible(false);
            lblLoggingOff.setVisible(true);
            SwingUtilities.invokeLater(onLogout::run);
        });

        right.add(lnkSettings);
        right.add(lblLicense);
        right.add(lblLoggingOff);
        right.add(btnLogout);

        bar.add(title,   BorderLayout.WEST);
        bar.add(center,  BorderLayout.CENTER);
        bar.add(right,   BorderLayout.EAST);

        // Initial API usage fetch
        refreshApiUsage();
        return bar;
    }

    /**
     * Shared style for the org, API and license labels in the top bar.
     */
    private JLabel infoLabel(String text) {
        JLabel l = new JLabel(text); 
        l.setFont(new Font("Tahoma", Font.PLAIN, 13));
        l.setForeground(Color.decode("#cfd8dc")); 
        return l;
    }

    /**
     * A 1×16 vertical divider between the org name and the API usage.
     */
    private JSeparator separator() {
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new Dimension(1, 16));
        s.setForeground(Color.decode("#37474f"));
        return s;
    }

    /**
     * doInBackground runs the call on a worker thread, and done() runs on the event thread. If the
     * call throws, get() rethrows the error wrapped, the catch swallows it, and the label keeps
     * its previous text.
     */
    private void refreshApiUsage() {
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() { return sfClient.getApiUsage(); }
            @Override protected void done() {
                try { 
                	// get() does not block here because done() runs only after doInBackground has
                	// finished.
                	String usage = get();
                	SwingUtilities.invokeLater(() -> lblApiUsage.setText("API: " + usage));
                } 
                catch (Exception ignored) {}
            }
        }.execute();
    }

    private JTabbedPane buildTabs() {
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tabs.setBackground(Color.decode("#f8f9fa"));

        com.selnorio.sfdc.model.SalesforceConnection conn = sfClient.getConnection();
        // Uses "default" when the connection has no id; this value is passed to every download
        // tab.
        String connId = conn.getId() != null ? conn.getId() : "default";

        DownloadService dlService = new DownloadService(sfClient);
        dlService.setLicenseService(licenseService);
        // One DownloadService per dashboard, with the license service set before any tab receives
        // it. Pointing the scheduler at the same instance means scheduled jobs share the tabs'
        // service.
        jobScheduler.setDownloadService(dlService);

        tabs.addTab("  From List Views  ", new ListViewDownloadTab(sfClient, dlService, jobScheduler, connId));
        
        BulkDownloadTab bulkTab = new BulkDownloadTab(sfClient, dlService, jobScheduler, connId);
        tabs.addTab("  From Objects  ", bulkTab);
        
        RecordDownloadTab recordDownloadTab = new RecordDownloadTab(sfClient, dlService, jobScheduler, connId);
        tabs.addTab("  From Records  ", recordDownloadTab);
        
        
        CSVDownloadTab csvDownloadTab = new CSVDownloadTab(sfClient, dlService, jobScheduler, connId);
        NotesDownloadTab notesDownloadTab = new NotesDownloadTab(sfClient, dlService, jobScheduler, connId);
        
        tabs.addTab("  From CSV File  ", csvDownloadTab);
        tabs.addTab("  Notes  ", notesDownloadTab);     
        
        // Wire up: when the Records or Objects tab changes its output directory, pass it on to the CSV and Notes tabs
        recordDownloadTab.addOutputDirChangeListener(dir -> {
        	csvDownloadTab.setOutputDirectory(dir);
        	notesDownloadTab.setOutputDirectory(dir);
        });
        // Both listeners update the same two tabs, so whichever of the Records or Objects tabs
        // changes its directory last decides the directory for CSV and Notes.
        bulkTab.addOutputDirChangeListener(dir -> {
        	csvDownloadTab.setOutputDirectory(dir);
        	notesDownloadTab.setOutputDirectory(dir);
        });
        
        // The same tab class serves two file types; only the FileType and the display label
        // differ.
        tabs.addTab("  Static Resources  ",new SimpleExportTab(sfClient, dlService, jobScheduler, connId, DownloadJob.FileType.STATIC_RESOURCES, "Static Resources"));
        tabs.addTab("  Documents  ",       new SimpleExportTab(sfClient, dlService, jobScheduler, connId, DownloadJob.FileType.DOCUMENTS, "Documents"));
        tabs.addTab("  Job History  ",     new JobHistoryTab(jobScheduler));


        // Live logs tab — only visible when logging is enabled
        boolean loggingEnabled = false;
        // If reading the config throws, loggingEnabled stays false and the Logs tab is left out.
        try {
            loggingEnabled = com.selnorio.sfdc.util.ConfigManager.getInstance().isLoggingEnabled();
        } catch (Exception ignored) {}
        if (loggingEnabled) {
            tabs.addTab("  Logs  ", new com.selnorio.sfdc.ui.tabs.LogsTab());
        }

        return tabs;
    }
}
