/*
 * Shows the application's current log file in a read-only text area. The file is reread in full as
 * UTF-8 on construction, on Refresh, and every 2 s by a Swing Timer. A hierarchy listener runs
 * that timer only while the panel is on screen. Clear Logs asks for confirmation, truncates the
 * file in place and reloads.
 */
package com.selnorio.sfdc.ui.tabs;

import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Logs tab, shown when logging is enabled: the current log file that Main.enableFileLogging
 * writes (generation 0 of logs/sfdc_exporter.log), kept current while the tab is shown, and a
 * Clear button that empties it.
 */
public class LogsTab extends JPanel {

    /**
     * Holds the whole file text; reload replaces it only when the content differs.
     */
    private final JTextArea txtLog = new JTextArea();
    /** Re-reads the log every 2 s while the tab is on screen. */
    private final Timer liveTimer = new Timer(2000, e -> reload());

    public LogsTab() {
        setLayout(new BorderLayout(0, 8));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(16, 16, 16, 16));

        JLabel title = new JLabel("Logs");
        title.setFont(new Font("Tahoma", Font.BOLD, 18));
        title.setForeground(Color.decode("#212529"));

        StyledButton btnRefresh = new StyledButton("Refresh", StyledButton.Variant.PRIMARY);
        btnRefresh.addActionListener(e -> reload());
        StyledButton btnClear = new StyledButton("Clear Logs", StyledButton.Variant.DANGER);
        btnClear.addActionListener(e -> {
            int choice = JOptionPane.showConfirmDialog(this, "Clear all log entries?",
                    "Clear Logs", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) clear();
        });

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        right.add(btnRefresh);
        right.add(btnClear);
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        bar.add(title, BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);
        add(bar, BorderLayout.NORTH);

        txtLog.setEditable(false);
        txtLog.setFont(new Font("Monospaced", Font.PLAIN, 13));
        add(new JScrollPane(txtLog), BorderLayout.CENTER);

        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            // Reloads at once on becoming visible, so the text is current without waiting for the
            // first 2 s tick; the timer stops when hidden, so no reads happen off screen.
            if (isShowing()) { reload(); liveTimer.start(); }
            else liveTimer.stop();
        });
        // Initial load, so the area has content even before the tab is first shown.
        reload();
    }

    /** The file the FileHandler writes now. */
    static Path logFile() {
        // Resolved on each call from the app home, so reload and clear always use the same path.
        return FileUtil.getAppHome().resolve("logs").resolve("sfdc_exporter.log.0");
    }

    void reload() {
        String text;
        try {
            // A missing file shows as empty text rather than an error.
            text = Files.exists(logFile())
                    ? new String(Files.readAllBytes(logFile()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // The failure text goes into the area itself, so a read that fails on each timer tick
            // updates the text instead of opening a dialog every 2 s.
            text = "Could not read the log: " + e.getMessage();
        }
        // Skips setText when nothing changed, so a user scrolled up in an unchanged log is not
        // moved on each tick; on a change the caret goes to the end, scrolling to the newest line.
        if (!text.equals(txtLog.getText())) {
            txtLog.setText(text);
            txtLog.setCaretPosition(text.length());
        }
    }

    /** Empties the log file; the FileHandler appends, so it carries on from the start. */
    void clear() {
        try {
            // Without CREATE, opening a missing file fails, so the existence check skips clearing
            // when there is no log file.
            if (Files.exists(logFile())) {
                Files.newOutputStream(logFile(), StandardOpenOption.TRUNCATE_EXISTING).close();
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not clear the log: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after success and after failure, so the area always matches the file.
        reload();
    }
}
