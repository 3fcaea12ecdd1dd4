/*
 * Builds and runs a modal setup dialog that lets the user either activate with an existing
 * 10-digit subscription ID or register a new installation with company and email details, and
 * blocks its caller until the dialog closes. showAndWait assembles the component tree, wires two
 * radio buttons that swap which input panel is visible, and returns the completed flag once the
 * dialog is disposed. onProceed validates the selected option's input, disables Continue, and runs
 * the LicenseService call on a SwingWorker. Its done() callback reads the IDs from ConfigManager,
 * reports them through setStatus, and closes the dialog after a short timer. The completed flag is
 * shared between those callbacks and showAndWait and is the only result handed back to the caller.
 */
package com.selnorio.sfdc.ui;

import com.selnorio.sfdc.model.LicenseInfo;
import com.selnorio.sfdc.service.LicenseService;
import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.util.ConfigManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Full-panel activation flow shown before the main app opens.
 *
 * Layout (hand-coded Swing, no GridBag form for radios):
 *   ┌──────────────────────────────────────────────────────────┐
 *   │  [DARK HEADER — app title + subtitle]                    │
 *   ├──────────────────────────────────────────────────────────┤
 *   │  Option A radio — "I already have a Subscription ID"     │
 *   │  Option B radio — "I am using this for the first time"   │
 *   │                                                          │
 *   │  [Subscription ID field — only shown if Option A]        │
 *   │  [form: Company / Email / Contact / Website — Option B]  │
 *   │                                                          │
 *   │  [status line]                                           │
 *   ├──────────────────────────────────────────────────────────┤
 *   │  [Close]                                      [Continue] │
 *   └──────────────────────────────────────────────────────────┘
 */
public class ProductKeySetupDialog {

    /**
     * Collaborators fixed at construction: licenseService performs the activation or registration,
     * and config is read afterwards for the IDs that are shown.
     */
    private final Frame          owner;
    private final LicenseService licenseService;
    private final ConfigManager  config;

    /**
     * A new dialog is created on each showAndWait call, and the Close button, worker callbacks and
     * timers all dispose this same instance.
     */
    private JDialog dlg;

    // Radio buttons
    private JRadioButton rbHaveSubscription;
    private JRadioButton rbNewUser;

    // Subscription ID field (Option A)
    private JTextField fldSubscriptionId;

    // Form fields (Option B)
    private JTextField fldCompanyName, fldEmail, fldContact;
    private JTextField fldWebsite;

    // Status
    private JLabel lblStatusIcon;
    private JLabel lblStatusText;

    // Action button
    private StyledButton btnProceed;

    /**
     * Set to true only on the Event Dispatch Thread, in a success callback or the offline
     * listener, before the dialog is disposed. showAndWait returns it once the modal setVisible
     * call unblocks.
     */
    private boolean completed = false;

    /**
     * @param owner          parent frame
     * @param licenseService service to validate / register
     * @param config         config manager holding the activation and subscription IDs
     */

    public ProductKeySetupDialog(Frame owner, LicenseService licenseService, ConfigManager config) {
        // Only stores references; no components exist until showAndWait builds them.
        this.owner          = owner;
        this.licenseService = licenseService;
        this.config         = config;
    }

    /**
     * @return true if the user completed setup successfully
     */
    public boolean showAndWait() {
        // Passing true makes the dialog modal, so the setVisible call at the end blocks until
        // dispose, which lets showAndWait return completed synchronously.
        dlg = new JDialog(owner, "Product Setup", true);
        // The window's own close button then ends the modal wait just like Close does, leaving
        // completed false.
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The size is fixed and not resizable, so the vertical glue added to the body absorbs any
        // leftover height.
        dlg.setSize(560, 560);
        dlg.setLocationRelativeTo(owner);
        dlg.setResizable(false);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Color.decode("#f8f9fa"));

        // ── Header — dark ─────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.decode("#1a1a2e"));
        header.setBorder(new EmptyBorder(16, 24, 16, 24));

