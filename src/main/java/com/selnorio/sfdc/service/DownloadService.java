package com.selnorio.sfdc.service;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.sf.SalesforceFileDownloader;
import com.selnorio.sfdc.util.ConfigManager;
import com.selnorio.sfdc.util.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-level service that wraps {@link SalesforceFileDownloader} and
 * provides job execution lifecycle management.
 */
public class DownloadService {

    private static final Logger LOG = Logger.getLogger(DownloadService.class.getName());

    private final SalesforceClient          sfClient;
    private volatile SalesforceFileDownloader downloader;
    private LicenseService                  licenseService;
    private Consumer<ChildObjectStatus>     childStatusCallback;

    /** Describes the current processing status of a child object in a download job. */
    public record ChildObjectStatus(String name, ChildObjectStatus.Status status) {
        public enum Status { RUNNING, COMPLETED, FAILED }
    }

    public DownloadService(SalesforceClient sfClient) {
        this.sfClient = sfClient;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /** Optional callback fired when a child-object phase starts, completes, or fails. */
    public void setChildStatusCallback(Consumer<ChildObjectStatus> cb) {
        this.childStatusCallback = cb;
    }

    /**
     * Executes a download job synchronously.
     * Validates the license and passes the daily file download limit to the downloader.
     */
    public void executeJob(DownloadJob job, JobHistory history) throws Exception {
        executeJob(job, history, null);
    }

    /**
     * Executes a download job synchronously, wiring a progress callback into the
     * downloader for real-time per-file progress reporting.
     */
    public void executeJob(DownloadJob job, JobHistory history,
                           Consumer<SalesforceFileDownloader.ProgressUpdate> progressCallback) throws Exception {
        // ── License guard ──────────────────────────────────────────────────
        if (licenseService != null) {
            // Fresh license check before every export.
            LicenseInfo liveCheck = licenseService.validateLicenseFresh();
            if (liveCheck.getServerMessage() != null) {
                throw new IllegalStateException(
                        "Export blocked — " + liveCheck.getServerMessage() +
                        "\nPlease contact Examplesoft support to renew your subscription.");
            }
            if (!liveCheck.isValid() || liveCheck.isExpired()) {
                String reason = liveCheck.isExpired()
                        ? "your subscription has expired (valid until " + liveCheck.getValidUntilDisplay() + ")"
                        : "your subscription is not active";
                throw new IllegalStateException(
                        "Export blocked — " + reason + "\nPlease contact Examplesoft support.");
            }
        }

        if (job.getOutputDirectory() == null || job.getOutputDirectory().isBlank()) {
            throw new IllegalArgumentException("Output directory is required.");
        }
        Files.createDirectories(Path.of(job.getOutputDirectory()));

        downloader = new SalesforceFileDownloader(sfClient);
        if (progressCallback != null) downloader.setProgressCallback(progressCallback);

        // ── Wire daily download limit enforcement ──────────────────────────
        if (licenseService != null) {
            LicenseInfo info = licenseService.getCurrentLicenseInfo();
            long dailyLimit = info.getFileDownloadLimit();
            if (dailyLimit > 0 && !"pro".equalsIgnoreCase(info.getLicenseType())) {
                try {
                    ConfigManager cfg = ConfigManager.getInstance();
                    downloader.setDailyLimitHook(() ->
                            cfg.checkAndRecordDownload(dailyLimit));
                } catch (Exception hookEx) {
                    // ConfigManager not initialised — hook not set, downloads proceed without enforcement
                }
            }
        }

        SalesforceFileDownloader.DownloadResult result;
        switch (job.getJobType()) {
            case CSV_DOWNLOAD -> result = executeCsvJob(job);
            case NOTES_DOWNLOAD -> result = executeNotesJob(job);
            case BULK_DOWNLOAD -> result = executeBulkJob(job);
            case LIST_VIEW_DOWNLOAD -> result = executeListViewJob(job);
            default -> result = downloader.executeJob(job);
        }

        // ── Child object downloads (RECORD_DOWNLOAD with "Include child records" enabled) ──
        if (job.getJobType() == DownloadJob.JobType.RECORD_DOWNLOAD
                && job.isIncludeChildren()
                && !job.getChildObjectNames().isEmpty()
                && !job.getRecordIds().isEmpty()) {
            // Use the first object as the parent
            String parentObject = job.getSobjectNames().isEmpty() ? null : job.getSobjectNames().get(0);
            if (parentObject != null) {
                // Fetch parent record names so group-by-record folders use real record names
                Map<String, String> parentNames = job.isGroupByRecord()
                        ? queryRecordNames(parentObject, job.getRecordIds())
                        : Collections.emptyMap();

                for (String childObject : job.getChildObjectNames()) {
                    notifyChildStatus(childObject, ChildObjectStatus.Status.RUNNING);
                    try {
                        SalesforceFileDownloader.DownloadResult childResult =
                                executeChildObjectJob(job, parentObject, childObject, parentNames);
                        result.success += childResult.success;
                        result.errors  += childResult.errors;
                        result.totalFiles += childResult.totalFiles;
                        result.totalBytes += childResult.totalBytes;
                        result.errorDetails.addAll(childResult.errorDetails);
                        notifyChildStatus(childObject, ChildObjectStatus.Status.COMPLETED);
                    } catch (Exception e) {
                        LOG.warning("Child object download failed [" + childObject + "]: " + e.getMessage());
                        result.errors++;
                        result.totalFiles++;
                        result.errorDetails.add("Child '" + childObject + "' failed: " + e.getMessage());
                        notifyChildStatus(childObject, ChildObjectStatus.Status.FAILED);
                    }
                }
            }
        }

        history.setTotalFiles(result.totalFiles);
        history.setSuccessCount(result.success);
        history.setErrorCount(result.errors);
        history.setTotalBytesDownloaded(result.totalBytes);
        if (!result.errorDetails.isEmpty()) {
            history.setErrorMessage(
                String.join("\n", result.errorDetails.subList(0,
                    Math.min(result.errorDetails.size(), 20))));
        }
    }

    public void cancel() {
        if (downloader != null) downloader.cancel();
    }

    // -------------------------------------------------------------------------

    private SalesforceFileDownloader.DownloadResult executeBulkJob(DownloadJob job) throws Exception {
        String filterSoql = job.getFilterSoql();
        String objectName = job.getSobjectNames().isEmpty() ? null : job.getSobjectNames().get(0);

        if (job.getRecordIds().isEmpty()
                && objectName != null && !objectName.isBlank()) {
            // Pre-filter: turn the chosen object (and the user's WHERE clause, if any) into a
            // list of record IDs and clear filterSoql so the downloader works from the IDs only.
            List<String> ids = resolveObjectIds(objectName, filterSoql);
            LOG.info("Bulk pre-filter returned " + ids.size() + " record IDs for " + objectName);
            // No matching record means nothing to export, not every file in the org.
            if (ids.isEmpty()) return new SalesforceFileDownloader.DownloadResult();
            job.setRecordIds(ids);
            job.setFilterSoql("");
        }
        return downloader.executeJob(job);
    }

    /** Ids of the object's records, optionally narrowed by a WHERE clause. */
    private List<String> resolveObjectIds(String objectName, String filterSoql) throws Exception {
        String query = "SELECT Id FROM " + objectName
                + (filterSoql != null && !filterSoql.isBlank() ? " WHERE " + filterSoql : "");
        LOG.info("Record pre-filter query: " + query);
        JSONArray records = sfClient.soqlQuery(query).optJSONArray("records");
        List<String> ids = new ArrayList<>();
        if (records != null)
            for (int i = 0; i < records.length(); i++) {
                String id = records.getJSONObject(i).optString("Id", "");
                if (!id.isBlank()) ids.add(id);
            }
        return ids;
    }

    private SalesforceFileDownloader.DownloadResult executeListViewJob(DownloadJob job) throws Exception {
        String objectName = job.getSobjectNames().isEmpty() ? "" : job.getSobjectNames().get(0);
        String listViewId = job.getListViewId();
        if (objectName.isBlank() || listViewId == null || listViewId.isBlank()) {
            throw new IllegalArgumentException("List view job requires an object name and a list view ID.");
        }
        // Get the SOQL behind the list view
        String soql = sfClient.getListViewSoql(objectName, listViewId);
        if (soql.isBlank()) {
            throw new IllegalStateException("List view returned an empty SOQL query.");
        }
        LOG.info("List view SOQL: " + soql);

        // Execute the SOQL to collect all record IDs
        JSONArray records = sfClient.soqlQuery(soql).optJSONArray("records");
        List<String> ids = new ArrayList<>();
        if (records != null) {
            for (int i = 0; i < records.length(); i++) {
                String id = records.getJSONObject(i).optString("Id", "");
                if (!id.isBlank()) ids.add(id);
            }
        }
        LOG.info("List view returned " + ids.size() + " record IDs for " + objectName);
        if (ids.isEmpty()) return new SalesforceFileDownloader.DownloadResult();
        job.setRecordIds(ids);
        job.setFilterSoql(""); // IDs are already resolved; no extra WHERE clause needed

        // Delegate to the standard record download
        return downloader.executeJob(job);
    }

    private SalesforceFileDownloader.DownloadResult executeNotesJob(DownloadJob job) throws Exception {
        // If the job supplied a CSV of parent IDs, load them into recordIds first.
        if (job.getCsvFilePath() != null && !job.getCsvFilePath().isBlank()) {
            Path csvPath = Path.of(job.getCsvFilePath());
            if (!Files.exists(csvPath)) throw new FileNotFoundException("CSV file not found: " + csvPath);
            job.setRecordIds(parseCsvRecordIds(csvPath));
            if (job.getRecordIds().isEmpty()) return new SalesforceFileDownloader.DownloadResult();
        } else if (!job.getSobjectNames().isEmpty()) {
            // Object Scope "Specific Object": the notes of that object's records only.
            job.setRecordIds(resolveObjectIds(job.getSobjectNames().get(0), null));
            if (job.getRecordIds().isEmpty()) return new SalesforceFileDownloader.DownloadResult();
        }
        return downloader.downloadNotes(job);
    }

    private SalesforceFileDownloader.DownloadResult executeCsvJob(DownloadJob job) throws Exception {
        if (job.getCsvFilePath() == null || job.getCsvFilePath().isBlank()) {
            throw new IllegalArgumentException("CSV file path is required for CSV download jobs.");
        }
        Path csvPath = Path.of(job.getCsvFilePath());
        if (!Files.exists(csvPath)) throw new FileNotFoundException("CSV file not found: " + csvPath);

        // Extract the first column of the CSV as a list of record IDs
        job.setRecordIds(parseCsvRecordIds(csvPath));
        if (job.getRecordIds().isEmpty()) return new SalesforceFileDownloader.DownloadResult();

        // __PARENT__ and other named objects go to the downloader with the CSV IDs as they are;
        // an empty or file-based object name gets the IDs as an Id IN (...) filter instead.
        String objectName = job.getCsvObjectName() != null ? job.getCsvObjectName().trim() : "";
        boolean directDownload = "__PARENT__".equals(objectName)
                || !(objectName.isEmpty() || isFileBasedObject(objectName));

        if (directDownload) {
            return downloader.executeJob(job);
        }
        // Convert the pre-loaded recordIds to a filterSoql
        List<String> ids = job.getRecordIds();
        if (!ids.isEmpty()) {
            StringBuilder inList = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) inList.append(",");
                inList.append("'").append(escapeSoql(ids.get(i))).append("'");
            }
            String idFilter = "Id IN (" + inList + ")";
            job.setFilterSoql(job.getFilterSoql() == null || job.getFilterSoql().isBlank()
                    ? idFilter
                    : job.getFilterSoql() + " AND " + idFilter);
            job.setRecordIds(new ArrayList<>());
        }

