package com.selnorio.sfdc.service;

import com.selnorio.sfdc.api.SelnorioApiClient;
import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.util.ConfigManager;
import com.selnorio.sfdc.util.CryptoUtil;

import java.net.InetAddress;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Manages the license lifecycle.
 *
 * Flow:
 *  1. Existing subscription → activateExistingSubscription()
 *  2. New install           → registerNewInstallation()
 *  3. Periodic validation   → validateLicense()
 */
public class LicenseService {

    private static final Logger LOG = Logger.getLogger(LicenseService.class.getName());

    /** How often (in ms) the app contacts the server for a full validation */
    private static final long VALIDATION_INTERVAL_MS = 4 * 60 * 60 * 1000L;   // 4 hours

    /** Treat a cached "valid" result as valid for up to this duration after server goes down */
    private static final long OFFLINE_GRACE_MS = 7 * 24 * 60 * 60 * 1000L;    // 7 days

    private final SelnorioApiClient apiClient = new SelnorioApiClient();
    private final ConfigManager config;

    public LicenseService(ConfigManager config) {
        this.config = config;
    }

    /**
     * Register a brand-new installation and store the returned activation.
     */
    public LicenseInfo registerNewInstallation(
            String firstName, String lastName, String email, String company)
            throws Exception {

        String fingerprint  = CryptoUtil.getMachineFingerprint();
        String machineLabel = getMachineLabel();

        LOG.info("Registering new installation — machine: " + machineLabel);

        JSONObject responseData =
                apiClient.registerNewInstallation(fingerprint, machineLabel,
                                                  firstName, lastName, email, company);

        JSONObject data = responseData.optJSONObject("data");
        applyActivationFromResponse(data);
        // The timestamp is set only after the activation is saved. A registration call that throws
        // leaves both the stored activation and the last validation time untouched.
        config.setLastLicenseValidation(System.currentTimeMillis());

        LicenseInfo info = buildLicenseInfo(data);
        info.setValid(true);
        return info;
    }

    /**
     * Activate using a subscription_id and store the credentials.
     */
    public LicenseInfo activateExistingSubscription(String subscriptionId) throws Exception {
        String fingerprint  = CryptoUtil.getMachineFingerprint();
        String machineLabel = getMachineLabel();

        LOG.info("Activating subscription " + subscriptionId + " — machine: " + machineLabel);

        JSONObject responseData = apiClient.activateSubscription(
                subscriptionId, fingerprint, machineLabel);

        JSONObject data = responseData.optJSONObject("data");
        applyActivationFromResponse(data);

        // A subscription_id in the response wins. The id passed in is stored only when neither the
        // response nor the existing config supplied one.
        if (config.getSubscriptionId() == null || config.getSubscriptionId().isBlank()) {
            config.setSubscriptionId(subscriptionId);
        }
        config.setLastLicenseValidation(System.currentTimeMillis());

        LicenseInfo info = buildLicenseInfo(data);
        info.setValid(true);
        return info;
    }

    /**
     * Validate the license.
     * Uses cached result if within VALIDATION_INTERVAL_MS.
     * Falls back on cached state if the server is unreachable.
     *
     * @return true if the license is valid
     */
    public boolean validateLicense() {
        String activationId = config.getActivationId();
        String fingerprint  = CryptoUtil.getMachineFingerprint();

        if (activationId == null || activationId.isBlank()) {
            return false;
        }

        // lastCheck is the time of the last successful validation. Failed or invalid checks never
        // advance it, so both the cache window and the offline grace are measured from that point.
        long lastCheck = config.getLastLicenseValidation();
        long elapsed   = System.currentTimeMillis() - lastCheck;

        // Within 4 hours (14,400,000 ms) the server is not contacted and only the stored expiry is
        // checked. A clock set backwards gives a negative elapsed and also takes this path.
        if (elapsed < VALIDATION_INTERVAL_MS) {
            // Use cached result
            return !getCurrentLicenseInfo().isExpired();
        }

        try {
            JSONObject responseData =
                    apiClient.validateLicense(activationId, fingerprint);

            JSONObject data = responseData.optJSONObject("data");
            if (data == null) return false;

            boolean valid = data.optBoolean("valid", false);
            // Only a valid answer refreshes the cache and the timestamp. After an invalid answer
            // the next call asks the server again instead of using the cache.
            if (valid) {
                // Refresh cached quota info from server
                applyActivationFromResponse(data);
                config.setLastLicenseValidation(System.currentTimeMillis());
            }
            return valid && !getCurrentLicenseInfo().isExpired();

        } catch (Exception e) {
            LOG.warning("License validation failed: " + e.getMessage());

            // This test runs before the hard-rejection test, so a message containing both "not
            // found" and e.g. "expired" clears the stored activation.
            if (isNotFoundError(e)) {
                // Activation is unknown to the server
                config.clearActivation();
                return false;
            }

            // Hard rejections return before the grace check, so the 7-day offline window never
            // overrides a refusal from the server.
            if (isHardRejection(e)) {
                // Server explicitly declared the license invalid (expired, disabled, etc.)
                LOG.warning("Hard rejection from server: " + e.getMessage());
                return false;
            }

            // Network unavailable — allow offline grace period
            if (System.currentTimeMillis() - lastCheck < OFFLINE_GRACE_MS) {
                LOG.info("Using offline grace period for license");
                return !getCurrentLicenseInfo().isExpired();
            }

            return false;
        }
    }

