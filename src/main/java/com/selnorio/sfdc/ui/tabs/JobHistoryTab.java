/*
 * Builds the Job History panel: a tabbed pane with a Manual Exports table and a ScheduledJobsTab.
 * Each subtab reloads its rows whenever it becomes visible, through a hierarchy listener. The
 * Manual Exports table pulls rows with source "MANUAL" from the shared JobScheduler into a
 * HistoryTableModel. The Clear History link asks for confirmation, clears those rows through the
 * scheduler and reloads the table.
 */
package com.selnorio.sfdc.ui.tabs;

import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.util.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Job History tab with two subtabs: "Manual Exports" (the history every Run-now export saves
 * with source MANUAL) and "Scheduled Jobs" (the scheduler's jobs and their run history).
 * Each subtab loads its rows whenever it is shown.
 */
public class JobHistoryTab extends JPanel {

    private final JobScheduler jobScheduler;
    /**
     * Backs the Manual Exports table; each refreshManual call replaces its rows with a fresh load
     * from the scheduler.
     */
    private final ScheduledJobsTab.HistoryTableModel manualModel = new ScheduledJobsTab.HistoryTableModel();
    /**
     * Not final because buildManualPanel assigns it; refreshManual dereferences it, so it must be
     * built before any refresh can run.
     */
    private JLabel lnkClear;

    public JobHistoryTab(JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
        setLayout(new BorderLayout());
        setBackground(Color.decode("#f8f9fa"));

        JTabbedPane subTabs = new JTabbedPane(JTabbedPane.TOP);
        subTabs.setFont(new Font("Tahoma", Font.PLAIN, 14));

        // Built before the whenShown registrations, so lnkClear exists by the time refreshManual
        // can first fire.
        JPanel manual = buildManualPanel();
        // One instance only: JobScheduler keeps a single status listener, which this tab registers.
        ScheduledJobsTab scheduled = new ScheduledJobsTab(jobScheduler);
        // Reloads every time the subtab becomes visible, so switching back from Scheduled Jobs
        // shows exports saved in the meantime.
        whenShown(manual, this::refreshManual);
        whenShown(scheduled, scheduled::refresh);

        subTabs.addTab("  Manual Exports  ", manual);
        subTabs.addTab("  Scheduled Jobs  ", scheduled);
        add(subTabs, BorderLayout.CENTER);
    }

    private static void whenShown(Component c, Runnable action) {
        c.addHierarchyListener(e -> {
            // SHOWING_CHANGED fires on both show and hide, and also when an ancestor such as this
            // tab is shown or hidden; the isShowing check keeps only the transitions to visible.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && c.isShowing()) action.run();
        });
    }

    private JPanel buildManualPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setBackground(Color.decode("#f8f9fa"));
        p.setBorder(new EmptyBorder(16, 16, 16, 16));

        JLabel title = new JLabel("Manual Exports");
        title.setFont(new Font("Tahoma", Font.BOLD, 18));
        title.setForeground(Color.decode("#212529"));

        lnkClear = new JLabel("<html><u>Clear History</u></html>");
        lnkClear.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lnkClear.setForeground(Color.decode("#d93025"));
        lnkClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lnkClear.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { clearManual(); }
        });

        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        bar.add(title, BorderLayout.WEST);
        bar.add(lnkClear, BorderLayout.EAST);
        p.add(bar, BorderLayout.NORTH);

        JTable table = new JTable(manualModel);
        table.setFont(new Font("Tahoma", Font.PLAIN, 13));
        table.setRowHeight(26);
        table.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        p.add(scroll, BorderLayout.CENTER);
        return p;
    }

    /** Reloads the MANUAL history; the Clear History link shows only when deletion is allowed. */
    void refreshManual() {
        boolean allowDeletion = false;
        // If the config lookup throws, allowDeletion stays false and the link is hidden.
        try { allowDeletion = ConfigManager.getInstance().isAllowHistoryDeletion(); } catch (Exception ignored) {}
        // Set on every refresh, so a changed deletion setting takes effect the next time the
        // subtab is shown.
        lnkClear.setVisible(allowDeletion);
        manualModel.setHistory(jobScheduler.loadHistoryBySource("MANUAL"));
    }

    private void clearManual() {
        int choice = JOptionPane.showConfirmDialog(this,
                "Clear all Manual Exports history? This cannot be undone.",
                "Clear History", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer but Yes cancels, including closing the dialog.
        if (choice != JOptionPane.YES_OPTION) return;
        jobScheduler.clearHistoryBySource("MANUAL");
        // Reloads so the table shows the cleared result and the link visibility is recomputed.
        refreshManual();
    }
}
