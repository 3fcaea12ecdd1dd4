package com.selnorio.sfdc.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton manager for two local config files:
 *
 * <ul>
 *   <li><b>license.json</b>  — subscription_id, activation_id, license type/quota, last validation time.
 *       Protected with {@link CryptoUtil} (machine-bound PBKDF2+AES-GCM).</li>
 *   <li><b>app.json</b>      — per-installation settings: company_id, notifications, preferences.
 *       Protected with the activation_id key (or company_id as fallback before licensing).</li>
 * </ul>
 *
 * Encryption key resolution order for {@code app.json}:
 * <ol>
 *   <li>activation_id (10-digit) — used when a valid activation exists.</li>
 *   <li>company_id — used before first activation.</li>
 *   <li>{@code FALLBACK_KEY} — static fallback compiled into the JAR.</li>
 * </ol>
 */
public class ConfigManager {

    private static final Logger LOG = Logger.getLogger(ConfigManager.class.getName());

    private static ConfigManager instance;
    private JSONObject licenseConfig;   // license.json — subscription/activation/quota
    private JSONObject appConfig;       // app.json     — per-installation settings

    private final Path configDir = FileUtil.getAppHome().resolve("config");

    /**
     * Last-resort hardcoded key — compiled into the JAR. Used for app.json when neither
     * an activation_id nor a company_id is available.
     */
    public static final String FALLBACK_KEY = "DEFAULT_KEY_PLACEHOLDER";

    /** Extra key material appended to the machine secret for license.json encryption. */
    private static final String LICENSE_EXTRA_KEY = "LICENSE_KEY_PLACEHOLDER";

    private ConfigManager() throws IOException {
        Files.createDirectories(configDir);
        load();
    }

    public static synchronized ConfigManager getInstance() throws IOException {
        if (instance == null) instance = new ConfigManager();
        return instance;
    }

    private void load() {
        // license.json: machine-bound key (needed before activation_id is known)
        this.licenseConfig = loadJsonLicense("license.json");
        // app.json: always encrypted — activation_id, company_id or FALLBACK_KEY
        this.appConfig = loadJsonEncrypted("app.json");
    }

    /**
     * Returns the key used to encrypt {@code app.json}:
     * <ol>
     *   <li>Licensed customer: activation_id (10-digit) from license.json</li>
     *   <li>Pre-activation: company_id from app.json (30-char)</li>
     *   <li>Otherwise: {@code FALLBACK_KEY} (compiled into JAR)</li>
     * </ol>
     */
    public String getEncryptionKey() {
        if (licenseConfig != null) {
            String actId = licenseConfig.optString("activation_id", "");
            if (actId.matches("\\d{10}")) return actId;
        }
        // While app.json itself loads, appConfig is not set yet and there is no company_id to use.
        String companyId = appConfig != null ? getCompanyId() : null;
        if (companyId != null && companyId.length() == 30) return companyId;
        return FALLBACK_KEY;
    }

    // ── JSON persistence ──────────────────────────────────────────────────

