package com.selnorio.sfdc.scheduler;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.service.DownloadService;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.util.ConfigManager;
import com.selnorio.sfdc.util.FileUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Manages background job scheduling and one-time job tracking.
 *
 * All jobs (scheduled and one-time) are persisted as .job files in the
 * "jobs" directory under the app home. Executed jobs are recorded as
 * history files in the "job-history" directory under the app home.
 *
 * Execution is delegated to a DownloadService that must be wired
 * after construction via {@link #setDownloadService(DownloadService)}.
 */
public class JobScheduler {

    private static final Logger LOG = Logger.getLogger(JobScheduler.class.getName());

    private final Path jobsDir;
    private final Path historyDir;
    private final ScheduledExecutorService scheduler;
    private final Map<String, DownloadJob> jobs = new ConcurrentHashMap<>();

    /** IDs of jobs that are currently executing (toggled on/off by runJobAsync). */
    private final Set<String> runningIds = ConcurrentHashMap.newKeySet();

    /** Listener notified (on EDT) whenever running state changes. */
    private volatile Runnable statusChangeListener;

    /** Service used to actually run jobs. Set after construction. */
    private DownloadService downloadService;

    /** Salesforce client used to send failure notification emails. */
    private volatile SalesforceClient sfClient;

    public JobScheduler() throws IOException {
        this.jobsDir    = FileUtil.getAppHome().resolve("jobs");
        this.historyDir = FileUtil.getAppHome().resolve("job-history");
        Files.createDirectories(jobsDir);
        Files.createDirectories(historyDir);

        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "job-scheduler");
            // Daemon threads, so the scheduler does not keep the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
    }

    /** Wire the download service that actually executes jobs. */
    public void setDownloadService(DownloadService svc) {
        this.downloadService = svc;
    }

    /** Provide the Salesforce client used to send failure notification emails. */
    public void setSalesforceClient(SalesforceClient client) {
        this.sfClient = client;
    }

    /** Start the scheduler background loop. Call after setDownloadService(). */
    public void start() {
        loadAllJobs();
        // The first check runs 30 seconds after start, then every 60 seconds. loadAllJobs runs
        // first so persisted jobs are in the map for that first check.
        scheduler.scheduleAtFixedRate(this::checkDueJobs, 30, 60, TimeUnit.SECONDS);
        LOG.info("Job scheduler started. " + jobs.size() + " jobs loaded.");
    }

    /** Stop the scheduler. */
    public void stop() {
        // Only the check loop stops. Job threads already started are daemon threads and keep
        // running until they finish or the JVM exits.
        scheduler.shutdown();
    }

    // ────────────────────────────────────────────────────────────────────────
    // Job CRUD
    // ────────────────────────────────────────────────────────────────────────

    public void addJob(DownloadJob job) throws IOException {
        if (job.getId() == null || job.getId().isBlank()) {
            // The ID becomes the .job file name, so a blank ID is replaced before the job is
            // stored or persisted.
            job.setId(UUID.randomUUID().toString());
        }
        jobs.put(job.getId(), job);
        persistJob(job);
    }

    public void updateJob(DownloadJob job) throws IOException {
        jobs.put(job.getId(), job);
        persistJob(job);
    }

    public void deleteJob(String id) throws IOException {
        jobs.remove(id);
        // A missing file is not an error.
        Files.deleteIfExists(jobsDir.resolve(id + ".job"));
    }

    public void pauseJob(String id) throws IOException {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            // Pausing only stops future due checks. A run already in progress continues.
            job.setPaused(true);
            persistJob(job);
        }
    }

    public void resumeJob(String id) throws IOException {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.setPaused(false);
            persistJob(job);
        }
    }

    public List<DownloadJob> getAllJobs() {
        return new ArrayList<>(jobs.values());
    }

    public Optional<DownloadJob> getJob(String id) {
        return Optional.ofNullable(jobs.get(id));
    }

    /** Run a job immediately (asynchronously) without modifying its schedule. */
    public void runJobNow(String id) {
        // This bypasses the pause flag and the due checks. The run is still recorded as SCHEDULED
        // and sets lastRunAt.
        DownloadJob job = jobs.get(id);
        if (job != null) {
            runJobAsync(job);
        } else {
            LOG.warning("runJobNow: job not found: " + id);
        }
    }

    /** Returns true if the job is currently executing. */
    public boolean isJobRunning(String id) {
        return runningIds.contains(id);
    }

    /** Register a callback that fires (on the EDT) whenever running state changes. */
    public void setStatusChangeListener(Runnable listener) {
        this.statusChangeListener = listener;
    }

    private void fireStatusChange() {
        // The listener is read once into a local, so a concurrent setter cannot null it between
        // the check and the call.
        Runnable l = statusChangeListener;
        if (l != null) SwingUtilities.invokeLater(l);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Job History
    // ────────────────────────────────────────────────────────────────────────

    /** Records a completed (or failed) job execution to disk. */
    public void saveHistory(JobHistory history) throws IOException {
        if (history.getId() == null) history.setId(UUID.randomUUID().toString());
        FileUtil.writeUtf8(historyDir.resolve(history.getId() + ".json"),
                history.toJson().toString(2));
    }

    /** Load all history records (newest first), optionally filtered by jobId. */
    public List<JobHistory> loadHistory(String jobId) {
        List<JobHistory> result = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(historyDir, "*.json")) {
            for (Path p : ds) {
                try {
                    JSONObject obj = new JSONObject(FileUtil.readUtf8(p));
                    if (jobId == null || jobId.equals(obj.optString("jobId"))) {
                        result.add(JobHistory.fromJson(obj));
                    }
                } catch (Exception e) {
                    // Unreadable or malformed files are skipped and logged only at FINE level.
                    LOG.fine("Skipping history file: " + p);
                }
            }
        } catch (IOException e) {
            LOG.warning("Error loading job history: " + e.getMessage());
        }
        // Sort by startedAt descending (most recent first)
        result.sort((a, b) -> {
            // Records without a start time sort after those that have one.
            if (a.getStartedAt() == null) return b.getStartedAt() == null ? 0 : 1;
            if (b.getStartedAt() == null) return -1;
            return b.getStartedAt().compareTo(a.getStartedAt());
        });
        return result;
    }

    // ────────────────────────────────────────────────────────────────────────
    // Internal scheduler loop
    // ────────────────────────────────────────────────────────────────────────

    private void checkDueJobs() {
        Instant now = Instant.now();
        // ConcurrentHashMap iteration tolerates adds and removes from other threads during the
        // loop, without ConcurrentModificationException.
        for (DownloadJob job : jobs.values()) {
            if (job.isPaused()) continue;
            if (job.getScheduleType() == DownloadJob.ScheduleType.IMMEDIATE) continue;
            // A run still going has not set lastRunAt yet, so its job would look due again.
            if (runningIds.contains(job.getId())) continue;
            if (isDue(job, now)) {
                LOG.info("Running scheduled job: " + job.getName());
                // The job runs on its own thread, so a long download does not hold up the single
                // scheduler thread.
                runJobAsync(job);
            }
        }
    }

    boolean isDue(DownloadJob job, Instant now) {
        var zdt   = now.atZone(java.time.ZoneId.systemDefault());
        java.time.LocalDate today = zdt.toLocalDate();
        int currentMinutes = zdt.getHour() * 60 + zdt.getMinute();

        // A cron job runs once in each minute that its expression matches.
        if (job.getScheduleMode() == DownloadJob.ScheduleMode.CRON) {
            Instant minuteStart = zdt.truncatedTo(java.time.temporal.ChronoUnit.MINUTES).toInstant();
            Instant last = job.getLastRunAt();
            return (last == null || last.isBefore(minuteStart)) && cronMatches(job.getCronExpression(), zdt);
        }

        // Times are compared as minutes since midnight in the system default zone, from 0 up to
        // 1439.
        int scheduledMinutes = parseScheduleMinutes(job.getScheduleTime());
        // The builder's start date: nothing runs before it.
        java.time.LocalDate startDate = job.getScheduledAt() != null
                ? job.getScheduledAt().atZone(java.time.ZoneId.systemDefault()).toLocalDate() : null;
        if (startDate != null && today.isBefore(startDate)) return false;

        return switch (job.getScheduleType()) {

            case ONE_TIME -> {
                Instant at = job.getScheduledAt();
                // scheduledAt carries the date; the time of day is kept in scheduleTime.
                if (at != null && scheduledMinutes >= 0) {
                    at = startDate.atStartOfDay(java.time.ZoneId.systemDefault())
                            .plusMinutes(scheduledMinutes).toInstant();
                }
                // A set lastRunAt is what keeps a one-time job from repeating. The run counts as
                // soon as its thread finishes, whatever its status.
                yield at != null && now.isAfter(at) && job.getLastRunAt() == null;
            }

            case DAILY -> {
                // A scheduledMinutes of -1 means there is no time of day, so the job may run at
                // any check that day.
                if (scheduledMinutes >= 0 && currentMinutes < scheduledMinutes) yield false;
                Instant last = job.getLastRunAt();
                if (last == null) yield true;
                java.time.LocalDate lastDate = last.atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                // This compares calendar dates in the system zone, so a job that already ran today
                // waits for tomorrow even if it finished before the scheduled time.
                yield today.isAfter(lastDate);
            }

            case WEEKLY -> {
                if (scheduledMinutes >= 0 && currentMinutes < scheduledMinutes) yield false;
                int todayDow = zdt.getDayOfWeek().getValue(); // 1=Mon, 7=Sun
                if (!isDayOfWeekMatch(job, todayDow)) yield false;
                Instant last = job.getLastRunAt();
                if (last == null) yield true;
                // Whole days between calendar dates in the system zone, as DAILY compares them, so
                // a run that ended a few seconds after 09:30 still leaves next week's 09:30 due.
                long daysSinceLast = java.time.temporal.ChronoUnit.DAYS.between(
                        last.atZone(java.time.ZoneId.systemDefault()).toLocalDate(), today);
                yield daysSinceLast >= 7;
            }

            case BIWEEKLY -> {
                if (scheduledMinutes >= 0 && currentMinutes < scheduledMinutes) yield false;
                int todayDow = zdt.getDayOfWeek().getValue();
                if (!isDayOfWeekMatch(job, todayDow)) yield false;
                Instant last = job.getLastRunAt();
                if (last == null) yield true;
                long daysSinceLast = java.time.temporal.ChronoUnit.DAYS.between(
                        last.atZone(java.time.ZoneId.systemDefault()).toLocalDate(), today);
                yield daysSinceLast >= 14;
            }

            case MONTHLY -> {
                int targetDay = job.getScheduleDayOfMonth() > 0 ? job.getScheduleDayOfMonth() : 1;
                // A target day past the month's length, such as 31, never matches in a shorter
                // month, so that month gets no run.
                if (today.getDayOfMonth() != targetDay) yield false;
                if (scheduledMinutes >= 0 && currentMinutes < scheduledMinutes) yield false;
                Instant last = job.getLastRunAt();
                if (last == null) yield true;
                java.time.LocalDate lastDate = last.atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                // Due if today is at least 1 month after last run date
                yield today.isAfter(lastDate.plusMonths(1).minusDays(1));
            }

            case YEARLY -> {
                // A yearly job runs on the month and day of its start date.
                if (startDate != null && (today.getMonthValue() != startDate.getMonthValue()
                        || today.getDayOfMonth() != startDate.getDayOfMonth())) yield false;
                if (scheduledMinutes >= 0 && currentMinutes < scheduledMinutes) yield false;
                Instant last = job.getLastRunAt();
                if (last == null) yield true;
                java.time.LocalDate lastDate = last.atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                // Due if today is at least 1 year after last run date
                yield today.isAfter(lastDate.plusYears(1).minusDays(1));
            }

            default -> false; // IMMEDIATE handled above
        };
    }

    /** Parses a HH:MM time string to total minutes since midnight. Returns -1 if unparseable. */
    private int parseScheduleMinutes(String timeStr) {
        if (timeStr == null || timeStr.isBlank()) return -1;
        try {
            String[] parts = timeStr.split(":");
            // "07:30" gives 450. A missing colon makes parts[1] throw, and the catch turns that
            // into -1.
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return -1;
        }
    }

    private static final String[] CRON_MONTHS =
            {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    private static final String[] CRON_DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /**
     * True when a 5-field cron expression (minute hour day-of-month month day-of-week, with names,
     * * ? / , -) matches the given minute. As in cron, a restricted day of month and a restricted
     * day of week match when either does. An expression that does not parse never matches.
     */
    static boolean cronMatches(String expr, java.time.ZonedDateTime t) {
        try {
            String[] f = expr.trim().split("\\s+");
            if (f.length != 5) return false;
            boolean dom = cronField(f[2], t.getDayOfMonth(), 1, 31, null);
            boolean dow = cronField(f[4], t.getDayOfWeek().getValue() % 7, 0, 7, CRON_DAYS);
            boolean anyDom = f[2].equals("*") || f[2].equals("?");
            boolean anyDow = f[4].equals("*") || f[4].equals("?");
            return cronField(f[0], t.getMinute(), 0, 59, null)
                    && cronField(f[1], t.getHour(), 0, 23, null)
                    && cronField(f[3], t.getMonthValue(), 1, 12, CRON_MONTHS)
                    && (anyDom || anyDow ? dom && dow : dom || dow);
        } catch (RuntimeException e) {
            LOG.warning("Invalid cron expression '" + expr + "': " + e.getMessage());
            return false;
        }
    }

    private static boolean cronField(String field, int value, int min, int max, String[] names) {
        if (field.equals("*") || field.equals("?")) return true;
        for (String item : field.split(",")) {
            String[] stepped = item.trim().split("/", 2);
            int step = stepped.length > 1 ? Integer.parseInt(stepped[1]) : 1;
            if (step < 1) throw new IllegalArgumentException("step must be at least 1");
            int lo, hi;
            if (stepped[0].equals("*")) {
                lo = min; hi = max;
            } else if (stepped[0].contains("-")) {
                String[] r = stepped[0].split("-", 2);
                lo = cronValue(r[0], names); hi = cronValue(r[1], names);
            } else {
                lo = cronValue(stepped[0], names);
                hi = stepped.length > 1 ? max : lo;
            }
            // Day of week 7 is Sunday, like 0.
            for (int v = lo; v <= hi; v += step) if (v == value || max == 7 && v == 7 && value == 0) return true;
        }
        return false;
    }

    private static int cronValue(String s, String[] names) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(s)) return names == CRON_MONTHS ? i + 1 : i;
            }
        }
        return Integer.parseInt(s);
    }

    /** Returns true if today (as ISO DayOfWeek int, 1=Mon…7=Sun) is included in the job's day list. */
    private boolean isDayOfWeekMatch(DownloadJob job, int todayDow) {
        List<Integer> days = job.getScheduleDaysOfWeek();
        // An empty or missing list matches every day, so a weekly job with no days runs on the
        // first check 7 days after its last run.
        if (days == null || days.isEmpty()) return true; // empty = any weekday
        return days.contains(todayDow);
    }

    private void runJobAsync(DownloadJob job) {
        if (downloadService == null) {
            LOG.warning("DownloadService not set — cannot execute scheduled job: " + job.getName());
            return;
        }

        Thread t = new Thread(() -> {
            // The ID is added inside the new thread, so isJobRunning may still return false just
            // after runJobAsync returns.
            runningIds.add(job.getId());
            fireStatusChange();

            // Each run writes to a sub-directory named after the execution timestamp
            String runTimestamp = "Scheduled_Export_"
                    + java.time.LocalDateTime.now()
                             .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String baseOutputDir = job.getOutputDirectory();
            String runOutputDir  = (baseOutputDir != null && !baseOutputDir.isBlank())
                    ? Path.of(baseOutputDir).resolve(runTimestamp).toString()
                    : runTimestamp;

            // Use a copy of the job with the sub-dir so executeJob()
            // (which reads job.getOutputDirectory()) writes into sub-dir,
            // while the original job is kept clean with the base path.
            DownloadJob runJob;
            try {
                // The JSON round-trip gives a separate object, so the timestamped sub-directory is
                // never persisted into the job's .job file.
                runJob = DownloadJob.fromJson(job.toJson());
            } catch (Exception cloneEx) {
                LOG.warning("Job clone failed, running on original: " + cloneEx.getMessage());
                runJob = job;
            }
            runJob.setOutputDirectory(runOutputDir);

            // Initialize history (status updated below before saving)
            JobHistory history = new JobHistory();
            history.setId(UUID.randomUUID().toString());
            history.setJobId(job.getId());
            history.setJobName(job.getName());
            history.setStatus(JobHistory.Status.RUNNING);
            history.setStartedAt(Instant.now());
            history.setSource("SCHEDULED");
            history.setJobTypeName(fmtJobTypeName(job));
            history.setOutputDirectory(runOutputDir);

            try {
                downloadService.executeJob(runJob, history);
                // executeJob reports per-item errors through the history's error count. Any count
                // above zero gives PARTIAL instead of SUCCESS.
                history.setStatus(history.getErrorCount() > 0
                        ? JobHistory.Status.PARTIAL : JobHistory.Status.SUCCESS);
            } catch (Exception e) {
                history.setStatus(JobHistory.Status.EXCEPTION);
                history.setErrorMessage(e.getMessage());
                LOG.severe("Scheduled job failed: " + job.getName() + " — " + e.getMessage());
                // Set before notifying so the email's {dateTime} has a value. It is set again in
                // finally.
                history.setFinishedAt(Instant.now());
                sendFailureNotification(job, history);
            } finally {
                // Safety net — ensures history is saved even if a throwable escapes the catch above
                if (history.getStatus() == JobHistory.Status.RUNNING) {
                    history.setStatus(JobHistory.Status.EXCEPTION);
                }
                history.setFinishedAt(Instant.now());
                // This stamp drives isDue for every schedule type, including runs started through
                // runJobNow.
                job.setLastRunAt(Instant.now());
                // Restores the base path in case the clone failed and the original job carried the
                // per-run sub-directory.
                job.setOutputDirectory(baseOutputDir);
                try {
                    persistJob(job);
                    saveHistory(history);
                } catch (IOException e2) {
                    LOG.warning("Failed to save job state: " + e2.getMessage());
                }
                // Fired once the run's history is saved, so a reloaded list shows this run.
                runningIds.remove(job.getId());
                fireStatusChange();
            }
        }, "job-" + job.getId().substring(0, Math.min(8, job.getId().length())));
        t.setDaemon(true);
        t.start();
    }

    // ────────────────────────────────────────────────────────────────────────
    // Failure notification
    // ────────────────────────────────────────────────────────────────────────

    private void sendFailureNotification(DownloadJob job, JobHistory history) {
        SalesforceClient client = this.sfClient;
        if (client == null) return;

        ConfigManager cfg;
        try { cfg = ConfigManager.getInstance(); } catch (Exception e) { return; }
        if (!cfg.isNotifyOnFailure()) return;

        String toEmails = cfg.getNotifToEmails();
        // Notifications are sent only when a client is set, the config loads, notify-on-failure is
        // on and there is at least one recipient.
        if (toEmails.isBlank()) return;

        String ccEmails  = cfg.getNotifCcEmails();
        String subjectTpl = cfg.getNotifSubject();
        String bodyTpl    = cfg.getNotifBody();

        String jobName  = job.getName() != null ? job.getName() : job.getId();
        String errorMsg = history.getErrorMessage() != null
                ? history.getErrorMessage() : "Unknown error";
        String dateTime;
        if (history.getFinishedAt() != null) {
            var zdt = java.time.ZonedDateTime.ofInstant(
                    history.getFinishedAt(), java.time.ZoneId.systemDefault());
            dateTime = zdt.format(java.time.format.DateTimeFormatter.ofPattern(
                    "yyyy-MM-dd HH:mm:ss z"));
        } else {
            dateTime = Instant.now().toString();
        }

        String subject = subjectTpl.replace("{jobName}", jobName).replace("{error}", errorMsg)
                                   .replace("{dateTime}", dateTime);
        String body    = bodyTpl.replace("{jobName}", jobName).replace("{error}", errorMsg)
                                .replace("{dateTime}", dateTime);

        // The email goes out on its own daemon thread, so a slow or failing send does not delay
        // the job thread's cleanup.
        Thread emailThread = new Thread(() -> {
            try {
                // A blank CC list is passed as null rather than as an empty string.
                client.sendEmailSimple(toEmails, ccEmails.isBlank() ? null : ccEmails, subject, body);
                LOG.info("Failure notification sent for job: " + jobName);
            } catch (Exception ex) {
                LOG.warning("Could not send failure notification for job '"
                        + jobName + "': " + ex.getMessage());
            }
        }, "notif-" + job.getId().substring(0, Math.min(8, job.getId().length())));
        emailThread.setDaemon(true);
        emailThread.start();
    }

    /** Load history records filtered by source ("SCHEDULED" or "MANUAL"). */
    public List<JobHistory> loadHistoryBySource(String source) {
        List<JobHistory> all = loadHistory(null);
        // loadHistory(null) returns a fresh list, so removing entries here does not affect any
        // shared state.
        all.removeIf(h -> !source.equals(h.getSource()));
        return all;
    }

    /**
     * Returns the start-instant of the most recent SUCCESS or PARTIAL manual run
     * for the given job type name, or null if none exists.
     */
    public Instant getLastManualRunDate(String jobTypeName) {
        return loadHistoryBySource("MANUAL").stream()
            .filter(h -> jobTypeName.equals(h.getJobTypeName()))
            .filter(h -> h.getStatus() == JobHistory.Status.SUCCESS
                      || h.getStatus() == JobHistory.Status.PARTIAL)
            .map(JobHistory::getStartedAt)
            .filter(java.util.Objects::nonNull)
            .max(java.util.Comparator.naturalOrder())
            .orElse(null);
    }

    /** Delete history records for a job (or all if jobId == null). */
    public void clearHistory(String jobId) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(historyDir, "*.json")) {
            for (Path p : ds) {
                try {
                    JSONObject obj = new JSONObject(FileUtil.readUtf8(p));
                    if (jobId == null || jobId.equals(obj.optString("jobId"))) {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            LOG.warning("Error clearing history: " + e.getMessage());
        }
    }

    /** Delete history records for a specific source ("MANUAL" or "SCHEDULED"). */
    public void clearHistoryBySource(String source) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(historyDir, "*.json")) {
            for (Path p : ds) {
                try {
                    JSONObject obj = new JSONObject(FileUtil.readUtf8(p));
                    if (source.equals(obj.optString("source"))) {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            LOG.warning("Error clearing history by source: " + e.getMessage());
        }
    }

    /** Returns a user-facing label for scheduled/persisted jobs. */
    private static String fmtJobTypeName(DownloadJob j) {
        // These labels are stored in history and matched by getLastManualRunDate, so renaming one
        // stops older records from matching.
        DownloadJob.JobType jt = j.getJobType();
        if (jt == null) return "—";
        if (jt == DownloadJob.JobType.BULK_DOWNLOAD) {
            DownloadJob.FileType ft = j.getFileType();
            if (ft == DownloadJob.FileType.STATIC_RESOURCES) return "Static Resources";
            if (ft == DownloadJob.FileType.DOCUMENTS)        return "Documents";
            return "Bulk Download";
        }
        return switch (jt) {
            case RECORD_DOWNLOAD -> "From Records";
            case CSV_DOWNLOAD    -> "Via CSV";
            case NOTES_DOWNLOAD  -> "Notes";
            case LIST_VIEW_DOWNLOAD -> "Via List Views";
            default              -> jt.name();
        };
    }

    private void persistJob(DownloadJob job) throws IOException {
        // Each job has one file named by its ID, so writing again overwrites the previous state.
        FileUtil.writeUtf8(jobsDir.resolve(job.getId() + ".job"),
                job.toJson().toString(2));
    }

    private void loadAllJobs() {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(jobsDir, "*.job")) {
            for (Path p : ds) {
                try {
                    String json = FileUtil.readUtf8(p);
                    DownloadJob job = DownloadJob.fromJson(new JSONObject(json));
                    // The map key is the ID read from the JSON, not the file name.
                    jobs.put(job.getId(), job);
                } catch (Exception e) {
                    LOG.warning("Skipping malformed job file: " + p + " — " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LOG.warning("Could not read jobs directory: " + e.getMessage());
        }
    }
}
