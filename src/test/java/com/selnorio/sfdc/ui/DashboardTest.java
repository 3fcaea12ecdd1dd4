/*
 * Drives the dashboard as a user would, with one login session, one JobScheduler and one
 * DashboardPanel shared by all tests. Buttons are clicked on the event thread through onEdt. Modal
 * dialogs are either answered ahead with answerLater or found by title and read once they show.
 * State carries over between tests: jobs saved by the scheduling test stay in the scheduler beside
 * later ones, and the bulk tab is put back in immediate mode at the end of that test.
 */
package com.selnorio.sfdc.ui;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.dialogs.ExportProgressDialog;
import com.selnorio.sfdc.ui.tabs.BulkDownloadTab;
import com.selnorio.sfdc.ui.tabs.ScheduledJobsTab;
import com.selnorio.sfdc.util.ConfigManager;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.salesforce.SalesforceStub;

/** The dashboard: header, progress dialog, scheduling from a tab and the Scheduled Jobs list. */
class DashboardTest {

    private static SalesforceStub sf;
    private static JobScheduler scheduler;
    private static DashboardPanel dashboard;
    /**
     * Set by the logout callback given to the dashboard; the header test reads it after clicking
     * Logout.
     */
    private static final AtomicBoolean loggedOut = new AtomicBoolean();

    @BeforeAll
    static void open() throws Exception {
        home();
        sf = salesforce();
        scheduler = new JobScheduler();
        dashboard = dashboard(login(sf), scheduler, () -> loggedOut.set(true));
    }

    @AfterAll
    static void close() { sf.stop(); }