        JLabel hTitle = new JLabel("Welcome to SFDC File Exporter (Bulk Download Salesforce Files)");
        hTitle.setFont(new Font("Tahoma", Font.BOLD, 15));
        hTitle.setForeground(Color.WHITE);

        JLabel hSub = new JLabel("One-time setup — takes only a few seconds");
        hSub.setFont(new Font("Tahoma", Font.PLAIN, 13));
        hSub.setForeground(Color.decode("#90a4ae"));

        // Two rows with a 3px gap stack the title above the subtitle. Non-opaque so the header
        // background shows through.
        JPanel hText = new JPanel(new GridLayout(2, 1, 0, 3));
        hText.setOpaque(false);
        hText.add(hTitle);
        hText.add(hSub);
        header.add(hText, BorderLayout.WEST);
        root.add(header, BorderLayout.NORTH);

        // ── Body ──────────────────────────────────────────────────────────
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.decode("#f8f9fa"));
        body.setBorder(new EmptyBorder(24, 28, 16, 28));

        // The styled div gives the prompt a fixed wrap width, so long text breaks inside the body
        // instead of widening it.
        JLabel promptLbl = new JLabel(
                "<html><div style='width:480px;color:#212529'>"
                        + "Please choose how you would like to get started:</div></html>");

        promptLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        promptLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(promptLbl);
        body.add(Box.createVerticalStrut(20));

        // Radio buttons — large enough for readability
        rbHaveSubscription = makeRadio("<html><b>I already have a Subscription ID</b> "
                + "<span style='color:#6c757d;font-size:12pt'>— I purchased or used this app before</span></html>");

        rbNewUser = makeRadio("<html><b>I am using this for the first time</b> "
                + "<span style='color:#6c757d;font-size:12pt'>— Create a free account for me</span></html>");

        ButtonGroup group = new ButtonGroup();
        group.add(rbHaveSubscription);
        group.add(rbNewUser);
        // setSelected does not fire ActionEvents, so the toggle listeners below do not run here.
        // The initial visibilities of pnlSub (hidden) and pnlForm (shown) must therefore be set by
        // hand to match this default.
        rbNewUser.setSelected(true);

        body.add(rbHaveSubscription);
        body.add(Box.createVerticalStrut(6));
        body.add(rbNewUser);
        body.add(Box.createVerticalStrut(20));

        // ── Subscription ID panel ─────────────────────────────────────────
        JPanel pnlSub = new JPanel();
        pnlSub.setLayout(new BoxLayout(pnlSub, BoxLayout.Y_AXIS));
        pnlSub.setOpaque(false);
        pnlSub.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel subLbl = new JLabel("Enter your 10-digit Subscription ID:");
        subLbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        subLbl.setForeground(Color.decode("#6c757d"));
        subLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        fldSubscriptionId = new JTextField();
        fldSubscriptionId.setFont(new Font("Monospaced", Font.PLAIN, 16));
        fldSubscriptionId.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Width is unbounded but height is capped at 36, so BoxLayout stretches the field across
        // the panel without letting it grow tall.
        fldSubscriptionId.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldSubscriptionId.putClientProperty("JTextField.placeholderText", "e.g. 1234567890");

        JLabel subNote = new JLabel(
                "<html><div style='color:#6c757d'>"
                        + "The Subscription ID links multiple installations to one account. "
                        + "The server will verify that this subscription allows another installation."
                        + "</div></html>");
        subNote.setFont(new Font("Tahoma", Font.PLAIN, 12));
        subNote.setAlignmentX(Component.LEFT_ALIGNMENT);

        pnlSub.add(subLbl);
        pnlSub.add(Box.createVerticalStrut(4));
        pnlSub.add(fldSubscriptionId);
        pnlSub.add(Box.createVerticalStrut(6));
        pnlSub.add(subNote);
        // Hidden at start because the new-user option is preselected.
        pnlSub.setVisible(false);
        body.add(pnlSub);

        // ── New user form panel ───────────────────────────────────────────
        JPanel pnlForm = new JPanel(new GridBagLayout());
        pnlForm.setOpaque(false);
        pnlForm.setAlignmentX(Component.LEFT_ALIGNMENT);

        // This one constraints object is reused by addFormRow for every cell. Insets, fill and
        // anchor set here carry over to all cells, while gridx, gridy and weightx are overwritten
        // on each call.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets  = new Insets(4, 0, 4, 8);
        gc.fill    = GridBagConstraints.HORIZONTAL;
        gc.anchor  = GridBagConstraints.WEST;

        fldCompanyName = makeField("Your company or full name");
        fldEmail       = makeField("name@example.com");
        fldContact     = makeField("Optional");
        fldWebsite     = makeField("https://example.com  (optional)");

        // row++ hands out rows 0 to 3 in call order, so the on-screen order of the fields follows
        // these four lines.
        int row = 0;
        addFormRow(pnlForm, gc, row++, "Company Name *", fldCompanyName);
        addFormRow(pnlForm, gc, row++, "Email *", fldEmail);
        addFormRow(pnlForm, gc, row++, "Contact", fldContact);
        addFormRow(pnlForm, gc, row++, "Website" , fldWebsite);

        pnlForm.setVisible(true);   // visible by default (Option B is default)
        body.add(Box.createVerticalStrut(6));
        body.add(pnlForm);

        // ── Status line ───────────────────────────────────────────────────
        lblStatusIcon = new JLabel();
        lblStatusIcon.setPreferredSize(new Dimension(16, 16));
        // A single space rather than empty text gives the label a non-zero height, so the status
        // row does not jump when the first message appears.
        lblStatusText = new JLabel(" ");
        lblStatusText.setFont(new Font("Tahoma", Font.PLAIN, 13));

        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        statusRow.setOpaque(false);
        statusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Height is capped so BoxLayout does not stretch the status row when the body has spare
        // space.
        statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        statusRow.add(lblStatusIcon);
        statusRow.add(lblStatusText);
        body.add(Box.createVerticalStrut(10));
        body.add(statusRow);

        // Glue pushes all preceding rows to the top of the body.
        body.add(Box.createVerticalGlue());
        root.add(body, BorderLayout.CENTER);

        // ── Footer ────────────────────────────────────────────────────────
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.decode("#f8f9fa"));
        footer.setBorder(new javax.swing.border.MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")));

        StyledButton btnClose = new StyledButton("Close", StyledButton.Variant.SECONDARY);
        // Disposes without touching completed, so showAndWait returns false unless a success path
        // has already set it.
        btnClose.addActionListener(e -> dlg.dispose());

        btnProceed = new StyledButton("Continue", StyledButton.Variant.PRIMARY);

        footer.add(btnClose);
        footer.add(btnProceed);
        root.add(footer, BorderLayout.SOUTH);

        // ── Wire toggle ───────────────────────────────────────────────────
        rbHaveSubscription.addActionListener(e -> {
            pnlSub.setVisible(true);
            pnlForm.setVisible(false);
        });
        rbNewUser.addActionListener(e -> {
            pnlSub.setVisible(false);
            pnlForm.setVisible(true);
        });

        btnProceed.addActionListener(e -> onProceed());

        dlg.setContentPane(root);
        // Blocks here until the dialog is disposed. The event queue keeps running meanwhile, so
        // the worker callbacks and timers all fire during this call.
        dlg.setVisible(true);
        return completed;
    }

    // ── Action ────────────────────────────────────────────────────────────

    private void onProceed() {
        // Anything other than Option A selected is handled as Option B.
        if (rbHaveSubscription.isSelected()) {
            // Option A — validate subscription ID
            String subId = fldSubscriptionId.getText().trim();
            // matches needs the whole trimmed text to be exactly ten digits. For example, "
            // 0123456789 " passes after trimming, while "12345" or "12345678901" fails and returns
            // before the button is disabled.
            if (!subId.matches("\\d{10}")) {
                setStatus(false, "Subscription ID must be exactly 10 digits.");
                return;
            }
            // Disabled before the worker starts so a second click cannot launch a parallel
            // request. The failure path is the only place that re-enables it.
            btnProceed.setEnabled(false);
            setStatus(null, "Validating Subscription ID and activating this installation…");

            // doInBackground runs the network call off the Event Dispatch Thread, and done() runs
            // back on it, so updating labels and the dialog there is allowed.
            new SwingWorker<LicenseInfo, Void>() {
                @Override protected LicenseInfo doInBackground() throws Exception {
                    return licenseService.activateExistingSubscription(subId);
                }

                @Override protected void done() {
                    try {
                        // get() rethrows a doInBackground failure wrapped in ExecutionException,
                        // which rootMessage unwraps to the innermost cause for display.
                        LicenseInfo info = get();
                        // The ID shown is read from config, not from the returned LicenseInfo. A
                        // null value is displayed as a dash.
                        String activationId = config.getActivationId();
                        setStatus(true, "Activated! Your Activation ID is: "
                                + (activationId != null ? activationId : "—"));
                        completed = true;
                        // A single-shot 1200 ms timer leaves the success message readable, then
                        // disposes the dialog, which unblocks showAndWait with completed already
                        // true.
                        javax.swing.Timer t = new javax.swing.Timer(1200, e -> dlg.dispose());
                        t.setRepeats(false);
                        t.start();
                    } catch (Exception ex) {
                        setStatus(false, rootMessage(ex));
                        btnProceed.setEnabled(true);
                    }
                }
            }.execute();

        } else {
            // Option B — register new installation
            String company = fldCompanyName.getText().trim();
            String email   = fldEmail.getText().trim();
            String contact = fldContact.getText().trim();
            String website = fldWebsite.getText().trim();

            // Only company and email are checked. Contact and website may be empty and are passed
            // on as empty strings.
            if (company.isEmpty()) {
                setStatus(false, "Company Name is required.");
                fldCompanyName.requestFocus();
                return;
            }
            // The check only looks for an @: "a@" passes, while "abc" and "" fail, and the field
            // gets focus for correction.
            if (email.isEmpty() || !email.contains("@")) {
                setStatus(false, "A valid Email address is required.");
                fldEmail.requestFocus();
                return;
            }

            btnProceed.setEnabled(false);
            setStatus(null, "Creating your account and activating this installation…");

            new SwingWorker<LicenseInfo, Void>() {
                @Override protected LicenseInfo doInBackground() throws Exception {
                    return licenseService.registerNewInstallation(
                            company, email, contact, website);
                }

                @Override protected void done() {
                    try {
                        get();
                        String activationId    = config.getActivationId();
                        String subscriptionId  = config.getSubscriptionId();
                        // The bold tags render because setStatus wraps every message in html. nvl
                        // turns a null or blank ID into a dash.
                        setStatus(true, "Registration complete! Subscription ID: <b>"
                                + nvl(subscriptionId) + "</b> &nbsp;|&nbsp; Activation ID: <b>"
                                + nvl(activationId) + "</b>");
                        completed = true;
                        javax.swing.Timer t = new javax.swing.Timer(1500, e -> dlg.dispose());
                        t.setRepeats(false);
                        t.start();
                    } catch (Exception ex) {
                        // Every exception from the worker lands here under the same server
                        // message. The br tag splits it onto two lines inside the html wrapper.
                        setStatus(false, "Could not reach the server: "
                                + rootMessage(ex) + "<br>You can <b>Continue Offline</b> — "
                                + "activation will retry on first connection.");
                        // The button is relabelled and re-enabled, and the added listener sets
                        // completed and closes, so the caller sees success even without a server
                        // answer.
                        btnProceed.setText("Continue Offline");
                        btnProceed.setEnabled(true);
                        btnProceed.addActionListener(e -> { completed = true; dlg.dispose(); });
                    }
                }
            }.execute();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private void setStatus(Boolean success, String msg) {
        // A tri-state Boolean selects the look: null means work in progress (no icon, neutral
        // text), true draws a tick, and false draws a cross. Because every message is wrapped in
        // html, callers may pass inline tags, and a literal angle bracket in server text is parsed
        // as markup.
        if (success == null) {
            lblStatusIcon.setIcon(null);
            lblStatusText.setForeground(Color.decode("#6c757d"));
            lblStatusText.setText("<html>" + msg + "</html>");
        } else if (success) {
            Color c = Color.decode("#1e8e3e");
            // The 13x13 icon is redrawn on each paint. Two strokes from (2,6) to (5,10) to (11,2),
            // offset by the tx,ty origin, form a tick.
            lblStatusIcon.setIcon(new javax.swing.Icon() {
                public int getIconWidth()  { return 13; }
                public int getIconHeight() { return 13; }
                public void paintIcon(Component comp, Graphics g, int tx, int ty) {
                    // Painting on a copy from create() keeps the stroke and antialiasing hint from
                    // leaking into the label's own Graphics. The copy is disposed afterwards.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(c);
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawLine(tx+2, ty+6, tx+5, ty+10);
                    g2.drawLine(tx+5, ty+10, tx+11, ty+2);
                    g2.dispose();
                }
            });
            lblStatusText.setForeground(c);
            lblStatusText.setText("<html>" + msg + "</html>");
        } else {
            Color c = Color.decode("#d93025");
            lblStatusIcon.setIcon(new javax.swing.Icon() {
                public int getIconWidth()  { return 13; }
                public int getIconHeight() { return 13; }
                public void paintIcon(Component comp, Graphics g, int tx, int ty) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(c);
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Two diagonals between (2,2) and (11,11) and between (11,2) and (2,11) form
                    // the cross.
                    g2.drawLine(tx+2, ty+2, tx+11, ty+11);
                    g2.drawLine(tx+11, ty+2, tx+2,  ty+11);
                    g2.dispose();
                }
            });
            lblStatusText.setForeground(c);
            lblStatusText.setText("<html>" + msg + "</html>");
        }
    }



    private JRadioButton makeRadio(String html) {
        JRadioButton rb = new JRadioButton("<html>" + html + "</html>");
        rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Non-opaque so the body background shows behind the button. Left alignment matches the
        // other BoxLayout children, which would otherwise be offset.
        rb.setOpaque(false);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        return rb;
    }

    private static String rootMessage(Exception e) {
        // Walks the getCause chain to its innermost throwable. For an ExecutionException wrapping
        // an IOException that wraps a ConnectException, the ConnectException's message is used, or
        // its simple class name if that message is null.
        Throwable t = e;
        while (t.getCause() != null) t = t.getCause();
        String m = t.getMessage();
        return m != null ? m : t.getClass().getSimpleName();
    }

    /**
     * null, "" and "   " all become a dash; any other string is returned unchanged.
     */
    private static String nvl(String s) { return (s != null && !s.isBlank()) ? s : "—"; }

    private JTextField makeField(String hint) {
        JTextField f = new JTextField();
        f.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // The hint is set as a client property for the look-and-feel to show as placeholder text;
        // the field's real text starts empty.
        f.putClientProperty("JTextField.placeholderText", hint);
        return f;
    }

    private void addFormRow(JPanel parent, GridBagConstraints gc, int row,
                            String labelText, JTextField field) {
        // The label column gets weightx 0 so it keeps its preferred width. Setting gridy here also
        // carries to the field cell, because gc is shared.
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0;
        JLabel lbl = new JLabel(labelText);
        lbl.setFont(new Font("Tahoma", Font.BOLD, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        parent.add(lbl, gc);

        // weightx 1.0 together with horizontal fill gives all spare width to the field column.
        gc.gridx = 1; gc.weightx = 1.0;
        parent.add(field, gc);
    }
}
