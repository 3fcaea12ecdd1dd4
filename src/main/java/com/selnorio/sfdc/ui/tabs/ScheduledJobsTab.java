/*
 * Lists the download jobs held by a JobScheduler as expandable rows, each with header cells lined
 * up under a fixed-width column header. Each refresh path fetches the job list, applies the search
 * box's filter, and hands the result to rebuildAccordion. rebuildAccordion discards all rows,
 * builds one JobAccordionRow per job, and re-expands the rows whose job ids were expanded before.
 * Expanding a row loads that job's run history on a background worker into a table in the row's
 * detail panel. The scheduler's status-change callback passes each job's running flag to its row,
 * and the end of a run reloads the history of an expanded row. The constructor adds no rows: the
 * list stays empty until refresh, populateJobs, the Refresh button or a search edit rebuilds it.
 */
package com.selnorio.sfdc.ui.tabs;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.util.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Scheduled Jobs tab.
 *
 * <p>Each job is a collapsible accordion row.  Clicking anywhere on the
 * header expands a detail panel that shows the run history for that job,
 * loaded asynchronously.
 *
 * <h3>Column layout (shared by header label row and JobAccordionRow)</h3>
 * <pre>
 *  Toggle(28) | Name(185) | Type(155) | File Type(115) | Schedule(88) | Scheduled At(140)
 *  | Last Run(140) | Status(72) | Running(96) | [btn panel]
 * </pre>
 */
public class ScheduledJobsTab extends JPanel {

    /**
     * Every action in the tab goes through this scheduler, including listing jobs, running,
     * pausing, resuming and deleting them, loading and clearing history, and reporting running
     * state.
     */
    private final JobScheduler  jobScheduler;
    /**
     * Vertical BoxLayout container holding one JobAccordionRow per shown job plus trailing glue,
     * or the empty-list label. buildAccordionScroll assigns it in the constructor, so any rebuild
     * depends on the constructor having finished.
     */
    private JPanel              accordionPanel;
    /**
     * Always holds the same rows as accordionPanel's JobAccordionRow children, in the same order.
     * It is cleared and refilled on each rebuild. onStatusChange walks it, and rebuildAccordion
     * reads it to remember which job ids were expanded.
     */
    private final List<JobAccordionRow> rows = new ArrayList<>();

    /** Live search filter — filters rows by job name, job type, and schedule. */
    private JTextField fldSearch;

    // ── Column widths (must match between colHdrLabel and JobAccordionRow) ──
    private static final int HEADER_H     = 48;
    /**
     * Each width is set as the minimum, preferred and maximum size of its header label and row
     * label, so BoxLayout cannot stretch or shrink one column more than another. The nine fixed
     * columns sum to 1019 pixels before the glue and button panel. The toggle width also sets the
     * detail panel's left indent.
     */
    private static final int W_TOGGLE     = 28;
    private static final int W_NAME       = 185;
    private static final int W_TYPE       = 155;
    private static final int W_FILETYPE   = 115;
    private static final int W_SCHEDULE   = 88;
    private static final int W_SCHED_AT   = 140;
    private static final int W_LAST_RUN   = 140;
    private static final int W_STATUS     = 72;
    private static final int W_RUNNING    = 96;

    // ── Colours ──────────────────────────────────────────────────────────────
    private static final Color COL_HOVER     = Color.decode("#eef2ff");
    /**
     * The base background for row headers and their labels. setHeaderHover switches between this
     * colour and COL_HOVER.
     */
    private static final Color COL_WHITE     = Color.WHITE;
    /**
     * Background of an expanded row's detail panel, behind the Run History title and table.
     */
    private static final Color COL_DETAIL    = Color.decode("#f8f9fa");

    /**
     * An Instant carries no calendar fields, so the zone is what lets a year/month/hour pattern
     * format it. Times are shown to the minute in the machine's default zone.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * NORTH holds the toolbar and column header stacked top to bottom, CENTER holds the scrolling
     * row list. The status listener is registered last. It only updates existing rows, so it has
     * nothing to do until a rebuild fills rows.
     */
    public ScheduledJobsTab(JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
        setLayout(new BorderLayout(0, 0));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(16, 16, 16, 16));

        // Both children set LEFT_ALIGNMENT and a bounded maximum height, so this Y_AXIS box keeps
        // them flush left and does not hand them extra height.
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setOpaque(false);
        top.add(buildToolbar());
        top.add(Box.createVerticalStrut(8));
        top.add(buildColHeader());
        add(top, BorderLayout.NORTH);

        add(buildAccordionScroll(), BorderLayout.CENTER);