    @Test
    void headerShowsOrgApiUsageAndLicenceAndLogsOut() throws Exception {
        // The header shows the org name from the login and a dash for the licence.
        assertTrue(labels(dashboard).contains("Org: Acme Sample Org"));
        assertTrue(labels(dashboard).contains("License: —"));
        // API usage appears later, so the test waits for a label of the form used / 15000 instead
        // of reading it at once.
        waitFor("API usage", 10_000, () -> labels(dashboard).matches("(?s).*API: \\d+ / 15000.*"));
        onEdt(() -> { button(dashboard, "Logout").doClick(); return null; });
        waitFor("logout", 5000, loggedOut::get);
        // After logout no thread named api-usage-refresh may remain, which shows that usage
        // refreshing stops with the session.
        waitFor("usage timer stopped", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("api-usage-refresh")));
    }

    @Test
    void progressDialogShowsEachObjectCopiesErrorsAndCancels() throws Exception {
        // Removes the stored body of one attachment from the server's data folder, so that
        // download fails and the export ends as PARTIAL.
        Files.delete(sf.outbox().getParent().resolve("files/00P000000000002AAA"));   // one body is gone
        BulkDownloadTab bulk = tab(dashboard, BulkDownloadTab.class, 0);
        outputTo(bulk);
        JobHistory h = runManual(scheduler, get(bulk, "btnExport"));
        assertEquals(JobHistory.Status.PARTIAL, h.getStatus());
        JDialog progress = dialog("Exporting Files", 10_000);
        // The dialog shows its final state only after the run ends, so the test waits for the
        // completion label before reading the cards.
        waitFor("complete", 10_000, () -> labels(progress.getContentPane()).contains("Complete (with errors)"));
        String text = labels(progress.getContentPane());
        assertTrue(text.contains("6 / 6"), text);      // the ContentDocument card
        assertTrue(text.contains("2 / 3"), text);      // the Attachment card
        onEdt(() -> { button(progress.getContentPane(), "Copy Error").doClick(); return null; });
        String partial = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // Copy Error puts the collected errors on the system clipboard, starting with the failed
        // attachment.
        assertTrue(partial.startsWith("ERROR: Error downloading attachment"), partial);
        onEdt(() -> { button(progress.getContentPane(), "Close").doClick(); return null; });

        // A failed export: its error goes to the clipboard.
        com.selnorio.sfdc.ui.tabs.CSVDownloadTab csv = tab(dashboard, com.selnorio.sfdc.ui.tabs.CSVDownloadTab.class, 0);
        outputTo(csv);
        // A path that does not exist makes the CSV export fail outright, recorded as EXCEPTION
        // rather than PARTIAL.
        onEdt(() -> { ((JTextField) get(csv, "fldCsvPath")).setText("/no/such/ids.csv"); return null; });
        assertEquals(JobHistory.Status.EXCEPTION, runManual(scheduler, get(csv, "btnExport")).getStatus());
        JDialog failed = dialog("Exporting Files", 10_000);
        waitFor("failed", 10_000, () -> labels(failed.getContentPane()).contains("Failed"));
        onEdt(() -> { button(failed.getContentPane(), "Copy Error").doClick(); return null; });
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.contains("CSV file not found: /no/such/ids.csv"), copied);
        onEdt(() -> { button(failed.getContentPane(), "Close").doClick(); return null; });

        AtomicBoolean cancelled = new AtomicBoolean();
        // A dialog built by hand tests Cancel alone: the callback fires and the status turns to
        // Cancelling…, with no export behind it.
        ExportProgressDialog running = onEdt(() -> {
            ExportProgressDialog d = new ExportProgressDialog(null, "Exporting Files", DownloadJob.FileType.ALL);
            d.setCancelCallback(() -> cancelled.set(true));
            d.setVisible(true);
            return d;
        });
        onEdt(() -> { button(running.getContentPane(), "Cancel").doClick(); return null; });
        assertTrue(cancelled.get());
        assertTrue(labels(running.getContentPane()).contains("Cancelling…"));
        onEdt(() -> { running.dispose(); return null; });
    }

    @Test
    void exportsScheduledFromATabAreSavedForTheScheduler() throws Exception {
        BulkDownloadTab bulk = tab(dashboard, BulkDownloadTab.class, 0);
        // Switching to scheduled mode and saving with no job name is refused first.
        press(bulk, "rbScheduled");
        assertEquals("Job Name is required before saving a job.", messageOf("Job Name Required", get(bulk, "btnSchedule")));
        onEdt(() -> { ((JTextField) get(bulk, "fldJobName")).setText("Weekday mornings"); return null; });
        press(bulk, "rbSchedCron");
        // Minute 61 is outside 0–59, so the save is refused with a cron error.
        onEdt(() -> { ((JTextField) get(bulk, "fldCronExpr")).setText("61 8 * * MON-FRI"); return null; });
        assertTrue(messageOf("Cron Error", get(bulk, "btnSchedule")).startsWith("Invalid cron expression"));
        onEdt(() -> { ((JTextField) get(bulk, "fldCronExpr")).setText("0 8 * * MON-FRI"); return null; });
        assertEquals("Job \"Weekday mornings\" saved successfully!", messageOf("Saved", get(bulk, "btnSchedule")));

        // Renaming and switching the same form to the builder saves a second job from the
        // frequency and the hour and minute spinners, giving weekly at 09:30.
        onEdt(() -> { ((JTextField) get(bulk, "fldJobName")).setText("Weekly"); return null; });
        press(bulk, "rbSchedBuilder");
        onEdt(() -> {
            ((JComboBox<?>) get(bulk, "cmbFrequency")).setSelectedItem("Weekly");
            ((JSpinner) get(bulk, "spnHour")).setValue(9);
            ((JSpinner) get(bulk, "spnMinute")).setValue(30);
            return null;
        });
        assertEquals("Job \"Weekly\" saved successfully!", messageOf("Saved", get(bulk, "btnSchedule")));

        DownloadJob cron = scheduler.getAllJobs().stream().filter(j -> "Weekday mornings".equals(j.getName())).findFirst().orElseThrow();
        assertEquals(DownloadJob.ScheduleMode.CRON, cron.getScheduleMode());
        // Reached by name through call; ten seconds past 08:00 on a weekday lies inside the cron
        // job's matching minute.
        assertEquals(true, call(scheduler, "isDue", cron, LocalDateTime.parse("2026-12-21T08:00:10").atZone(ZoneId.systemDefault()).toInstant()));
        DownloadJob weekly = scheduler.getAllJobs().stream().filter(j -> "Weekly".equals(j.getName())).findFirst().orElseThrow();
        assertEquals(DownloadJob.ScheduleType.WEEKLY, weekly.getScheduleType());
        assertEquals("09:30", weekly.getScheduleTime());
        // Returns the shared bulk tab to immediate mode for the other tests.
        press(bulk, "rbImmediate");
    }

    @Test
    void scheduledJobsRunNowPauseResumeHistoryClearAndDelete() throws Exception {
        // Daily at 23:59 with no schedule mode or start date; the test never waits for that slot
        // and uses Run Now instead.
        DownloadJob job = new DownloadJob();
        job.setName("Attachments daily");
        job.setJobType(DownloadJob.JobType.BULK_DOWNLOAD);
        job.setFileType(DownloadJob.FileType.ATTACHMENTS);
        job.setScheduleType(DownloadJob.ScheduleType.DAILY);
        job.setScheduleTime("23:59");
        job.setOutputDirectory(Files.createTempDirectory("out").toString());
        scheduler.addJob(job);
        // Enabled ahead of the Clear History step further down.
        ConfigManager.getInstance().setAllowHistoryDeletion(true);

        ScheduledJobsTab jobs = tab(dashboard, ScheduledJobsTab.class, 0);
        waitFor("row", 5000, () -> labels(jobs).contains("Attachments daily"));
        // Other tests leave jobs in the shared scheduler, so the Run Now button is taken from the
        // row whose container two levels up shows this job's name.
        JButton runNow = find(jobs, JButton.class, b -> "Run Now".equals(b.getText())
                && labels(b.getParent().getParent()).contains("Attachments daily")).get(0);
        // The answer is queued before the click, because doClick on the event thread does not
        // return while the modal Job Started message is open.
        answerLater("Job Started", JOptionPane.OK_OPTION);
        onEdt(() -> { runNow.doClick(); return null; });
        waitFor("run", 15_000, () -> scheduler.loadHistory(job.getId()).size() == 1 && !scheduler.isJobRunning(job.getId()));

        JLabel name = find(jobs, JLabel.class, l -> "Attachments daily".equals(l.getText())).get(0);
        // Clicking the name row expands it, and its history table must show exactly the one run.
        click(name.getParent());                                  // expand: the run history
        waitFor("history", 5000, () -> find(jobs, JTable.class, t -> t.isShowing() && t.getRowCount() == 1).size() == 1);

        onEdt(() -> { find(jobs, JButton.class, b -> "Pause".equals(b.getText())).get(0).doClick(); return null; });
        assertTrue(scheduler.getJob(job.getId()).orElseThrow().isPaused());
        assertTrue(labels(jobs).contains("Paused"));
        onEdt(() -> { find(jobs, JButton.class, b -> "Resume".equals(b.getText())).get(0).doClick(); return null; });
        assertFalse(scheduler.getJob(job.getId()).orElseThrow().isPaused());

        // Clear History is a label, so only a visible one is clicked.
        JLabel clear = find(jobs, JLabel.class, l -> l.isShowing() && l.getText().contains("Clear History")).get(0);
        answerLater("Clear History", JOptionPane.YES_OPTION);
        click(clear);
        // The history is gone from disk at once, and the table gives way to an empty-history
        // message.
        assertEquals(List.of(), scheduler.loadHistory(job.getId()));
        waitFor("table replaced", 5000, () -> labels(jobs).contains("No run history yet.")
                && find(jobs, JTable.class, JTable::isShowing).isEmpty());

        // Delete from this job's row, confirmed ahead of the click; afterwards the job is gone
        // from both the scheduler and the list.
        JButton delete = find(jobs, JButton.class, b -> "Delete".equals(b.getText())
                && labels(b.getParent().getParent()).contains("Attachments daily")).get(0);
        answerLater("Confirm Delete", JOptionPane.YES_OPTION);
        onEdt(() -> { delete.doClick(); return null; });
        assertTrue(scheduler.getJob(job.getId()).isEmpty());
        assertFalse(labels(jobs).contains("Attachments daily"));
    }
}
