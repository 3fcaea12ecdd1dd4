/*
 * Top-level window that shows one panel at a time: the login panel first, then a dashboard after a
 * successful login, then a new login panel after logout. A successful login hands the client to
 * the job scheduler and builds the dashboard with a logout callback that clears the scheduler's
 * client and returns to login. switchTo swaps panels on the event thread, removing the one tracked
 * in currentPanel.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.service.ConnectionService;
import com.selnorio.sfdc.service.LicenseService;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.util.AppIcon;
import com.selnorio.sfdc.util.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * MainFrame — the top-level application window.
 * Switches between LoginPanel and DashboardPanel by swapping the panel in the content pane.
 */
public class MainFrame extends JFrame {

    private final ConfigManager      config;
    private final ConnectionService  connectionService;
    private final LicenseService     licenseService;
    private final JobScheduler       jobScheduler;
    /**
     * Read and written only inside switchTo's event-thread task; it is null until the first swap
     * runs.
     */
    private JPanel                   currentPanel;

    public MainFrame(ConfigManager config,
                     ConnectionService connectionService,
                     LicenseService licenseService,
                     JobScheduler jobScheduler) {
        super("SFDC File Exporter (Bulk Download Salesforce Files) \u2014 Northwind Tools");
        this.config             = config;
        this.connectionService  = connectionService;
        this.licenseService     = licenseService;
        this.jobScheduler       = jobScheduler;

        // Closing the window exits the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1200, 700));
        setIconImages(AppIcon.getIconImages());
        // Opens maximized; the 1200×700 minimum applies when the user restores or resizes the
        // window.
        setExtendedState(JFrame.MAXIMIZED_BOTH);

        // Apply Look and Feel
        try {
            // If the system look and feel cannot be set, the default one stays.
            // updateComponentTreeUI restyles the components that already exist.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception ignored) {}

        // showLogin only queues the swap, so the panel may be added after setVisible; the
        // revalidate in switchTo lays it out at that point.
        showLogin();
        setVisible(true);
    }

    /**
     * Show the login panel.
     */
    public void showLogin() {
        switchTo(new LoginPanel(connectionService, licenseService, this::onLoginSuccess));
    }

    /**
     * Called after a successful login — shows the main dashboard.
     */
    private void onLoginSuccess(SalesforceClient sfClient) {
        // The license is read at login, so the dashboard badge shows the license as it stood at
        // that moment.
        LicenseInfo licenseInfo = licenseService.getCurrentLicenseInfo();
        // The scheduler gets the client before the dashboard's tabs are built with it.
        jobScheduler.setSalesforceClient(sfClient);

        DashboardPanel dashboard = new DashboardPanel(
            sfClient,
            licenseInfo,
            jobScheduler,
            connectionService,
            licenseService,
            () -> {
                // Clear sfClient from scheduler on logout
                jobScheduler.setSalesforceClient(null);
                // Each logout builds a new LoginPanel rather than reusing the earlier one.
                showLogin();
            }
        );
        switchTo(dashboard);
    }

    private void switchTo(JPanel panel) {
        // Queued on the event thread, so swaps requested from any thread run in call order, and
        // each one removes whichever panel the previous swap installed.
        SwingUtilities.invokeLater(() -> {
            if (currentPanel != null) {
                getContentPane().remove(currentPanel);
            }
            currentPanel = panel;
            getContentPane().add(panel, BorderLayout.CENTER);
            revalidate();
            repaint();
        });
    }
}
