/*
 * Downloads Salesforce content to local disk: it builds SOQL for each kind of record, runs it
 * through the client, then writes each record's binary body to a file whose name and folder come
 * from the job's naming and grouping settings. ContentDocument and Attachment downloads spread
 * over a four-thread pool per call, while StaticResource, Document and note downloads run one
 * record at a time on the calling thread. Notes are fetched as text and written as plain text, as
 * DOCX through POI, or as PDF through a small built-in writer, either one file per note or merged
 * per linked record. A shared cancelled flag, the list of live pools, an optional progress
 * callback and an optional daily-limit hook tie the paths together. executeJob is the main entry
 * point and also keeps the incremental last-run timestamp file.
 */
package com.selnorio.sfdc.sf;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core download engine. Handles ContentDocument, classic Attachment,
 * StaticResource, Document, and SNOTE content. Uses a two-step approach:
 *   1. SOQL query to get metadata
 *   2. Parallel streaming binary downloads
 */
public class SalesforceFileDownloader {
    private static final Logger LOG = Logger.getLogger(SalesforceFileDownloader.class.getName());

    /**
     * Shared by every download path and called from pool worker threads, up to four at once per
     * parallel download and up to eight during a FILES_AND_ATTACHMENTS run.
     */
    private final SalesforceClient sf;
    /**
     * Read by every download loop and by each queued pool task before it starts; volatile so that
     * a cancel from another thread is seen without locking. It is set by cancel() and also when
     * the daily-limit hook throws. No method here clears it, so later calls on the same instance
     * stop before their first record.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the pools of the parallel downloads now running so cancel() can stop them. It is
     * copy-on-write because pools are added and removed from different threads while cancel() may
     * be iterating.
     */
    private final List<ExecutorService> activePools = new CopyOnWriteArrayList<>();
    /**
     * Optional; when null, notifyProgress does nothing. It is called from pool worker threads as
     * well as the calling thread, so it can run on several threads at once.
     */
    private Consumer<ProgressUpdate> progressCallback;
    /**
     * Optional check run before each record is downloaded. An IllegalStateException from it stops
     * the parallel paths, which rethrow it after their pool drains. In the sequential paths any
     * exception from it leaves the method at once.
     */
    private Runnable dailyLimitHook;

    public SalesforceFileDownloader(SalesforceClient sf) {
        this.sf = sf;
    }

    public void setProgressCallback(Consumer<ProgressUpdate> cb) {
        this.progressCallback = cb;
    }

    public void setDailyLimitHook(Runnable hook) {
        this.dailyLimitHook = hook;
    }

    private void checkDailyLimit() {
        if (dailyLimitHook != null) dailyLimitHook.run();
    }

    /**
     * shutdownNow drops queued pool tasks and interrupts running ones. The flag makes each loop
     * stop before its next record, including the sequential loops that use no pool.
     */
    public void cancel() {
        cancelled = true;
        activePools.forEach(ExecutorService::shutdownNow);
    }

    // ── Entry points ─────────────────────────────────────────────────────────

    /** Download ContentDocument (Files) for the given job */
    public DownloadResult downloadContentDocuments(DownloadJob job) throws Exception {
        // Card index 0 tags the progress updates of this path.
        return downloadFiles(job, "ContentDocument", 0);
    }

    /** Download classic Attachment objects for the given job */
    public DownloadResult downloadAttachments(DownloadJob job) throws Exception {
        // Goes through the parallel attachment path with card index 0.
        return downloadAttachmentFiles(job, 0);
    }

    /** Download StaticResource objects for the given job */
    public DownloadResult downloadStaticResources(DownloadJob job) throws Exception {
        return downloadLegacyFiles(job, "StaticResource");
    }

    /** Download legacy Document objects for the given job */
    public DownloadResult downloadDocuments(DownloadJob job) throws Exception {
        return downloadLegacyFiles(job, "Document");
    }

    /** Download Content Notes (SNOTE) and classic Note records for the given job */
    public DownloadResult downloadNotes(DownloadJob job) throws Exception {
        // Runs Content Notes first and classic Notes second, into the same output directory; an
        // exception from the first skips the second. totalFiles is set to success plus errors
        // because mergeInto does not carry totalFiles across.
        DownloadResult combined = new DownloadResult();
        // 1. Modern Content Notes
        DownloadResult content = downloadContentNotes(job);
        mergeInto(combined, content);
        // 2. Classic Notes
        DownloadResult classic = downloadClassicNotes(job);
        mergeInto(combined, classic);
        combined.totalFiles = combined.success + combined.errors;
        return combined;
    }

    /** Execute a complete DownloadJob based on its FileType */
    public DownloadResult executeJob(DownloadJob job) throws Exception {
        // Captured before any query, so the timestamp written at the end marks the start of this
        // run. Records created while the run was going on fall after it and are taken by the next
        // incremental run.
        Instant startTime = Instant.now();
        // Resolve automatic incremental timestamp
        if (job.isIncrementalMode() && job.getLastRunAt() == null) {
            // An explicit lastRunAt on the job wins, and the marker file is read only when it is
            // null. A missing or unreadable file leaves it null, which drops the CreatedDate
            // condition and downloads everything.
            job.setLastRunAt(readLastRunTimestamp(job.getOutputDirectory()));
        }
        // Single-type jobs get a copy of the job pointing at a per-type subfolder; the two
        // combined types build their own subfolder copies inside.
        DownloadResult result = switch (job.getFileType()) {
            case FILES        -> downloadContentDocuments(withSubDir(job, "ContentDocument"));
            case ATTACHMENTS  -> downloadAttachments(withSubDir(job, "Attachment"));
            case STATIC_RESOURCES -> downloadStaticResources(withSubDir(job, "StaticResource"));
            case DOCUMENTS    -> downloadDocuments(withSubDir(job, "Document"));
            // FILES_AND_ATTACHMENTS downloads in parallel
            case FILES_AND_ATTACHMENTS -> downloadFilesAndAttachments(job);
            case ALL          -> downloadAll(job);
        };
        // Write timestamp only after a run that went through (exceptions propagate before this); a
        // cancelled or stopped run skipped records that the next run must still take.
        if (job.isIncrementalMode() && !cancelled) writeLastRunTimestamp(job.getOutputDirectory(), startTime);
        return result;
    }

    private static final String LAST_RUN_FILE = ".sfdc_last_run";