        return downloader.executeJob(job);
    }

    private List<String> parseCsvRecordIds(Path csvPath) throws IOException {
        List<String> ids = new ArrayList<>();
        boolean firstRow = true;
        for (String line : Files.readAllLines(csvPath)) {
            if (firstRow) {
                firstRow = false;
                // Skip header if it looks like a column label rather than a SF ID
                String first = line.split(",")[0].trim().replaceAll("\"", "");
                if (first.length() != 15 && first.length() != 18) {
                    continue; // header row
                }
            }
            String[] cols = line.split(",", -1);
            if (cols.length > 0) {
                String id = cols[0].trim().replaceAll("\"", "");
                if (id.length() == 15 || id.length() == 18) ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Downloads files for a specific child object related to the parent job's records.
     *
     * When {@code job.isGroupByRecord()} is true, each parent record gets its own sub-folder
     * so child files are organized as:
     * <pre>
     *   {parentOutputDir}/{parentName or parentId}/{childObjectName}/
     * </pre>
     * When group-by-record is false, all child files land directly in:
     * <pre>
     *   {parentOutputDir}/{childObjectName}/
     * </pre>
     */
    private SalesforceFileDownloader.DownloadResult executeChildObjectJob(
            DownloadJob job, String parentObjectName, String childObjectName,
            Map<String, String> parentRecordNames) throws Exception {

        // 1. Find the lookup/master-detail field from childObjectName → parentObjectName
        String relField = findLookupField(parentObjectName, childObjectName);
        if (relField == null) {
            throw new IllegalStateException(
                "No lookup field found from " + childObjectName + " to " + parentObjectName);
        }

        if (!job.isGroupByRecord()) {
            // ---- Flat mode: one query for all parents, all files in {childObjectName}/ ----
            String soql = "SELECT Id FROM " + childObjectName
                + " WHERE " + relField + " IN (" + buildInList(job.getRecordIds()) + ")";
            JSONArray rows = sfClient.soqlQuery(soql).optJSONArray("records");
            List<String> childIds = new ArrayList<>();
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    String id = rows.getJSONObject(i).optString("Id", "");
                    if (!id.isBlank()) childIds.add(id);
                }
            }
            if (childIds.isEmpty()) return new SalesforceFileDownloader.DownloadResult();

            DownloadJob childJob = buildChildSubJob(job, childIds, childObjectName);
            // Override outputDirectory to the child sub-dir
            childJob.setOutputDirectory(Path.of(job.getOutputDirectory()).resolve(childObjectName).toString());
            childJob.setGroupByRecord(false); // <-- always flat within this sub-dir
            return downloader.executeJob(childJob);

        } else {
            // ---- Group-by-record mode: per-parent queries and per-parent output dirs ----
            SalesforceFileDownloader.DownloadResult merged = new SalesforceFileDownloader.DownloadResult();

            for (String parentId : job.getRecordIds()) {
                // Resolve folder name per the chosen group-folder-organization mode
                String folderName;
                if (job.getGroupFolderMode() == DownloadJob.GroupFolderMode.BY_ID) {
                    folderName = FileUtil.sanitizeFilename(parentId);
                } else {
                    String name = parentRecordNames.getOrDefault(parentId, parentId);
                    if (name.isBlank()) name = parentId;
                    folderName = FileUtil.sanitizeFilename(name);
                }

                // Query child records that belong to this specific parent
                String soql = "SELECT Id FROM " + childObjectName
                    + " WHERE " + relField + " = '" + escapeSoql(parentId) + "'";
                JSONArray rows = sfClient.soqlQuery(soql).optJSONArray("records");
                List<String> childIds = new ArrayList<>();
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        String id = rows.getJSONObject(i).optString("Id", "");
                        if (!id.isBlank()) childIds.add(id);
                    }
                }
                if (childIds.isEmpty()) continue; // skip parents with no children of this type

                DownloadJob childJob = buildChildSubJob(job, childIds, childObjectName);
                // Output: {parentOutputDir}/{recordName}/{childObjectName}/
                childJob.setOutputDirectory(
                    Path.of(job.getOutputDirectory()).resolve(folderName).resolve(childObjectName).toString());
                childJob.setGroupByRecord(false);

                SalesforceFileDownloader.DownloadResult r = downloader.executeJob(childJob);
                merged.success    += r.success;
                merged.errors     += r.errors;
                merged.totalFiles += r.totalFiles;
                merged.totalBytes += r.totalBytes;
                merged.errorDetails.addAll(r.errorDetails);
            }
            return merged;
        }
    }

    /** Clones job configuration with a new record set and a single target object, scheduled immediately. */
    private DownloadJob buildChildSubJob(DownloadJob parent, List<String> childIds, String childObjectName) {
        DownloadJob sub = new DownloadJob();
        sub.setId(parent.getId());
        sub.setConnectionId(parent.getConnectionId());
        sub.setJobType(DownloadJob.JobType.RECORD_DOWNLOAD);
        sub.setFileType(parent.getFileType());
        sub.setRecordIds(childIds);
        sub.setSobjectNames(List.of(childObjectName));
        sub.setNamingMode(parent.getNamingMode());
        sub.setGroupFolderMode(parent.getGroupFolderMode());
        sub.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
        sub.setIncludeChildren(false); // prevent recursive child expansion
        return sub;
    }

    /** Queries {@code SELECT Id, Name FROM objectName WHERE Id IN (...)} and returns id→name map. */
    private Map<String, String> queryRecordNames(String objectName, List<String> ids) {
        Map<String, String> result = new LinkedHashMap<>();
        if (ids.isEmpty()) return result;
        try {
            String soql = "SELECT Id, Name FROM " + objectName
                + " WHERE Id IN (" + buildInList(ids) + ")";
            JSONArray rows = sfClient.soqlQuery(soql).optJSONArray("records");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    result.put(row.optString("Id"), row.optString("Name", ""));
                }
            }
        } catch (Exception e) {
            LOG.warning("queryRecordNames failed for " + objectName + ": " + e.getMessage());
        }
        return result;
    }

    /** Fires the child status callback if one is registered. */
    private void notifyChildStatus(String name, ChildObjectStatus.Status status) {
        if (childStatusCallback != null)
            childStatusCallback.accept(new ChildObjectStatus(name, status));
    }

    /**
     * Inspects the child relationships of the parent object to find which relationship
     * field on the child object points to the parent.
     */
    private String findLookupField(String parentObjectName, String childObjectName) {
        try {
            JSONObject desc = sfClient.describeSObject(parentObjectName);
            JSONArray rels = desc.optJSONArray("childRelationships");
            if (rels != null) {
                for (int i = 0; i < rels.length(); i++) {
                    JSONObject rel = rels.getJSONObject(i);
                    if (childObjectName.equalsIgnoreCase(rel.optString("childSObject", ""))) {
                        String field = rel.optString("field", "");
                        if (!field.isBlank()) return field;
                    }
                }
            }
        } catch (Exception e) {
            LOG.warning("findLookupField failed for " + parentObjectName + " → " + childObjectName + ": " + e.getMessage());
        }
        return null;
    }

    private String buildInList(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append("'").append(escapeSoql(ids.get(i))).append("'");
        }
        return sb.toString();
    }

    /** Escapes backslashes and single quotes for use inside a SOQL string literal. */
    private static String escapeSoql(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Returns true for standard objects that hold file content themselves. */
    private boolean isFileBasedObject(String objectName) {
        return Set.of("ContentDocument", "ContentVersion", "Attachment",
                      "StaticResource", "Document", "ContentNote").contains(objectName);
    }
}