    /**
     * Always contacts the server (bypasses the 4-hour cache).
     * Returns a fresh LicenseInfo — never null.
     */
    public LicenseInfo validateLicenseFresh() {
        String activationId = config.getActivationId();
        String fingerprint  = CryptoUtil.getMachineFingerprint();

        if (activationId == null || activationId.isBlank()) {
            // No activation token — try to register a new installation
            try {
                // With no activation this registers using empty names, email and company. Any
                // failure is reported as the stored state marked invalid rather than thrown.
                return registerNewInstallation("", "", "", "");
            } catch (Exception ex) {
                LicenseInfo fail = getCurrentLicenseInfo();
                fail.setValid(false);
                return fail;
            }
        }

        try {
            JSONObject responseData = apiClient.validateLicense(activationId, fingerprint);
            JSONObject data = responseData.optJSONObject("data");

            // Unlike validateLicense, any response carrying a data object refreshes the stored
            // activation and the timestamp, even when valid is false.
            if (data != null) {
                // Refresh cached quota info
                applyActivationFromResponse(data);
                config.setLastLicenseValidation(System.currentTimeMillis());

                boolean valid = data.optBoolean("valid", false);
                LicenseInfo info = buildLicenseInfo(data);
                // Valid only if the server says so and neither the response nor the stored state is expired
                info.setValid(valid && !info.isExpired() && !getCurrentLicenseInfo().isExpired());
                return info;
            }
            LicenseInfo fail = getCurrentLicenseInfo();
            fail.setValid(false);
            return fail;

        } catch (Exception e) {
            LOG.warning("Fresh license check failed: " + e.getMessage());

            // The activation was just cleared, so an empty LicenseInfo is returned instead of the
            // stored state. notFoundOnServer lets callers tell this case apart from other
            // failures.
            if (isNotFoundError(e)) {
                config.clearActivation();
                LicenseInfo fail = new LicenseInfo();
                fail.setValid(false);
                fail.setNotFoundOnServer(true);
                return fail;
            }

            if (isHardRejection(e)) {
                // Server explicitly refused the license (expired, disabled, etc.)
                LicenseInfo serverDenied = getCurrentLicenseInfo();
                serverDenied.setValid(false);
                serverDenied.setServerMessage(e.getMessage());
                return serverDenied;
            }

            // Server unreachable — fall back on local state
            long elapsed = System.currentTimeMillis() - config.getLastLicenseValidation();
            // The grace period of 7 days is 604,800,000 ms, counted from the last successful
            // validation.
            boolean offlineOk = elapsed < OFFLINE_GRACE_MS;
            LicenseInfo info = getCurrentLicenseInfo();
            info.setValid(offlineOk && !info.isExpired());
            return info;
        }
    }

    public ConfigManager getConfig() {
        return config;
    }

    public LicenseInfo getCurrentLicenseInfo() {
        return new LicenseInfo(
            config.getLicenseType(),
            config.getMaxInstallations(),
            config.getFileDownloadLimit(),
            config.getValidUntil(),
            config.isLicenseActivated()
        );
    }

    // ---- private helpers ----

    private void applyActivationFromResponse(JSONObject data) {
        if (data == null) return;
        // Missing ids keep the currently stored values. Missing license fields fall back to free,
        // 1 installation, 500 downloads and an empty valid_until, and these overwrite what was
        // stored.
        String subId     = data.optString("subscription_id",   config.getSubscriptionId());
        String activId   = data.optString("activation_id",     config.getActivationId());
        String type      = data.optString("license_type",      "free");
        int    maxInst   = data.optInt("max_installations",    1);
        long   limit     = data.optLong("file_download_limit", 500);
        String validUntil = data.optString("valid_until",      "");

        config.saveActivationInfo(subId, activId, type, maxInst, limit, validUntil);
    }

    private LicenseInfo buildLicenseInfo(JSONObject data) {
        // The activated flag is always true here. Any response with data counts as activated,
        // regardless of its valid flag.
        if (data == null) return getCurrentLicenseInfo();
        return new LicenseInfo(
            data.optString("license_type",       "free"),
            data.optInt("max_installations",     1),
            data.optLong("file_download_limit",  500),
            data.optString("valid_until",        ""),
            true
        );
    }

    private static boolean isNotFoundError(Exception e) {
        String msg = e.getMessage();
        return msg != null && msg.toLowerCase().contains("not found");
    }

    /**
     * Returns true when the server explicitly declared the license invalid
     * (expired, not active, deactivated, fingerprint mismatch) as opposed to being
     * temporarily unreachable. Hard rejections must NOT use the offline grace period.
     */
    private static boolean isHardRejection(Exception e) {
        // Classification uses case-insensitive substrings of the exception message. A null
        // message, or one without these phrases, is treated as a transient failure and may fall
        // through to the offline grace period.
        String msg = e.getMessage();
        if (msg == null) return false;
        String lower = msg.toLowerCase();
        return lower.contains("expired")
                || lower.contains("not active")
                || lower.contains("deactivated")
                || lower.contains("fingerprint mismatch")
                || lower.contains("subscription is not active")
                || lower.contains("subscription has expired");
    }

    /**
     * The host name is only a label sent to the server. If the lookup fails, "Unknown-Host" is
     * used so that registration and activation still proceed.
     */
    private String getMachineLabel() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "Unknown-Host";
        }
    }
}
