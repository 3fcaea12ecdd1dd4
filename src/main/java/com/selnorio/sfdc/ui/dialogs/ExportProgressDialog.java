/*
 * Shows a non-modal progress window for an export, with one card per object type, optional
 * child-object status rows, a scrolling log and a footer of action buttons. updateProgress, the
 * child status setters, onComplete and onFailed post their widget changes to the Swing event
 * thread via invokeLater, so a worker thread can drive them. The finished flag and the Cancel
 * button's enabled state together decide whether a progress update may still rewrite the status
 * header. Log lines that start with an error prefix are also kept in a buffer, which the Copy
 * Error button places on the system clipboard.
 */
package com.selnorio.sfdc.ui.dialogs;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.sf.SalesforceFileDownloader;
import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.util.ConfigManager;
import com.selnorio.sfdc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Modeless dialog that shows one progress card per exported object type during an export.
 *
 * <p>Each card has its own progress bar, Files count, Downloaded count, Success count,
 * and Errors count. Each {@link SalesforceFileDownloader.ProgressUpdate} sent via
 * {@link #updateProgress} updates the card selected by its card index.
 */
public class ExportProgressDialog extends JDialog {

    /**
     * Shared palette for the status header, bars, child status labels and card borders; WARNING
     * and ERROR are darkened before they are used as header backgrounds.
     */
    private static final Color PRIMARY   = Color.decode("#1a73e8");
    private static final Color SUCCESS   = Color.decode("#1e8e3e");
    private static final Color WARNING   = Color.decode("#f9ab00");
    private static final Color ERROR     = Color.decode("#d93025");
    private static final Color BG        = Color.decode("#ffffff");
    private static final Color FG_BODY   = Color.decode("#212529");
    private static final Color FG_MUTED  = Color.decode("#6c757d");
    private static final Color BORDER_CL = Color.decode("#dee2e6");

    // ── Shared header widgets ─────────────────────────────────────────────────
    private final JLabel       lblStatus;
    /**
     * Always created, but only added to the layout when there is a single card, so the values set
     * by updateProgress and onComplete are visible only in that case.
     */
    private final JProgressBar overallBar;

    // ── Per-object cards ──────────────────────────────────────────────────────
    private final ObjectCard[] cards;

    // ── Log area ──────────────────────────────────────────────────────────────
    private final JTextArea logArea;

    // ── Buttons ───────────────────────────────────────────────────────────────
    private final StyledButton btnCancel;
    private final StyledButton btnClose;
    private final StyledButton btnCopyError;
    private final StyledButton btnUpgrade;

    private final JLabel lnkOpenFolder;

    // ── Child-object status rows ──────────────────────────────────────────────
    private JPanel childObjectsSection;
    /**
     * Maps each child object name to its status label in the order added; a repeated name replaces
     * the earlier entry, so later status calls update only the newest row for that name.
     */
    private final Map<String, JLabel> childStatusLabels = new LinkedHashMap<>();

    // ── State ─────────────────────────────────────────────────────────────────
    private Runnable cancelCallback;
    /**
     * Set by onComplete or onFailed on their calling thread before their EDT work is queued;
     * updateProgress reads it on the EDT to decide whether it may still change the header text.
     */
    private boolean  finished = false;

    /**
     * Folder opened by the footer link; a null or blank path hides the link and makes
     * openOutputFolder return without doing anything.
     */
    private String outputDirectory;

    /** Accumulated error text — copied to the clipboard when "Copy Error" is clicked. */
    private final StringBuilder errorBuffer = new StringBuilder();

    // ── Constructors ──────────────────────────────────────────────────────────

    public ExportProgressDialog(Frame parent, String title) {
        // A single card labelled Files, the same layout that a null file type produces.
        this(parent, title, "Files");
    }

    public ExportProgressDialog(Frame parent, String title, DownloadJob.FileType fileType) {
        // Labels come from cardLabels, so FILES_AND_ATTACHMENTS gives a two-card wide layout and
        // every other type gives one card.
        this(parent, title, cardLabels(fileType));
    }

    /** Generic constructor — creates one card per label. */
    public ExportProgressDialog(Frame parent, String title, String... cardLabels) {
        super(parent, title, false);
        // More than one card switches to the wider window and leaves the overall bar out, since
        // each card then carries its own bar.
        boolean multi = cardLabels.length > 1;
        setSize(multi ? 780 : 580, 500);
        setMinimumSize(new Dimension(multi ? 680 : 480, 420));
        setLocationRelativeTo(parent);
        // The window's close control does nothing, so the dialog is dismissed only through Close,
        // which stays disabled until onComplete or onFailed enable it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(BG);
        root.setBorder(new EmptyBorder(20, 20, 20, 20));
        setContentPane(root);

        // ── Header ────────────────────────────────────────────────────────────
        lblStatus = new JLabel("Preparing…");
        lblStatus.setFont(new Font("Tahoma", Font.BOLD, 18));
        lblStatus.setForeground(PRIMARY);
        lblStatus.setOpaque(false);
        lblStatus.setBorder(new EmptyBorder(4, 8, 10, 8));
        root.add(lblStatus, BorderLayout.NORTH);

        // ── Overall progress bar (single-card only) ───────────────────────────
        overallBar = new JProgressBar(0, 100);
        overallBar.setPreferredSize(new Dimension(0, 18));
        overallBar.setStringPainted(true);
        overallBar.setForeground(PRIMARY);
        overallBar.setVisible(!multi);

        // ── Cards panel ───────────────────────────────────────────────────────
        cards = new ObjectCard[cardLabels.length];
        // One row with a column per card, so the cards split the width equally with 14-pixel gaps
        // between them.
        JPanel cardsPanel = new JPanel(new GridLayout(1, cardLabels.length, 14, 0));
        cardsPanel.setOpaque(false);
        for (int i = 0; i < cardLabels.length; i++) {
            cards[i] = new ObjectCard(cardLabels[i]);
            cardsPanel.add(cards[i].container);
        }

        // ── Log area ──────────────────────────────────────────────────────────
        logArea = new JTextArea(5, 0);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        logArea.setBackground(Color.decode("#f8f9fa"));
        logArea.setForeground(Color.decode("#6c757d"));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));

        // ── Buttons ───────────────────────────────────────────────────────────
        btnCancel    = new StyledButton("Cancel",        StyledButton.Variant.DANGER);
        btnCopyError = new StyledButton("Copy Error",    StyledButton.Variant.SECONDARY);
        btnClose     = new StyledButton("Close",         StyledButton.Variant.SECONDARY);
        btnUpgrade   = new StyledButton("Upgrade to Pro", StyledButton.Variant.PRIMARY);
        // Close, Copy Error and Upgrade stay unusable or hidden until onComplete or onFailed
        // reveal them according to the outcome.
        btnClose.setEnabled(false);
        btnCopyError.setVisible(false);
        btnUpgrade.setVisible(false);

        btnCancel.addActionListener(e -> doCancel());
        btnClose.addActionListener(e -> dispose());
        btnCopyError.addActionListener(e -> copyErrorToClipboard());
        btnUpgrade.addActionListener(e -> openUpgradeUrl());

        lnkOpenFolder = new JLabel("<html><u>Open Output Folder</u></html>");
        lnkOpenFolder.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lnkOpenFolder.setForeground(PRIMARY);
        lnkOpenFolder.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lnkOpenFolder.setVisible(false);
        lnkOpenFolder.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { openOutputFolder(); }
        });

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnPanel.setOpaque(false);
        btnPanel.add(btnCopyError);
        btnPanel.add(btnUpgrade);
        btnPanel.add(btnCancel);
        btnPanel.add(btnClose);

        JPanel footerPanel = new JPanel(new BorderLayout(0, 0));
        footerPanel.setOpaque(false);
        footerPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
        footerPanel.add(lnkOpenFolder, BorderLayout.WEST);
        footerPanel.add(btnPanel,      BorderLayout.EAST);

        // ── Child objects section (hidden until child rows are added) ─────────
        childObjectsSection = new JPanel();
        // Stacks child rows vertically; LEFT_ALIGNMENT on the section and on each row keeps
        // BoxLayout from centering rows of different widths.
        childObjectsSection.setLayout(new BoxLayout(childObjectsSection, BoxLayout.Y_AXIS));
        childObjectsSection.setBackground(Color.decode("#f8f9fa"));
        childObjectsSection.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(BORDER_CL, 1), "Child Objects",
                        TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), FG_BODY),
                new EmptyBorder(4, 8, 6, 8)));
        childObjectsSection.setAlignmentX(LEFT_ALIGNMENT);
        childObjectsSection.setVisible(false);

        JPanel southPanel = new JPanel(new BorderLayout(0, 8));
        southPanel.setOpaque(false);
        southPanel.add(childObjectsSection, BorderLayout.NORTH);
        southPanel.add(logScroll,           BorderLayout.CENTER);
        southPanel.add(footerPanel,         BorderLayout.SOUTH);

        // ── Assemble center ───────────────────────────────────────────────────
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setOpaque(false);
        if (!multi) center.add(overallBar, BorderLayout.NORTH);
        center.add(cardsPanel,   BorderLayout.CENTER);
        center.add(southPanel,   BorderLayout.SOUTH);

        root.add(center, BorderLayout.CENTER);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setOutputDirectory(String path) {
        // The field is written at once so a click right after this call already sees the path,
        // while the link's visibility is changed on the EDT.
        this.outputDirectory = path;
        SwingUtilities.invokeLater(() ->
                lnkOpenFolder.setVisible(path != null && !path.isBlank()));
    }

    public void setCancelCallback(Runnable callback) {
        this.cancelCallback = callback;
    }

    /**
     * Adds a status row, initially "Waiting", for each child object.
     * Rows appear in a section below the object progress cards.
     */
    public void addChildObjectCards(List<String> childObjectNames) {
        // Null or empty input leaves the section hidden. Unlike the status setters, this method
        // changes widgets directly on the calling thread rather than through invokeLater.
        if (childObjectNames == null || childObjectNames.isEmpty()) return;
        for (String name : childObjectNames) {
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setOpaque(false);
            // Capping the row height at 26 pixels stops BoxLayout from stretching rows to fill the
            // section's spare height.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
            row.setAlignmentX(LEFT_ALIGNMENT);

            JLabel lblName = new JLabel(name);
            lblName.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lblName.setForeground(FG_BODY);

            JLabel lblStat = new JLabel("Waiting");
            lblStat.setFont(new Font("Tahoma", Font.BOLD, 13));
            lblStat.setForeground(FG_MUTED);
            // Registers the label so setChildObjectRunning and setChildObjectComplete can find it
            // by the same name string.
            childStatusLabels.put(name, lblStat);

            row.add(lblName, BorderLayout.CENTER);
            row.add(lblStat, BorderLayout.EAST);

            childObjectsSection.add(row);
            // A 3-pixel gap after every row, including the last one.
            childObjectsSection.add(Box.createVerticalStrut(3));
        }
        childObjectsSection.setVisible(true);
    }

    /** Updates a child object's status label to "Running". */
    public void setChildObjectRunning(String name) {
        SwingUtilities.invokeLater(() -> {
            JLabel lbl = childStatusLabels.get(name);
            // Names that addChildObjectCards never registered are ignored.
            if (lbl != null) {
                lbl.setText("Running");
                lbl.setForeground(PRIMARY);
            }
        });
    }

    /** Updates a child object's status label to "Completed" or "Failed". */
    public void setChildObjectComplete(String name, boolean failed) {
        SwingUtilities.invokeLater(() -> {
            JLabel lbl = childStatusLabels.get(name);
            // Names that were never registered are ignored, the same as in setChildObjectRunning.
            if (lbl != null) {
                if (failed) {
                    lbl.setText("Failed");
                    lbl.setForeground(ERROR);
                } else {
                    lbl.setText("Completed");
                    lbl.setForeground(SUCCESS);
                }
            }
        });
    }

    /** Safe to call from any thread; UI changes are posted to the EDT. */
    public void updateProgress(SalesforceFileDownloader.ProgressUpdate update) {
        // An index past the last card is clamped onto the last card; with two cards, a cardIndex
        // of 5 updates card 1.
        int idx = Math.min(update.cardIndex(), cards.length - 1);
        SwingUtilities.invokeLater(() -> {
            cards[idx].updateProgress(update.filesCompleted(), update.filesTotal(), update.bytesDownloaded());

            // Read on the EDT after onComplete or onFailed has set finished, so a queued progress
            // update still refreshes its card but never overwrites the final status text, nor
            // "Cancelling…" once Cancel is pressed.
            if (!finished && btnCancel.isEnabled()) lblStatus.setText("Exporting…");

            // Only the single-card layout shows the overall bar, which mirrors that card's
            // percentage: 3 of 8 files gives 3 / 8 * 100 = 37.5, truncated to 37, and a zero total
            // gives 0 instead of a division by zero.
            if (cards.length == 1) {
                int pct = update.filesTotal() > 0
                        ? (int) ((double) update.filesCompleted() / update.filesTotal() * 100) : 0;
                overallBar.setValue(pct);
                overallBar.setString(pct + "%");
            }
        });
    }

    /** Maps a {@link DownloadJob.FileType} to the card labels it uses. */
    public static String[] cardLabels(DownloadJob.FileType fileType) {
        // A null type falls back to the single Files card, the same as the default branch.
        if (fileType == null) return new String[]{"Files"};
        return switch (fileType) {
            // Only this type produces two cards, which also selects the wide layout in the
            // constructor.
            case FILES_AND_ATTACHMENTS -> new String[]{"ContentDocument (Files)", "Attachment"};
            case ATTACHMENTS           -> new String[]{"Attachments"};
            case STATIC_RESOURCES      -> new String[]{"Static Resources"};
            case DOCUMENTS             -> new String[]{"Documents"};
            default                    -> new String[]{"Files"};
        };
    }

    /** No-op — success/error counts are shown on each card. */
    public void setSuccessCount(int count) {}
    public void setErrorCount(int count)   {}

    public void appendLog(String line) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(line + "\n");
            // Moving the caret to the end keeps the newest line scrolled into view.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
        // Buffered on the calling thread, not the EDT, and only for lines that start with ERROR or
        // Error; the ERROR: prefix added by onFailed makes its message qualify.
        if (line.startsWith("ERROR") || line.startsWith("Error")) {
            errorBuffer.append(line).append("\n");
        }
    }

    public void onComplete(int totalSuccess, int totalErrors, long bytes) {
        // Set before posting, so a progress update still queued ahead of the completion work finds
        // finished true and leaves the header alone.
        finished = true;
        SwingUtilities.invokeLater(() -> {
            overallBar.setValue(100);
            overallBar.setString("100%");
            // Every card receives the same overall error total, not a per-card count; cards that
            // never received progress show zeros and the No records found note instead.
            for (ObjectCard c : cards) c.markComplete(totalErrors);
            lblStatus.setText(totalErrors == 0 ? "Complete" : "Complete (with errors)");
            // Made opaque only when there are errors, so that the darkened warning background is
            // painted; otherwise the label stays transparent and only its text color changes.
            lblStatus.setOpaque(totalErrors > 0);
            if (totalErrors > 0) {
                lblStatus.setBackground(WARNING.darker());
                lblStatus.setForeground(Color.WHITE);
            } else {
                lblStatus.setForeground(SUCCESS);
            }
            btnCancel.setEnabled(false);
            btnClose.setEnabled(true);
            // Copy Error is revealed only when errors occurred; a clean run leaves it hidden.
            if (totalErrors > 0) btnCopyError.setVisible(true);
        });
    }

    public void onFailed(String error) {
        finished = true;
        // Checked on the calling thread; a message containing Daily download limit also reveals
        // the Upgrade button. A null error skips the check and is logged as ERROR: null by string
        // concatenation.
        boolean limitExceeded = error != null && error.contains("Daily download limit");
        SwingUtilities.invokeLater(() -> {
            lblStatus.setText("Failed");
            lblStatus.setOpaque(true);
            lblStatus.setBackground(ERROR.darker());
            lblStatus.setForeground(Color.WHITE);
            // appendLog posts again to the EDT, so this line reaches the log after the current
            // task ends; it also puts the message into errorBuffer for Copy Error.
            appendLog("ERROR: " + error);
            btnCancel.setEnabled(false);
            btnClose.setEnabled(true);
            btnCopyError.setVisible(true);
            if (limitExceeded) btnUpgrade.setVisible(true);
        });
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void doCancel() {
        // The callback runs on the EDT before the button is disabled; the disabled Cancel button
        // is what keeps updateProgress from replacing Cancelling…. finished is not set here, so
        // Close still waits for onComplete or onFailed.
        if (cancelCallback != null) cancelCallback.run();
        btnCancel.setEnabled(false);
        lblStatus.setText("Cancelling…");
    }

    private void openOutputFolder() {
        if (outputDirectory == null || outputDirectory.isBlank()) return;
        try {
            File folder = new File(outputDirectory);
            // A missing folder is created first so the desktop open call has something to show;
            // any failure, such as no desktop support, is reported in an error dialog.
            if (!folder.exists()) folder.mkdirs();
            Desktop.getDesktop().open(folder);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not open folder:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openUpgradeUrl() {
        try {
            // The address comes from the shared ConfigManager instance; a malformed address or a
            // browse failure ends in the same error dialog.
            String url = ConfigManager.getInstance().getUpgradeUrl();
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                "Could not open upgrade page:\n" + ex.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void copyErrorToClipboard() {
        // Prefers the collected error lines and falls back to the whole log when none were
        // collected; if both trim to empty, nothing is copied.
        String text = errorBuffer.length() > 0
                ? errorBuffer.toString().trim()
                : logArea.getText().trim();
        if (text.isEmpty()) return;

        java.awt.datatransfer.Clipboard cb =
                Toolkit.getDefaultToolkit().getSystemClipboard();
        cb.setContents(new StringSelection(text), null);

        // Flash button label briefly as confirmation
        String orig = btnCopyError.getText();
        btnCopyError.setText("Copied!");
        // A one-shot timer restores the label text read just before the change, 1.5 seconds after
        // the copy.
        Timer t = new Timer(1500, e -> btnCopyError.setText(orig));
        t.setRepeats(false);
        t.start();
    }

    // ── ObjectCard (inner) ────────────────────────────────────────────────────

    private class ObjectCard {
        /**
         * One progress card: a bar on top, a two-column grid of key and value labels, and a hidden
         * No records found note at the bottom; hasProgress records whether any update arrived,
         * which decides how markComplete fills the card.
         */
        final JPanel       container;
        final JProgressBar bar;
        final JLabel       lblFiles;
        final JLabel       lblBytes;
        final JLabel       lblSuccess;
        final JLabel       lblErrors;

        private final JLabel  lblNoRecords;
        private boolean hasProgress = false;

        ObjectCard(String title) {
            container = new JPanel(new BorderLayout(0, 8));

            TitledBorder border = BorderFactory.createTitledBorder(
                    BorderFactory.createLineBorder(BORDER_CL, 1),
                    title,
                    TitledBorder.LEFT,
                    TitledBorder.TOP,
                    new Font("Tahoma", Font.BOLD, 15),
                    FG_BODY);
            container.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(6, 8, 8, 8)));
            container.setBackground(Color.decode("#f8f9fa"));

            bar = new JProgressBar(0, 100);
            bar.setStringPainted(true);
            bar.setPreferredSize(new Dimension(0, 18));
            bar.setForeground(PRIMARY);

            // Zero rows with two columns lets the grid add one row per key and value pair that
            // addRow appends.
            JPanel stats = new JPanel(new GridLayout(0, 2, 6, 4));
            stats.setOpaque(false);
            lblFiles   = addRow(stats, "Files:");
            lblBytes   = addRow(stats, "Downloaded:");
            lblSuccess = addRow(stats, "Success:");
            lblErrors  = addRow(stats, "Errors:");

            lblNoRecords = new JLabel("No records found.", SwingConstants.CENTER);
            lblNoRecords.setFont(new Font("Tahoma", Font.ITALIC, 13));
            lblNoRecords.setForeground(FG_MUTED);
            lblNoRecords.setVisible(false);

            container.add(bar,          BorderLayout.NORTH);
            container.add(stats,        BorderLayout.CENTER);
            container.add(lblNoRecords, BorderLayout.SOUTH);
        }

        /**
         * Adds a muted key label and a bold value label to the grid and returns the value label,
         * which shows a dash until the card is updated.
         */
        private JLabel addRow(JPanel panel, String labelText) {
            JLabel key = new JLabel(labelText);
            key.setFont(new Font("Tahoma", Font.PLAIN, 13));
            key.setForeground(FG_MUTED);
            panel.add(key);
            JLabel value = new JLabel("—");
            value.setFont(new Font("Tahoma", Font.BOLD, 15));
            panel.add(value);
            return value;
        }

        void updateProgress(int completed, int total, long bytes) {
            hasProgress = true;
            // Same truncating percentage as the overall bar: 1 of 3 files gives 33. The Success
            // value is the completed count, so it always matches the left number of Files, while
            // Errors stays a dash until markComplete.
            int pct = total > 0 ? (int) ((double) completed / total * 100) : 0;
            bar.setValue(pct);
            bar.setString(pct + "%");
            lblFiles.setText(completed + " / " + total);
            lblBytes.setText(FileUtil.formatBytes(bytes));
            lblSuccess.setText(String.valueOf(completed));
        }

        void markComplete(int totalErrors) {
            bar.setValue(100);
            bar.setString("100%");
            // A card that never got an update is treated as having no records, so zeros replace
            // the dashes; a card with progress keeps its counts and only gains the error total.
            if (!hasProgress) {
                lblFiles.setText("0 / 0");
                lblBytes.setText(FileUtil.formatBytes(0L));
                lblSuccess.setText("0");
                lblErrors.setText("0");
                lblNoRecords.setVisible(true);
            } else {
                lblErrors.setText(String.valueOf(totalErrors));
            }
        }
    }
}
