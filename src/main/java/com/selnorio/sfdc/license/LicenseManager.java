package com.selnorio.sfdc.license;

import com.selnorio.sfdc.api.ApiClient;
import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.util.AppSettings;
import com.selnorio.sfdc.util.CryptoUtil;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * Manages license registration, activation and validation.
 *
 * 1. register()  — Registers this machine with the licensing server.
 *
 * 2. activate()  — Links a subscription ID entered by the user
 *                  to this machine.
 *
 * 3. isValid() / refresh() — Check the license status.
 */
public class LicenseManager {

    private static final Logger log = Logger.getLogger(LicenseManager.class.getName());

    /** Cached validation result is trusted for 4 hours. */
    private static final long APP_CACHE_DURATION_MS = 14400000L;
    /** Offline grace period of 7 days since the last successful validation. */
    private static final long OFFLINE_GRACE_PERIOD_MS = 604800000L;

    private final ApiClient apiClient;
    public final AppSettings storage;

    public LicenseManager(AppSettings storage) {
        this.apiClient = new ApiClient();
        this.storage = storage;
    }

    // ── Registration flow ─────────────────────────────────────────

    /**
     * Register this installation with the user's optional contact details.
     * The subscriptionId is NOT required here.
     *
     * @return LicenseInfo with limits returned by the server
     */
    public LicenseInfo register(String companyName, String email,
                                 String contact, String website) throws Exception {
        String fingerprint = CryptoUtil.fingerprint();
        String machineLabel = getMachineName();

        log.info("Registering new installation — machine: " + machineLabel);

        JSONObject body = new JSONObject();
        body.put("machine_fingerprint", fingerprint);
        body.put("machine_label", machineLabel);
        body.put("product_name", "SFDC File Exporter (Bulk Download Salesforce Files)");
        if (companyName != null && !companyName.isBlank()) {
            body.put("company_name", companyName);
        }
        if (email != null && !email.isBlank()) {
            body.put("email", email);
        }
        if (contact != null && !contact.isBlank()) {
            body.put("contact", contact);
        }
        if (website != null && !website.isBlank()) {
            body.put("website", website);
        }
        JSONObject result = apiClient.post("/subscription/register.php", body).optJSONObject("data");

        // Save raw server response
        applyServerData(result);
        storage.setLastValidatedAt(System.currentTimeMillis());

        LicenseInfo info = toLicense(result);
        info.valid = true;
        return info;
    }

    // ── Activation (claim) flow ──────────────────────────────────

    /**
     * Activate/claim a subscription on this machine.
     *
     * @param subscriptionId the subscription ID entered by the user
     * @return LicenseInfo with updated limits from server
     */
    public LicenseInfo activate(String subscriptionId) throws Exception {
        String fingerprint = CryptoUtil.fingerprint();
        String machineLabel = getMachineName();

        log.info("Activating subscription " + subscriptionId + " — machine: " + machineLabel);

        JSONObject body = new JSONObject();
        body.put("subscription_id", subscriptionId);
        body.put("machine_fingerprint", fingerprint);
        body.put("machine_label", machineLabel);
        body.put("product_name", "SFDC File Exporter (Bulk Download Salesforce Files)");
        JSONObject result = apiClient.post("/subscription/activate.php", body).optJSONObject("data");

        applyServerData(result);

        // Also save subscriptionId if we didn't have it
        if (storage.getSubscriptionId() == null || storage.getSubscriptionId().isBlank()) {
            storage.settings.put("subscription_id", subscriptionId != null ? subscriptionId : "");
            storage.saveRecord("license.json", storage.settings);
        }

        storage.setLastValidatedAt(System.currentTimeMillis());

        LicenseInfo info = toLicense(result);
        info.valid = true;
        return info;
    }

    // ── Validation ────────────────────────────────────────────────

