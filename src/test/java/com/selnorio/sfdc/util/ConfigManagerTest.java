/*
 * Checks that ConfigManager settings and the daily download count outlive a restart, simulated by
 * restart, which clears the private static instance field through reflection so that getInstance
 * builds a fresh ConfigManager from what was saved.
 */
package com.selnorio.sfdc.util;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {

    /** A new ConfigManager, as at the next start of the program. */
    private static ConfigManager restart() throws Exception {
        Field f = ConfigManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return ConfigManager.getInstance();
    }

    @Test
    void settingsSavedInAppJsonComeBackAfterARestart() throws Exception {
        home();
        ConfigManager cfg = restart();
        cfg.setLoggingEnabled(true);
        cfg.setAllowHistoryDeletion(true);
        cfg.saveNotifSettings(true, "005", "Ada", "ada@acme.test", "ops@acme.test", "", "Failed: {jobName}", "b");

        ConfigManager again = restart();
        assertTrue(again.isLoggingEnabled());
        assertTrue(again.isAllowHistoryDeletion());
        assertTrue(again.isNotifyOnFailure());
        assertEquals("ops@acme.test", again.getNotifToEmails());
    }

    @Test
    void settingsFollowTheKeyWhenTheActivationChanges() throws Exception {
        home();
        ConfigManager cfg = restart();
        cfg.setLoggingEnabled(true);
        cfg.setActivationId("1234567890");
        // Activation is set on one instance and cleared on the next, and logging must still be on
        // for the instance after that.
        restart().clearActivation();
        assertTrue(restart().isLoggingEnabled());
    }

    @Test
    void dailyDownloadLimitCountsTodaysDownloadsAcrossRestarts() throws Exception {
        home();
        ConfigManager cfg = restart();
        cfg.checkAndRecordDownload(2);
        restart().checkAndRecordDownload(2);
        // getInstance returns the instance made by the previous restart, and its third call throws
        // because the count from before that restart is read back.
        IllegalStateException ex = assertThrows(IllegalStateException.class,
                () -> ConfigManager.getInstance().checkAndRecordDownload(2));
        assertTrue(ex.getMessage().contains("Daily download limit of 2 files reached"));
    }
}
