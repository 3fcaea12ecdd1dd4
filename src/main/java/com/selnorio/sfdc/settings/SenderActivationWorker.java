package com.selnorio.sfdc.settings;

import com.selnorio.sfdc.config.AppSettings;
import com.selnorio.sfdc.settings.components.ActionButton;

/**
 * SwingWorker that activates the entered Subscription ID through the dialog's
 * {@code LicenseManager} and, on success, shows the Activation ID from
 * {@link AppSettings} in the dialog's status label.
 */
final class SenderActivationWorker extends javax.swing.SwingWorker<Void, Void> {
    private SettingsDialog owner;
    private String query;
    private AppSettings settings;
    private ActionButton button;

    SenderActivationWorker(SettingsDialog owner, String query, AppSettings settings, ActionButton button) { super(); this.owner=owner; this.query=query; this.settings=settings; this.button=button; }
    @Override
    protected final Void doInBackground() throws Exception {
        // With no LicenseManager nothing is called, and done() still reports success.
        if (owner.activationClient != null) owner.activationClient.activate(query);
        return null;
    }
    @Override
    protected final void done() {
        try {
            get();
            // Reads the Activation ID from the same AppSettings the dialog loaded; shows "—" when
            // that was null.
            String newActivationId = settings != null ? settings.getActivationId() : "—";
            owner.subscriptionIdField.setText("");
            owner.showStatus(true, "Activated! New Activation ID: " + newActivationId);
        } catch (Exception e) {
            // get() wraps failures in ExecutionException, so the cause carries the message from
            // activate.
            String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            owner.showStatus(false, "Activation failed: " + msg);
        }
        // Re-enabled after both success and failure.
        button.setEnabled(true);
    }
}
