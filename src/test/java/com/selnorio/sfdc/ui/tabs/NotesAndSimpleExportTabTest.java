/*
 * Drives the Notes tab and two SimpleExportTab instances on the dashboard built by the superclass.
 * Each test sets the tab's scope, format and filter rows through its Swing components and calls
 * outputTo before every run. It then runs the export as a manual job on the shared scheduler and
 * checks the job's status and the files under its output directory. Condition numbers in the
 * filter logic text follow row positions, so rows without a value are skipped but not renumbered.
 */
package com.selnorio.sfdc.ui.tabs;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.JobHistory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** Notes, Static Resources and Documents, run from the dashboard against the stand-in. */
class NotesAndSimpleExportTabTest extends DashboardTabsTest {

    @Test
    void notesOfOneObjectWithANoteFilter() throws Exception {
        NotesDownloadTab notes = tab(dashboard, NotesDownloadTab.class, 0);
        outputTo(notes);
        press(notes, "rbSpecificObjects");
        // Export with Specific Objects and nothing chosen in the list is refused with the Object
        // Required message, which is why this is checked before an object is selected.
        assertEquals("Please select an object from the Object Scope list.", messageOf("Object Required", get(notes, "btnExport")));
        select((JList<?>) get(notes, "lstObjects"), "Account (Account)");
        filter(notes, 0, "Title", "Does Not Contain", "Acme");
        filter(notes, 1, "IsPrivate", "Equals", "false");
        javax.swing.JTextField logic = get(notes, "txtFilterLogic");
        // Only two rows hold conditions at this point, so naming condition 3 makes export stop
        // with a Filter Logic Error.
        onEdt(() -> { logic.setText("1 AND 3"); return null; });
        assertTrue(messageOf("Filter Logic Error", get(notes, "btnExport")).contains("Filter number 3 is out of range"));
        // Blanking the value cell of the second row leaves that row with no condition, while the
        // third row keeps the number 3.
        onEdt(() -> { ((javax.swing.table.TableModel) get(notes, "filterTableModel")).setValueAt("", 1, 3); return null; });
        filter(notes, 2, "IsPrivate", "Equals", "false");   // row 2 has no value: 3 is the second condition
        filter(notes, 0, "Title", null, null);        // the Field cell reopened and left as it was

        JobHistory h = runManual(scheduler, get(notes, "btnExport"));
        assertEquals(JobHistory.Status.SUCCESS, h.getStatus(), h.getErrorMessage());
        Path out = Path.of(h.getOutputDirectory());
        // The whole list is compared, so both the order of the paths and their Notes/ prefix are
        // part of the check.
        assertEquals(List.of("Notes/Call Notes.txt", "Notes/Classic note for Globex.txt", "Notes/Kickoff Notes.txt"),
                files(out));
        // The note body is written as plain text, with the ampersand kept as it is.
        assertEquals("Kickoff Notes: discussed next steps & pricing.",
                Files.readString(out.resolve("Notes/Kickoff Notes.txt")));

        // Back to All Objects: the filter rows, greyed out, no longer apply.
        press(notes, "rbAllObjects");
        outputTo(notes);
        // The filter rows are still filled in, but All Objects ignores them, and this count covers
        // only this second run.
        assertEquals(5, files(Path.of(runManual(scheduler, get(notes, "btnExport")).getOutputDirectory())).size());
    }

    @Test
    void mergedNotesAsDocxAndPdf() throws Exception {
        NotesDownloadTab notes = tab(dashboard, NotesDownloadTab.class, 0);
        outputTo(notes);
        press(notes, "rbAllObjects");
        // With the filter rows cleared every note is let through, so the merged and individual
        // runs below see all of them.
        clearFilters(notes);
        press(notes, "rbMerged");
        press(notes, "rbFmtDoc");
        JobHistory h = runManual(scheduler, get(notes, "btnExport"));
        List<String> docs = files(Path.of(h.getOutputDirectory()));
        assertEquals(4, docs.size(), docs.toString());   // content notes in one file, classic per parent
        // The text of all files is joined so that each phrase is found whichever document holds
        // it.
        String all = "";
        for (String f : docs) {
            assertTrue(f.endsWith(".docx"), f);
            try (InputStream in = Files.newInputStream(Path.of(h.getOutputDirectory(), f));
                 XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(in))) {
                all += x.getText();
            }
        }
        for (String text : new String[]{"Call Notes", "Kickoff Notes", "Acme wants a demo.", "Jane prefers e-mail."}) {
            assertTrue(all.contains(text), text);
        }

        outputTo(notes);
        press(notes, "rbIndividual");
        press(notes, "rbFmtPdf");
        h = runManual(scheduler, get(notes, "btnExport"));
        Path pdf = Path.of(h.getOutputDirectory(), "Notes", "Classic note for Jane.pdf");
        // ISO-8859-1 maps each byte to one character, so the binary PDF reads as a string without
        // decoding errors.
        assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        // The note appears as a literal string shown with the Tj operator, which can only be
        // matched if the page content is stored uncompressed.
        assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).contains("(Jane prefers e-mail.) Tj"));
    }

    @Test
    void staticResourcesAndDocumentsWithAFilter() throws Exception {
        SimpleExportTab resources = tab(dashboard, SimpleExportTab.class, 0);
        outputTo(resources);
        filter(resources, 0, "Name", "Does Not Contain", "logo");
        filter(resources, 1, "ContentType", "Equals", "application/json");
        onEdt(() -> { ((javax.swing.JTextField) get(resources, "txtFilterLogic")).setText("1 AND 2"); return null; });
        // The logic still reads "1 AND 2" after the second row is removed, and the export still
        // runs and writes its file.
        onEdt(() -> call(get(resources, "filterTableModel"), "removeRow", 1));   // the hidden logic is left behind
        filter(resources, 0, "Name", null, null);
        JobHistory h = runManual(scheduler, get(resources, "btnExport"));
        assertEquals(List.of("StaticResource/app_config"), files(Path.of(h.getOutputDirectory())));
        assertEquals("{\"theme\":\"dark\"}", Files.readString(Path.of(h.getOutputDirectory(), "StaticResource/app_config")));

        SimpleExportTab documents = tab(dashboard, SimpleExportTab.class, 1);
        outputTo(documents);
        filter(documents, 0, "Name", "Does Not Contain", "Price");
        // A row with only a field chosen holds no condition, so "1 AND 3" refers to the first and
        // third rows.
        filter(documents, 1, "FolderId", null, null);
        filter(documents, 2, "BodyLength", "Greater Than", "1");
        onEdt(() -> { ((javax.swing.JTextField) get(documents, "txtFilterLogic")).setText("1 AND 3"); return null; });
        h = runManual(scheduler, get(documents, "btnExport"));
        assertEquals(List.of("Document/Brochure.txt"), files(Path.of(h.getOutputDirectory())));
    }
}
