package com.selnorio.sfdc.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;

/** File system helpers — filename sanitization, atomic writes, path safety. */
public final class FileUtil {

    private static final Pattern INVALID_CHARS =
            Pattern.compile("[\\\\/:*?\"<>|]");

    private static final Pattern RESERVED_NAMES =
            Pattern.compile("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?$");

    private FileUtil() {}

    // ── Filename sanitization ─────────────────────────────────────────────

    /**
     * Strip/replace characters that are invalid on Windows, Linux and macOS.
     *
     * @param name desired filename (without path)
     * @return safe filename; never blank
     */
    public static String sanitizeFilename(String name) {
        if (name == null || name.isBlank()) return "unnamed_file";

        String clean = name.trim();

        // Replace invalid characters
        clean = INVALID_CHARS.matcher(clean).replaceAll("_");

        // Remove control characters
        clean = clean.replaceAll("[\\x00-\\x1F\\x7F]", "_");

        // Collapse runs of dots
        clean = clean.replaceAll("\\.{2,}", ".");

        // Collapse whitespace
        clean = clean.replaceAll("\\s{2,}", " ");

        // Strip leading/trailing dots and spaces (invalid on Windows)
        clean = clean.replaceAll("^[. ]+|[. ]+$", "");

        // Guard against Windows reserved names
        if (RESERVED_NAMES.matcher(clean).matches()) {
            clean = "_" + clean;
        }

        // Enforce a reasonable max length on the filename itself
        if (clean.length() > 200) {
            int dot = clean.lastIndexOf('.');
            if (dot > 0 && dot > clean.length() - 10) {
                String ext = clean.substring(dot);
                clean = clean.substring(0, dot).substring(0, 200 - ext.length()) + ext;
            } else {
                clean = clean.substring(0, 200);
            }
        }

        return clean.isEmpty() ? "unnamed_file" : clean;
    }

    // ── Path safety ───────────────────────────────────────────────────────

    /**
     * Verify that {@code resolved} is nested inside {@code base} after normalization.
     * Throws {@link SecurityException} if a path traversal attempt is detected.
     */
    public static Path safeResolve(Path base, String relativePath) {
        Path resolved = base.resolve(relativePath).normalize();
        if (!resolved.startsWith(base.normalize())) {
            throw new SecurityException("Path traversal attempt: " + relativePath);
        }
        return resolved;
    }

    /**
     * Ensure all parent directories exist for the given file path, additively.
     * Existing directories are never touched.
     */
    public static void ensureParentDirs(Path file) throws IOException {
        Files.createDirectories(file.getParent());
    }

    // ── Atomic write ──────────────────────────────────────────────────────

    /**
     * Write bytes to {@code target} atomically: write to a temporary sibling
     * then rename. Where ATOMIC_MOVE isn't supported, falls back to a regular
     * REPLACE_EXISTING move.
     */
    public static void writeAtomic(Path target, byte[] data) throws IOException {
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.write(temp, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Read a UTF-8 file to string. */
    public static String readUtf8(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** Write a UTF-8 string to a file atomically. */
    public static void writeUtf8(Path file, String content) throws IOException {
        writeAtomic(file, content.getBytes(StandardCharsets.UTF_8));
    }

    // ── Application paths ─────────────────────────────────────────────────

    /** Returns the application data root: {@code {user.home}/.sfdc_file_exporter}. */
    public static Path getAppHome() {
        return Path.of(System.getProperty("user.home"), ".sfdc_file_exporter");
    }

    /**
     * Create all required sub-directories (additive, never destructive).
     */
    public static void initAppDirs() throws IOException {
        Path home = getAppHome();
        for (String sub : new String[]{"config", "connections", "jobs",
                                        "job-history", "logs", "exports"}) {
            Files.createDirectories(home.resolve(sub));
        }
    }

    /**
     * Generate a unique file path in {@code dir} for {@code filename},
     * appending a counter suffix if the filename already exists.
     */
    public static Path uniquePath(Path dir, String filename) {
        Path candidate = dir.resolve(filename);
        if (!Files.exists(candidate)) return candidate;

        String base = filename;
        String ext  = "";
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            base = filename.substring(0, dot);
            ext  = filename.substring(dot);
        }
        int i = 1;
        Path p;
        do {
            p = dir.resolve(base + " (" + i + ")" + ext);
            i++;
        } while (Files.exists(p) && i < 10_000);
        return p;
    }

    /** Human-readable file size. */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L)              return bytes + " B";
        if (bytes < 1024L * 1024)      return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Extract the innermost root-cause message from an exception chain, stripping any
     * leading exception class-name prefixes such as "SomeException: msg".
     */
    public static String rootMessage(Throwable t) {
        if (t == null) return "Unknown error";
        // Walk to innermost cause
        Throwable root = t;
        while (root.getCause() != null) root = root.getCause();
        String msg = root.getMessage();
        if (msg == null || msg.isBlank()) msg = t.getMessage();
        if (msg == null || msg.isBlank()) return root.getClass().getSimpleName();
        // Strip leading "ClassName: " or "package.ClassName: " prefixes
        int idx;
        while ((idx = msg.indexOf(": ")) > 0 && msg.substring(0, idx).matches("[\\w.$]+Exception|[\\w.$]+Error")) {
            msg = msg.substring(idx + 2);
        }
        return msg;
    }
}
