/*
 * Seeds one manual and one scheduled history entry, allows history deletion, and shows the history
 * tab in a frame. The table must list only the manual run, named by the last segment of its output
 * directory. Clearing history after a confirmed prompt must empty the table and remove manual
 * entries only.
 */
package com.selnorio.sfdc.ui.tabs;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.util.ConfigManager;

import java.time.Instant;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class JobHistoryTabTest {

    @Test
    void manualExportsListsManualHistoryAndClearsItWhenAllowed() throws Exception {
        home();
        JobScheduler scheduler = new JobScheduler();
        JobHistory run = new JobHistory();
        run.setSource("MANUAL");
        run.setJobTypeName("Bulk Download");
        run.setStatus(JobHistory.Status.SUCCESS);
        run.setStartedAt(Instant.now());
        run.setOutputDirectory("/exports/Manual_Export_20261217_101500");
        scheduler.saveHistory(run);
        JobHistory scheduled = new JobHistory();
        scheduled.setSource("SCHEDULED");
        scheduled.setStatus(JobHistory.Status.SUCCESS);
        // This scheduled entry must neither be listed nor deleted.
        scheduler.saveHistory(scheduled);
        // Deletion is allowed before the tab is built.
        ConfigManager.getInstance().setAllowHistoryDeletion(true);

        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame();
            f.add(new JobHistoryTab(scheduler));
            f.setSize(1000, 600);
            f.setVisible(true);
            return f;
        });
        // Only tables that are showing are considered, and the first one is used.
        JTable table = find(frame.getContentPane(), JTable.class, t -> t.isShowing()).get(0);
        waitFor("manual rows", 5000, () -> table.getRowCount() == 1);
        // Column 0 shows only the last segment of "/exports/Manual_Export_…".
        assertEquals("Manual_Export_20261217_101500", table.getValueAt(0, 0));
        assertEquals("Success", table.getValueAt(0, 3));

        // Clear History is a label, not a button, so it is clicked rather than pressed.
        JLabel clear = find(frame.getContentPane(), JLabel.class,
                l -> l.isShowing() && l.getText().contains("Clear History")).get(0);
        // The YES answer is arranged before the click because the confirmation appears during it.
        answerLater("Clear History", JOptionPane.YES_OPTION);
        click(clear);
        assertEquals(0, table.getRowCount());
        assertTrue(scheduler.loadHistoryBySource("MANUAL").isEmpty());
        // Only the MANUAL source is cleared; the scheduled entry remains.
        assertEquals(1, scheduler.loadHistoryBySource("SCHEDULED").size());
        onEdt(() -> { frame.dispose(); return null; });
    }
}
