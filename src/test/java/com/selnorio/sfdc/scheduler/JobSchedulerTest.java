/*
 * Checks when a JobScheduler treats a saved DownloadJob as due, and what happens when it runs one.
 * The first three tests call isDue directly with a chosen instant. They set lastRunAt between
 * calls to show how a finished run blocks the same slot. The later tests drive checkDueJobs and
 * runJobNow, then wait on the scheduler's running flag, its history and its status listener. One
 * scheduler is shared by every test, so jobs added by one test stay in its list for the others.
 */
package com.selnorio.sfdc.scheduler;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.service.DownloadService;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.util.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.salesforce.SalesforceStub;

class JobSchedulerTest {

    /**
     * Built once for the class, so the jobs each test adds pile up; a test that installs its own
     * download service has to pick out its own job by id.
     */
    private static JobScheduler scheduler;

    @BeforeAll
    static void setUp() throws Exception {
        home();
        scheduler = new JobScheduler();
    }

    /**
     * Turns a local date-time into the instant passed to isDue, using the JVM's default zone so
     * the test's local times line up with the job's local schedule time.
     */
    private static Instant at(String localDateTime) {
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant();
    }

    /** As the tabs build a schedule-builder job: the start date spinner keeps its creation time. */
    private static DownloadJob builderJob(DownloadJob.ScheduleType type, String startDateTime, String time) {
        DownloadJob job = new DownloadJob();
        job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);
        job.setScheduleType(type);
        job.setScheduleTime(time);
        job.setScheduledAt(at(startDateTime));
        return job;
    }

    @Test
    void cronJobRunsOnceInEachMatchingMinute() {
        DownloadJob job = new DownloadJob();      // as the tabs save a cron job
        job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
        // Minute 30, hour 14, any day and month, Monday to Friday: 14:30:05 on a weekday still
        // falls in the matching minute, while 14:31 and a weekend day do not.
        job.setCronExpression("30 14 * * MON-FRI");
        job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);

        assertTrue(scheduler.isDue(job, at("2026-12-16T14:30:05")));     // a Wednesday
        assertFalse(scheduler.isDue(job, at("2026-12-16T14:31:00")));
        assertFalse(scheduler.isDue(job, at("2026-12-19T14:30:00")));    // a Saturday
        // A run recorded 20 seconds into the minute blocks another start 20 seconds later in that
        // same minute, but 14:30 on the next weekday is due again.
        job.setLastRunAt(at("2026-12-16T14:30:20"));
        assertFalse(scheduler.isDue(job, at("2026-12-16T14:30:40")));
        assertTrue(scheduler.isDue(job, at("2026-12-17T14:30:00")));

        job.setLastRunAt(null);
        job.setCronExpression("*/15 9-17 1 JAN,dec sun");       // day of month OR day of week
        // Minutes every 15, hours 9 to 17, months January and December given in mixed case, day 1
        // or Sunday. A Sunday at 09:45 and the 1st at 17:00 match; the 2nd, a weekday, fits
        // neither day field; November is outside the month list.
        assertTrue(scheduler.isDue(job, at("2026-12-20T09:45:00")));     // a Sunday
        assertTrue(scheduler.isDue(job, at("2026-12-01T17:00:00")));
        assertFalse(scheduler.isDue(job, at("2026-12-02T10:00:00")));
        assertFalse(scheduler.isDue(job, at("2026-11-01T10:00:00")));
        job.setCronExpression("*/0 * * * *");                    // never matches, never hangs
        assertFalse(scheduler.isDue(job, at("2026-12-20T09:45:00")));
    }

    @Test
    void oneTimeJobRunsOnItsDateAtItsTime() {
        // The start date carries 09:13 as its creation time, but the job waits for its own 15:00
        // slot: 10:00 that day is too early, 15:00:30 is due, and once it has run it is not due
        // the next day.
        DownloadJob job = builderJob(DownloadJob.ScheduleType.ONE_TIME, "2026-12-17T09:13:00", "15:00");
        assertFalse(scheduler.isDue(job, at("2026-12-17T10:00:00")));
        assertTrue(scheduler.isDue(job, at("2026-12-17T15:00:30")));
        job.setLastRunAt(at("2026-12-17T15:01:00"));
        assertFalse(scheduler.isDue(job, at("2026-12-18T15:00:30")));
    }

    @Test
    void repeatingJobsWaitForTheirStartDateAndYearlyKeepsItsDay() {
        // The start date lies three days after the first check, so the daily 08:00 job is not due
        // before it; on the start day at 09:00 it is due, since the slot passed an hour earlier.
        DownloadJob daily = builderJob(DownloadJob.ScheduleType.DAILY, "2026-12-20T11:00:00", "08:00");
        assertFalse(scheduler.isDue(daily, at("2026-12-17T09:00:00")));
        assertTrue(scheduler.isDue(daily, at("2026-12-20T09:00:00")));

        DownloadJob weekly = builderJob(DownloadJob.ScheduleType.WEEKLY, "2027-01-04T11:00:00", "08:00");
        // Day number 1 is the weekday of the start date; the check a week before the start falls
        // on that same weekday and is still refused.
        weekly.setScheduleDaysOfWeek(List.of(1));
        assertFalse(scheduler.isDue(weekly, at("2026-12-28T09:00:00")));
        assertTrue(scheduler.isDue(weekly, at("2027-01-04T09:00:00")));
        weekly.setLastRunAt(at("2027-01-04T08:00:05"));        // a run ends a few seconds after 08:00
        // The next week's 08:00:00 comes earlier in the day than the last run's 08:00:05 but is
        // still due, so a run ending a few seconds late does not push the next one back a week.
        assertTrue(scheduler.isDue(weekly, at("2027-01-11T08:00:00")));

        DownloadJob biweekly = builderJob(DownloadJob.ScheduleType.BIWEEKLY, "2027-01-05T11:00:00", "10:15");
        // Day 2 is the start date's weekday; after a run on the start day, the same weekday one
        // week later is skipped and the one two weeks later is due.
        biweekly.setScheduleDaysOfWeek(List.of(2));
        biweekly.setLastRunAt(at("2027-01-05T10:15:04"));
        assertFalse(scheduler.isDue(biweekly, at("2027-01-12T10:15:00")));
        assertTrue(scheduler.isDue(biweekly, at("2027-01-19T10:15:00")));

        DownloadJob yearly = builderJob(DownloadJob.ScheduleType.YEARLY, "2027-03-15T11:00:00", "08:00");
        // Yearly keeps both the month and the day of the start date. The day before is refused,
        // and so is the same day a month later. The start day itself is due, a second check after
        // that day's run is not, and the same date a year on is due again.
        assertFalse(scheduler.isDue(yearly, at("2027-03-14T09:00:00")));
        assertFalse(scheduler.isDue(yearly, at("2027-04-15T09:00:00")));
        assertTrue(scheduler.isDue(yearly, at("2027-03-15T09:00:00")));
        yearly.setLastRunAt(at("2027-03-15T08:00:10"));
        assertFalse(scheduler.isDue(yearly, at("2027-03-15T10:00:00")));
        assertTrue(scheduler.isDue(yearly, at("2028-03-15T09:00:00")));
    }

    @Test
    void aRunLongerThanTheCheckIntervalIsNotStartedAgain() throws Exception {
        // Stays closed until after the second check, so the first run is still in progress when
        // that check is made.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        // A start date long past and a 00:00 time make the job due at any check, so checkDueJobs
        // picks it up at once.
        DownloadJob job = builderJob(DownloadJob.ScheduleType.DAILY, "2026-01-01T10:00:00", "00:00");
        job.setName("Slow export");
        job.setJobType(DownloadJob.JobType.BULK_DOWNLOAD);
        job.setOutputDirectory(Files.createTempDirectory("out").toString());
        scheduler.addJob(job);
        scheduler.setDownloadService(new DownloadService(null) {
            @Override public void executeJob(DownloadJob j, JobHistory h) throws Exception {
                // Only this test's job is counted and held; jobs left in the shared scheduler by
                // other tests fall through and return at once.
                if (j.getId().equals(job.getId())) { runs.incrementAndGet(); release.await(); }
            }
        });
        // Makes one pass of checkDueJobs by name; the job must be running before the second pass
        // is made.
        call(scheduler, "checkDueJobs");
        waitFor("running", 5000, () -> scheduler.isJobRunning(job.getId()));
        call(scheduler, "checkDueJobs");                 // the next check, a minute on
        release.countDown();
        waitFor("finished", 5000, () -> !scheduler.isJobRunning(job.getId()));
        // One run means the second pass saw the job still running and did not start it again.
        assertEquals(1, runs.get());
    }

    @Test
    void dueJobRunsIntoItsOwnFolderAndAFailureSendsTheNotification() throws Exception {
        // Logs in against a started SalesforceStub, so the real DownloadService and the failure
        // notification both reach it.
        SalesforceStub sf = salesforce();
        SalesforceClient client = login(sf);
        scheduler.setDownloadService(new DownloadService(client));
        scheduler.setSalesforceClient(client);
        Path out = Files.createTempDirectory("out");

        DownloadJob job = builderJob(DownloadJob.ScheduleType.DAILY, "2026-01-01T10:00:00", "00:00");
        job.setName("Energy attachments");
        job.setJobType(DownloadJob.JobType.BULK_DOWNLOAD);
        job.setFileType(DownloadJob.FileType.ATTACHMENTS);
        job.setSobjectNames(List.of("Account"));
        job.setFilterSoql("Industry = 'Energy'");
        job.setOutputDirectory(out.toString());
        scheduler.addJob(job);
        // A second scheduler that reads the saved jobs back acts as a restart; its copy must keep
        // the same updatedAt as the job just added.
        JobScheduler restarted = new JobScheduler();
        call(restarted, "loadAllJobs");
        assertEquals(job.getUpdatedAt(), restarted.getJob(job.getId()).get().getUpdatedAt(), "last edit kept");

        List<Integer> historyWhenFired = new CopyOnWriteArrayList<>();
        // Each status change records how many history entries exist at that moment. The last
        // record must be 1, so the run is in history before the final notification that reloads
        // the list.
        scheduler.setStatusChangeListener(() -> historyWhenFired.add(scheduler.loadHistory(job.getId()).size()));
        call(scheduler, "checkDueJobs");
        // Waits for a second notification and for the running flag to drop.
        waitFor("run", 15_000, () -> historyWhenFired.size() >= 2 && !scheduler.isJobRunning(job.getId()));
        assertEquals(1, historyWhenFired.get(historyWhenFired.size() - 1), "list reloads with the run");

        JobHistory h = scheduler.loadHistory(job.getId()).get(0);
        // The run is recorded as scheduled rather than manual. It writes into its own folder whose
        // name starts with Scheduled_Export_, and only the one attachment of an Energy account
        // ends up there.
        assertEquals("SCHEDULED", h.getSource());
        assertEquals(JobHistory.Status.SUCCESS, h.getStatus());
        assertTrue(Path.of(h.getOutputDirectory()).getFileName().toString().startsWith("Scheduled_Export_"));
        assertEquals(List.of("Attachment/Globex/globex-po.txt"), files(Path.of(h.getOutputDirectory())));
        // Right after a successful run, today's daily slot is no longer due.
        assertFalse(scheduler.isDue(job, Instant.now()), "ran today");

        // Turns notifications on with one recipient, plus subject and body templates whose
        // placeholders take the job name and the error text.
        ConfigManager.getInstance().saveNotifSettings(true, "", "", "", "ops@acme.test", "",
                "Failed: {jobName}", "Error: {error}");
        DownloadJob broken = builderJob(DownloadJob.ScheduleType.DAILY, "2026-01-01T10:00:00", "00:00");
        broken.setName("Broken list view");
        // A list-view download with no object name fails, and that failure is what sends the mail.
        broken.setJobType(DownloadJob.JobType.LIST_VIEW_DOWNLOAD);
        broken.setOutputDirectory(out.toString());
        scheduler.addJob(broken);
        scheduler.runJobNow(broken.getId());
        // The notification lands in the server's outbox folder, and its first file is read as
        // JSON.
        waitFor("e-mail", 15_000, () -> !files(sf.outbox()).isEmpty());
        JSONObject mail = new JSONObject(Files.readString(sf.outbox().resolve(files(sf.outbox()).get(0))));
        assertEquals("ops@acme.test", mail.getString("emailAddresses"));
        assertEquals("Failed: Broken list view", mail.getString("emailSubject"));
        // The body carries the failure's message through the error placeholder.
        assertTrue(mail.getString("emailBody").contains("requires an object name"));
        sf.stop();
    }
}
