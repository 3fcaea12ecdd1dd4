package com.selnorio.sfdc.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM encryption with PBKDF2 key derivation.
 *
 * Blob format (base64-encoded):
 *   [salt: 16 bytes][iv: 12 bytes][ciphertext + GCM tag: N+16 bytes]
 */
public final class CryptoUtil {

    private static final String ALGORITHM   = "AES/GCM/NoPadding";
    private static final int KEY_BITS       = 256;
    private static final int IV_BYTES       = 12;
    private static final int SALT_BYTES     = 16;
    private static final int TAG_BITS       = 128;
    private static final int PBKDF2_ITERS   = 310_000;

    private CryptoUtil() {}

    /**
     * Encrypt {@code plaintext} → base64 blob using a machine-bound key.
     */
    public static String encrypt(String plaintext) throws GeneralSecurityException {
        return encrypt(plaintext, "");
    }

    /**
     * Encrypt {@code plaintext} → base64 blob using the machine secret + {@code extraContext} as key material.
     */
    public static String encrypt(String plaintext, String extraContext) throws GeneralSecurityException {
        byte[] salt = generateRandom(SALT_BYTES);
        byte[] iv   = generateRandom(IV_BYTES);
        char[] password = buildPassword(extraContext);
        SecretKey key = deriveKey(password, salt);
        java.util.Arrays.fill(password, '\0');

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

        byte[] blob = new byte[SALT_BYTES + IV_BYTES + ciphertext.length];
        System.arraycopy(salt,       0, blob, 0,          SALT_BYTES);
        System.arraycopy(iv,         0, blob, SALT_BYTES, IV_BYTES);
        System.arraycopy(ciphertext, 0, blob, SALT_BYTES + IV_BYTES, ciphertext.length);

        return Base64.getEncoder().encodeToString(blob);
    }

    /**
     * Decrypt {@code base64blob} produced by {@link #encrypt(String)}.
     *
     * @throws GeneralSecurityException if the key doesn't match (wrong machine / tampered file)
     */
    public static String decrypt(String base64blob) throws GeneralSecurityException {
        return decrypt(base64blob, "");
    }

    /**
     * Decrypt {@code base64blob} produced by {@link #encrypt(String, String)} with the same extraContext.
     *
     * @throws GeneralSecurityException if the key doesn't match
     */
    public static String decrypt(String base64blob, String extraContext) throws GeneralSecurityException {
        return decryptWithPassword(base64blob, buildPassword(extraContext));
    }

    /**
     * Try to decrypt a blob that was encrypted with a key built from any one of the machine's MACs.
     *
     * <p>Tries every non-loopback physical NIC MAC in {@link NetworkInterface} order, then the
     * no-MAC variant, so decryption still works when the "smallest" MAC has changed.
     *
     * @param base64blob  the encrypted blob
     * @param extraContext the extraContext string used during encryption (may be empty)
     * @return decrypted plaintext, or {@code null} if no key candidate worked
     */
    public static String decryptWithAnyMac(String base64blob, String extraContext) {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            hostname = "unknown-host";
        }

        for (String mac : collectAllMacs()) {
            String base = hostname + mac + "MACHINE_SALT_PLACEHOLDER";
            String pw   = (extraContext != null && !extraContext.isBlank())
                    ? base + ":" + extraContext : base;
            try {
                return decryptWithPassword(base64blob, pw.toCharArray());
            } catch (Exception ignored) {
                // wrong key — try next MAC
            }
        }

        // Also try the no-MAC fallback (no-NIC environments)
        String nomacBase = hostname + "no-mac" + "MACHINE_SALT_PLACEHOLDER";
        String nomacPw   = (extraContext != null && !extraContext.isBlank())
                ? nomacBase + ":" + extraContext : nomacBase;
        try {
            return decryptWithPassword(base64blob, nomacPw.toCharArray());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String decryptWithPassword(String base64blob, char[] password) throws GeneralSecurityException {
        byte[] blob = Base64.getDecoder().decode(base64blob);

        if (blob.length < SALT_BYTES + IV_BYTES + (TAG_BITS / 8)) {
            throw new IllegalArgumentException("Invalid ciphertext blob");
        }

        byte[] salt       = Arrays.copyOfRange(blob, 0,          SALT_BYTES);
        byte[] iv         = Arrays.copyOfRange(blob, SALT_BYTES, SALT_BYTES + IV_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(blob, SALT_BYTES + IV_BYTES, blob.length);

        SecretKey key = deriveKey(password, salt);
        java.util.Arrays.fill(password, '\0');

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] plaintext = cipher.doFinal(ciphertext);

        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /** Collects all non-loopback, non-virtual physical NIC MACs from all interfaces. */
    private static List<String> collectAllMacs() {
        List<String> macs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface nic = ifaces.nextElement();
                if (nic.isLoopback() || nic.isVirtual() || !nic.isUp()) continue;
                byte[] mac = nic.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(String.format("%02X", b));
                String macStr = sb.toString();
                if (!macStr.isEmpty()) macs.add(macStr);
            }
        } catch (Exception ignored) {}
        return macs;
    }

    // ── Internal helpers ──────────────────────────────────────────────────

    private static char[] buildPassword(String extraContext) {
        String base = new String(getMachineSecret());
        String full = (extraContext != null && !extraContext.isBlank())
                ? base + ":" + extraContext
                : base;
        return full.toCharArray();
    }

    private static byte[] generateRandom(int bytes) {
        byte[] arr = new byte[bytes];
        new SecureRandom().nextBytes(arr);
        return arr;
    }

    private static SecretKey deriveKey(char[] password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERS, KEY_BITS);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Machine-specific secret derived from the local hostname + the smallest
     * non-loopback MAC address, so data encrypted on one machine will fail to
     * decrypt on another.
     */
    private static char[] getMachineSecret() {
        StringBuilder sb = new StringBuilder();

        // Use hostname as one component
        try {
            sb.append(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            sb.append("unknown-host");
        }

        // Add the "smallest" MAC
        List<String> macs = collectAllMacs();
        if (!macs.isEmpty()) {
            sb.append(Collections.min(macs));
        } else {
            sb.append("no-mac");
        }

        // Fixed salt so the derived key is deterministic for this machine
        sb.append("MACHINE_SALT_PLACEHOLDER");

        return sb.toString().toCharArray();
    }

    /**
     * Returns a hex-encoded SHA-256 hash of the machine secret used for key derivation.
     */
    public static String getMachineFingerprint() {
        try {
            String secret = new String(getMachineSecret());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