    /**
     * Loads and decrypts a JSON config file using the machine-bound key.
     * Used for {@code license.json} — the key that encrypts it must NOT depend on
     * {@code activation_id}, because that value is stored inside this file.
     */
    private JSONObject loadJsonLicense(String filename) {
        Path file = configDir.resolve(filename);
        if (!Files.exists(file)) return new JSONObject();
        try {
            String raw = FileUtil.readUtf8(file).trim();
            if (raw.isEmpty()) return new JSONObject();
            if (raw.startsWith("{")) {
                // Migrate: stored as plain JSON, re-encrypt in place
                LOG.info("Migrating " + filename + " to encrypted format");
                JSONObject obj = new JSONObject(raw);
                saveJsonLicense(filename, obj);
                return obj;
            }
            return new JSONObject(CryptoUtil.decrypt(raw, LICENSE_EXTRA_KEY));
        } catch (Exception e) {
            LOG.warning("Failed to load " + filename + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    /** Saves a JSON config file encrypted with the machine-bound key. */
    private void saveJsonLicense(String filename, JSONObject data) {
        try {
            String encrypted = CryptoUtil.encrypt(data.toString(), LICENSE_EXTRA_KEY);
            FileUtil.writeUtf8(configDir.resolve(filename), encrypted);
        } catch (Exception e) {
            LOG.severe("Failed to encrypt/save " + filename + ": " + e.getMessage());
        }
    }

    /**
     * Loads and decrypt a JSON config file, migrating from plain JSON if the file
     * was previously saved unencrypted (detected by a leading '{').
     */
    private JSONObject loadJsonEncrypted(String filename) {
        Path file = configDir.resolve(filename);
        if (!Files.exists(file)) return new JSONObject();
        try {
            String raw = FileUtil.readUtf8(file).trim();
            if (raw.isEmpty()) return new JSONObject();
            if (raw.startsWith("{")) {
                // Plain JSON — migrate on first load
                LOG.info("Migrating plain config to encrypted: " + filename);
                JSONObject plain = new JSONObject(raw);
                saveJsonEncrypted(filename, plain);   // re-encrypt in place
                return plain;
            }
            String key = getEncryptionKey();
            try {
                String decrypted = CryptoUtil.decrypt(raw, key);
                return new JSONObject(decrypted);
            } catch (Exception primaryEx) {
                // The file may still be encrypted with FALLBACK_KEY from before an
                // activation_id or company_id was stored.  Try it; if it succeeds,
                // re-encrypt with the current key.
                if (!FALLBACK_KEY.equals(key)) {
                    try {
                        JSONObject data = new JSONObject(CryptoUtil.decrypt(raw, FALLBACK_KEY));
                        LOG.info("Re-encrypting " + filename + " with updated key");
                        saveJsonEncrypted(filename, data);
                        return data;
                    } catch (Exception ignored) { /* fall through */ }
                }
                LOG.warning("Could not decrypt " + filename + " — starting fresh");
                return new JSONObject();
            }
        } catch (Exception e) {
            LOG.warning("Failed to load " + filename + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    /** Saves a JSON config file encrypted with {@link #getEncryptionKey()}. */
    private void saveJsonEncrypted(String filename, JSONObject data) {
        try {
            String encrypted = CryptoUtil.encrypt(data.toString(), getEncryptionKey());
            FileUtil.writeUtf8(configDir.resolve(filename), encrypted);
        } catch (Exception e) {
            LOG.severe("Failed to encrypt/save " + filename + ": " + e.getMessage());
        }
    }

    private void saveJson(String filename, JSONObject data) {
        if ("license.json".equals(filename)) {
            saveJsonLicense(filename, data);
        } else {
            saveJsonEncrypted(filename, data);
        }
    }

    // ── Company ID (marketplace app) ──────────────────────────────────────

    /** Returns the stored company_id (30-char), or null if not yet captured. */
    public String getCompanyId() { return appConfig.optString("company_id", null); }

    /** Stores the company_id. */
    public void setCompanyId(String id) { appConfig.put("company_id", id); saveJson("app.json", appConfig); }

    public boolean hasCompanyId() {
        String id = getCompanyId();
        return id != null && id.length() == 30;
    }

    // ── Subscription / Activation ─────────────────────────────────────────

    public String getSubscriptionId() { return licenseConfig.optString("subscription_id", null); }

    public void setSubscriptionId(String id) {
        licenseConfig.put("subscription_id", id != null ? id : "");
        saveJson("license.json", licenseConfig);
    }

    /** Returns the stored activation_id (10-digit), or null if not yet activated. */
    public String getActivationId() { return licenseConfig.optString("activation_id", null); }

    public void setActivationId(String id) {
        licenseConfig.put("activation_id", id != null ? id : "");
        saveJson("license.json", licenseConfig);
        saveJson("app.json", appConfig);   // app.json's key follows activation_id
    }

    /** Clears all local activation data. */
    public void clearActivation() {
        licenseConfig.remove("subscription_id");
        licenseConfig.remove("activation_id");
        licenseConfig.remove("license_type");
        licenseConfig.remove("max_installations");
        licenseConfig.remove("file_download_limit");
        licenseConfig.remove("valid_until");
        licenseConfig.remove("activated_at");
        licenseConfig.remove("last_validated_epoch");
        saveJson("license.json", licenseConfig);
        saveJson("app.json", appConfig);   // app.json's key follows activation_id
        LOG.warning("Local activation data cleared — server reported activation not found");
    }

    public boolean hasActivationId() {
        String id = getActivationId();
        return id != null && id.matches("\\d{10}");
    }

    /**
     * Persists all activation result data in one call.
     *
     * @param subscriptionId   subscription id (may be null)
     * @param activationId     10-digit activation code
     * @param licenseType      license type, "free" if null
     * @param maxInstallations maximum number of installations
     * @param fileDownloadLimit max file downloads per day
     * @param validUntil       end of the subscription timeframe, empty if none
     */
    public void saveActivationInfo(String subscriptionId, String activationId,
            String licenseType, int maxInstallations, long fileDownloadLimit, String validUntil) {
        licenseConfig.put("subscription_id",   subscriptionId != null ? subscriptionId : "");
        licenseConfig.put("activation_id",     activationId   != null ? activationId   : "");
        licenseConfig.put("license_type",      licenseType    != null ? licenseType    : "free");
        licenseConfig.put("max_installations", maxInstallations);
        licenseConfig.put("file_download_limit", fileDownloadLimit);
        licenseConfig.put("valid_until",       validUntil     != null ? validUntil     : "");
        licenseConfig.put("activated_at",      Instant.now().toString());
        saveJson("license.json", licenseConfig);
        saveJson("app.json", appConfig);   // app.json's key follows activation_id
    }

    // ── License key (manual entry / legacy) ───────────────────────────────

    public String getLicenseKey() { return licenseConfig.optString("license_key", null); }

    public void setLicenseKey(String key) {
        licenseConfig.put("license_key", key);
        saveJson("license.json", licenseConfig);
    }

    // ── License quota ──────────────────────────────────────────────────────

    public String getLicenseType() { return licenseConfig.optString("license_type", "free"); }

    public void setLicenseInfo(String key, String type, int maxInst, long dlLimit, String validUntil) {
        licenseConfig.put("license_key",         key);
        licenseConfig.put("license_type",        type);
        licenseConfig.put("max_installations",   maxInst);
        licenseConfig.put("file_download_limit", dlLimit);
        licenseConfig.put("valid_until",         validUntil != null ? validUntil : "");
        licenseConfig.put("activated_at",        Instant.now().toString());
        saveJson("license.json", licenseConfig);
    }

    public int getMaxInstallations() { return licenseConfig.optInt("max_installations", 1); }

    /**
     * Returns the maximum number of file downloads allowed per day.
     * Defaults to 500.
     */
    public long getFileDownloadLimit() { return licenseConfig.optLong("file_download_limit", 500L); }

    /**
     * Atomically checks today's download count against {@code limit} and records one additional
     * download.  If the limit is already reached, throws {@link IllegalStateException}.
     *
     * <p>Stores {@code daily_download_date} (ISO date) and {@code daily_download_count} in
     * {@code license.json}.  The counter resets automatically when the date changes.
     */
    public synchronized void checkAndRecordDownload(long limit) {
        String today  = LocalDate.now().toString();
        String saved  = licenseConfig.optString("daily_download_date", "");
        long   count  = today.equals(saved) ? licenseConfig.optLong("daily_download_count", 0L) : 0L;

        if (count >= limit) {
            throw new IllegalStateException(
                "Daily download limit of " + limit + " files reached for your Free license. " +
                "To download unlimited files, upgrade to Pro.");
        }
        licenseConfig.put("daily_download_date",  today);
        licenseConfig.put("daily_download_count", count + 1);
        saveJson("license.json", licenseConfig);
    }

    public String getValidUntil() { return licenseConfig.optString("valid_until", ""); }

    /** Returns true if a valid activation_id exists. */
    public boolean isLicenseActivated() {
        return hasActivationId();
    }

    // ── Periodic re-validation ────────────────────────────────────────────

    /** Epoch value of the last successful license validation, or 0. */
    public long getLastLicenseValidation() {
        return licenseConfig.optLong("last_validated_epoch", 0L);
    }

    /** Saves the epoch value of the last successful server license sync. */
    public void setLastLicenseValidation(long epochSeconds) {
        licenseConfig.put("last_validated_epoch", epochSeconds);
        saveJson("license.json", licenseConfig);
    }

    // ── Generic accessors (app settings) ──────────────────────────────────

    public String getString(String key, String def) { return appConfig.optString(key, def); }

    public void setString(String key, String val) {
        appConfig.put(key, val);
        saveJson("app.json", appConfig);
    }

    public boolean getBoolean(String key, boolean def) { return appConfig.optBoolean(key, def); }

    public void setBoolean(String key, boolean val) {
        appConfig.put(key, val);
        saveJson("app.json", appConfig);
    }

    // ── Operation logging (opt-in) ────────────────────────────────────────

    /** Returns true if operation logging is enabled. Default: false (opt-in). */
    public boolean isLoggingEnabled() { return appConfig.optBoolean("logging_enabled", false); }

    public void setLoggingEnabled(boolean enabled) {
        appConfig.put("logging_enabled", enabled);
        saveJson("app.json", appConfig);
    }

    // ── Job-history deletion ───────────────────────────────────────────────

    /** Returns true if the user is allowed to delete job-history files. Default: false (opt-in). */
    public boolean isAllowHistoryDeletion() { return appConfig.optBoolean("allow_history_deletion", false); }

    public void setAllowHistoryDeletion(boolean allowed) {
        appConfig.put("allow_history_deletion", allowed);
        saveJson("app.json", appConfig);
    }

    // ── Email notification settings ────────────────────────────────────────

    public boolean isNotifyOnFailure()    { return appConfig.optBoolean("notif_on_failure", false); }
    public String  getNotifSfUserId()     { return appConfig.optString("notif_sf_user_id",    ""); }
    public String  getNotifSfUserName()   { return appConfig.optString("notif_sf_user_name",  ""); }
    public String  getNotifSfUserEmail()  { return appConfig.optString("notif_sf_user_email", ""); }
    public String  getNotifToEmails()     { return appConfig.optString("notif_to_emails",     ""); }
    public String  getNotifCcEmails()     { return appConfig.optString("notif_cc_emails",      ""); }
    public String  getNotifSubject()      { return appConfig.optString("notif_subject",
            "Scheduled Job Failed: {jobName}"); }
    public String  getNotifBody()         { return appConfig.optString("notif_body",           ""); }

    public void saveNotifSettings(boolean onFailure,
            String sfUserId, String sfUserName, String sfUserEmail,
            String toEmails, String ccEmails,
            String subject, String body) {
        appConfig.put("notif_on_failure",    onFailure);
        appConfig.put("notif_sf_user_id",    sfUserId   != null ? sfUserId   : "");
        appConfig.put("notif_sf_user_name",  sfUserName != null ? sfUserName : "");
        appConfig.put("notif_sf_user_email", sfUserEmail != null ? sfUserEmail : "");
        appConfig.put("notif_to_emails",     toEmails   != null ? toEmails   : "");
        appConfig.put("notif_cc_emails",     ccEmails   != null ? ccEmails   : "");
        appConfig.put("notif_subject",       subject    != null ? subject    : "");
        appConfig.put("notif_body",          body       != null ? body       : "");
        saveJson("app.json", appConfig);
    }

    // ── Upgrade URL ─────────────────────────────────────────────────────────

    public String getUpgradeUrl() {
        return appConfig.optString("upgrade_url", "https://www.paypal.com/ncp/payment/PAYMENT_ID_PLACEHOLDER");
    }

    public void setUpgradeUrl(String url) {
        setString("upgrade_url", url != null ? url : "https://www.paypal.com/ncp/payment/PAYMENT_ID_PLACEHOLDER");
    }

    // ── Last export directory ─────────────────────────────────────────────

    /** Returns the last directory where a file was exported, or defaults to the app home's {@code exports} folder. */
    public String getLastExportDir() {
        return appConfig.optString("last_export_dir", FileUtil.getAppHome().resolve("exports").toString());
    }

    public void setLastExportDir(String dir) { setString("last_export_dir", dir); }
}
