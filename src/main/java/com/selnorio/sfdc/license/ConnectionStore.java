package com.selnorio.sfdc.license;

import com.selnorio.sfdc.model.ConnectionInfo;
import com.selnorio.sfdc.util.AppSettings;
import com.selnorio.sfdc.util.CryptoUtil;
import com.selnorio.sfdc.util.FileUtil;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * File-based store for saved connections.
 * Each connection is stored in <data dir>/connections/<id>.conn (encrypted JSON).
 */
public class ConnectionStore {

    private static final Logger log = Logger.getLogger(ConnectionStore.class.getName());

    private final Path connectionsDir;

    public ConnectionStore() throws IOException {
        this.connectionsDir = FileUtil.getDataDir().resolve("connections");
        Files.createDirectories(connectionsDir);
    }

    /**
     * Get the current master key, falling back to the default key.
     */
    private static String getMasterKey() {
        try {
            return AppSettings.getInstance().getMasterKey();
        } catch (Exception e) {
            return "DEFAULT_KEY_PLACEHOLDER";
        }
    }

    /**
     * Decrypt file content with automatic key migration.
     * 1. If content starts with '{', it's already plaintext — auto-encrypt it.
     * 2. Try master key → default key.
     * 3. Try MAC recovery with each key; on success, re-encrypt with master key.
     * 4. If ALL keys fail, move the file aside as .corrupt and fail.
     *
     * @param content  encrypted or plaintext content from disk
     * @param fileHint the file path (rewritten or moved aside as needed)
     * @return decrypted plaintext JSON
     * @throws IllegalStateException if all keys fail
     */
    private static String decryptContent(String content, Path fileHint) throws Exception {
        String trimmed = content.trim();

        // ── Auto-migrate plaintext files ─────────────────────────────
        if (trimmed.startsWith("{")) {
            FileUtil.writeString(fileHint, CryptoUtil.encrypt(trimmed, getMasterKey()));
            return trimmed;
        }

        // ── Primary: try master key first ────────────────────────────
        try {
            return CryptoUtil.decrypt(trimmed, getMasterKey());
        } catch (Exception e) {
            // fall through
        }

        // ── Fallback: try default key ────────────────────────────────
        try {
            return CryptoUtil.decrypt(trimmed, "DEFAULT_KEY_PLACEHOLDER");
        } catch (Exception e) {
            // fall through
        }

        // ── Recovery: try MAC recovery with each key and re-encrypt ──
        for (String key : new String[]{ getMasterKey(), "DEFAULT_KEY_PLACEHOLDER" }) {
            String result = CryptoUtil.tryRecover(trimmed, key);
            if (result != null) {
                try {
                    String reEncrypted = CryptoUtil.encrypt(result, getMasterKey());
                    FileUtil.writeString(fileHint, reEncrypted);
                    log.info("Re-encrypted connection file after MAC recovery: " + fileHint.getFileName());
                } catch (Exception ex) {
                    log.warning("Could not re-encrypt connection file " + fileHint.getFileName() + ": " + ex.getMessage());
                }
                return result;
            }
        }

        // ── All keys failed — move aside for manual recovery ─────────
        try {
            Path backup = fileHint.resolveSibling(fileHint.getFileName() + ".corrupt");
            Files.move(fileHint, backup, StandardCopyOption.REPLACE_EXISTING);
            log.warning("Quarantined unreadable connection file to: " + backup.getFileName());
        } catch (Exception ignored) {}

        throw new IllegalStateException(
                "Cannot decrypt — decryption failed with all known keys");
    }


    /**
     * Save a connection (encrypted on disk).
     * The whole record is encrypted with the current master key.
     */
    public void save(ConnectionInfo conn) throws Exception {
        if (conn.id == null || conn.id.isBlank()) {
            conn.id = UUID.randomUUID().toString();
        }
        Path file = connectionsDir.resolve(conn.id + ".conn");

        JSONObject rec = new JSONObject();
        rec.put("id", conn.id);
        rec.put("label", conn.label);
        rec.put("instanceUrl", conn.instanceUrl);
        rec.put("username", conn.username);
        rec.put("enc_password", conn.encPassword != null ? conn.encPassword : "");
        rec.put("enc_security_token", conn.encSecurityToken != null ? conn.encSecurityToken : "");
        rec.put("client_id", conn.clientId != null ? conn.clientId : "");
        rec.put("enc_client_secret", conn.encClientSecret != null ? conn.encClientSecret : "");
        rec.put("auth_type", conn.authType != null ? conn.authType.name() : ConnectionInfo.AuthFlow.OAUTH_CODE.name());
        rec.put("org_id", conn.orgId != null ? conn.orgId : "");
        rec.put("org_name", conn.orgName != null ? conn.orgName : "");
        rec.put("user_name", conn.userName != null ? conn.userName : "");
        rec.put("user_email", conn.userEmail != null ? conn.userEmail : "");
        rec.put("is_sandbox", conn.isSandbox);
        rec.put("last_connected", conn.lastConnected != null ? conn.lastConnected.toString() : "");

        FileUtil.writeString(file, CryptoUtil.encrypt(rec.toString(2), getMasterKey()));
    }

    /**
     * List all saved connections, most recently connected first, then by label.
     * Files that cannot be decrypted (wrong key, corrupted) are skipped with a warning.
     */
    public List<ConnectionInfo> listAll() {
        List<ConnectionInfo> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(connectionsDir, "*.conn")) {
            for (Path file : stream) {
                try {
                    String encrypted = FileUtil.readString(file);
                    String json = decryptContent(encrypted, file);
                    JSONObject rec = new JSONObject(json);
                    result.add(ConnectionInfo.fromRecord(rec));
                } catch (Exception e) {
                    log.warning("Skipping corrupted connection file: " + file + " — " + e.getMessage());
                }
            }
        } catch (IOException e) {
            log.warning("Could not list connections directory: " + e.getMessage());
        }
        result.sort((a, b) -> {
            if (a.lastConnected != null && b.lastConnected != null)
                return b.lastConnected.compareTo(a.lastConnected);
            if (a.lastConnected != null) return -1;
            if (b.lastConnected != null) return 1;
            return Comparator.nullsLast(String::compareToIgnoreCase).compare(a.label, b.label);
        });
        return result;
    }

    /**
     * Delete a connection by ID.
     */
    public boolean delete(String id) {
        Path file = connectionsDir.resolve(id + ".conn");
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warning("Failed to delete connection " + id + ": " + e.getMessage());
            return false;
        }
    }
}