    /**
     * Returns null on a blank directory, a missing file, or any read or parse error, so a damaged
     * marker means a full download.
     */
    private Instant readLastRunTimestamp(String outputDir) {
        if (outputDir == null || outputDir.isBlank()) return null;
        try {
            Path f = Path.of(outputDir).resolve(LAST_RUN_FILE);
            if (!Files.exists(f)) return null;
            return Instant.parse(Files.readString(f).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Failures are only logged, because the download has already finished. The next run then reads
     * an older marker or none and fetches more records, not fewer.
     */
    private void writeLastRunTimestamp(String outputDir, Instant timestamp) {
        if (outputDir == null || outputDir.isBlank()) return;
        try {
            Path dir = Path.of(outputDir);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(LAST_RUN_FILE), timestamp.toString());
        } catch (Exception e) {
            LOG.warning("Could not write last-run timestamp: " + e.getMessage());
        }
    }

    /** Parallel download of both Files and Attachments */
    private DownloadResult downloadFilesAndAttachments(DownloadJob job) throws Exception {
        // Both subfolders are created before either half starts.
        Path baseDir = Path.of(job.getOutputDirectory());
        Files.createDirectories(baseDir.resolve("ContentDocument"));
        Files.createDirectories(baseDir.resolve("Attachment"));

        // Run both downloads in parallel using CompletableFuture
        ExecutorService outerPool = Executors.newFixedThreadPool(2);

        // Checked exceptions are wrapped so the lambda fits Supplier; join later rethrows them
        // wrapped again in a CompletionException.
        CompletableFuture<DownloadResult> filesFut = CompletableFuture.supplyAsync(() -> {
            try {
                return downloadFiles(withSubDir(job, "ContentDocument"), "ContentDocument", 0);
            } catch (Exception e) { throw new RuntimeException(e); }
        }, outerPool);

        CompletableFuture<DownloadResult> attachFut = CompletableFuture.supplyAsync(() -> {
            try {
                // Card index 1 lets a progress listener tell the attachment half from the file
                // half, which reports as 0. Each half creates its own four-thread pool, so up to
                // eight downloads run at once.
                return downloadAttachmentFiles(withSubDir(job, "Attachment"), 1);
            } catch (Exception e) { throw new RuntimeException(e); }
        }, outerPool);

        // If either side throws, join raises a CompletionException and the method exits before
        // merging, so executeJob skips the timestamp write. The pool is shut down either way.
        try {
            CompletableFuture.allOf(filesFut, attachFut).join();
        } finally {
            // Plain shutdown is enough here: allOf has already completed or failed, so neither
            // task is still running.
            outerPool.shutdown();
        }

        DownloadResult combined = new DownloadResult();
        // These joins return at once because allOf has completed.
        mergeInto(combined, filesFut.join());
        mergeInto(combined, attachFut.join());
        combined.totalFiles = combined.success + combined.errors;
        return combined;
    }

    /**
     * Runs the four types one after another, each into its own subfolder; notes are not part of
     * this run. An exception from any step, the daily-limit hook included, ends the whole run and
     * drops the counts gathered so far.
     */
    private DownloadResult downloadAll(DownloadJob job) throws Exception {
        DownloadResult combined = new DownloadResult();
        mergeInto(combined, downloadContentDocuments(withSubDir(job, "ContentDocument")));
        mergeInto(combined, downloadAttachments(withSubDir(job, "Attachment")));
        mergeInto(combined, downloadDocuments(withSubDir(job, "Document")));
        mergeInto(combined, downloadStaticResources(withSubDir(job, "StaticResource")));
        combined.totalFiles = combined.success + combined.errors;
        return combined;
    }

    /**
     * Adds counts, bytes and error messages together; totalFiles is left for the caller to set.
     */
    private void mergeInto(DownloadResult dest, DownloadResult src) {
        dest.success += src.success;
        dest.errors += src.errors;
        dest.totalBytes += src.totalBytes;
        dest.errorDetails.addAll(src.errorDetails);
    }

    /** Creates a job copy with an output dir subfolder */
    private DownloadJob withSubDir(DownloadJob original, String subDir) {
        // Copies the job's settings field by field and appends subDir to the output directory. For
        // example, base "out" with "Attachment" gives "out/Attachment" on a Unix-style path. The
        // original job is not changed.
        DownloadJob copy = new DownloadJob();
        copy.setId(original.getId());
        copy.setConnectionId(original.getConnectionId());
        copy.setJobType(original.getJobType());
        copy.setFileType(original.getFileType());
        copy.setRecordIds(original.getRecordIds());
        copy.setSobjectNames(original.getSobjectNames());
        copy.setFilterSoql(original.getFilterSoql());
        copy.setOutputDirectory(Path.of(original.getOutputDirectory()).resolve(subDir).toString());
        copy.setNamingMode(original.getNamingMode());
        copy.setGroupByRecord(original.isGroupByRecord());
        copy.setGroupFolderMode(original.getGroupFolderMode());
        copy.setIncrementalMode(original.isIncrementalMode());
        copy.setLastRunAt(original.getLastRunAt());
        copy.setNotesFormat(original.getNotesFormat());
        copy.setMergeNotes(original.isMergeNotes());
        copy.setCsvFilePath(original.getCsvFilePath());
        copy.setCsvObjectName(original.getCsvObjectName());
        copy.setListViewId(original.getListViewId());
        return copy;
    }

    // ── Core file download (ContentDocument) ─────────────────────────────────

    private DownloadResult downloadFiles(DownloadJob job, String sobjectName, int cardIndex) throws Exception {
        DownloadResult result = new DownloadResult();
        Path outDir = Path.of(job.getOutputDirectory());

        // Step 1: Build SOQL query
        String soql = buildContentDocumentSoql(job);
        LOG.info("Querying: " + soql);

        JSONObject queryResult = sf.soqlQuery(soql);
        // A missing records array is treated the same as an empty one, and the method returns a
        // result with all counts at 0.
        JSONArray records = queryResult.optJSONArray("records");

        if (records == null || records.isEmpty()) {
            LOG.info("No content documents found matching criteria");
            return result;
        }

        result.totalFiles = records.length();
        // An initial 0-of-N update lets a listener show the total before any file finishes.
        notifyProgress(cardIndex, 0, records.length(), 0);

        // Step 2: Parallel download
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Registered so cancel() can shut it down mid-run, and removed again once it has drained.
        activePools.add(pool);
        AtomicInteger completed = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        AtomicLong totalBytes = new AtomicLong();
        List<java.util.concurrent.Future<?>> futures = new ArrayList<>();
        // Holds a daily-limit failure so the method can first wait for the tasks already submitted
        // and record their counts, then rethrow it.
        IllegalStateException limitEx = null;

        // One task is submitted per record. The limit hook runs on this thread before each
        // submission, so it counts records queued rather than records finished.
        for (int i = 0; i < records.length() && !cancelled; i++) {
            try { checkDailyLimit(); } catch (IllegalStateException ex) {
                // Setting the shared flag makes queued tasks that have not started return without
                // downloading. In a FILES_AND_ATTACHMENTS run it also stops the other half.
                limitEx = ex; cancelled = true; break;
            }
            JSONObject record = records.getJSONObject(i);
            int recordIndex = i;
            futures.add(pool.submit(() -> {
                // Tasks skipped here count as neither success nor error, so after a cancel success
                // plus errors can be less than totalFiles.
                if (cancelled) return;
                try {
                    long bytes = downloadSingleContentDocument(record, outDir, job);
                    totalBytes.addAndGet(bytes);
                    int done = completed.incrementAndGet();
                    // done counts finished downloads only, so failures do not advance the progress
                    // count. Updates from different threads can arrive out of order.
                    notifyProgress(cardIndex, done, records.length(), totalBytes.get());
                } catch (Exception e) {
                    errors.incrementAndGet();
                    String err = "Error downloading record " + recordIndex + ": " + e.getMessage();
                    LOG.warning(err);
                    // errorDetails is a plain ArrayList shared by all workers, so each addition
                    // locks on the list itself.
                    synchronized (result.errorDetails) {
                        result.errorDetails.add(err);
                    }
                }
            }));
        }

        pool.shutdown();
        // Waits up to two hours for the queued tasks to finish before the counters are read.
        pool.awaitTermination(2, TimeUnit.HOURS);
        activePools.remove(pool);

        result.success = completed.get();
        result.errors = errors.get();
        result.totalBytes = totalBytes.get();
        if (limitEx != null) throw limitEx;
        return result;
    }

    private long downloadSingleContentDocument(JSONObject row, Path outDir, DownloadJob job) throws Exception {
        // Rows from ContentDocumentLink nest the document under ContentDocument. Rows from a
        // direct ContentDocument query carry the fields at the top level and have no LinkedEntity,
        // so those files go to the base folder.
        JSONObject cd = row.optJSONObject("ContentDocument");
        if (cd == null) cd = row; // fallback for direct ContentDocument query

        String title = cd.optString("Title", "unnamed");
        String ext = cd.optString("FileExtension", "");

        // Step 1: Get linked entity info
        String linkedEntityId = row.optString("LinkedEntityId", "");
        JSONObject linkedEntity = row.optJSONObject("LinkedEntity");
        String linkedEntityName = linkedEntity != null ? linkedEntity.optString("Name", "") : "";

        // Step 2: Fetch the latest ContentVersion Id via separate query
        String contentDocId = cd.optString("Id", "");
        // Costs one extra query per document, run on the worker thread.
        String versionId = getLatestVersionId(contentDocId);
        // With no latest version nothing is written, and the task counts the document as completed
        // with 0 bytes. A failed lookup throws, and the task counts an error.
        if (versionId == null) return 0;

        String filename = buildFilename(job, title, ext, contentDocId);

        // Step 3: Resolve output path
        Path targetDir = resolveOutputDir(outDir, job, linkedEntityName, linkedEntityId);
        Files.createDirectories(targetDir);
        Path targetFile = FileUtil.uniquePath(targetDir, filename);
        FileUtil.ensureParentDirs(targetFile);

        // Step 4: Stream download
        String downloadUrl = "/services/data/v62.0/sobjects/ContentVersion/" + versionId + "/VersionData";
        // A single-element array lets the lambda store the byte count the client reports. The
        // method returns the last count reported, or 0 if the callback never fires.
        long[] bytes = {0};
        // CREATE with TRUNCATE_EXISTING overwrites any file already at targetFile instead of
        // appending to it.
        try (OutputStream out = new BufferedOutputStream(
                Files.newOutputStream(targetFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            sf.downloadToStream(downloadUrl, out, b -> bytes[0] = b);
        }
        return bytes[0];
    }

    /**
     * The id is escaped before it goes into the query text. Returns null when no latest version
     * exists; any query failure becomes an IOException, so the caller counts an error rather than
     * a 0-byte success.
     */
    private String getLatestVersionId(String contentDocId) throws IOException {
        try {
            String soql = "SELECT Id FROM ContentVersion WHERE ContentDocumentId = '"
                    + escapeSoql(contentDocId) + "' AND IsLatest = true LIMIT 1";
            JSONObject r = sf.soqlQuery(soql);
            JSONArray records = r.optJSONArray("records");
            if (records == null || records.isEmpty()) return null;
            return records.getJSONObject(0).optString("Id");
        } catch (Exception e) {
            LOG.warning("Could not get ContentVersion for " + contentDocId + ": " + e.getMessage());
            throw new IOException("Could not get ContentVersion for " + contentDocId + ": " + e.getMessage(), e);
        }
    }

    // ── Attachment download ───────────────────────────────────────────────────

    private DownloadResult downloadAttachmentFiles(DownloadJob job, int cardIndex) throws Exception {
        // Follows the same flow as downloadFiles, for Attachment rows: one query, then one task
        // per record on a four-thread pool. The daily-limit hook is checked on the submitting
        // thread, and its failure is rethrown after the pool drains.
        DownloadResult result = new DownloadResult();
        Path outDir = Path.of(job.getOutputDirectory());

        String soql = buildAttachmentSoql(job);
        LOG.info("Querying attachments: " + soql);

        JSONObject queryResult = sf.soqlQuery(soql);
        JSONArray records = queryResult.optJSONArray("records");

        if (records == null || records.isEmpty()) {
            LOG.info("No attachments found matching criteria");
            return result;
        }

        result.totalFiles = records.length();
        notifyProgress(cardIndex, 0, records.length(), 0);

        ExecutorService pool = Executors.newFixedThreadPool(4);
        activePools.add(pool);
        AtomicInteger completed = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        AtomicLong totalBytes = new AtomicLong();
        IllegalStateException limitEx2 = null;

        for (int i = 0; i < records.length() && !cancelled; i++) {
            try { checkDailyLimit(); } catch (IllegalStateException ex) {
                limitEx2 = ex; cancelled = true; break;
            }
            JSONObject record = records.getJSONObject(i);
            int recordIndex = i;
            pool.submit(() -> {
                if (cancelled) return;
                try {
                    long bytes = downloadSingleAttachment(record, outDir, job);
                    totalBytes.addAndGet(bytes);
                    int done = completed.incrementAndGet();
                    notifyProgress(cardIndex, done, records.length(), totalBytes.get());
                } catch (Exception e) {
                    errors.incrementAndGet();
                    String err = "Error downloading attachment " + recordIndex + ": " + e.getMessage();
                    LOG.warning(err);
                    synchronized (result.errorDetails) { result.errorDetails.add(err); }
                }
            });
        }

        pool.shutdown();
        pool.awaitTermination(2, TimeUnit.HOURS);
        activePools.remove(pool);

        result.success = completed.get();
        result.errors = errors.get();
        result.totalBytes = totalBytes.get();
        if (limitEx2 != null) throw limitEx2;
        return result;
    }

    private long downloadSingleAttachment(JSONObject record, Path outDir, DownloadJob job) throws Exception {
        // When the Parent relationship is absent the parent name falls back to the parent id, so
        // grouping by name still produces a folder.
        String id = record.optString("Id", "");
        String name = record.optString("Name", "unnamed");
        String parentId = record.optString("ParentId", "");
        JSONObject parent = record.optJSONObject("Parent");
        String parentName = parent != null ? parent.optString("Name", "") : parentId;

        // Splits at the last dot only when that dot is past position 0. "archive.tar.gz" gives
        // base "archive.tar" and ext "gz", while ".env" or "README" keep the whole name as base
        // with no extension.
        String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        // In RECORD_ID naming mode the extension is dropped and the Attachment id alone names the
        // file.
        String filename = buildFilename(job, base, ext, id);

        Path targetDir = resolveOutputDir(outDir, job, parentName, parentId);
        Files.createDirectories(targetDir);
        Path targetFile = FileUtil.uniquePath(targetDir, filename);
        FileUtil.ensureParentDirs(targetFile);

        // The Body endpoint's bytes are written through the buffered file stream as the client
        // delivers them.
        String downloadUrl = "/services/data/v62.0/sobjects/Attachment/" + id + "/Body";
        long[] bytes = {0};
        try (OutputStream out = new BufferedOutputStream(
                Files.newOutputStream(targetFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            sf.downloadToStream(downloadUrl, out, b -> bytes[0] = b);
        }
        return bytes[0];
    }

    // ── Shared legacy file downloader (Attachment/StaticResource/Document) ───

    private DownloadResult downloadLegacyFiles(DownloadJob job, String sobjectName) throws Exception {
        // Sequential path: one query with fields chosen by object type, then one download per
        // record on the calling thread, with failures caught and counted per record.
        DownloadResult result = new DownloadResult();
        Path outDir = Path.of(job.getOutputDirectory());

        String fields = switch (sobjectName) {
            case "Attachment"     -> "Id, Name, ParentId, Parent.Name, BodyLength";
            case "StaticResource" -> "Id, Name, ContentType, BodyLength";
            case "Document"       -> "Id, Name, FolderId, Folder.Name, BodyLength";
            default               -> "Id, Name";
        };

        // buildWhereClause filters on the record's own Id, so record ids here are StaticResource
        // or Document ids, not parent ids. With no filters the query reads, for example, "SELECT
        // Id, Name, ContentType, BodyLength FROM StaticResource".
        String soql = "SELECT " + fields + " FROM " + sobjectName + buildWhereClause(job);
        LOG.info("Querying: " + soql);

        JSONObject queryResult = sf.soqlQuery(soql);
        JSONArray records = queryResult.optJSONArray("records");

        if (records == null || records.isEmpty()) return result;
        result.totalFiles = records.length();

        for (int i = 0; i < records.length() && !cancelled; i++) {
            // Unlike the parallel paths, an exception from the hook is not caught here. It leaves
            // the method, and the counts gathered so far never reach the caller.
            checkDailyLimit();
            JSONObject record = records.getJSONObject(i);
            try {
                // Records without a Name get the name file_ followed by their index, for example
                // file_3.
                String name = record.optString("Name", "file_" + i);
                String parentName = "", parentId = "";

                if ("Attachment".equals(sobjectName)) {
                    JSONObject p = record.optJSONObject("Parent");
                    parentName = p != null ? p.optString("Name", "") : "";
                    parentId = record.optString("ParentId", "");
                } else if ("Document".equals(sobjectName)) {
                    // Documents are grouped by their folder. StaticResource has no parent, so both
                    // values stay blank and the file goes to the base folder.
                    JSONObject f = record.optJSONObject("Folder");
                    parentName = f != null ? f.optString("Name", "") : "";
                    parentId = record.optString("FolderId", "");
                }

                String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
                String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
                String filename = buildFilename(job, base, ext, record.optString("Id", ""));

                Path targetDir = resolveOutputDir(outDir, job, parentName, parentId);
                Files.createDirectories(targetDir);
                Path targetFile = FileUtil.uniquePath(targetDir, filename);
                String downloadUrl = "/services/data/v62.0/sobjects/" + sobjectName + "/"
                        + record.getString("Id") + "/Body";

                try (OutputStream out = new BufferedOutputStream(
                        Files.newOutputStream(targetFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
                    // No byte callback is passed, so totalBytes stays 0 on this path and progress
                    // reports 0 bytes.
                    sf.downloadToStream(downloadUrl, out, null);
                }
                result.success++;
                // Progress uses card index 0 and counts successes only.
                notifyProgress(0, result.success, records.length(), result.totalBytes);
            } catch (Exception e) {
                result.errors++;
                result.errorDetails.add("Error on " + sobjectName + " " + record.optString("Id") + ": " + e.getMessage());
                LOG.warning(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Download Content Notes (SNOTE fileType) via two-step resolve:
     *   1. Query ContentVersion for SNOTE records → get version IDs + metadata
     *   2. Stream VersionData as binary to extract the plain-text body
     * The binary stream is stripped of any HTML tags to produce clean text.
     */
    private DownloadResult downloadContentNotes(DownloadJob job) throws Exception {
        DownloadResult result = new DownloadResult();
        Path outDir = Path.of(job.getOutputDirectory());

        // With no record ids the notes are not narrowed by record; with ids they are limited to
        // documents linked to those records. The job's filterSoql is used by neither query.
        String soql = job.getRecordIds().isEmpty()
                ? buildNotesDirectSoql(job)   // no record filter: query directly
                : buildNotesByRecordIdSoql(job); // filter via ContentDocumentLink

        JSONObject queryResult = sf.soqlQuery(soql);
        JSONArray records = queryResult.optJSONArray("records");

        if (records == null || records.isEmpty()) return result;
        result.totalFiles = records.length();

        // Merge mode: group notes by their linked record, one output file per group
        if (job.isMergeNotes()) {
            // The same result object is handed over, and the merged path later replaces its
            // totalFiles with success plus errors.
            return downloadMergedNotes(records, outDir, job, result);
        }
        notifyProgress(0, 0, records.length(), 0);

        for (int i = 0; i < records.length() && !cancelled; i++) {
            checkDailyLimit();
            JSONObject row = records.getJSONObject(i);
            try {
                String noteTitle = row.optString("Title", "Note_" + i);
                String versionId = row.optString("Id");
                // A row without a version id counts as an error but adds no entry to errorDetails.
                if (versionId == null || versionId.isBlank()) { result.errors++; continue; }

                String notefilename = buildNoteFilename(job, noteTitle, versionId);
                // Every note goes to a "Notes" folder when grouping is on, whichever folder mode
                // is set; otherwise it goes to the base folder.
                Path targetDir = resolveOutputDir(outDir, job, "Notes", "");
                Files.createDirectories(targetDir);
                Path targetFile = FileUtil.uniquePath(targetDir, notefilename);

                String downloadUrl = "/services/data/v62.0/sobjects/ContentVersion/" + versionId + "/VersionData";
                // The body is held in memory, decoded as UTF-8 and stripped of markup before it is
                // written. The size of the written file, not the size downloaded, is what gets
                // added to totalBytes.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                sf.downloadToStream(downloadUrl, buf, null);
                String rawBody = buf.toString(StandardCharsets.UTF_8);
                String plainText = stripHtml(rawBody);
                writeNoteFile(noteTitle, plainText, targetFile, job.getNotesFormat());
                result.success++;
                result.totalBytes += Files.size(targetFile);
                notifyProgress(0, result.success, records.length(), result.totalBytes);
            } catch (Exception e) {
                result.errors++;
                result.errorDetails.add("Note download error: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Download classic Note objects. In non-merge mode each note becomes its own file.
     * In merge mode all notes for a given parent record are combined into one file.
     */
    private DownloadResult downloadClassicNotes(DownloadJob job) throws Exception {
        DownloadResult result = new DownloadResult();
        Path outDir = Path.of(job.getOutputDirectory());

        StringBuilder soql = new StringBuilder(
            "SELECT Id, Title, Body, ParentId, Parent.Name, CreatedDate FROM Note");
        // Conditions are joined with AND; when there are none, the query has no WHERE clause at
        // all.
        List<String> conditions = new ArrayList<>();
        if (!job.getRecordIds().isEmpty()) {
            conditions.add("ParentId IN (" + buildIdList(job.getRecordIds()) + ")");
        }
        // The Notes tab's filters are on Note fields.
        if (!job.getFilterSoql().isBlank()) conditions.add(job.getFilterSoql());
        if (job.isIncrementalMode() && job.getLastRunAt() != null) {
            // Instant.toString gives unquoted ISO-8601 UTC text, which SOQL reads as a datetime
            // literal. Only notes created after the last run are taken, so edits to older notes
            // are not picked up.
            conditions.add("CreatedDate > " + job.getLastRunAt().toString());
        }
        if (!conditions.isEmpty()) soql.append(" WHERE ").append(String.join(" AND ", conditions));

        String query = soql.toString();
        LOG.info("Querying classic notes: " + query);

        JSONObject qr;
        try {
            qr = sf.soqlQuery(query);
        } catch (Exception e) {
            // Query failure skips classic notes instead of failing the job
            LOG.info("Classic Note query skipped: " + e.getMessage());
            return result;
        }
        JSONArray records = qr.optJSONArray("records");
        if (records == null || records.isEmpty()) { LOG.info("No classic Note records found"); return result; }
        result.totalFiles = records.length();
        notifyProgress(0, 0, records.length(), 0);

        if (job.isMergeNotes()) {
            return downloadClassicNotesMerged(records, outDir, job, result);
        }

        for (int i = 0; i < records.length() && !cancelled; i++) {
            checkDailyLimit();
            JSONObject rec = records.getJSONObject(i);
            try {
                // Classic bodies come straight from the query and are written without going
                // through stripHtml.
                String title = rec.optString("Title", "Note_" + i);
                String body  = rec.optString("Body",  "");
                String id    = rec.optString("Id", "");
                String fname = buildNoteFilename(job, title, id);
                Path targetDir = resolveOutputDir(outDir, job, "Notes", "");
                Files.createDirectories(targetDir);
                Path targetFile = FileUtil.uniquePath(targetDir, fname);
                writeNoteFile(title, body != null ? body : "", targetFile, job.getNotesFormat());
                result.success++;
                result.totalBytes += Files.size(targetFile);
                notifyProgress(0, result.success, records.length(), result.totalBytes);
            } catch (Exception e) {
                result.errors++;
                result.errorDetails.add("Classic note error [" + i + "]: " + e.getMessage());
            }
        }
        return result;
    }

    /** Merged-mode for classic notes: one output file per parent record */
    private DownloadResult downloadClassicNotesMerged(JSONArray records, Path outDir,
            DownloadJob job, DownloadResult result) throws Exception {
        // Groups notes by ParentId in the order first seen, and a record without a ParentId goes
        // to "_unknown". The first record of each parent supplies the display name, which falls
        // back to the id.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        Map<String, String> parentNames = new LinkedHashMap<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.getJSONObject(i);
            String pid = rec.optString("ParentId", "_unknown");
            JSONObject parent = rec.optJSONObject("Parent");
            String pname = parent != null ? parent.optString("Name", pid) : pid;
            groups.computeIfAbsent(pid, k -> new ArrayList<>()).add(rec);
            parentNames.putIfAbsent(pid, pname);
        }
        result.totalFiles = records.length();
        notifyProgress(0, 0, records.length(), 0);
        Path targetDir = resolveOutputDir(outDir, job, "Notes", "");
        Files.createDirectories(targetDir);
        for (var entry : groups.entrySet()) {
            if (cancelled) break;
            String pid = entry.getKey();
            String pname = parentNames.getOrDefault(pid, pid);
            List<JSONObject> recs = entry.getValue();
            String filename = buildMergedNoteFilename(job, pname, pid);
            Path targetFile = FileUtil.uniquePath(targetDir, filename);
            List<NoteEntry> entries = new ArrayList<>();
            for (JSONObject rec : recs) {
                // The hook runs per note while entries are collected. A limit failure leaves the
                // current group's file unwritten, while earlier groups are already on disk.
                checkDailyLimit();
                String title = rec.optString("Title", "");
                String date  = rec.optString("CreatedDate", "");
                String body  = rec.optString("Body", "");
                entries.add(new NoteEntry(title, date, body));
                // success counts a note as soon as it is collected, before its group's file is
                // written; if the write throws, the exception leaves the method.
                result.success++;
                notifyProgress(0, result.success, records.length(), result.totalBytes);
            }
            writeMergedNoteFile(entries, targetFile, job);
            // totalBytes grows once per written file, so progress updates inside a group report
            // only the bytes of earlier groups.
            result.totalBytes += Files.size(targetFile);
        }
        result.totalFiles = result.success + result.errors;
        return result;
    }

    /** Merged-mode: group notes by linked record and write one file per record */
    private DownloadResult downloadMergedNotes(JSONArray records, Path outDir, DownloadJob job, DownloadResult result) throws Exception {
        // Build a parent-group key for each note.
        // For job.getRecordIds(): look up ContentDocumentLink to find the LinkedEntityId & name.
        // Otherwise: group all SNOTEs under the single "_all" group (no specific parent).
        Map<String, String[]> docToLinkedEntity = new HashMap<>(); // docId -> [entityId, entityName]

        // Links are looked up only when record ids were given. A failed lookup is logged and
        // leaves the map empty, which puts every note in the "_all" group.
        if (!job.getRecordIds().isEmpty()) {
            List<String> docIds = new ArrayList<>();
            for (int i = 0; i < records.length(); i++)
                docIds.add(records.getJSONObject(i).optString("ContentDocumentId", ""));
            docIds.removeIf(String::isBlank);
            if (!docIds.isEmpty()) {
                try {
                    // Links are limited to the job's records, so other records a note is shared
                    // with are ignored. If a note is linked to several of the job's records, put
                    // keeps the last link returned and the note lands in that one group only.
                    String linkSoql = "SELECT ContentDocumentId, LinkedEntityId, LinkedEntity.Name " +
                        "FROM ContentDocumentLink WHERE ContentDocumentId IN (" +
                        docIds.stream().map(id -> "'" + id + "'").collect(Collectors.joining(",")) +
                        ") AND LinkedEntityId IN (" + buildIdList(job.getRecordIds()) + ")";
                    JSONArray links = sf.soqlQuery(linkSoql).optJSONArray("records");
                    if (links != null) {
                        for (int i = 0; i < links.length(); i++) {
                            JSONObject link = links.getJSONObject(i);
                            String docId   = link.optString("ContentDocumentId");
                            String entId   = link.optString("LinkedEntityId");
                            JSONObject le  = link.optJSONObject("LinkedEntity");
                            String entName = le != null ? le.optString("Name", entId) : entId;
                            docToLinkedEntity.put(docId, new String[]{entId, entName});
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("ContentDocumentLink lookup failed: " + e.getMessage());
                }
            }
        }

        // Group records by linked entity (or "_all" when no parent filter)
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        Map<String, String> groupNames = new LinkedHashMap<>(); // groupKey -> display name
        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.getJSONObject(i);
            String docId = rec.optString("ContentDocumentId", "");
            String[] parent = docToLinkedEntity.get(docId);
            // Notes with no matching link go into "_all" and are written together under the name
            // merged_notes.
            String key  = parent != null ? parent[0] : "_all";
            String name = parent != null ? parent[1] : "merged_notes";
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(rec);
            groupNames.putIfAbsent(key, name);
        }

        result.totalFiles = records.length();
        notifyProgress(0, 0, records.length(), 0);

        Path targetDir = resolveOutputDir(outDir, job, "Notes", "");
        Files.createDirectories(targetDir);

        for (var entry : groups.entrySet()) {
            if (cancelled) break;
            String groupKey  = entry.getKey();
            String groupName = groupNames.getOrDefault(groupKey, "merged_notes");
            List<JSONObject> group = entry.getValue();

            // The "_all" file name carries the current time in milliseconds, so each run writes a
            // new file rather than replacing the last one. Named groups use the linked record's
            // name or id, depending on the naming mode.
            String filename = "_all".equals(groupKey)
                    ? "merged_notes_" + System.currentTimeMillis() + "." + noteExtension(job.getNotesFormat())
                    : buildMergedNoteFilename(job, groupName, groupKey);
            Path targetFile = FileUtil.uniquePath(targetDir, filename);

            // Collect NoteEntry objects
            List<NoteEntry> entries = new ArrayList<>();
            for (JSONObject rec : group) {
                String title     = rec.optString("Title", "");
                String versionId = rec.optString("Id", "");
                // A blank version id counts as an error, and the note is left out of the merged
                // file.
                if (versionId.isBlank()) { result.errors++; continue; }

                String downloadUrl = "/services/data/v62.0/sobjects/ContentVersion/" + versionId + "/VersionData";
                // Checked per note right before its download; a limit failure propagates and the
                // current group's file is not written.
                checkDailyLimit();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                sf.downloadToStream(downloadUrl, buf, null);
                String plainText = stripHtml(buf.toString(StandardCharsets.UTF_8));
                entries.add(new NoteEntry(title, rec.optString("CreatedDate", ""), plainText));
                result.success++;
                notifyProgress(0, result.success, records.length(), result.totalBytes);
            }

            writeMergedNoteFile(entries, targetFile, job);
            result.totalBytes += Files.size(targetFile);
        }
        result.totalFiles = result.success + result.errors;
        return result;
    }

    /**
     * The format is matched case-insensitively. "DOC" produces a DOCX file, and anything other
     * than PDF or DOC is written as UTF-8 text.
     */
    private void writeNoteFile(String title, String body, Path target, String format) throws IOException {
        switch (format.toUpperCase()) {
            case "PDF" -> writePdfNote(title, body, target);
            case "DOC" -> writeDocxNote(title, body, target);
            default    -> Files.writeString(target, body, StandardCharsets.UTF_8);
        }
    }

    private void writeMergedNoteFile(List<NoteEntry> entries, Path target, DownloadJob job) throws IOException {
        // For PDF and DOC output, a null or blank separator falls back to a dashed line.
        String sep = (job.getNotesSeparator() != null && !job.getNotesSeparator().isBlank())
                ? job.getNotesSeparator() : "------------------------------";
        switch (job.getNotesFormat().toUpperCase()) {
            case "PDF" -> writeMergedPdf(entries, target, job.isNotesNewPage(), sep);
            case "DOC" -> writeMergedDocx(entries, target, job.isNotesNewPage(), sep);
            // The text writer reads the separator and the new-page setting from the job itself.
            // There, a blank separator is used as given and only null falls back to the dashed
            // line.
            default    -> writeMergedTxt(entries, target, job);
        }
    }

    // ── Native PDF writer (zero external dependencies) ────────────────────────
    // Produces a minimal PDF 1.4 with Helvetica / Helvetica-Bold and word-wrap.

    private void writePdfNote(String title, String body, Path target) throws IOException {
        MinimalPdfWriter.write(MinimalPdfWriter.fromNote(title, body), target);
    }

    private void writeMergedPdf(List<NoteEntry> entries, Path target, boolean newPage, String separator) throws IOException {
        MinimalPdfWriter.write(MinimalPdfWriter.fromNotes(entries, newPage, separator), target);
    }

    // ── DOCX / DOC writer via POI ─────────────────────────────────────────────

    private void writeDocxNote(String title, String body, Path target) throws IOException {
        // Both the document and the file stream are closed when the block ends, including when
        // writing fails.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream fos = Files.newOutputStream(target)) {
            addDocxTitle(doc, title);
            addDocxBody(doc, body);
            doc.write(fos);
        }
    }

    private void writeMergedDocx(List<NoteEntry> entries, Path target, boolean newPage, String separator) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); OutputStream fos = Files.newOutputStream(target)) {
            for (int i = 0; i < entries.size(); i++) {
                NoteEntry e = entries.get(i);
                // Each entry after the first is preceded either by a page break or by a paragraph
                // holding the separator text.
                if (i > 0) {
                    if (newPage) {
                        XWPFParagraph pbPara = doc.createParagraph();
                        pbPara.createRun().addBreak(BreakType.PAGE);
                    } else {
                        XWPFParagraph sepPara = doc.createParagraph();
                        sepPara.createRun().setText(separator);
                    }
                }
                addDocxTitle(doc, e.title());
                // The date paragraph is left out when the date is blank.
                if (!e.date().isBlank()) {
                    XWPFParagraph dp = doc.createParagraph();
                    XWPFRun dr = dp.createRun();
                    dr.setText("Date: " + e.date());
                    dr.setItalic(true);
                    dr.setFontSize(10);
                }
                addDocxBody(doc, e.body());
            }
            doc.write(fos);
        }
    }

    private void addDocxTitle(XWPFDocument doc, String title) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.setText(title);
        r.setBold(true);
        r.setFontSize(14);
    }

    private void addDocxBody(XWPFDocument doc, String body) {
        // The -1 limit keeps trailing empty lines, so "a\n\n" gives three paragraphs: "a" and two
        // blank ones, each written as a single space.
        for (String line : body.split("\n", -1)) {
            XWPFParagraph p = doc.createParagraph();
            XWPFRun r = p.createRun();
            r.setText(line.isBlank() ? " " : line);
            r.setFontSize(11);
        }
    }

    // ── TXT writers ───────────────────────────────────────────────────────────

    private void writeMergedTxt(List<NoteEntry> entries, Path target, DownloadJob job) throws IOException {
        // With two entries and a separator, the output is "Title: A\nDate: d\nbody\n", then "\n",
        // the separator and "\n\n", then the second entry, with nothing after the last one. In
        // new-page mode a single form-feed character sits between entries instead.
        String sep = job.isNotesNewPage()
                ? "\f"  // form-feed = new page in text files
                : "\n" + (job.getNotesSeparator() != null ? job.getNotesSeparator() :
                        "------------------------------") + "\n\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            NoteEntry e = entries.get(i);
            sb.append("Title: ").append(e.title()).append("\n");
            // The Date line is written even when the date is blank, unlike in the PDF and DOCX
            // writers.
            sb.append("Date: ").append(e.date()).append("\n");
            sb.append(e.body()).append("\n");
            if (i < entries.size() - 1) sb.append(sep);
        }
        Files.writeString(target, sb.toString(), StandardCharsets.UTF_8);
    }

    // ── Note filename helpers ─────────────────────────────────────────────────

    private record NoteEntry(String title, String date, String body) {}

    /**
     * RECORD_ID mode names the file by the id passed in, which is the ContentVersion id for
     * Content Notes and the Note id for classic notes; other modes use the title. The extension
     * always follows the notes format.
     */
    private String buildNoteFilename(DownloadJob job, String title, String versionId) {
        String ext = noteExtension(job.getNotesFormat());
        String safe = job.getNamingMode() == DownloadJob.NamingMode.RECORD_ID
                ? FileUtil.sanitizeFilename(versionId)
                : FileUtil.sanitizeFilename(title);
        return safe + "." + ext;
    }

    /**
     * In title mode the name is "Note_" plus the sanitized group name, so group "Acme" in text
     * format gives "Note_Acme.txt" if sanitizing leaves it unchanged. RECORD_ID mode uses the
     * group key instead, which is the parent id or "_unknown".
     */
    private String buildMergedNoteFilename(DownloadJob job, String groupName, String groupKey) {
        String ext = noteExtension(job.getNotesFormat());
        String safe = job.getNamingMode() == DownloadJob.NamingMode.RECORD_ID
                ? FileUtil.sanitizeFilename(groupKey)  // use parent record ID as filename
                : "Note_" + FileUtil.sanitizeFilename(groupName);
        return safe + "." + ext;
    }

    /**
     * Must stay in step with the switches in writeNoteFile and writeMergedNoteFile so the
     * extension matches the content written.
     */
    private static String noteExtension(String format) {
        return switch (format.toUpperCase()) {
            case "PDF" -> "pdf";
            case "DOC" -> "docx";
            default    -> "txt";
        };
    }

    /** Strip HTML tags and basic HTML entities to get plain text */
    private static String stripHtml(String html) {
        if (html == null) return "";
        // Tags are stripped before entities are decoded, so escaped markup such as "&lt;b&gt;"
        // survives as the text "<b>". Block tags add no line breaks: "<p>a</p><p>b</p>" becomes
        // "ab".
        return html
            .replaceAll("<[^>]+>", "")        // strip tags
            .replaceAll("&nbsp;", " ")
            .replaceAll("&lt;",   "<")
            .replaceAll("&gt;",   ">")
            .replaceAll("&quot;", "\"")
            .replaceAll("&#39;",  "'")
            .replaceAll("&apos;", "'")
            .replaceAll("&amp;",  "&");       // last, so "&amp;lt;" stays the text "&lt;"
    }

    /**
     * Builds one of two query shapes. With record ids it reads ContentDocumentLink, so each row
     * carries the linked record used for folder grouping, and a document linked to several of
     * those records yields one row, and so one file, per link. Without ids it reads
     * ContentDocument directly. filterSoql is inserted as written, so its field names must suit
     * the object queried in each shape.
     */
    private String buildContentDocumentSoql(DownloadJob job) {
        if (!job.getRecordIds().isEmpty()) {
            // Query via ContentDocumentLink to get LinkedEntityId + ContentDocument fields in one call
            StringBuilder q = new StringBuilder(
                    "SELECT LinkedEntityId, LinkedEntity.Name, " +
                    "ContentDocument.Id, ContentDocument.Title, ContentDocument.FileExtension, ContentDocument.ContentSize " +
                    "FROM ContentDocumentLink");
            List<String> conditions = new ArrayList<>();
            conditions.add("LinkedEntityId IN (" + buildIdList(job.getRecordIds()) + ")");
            if (!job.getFilterSoql().isBlank()) conditions.add(job.getFilterSoql());
            // The incremental condition goes through the ContentDocument relationship here,
            // because each row is a link record.
            if (job.isIncrementalMode() && job.getLastRunAt() != null)
                conditions.add("ContentDocument.CreatedDate > " + job.getLastRunAt().toString());
            q.append(" WHERE ").append(String.join(" AND ", conditions));
            return q.toString();
        } else {
            // No record filter: query ContentDocument directly
            StringBuilder q = new StringBuilder(
                    "SELECT Id, Title, FileExtension, ContentSize FROM ContentDocument");
            List<String> conditions = new ArrayList<>();
            if (!job.getFilterSoql().isBlank()) conditions.add(job.getFilterSoql());
            if (job.isIncrementalMode() && job.getLastRunAt() != null)
                conditions.add("CreatedDate > " + job.getLastRunAt().toString());
            if (!conditions.isEmpty()) q.append(" WHERE ").append(String.join(" AND ", conditions));
            return q.toString();
        }
    }

    /** Query SNOTE ContentVersions directly (no record filter) — single API call */
    private String buildNotesDirectSoql(DownloadJob job) {
        // Only the latest version of each SNOTE document is returned, so each note appears once.
        List<String> conds = new ArrayList<>();
        conds.add("ContentDocument.FileType = 'SNOTE'");
        conds.add("IsLatest = true");
        if (job.isIncrementalMode() && job.getLastRunAt() != null)
            conds.add("CreatedDate > " + job.getLastRunAt().toString());
        return "SELECT Id, Title, ContentDocumentId, CreatedDate, LastModifiedDate "
                + "FROM ContentVersion WHERE " + String.join(" AND ", conds);
    }

    /**
     * Build SOQL for Content Notes (SNOTE type) via two-step resolve:
     * Step 1: Get ContentDocumentIds linked to the given records → subquery
     * Step 2: Query ContentVersion where ContentDocumentId IN (...)
     */
    private String buildNotesByRecordIdSoql(DownloadJob job) {
        // A semi-join on ContentDocumentLink fetches notes linked to any of the given records in a
        // single call, and a note linked to several of them still appears only once.
        List<String> conds = new ArrayList<>();
        conds.add("ContentDocument.FileType = 'SNOTE'");
        conds.add("IsLatest = true");
        // Use nested subquery to find documents linked to the given records
        conds.add("ContentDocumentId IN " +
                "(SELECT ContentDocumentId FROM ContentDocumentLink " +
                "WHERE LinkedEntityId IN (" + buildIdList(job.getRecordIds()) + "))");
        if (job.isIncrementalMode() && job.getLastRunAt() != null)
            conds.add("CreatedDate > " + job.getLastRunAt().toString());
        return "SELECT Id, Title, ContentDocumentId, CreatedDate, LastModifiedDate "
                + "FROM ContentVersion WHERE " + String.join(" AND ", conds);
    }

    /**
     * Uses the same conditions as the other builders but filters on ParentId, so record ids here
     * are parent records.
     */
    private String buildAttachmentSoql(DownloadJob job) {
        StringBuilder q = new StringBuilder(
                "SELECT Id, Name, ParentId, Parent.Name, BodyLength FROM Attachment");
        List<String> conditions = new ArrayList<>();
        if (!job.getRecordIds().isEmpty()) conditions.add("ParentId IN (" + buildIdList(job.getRecordIds()) + ")");
        if (!job.getFilterSoql().isBlank()) conditions.add(job.getFilterSoql());
        if (job.isIncrementalMode() && job.getLastRunAt() != null)
            conditions.add("CreatedDate > " + job.getLastRunAt().toString());
        if (!conditions.isEmpty()) q.append(" WHERE ").append(String.join(" AND ", conditions));
        return q.toString();
    }

    /**
     * Returns an empty string, or a clause starting with a space that is ready to append after the
     * FROM object.
     */
    private String buildWhereClause(DownloadJob job) {
        List<String> conditions = new ArrayList<>();
        if (!job.getRecordIds().isEmpty()) conditions.add("Id IN (" + buildIdList(job.getRecordIds()) + ")");
        if (!job.getFilterSoql().isBlank()) conditions.add(job.getFilterSoql());
        if (job.isIncrementalMode() && job.getLastRunAt() != null)
            conditions.add("CreatedDate > " + job.getLastRunAt().toString());
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    /**
     * For example, ids a and O'B give 'a','O\'B'. An empty list gives an empty string; every
     * caller checks for a non-empty list first.
     */
    private String buildIdList(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (!sb.isEmpty()) sb.append(",");
            sb.append("'").append(escapeSoql(id)).append("'");
        }
        return sb.toString();
    }

    /**
     * Puts a backslash before each single quote, the SOQL escape for a quote inside a string
     * literal; for example, O'Brien becomes O\'Brien.
     */
    private String escapeSoql(String value) {
        return value.replace("'", "\\'");
    }

    /**
     * Returns baseDir when grouping is off or when both name and id are blank. BY_ID prefers the
     * id and falls back to the name; the other mode prefers the name and falls back to the id.
     * With grouping on, name "Acme" and id "001X", BY_ID resolves a folder named from 001X under
     * baseDir, and name mode one named from Acme.
     */
    private Path resolveOutputDir(Path baseDir, DownloadJob job, String parentName, String parentId) {
        if (!job.isGroupByRecord() || (parentName.isBlank() && parentId.isBlank())) return baseDir;
        String folder = job.getGroupFolderMode() == DownloadJob.GroupFolderMode.BY_ID
                ? FileUtil.sanitizeFilename(parentId.isBlank() ? parentName : parentId)
                : FileUtil.sanitizeFilename(parentName.isBlank() ? parentId : parentName);
        return FileUtil.safeResolve(baseDir, folder);
    }

    /**
     * RECORD_ID mode returns the sanitized id with no extension. Otherwise the extension is added
     * unless the sanitized title already ends with it: title "plan" with ext "pdf" gives
     * "plan.pdf", and "plan.pdf" stays as it is. The check is case-sensitive, so "PLAN.PDF"
     * becomes "PLAN.PDF.pdf", assuming sanitizing keeps these names.
     */
    private String buildFilename(DownloadJob job, String title, String ext, String recordId) {
        if (job.getNamingMode() == DownloadJob.NamingMode.RECORD_ID) {
            return FileUtil.sanitizeFilename(recordId);
        }
        String filename = FileUtil.sanitizeFilename(title);
        if (!ext.isBlank() && !filename.endsWith("." + ext)) {
            filename = filename + "." + ext;
        }
        return filename;
    }

    /**
     * Builds a new update for each call, and the callback runs on whichever thread calls this.
     */
    private void notifyProgress(int cardIndex, int completed, int total, long bytes) {
        if (progressCallback != null) {
            progressCallback.accept(new ProgressUpdate(cardIndex, completed, total, bytes));
        }
    }

    // ── Inner classes ────────────────────────────────────────────────────────

    public static class DownloadResult {
        /**
         * Mutable counters filled in by a single path or summed by mergeInto. totalFiles is the
         * queried record count on single parallel and sequential paths, and success plus errors on
         * combined and merged-note paths.
         */
        public int success, errors, totalFiles;
        public long totalBytes;
        /**
         * Worker threads add to it under a lock on the list; other code reads it only after the
         * pools have drained.
         */
        public List<String> errorDetails = new ArrayList<>();
    }

    /**
     * cardIndex is 1 for the attachment half of a FILES_AND_ATTACHMENTS run and 0 everywhere else;
     * filesCompleted counts successes only.
     */
    public record ProgressUpdate(int cardIndex, int filesCompleted, int filesTotal, long bytesDownloaded) {}

    // ── Minimal PDF 1.4 writer — no external dependencies ───────────────────

    /** Minimal PDF 1.4 writer using Helvetica/Helvetica-Bold. */
    private static final class MinimalPdfWriter {

        private static final float PAGE_H    = 842f; // A4
        private static final float MARGIN    = 50f;
        private static final float FONT_SIZE = 11f;
        /**
         * Gives 16.5 points between baselines.
         */
        private static final float LEADING   = FONT_SIZE * 1.50f;
        private static final int   WRAP_CHARS = 90;  // approx chars per line at this font size

        /**
         * pageBreak marks a line that only asks splitIntoPages to start a new page. Its empty text
         * is drawn only when the current page is still empty.
         */
        record PdfLine(String text, boolean bold, boolean pageBreak) {
            PdfLine(String text, boolean bold) { this(text, bold, false); }
        }

        /**
         * Builds the whole PDF in memory first so that each object's byte offset is known for the
         * cross-reference table, then writes the file in one call. For a two-page note n is 2, so
         * there are 8 objects, offsets has 9 slots with slot 0 unused, and the xref section starts
         * with "0 9".
         */
        static void write(List<PdfLine> lines, Path target) throws IOException {
            List<List<PdfLine>> pages = splitIntoPages(lines);
            int n = pages.size();

            // Object numbering:
            //   1 = Catalog
            //   2 = Pages root
            //   3 = Font Helvetica
            //   4 = Font Helvetica-Bold
            //   5+2*i   = PageObj  (for page i, 0-based)
            //   6+2*i   = ContentStream (for page i)
            int totalObjs = 4 + 2 * n;

            ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
            // Indexed by object number. Slot 0 stays 0 because object 0 is the free-list head,
            // which is written separately.
            long[] offsets = new long[totalObjs + 1];

            // Header
            writeStr(buf, "%PDF-1.4\n");

            // Obj 1 — Catalog
            offsets[1] = buf.size();
            writeStr(buf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

            // Obj 2 — Pages root
            StringBuilder kids = new StringBuilder("[");
            for (int i = 0; i < n; i++) {
                if (i > 0) kids.append(' ');
                kids.append(5 + 2 * i).append(" 0 R");
            }
            kids.append(']');
            // Each offset is taken just before its object is written, which is the position the
            // xref table must point to.
            offsets[2] = buf.size();
            writeStr(buf, "2 0 obj\n<< /Type /Pages /Kids " + kids + " /Count " + n + " >>\nendobj\n");

            // Obj 3 — Helvetica
            offsets[3] = buf.size();
            // Standard Type1 fonts are referenced by name and not embedded, with WinAnsiEncoding
            // applied to bytes above 127.
            writeStr(buf, "3 0 obj\n<< /Type /Font /Subtype /Type1"
                    + " /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");

            // Obj 4 — Helvetica-Bold
            offsets[4] = buf.size();
            writeStr(buf, "4 0 obj\n<< /Type /Font /Subtype /Type1"
                    + " /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>\nendobj\n");

            // Objs 5+2i (PageObj) and 6+2i (ContentStream) for each page
            for (int i = 0; i < n; i++) {
                int pageObjNum    = 5 + 2 * i;
                int contentObjNum = 6 + 2 * i;

                // ISO-8859-1 turns each char up to 0xFF into one byte, which covers everything
                // pdfEsc lets through. That makes /Length below the exact byte count of the
                // stream.
                byte[] content = buildContentStream(pages.get(i)).getBytes(StandardCharsets.ISO_8859_1);

                // PageObj
                offsets[pageObjNum] = buf.size();
                // MediaBox is 595 by PAGE_H points, and both fonts appear in every page's
                // resources as /F1 and /F2.
                writeStr(buf, pageObjNum + " 0 obj\n<< /Type /Page /Parent 2 0 R"
                        + " /MediaBox [0 0 595 " + (int) PAGE_H + "]"
                        + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >>"
                        + " /Contents " + contentObjNum + " 0 R >>\n"
                        + "endobj\n");

                // ContentStream
                offsets[contentObjNum] = buf.size();
                writeStr(buf, contentObjNum + " 0 obj\n<< /Length " + content.length + " >>\n"
                        + "stream\n");
                buf.write(content);
                // The newline before endstream is not counted in /Length.
                writeStr(buf, "\nendstream\nendobj\n");
            }

            // Cross-reference table
            long xrefOffset = buf.size();
            // Each xref entry is exactly 20 bytes, as PDF requires: a 10-digit offset, a space, a
            // 5-digit generation, a space, the n or f flag, then a space and a newline.
            writeStr(buf, "xref\n0 " + (totalObjs + 1) + "\n");
            writeStr(buf, "0000000000 65535 f \n");
            for (int obj = 1; obj <= totalObjs; obj++) {
                writeStr(buf, String.format("%010d 00000 n \n", offsets[obj]));
            }

            // Trailer
            writeStr(buf, "trailer\n<< /Size " + (totalObjs + 1) + " /Root 1 0 R >>\n");
            // startxref gives the byte offset of the xref keyword, which was recorded before the
            // table was written.
            writeStr(buf, "startxref\n" + xrefOffset + "\n%%EOF\n");

            Files.write(target, buf.toByteArray());
        }

        // ── Content stream builder ────────────────────────────────────────────

        /** Build a PDF content stream from wrapped PdfLine list. */
        private static String buildContentStream(List<PdfLine> lines) {
            // Opens a text object at the top-left margin (50, 792) and sets the leading, then
            // draws each line with Tj and moves down one leading with T*. The font changes only
            // when a line's weight differs from the line before it.
            StringBuilder sb = new StringBuilder();
            sb.append("BT\n");
            sb.append("/F1 ").append((int) FONT_SIZE).append(" Tf\n");
            sb.append((int) MARGIN).append(' ').append((int)(PAGE_H - MARGIN)).append(" Td\n");
            // A float appends as "16.5" here.
            sb.append(LEADING).append(" TL\n");

            String curFont = "F1";
            for (PdfLine ln : lines) {
                String font = ln.bold() ? "F2" : "F1";
                if (!font.equals(curFont)) {
                    sb.append('/').append(font).append(' ').append((int) FONT_SIZE).append(" Tf\n");
                    curFont = font;
                }
                sb.append('(').append(pdfEsc(ln.text())).append(") Tj\n");
                sb.append("T*\n"); // move to next line
            }
            sb.append("ET\n");
            return sb.toString();
        }

        // ── Page splitter ─────────────────────────────────────────────────────

        private static final int LINES_PER_PAGE =
                (int) ((PAGE_H - 2 * MARGIN) / LEADING); // ≈ 44

        // ── Content builders ──────────────────────────────────────────────────

        static List<PdfLine> fromNote(String title, String body) {
            // Puts the title in bold, then one blank line, then the body split on newlines and
            // wrapped to WRAP_CHARS. The -1 limit keeps trailing empty lines.
            List<PdfLine> lines = new ArrayList<>();
            lines.add(new PdfLine(title, true));
            lines.add(new PdfLine("", false));
            for (String raw : body.split("\n", -1)) {
                for (String w : wrap(raw)) lines.add(new PdfLine(w, false));
            }
            return lines;
        }

        /**
         * Between entries, newPage adds a single page-break marker; otherwise it adds a blank
         * line, the separator and another blank line. The date line appears only when the date is
         * not blank.
         */
        static List<PdfLine> fromNotes(List<NoteEntry> entries, boolean newPage, String separator) {
            List<PdfLine> lines = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) {
                    if (newPage) {
                        lines.add(new PdfLine("", false, true)); // forced page break
                    } else {
                        lines.add(new PdfLine("", false));
                        lines.add(new PdfLine(separator, false));
                        lines.add(new PdfLine("", false));
                    }
                }
                NoteEntry e = entries.get(i);
                lines.add(new PdfLine(e.title(), true));
                if (!e.date().isBlank()) lines.add(new PdfLine("Date: " + e.date(), false));
                lines.add(new PdfLine("", false));
                for (String raw : e.body().split("\n", -1)) {
                    for (String w : wrap(raw)) lines.add(new PdfLine(w, false));
                }
            }
            return lines;
        }

        // ── Internal helpers ──────────────────────────────────────────────────

        private static List<List<PdfLine>> splitIntoPages(List<PdfLine> allLines) {
            // Each page holds at most LINES_PER_PAGE lines: (842 - 100) / 16.5 = 44.97, so 44, and
            // 100 lines become pages of 44, 44 and 12. A page-break marker closes the current page
            // and is dropped, but on an empty page it is kept as a blank line. At least one page
            // is always returned, so an empty note still yields a one-page PDF.
            List<List<PdfLine>> pages = new ArrayList<>();
            List<PdfLine> cur = new ArrayList<>();
            for (PdfLine ln : allLines) {
                if (ln.pageBreak() && !cur.isEmpty()) {
                    pages.add(cur);
                    cur = new ArrayList<>();
                } else {
                    if (cur.size() >= LINES_PER_PAGE) {
                        pages.add(cur);
                        cur = new ArrayList<>();
                    }
                    cur.add(ln);
                }
            }
            if (!cur.isEmpty()) pages.add(cur);
            if (pages.isEmpty()) pages.add(new ArrayList<>());
            return pages;
        }

        /**
         * Escapes backslash and parentheses, which have meaning inside a PDF literal string, drops
         * carriage returns, and replaces any char above 0xFF with '?'. For example, "a(b)" becomes
         * "a\(b\)", and an emoji, stored as two surrogate chars, becomes "??".
         */
        static String pdfEsc(String s) {
            if (s == null || s.isEmpty()) return "";
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                if (c > 0xFF) { sb.append('?'); continue; } // beyond WinAnsi
                if      (c == '\\') sb.append("\\\\");
                else if (c == '(')  sb.append("\\(");
                else if (c == ')')  sb.append("\\)");
                else if (c == '\r') { /* skip */ }
                else sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Lines of up to 90 chars are returned as they are. Longer lines break at single spaces,
         * filling each line greedily to at most 90 chars; a word longer than 90 stays whole on its
         * own line, so that line exceeds the limit. A 99-char line of ten 9-letter words wraps
         * into lines of 89 and 9 chars.
         */
        static List<String> wrap(String text) {
            if (text.length() <= WRAP_CHARS) return List.of(text.isEmpty() ? "" : text);
            List<String> result = new ArrayList<>();
            String[] words = text.split(" ", -1);
            StringBuilder cur = new StringBuilder();
            for (String word : words) {
                int needed = cur.length() > 0 ? 1 + word.length() : word.length();
                if (cur.length() > 0 && cur.length() + needed > WRAP_CHARS) {
                    result.add(cur.toString());
                    cur = new StringBuilder(word);
                } else {
                    if (cur.length() > 0) cur.append(' ');
                    cur.append(word);
                }
            }
            if (!cur.isEmpty()) result.add(cur.toString());
            return result.isEmpty() ? List.of("") : result;
        }

        /**
         * ISO-8859-1 writes one byte per char, so buf.size() stays an exact byte offset for the
         * xref table.
         */
        private static void writeStr(OutputStream out, String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
