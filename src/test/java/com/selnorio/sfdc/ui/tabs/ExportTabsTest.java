/*
 * Covers the list view, record and CSV download tabs of the shared dashboard. Each test sets an
 * output folder, triggers the tab's validation messages step by step, runs the export through the
 * scheduler and compares the written file paths. Paths take the form type folder, record folder,
 * file name, unless naming or folder options change them. One test builds a tab on a connection
 * without a session to check the error shown when objects cannot load.
 */
package com.selnorio.sfdc.ui.tabs;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.JobHistory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/** From List Views, From Records and From CSV File, run from the dashboard against the stand-in. */
class ExportTabsTest extends DashboardTabsTest {

    @Test
    void listViewExportsTheFilesOfItsRecords() throws Exception {
        ListViewDownloadTab lv = tab(dashboard, ListViewDownloadTab.class, 0);
        outputTo(lv);
        // The object is checked before the list view, so each message appears only once the
        // earlier choice is made.
        assertEquals("Please select an object.", messageOf("Validation", get(lv, "btnExport")));
        select((JList<?>) get(lv, "lstObjects"), "Account (Account)");
        assertEquals("Please select a list view.", messageOf("Validation", get(lv, "btnExport")));
        select((JList<?>) get(lv, "lstListViews"), "Technology Accounts");

        JobHistory h = runManual(scheduler, get(lv, "btnExport"));
        assertEquals("Via List Views", h.getJobTypeName());
        // The list view decides which accounts are exported, so Initech's file comes out alongside
        // Acme Corp's.
        assertEquals(List.of("Attachment/Acme Corp/acme-invoice.txt", "ContentDocument/Acme Corp/Acme Contract.pdf",
                        "ContentDocument/Acme Corp/Call Notes.snote", "ContentDocument/Initech/Initech Logo.png"),
                files(Path.of(h.getOutputDirectory())));
    }

    @Test
    void recordsSearchedAndTickedWithAChildObject() throws Exception {
        RecordDownloadTab rec = tab(dashboard, RecordDownloadTab.class, 0);
        outputTo(rec);
        assertEquals("Please select a Salesforce object.", messageOf("Validation", get(rec, "btnDownload")));
        // The object list loads asynchronously and must be filled before an object can be
        // committed.
        waitFor("objects", 10_000, () -> !((List<?>) get(rec, "allObjects")).isEmpty());
        // commitObject is called by name with a new popup menu as its second argument.
        onEdt(() -> call(rec, "commitObject", "Account (Account)", new JPopupMenu()));
        press(rec, "chkIncludeChildren");
        Map<String, JCheckBox> children = get(rec, "childCheckboxes");
        waitFor("children", 10_000, () -> children.containsKey("Contact"));
        // doClick fires the checkbox's action listeners, unlike setSelected.
        onEdt(() -> { children.get("Contact").doClick(); return null; });

        onEdt(() -> { ((JTextField) get(rec, "fldRecordSearch")).setText("acme"); return null; });
        press(rec, "btnSearch");
        TableModel records = get(rec, "recordTableModel");
        waitFor("records", 10_000, () -> records.getRowCount() == 1);
        // A search hit alone is not enough; a row must be ticked, which is done next through
        // column 0 of the table model.
        assertEquals("Please search for records and check at least one to download.",
                messageOf("Validation", get(rec, "btnDownload")));
        onEdt(() -> { records.setValueAt(true, 0, 0); return null; });

        JobHistory h = runManual(scheduler, get(rec, "btnDownload"));
        // A child record's files go under "<parent name>/Contact/Attachment". Sorting puts that
        // path first, since "Acme Corp/" sorts before "Attachment/".
        assertEquals(List.of("Attachment/Acme Corp/acme-invoice.txt", "Acme Corp/Contact/Attachment/jane-cv.txt",
                        "ContentDocument/Acme Corp/Acme Contract.pdf", "ContentDocument/Acme Corp/Call Notes.snote")
                        .stream().sorted().toList(),
                files(Path.of(h.getOutputDirectory())));
    }

