package com.selnorio.sfdc.model;

import java.time.LocalDate;

/**
 * Represents the licensing information received from the server.
 * <p>
 * This class holds the parsed license key data and usage limits,
 * including the license type, maximum allowed installations,
 * daily file download limit, and validity date.
 * </p>
 *
 */
public class LicenseInfo {

	/**
	 * Only the five-argument constructor fills the license fields. notFoundOnServer and
	 * serverMessage are set separately and default to false and null.
	 */
	private String licenseType;
	private int maxInstallations;
	/**
	 * A value of 0 means unlimited, both here and in getDownloadLimitDisplay.
	 */
	private long fileDownloadLimit;
	/**
	 * Null or blank means the license never expires. Otherwise the first ten characters must be a
	 * yyyy-MM-dd date for isExpired to work.
	 */
	private String validUntil;
	private boolean valid;
	private boolean notFoundOnServer;
	private String serverMessage;

	/**
	 * Creates an empty LicenseInfo instance.
	 */
	public LicenseInfo() {
	}

	/**
	 * Creates a new LicenseInfo with all license fields.
	 *
	 * @param licenseType      the license type name
	 * @param maxInstallations maximum number of active installations allowed
	 * @param fileDownloadLimit maximum files downloadable per day (0 = unlimited)
	 * @param validUntil       ISO date string when the license expires
	 * @param valid            whether the license is currently valid
	 */
	public LicenseInfo(String licenseType, int maxInstallations,
					   long fileDownloadLimit, String validUntil, boolean valid) {
		this.licenseType = licenseType;
		this.maxInstallations = maxInstallations;
		this.fileDownloadLimit = fileDownloadLimit;
		this.validUntil = validUntil;
		this.valid = valid;
	}

	/**
	 * Returns the license type name.
	 *
	 * @return the license type
	 */
	public String getLicenseType() {
		return licenseType;
	}

	/**
	 * Sets the license type name.
	 *
	 * @param licenseType the license type to set
	 */
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * Returns the maximum number of active installations allowed.
	 *
	 * @return the maximum installations limit
	 */
	public int getMaxInstallations() {
		return maxInstallations;
	}

	/**
	 * Returns the maximum number of files downloadable per day.
	 * A value of 0 means unlimited downloads.
	 *
	 * @return the daily file download limit
	 */
	public long getFileDownloadLimit() {
		return fileDownloadLimit;
	}

	/**
	 * Returns the expiry date of the license.
	 *
	 * @return the expiry date as a string
	 */
	public String getValidUntil() {
		return validUntil;
	}

	/**
	 * Returns whether the license is currently valid.
	 *
	 * @return true if the license is valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Sets the validity status of the license.
	 *
	 * @param valid the validity status to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Returns whether the license key was not found on the server.
	 *
	 * @return true if the server could not find this license key
	 */
	public boolean isNotFoundOnServer() {
		return notFoundOnServer;
	}

	/**
	 * Sets whether the license key was not found on the server.
	 *
	 * @param notFoundOnServer true if the server did not recognize the key
	 */
	public void setNotFoundOnServer(boolean notFoundOnServer) {
		this.notFoundOnServer = notFoundOnServer;
	}

	/**
	 * Returns the server message.
	 *
	 * @return the server message, or null
	 */
	public String getServerMessage() {
		return serverMessage;
	}

	/**
	 * Sets the server message.
	 *
	 * @param serverMessage the server message
	 */
	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	/**
	 * Returns a human-readable display string for the file download limit.
	 *
	 * @return "Unlimited" if the limit is 0, otherwise "N/day"
	 */
	public String getDownloadLimitDisplay() {
		// For example, 0 shows "Unlimited" and 500 shows "500/day".
		return fileDownloadLimit == 0 ? "Unlimited" : fileDownloadLimit + "/day";
	}

	/**
	 * Returns a human-readable display string for the expiry date.
	 *
	 * @return the expiry date, or "Never expires" if no date is set
	 */
	public String getValidUntilDisplay() {
		if (validUntil == null || validUntil.isBlank()) {
			return "Never expires";
		}
		return validUntil;
	}

	/**
	 * Checks whether the license has expired based on its valid-until date.
	 *
	 * @return true if the license has expired, false if valid, never expires or the date is unparsable
	 */
	public boolean isExpired() {
		// No date means the license never expires.
		if (validUntil == null || validUntil.isBlank()) return false;
		try {
			// Only the date part is compared, so a stamp like 2030-06-30T12:00:00Z reads as
			// 2030-06-30. isBefore(today) keeps the license unexpired through that whole day in
			// the local time zone. Strings shorter than ten characters throw and are caught below.
			return LocalDate.parse(validUntil.substring(0, 10))
					.isBefore(LocalDate.now());
		} catch (Exception e) {
			// An unreadable date counts as not expired, not as expired.
			return false;
		}
	}

	@Override
	public String toString() {
		// The output looks like "<type> | 500/day | Installs: 3". The limit uses the same
		// "Unlimited" rule as getDownloadLimitDisplay.
		return String.format("%s | %s | Installs: %d",
				licenseType, getDownloadLimitDisplay(), maxInstallations);
	}
}
