/*
 * Holds the record of one download job run and converts it to and from a flat JSON object. toJson
 * writes every field, turning null strings and instants into empty strings and a null source into
 * "SCHEDULED". fromJson reads the same keys back and turns empty timestamps back into null. The
 * byte total is stored under the key "bytesDownloaded", so a key rename must be made in both
 * methods. getDurationSeconds derives the run length from the two instants.
 */
package com.selnorio.sfdc.model;

import java.time.Instant;

import org.json.JSONObject;

/** Execution history for a DownloadJob run. */
public class JobHistory {

    /**
     * Stored in JSON by constant name, so renaming or removing a constant makes fromJson throw
     * IllegalArgumentException for records saved with the old name.
     */
    public enum Status {
        RUNNING,
        SUCCESS,
        PARTIAL,
        FAILED,
        EXCEPTION,
        CANCELLED
    }

    private String id;
    private String jobId;
    private String jobName;
    private Status status;
    private int totalFiles;
    private int successCount;
    private int errorCount;
    private long totalBytesDownloaded;
    private String errorMessage;
    private Instant startedAt;
    private Instant finishedAt;
    /** How this run was triggered; "SCHEDULED" by default. */
    private String source;
    /** Job type name, e.g. "BULK_DOWNLOAD", "CSV_DOWNLOAD". */
    private String jobTypeName;
    /** Output directory at the time of the run. */
    private String outputDirectory;

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("id", id);
        j.put("jobId", jobId);
        j.put("jobName", jobName);
        // Requires status to be set; a null status throws NullPointerException here.
        j.put("status", status.name());
        j.put("totalFiles", totalFiles);
        j.put("successCount", successCount);
        j.put("errorCount", errorCount);
        j.put("bytesDownloaded", totalBytesDownloaded);
        // Nulls are replaced so that each key is written with a string value and the object keeps
        // the same set of keys.
        j.put("errorMessage", errorMessage != null ? errorMessage : "");
        j.put("startedAt", startedAt != null ? startedAt.toString() : "");
        j.put("finishedAt", finishedAt != null ? finishedAt.toString() : "");
        j.put("source", source != null ? source : "SCHEDULED");
        j.put("jobTypeName", jobTypeName != null ? jobTypeName : "");
        j.put("outputDirectory", outputDirectory != null ? outputDirectory : "");
        return j;
    }

    public static JobHistory fromJson(JSONObject j) {
        JobHistory h = new JobHistory();
        // optString with no default yields "" for a missing key, so parsed ids are never null.
        h.id = j.optString("id");
        h.jobId = j.optString("jobId");
        h.jobName = j.optString("jobName");
        // A missing status falls back to SUCCESS, but an unrecognised name still throws from
        // valueOf.
        h.status = Status.valueOf(j.optString("status", Status.SUCCESS.name()));
        // Missing numeric keys read as 0.
        h.totalFiles = j.optInt("totalFiles");
        h.successCount = j.optInt("successCount");
        h.errorCount = j.optInt("errorCount");
        h.totalBytesDownloaded = j.optLong("bytesDownloaded");
        h.errorMessage = j.optString("errorMessage", "");
        String s = j.optString("startedAt", "");
        // The empty string that toJson writes for a null instant maps back to null; any other
        // value must be in the ISO-8601 form that Instant.toString produces, or parse throws.
        h.startedAt = s.isEmpty() ? null : Instant.parse(s);
        String f = j.optString("finishedAt", "");
        h.finishedAt = f.isEmpty() ? null : Instant.parse(f);
        // Mirrors toJson's default, so a record with no source reads back as "SCHEDULED".
        h.source = j.optString("source", "SCHEDULED");
        h.jobTypeName = j.optString("jobTypeName", "");
        h.outputDirectory = j.optString("outputDirectory", "");
        return h;
    }

    /** Execution duration in seconds (0 if not finished). */
    public long getDurationSeconds() {
        if (startedAt != null && finishedAt != null) {
            // Whole epoch seconds are subtracted, so fractions are dropped before subtracting: a
            // start at 10.9 s and a finish at 12.1 s gives 12 - 10 = 2, not 1.2.
            return finishedAt.getEpochSecond() - startedAt.getEpochSecond();
        }
        // Reached whenever either instant is unset, such as a run with no finishedAt yet.
        return 0;
    }

    // ── Getters / Setters ─────────────────────────────────────────────────────

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String j) {
        jobId = j;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String n) {
        jobName = n;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * toJson needs a non-null status, so a record must have one set before it is saved.
     */
    public void setStatus(Status s) {
        status = s;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(int t) {
        totalFiles = t;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int c) {
        successCount = c;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int c) {
        errorCount = c;
    }

    public long getTotalBytesDownloaded() {
        return totalBytesDownloaded;
    }

    public void setTotalBytesDownloaded(long b) {
        totalBytesDownloaded = b;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String m) {
        errorMessage = m;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Instant t) {
        startedAt = t;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    /**
     * getDurationSeconds stays 0 until both this and startedAt are set.
     */
    public void setFinishedAt(Instant t) {
        finishedAt = t;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String s) {
        source = s;
    }

    public String getJobTypeName() {
        return jobTypeName;
    }

    public void setJobTypeName(String n) {
        jobTypeName = n;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String d) {
        outputDirectory = d;
    }
}
