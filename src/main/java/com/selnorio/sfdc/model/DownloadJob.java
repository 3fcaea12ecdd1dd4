package com.selnorio.sfdc.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a Salesforce file download job configuration.
 * <p>
 * A DownloadJob defines what to download, where to save, and how to
 * organize the downloaded files. The {@link JobType} selects the
 * execution strategy, for example:
 * <ul>
 *   <li>{@link JobType#BULK_DOWNLOAD} — Download all files for specified objects</li>
 *   <li>{@link JobType#RECORD_DOWNLOAD} — Download files for specific record IDs</li>
 * </ul>
 * </p>
 *
 * <p>This class provides serialization to/from JSON for persistence.</p>
 *
 */
public class DownloadJob {

	/**
	 * Type of download job that determines the execution strategy.
	 */
	public enum JobType {
		/** Download all files for the specified SObjects. */
		BULK_DOWNLOAD,
		/** Download files for specific record IDs. */
		RECORD_DOWNLOAD,
		/** Download files using a CSV file. */
		CSV_DOWNLOAD,
		/** Download Notes and Attachments of a parent object. */
		NOTES_DOWNLOAD,
		/** Download files for records returned by a Salesforce List View. */
		LIST_VIEW_DOWNLOAD,
	}

	/**
	 * Type of files to include in the download filter.
	 */
	public enum FileType {
		/** Files only. */
		FILES,
		/** Only Attachments. */
		ATTACHMENTS,
		/** Static resources only. */
		STATIC_RESOURCES,
		/** Documents only. */
		DOCUMENTS,
		/** Files and Attachments. */
		FILES_AND_ATTACHMENTS,
		/** All file types. */
		ALL
	}

	/**
	 * How to name downloaded files.
	 */
	public enum NamingMode {
		/** Keep original file names. */
		ORIGINAL,
		/** Rename files to the record ID. */
		RECORD_ID
	}

	/**
	 * How to organize downloaded files in folders.
	 */
	public enum GroupFolderMode {
		/** Use the parent record/object name as folder name. */
		BY_NAME,
		/** Use the parent record Salesforce ID as folder name. */
		BY_ID
	}

	/**
	 * How the job is scheduled for automatic execution.
	 */
	public enum ScheduleType {
		/** Execute exactly once at the specified instant. */
		ONE_TIME,
		/** Execute once a day at a specified time. */
		DAILY,
		/** Execute weekly on a specified day and time. */
		WEEKLY,
		/** Execute every other week on a specified day and time. */
		BIWEEKLY,
		/** Execute monthly on a specified day and time. */
		MONTHLY,
		/** Execute yearly on a specified date and time. */
		YEARLY,
		/** Execute immediately (no scheduling). */
		IMMEDIATE
	}

	/**
	 * How the schedule is configured.
	 */
	public enum ScheduleMode {
		/** Use the visual schedule builder UI. */
		BUILDER,
		/** Use a raw cron expression. */
		CRON
	}

	/**
	 * When id, name or connectionId is null, org.json put drops the key from the output. On
	 * reload, optString then yields "", so a null comes back as an empty string.
	 */
	private String id;
	private String name;
	private String connectionId;
	/**
	 * Has no default, so it must be set before toJson, which calls jobType.name() and throws
	 * NullPointerException while it is null. fromJson falls back to BULK_DOWNLOAD when the key is
	 * absent.
	 */
	private JobType jobType;
	/**
	 * The lists start empty rather than null because fromJson appends to them in place and toJson
	 * wraps them in JSONArray.
	 */
	private List<String> sobjectNames = new ArrayList<>();
	private List<String> recordIds = new ArrayList<>();
	private FileType fileType = FileType.ALL;
	private String filterSoql = "";
	private boolean includeChildren;
	private List<String> childObjectNames = new ArrayList<>();
	private String outputDirectory;
	private NamingMode namingMode = NamingMode.ORIGINAL;
	/**
	 * Defaults to true. fromJson uses the same default for a missing key, so older saved jobs keep
	 * per-record folders.
	 */
	private boolean groupByRecord = true;
	private GroupFolderMode groupFolderMode = GroupFolderMode.BY_NAME;

	/** When true, incremental mode: only download files modified since last run. */
	private boolean incrementalMode;

	/**
	 * IMMEDIATE means no scheduling. scheduledAt, scheduleTime, the day fields and cronExpression
	 * only matter for the other types or for CRON mode.
	 */
	private ScheduleType scheduleType = ScheduleType.IMMEDIATE;
	private ScheduleMode scheduleMode = ScheduleMode.BUILDER;
	/**
	 * A null value means no instant is set. It is written as "" and read back as null.
	 */
	private Instant scheduledAt;
	/** Schedule time of day. */
	private String scheduleTime = "";
	/** For WEEKLY/BIWEEKLY: day-of-week values. */
	private List<Integer> scheduleDaysOfWeek = new ArrayList<>();
	/** For MONTHLY/YEARLY: day of month (1–31). */
	private int scheduleDayOfMonth = 1;
	/** Raw cron expression. Used when scheduleMode == CRON. */
	private String cronExpression = "";
	/** When true, the schedule is paused. */
	private boolean paused;
	/**
	 * These stay null until set, but they are serialized as "" and reloaded as "". After a round
	 * trip, callers see "" where there used to be null.
	 */
	private String csvFilePath;
	private String csvObjectName;
	private String listViewId;
	/**
	 * "TXT" is also the fallback fromJson uses, so a job saved without this key reloads with the
	 * same format.
	 */
	private String notesFormat = "TXT";
	private boolean mergeNotes;
	private boolean notesNewPage;
	/**
	 * toJson writes this same dashed line when the field is null. A cleared separator therefore
	 * comes back as the default, not as empty.
	 */
	private String notesSeparator = "------------------------------";
	/**
	 * A null value means the job has never run.
	 */
	private Instant lastRunAt;
	private Instant createdAt;
	private Instant updatedAt;

	/**
	 * Creates a new download job with default values.
	 * New jobs are created with {@link FileType#ALL}
	 * and immediate scheduling.
	 */
	public DownloadJob() {
		// These are two separate clock reads, so updatedAt can be a few nanoseconds after
		// createdAt. fromJson overwrites both.
		this.createdAt = Instant.now();
		this.updatedAt = Instant.now();
	}

	/**
	 * Serialize this job to a JSON object for persistence.
	 *
	 * @return JSON representation of this job
	 */
	public JSONObject toJson() {
		// Enums are stored by name() and read back with valueOf. Renaming or removing a constant
		// makes previously saved jobs fail to load with IllegalArgumentException.
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("name", name);
		obj.put("connectionId", connectionId);
		obj.put("jobType", jobType.name());
		obj.put("sobjectNames", new JSONArray(sobjectNames));
		obj.put("recordIds", new JSONArray(recordIds));
		obj.put("fileType", fileType.name());
		obj.put("filterSoql", filterSoql);
		obj.put("includeChildren", includeChildren);
		obj.put("childObjectNames", new JSONArray(childObjectNames));
		// Nullable strings are written as "" instead of being left out. fromJson's optString then
		// returns "" and never its own default.
		obj.put("outputDirectory", outputDirectory != null ? outputDirectory : "");
		obj.put("namingMode", namingMode.name());
		obj.put("groupByRecord", groupByRecord);
		obj.put("groupFolderMode", groupFolderMode.name());
		obj.put("incrementalMode", incrementalMode);
		obj.put("scheduleType", scheduleType.name());
		obj.put("scheduleMode", scheduleMode.name());
		// Instant.toString emits ISO-8601 in UTC, which is the format Instant.parse in fromJson
		// expects.
		obj.put("scheduledAt", scheduledAt != null ? scheduledAt.toString() : "");
		obj.put("scheduleTime", scheduleTime != null ? scheduleTime : "");
		obj.put("scheduleDaysOfWeek", new JSONArray(scheduleDaysOfWeek));
		obj.put("scheduleDayOfMonth", scheduleDayOfMonth);
		obj.put("cronExpression", cronExpression != null ? cronExpression : "");
		obj.put("paused", paused);
		obj.put("csvFilePath", csvFilePath != null ? csvFilePath : "");
		obj.put("csvObjectName", csvObjectName != null ? csvObjectName : "");
		obj.put("listViewId", listViewId != null ? listViewId : "");
		obj.put("notesFormat", notesFormat);
		obj.put("mergeNotes", mergeNotes);
		obj.put("notesNewPage", notesNewPage);
		obj.put("notesSeparator", notesSeparator != null ? notesSeparator : "------------------------------");
		obj.put("lastRunAt", lastRunAt != null ? lastRunAt.toString() : "");
		// createdAt is never null here. The constructor sets it, and fromJson always assigns it,
		// falling back to the current time.
		obj.put("createdAt", createdAt.toString());
		// A null updatedAt is written as the current time, so the key is never empty in storage.
		obj.put("updatedAt", updatedAt != null ? updatedAt.toString() : Instant.now().toString());
		return obj;
	}

	/**
	 * Deserialize a DownloadJob from a JSON object.
	 *
	 * @param obj the JSON object to parse
	 * @return a new DownloadJob instance populated from the JSON data
	 */
	public static DownloadJob fromJson(JSONObject obj) {
		// The constructor's timestamps are placeholders. Both are reassigned at the end of this
		// method.
		DownloadJob job = new DownloadJob();
		job.id = obj.optString("id");
		job.name = obj.optString("name");
		job.connectionId = obj.optString("connectionId");
		// An unknown or empty name makes valueOf throw IllegalArgumentException, which aborts the
		// whole load. Only a missing key falls back to BULK_DOWNLOAD.
		job.jobType = JobType.valueOf(obj.optString("jobType", JobType.BULK_DOWNLOAD.name()));
		job.fileType = FileType.valueOf(obj.optString("fileType", FileType.ALL.name()));
		job.filterSoql = obj.optString("filterSoql", "");
		job.includeChildren = obj.optBoolean("includeChildren", false);
		JSONArray childArr = obj.optJSONArray("childObjectNames");
		if (childArr != null) {
			// getString throws JSONException if an element is not a string, so one bad entry fails
			// the entire job.
			for (int i = 0; i < childArr.length(); i++) job.childObjectNames.add(childArr.getString(i));
		}
		job.outputDirectory = obj.optString("outputDirectory", "");
		job.namingMode = NamingMode.valueOf(obj.optString("namingMode", NamingMode.ORIGINAL.name()));
		job.groupByRecord = obj.optBoolean("groupByRecord", true);
		job.groupFolderMode = GroupFolderMode.valueOf(obj.optString("groupFolderMode", GroupFolderMode.BY_NAME.name()));
		job.incrementalMode = obj.optBoolean("incrementalMode", false);
		job.scheduleType = ScheduleType.valueOf(obj.optString("scheduleType", ScheduleType.IMMEDIATE.name()));
		job.scheduleMode = ScheduleMode.valueOf(obj.optString("scheduleMode", ScheduleMode.BUILDER.name()));
		job.scheduleTime = obj.optString("scheduleTime", "");
		JSONArray dowArr = obj.optJSONArray("scheduleDaysOfWeek");
		if (dowArr != null) {
			// getInt accepts numbers and numeric strings. Any other element throws JSONException.
			for (int i = 0; i < dowArr.length(); i++) job.scheduleDaysOfWeek.add(dowArr.getInt(i));
		}
		// The value is taken as stored, without the 1–31 clamp that setScheduleDayOfMonth applies.
		// A missing or non-numeric value gives 1.
		job.scheduleDayOfMonth = obj.optInt("scheduleDayOfMonth", 1);
		job.cronExpression = obj.optString("cronExpression", "");
		job.paused = obj.optBoolean("paused", false);
		job.csvFilePath = obj.optString("csvFilePath", "");
		job.csvObjectName = obj.optString("csvObjectName", "");
		job.listViewId = obj.optString("listViewId", "");
		job.notesFormat = obj.optString("notesFormat", "TXT");
		job.mergeNotes = obj.optBoolean("mergeNotes", false);
		job.notesNewPage = obj.optBoolean("notesNewPage", false);
		job.notesSeparator = obj.optString("notesSeparator", "------------------------------");

		JSONArray soArr = obj.optJSONArray("sobjectNames");
		if (soArr != null) {
			for (int i = 0; i < soArr.length(); i++) job.sobjectNames.add(soArr.getString(i));
		}

		JSONArray recArr = obj.optJSONArray("recordIds");
		if (recArr != null) {
			for (int i = 0; i < recArr.length(); i++) job.recordIds.add(recArr.getString(i));
		}

		String schedAt = obj.optString("scheduledAt", "");
		// An empty string means not scheduled. Any other text must be ISO-8601, or Instant.parse
		// throws DateTimeParseException.
		job.scheduledAt = schedAt.isEmpty() ? null : Instant.parse(schedAt);

		String lastRun = obj.optString("lastRunAt", "");
		job.lastRunAt = lastRun.isEmpty() ? null : Instant.parse(lastRun);

		String created = obj.optString("createdAt", "");
		// A job saved without createdAt gets the load time as its creation time.
		job.createdAt = created.isEmpty() ? Instant.now() : Instant.parse(created);
		// A job saved without updatedAt gets the load time, as createdAt does.
		String updated = obj.optString("updatedAt", "");
		job.updatedAt = updated.isEmpty() ? Instant.now() : Instant.parse(updated);

		return job;
	}

	// Getters and setters

	/** @return the unique job identifier */
	public String getId() { return id; }
	/** @param id the unique job identifier to set */
	public void setId(String id) { this.id = id; }
	/** @return the human-readable job name */
	public String getName() { return name; }
	/** @param name the human-readable job name to set */
	public void setName(String name) { this.name = name; }
	/** @return the identifier of the associated Salesforce connection */
	public String getConnectionId() { return connectionId; }
	/** @param connectionId the identifier of the associated Salesforce connection */
	public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
	/** @return the job type */
	public JobType getJobType() { return jobType; }
	/** @param jobType the job type to set */
	public void setJobType(JobType jobType) { this.jobType = jobType; }
	/** @return the list of SObject names for bulk download */
	public List<String> getSobjectNames() { return sobjectNames; }
	/** @param sobjectNames the list of SObject names for bulk download */
	public void setSobjectNames(List<String> sobjectNames) { this.sobjectNames = sobjectNames; }
	/** @return the list of specific record IDs for targeted download */
	public List<String> getRecordIds() { return recordIds; }
	/** @param recordIds the list of specific record IDs for targeted download */
	public void setRecordIds(List<String> recordIds) { this.recordIds = recordIds; }
	/** @return the file type filter */
	public FileType getFileType() { return fileType; }
	/** @param fileType the file type filter to set */
	public void setFileType(FileType fileType) { this.fileType = fileType; }
	/** @return the base SOQL filter string */
	public String getFilterSoql() { return filterSoql; }
	/** @param filterSoql the base SOQL filter string to set */
	public void setFilterSoql(String filterSoql) { this.filterSoql = filterSoql; }
	/** @return true if child objects' records should also be downloaded */
	public boolean isIncludeChildren() { return includeChildren; }
	/** @param includeChildren whether child objects' records should also be downloaded */
	public void setIncludeChildren(boolean includeChildren) { this.includeChildren = includeChildren; }

	/** @return the names of child objects to include */
	public List<String> getChildObjectNames() { return childObjectNames; }

	/** @param childObjectNames the names of child objects to include */
	public void setChildObjectNames(List<String> childObjectNames) { this.childObjectNames = childObjectNames != null ? childObjectNames : new ArrayList<>(); }
	/** @return the local directory path where downloaded files are saved */
	public String getOutputDirectory() { return outputDirectory; }
	/** @param outputDirectory the local directory path where downloaded files are saved */
	public void setOutputDirectory(String outputDirectory) { this.outputDirectory = outputDirectory; }
	/** @return the file naming mode */
	public NamingMode getNamingMode() { return namingMode; }
	/** @param namingMode the file naming mode to set */
	public void setNamingMode(NamingMode namingMode) { this.namingMode = namingMode; }
	/** @return how the schedule is configured (BUILDER or CRON) */
	public ScheduleMode getScheduleMode() { return scheduleMode; }
	/** @param scheduleMode how the schedule is configured */
	public void setScheduleMode(ScheduleMode scheduleMode) { this.scheduleMode = scheduleMode; }
	/** @return the schedule time of day */
	public String getScheduleTime() { return scheduleTime; }
	/** @param scheduleTime the schedule time of day */
	public void setScheduleTime(String scheduleTime) { this.scheduleTime = scheduleTime != null ? scheduleTime : ""; }
	/** @return the day-of-week values for weekly/biweekly schedules */
	public List<Integer> getScheduleDaysOfWeek() { return scheduleDaysOfWeek; }
	/** @param scheduleDaysOfWeek the day-of-week values for weekly/biweekly schedules */
	public void setScheduleDaysOfWeek(List<Integer> scheduleDaysOfWeek) { this.scheduleDaysOfWeek = scheduleDaysOfWeek != null ? scheduleDaysOfWeek : new ArrayList<>(); }
	/** @return the day of month (1–31) for monthly/yearly schedules */
	public int getScheduleDayOfMonth() { return scheduleDayOfMonth; }
	/** @param scheduleDayOfMonth the day of month (1–31) for monthly/yearly schedules */
	public void setScheduleDayOfMonth(int scheduleDayOfMonth) { this.scheduleDayOfMonth = Math.max(1, Math.min(31, scheduleDayOfMonth)); }
	/** @return true if files should be organized in per-record subfolders */
	public boolean isGroupByRecord() { return groupByRecord; }
	/** @param groupByRecord whether files should be organized in per-record subfolders */
	public void setGroupByRecord(boolean groupByRecord) { this.groupByRecord = groupByRecord; }
	/** @return the grouping folder mode (BY_NAME or BY_ID) */
	public GroupFolderMode getGroupFolderMode() { return groupFolderMode; }
	/** @param groupFolderMode the grouping folder mode */
	public void setGroupFolderMode(GroupFolderMode groupFolderMode) { this.groupFolderMode = groupFolderMode; }
	/** @return true if only modified files since last run should be downloaded */
	public boolean isIncrementalMode() { return incrementalMode; }
	/** @param incrementalMode whether only modified files since last run should be downloaded */
	public void setIncrementalMode(boolean incrementalMode) { this.incrementalMode = incrementalMode; }
	/** @return the schedule type */
	public ScheduleType getScheduleType() { return scheduleType; }
	/** @param scheduleType the schedule type to set */
	public void setScheduleType(ScheduleType scheduleType) { this.scheduleType = scheduleType; }
	/** @return the scheduled execution instant, or null if not scheduled */
	public Instant getScheduledAt() { return scheduledAt; }
	/** @param scheduledAt the scheduled execution instant */
	public void setScheduledAt(Instant scheduledAt) { this.scheduledAt = scheduledAt; }
	/** @return the raw cron expression (may be empty) */
	public String getCronExpression() { return cronExpression; }
	/** @param cronExpression the raw cron expression */
	public void setCronExpression(String cronExpression) { this.cronExpression = cronExpression; }
	/** @return true when the schedule is paused */
	public boolean isPaused() { return paused; }
	/** @param paused pause state */
	public void setPaused(boolean paused) { this.paused = paused; }
	/** @return the CSV file path for CSV download jobs */
	public String getCsvFilePath() { return csvFilePath; }
	/** @param csvFilePath the CSV file path for CSV download jobs */
	public void setCsvFilePath(String csvFilePath) { this.csvFilePath = csvFilePath; }
	/** @return the CSV object name for CSV download jobs */
	public String getCsvObjectName() { return csvObjectName; }
	/** @param csvObjectName the CSV object name for CSV download jobs */
	public void setCsvObjectName(String csvObjectName) { this.csvObjectName = csvObjectName; }
	/** @return the ListView ID for list view download jobs */
	public String getListViewId() { return listViewId; }
	/** @param listViewId the ListView ID for list view download jobs */
	public void setListViewId(String listViewId) { this.listViewId = listViewId; }
	/** @return the notes save format */
	public String getNotesFormat() { return notesFormat; }
	/** @return true if all notes should be merged into one file per record */
	public boolean isMergeNotes() { return mergeNotes; }
	/** @param mergeNotes whether to merge all notes into one file per record */
	public void setMergeNotes(boolean mergeNotes) { this.mergeNotes = mergeNotes; }
	/** @return true if each note should start on a new page */
	public boolean isNotesNewPage() { return notesNewPage; }
	/** @param notesNewPage whether each note should start on a new page */
	public void setNotesNewPage(boolean notesNewPage) { this.notesNewPage = notesNewPage; }
	/** @return the separator text between notes */
	public String getNotesSeparator() { return notesSeparator; }
	/** @param notesSeparator the separator text between notes */
	public void setNotesSeparator(String notesSeparator) { this.notesSeparator = notesSeparator; }
	/** @param notesFormat the notes save format to set */
	public void setNotesFormat(String notesFormat) { this.notesFormat = notesFormat; }
	/** @return the timestamp of the last job execution, or null if never run */
	public Instant getLastRunAt() { return lastRunAt; }
	/** @param lastRunAt the timestamp of the last job execution */
	public void setLastRunAt(Instant lastRunAt) { this.lastRunAt = lastRunAt; }
	/** @return the timestamp when this job was created */
	public Instant getCreatedAt() { return createdAt; }
	/** @return the timestamp of the last update to this job */
	public Instant getUpdatedAt() { return updatedAt; }
	/** @param updatedAt the timestamp of the last update to this job */
	public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }
}
