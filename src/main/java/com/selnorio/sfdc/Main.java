/*
 * Starts the desktop exporter: a first argument of --deactivate runs only the license release path
 * and returns. Otherwise it sets rendering properties and console logging, prepares app
 * directories and the shared configuration, then builds the connection, license and scheduler
 * services in that order, stopping with a fatal dialog on the first failure. When an activation is
 * stored, a daemon thread checks it while the Swing window is built on the event thread. If no
 * activation was stored at startup, or the check fails and leaves none, a product key dialog must
 * succeed or the process exits.
 */
package com.selnorio.sfdc;

import com.selnorio.sfdc.api.SelnorioApiClient;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.service.ConnectionService;
import com.selnorio.sfdc.service.LicenseService;
import com.selnorio.sfdc.ui.MainFrame;
import com.selnorio.sfdc.ui.ProductKeySetupDialog;
import com.selnorio.sfdc.ui.components.UIUtil;
import com.selnorio.sfdc.util.ConfigManager;
import com.selnorio.sfdc.util.CryptoUtil;
import com.selnorio.sfdc.util.FileUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * SFDC File Exporter (Bulk Download Salesforce Files) — Entry Point
 *
 * Responsibilities:
 *   1. Parse args (--deactivate for the uninstaller hook)
 *   2. Set JVM system properties for crisp HiDPI UI
 *   3. Configure logging
 *   4. Initialize app directories + ConfigManager
 *   5. Build service objects
 *   6. Background license validation
 *   7. Launch Swing UI on EDT
 *   8. If no activation_id → show one-time Product Key Setup popup
 */
public class Main {

