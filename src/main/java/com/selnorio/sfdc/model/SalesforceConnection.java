/*
 * Holds one saved Salesforce connection and converts it to and from a flat JSONObject for storage.
 * The password, security token and client secret are kept only in CryptoUtil-encrypted form: the
 * plain-value helpers encrypt on set and decrypt on get, so the JSON carries ciphertext only.
 * toJson writes empty strings in place of most null fields, and fromJson reads missing keys as
 * empty strings, so a reloaded object holds "" where the original held null. Access and refresh
 * tokens are not part of the JSON and live only in memory.
 */
package com.selnorio.sfdc.model;

import com.selnorio.sfdc.util.CryptoUtil;

import java.security.GeneralSecurityException;
import java.time.Instant;

import org.json.JSONObject;

/**
 * Stores all information about a saved Salesforce connection.
 */
public class SalesforceConnection {

    /**
     * Constants are saved by name under "auth_type", so renaming or removing one makes previously
     * saved connections load as OAUTH_CODE.
     */
    public enum AuthType {
        USERNAME_PASSWORD,
        OAUTH_CODE,
        CLIENT_CREDENTIALS
    }

    private String id;
    private String label;
    private String instanceUrl;

    // Used for USERNAME_PASSWORD authentication
    private String username;
    /**
     * Holds CryptoUtil ciphertext; "" or null means no password, and getPlainPassword then returns
     * "" without decrypting.
     */
    private String encryptedPassword;
    private String encryptedSecurityToken;  // null or empty = no security token

    // Used for CLIENT_CREDENTIALS authentication
    private String clientId;
    private String encryptedClientSecret;

    // Authentication type and OAuth tokens
    private AuthType authType;
    /**
     * Neither token is written by toJson, so both are lost when a connection is saved and loaded
     * again.
     */
    private String accessToken;
    private String refreshToken;