        jobScheduler.setStatusChangeListener(this::onStatusChange);
    }

    // ─── Toolbar ─────────────────────────────────────────────────────────────

    private JPanel buildToolbar() {
        // Title sits on the west side, search field and Refresh button on the east side. The
        // 44-pixel maximum height stops the parent BoxLayout from growing the toolbar vertically.
        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setOpaque(false);
        bar.setAlignmentX(LEFT_ALIGNMENT);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

        JLabel title = new JLabel("Scheduled Jobs");
        title.setFont(new Font("Tahoma", Font.BOLD, 18));
        title.setForeground(Color.decode("#212529"));

        // ── Search field ─────────────────────────────────────────────────────
        fldSearch = new JTextField();
        // The maximum and preferred sizes both pin the field to 260×36, so the right-hand
        // FlowLayout neither widens nor narrows it.
        fldSearch.setFont(new Font("Tahoma", Font.PLAIN, 13));
        fldSearch.setMaximumSize(new Dimension(260, 36));
        fldSearch.setPreferredSize(new Dimension(260, 36));
        fldSearch.setBorder(BorderFactory.createCompoundBorder(
            new LineBorder(Color.decode("#dee2e6"), 1),
            new EmptyBorder(4, 8, 4, 8)));
        // A client property that look-and-feels supporting it draw as a hint inside the empty
        // field. Others leave the field blank.
        fldSearch.putClientProperty("JTextField.placeholderText", "Search jobs…");
        // All three document events rebuild the list, so every typed or deleted character
        // refetches the jobs and recreates every row on the event thread.
        fldSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { applySearchFilter(); }
            @Override public void removeUpdate(DocumentEvent e)  { applySearchFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { applySearchFilter(); }
        });

        // Unlike the search path, this button fetches jobs on a background worker and rebuilds
        // only when the fetch completes.
        StyledButton btnRefresh = new StyledButton("Refresh", StyledButton.Variant.PRIMARY);
        btnRefresh.addActionListener(e -> refreshAsync());

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        right.add(fldSearch);
        right.add(btnRefresh);

        bar.add(title, BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /**
     * Filters the accordion rows by the current search term.
     * Matches against job name, formatted job type, and formatted schedule type.
     * An empty or blank term restores the full list.
     */
    private void applySearchFilter() {
        // The query is trimmed and lower-cased, and the match is a case-insensitive substring
        // test. For example, "bulk" matches a BULK_DOWNLOAD job through "Bulk Download", and
        // "daily" matches through "Daily". Type and schedule are matched on the fmtJobType and
        // fmtSchedule labels, not on the header text from fmtType or the cron label. A null field
        // counts as an empty query.
        String query = fldSearch != null ? fldSearch.getText().trim().toLowerCase() : "";
        // With an empty query every job is shown; otherwise the stream collects a new filtered
        // list.
        List<DownloadJob> jobs = jobScheduler.getAllJobs();
        if (!query.isEmpty()) {
            jobs = jobs.stream().filter(j ->
                (j.getName() != null && j.getName().toLowerCase().contains(query)) ||
                fmtJobType(j.getJobType()).toLowerCase().contains(query) ||
                fmtSchedule(j.getScheduleType()).toLowerCase().contains(query)
            ).collect(java.util.stream.Collectors.toList());
        }
        rebuildAccordion(jobs);
    }

    // ─── Column header ────────────────────────────────────────────────────────

    private JPanel buildColHeader() {
        // The rigid area stands in for the toggle column so the labels start where row labels
        // start. The bar is HEADER_H - 14 = 34 pixels tall.
        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBackground(Color.decode("#f8f9fa"));
        bar.setBorder(new MatteBorder(1, 1, 2, 1, Color.decode("#dee2e6")));
        bar.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum size caps the height at 34 so the outer Y_AXIS box cannot stretch the bar,
        // while the width may grow.
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, HEADER_H - 14));
        bar.setPreferredSize(new Dimension(0, HEADER_H - 14));

        bar.add(Box.createRigidArea(new Dimension(W_TOGGLE, 0)));
        bar.add(colHdrLabel("Job Name",     W_NAME));
        bar.add(colHdrLabel("Type",         W_TYPE));
        bar.add(colHdrLabel("File Type",    W_FILETYPE));
        bar.add(colHdrLabel("Schedule",     W_SCHEDULE));
        bar.add(colHdrLabel("Scheduled At", W_SCHED_AT));
        bar.add(colHdrLabel("Last Run",     W_LAST_RUN));
        bar.add(colHdrLabel("Status",       W_STATUS));
        bar.add(colHdrLabel("Running",      W_RUNNING));
        // Trailing glue takes the leftover width that the rows give to their button panel.
        bar.add(Box.createHorizontalGlue());
        return bar;
    }

    /**
     * The minimum, preferred and maximum sizes are all equal, so an X_AXIS BoxLayout gives the
     * label exactly w pixels. Its 6/4 side padding matches rowLbl, so header text starts at the
     * same x as row text.
     */
    private JLabel colHdrLabel(String text, int w) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Tahoma", Font.BOLD, 15));
        l.setForeground(Color.decode("#6c757d"));
        l.setPreferredSize(new Dimension(w, HEADER_H - 14));
        l.setMinimumSize(new Dimension(w, HEADER_H - 14));
        l.setMaximumSize(new Dimension(w, HEADER_H - 14));
        l.setBorder(new EmptyBorder(0, 6, 0, 4));
        return l;
    }

    // ─── Accordion scroll area ────────────────────────────────────────────────

    private JScrollPane buildAccordionScroll() {
        // A Y_AXIS layout stacks rows at their preferred height up to each row's maximum size.
        // That maximum is what JobAccordionRow changes on expand and collapse.
        accordionPanel = new JPanel();
        accordionPanel.setLayout(new BoxLayout(accordionPanel, BoxLayout.Y_AXIS));
        accordionPanel.setBackground(COL_WHITE);

        JScrollPane scroll = new JScrollPane(accordionPanel);
        scroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        scroll.getViewport().setBackground(COL_WHITE);
        // Scrolls 16 pixels per wheel notch or arrow click instead of the default single pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    // ─── Refresh ─────────────────────────────────────────────────────────────

    private void refreshAsync() {
        // getAllJobs runs off the event thread, while done() runs on it, so populateJobs may touch
        // components. Any exception from get() drops the result and leaves the current rows as
        // they were.
        new SwingWorker<List<DownloadJob>, Void>() {
            @Override protected List<DownloadJob> doInBackground() {
                return jobScheduler.getAllJobs();
            }
            @Override protected void done() {
                try { populateJobs(get()); }
                catch (Exception e) { }
            }
        }.execute();
    }

    /**
     * A synchronous rebuild that applies the same filter as applySearchFilter. The pause and
     * delete handlers call it so the changed job shows at once, with its row rebuilt from the new
     * job snapshot.
     */
    void refresh() {
        List<DownloadJob> jobs = jobScheduler.getAllJobs();
        String query = fldSearch != null ? fldSearch.getText().trim().toLowerCase() : "";
        if (!query.isEmpty()) {
            jobs = jobs.stream().filter(j ->
                (j.getName() != null && j.getName().toLowerCase().contains(query)) ||
                fmtJobType(j.getJobType()).toLowerCase().contains(query) ||
                fmtSchedule(j.getScheduleType()).toLowerCase().contains(query)
            ).collect(java.util.stream.Collectors.toList());
        }
        rebuildAccordion(jobs);
    }

    /**
     * Rebuilds from a list the caller has already fetched. With no active query, the caller's own
     * list reaches rebuildAccordion, which sorts it in place.
     */
    void populateJobs(List<DownloadJob> jobs) {
        // Apply any active search filter.
        String query = fldSearch != null ? fldSearch.getText().trim().toLowerCase() : "";
        if (!query.isEmpty()) {
            jobs = jobs.stream().filter(j ->
                (j.getName() != null && j.getName().toLowerCase().contains(query)) ||
                fmtJobType(j.getJobType()).toLowerCase().contains(query) ||
                fmtSchedule(j.getScheduleType()).toLowerCase().contains(query)
            ).collect(java.util.stream.Collectors.toList());
        }
        rebuildAccordion(jobs);
    }

    /**
     * Replaces every row with new ones built from jobs. Expansion is carried over by job id, but
     * loaded history is not, so a re-expanded row fetches its history again.
     */
    private void rebuildAccordion(List<DownloadJob> jobs) {
        // Capture which rows are currently expanded (by job ID) before rebuilding,
        // so the expansion state survives the rebuild.
        Set<String> expandedIds = new java.util.HashSet<>();
        // This has to run before rows.clear(), since only the old rows know what was expanded. Ids
        // of jobs missing from the new list are simply never matched.
        for (JobAccordionRow r : rows) {
            if (r.expanded) expandedIds.add(r.job.getId());
        }

        accordionPanel.removeAll();
        rows.clear();

        // Newest createdAt comes first, and jobs with no createdAt sort last. Jobs created at
        // 10:00, at 09:00 and with null come out in that order; two nulls compare equal.
        jobs.sort((a, b) -> {
            Instant ca = a.getCreatedAt(), cb = b.getCreatedAt();
            if (ca == null) return cb == null ? 0 : 1;
            if (cb == null) return -1;
            return cb.compareTo(ca);
        });

        // The same message appears when jobs exist but the search filter matched none of them.
        if (jobs.isEmpty()) {
            JLabel empty = new JLabel(
                    "No scheduled jobs yet.  Create a job from any export tab.",
                    SwingConstants.CENTER);
            empty.setForeground(Color.decode("#6c757d"));
            empty.setFont(new Font("Tahoma", Font.PLAIN, 15));
            empty.setAlignmentX(Component.CENTER_ALIGNMENT);
            empty.setBorder(new EmptyBorder(32, 0, 0, 0));
            accordionPanel.add(empty);
        } else {
            for (DownloadJob job : jobs) {
                JobAccordionRow row = new JobAccordionRow(job);
                // A new row starts with running false, so this call can never count as a finished
                // run, and it sets the buttons before the row is shown.
                row.updateRunningState(jobScheduler.isJobRunning(job.getId()));
                // Re-expand rows that were expanded before the refresh
                if (expandedIds.contains(job.getId())) {
                    // expandNow starts a history load for the new row, because historyLoaded
                    // starts false.
                    row.expandNow();
                }
                rows.add(row);
                accordionPanel.add(row);
            }
        }

        // Glue absorbs spare height so rows stay packed at the top when they do not fill the
        // viewport.
        accordionPanel.add(Box.createVerticalGlue());
        // After removeAll and the new adds, revalidate lays the box out again and repaint clears
        // what the old rows drew.
        accordionPanel.revalidate();
        accordionPanel.repaint();
    }

    /**
     * Queries the scheduler again for every shown row rather than reading any payload from the
     * callback. updateRunningState works out which rows just finished.
     */
    private void onStatusChange() {
        for (JobAccordionRow row : rows) {
            row.updateRunningState(jobScheduler.isJobRunning(row.job.getId()));
        }
    }

    // ─── Single accordion row ─────────────────────────────────────────────────

    /**
     * One row in the Scheduled Jobs list.
     *
     * <p><b>Layout — key design choices:</b>
     * <ul>
     *   <li>BoxLayout.Y_AXIS on the row: header panel + detail panel stacked.</li>
     *   <li>Dynamic height via {@code setMaximumSize(Integer.MAX_VALUE, MAX)} on expand.</li>
     * </ul>
     */
    private class JobAccordionRow extends JPanel {

        /**
         * A snapshot taken when the row was built. Labels, the Pause/Resume caption and the paused
         * check in the pause handler all read it, and they only change through a rebuild.
         */
        DownloadJob  job;
        boolean      expanded      = false;
        /**
         * Set to true when a load starts, not when it ends, so quick repeat expands start no
         * second worker. A failed load, Clear History and a finished run set it back to false.
         */
        boolean      historyLoaded = false;
        /**
         * The last state passed to updateRunningState, kept so the change from running to idle can
         * be detected.
         */
        boolean      running       = false;

        final JPanel headerPanel;
        final JPanel detailPanel;

        JLabel lblToggle, lblName, lblType, lblFileType, lblSchedule,
               lblSchedAt, lblLastRun, lblStatus, lblRunning;

        JButton btnRun, btnPause, btnDelete;
        /**
         * Created in buildDetail before buildHistoryScroll, because the JTable is built on it.
         */
        HistoryTableModel historyModel;

        /**
         * The collapsed maximum height is HEADER_H + 1 = 49: 48 for the header plus the 1-pixel
         * bottom border. Without this cap the accordion's Y_AXIS layout would stretch rows to fill
         * the viewport. The detail panel starts hidden.
         */
        JobAccordionRow(DownloadJob job) {
            this.job = job;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(true);
            setBackground(COL_WHITE);
            setAlignmentX(LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, HEADER_H + 1));
            setBorder(new MatteBorder(0, 0, 1, 0, Color.decode("#dee2e6")));

            // buildHeader assigns the labels and buttons that updateRunningState later changes.
            // buildDetail creates historyModel.
            headerPanel = buildHeader();
            detailPanel = buildDetail();
            detailPanel.setVisible(false);

            add(headerPanel);
            add(detailPanel);
        }

        // ── Header ──────────────────────────────────────────────────────────────

        private JPanel buildHeader() {
            // The minimum, preferred and maximum heights are all HEADER_H, so the header is
            // exactly 48 pixels whether or not the detail panel below it is shown.
            JPanel h = new JPanel();
            h.setLayout(new BoxLayout(h, BoxLayout.X_AXIS));
            h.setBackground(COL_WHITE);
            h.setOpaque(true);
            h.setMinimumSize(new Dimension(0, HEADER_H));
            h.setPreferredSize(new Dimension(0, HEADER_H));
            h.setMaximumSize(new Dimension(Integer.MAX_VALUE, HEADER_H));
            h.setAlignmentX(LEFT_ALIGNMENT);

            // Toggle
            lblToggle = new JLabel("►");
            // The arrow text switches between ► and ▼ in collapseNow and expandNow. The label is
            // opaque so setHeaderHover can colour it.
            lblToggle.setFont(new Font("Tahoma", Font.PLAIN, 10));
            lblToggle.setForeground(Color.decode("#6c757d"));
            lblToggle.setHorizontalAlignment(SwingConstants.CENTER);
            lblToggle.setMinimumSize(new Dimension(W_TOGGLE, HEADER_H));
            lblToggle.setPreferredSize(new Dimension(W_TOGGLE, HEADER_H));
            lblToggle.setMaximumSize(new Dimension(W_TOGGLE, HEADER_H));
            lblToggle.setOpaque(true);
            lblToggle.setBackground(COL_WHITE);

            lblName     = rowLbl(job.getName() != null ? job.getName() : "—", W_NAME,     Font.BOLD);
            lblType     = rowLbl(fmtType(job), W_TYPE, Font.PLAIN);
            lblFileType = rowLbl(fmtFileType(job.getFileType()), W_FILETYPE, Font.PLAIN);
            // A cron job is saved with type ONE_TIME, so its mode decides the label.
            lblSchedule = rowLbl(job.getScheduleMode() == DownloadJob.ScheduleMode.CRON
                    ? "Cron (" + job.getCronExpression() + ")" : fmtSchedule(job.getScheduleType()), W_SCHEDULE, Font.PLAIN);
            // A missing time from fmtInstant shows as a dash.
            lblSchedAt  = rowLbl(fmtInstant(job.getScheduledAt()), W_SCHED_AT, Font.PLAIN);
            lblLastRun  = rowLbl(fmtInstant(job.getLastRunAt()),   W_LAST_RUN, Font.PLAIN);
            // The label and its colour reflect the snapshot's paused flag and are only updated
            // when the pause handler's refresh rebuilds the row.
            lblStatus   = rowLbl(job.isPaused() ? "Paused" : "Active", W_STATUS, Font.PLAIN);
            lblStatus.setForeground(job.isPaused()
                    ? Color.decode("#f9ab00") : Color.decode("#1e8e3e"));
            // The label is sized like the other cells so the Running column keeps its width while
            // idle.
            lblRunning  = rowLbl("", W_RUNNING, Font.BOLD); // empty when idle; filled by updateRunningState()

            // Action buttons
            btnRun    = chip("Run Now", "#1a73e8",     Color.WHITE);
            // The caption is chosen once from the snapshot. After the pause handler's refresh, a
            // new row carries the updated caption.
            btnPause  = chip(job.isPaused() ? "Resume" : "Pause", "#6c757d", Color.WHITE);
            btnDelete = chip("Delete",  "#d93025",     Color.WHITE);

            // Runs the job and shows the notice straight away. The buttons become disabled only
            // when the scheduler's status callback reports the job as running.
            btnRun.addActionListener(e -> {
                jobScheduler.runJobNow(job.getId());
                JOptionPane.showMessageDialog(ScheduledJobsTab.this,
                                "<html>Job <b>" + job.getName() + "</b> started in the background.</html>",
                                "Job Started", JOptionPane.INFORMATION_MESSAGE);
            });
            // Whether to resume or pause depends on the snapshot's paused flag. refresh then
            // replaces this row, so nothing on it is updated directly. Scheduler errors appear in
            // a dialog.
            btnPause.addActionListener(e -> {
                try {
                    if (job.isPaused()) jobScheduler.resumeJob(job.getId());
                    else                jobScheduler.pauseJob(job.getId());
                    refresh();
                } catch (Exception ex) { showError(ex.getMessage()); }
            });
            // Deletes only after a Yes answer. refresh then rebuilds the list without the job, and
            // errors appear in a dialog.
            btnDelete.addActionListener(e -> {
                int ok = JOptionPane.showConfirmDialog(ScheduledJobsTab.this,
                        "Delete job \"" + job.getName() + "\"?\nThis cannot be undone.",
                        "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ok == JOptionPane.YES_OPTION) {
                    try { jobScheduler.deleteJob(job.getId()); refresh(); }
                    catch (Exception ex) { showError(ex.getMessage()); }
                }
            });

            // With a vertical gap of 8, the 30-pixel chips plus the gaps above and below take 46
            // of the header's 48 pixels.
            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 8));
            btnPanel.setOpaque(false);
            btnPanel.add(btnRun); btnPanel.add(btnPause); btnPanel.add(btnDelete);
            // Stop click events on the button panel from bubbling up to
            // the header's expand listener — otherwise clicking around the buttons
            // would toggle the accordion row as a side-effect.
            btnPanel.addMouseListener(new MouseAdapter() {});

            // The order of these adds must match the order of the labels in buildColHeader, or the
            // cells will not line up under their headings.
            h.add(lblToggle);
            h.add(lblName);     h.add(lblType);
            h.add(lblFileType); h.add(lblSchedule);
            h.add(lblSchedAt);  h.add(lblLastRun);
            h.add(lblStatus);
            h.add(lblRunning);
            // Glue takes the extra width so the button panel sits at the right edge.
            h.add(Box.createHorizontalGlue());
            h.add(btnPanel);

            // Expand click
            MouseAdapter expandClick = new MouseAdapter() {
                // Swing delivers a mouse event to the deepest component that has a mouse listener.
                // That is why each label below gets this same adapter: clicks on the labels would
                // otherwise never reach h.
                @Override public void mouseClicked(MouseEvent e) { toggleExpanded(); }
                @Override public void mouseEntered(MouseEvent e) { setHeaderHover(true); }
                @Override public void mouseExited(MouseEvent e) {
                    // Moving from the header panel onto one of its labels fires mouseExited on the
                    // panel at a point still inside it. The hover colour is cleared only when the
                    // converted point lies outside h.
                    Point p = SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), h);
                    if (!h.contains(p)) setHeaderHover(false);
                }
            };
            // Each label sets its own hand cursor in the loop below, because the cursor shown is
            // taken from the component under the pointer.
            h.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            h.addMouseListener(expandClick);
            // A label left out of this array would not toggle the row or update hover when the
            // pointer is over it.
            for (JLabel lbl : new JLabel[]{lblToggle, lblName, lblType, lblFileType,
                                            lblSchedule, lblSchedAt, lblLastRun, lblStatus, lblRunning}) {
                lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                lbl.addMouseListener(expandClick);
            }
            return h;
        }

        /**
         * The row labels are opaque and paint their own white background, so each one has to be
         * recoloured along with the panel. Only JLabel children change; the button panel is left
         * alone.
         */
        private void setHeaderHover(boolean on) {
            Color bg = on ? COL_HOVER : COL_WHITE;
            headerPanel.setBackground(bg);
            for (Component c : headerPanel.getComponents()) {
                if (c instanceof JLabel) { c.setBackground(bg); ((JLabel) c).setOpaque(true); }
            }
            headerPanel.repaint();
        }

        // ── Detail panel ────────────────────────────────────────────────────────

        private JPanel buildDetail() {
            // The NORTH slot holds the title bar. CENTER first holds the loading label, then
            // loadHistory swaps in the table or a no-history label.
            JPanel d = new JPanel(new BorderLayout(0, 6));
            d.setBackground(COL_DETAIL);
            d.setAlignmentX(LEFT_ALIGNMENT);
            d.setOpaque(true);
            // The left inset of W_TOGGLE + 10 = 38 pixels indents the history past the toggle
            // column.
            d.setBorder(new EmptyBorder(10, W_TOGGLE + 10, 14, 16));

            // ── Title bar: "Run History" label + "Clear History" text link ─────
            JLabel title = new JLabel("Run History");
            title.setFont(new Font("Tahoma", Font.BOLD, 13));
            title.setForeground(Color.decode("#6c757d"));

            JLabel lnkClear = new JLabel("<html><u>Clear History</u></html>");
            lnkClear.setFont(new Font("Tahoma", Font.PLAIN, 13));
            lnkClear.setForeground(Color.decode("#d93025"));
            lnkClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkClear.setBorder(new EmptyBorder(1, 10, 0, 0));
            // Only visible when history deletion is enabled in the configuration
            boolean allowDeletion = false;
            // The setting is read once, when the row is built. Any exception keeps the link
            // hidden.
            try { allowDeletion = ConfigManager.getInstance().isAllowHistoryDeletion(); } catch (Exception ignored) {}
            lnkClear.setVisible(allowDeletion);
            // After the user confirms, this clears history through the scheduler, empties the
            // table at once so old runs do not stay visible while waiting, and starts a fresh
            // load. loadHistory sets historyLoaded to true again itself.
            lnkClear.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    int choice = JOptionPane.showConfirmDialog(
                        SwingUtilities.getWindowAncestor(d),
                        "Clear all run history for \"" + job.getName() + "\"? This cannot be undone.",
                        "Clear History",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                    if (choice != JOptionPane.YES_OPTION) return;
                    jobScheduler.clearHistory(job.getId());
                    historyLoaded = false;   // force reload
                    historyModel.setHistory(java.util.Collections.emptyList());
                    loadHistory();           // re-fetch
                }
            });

            // A left-aligned FlowLayout with no gaps places the link right after the title. The
            // link's 10-pixel left border provides the spacing.
            JPanel titleBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            titleBar.setOpaque(false);
            titleBar.add(title);
            titleBar.add(lnkClear);
            d.add(titleBar, BorderLayout.NORTH);

            // Shown only until the first successful load, which removes it and clears its client
            // property.
            JLabel loadingLbl = new JLabel("Loading…");
            loadingLbl.setFont(new Font("Tahoma", Font.ITALIC, 13));
            loadingLbl.setForeground(Color.decode("#6c757d"));
            d.add(loadingLbl, BorderLayout.CENTER);

            // This must come before buildHistoryScroll, because that method builds the JTable on
            // historyModel and sizes columns from its column count.
            historyModel = new HistoryTableModel();
            JScrollPane scroll = buildHistoryScroll();
            // The client properties pass the loading label and the history scroll pane to
            // loadHistory's done(). The scroll pane is not added here; done() adds it only when
            // there is history to show.
            d.putClientProperty("loadingLbl", loadingLbl);
            d.putClientProperty("scroll", scroll);
            return d;
        }

        // Column index of "Output Dir" — single source of truth used by both
        // the renderer registration and the click/mouse listeners.
        // Columns: 0=Job Name, 1=Started, 2=Finished, 3=Status, 4=Files, 5=Success, 6=Errors, 7=Output Dir
        private static final int OUTPUT_DIR_COL = 7;

        /**
         * Column indexes 3 and OUTPUT_DIR_COL must line up with the cases in
         * HistoryTableModel.getValueAt.
         */
        private JScrollPane buildHistoryScroll() {
            JTable t = new JTable(historyModel);
            t.setFont(new Font("Tahoma", Font.PLAIN, 13));
            t.setRowHeight(26);
            t.setGridColor(Color.decode("#dee2e6"));
            t.setShowHorizontalLines(true); t.setShowVerticalLines(false);
            t.setBackground(COL_WHITE);
            // A white selection background makes selected rows look the same as unselected ones.
            t.setSelectionBackground(COL_WHITE);   // no blue row highlight
            // No horizontal spacing but 1 pixel of vertical spacing, so the horizontal grid lines
            // stay visible between rows.
            t.setIntercellSpacing(new Dimension(0, 1));

            JTableHeader h = t.getTableHeader();
            h.setFont(new Font("Tahoma", Font.BOLD, 13));
            h.setBackground(Color.decode("#f8f9fa"));
            // Blocking column reordering keeps view column indexes equal to model indexes. The
            // mouse handlers compare columnAtPoint's view index with OUTPUT_DIR_COL.
            h.setReorderingAllowed(false);
            h.setPreferredSize(new Dimension(0, 28));

            // Default: left-align all cells
            DefaultTableCellRenderer left = new DefaultTableCellRenderer();
            left.setHorizontalAlignment(SwingConstants.LEFT);
            // Every column gets the left-aligned renderer first, then columns 3 and OUTPUT_DIR_COL
            // are given their own renderers.
            for (int i = 0; i < historyModel.getColumnCount(); i++)
                t.getColumnModel().getColumn(i).setCellRenderer(left);

            // Coloured status column
            t.getColumnModel().getColumn(3).setCellRenderer(new HistoryStatusRenderer());

            // Output Dir column — blue underline link, left-aligned
            t.getColumnModel().getColumn(OUTPUT_DIR_COL).setCellRenderer(new OutputDirRenderer());

            // The eight widths follow COLS in order. A preferred width can still be changed by the
            // table's auto-resize mode.
            int[] widths = {190, 130, 130, 80, 60, 65, 60, 220};
            for (int i = 0; i < widths.length; i++)
                t.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);

            // Click on Output Dir → open the folder (created first if missing).
            t.addMouseListener(new MouseAdapter() {
                // No row sorter is set, so rowAtPoint's view row is also the model row.
                // getOutputDir returns an empty string outside the row range and can pass on a
                // null. Desktop.open rejects a file that does not exist, which is why mkdirs
                // creates the folder first; any failure is shown in a dialog.
                @Override public void mouseClicked(MouseEvent e) {
                    int col = t.columnAtPoint(e.getPoint());
                    int row = t.rowAtPoint(e.getPoint());
                    if (col == OUTPUT_DIR_COL && row >= 0) {
                        String dir = historyModel.getOutputDir(row);
                        if (dir != null && !dir.isBlank()) {
                            try {
                                java.io.File f = new java.io.File(dir);
                                if (!f.exists()) f.mkdirs();
                                Desktop.getDesktop().open(f);
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(t,
                                    "Could not open folder:\n" + ex.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
                @Override public void mouseMoved(MouseEvent e) {}
            });

            // Cursor: hand over the Output Dir cell, default elsewhere
            t.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
                // The cursor becomes a hand only over an Output Dir cell whose path is non-blank.
                // A row with a null or blank directory keeps the default cursor.
                @Override public void mouseMoved(MouseEvent e) {
                    int col = t.columnAtPoint(e.getPoint());
                    int row = t.rowAtPoint(e.getPoint());
                    String dir = (col == OUTPUT_DIR_COL && row >= 0)
                            ? historyModel.getOutputDir(row) : "";
                    t.setCursor(dir != null && !dir.isBlank()
                            ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                            : Cursor.getDefaultCursor());
                }
            });

            // A preferred height of 150 minus the 28-pixel table header leaves about four 26-pixel
            // rows visible before the pane scrolls.
            JScrollPane sc = new JScrollPane(t);
            sc.setPreferredSize(new Dimension(0, 150));
            sc.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
            sc.getViewport().setBackground(COL_WHITE);
            return sc;
        }

        // ── Expand / collapse ────────────────────────────────────────────────────

        void toggleExpanded() {
            // Clicks on the header and its labels come here; the rebuild path calls expandNow
            // directly instead.
            if (expanded) collapseNow();
            else          expandNow();
        }

        /**
         * Lifting the maximum height lets the accordion's BoxLayout give the row the full
         * preferred height of header plus detail. The accordion panel is revalidated because the
         * row's new height moves the rows below it.
         */
        void expandNow() {
            expanded = true;
            lblToggle.setText("▼");
            detailPanel.setVisible(true);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            // History is fetched on the first expand only. Later expands show the cached table
            // unless something has reset historyLoaded.
            if (!historyLoaded) loadHistory();
            accordionPanel.revalidate();
            accordionPanel.repaint();
        }

        /**
         * The 49-pixel cap comes back and the detail panel is hidden, but the loaded history stays
         * in the model for the next expand.
         */
        void collapseNow() {
            expanded = false;
            lblToggle.setText("►");
            detailPanel.setVisible(false);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, HEADER_H + 1));
            accordionPanel.revalidate();
            accordionPanel.repaint();
        }

        /**
         * historyLoaded is set before the worker starts so a second expand during loading does not
         * start another fetch. The fetch runs off the event thread, and done() swaps the CENTER
         * component on it.
         */
        void loadHistory() {
            historyLoaded = true;
            new SwingWorker<List<JobHistory>, Void>() {
                @Override protected List<JobHistory> doInBackground() {
                    return jobScheduler.loadHistory(job.getId());
                }
                @Override protected void done() {
                    try {
                        List<JobHistory> history = get();
                        historyModel.setHistory(history);

                        // Replace "Loading…" with table or empty label
                        JLabel loadLbl  = (JLabel)   detailPanel.getClientProperty("loadingLbl");
                        // The same scroll pane instance is reused on each reload, and historyModel
                        // has already been updated with the new rows.
                        JScrollPane scroll = (JScrollPane) detailPanel.getClientProperty("scroll");
                        // The loading label is removed on the first load only, since the client
                        // property is cleared just after.
                        if (loadLbl != null) detailPanel.remove(loadLbl);
                        // A reload replaces what the last load showed, the table or the empty label.
                        Component shown = ((BorderLayout) detailPanel.getLayout())
                                .getLayoutComponent(BorderLayout.CENTER);
                        // On a reload this removes the table or no-history label that the previous
                        // load put in CENTER, so only one component ever sits there.
                        if (shown != null) detailPanel.remove(shown);
                        detailPanel.putClientProperty("loadingLbl", null);

                        // A new empty label is made on each load with no history. The earlier one
                        // was removed above.
                        if (history.isEmpty()) {
                            JLabel empty = new JLabel("No run history yet.");
                            empty.setFont(new Font("Tahoma", Font.ITALIC, 13));
                            empty.setForeground(Color.decode("#6c757d"));
                            detailPanel.add(empty, BorderLayout.CENTER);
                        } else if (scroll != null) {
                            detailPanel.add(scroll, BorderLayout.CENTER);
                        }
                        // The accordion panel is revalidated as well, since the row's height
                        // changes when a table replaces a label or the other way round.
                        detailPanel.revalidate(); detailPanel.repaint();
                        accordionPanel.revalidate(); accordionPanel.repaint();
                    } catch (Exception ignored) {
                        // A failed load leaves whatever CENTER showed, the loading label on a
                        // first attempt. The next expand or finished run tries again.
                        historyLoaded = false;   // the next expand tries again
                    }
                }
            }.execute();
        }

        // ── Run-state sync ───────────────────────────────────────────────────────

        void updateRunningState(boolean nowRunning) {
            // Detect the running→finished transition so we can reload history
            boolean justFinished = this.running && !nowRunning;
            // For example, when the row was running and nowRunning is false, justFinished is true,
            // so an expanded row reloads its history below. A collapsed row only has its labels
            // and buttons updated.
            this.running = nowRunning;
            lblRunning.setText(nowRunning ? "● Running" : "");
            lblRunning.setForeground(nowRunning
                    ? Color.decode("#f9ab00") : Color.decode("#212529"));
            // Run, Pause and Delete are all disabled while the job runs, and chip paints them
            // grey.
            btnRun.setEnabled(!nowRunning);
            btnPause.setEnabled(!nowRunning);
            btnDelete.setEnabled(!nowRunning);

            // When a run that was in progress just completed, proactively reload
            // the history if this row is currently expanded so the user sees the
            // result without having to manually collapse and re-expand the job.
            if (justFinished && expanded) {
                // The flag is reset before loadHistory so the reload also counts as a fresh load
                // for later expands.
                historyLoaded = false;
                loadHistory();
            }
        }

        // ── Component factories ─────────────────────────────────────────────────

        private JLabel rowLbl(String text, int w, int style) {
            // A null text becomes a dash. The fixed width works as in colHdrLabel. The label is
            // opaque and white, which is why setHeaderHover has to recolour it.
            JLabel l = new JLabel(text != null ? text : "—");
            l.setFont(new Font("Tahoma", style, 15));
            l.setForeground(Color.decode("#212529"));
            l.setMinimumSize(new Dimension(w, HEADER_H));
            l.setPreferredSize(new Dimension(w, HEADER_H));
            l.setMaximumSize(new Dimension(w, HEADER_H));
            l.setBorder(new EmptyBorder(0, 6, 0, 4));
            l.setOpaque(true);
            l.setBackground(COL_WHITE);
            return l;
        }

        /**
         * The button is fully painted here: a rounded fill, then centred text. Disabled chips get
         * a grey fill and darker grey text. Pressed and rollover states use Color.darker (×0.7 per
         * channel) twice or once. For example, #1a73e8 (26,115,232) becomes (18,80,162) on
         * rollover and (12,56,113) when pressed.
         */
        private JButton chip(String text, String bgHex, Color fg) {
            JButton btn = new JButton(text) {
                @Override protected void paintComponent(Graphics g) {
                    // A copy of the Graphics is used so the rendering hints do not carry over to
                    // other painting, and it is disposed at the end.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    Color bg = getModel().isEnabled() ? getBackground() : Color.decode("#adb5bd");
                    if (getModel().isEnabled()) {
                        if (getModel().isPressed())  bg = bg.darker().darker();
                        else if (getModel().isRollover()) bg = bg.darker();
                    }
                    g2.setColor(bg);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                    g2.setFont(getFont());
                    FontMetrics fm = g2.getFontMetrics();
                    // The text is centred horizontally. Its baseline is (height + ascent −
                    // descent) / 2; for example a height of 30, ascent of 13 and descent of 3 give
                    // a baseline at y = 20.
                    int tx = (getWidth()  - fm.stringWidth(getText())) / 2;
                    int ty = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.setColor(getModel().isEnabled() ? getForeground()
                                                       : Color.decode("#6c757d"));
                    g2.drawString(getText(), tx, ty);
                    g2.dispose();
                }
            };
            btn.setFont(new Font("Tahoma", Font.BOLD, 13));
            btn.setBackground(Color.decode(bgHex));
            btn.setForeground(fg);
            // Turning off the opaque flag, the content fill and the border leaves only the
            // paintComponent drawing visible.
            btn.setOpaque(false);
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The preferred size is a fixed 88×30, and FlowLayout honours it.
            btn.setPreferredSize(new Dimension(88, 30));
            return btn;
        }
    }

    // ─── History table model ───────────────────────────────────────────────────

    static class HistoryTableModel extends AbstractTableModel {

        // 0=Job Name | 1=Started | 2=Finished | 3=Status | 4=Files | 5=Success | 6=Errors | 7=Output Dir
        private static final String[] COLS = {
                "Job Name", "Started", "Finished", "Status",
                "Files", "Success", "Errors", "Output Dir"
        };

        /**
         * One entry per history run in the order the scheduler returned them. Row indexes in the
         * table map straight onto this list.
         */
        private final List<JobHistory> rows = new ArrayList<>();

        /**
         * The entries are copied into the model's own list, and the table is told that all data
         * changed so it rereads the row count and cells.
         */
        void setHistory(List<JobHistory> h) { rows.clear(); rows.addAll(h); fireTableDataChanged(); }

        /** Returns the raw output directory path for the given row, or empty string. */
        String getOutputDir(int r) {
            // Returns an empty string for an index outside the list. It can pass on null when a
            // run has no output directory, so callers check for both null and blank.
            return (r >= 0 && r < rows.size()) ? rows.get(r).getOutputDirectory() : "";
        }

        @Override public int    getRowCount()    { return rows.size(); }
        @Override public int    getColumnCount() { return COLS.length; }
        @Override public String getColumnName(int c) { return COLS[c]; }

        /**
         * Column 0 shows only the last part of the output path, and column 7 shows the full path
         * or a dash. OutputDirRenderer greys the dash and shows any other value as a link.
         */
        @Override
        public Object getValueAt(int r, int c) {
            JobHistory h = rows.get(r);
            return switch (c) {
                case 0 -> folderName(h.getOutputDirectory());
                case 1 -> fmt(h.getStartedAt());
                case 2 -> fmt(h.getFinishedAt());
                case 3 -> fmtStatus(h.getStatus());
                case 4 -> h.getTotalFiles();
                case 5 -> h.getSuccessCount();
                case 6 -> h.getErrorCount();
                case 7 -> h.getOutputDirectory() != null && !h.getOutputDirectory().isBlank()
                          ? h.getOutputDirectory() : "—";
                default -> "";
            };
        }

        /** Extracts just the folder name (last path segment) from a full directory path. */
        private static String folderName(String outputDir) {
            // For example, "/exports/run-42" gives "run-42". A root path such as "/" has no file
            // name, so the path itself is returned.
            if (outputDir == null || outputDir.isBlank()) return "—";
            java.nio.file.Path p = java.nio.file.Path.of(outputDir);
            java.nio.file.Path fn = p.getFileName();
            return fn != null ? fn.toString() : p.toString();
        }

        /**
         * Uses the same pattern and zone as the outer FMT, so history times and header times are
         * shown the same way.
         */
        private static final DateTimeFormatter H_FMT = DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

        private static String fmt(Instant i) {
            return i == null ? "—" : H_FMT.format(i);
        }

        /**
         * Returns the human-readable status label written to the History table:
         * <ul>
         *   <li>{@link JobHistory.Status#SUCCESS}    → "Success"</li>
         *   <li>{@link JobHistory.Status#PARTIAL}    → "Partial"</li>
         *   <li>{@link JobHistory.Status#FAILED}     → "Failed"</li>
         *   <li>{@link JobHistory.Status#EXCEPTION}  → "Exception occurred"</li>
         *   <li>{@link JobHistory.Status#RUNNING}    → "Running"</li>
         *   <li>{@link JobHistory.Status#CANCELLED}  → "Cancelled"</li>
         * </ul>
         */
        private static String fmtStatus(JobHistory.Status s) {
            // A null status becomes a dash. The returned labels must match the exact strings that
            // HistoryStatusRenderer switches on, or the cell falls back to the default dark text.
            if (s == null) return "—";
            return switch (s) {
                case SUCCESS   -> "Success";
                case PARTIAL   -> "Partial";
                case FAILED    -> "Failed";
                case EXCEPTION -> "Exception occurred";
                case RUNNING   -> "Running";
                case CANCELLED -> "Cancelled";
            };
        }
    }

    // ─── History status cell renderer ─────────────────────────────────────────

    /**
     * Renders the Status column in the Run History table with semantic colours.
     *
     * <p>Colours are driven by {@link HistoryTableModel#fmtStatus} label strings:
     * <ul>
     *   <li>{@code "Success"}            → green  {@code #1e8e3e}</li>
     *   <li>{@code "Partial"}            → amber  {@code #f9ab00}</li>
     *   <li>{@code "Failed"}             → red    {@code #d93025}</li>
     *   <li>{@code "Exception occurred"} → red    {@code #d93025}</li>
     *   <li>{@code "Running"}            → blue   {@code #1a73e8}</li>
     *   <li>{@code "Cancelled"}          → grey   {@code #6c757d}</li>
     * </ul>
     */
    private static class HistoryStatusRenderer extends DefaultTableCellRenderer {
        /**
         * The superclass call sets the text and font. Forcing a white background hides selection.
         * The text colour is picked from the label text, and any other value, such as the dash for
         * a null status, gets the default dark colour.
         */
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean sel,
                boolean focus, int row, int col) {
            super.getTableCellRendererComponent(t, v, sel, focus, row, col);
            setHorizontalAlignment(SwingConstants.LEFT);
            setBackground(Color.WHITE);
            String val = v != null ? v.toString() : "";
            setForeground(switch (val) {
                case "Success"            -> Color.decode("#1e8e3e");
                case "Partial"            -> Color.decode("#f9ab00");
                case "Failed"             -> Color.decode("#d93025");
                case "Exception occurred" -> Color.decode("#d93025");
                case "Running"            -> Color.decode("#1a73e8");
                case "Cancelled"          -> Color.decode("#6c757d");
                default                   -> Color.decode("#212529");
            });
            return this;
        }
    }

    // ─── Output Dir cell renderer ─────────────────────────────────────────────

    /**
     * Renders the Output Dir column with a blue underline link appearance.
     * A single mouse-click opens the folder in the system file browser.
     */
    private static class OutputDirRenderer extends DefaultTableCellRenderer {
        /**
         * The superclass call sets the plain text first, then the cell is shown either as a grey
         * dash or as an underlined HTML link with the full path as its tooltip.
         */
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean sel,
                boolean focus, int row, int col) {
            super.getTableCellRendererComponent(t, v, sel, focus, row, col);
            setBackground(Color.WHITE);
            setHorizontalAlignment(SwingConstants.LEFT);
            String val = v != null ? v.toString() : "";
            if ("—".equals(val) || val.isBlank()) {
                setForeground(Color.decode("#6c757d"));
                setText(val);
            } else {
                setForeground(Color.decode("#1a73e8"));
                setText("<html><u>" + val + "</u></html>");
                setToolTipText(val);
            }
            return this;
        }
    }

    // ─── Shared formatters ────────────────────────────────────────────────────

    static String fmtJobType(DownloadJob.JobType t) {
        // A null type becomes a dash. These labels are also what the search filter matches on for
        // the job type.
        if (t == null) return "—";
        return switch (t) {
            case BULK_DOWNLOAD        -> "Bulk Download";
            case RECORD_DOWNLOAD      -> "From Records";
            case CSV_DOWNLOAD         -> "Via CSV";
            case NOTES_DOWNLOAD       -> "Notes";
            case LIST_VIEW_DOWNLOAD   -> "Via List Views";
        };
    }

    /**
     * Returns the display-friendly type name for jobs shown in the scheduler table.
     *
     * <p>Static Resources and Documents are sub-categories of {@link DownloadJob.JobType#BULK_DOWNLOAD}
     * rather than distinct {@link DownloadJob.JobType} values, so {@link #fmtJobType} alone
     * cannot distinguish them.  For bulk jobs this method checks {@link DownloadJob#getFileType()}:
     * <ul>
     *   <li>{@link DownloadJob.FileType#STATIC_RESOURCES} → {@code "Static Resources"}</li>
     *   <li>{@link DownloadJob.FileType#DOCUMENTS}        → {@code "Documents"}</li>
     *   <li>anything else                                 → delegates to {@link #fmtJobType}</li>
     * </ul>
     */
    static String fmtType(DownloadJob job) {
        if (job == null) return "—";
        DownloadJob.JobType   jt = job.getJobType();
        DownloadJob.FileType  ft = job.getFileType();
        // Only bulk jobs check the file type. For example, BULK_DOWNLOAD with DOCUMENTS gives
        // "Documents" and with FILES gives "Bulk Download". RECORD_DOWNLOAD with STATIC_RESOURCES
        // still gives "From Records".
        if (jt == DownloadJob.JobType.BULK_DOWNLOAD) {
            if (ft == DownloadJob.FileType.STATIC_RESOURCES) return "Static Resources";
            if (ft == DownloadJob.FileType.DOCUMENTS)        return "Documents";
        }
        return fmtJobType(jt);
    }

    /**
     * A null file type becomes a dash. The result fills the File Type column of each row header.
     */
    private static String fmtFileType(DownloadJob.FileType t) {
        if (t == null) return "—";
        return switch (t) {
            case ALL                  -> "All Files";
            case FILES                -> "Files";
            case ATTACHMENTS          -> "Attachments";
            case FILES_AND_ATTACHMENTS-> "Files & Attachments";
            case STATIC_RESOURCES     -> "Static Resources";
            case DOCUMENTS            -> "Documents";
        };
    }

    /**
     * A null schedule type becomes a dash. The header uses this label for jobs not in cron mode,
     * and the search filter uses it for every job.
     */
    private static String fmtSchedule(DownloadJob.ScheduleType t) {
        if (t == null) return "—";
        return switch (t) {
            case IMMEDIATE -> "Immediate";
            case ONE_TIME  -> "One-time";
            case DAILY     -> "Daily";
            case WEEKLY    -> "Weekly";
            case BIWEEKLY  -> "Bi-weekly";
            case MONTHLY   -> "Monthly";
            case YEARLY    -> "Yearly";
        };
    }

    /**
     * A missing time shows as a dash, as in the history table's fmt.
     */
    private static String fmtInstant(Instant i) {
        return i == null ? "—" : FMT.format(i);
    }

    /**
     * The dialog is centred on this tab, and the message follows "Error: " as given; a null
     * message prints as "null".
     */
    private void showError(String msg) {
        JOptionPane.showMessageDialog(this, "Error: " + msg, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