    @Test
    void recordsTabTellsWhyNoObjectCanBePicked() throws Exception {
        com.selnorio.sfdc.model.SalesforceConnection expired = new com.selnorio.sfdc.model.SalesforceConnection();
        // Only the instance URL is set, so the org rejects the requests and the constructor's
        // object load ends in an "Error" dialog.
        expired.setInstanceUrl(sf.url());                      // a session the org no longer knows
        onEdt(() -> new RecordDownloadTab(new com.selnorio.sfdc.sf.SalesforceClient(expired), null, scheduler, ""));
        javax.swing.JDialog error = dialog("Error", 10_000);
        assertTrue(message(error).startsWith("Could not load objects: "), message(error));
        // Answering OK closes the error dialog so it does not block later tests.
        answer(error, javax.swing.JOptionPane.OK_OPTION);
    }

    @Test
    void csvOfParentRecordsAndOfFileRecords() throws Exception {
        CSVDownloadTab csv = tab(dashboard, CSVDownloadTab.class, 0);
        outputTo(csv);
        assertEquals("Please select a CSV file.", messageOf("Validation", get(csv, "btnExport")));
        Path parents = Files.createTempFile("parents", ".csv");
        // Folders take the record name from Salesforce, not the CSV: the row named "Jane" yields
        // "Attachment/Jane Doe/jane-cv.txt".
        Files.writeString(parents, "Id,Name\n001000000000002AAA,Globex\n003000000000001AAA,Jane\n");
        onEdt(() -> { ((JTextField) get(csv, "fldCsvPath")).setText(parents.toString()); return null; });
        JobHistory h = runManual(scheduler, get(csv, "btnExport"));
        assertEquals(List.of("Attachment/Globex/globex-po.txt", "Attachment/Jane Doe/jane-cv.txt",
                        "ContentDocument/Globex/Globex Proposal.docx", "ContentDocument/Globex/Kickoff Notes.snote"),
                files(Path.of(h.getOutputDirectory())));

        // A fresh output folder keeps the second run's files apart from the first.
        outputTo(csv);
        Path fileIds = Files.createTempFile("files", ".csv");
        // This file has no header row. With rbFileRecords pressed, each line names a file, which
        // is written straight under ContentDocument with no record folder.
        Files.writeString(fileIds, "069000000000003AAA\n069000000000004AAA\n");
        onEdt(() -> { ((JTextField) get(csv, "fldCsvPath")).setText(fileIds.toString()); return null; });
        press(csv, "rbFileRecords");
        h = runManual(scheduler, get(csv, "btnExport"));
        assertEquals(List.of("ContentDocument/Initech Logo.png", "ContentDocument/Renewal Quote.pdf"),
                files(Path.of(h.getOutputDirectory())));
    }

    @Test
    void recordIdNamingIdFoldersAndIncrementalRuns() throws Exception {
        ListViewDownloadTab lv = tab(dashboard, ListViewDownloadTab.class, 0);
        outputTo(lv);
        select((JList<?>) get(lv, "lstObjects"), "Account (Account)");
        select((JList<?>) get(lv, "lstListViews"), "All Accounts");
        press(lv, "rbFtAttachments");
        press(lv, "rbNamingRecordId");
        press(lv, "rbFolderById");
        // press toggles, so incremental mode is switched off only if it is on, giving a full
        // baseline run.
        if (((AbstractButton) get(lv, "chkIncremental")).isSelected()) press(lv, "chkIncremental");
        JobHistory first = runManual(scheduler, get(lv, "btnExport"));
        // Record-Id naming and folders by Id turn each file into "Attachment/<parent
        // Id>/<attachment Id>".
        assertEquals(List.of("Attachment/001000000000001AAA/00P000000000001AAA",
                        "Attachment/001000000000002AAA/00P000000000002AAA"),
                files(Path.of(first.getOutputDirectory())));
        // The wait exceeds one second so the second run gets its own Manual_Export_ folder, as the
        // next assertion checks.
        Thread.sleep(1100);                                   // a new Manual_Export_ folder
        press(lv, "chkIncremental");                          // only what is new since the last run
        JobHistory second = runManual(scheduler, get(lv, "btnExport"));
        assertNotEquals(first.getOutputDirectory(), second.getOutputDirectory());
        // Nothing changed between the runs, so the incremental run writes no files.
        assertEquals(List.of(), files(Path.of(second.getOutputDirectory())), "nothing new since the last run");
    }
}
