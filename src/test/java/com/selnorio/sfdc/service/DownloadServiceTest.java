/*
 * Runs DownloadService jobs against a logged-in SalesforceStub and checks which files land in each
 * job's output folder. One server and one service are shared by all tests, and each job gets its
 * own new temporary folder, so file lists never mix. Some tests pass a progress listener to
 * executeJob, either to collect updates or to cancel from inside the first one.
 */
package com.selnorio.sfdc.service;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.sf.SalesforceFileDownloader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.salesforce.SalesforceStub;

/** Which records an export takes, through DownloadService against the Salesforce stand-in. */
class DownloadServiceTest {

    /**
     * Started once for the class and stopped after it; a test that changes its page size puts it
     * back.
     */
    private static SalesforceStub sf;
    private static DownloadService service;

    @BeforeAll
    static void start() throws Exception {
        home();
        sf = salesforce();
        service = new DownloadService(login(sf));
    }

    @AfterAll
    static void stop() { sf.stop(); }

    /**
     * Builds a bare job of the given type and file kind with a new empty temporary folder;
     * objects, filters and grouping keep their defaults.
     */
    private static DownloadJob job(DownloadJob.JobType type, DownloadJob.FileType files) throws Exception {
        DownloadJob job = new DownloadJob();
        job.setJobType(type);
        job.setFileType(files);
        job.setOutputDirectory(Files.createTempDirectory("out").toString());
        return job;
    }

    /**
     * Runs the job on the calling thread and returns the history it filled in, such as success and
     * file counts.
     */
    private static JobHistory run(DownloadJob job) throws Exception {
        JobHistory h = new JobHistory();
        service.executeJob(job, h);
        return h;
    }

    @Test
    void specificObjectWithoutFilterTakesOnlyThatObjectsFiles() throws Exception {
        DownloadJob job = job(DownloadJob.JobType.BULK_DOWNLOAD, DownloadJob.FileType.FILES);
        // Only Opportunity is named and there is no filter, so just the one file on an Opportunity
        // comes out, under ContentDocument and its record's name.
        job.setSobjectNames(List.of("Opportunity"));
        run(job);
        assertEquals(List.of("ContentDocument/Acme Renewal/Renewal Quote.pdf"), files(Path.of(job.getOutputDirectory())));
    }

    @Test
    void queryResultsOverSeveralPagesAreAllExported() throws Exception {
        // Two records per page forces several query pages, and all six files must still arrive;
        // the finally block restores 2000 for the other tests sharing this server.
        sf.setPageSize(2);
        try {
            DownloadJob job = job(DownloadJob.JobType.BULK_DOWNLOAD, DownloadJob.FileType.FILES);
            job.setGroupByRecord(false);
            assertEquals(6, run(job).getSuccessCount());
            assertEquals(6, files(Path.of(job.getOutputDirectory())).size());
        } finally {
            sf.setPageSize(2000);
        }
    }

    @Test
    void aCancelledIncrementalRunKeepsItsSkippedRecordsForTheNextRun() throws Exception {
        DownloadJob job = job(DownloadJob.JobType.BULK_DOWNLOAD, DownloadJob.FileType.ATTACHMENTS);
        job.setIncrementalMode(true);
        // The listener cancels the shared service on the first progress update, so the run stops
        // early.
        service.executeJob(job, new JobHistory(), p -> service.cancel());    // Cancel at the first update
        // With the run cut short, no .sfdc_last_run marker is written, so a later incremental run
        // still takes the records this one skipped.
        assertFalse(Files.exists(Path.of(job.getOutputDirectory(), ".sfdc_last_run")));
    }

    @Test
    void anEmptyResolvedRecordListExportsNothing() throws Exception {
        // Three ways of resolving to no records: a filter that matches no Account, a CSV whose
        // only row is not a record id, and notes asked for on Opportunity. Each must report zero
        // files and leave its folder empty.
        DownloadJob bulk = job(DownloadJob.JobType.BULK_DOWNLOAD, DownloadJob.FileType.ALL);
        bulk.setSobjectNames(List.of("Account"));
        bulk.setFilterSoql("Name = 'Nobody'");
        assertEquals(0, run(bulk).getTotalFiles());
        assertEquals(List.of(), files(Path.of(bulk.getOutputDirectory())));

        DownloadJob csv = job(DownloadJob.JobType.CSV_DOWNLOAD, DownloadJob.FileType.ALL);
        Path file = Files.createTempFile("ids", ".csv");
        Files.writeString(file, "Id\nnot-an-id\n");
        csv.setCsvFilePath(file.toString());
        assertEquals(0, run(csv).getTotalFiles());
        assertEquals(List.of(), files(Path.of(csv.getOutputDirectory())));

        DownloadJob notes = job(DownloadJob.JobType.NOTES_DOWNLOAD, DownloadJob.FileType.ALL);
        notes.setSobjectNames(List.of("Opportunity"));
        assertEquals(0, run(notes).getTotalFiles());
        assertEquals(List.of(), files(Path.of(notes.getOutputDirectory())));
    }

    @Test
    void notesOfOneObjectWithANoteFilterGroupedByIdReportProgress() throws Exception {
        DownloadJob job = job(DownloadJob.JobType.NOTES_DOWNLOAD, DownloadJob.FileType.ALL);
        job.setSobjectNames(List.of("Account"));                  // not Jane's note on a Contact
        job.setFilterSoql("(Title LIKE '%Globex%')");             // on classic Note fields
        job.setGroupFolderMode(DownloadJob.GroupFolderMode.BY_ID);
        List<SalesforceFileDownloader.ProgressUpdate> progress = new CopyOnWriteArrayList<>();
        JobHistory h = new JobHistory();
        // The listener form of executeJob collects every progress update in arrival order.
        service.executeJob(job, h, progress::add);

        // With BY_ID grouping, the three notes land directly under Notes, named by title.
        assertEquals(List.of("Notes/Call Notes.txt", "Notes/Classic note for Globex.txt", "Notes/Kickoff Notes.txt"),
                files(Path.of(job.getOutputDirectory())));
        assertEquals(3, h.getSuccessCount());
        // Some update must show a total of two files with both complete, while the history counts
        // three successes.
        assertTrue(progress.stream().anyMatch(p -> p.filesTotal() == 2 && p.filesCompleted() == 2),
                "content notes report progress: " + progress);
    }
}
