/*
 * Checks that a connection saved before a company id is set still loads after the id gives app
 * data a different encryption key. The connection is written first, then the key changes, and then
 * loadAll must return it with its username. No file in the connections folder may end up marked as
 * corrupt.
 */
package com.selnorio.sfdc.service;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.SalesforceConnection;
import com.selnorio.sfdc.util.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionServiceTest {

    @Test
    void connectionSavedBeforeTheKeyChangesStillLoads() throws Exception {
        Path home = home();
        ConnectionService service = new ConnectionService();
        SalesforceConnection conn = new SalesforceConnection();
        conn.setLabel("Acme");
        conn.setUsername("admin@acme.test");
        conn.setInstanceUrl("http://localhost");
        service.save(conn);

        // A company id gives app data its own key, as an activation id does.
        ConfigManager.getInstance().setCompanyId("C".repeat(30));
        // The key must really differ from the fallback key, or the reload would prove nothing.
        assertNotEquals(ConfigManager.FALLBACK_KEY, ConfigManager.getInstance().getEncryptionKey());

        List<SalesforceConnection> loaded = service.loadAll();
        assertEquals(1, loaded.size());
        assertEquals("admin@acme.test", loaded.get(0).getUsername());
        try (var files = Files.list(home.resolve(".sfdc_file_exporter/connections"))) {
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".corrupt")));
        }
    }
}