    /**
     * Check if the current license is still valid.
     *
     * Rules:
     * - If no activation has been recorded at all → NOT valid (must register first)
     * - If cached result is < 4 hours old → return cached
     * - If server says not found → hard fail, clear license
     * - If server says deactivated/expired → hard fail
     * - If server unreachable → use cached result within grace period
     */
    public boolean isValid() {
        String activationId = storage.getActivationId();
        String fingerprint = CryptoUtil.fingerprint();

        if (activationId == null || activationId.isBlank()) {
            return false; // No activation recorded — must register first
        }

        long lastCheck = storage.getLastValidatedAt();
        long age = System.currentTimeMillis() - lastCheck;

        if (age < APP_CACHE_DURATION_MS) {
            return !buildLicense().isExpired();
        }

        try {
            JSONObject result = apiClient.verify(activationId, fingerprint);

            JSONObject data = result.optJSONObject("data");
            if (data == null || !data.optBoolean("valid", false)) {
                return false;
            }

            applyServerData(data);
            storage.setLastValidatedAt(System.currentTimeMillis());

            return !buildLicense().isExpired();

        } catch (Exception e) {
            log.warning("License validation failed: " + e.getMessage());

            // Hard fail: server says this activation doesn't exist
            if (isNotFound(e)) {
                // Activation/subscription gone — clear cached license
                storage.clearLicense();
                return false;
            }

            // Hard fail: server rejected the activation
            if (isRejected(e)) {
                log.warning("Hard rejection from server: " + e.getMessage());
                return false;
            }

            // Network/offline: allow if within grace period
            long grace = System.currentTimeMillis() - lastCheck;
            if (grace < OFFLINE_GRACE_PERIOD_MS) {
                log.info("Using offline grace period for license");
                return !buildLicense().isExpired();
            }

            return false;
        }
    }

    /**
     * Fresh check — always hits the API. Returns full LicenseInfo.
     * Registers this installation first if no activation is recorded.
     */
    public LicenseInfo refresh() {
        String activationId = storage.getActivationId();
        String fingerprint = CryptoUtil.fingerprint();

        if (activationId == null || activationId.isBlank()) {
            try {
                return register("", "", "", "");
            } catch (Exception e) {
                LicenseInfo info = buildLicense();
                info.valid = false;
                return info;
            }
        }

        try {
            JSONObject result = apiClient.verify(activationId, fingerprint);
            JSONObject data = result.optJSONObject("data");
            if (data == null) {
                LicenseInfo info = buildLicense();
                info.valid = false;
                return info;
            }

            applyServerData(data);
            storage.setLastValidatedAt(System.currentTimeMillis());

            boolean valid = data.optBoolean("valid", false);
            LicenseInfo info = toLicense(data);
            info.valid = valid && !info.isExpired() && !buildLicense().isExpired();
            return info;
        } catch (Exception e) {
            log.warning("Fresh license check failed: " + e.getMessage());

            if (isNotFound(e)) {
                storage.clearLicense();
                LicenseInfo info = new LicenseInfo();
                info.valid = false;
                info.needsActivation = true;
                return info;
            }

            if (isRejected(e)) {
                LicenseInfo info = buildLicense();
                info.valid = false;
                info.errorMessage = e.getMessage();
                return info;
            }

            long grace = System.currentTimeMillis() - storage.getLastValidatedAt();
            LicenseInfo info = buildLicense();
            info.valid = grace < OFFLINE_GRACE_PERIOD_MS
                         && !info.isExpired();
            return info;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────

    /** Get the cached LicenseInfo from local storage */
    public LicenseInfo buildLicense() {
        return new LicenseInfo(
                storage.getLicenseType(),
                storage.getMaxInstallations(),
                storage.getFileDownloadLimit(),
                storage.getValidUntil(),
                storage.isCachedValid()
        );
    }


    /** Apply server data to local storage */
    private void applyServerData(JSONObject result) {
        if (result == null) return;

        String subId = result.optString("subscription_id", storage.getSubscriptionId());
        String actId = result.optString("activation_id", storage.getActivationId());
        String licType = result.optString("license_type", "free");
        int maxInst = result.optInt("max_installations", 1);
        long limit = result.optLong("file_download_limit", 500L);
        String validUntil = result.optString("valid_until", "");

        storage.saveLicense(subId, actId, licType, maxInst, limit, validUntil);
    }

    private LicenseInfo toLicense(JSONObject result) {
        if (result == null) return buildLicense();
        return new LicenseInfo(
                result.optString("license_type", "free"),
                result.optInt("max_installations", 1),
                result.optLong("file_download_limit", 500L),
                result.optString("valid_until", ""),
                true
        );
    }

    /** Server says the resource doesn't exist ("not found") */
    private static boolean isNotFound(Exception e) {
        String msg = e.getMessage();
        if (msg == null) return false;
        msg = msg.toLowerCase();
        return msg.contains("not found");
    }

    /** Server explicitly rejected (deactivated, expired, fingerprint mismatch) */
    private static boolean isRejected(Exception e) {
        String msg = e.getMessage();
        if (msg == null) return false;
        msg = msg.toLowerCase();
        return msg.contains("expired")
            || msg.contains("not active")
            || msg.contains("deactivated")
            || msg.contains("fingerprint mismatch")
            || msg.contains("subscription is not active")
            || msg.contains("subscription has expired");
    }

    private static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "Unknown-Host";
        }
    }
}
