/*
 * Checks licence registration, activation and validation when the licensing server answers every
 * request with a refusal. The server's URL goes into the sfdc.licensing.url system property before
 * LicenseService is built. Both tests share the ConfigManager instance, so the second one clears
 * the activation it stores.
 */
package com.selnorio.sfdc.service;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.util.ConfigManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.licensing.LicensingStub;

/** The licence paths against the licensing stand-in, which refuses every request. */
class LicenseServiceTest {

    private static LicensingStub licensing;
    private static ConfigManager config;
    private static LicenseService service;

    @BeforeAll
    static void start() throws Exception {
        home();
        licensing = new LicensingStub(0);
        licensing.start();
        System.setProperty("sfdc.licensing.url", licensing.url());
        config = ConfigManager.getInstance();
        service = new LicenseService(config);
    }

    @AfterAll
    static void stop() { licensing.stop(); }

    @Test
    void registrationAndActivationAreRefusedAndStoreNothing() {
        Exception reg = assertThrows(Exception.class,
                () -> service.registerNewInstallation("Acme", "ada@acme.test", "Ada", "https://acme.test"));
        // Both calls fail with the server's own message rather than a generic error.
        assertEquals("Subscription is not active", reg.getMessage());
        Exception act = assertThrows(Exception.class, () -> service.activateExistingSubscription("1234567890"));
        assertEquals("Subscription is not active", act.getMessage());

        // A refused request leaves no activation id or subscription id behind, and both the cached
        // and the fresh validation report invalid.
        assertFalse(config.hasActivationId());
        assertNull(config.getSubscriptionId());
        assertFalse(service.validateLicense());
        assertFalse(service.validateLicenseFresh().isValid());
    }

    @Test
    void aStoredActivationThatTheServerRefusesGetsNoGrace() {
        // As if activated on an earlier day: past the 4-hour cache, inside the 7-day grace.
        config.saveActivationInfo("5555555555", "1234567890", "pro", 1, 500, "");
        // Two days in milliseconds, 2 × 24 × 60 × 60 × 1000 = 172,800,000, back-dates the last
        // good validation.
        config.setLastLicenseValidation(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        try {
            // The server's refusal overrides the grace period, and the fresh result carries the
            // server's message.
            assertFalse(service.validateLicense());
            LicenseInfo fresh = service.validateLicenseFresh();
            assertFalse(fresh.isValid());
            assertEquals("Subscription is not active", fresh.getServerMessage());
        } finally {
            // Cleared in finally so the other test starts with no activation, whatever order they
            // run in.
            config.clearActivation();
        }
    }
}
