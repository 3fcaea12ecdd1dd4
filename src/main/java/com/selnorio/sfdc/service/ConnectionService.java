package com.selnorio.sfdc.service;

import com.selnorio.sfdc.model.SalesforceConnection;
import com.selnorio.sfdc.util.ConfigManager;
import com.selnorio.sfdc.util.CryptoUtil;
import com.selnorio.sfdc.util.FileUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Persists and loads Salesforce connections as encrypted JSON files in the
 * {@code connections} directory of the application home.
 *
 * Each connection is stored in a separate file named {@code <id>.conn}.
 */
public class ConnectionService {

    private static final Logger LOG = Logger.getLogger(ConnectionService.class.getName());

    private final Path connectionsDir;

    public ConnectionService() throws IOException {
        this.connectionsDir = FileUtil.getAppHome().resolve("connections");
        Files.createDirectories(connectionsDir);
    }

    /** Gets the encryption key from ConfigManager, falling back to default. */
    private String encryptionKey() {
        try {
            return ConfigManager.getInstance().getEncryptionKey();
        } catch (Exception e) {
            return ConfigManager.FALLBACK_KEY;
        }
    }

    /**
     * Decrypts a connection file, migrating plaintext files to encrypted form.
     *
     * If the current key fails, tries the default key, then a MAC-tolerant
     * decryption with all known keys; a file that cannot be read is moved aside.
     */
    private String decryptContent(String content, Path path) throws Exception {
        content = content.trim();
        if (content.startsWith("{")) {
            FileUtil.writeUtf8(path, CryptoUtil.encrypt(content, encryptionKey()));
            return content;
        }
        try {
            return CryptoUtil.decrypt(content, encryptionKey());
        } catch (Exception e) {
            // Default-key fallback
            try {
                return CryptoUtil.decrypt(content, ConfigManager.FALLBACK_KEY);
            } catch (Exception e2) {
                // MAC verification failed — try all known keys with MAC-tolerant decryption
                // and re-encrypt with the current key on success.
                String customKey = encryptionKey();
                for (String key : new String[]{ customKey, ConfigManager.FALLBACK_KEY }) {
                    String data = CryptoUtil.decryptWithAnyMac(content, key);
                    if (data != null) {
                        try {
                            FileUtil.writeUtf8(path, CryptoUtil.encrypt(data, encryptionKey()));
                            LOG.info("Re-encrypted connection file after MAC recovery: " + path.getFileName());
                        } catch (Exception ex) {
                            LOG.warning("Could not re-encrypt connection file " + path.getFileName() + ": " + ex.getMessage());
                        }
                        return data;
                    }
                }
                // All keys exhausted — quarantine the file so it doesn't crash every load
                try {
                    Path corrupt = path.resolveSibling(path.getFileName() + ".corrupt");
                    Files.move(path, corrupt, StandardCopyOption.REPLACE_EXISTING);
                    LOG.warning("Quarantined unreadable connection file to: " + corrupt.getFileName());
                } catch (Exception ignored) {}
                throw new IllegalStateException("Cannot decrypt — decryption failed with all known keys");
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Save
    // -------------------------------------------------------------------------

    public void save(SalesforceConnection connection) throws Exception {
        if (connection.getId() == null || connection.getId().isBlank()) {
            connection.setId(UUID.randomUUID().toString());
        }
        Path path = connectionsDir.resolve(connection.getId() + ".conn");
        String json = connection.toJson().toString(2);
        String encrypted = CryptoUtil.encrypt(json, encryptionKey());
        FileUtil.writeUtf8(path, encrypted);
    }

    // -------------------------------------------------------------------------
    //  Load
    // -------------------------------------------------------------------------

    /** Loads all saved connections. Errors on individual files are logged and skipped. */
    public List<SalesforceConnection> loadAll() {
        List<SalesforceConnection> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(connectionsDir, "*.conn")) {
            for (Path path : stream) {
                try {
                    String encrypted = FileUtil.readUtf8(path);
                    String json = decryptContent(encrypted, path);
                    result.add(SalesforceConnection.fromJson(new JSONObject(json)));
                } catch (Exception e) {
                    LOG.warning("Skipping corrupted connection file: " + path + " — " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LOG.warning("Could not list connections directory: " + e.getMessage());
        }
        result.sort((a, b) -> {
            // Most recently used (lastConnectedAt descending) first, then by label.
            if (a.getLastConnectedAt() != null && b.getLastConnectedAt() != null)
                return b.getLastConnectedAt().compareTo(a.getLastConnectedAt());
            if (a.getLastConnectedAt() != null) return -1;
            if (b.getLastConnectedAt() != null) return 1;
            return Comparator.<String>nullsLast(String::compareToIgnoreCase).compare(a.getLabel(), b.getLabel());
        });
        return result;
    }

    /** Loads a single connection by ID. Returns empty on error. */
    public Optional<SalesforceConnection> loadById(String id) {
        Path path = connectionsDir.resolve(id + ".conn");
        if (!Files.exists(path)) return Optional.empty();
        try {
            String encrypted = FileUtil.readUtf8(path);
            String json = decryptContent(encrypted, path);
            return Optional.of(SalesforceConnection.fromJson(new JSONObject(json)));
        } catch (Exception e) {
            LOG.warning("Failed to load connection " + id + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    // -------------------------------------------------------------------------
    //  Delete
    // -------------------------------------------------------------------------

    public boolean delete(String id) {
        Path path = connectionsDir.resolve(id + ".conn");
        try {
            return Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.warning("Failed to delete connection " + id + ": " + e.getMessage());
            return false;
        }
    }
}