    /**
     * Hidden-class logger names start with "com.selnorio.sfdc.", which the console formatter in
     * configureLogging strips.
     */
    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    public static void main(String[] args) {

        // ── Uninstall hook ────────────────────────────────────────────────────
        if (args.length > 0 && "--deactivate".equals(args[0])) {
            // Deactivation skips property setup, logging, services and the UI; nothing else in
            // main runs after it returns.
            runDeactivation();
            return;
        }

        // ── JVM properties for HiDPI rendering ────────────────────────────────
        System.setProperty("awt.useSystemAAFontSettings",   "lcd");
        System.setProperty("swing.aatext",                   "true");
        System.setProperty("sun.java2d.uiScale.enabled",     "true");
        System.setProperty("sun.java2d.dpiaware",            "true");

        // ── Configure logging ─────────────────────────────────────────────────
        configureLogging();
        LOG.info("Starting SFDC File Exporter (Bulk Download Salesforce Files) v1.0.0");

        // ── Init app directories ──────────────────────────────────────────────
        try { FileUtil.initAppDirs(); }
        catch (Exception e) {
            fatal("Failed to create app directories: " + e.getMessage());
            return;
        }

        // ── Config ────────────────────────────────────────────────────────────
        final ConfigManager config;
        try { config = ConfigManager.getInstance(); }
        catch (Exception e) {
            fatal("Failed to load configuration: " + e.getMessage());
            // fatal never returns because it calls System.exit, but the compiler cannot see that,
            // so this return is still needed for config to be definitely assigned below.
            return;
        }

        // Enable file logging if opted in
        if (config.isLoggingEnabled()) {
            // File logging is opt-in and attached only after the config has loaded, so messages
            // logged before this point reach the console only.
            enableFileLogging();
        }

        // ── Services ──────────────────────────────────────────────────────────
        final ConnectionService connectionService;
        try { connectionService = new ConnectionService(); }
        catch (Exception e) {
            fatal("Failed to initialize connection service: " + e.getMessage());
            return;
        }

        // Unlike its neighbours this constructor is not wrapped, so any exception it throws
        // propagates out of main instead of showing the fatal dialog.
        final LicenseService licenseService = new LicenseService(config);

        final JobScheduler jobScheduler;
        try { jobScheduler = new JobScheduler(); }
        catch (Exception e) {
            fatal("Failed to initialize job scheduler: " + e.getMessage());
            return;
        }

        // ── Background license validation ─────────────────────────────────────
        if (config.hasActivationId()) {
            // The check runs off the event thread so it does not hold up the UI launch below; as a
            // daemon thread it never keeps the JVM alive on its own.
            Thread licenseThread = new Thread(() -> {
                boolean valid = licenseService.validateLicense();
                if (!valid) {
                    LOG.warning("License validation failed");
                    // The config is read again after validateLicense returns: the dialog appears
                    // only if the failed check also left no activation stored, and a failure that
                    // keeps the activation only logs a warning.
                    if (!config.hasActivationId()) {
                        SwingUtilities.invokeLater(() -> {
                            // The dialog is parented to whichever window is active at that moment,
                            // or to none if nothing is focused or the active window is not a
                            // Frame.
                            Frame parent = KeyboardFocusManager
                                .getCurrentKeyboardFocusManager()
                                .getActiveWindow() instanceof Frame af ? af : null;
                            boolean registered = new ProductKeySetupDialog(
                                parent, licenseService, config).showAndWait();
                            if (!registered) {
                                LOG.warning("Re-registration skipped. Exiting.");
                                // Declining re-registration ends the whole app with status 0,
                                // closing the main window as well.
                                System.exit(0);
                            }
                        });
                    }
                }
            }, "license-validator");
            licenseThread.setDaemon(true);
            licenseThread.start();
        }

        // ── Launch UI on EDT ──────────────────────────────────────────────────
        // This captures whether an activation existed at this moment, before the EDT task runs.
        final boolean isFirstRun = !config.hasActivationId();

        // Frame construction, scheduler start and the first-run dialog all happen on the event
        // thread; any exception among them is shown in a dialog and exits with status 1.
        SwingUtilities.invokeLater(() -> {
            try {
                // Fonts go into UIManager before the frame is built so its components pick them up
                // when they are created.
                applyGlobalFontDefaults();

                MainFrame frame = new MainFrame(
                    config, connectionService, licenseService, jobScheduler);

                // The scheduler is started once the frame exists and before any first-run dialog
                // is shown.
                jobScheduler.start();

                // First run → show product key dialog
                if (isFirstRun) {
                    LOG.info("First run — showing registration popup");
                    boolean registered = new ProductKeySetupDialog(
                        frame, licenseService, config).showAndWait();
                    if (!registered) {
                        LOG.warning("Registration was not completed. Exiting.");
                        System.exit(0);
                    }
                }

                LOG.info("UI launched successfully");
            } catch (Exception e) {
                LOG.severe("UI launch failed: " + e.getMessage());
                JOptionPane.showMessageDialog(null,
                    "Failed to launch UI:\n" + e.getMessage(),
                    "Launch Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    // ── Global font defaults ──────────────────────────────────────────────────

    private static void applyGlobalFontDefaults() {
        // FontUIResource marks these as look-and-feel defaults, so a font set explicitly on a
        // component is not replaced when its UI is updated.
        FontUIResource body      = new FontUIResource(new Font("Tahoma", Font.PLAIN, 15));
        FontUIResource small     = new FontUIResource(new Font("Tahoma", Font.PLAIN, 13));
        FontUIResource bold      = new FontUIResource(new Font("Tahoma", Font.BOLD,  15));

        // UIManager.put changes only the defaults table, so only components created after this
        // call use the new fonts.
        for (String k : new String[]{
            "Button.font", "CheckBox.font", "CheckBoxMenuItem.font",
            "ComboBox.font", "EditorPane.font", "FormattedTextField.font",
            "Label.font", "List.font", "Panel.font", "PasswordField.font",
            "ProgressBar.font", "RadioButton.font", "RadioButtonMenuItem.font",
            "ScrollPane.font", "Slider.font", "Spinner.font", "TabbedPane.font",
            "Table.font", "TextArea.font", "TextField.font", "TextPane.font",
            "ToggleButton.font", "ToolBar.font", "Tree.font", "Viewport.font"
        }) UIManager.put(k, body);

        for (String k : new String[]{
            "Menu.font", "MenuBar.font", "MenuItem.font", "PopupMenu.font",
            "TableHeader.font", "ToolTip.font", "TitledBorder.font"
        }) UIManager.put(k, small);

        for (String k : new String[]{
            "InternalFrame.titleFont", "OptionPane.messageFont", "OptionPane.buttonFont"
        }) UIManager.put(k, bold);

        // Shared check box / radio button defaults
        UIUtil.applyCheckBoxRadioDefaults();

        // Raise the wheel scroll increment of the nearest enclosing JScrollPane
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (!(e instanceof java.awt.event.MouseWheelEvent wheel)) return;
            Component c = wheel.getComponent();
            // The walk climbs the parent chain from the component under the wheel and stops at the
            // first JScrollPane, so an inner pane is adjusted rather than an outer one; if none is
            // found the event is left alone.
            while (c != null) {
                if (c instanceof JScrollPane jsp) {
                    // Increments are only raised, never lowered: a scroll bar at 1 becomes 16,
                    // while one already at 24 keeps 24.
                    if (jsp.getVerticalScrollBar().getUnitIncrement() < 16)
                        jsp.getVerticalScrollBar().setUnitIncrement(16);
                    if (jsp.getHorizontalScrollBar().getUnitIncrement() < 16)
                        jsp.getHorizontalScrollBar().setUnitIncrement(16);
                    return;
                }
                c = c.getParent();
            }
        }, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    // ── Uninstall: deactivate license on server ───────────────────────────────

    private static void runDeactivation() {
        try {
            // Directories and config are loaded the same way as a normal start because this path
            // skips main's setup.
            FileUtil.initAppDirs();
            ConfigManager config = ConfigManager.getInstance();
            String activationId = config.getActivationId();
            // Nothing is sent to the server when no activation is stored.
            if (activationId == null || activationId.isBlank()) return;
            String fp = CryptoUtil.getMachineFingerprint();
            // The local activation is cleared only if the server call returns without throwing; a
            // reply with status 400 or above, bad JSON or a network error raises an exception that
            // the catch below swallows, leaving the stored activation in place and showing
            // nothing.
            new SelnorioApiClient()
                .deactivateLicense(activationId, fp);
            config.clearActivation();
        } catch (Exception ignored) {}
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void fatal(String message) {
        LOG.severe(message);
        // Waits until the message is closed, then ends the process.
        try {
            // invokeAndWait blocks this thread until the dialog is closed on the event thread; if
            // showing it throws, the exception is dropped and the exit still happens.
            SwingUtilities.invokeAndWait(() ->
                JOptionPane.showMessageDialog(null, message,
                    "Fatal Error", JOptionPane.ERROR_MESSAGE));
        } catch (Exception ignored) {}
        System.exit(1);
    }

    private static void configureLogging() {
        try {
            // Handlers are placed on the root logger so records from every named logger reach them
            // through parent propagation.
            Logger root = Logger.getLogger("");
            root.setLevel(Level.INFO);
            // The default console handler gives way to this one, so each line prints once.
            for (Handler h : root.getHandlers()) if (h instanceof ConsoleHandler) root.removeHandler(h);
            ConsoleHandler ch = new ConsoleHandler();
            ch.setLevel(Level.INFO);
            ch.setFormatter(new SimpleFormatter() {
                @Override
                public String format(java.util.logging.LogRecord r) {
                    // The prefix is removed once, only at the start, so a logger named with that
                    // prefix plus api.Client at WARNING prints "[WARNING] api.Client: text";
                    // message parameters and attached exceptions are not formatted.
                    return String.format("[%s] %s: %s%n",
                        r.getLevel(),
                        r.getLoggerName().replaceFirst("com\\.selnorio\\.sfdc\\.", ""),
                        r.getMessage());
                }
            });
            root.addHandler(ch);
        } catch (Exception e) {
            // Logging itself may be half set up here, so the failure goes straight to standard
            // error.
            System.err.println("Failed to configure logging: " + e.getMessage());
        }
    }

    /**
     * Returns early once any FileHandler is already on the root logger, so a second call adds
     * nothing.
     */
    public static void enableFileLogging() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            if (h instanceof FileHandler) return;
        }
        try {
            FileUtil.initAppDirs();
            String logPath = FileUtil.getAppHome()
                .resolve("logs").resolve("sfdc_exporter.log").toString();
            // The log rotates over 3 files of up to 5 * 1024 * 1024 = 5,242,880 bytes each and
            // appends across restarts; because the pattern has no generation marker, FileHandler
            // adds a .0, .1 or .2 suffix.
            FileHandler fh = new FileHandler(logPath, 5 * 1024 * 1024, 3, true);
            // ALL on the handler still passes only what the root logger's INFO level lets through.
            fh.setLevel(Level.ALL);
            fh.setFormatter(new SimpleFormatter());
            root.addHandler(fh);
            LOG.info("File logging enabled — writing to " + logPath);
        } catch (Exception e) {
            LOG.warning("Could not enable file logging: " + e.getMessage());
        }
    }
}