    // Org and user metadata
    private String orgId;
    private String orgName;
    private String userFullName;
    private String userEmail;
    private boolean isSandbox;
    private Instant lastConnectedAt;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("label", label);
        json.put("instanceUrl", instanceUrl);
        json.put("username", username);
        // Secrets go out as the stored ciphertext; null becomes "", which the plain getters treat
        // as not set.
        json.put("enc_password", encryptedPassword != null ? encryptedPassword : "");
        json.put("enc_security_token", encryptedSecurityToken != null ? encryptedSecurityToken : "");
        json.put("client_id", clientId != null ? clientId : "");
        json.put("enc_client_secret", encryptedClientSecret != null ? encryptedClientSecret : "");
        // A null type is saved as OAUTH_CODE, the same default fromJson applies to a missing key.
        json.put("auth_type", authType != null ? authType.name() : AuthType.OAUTH_CODE.name());
        json.put("org_id", orgId != null ? orgId : "");
        json.put("org_name", orgName != null ? orgName : "");
        json.put("user_name", userFullName != null ? userFullName : "");
        json.put("user_email", userEmail != null ? userEmail : "");
        json.put("is_sandbox", isSandbox);
        // Instant.toString gives ISO-8601 text that Instant.parse in fromJson reads back; "" marks
        // a connection that has never connected.
        json.put("last_connected", lastConnectedAt != null ? lastConnectedAt.toString() : "");
        return json;
    }

    public static SalesforceConnection fromJson(JSONObject json) {
        SalesforceConnection c = new SalesforceConnection();
        // optString yields "" for a missing key, so these plain fields are never null after
        // loading.
        c.id = json.optString("id");
        c.label = json.optString("label");
        c.instanceUrl = json.optString("instanceUrl");
        c.username = json.optString("username");
        c.encryptedPassword = json.optString("enc_password", "");
        c.encryptedSecurityToken = json.optString("enc_security_token", "");
        c.clientId = json.optString("client_id", "");
        c.encryptedClientSecret = json.optString("enc_client_secret", "");
        String authStr = json.optString("auth_type", AuthType.OAUTH_CODE.name());
        try {
            // valueOf is case-sensitive, so "oauth_code" or any other unknown text lands in the
            // fallback below.
            c.authType = AuthType.valueOf(authStr);
        } catch (IllegalArgumentException ignored) {
            c.authType = AuthType.OAUTH_CODE; // fallback for unknown values
        }
        c.orgId = json.optString("org_id");
        c.orgName = json.optString("org_name");
        c.userFullName = json.optString("user_name");
        c.userEmail = json.optString("user_email");
        c.isSandbox = json.optBoolean("is_sandbox", false);
        String lastConn = json.optString("last_connected", "");
        // A non-empty value that is not ISO-8601 makes Instant.parse throw DateTimeParseException,
        // which fails the whole load.
        c.lastConnectedAt = lastConn.isEmpty() ? null : Instant.parse(lastConn);
        return c;
    }

    // -----------------------------------------------------------------------
    // Password helpers - handle encryption/decryption transparently
    // -----------------------------------------------------------------------

    public void setPlainPassword(String password) throws GeneralSecurityException {
        // Unlike the token and client-secret setters, an empty password is still encrypted, so it
        // is stored as ciphertext rather than "".
        this.encryptedPassword = CryptoUtil.encrypt(password);
    }

    public String getPlainPassword() throws GeneralSecurityException {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) return "";
        return CryptoUtil.decrypt(encryptedPassword);
    }

    public void setPlainSecurityToken(String token) throws GeneralSecurityException {
        // token must be non-null, since isEmpty is called on it first; an empty token is stored as
        // "", which getPlainSecurityToken returns without decrypting.
        this.encryptedSecurityToken = token.isEmpty() ? "" : CryptoUtil.encrypt(token);
    }

    public String getPlainSecurityToken() throws GeneralSecurityException {
        if (encryptedSecurityToken == null || encryptedSecurityToken.isEmpty()) return "";
        return CryptoUtil.decrypt(encryptedSecurityToken);
    }

    // -----------------------------------------------------------------------
    // Client Secret helpers
    // -----------------------------------------------------------------------

    public void setPlainClientSecret(String secret) throws GeneralSecurityException {
        // Same rule as the security token: secret must be non-null, and an empty secret is stored
        // as "" instead of ciphertext.
        this.encryptedClientSecret = secret.isEmpty() ? "" : CryptoUtil.encrypt(secret);
    }

    public String getPlainClientSecret() throws GeneralSecurityException {
        if (encryptedClientSecret == null || encryptedClientSecret.isEmpty()) return "";
        return CryptoUtil.decrypt(encryptedClientSecret);
    }

    // -----------------------------------------------------------------------
    // Getters & Setters
    // -----------------------------------------------------------------------

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public String getInstanceUrl() { return instanceUrl; }
    public void setInstanceUrl(String instanceUrl) { this.instanceUrl = instanceUrl; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getEncryptedPassword() { return encryptedPassword; }
    /**
     * Stores the value as given; it must be CryptoUtil ciphertext or "", because getPlainPassword
     * decrypts anything non-empty.
     */
    public void setEncryptedPassword(String p) { this.encryptedPassword = p; }

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    /**
     * There is no matching setter, so the secret is set only through setPlainClientSecret or
     * fromJson.
     */
    public String getEncryptedClientSecret() { return encryptedClientSecret; }

    public AuthType getAuthType() { return authType; }
    public void setAuthType(AuthType t) { this.authType = t; }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String t) { this.accessToken = t; }

    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String t) { this.refreshToken = t; }

    public String getOrgId() { return orgId; }
    public void setOrgId(String id) { this.orgId = id; }

    public String getOrgName() { return orgName; }
    public void setOrgName(String n) { this.orgName = n; }

    public String getUserFullName() { return userFullName; }
    public void setUserFullName(String n) { this.userFullName = n; }

    public String getUserEmail() { return userEmail; }
    public void setUserEmail(String e) { this.userEmail = e; }

    public boolean isSandbox() { return isSandbox; }
    public void setSandbox(boolean s) { this.isSandbox = s; }

    public Instant getLastConnectedAt() { return lastConnectedAt; }
    public void setLastConnectedAt(Instant t) { this.lastConnectedAt = t; }

    @Override
    public String toString() {
        // Falls back from label to orgName to instanceUrl, skipping a blank label or orgName.
        return (label != null && !label.isBlank()) ? label
                : (orgName != null && !orgName.isBlank() ? orgName : instanceUrl);
    }
}
