/*
 * Exercises the bulk download tab of the dashboard shared through the base class. One test exports
 * every object, and another exports Account records narrowed by the filter builder. Each test sets
 * an output folder, runs the export through the scheduler, and compares the files written under
 * that run's output directory.
 */
package com.selnorio.sfdc.ui.tabs;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.JobHistory;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** From Objects, run from the dashboard against the Salesforce stand-in. */
class BulkDownloadTabTest extends DashboardTabsTest {

    /**
     * This is shared by both tests, and JUnit does not fix their order, so each test presses its
     * own scope radio button and sets its own output folder.
     */
    private static BulkDownloadTab bulk;

    @BeforeAll
    static void openTab() throws Exception {
        bulk = tab(dashboard, BulkDownloadTab.class, 0);
    }

    @Test
    void allObjectsExportsEveryFileAndAttachment() throws Exception {
        press(bulk, "rbAllObjects");
        outputTo(bulk);
        JobHistory h = runManual(scheduler, get(bulk, "btnExport"));
        assertEquals(JobHistory.Status.SUCCESS, h.getStatus());
        List<String> files = files(Path.of(h.getOutputDirectory()));
        // Files are counted by top-level folder, and the full listing is attached as the failure
        // message.
        assertEquals(6, files.stream().filter(f -> f.startsWith("ContentDocument/")).count(), files.toString());
        assertEquals(3, files.stream().filter(f -> f.startsWith("Attachment/")).count(), files.toString());
    }

    @Test
    void filterBuilderWithDoesNotContainLogicAndAReopenedField() throws Exception {
        press(bulk, "rbSpecificObjects");
        outputTo(bulk);
        select((JList<?>) get(bulk, "lstObjects"), "Account (Account)");
        filter(bulk, 0, "Name", "Does Not Contain", "cme");
        // A row with a field but no operator or value adds no condition yet still holds position
        // 2. That is why the logic "1 AND 3" means the Name and AnnualRevenue rows.
        filter(bulk, 1, "Industry", null, null);       // no value: no condition, still row 2
        filter(bulk, 2, "AnnualRevenue", "Greater Than", "1");
        onEdt(() -> { ((JTextField) get(bulk, "txtFilterLogic")).setText("1 AND 3"); return null; });
        // Reopening the Name field cell and leaving it unchanged must keep condition 1 as entered.
        filter(bulk, 0, "Name", null, null);          // the Field cell reopened and left as it was

        JobHistory h = runManual(scheduler, get(bulk, "btnExport"));
        assertEquals(JobHistory.Status.SUCCESS, h.getStatus(), h.getErrorMessage());
        // Only records whose Name lacks "cme" and whose AnnualRevenue exceeds 1 survive, so no
        // Acme Corp file appears.
        assertEquals(List.of("Attachment/Globex/globex-po.txt",
                        "ContentDocument/Globex/Globex Proposal.docx",
                        "ContentDocument/Globex/Kickoff Notes.snote",
                        "ContentDocument/Initech/Initech Logo.png"),
                files(Path.of(h.getOutputDirectory())));
    }
}
