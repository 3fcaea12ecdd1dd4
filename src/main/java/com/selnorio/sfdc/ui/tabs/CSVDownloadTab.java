/*
 * Builds a two-column Swing tab where the user picks a CSV of record IDs, sets record kind, file
 * type, naming, schedule and output options, and turns those choices into a DownloadJob. Both
 * action buttons call startExport, which first asks buildJob to check the inputs and copy the
 * widget state into a new job. An immediate run gets its own timestamped subfolder and runs
 * through DownloadService on a SwingWorker, with a progress dialog and a JobHistory saved
 * afterwards. A scheduled job instead needs a unique name and is handed to JobScheduler.
 * Radio-button listeners keep paired panels' visibility and enabled state matched to the current
 * choice, and a recursive validator checks five-field cron text.
 */
package com.selnorio.sfdc.ui.tabs;

import com.selnorio.sfdc.model.DownloadJob;
import com.selnorio.sfdc.model.JobHistory;
import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.service.DownloadService;
import com.selnorio.sfdc.sf.SalesforceClient;
import com.selnorio.sfdc.ui.components.StyledButton;
import com.selnorio.sfdc.ui.components.StyledPanel;
import com.selnorio.sfdc.ui.dialogs.ExportProgressDialog;
import com.selnorio.sfdc.util.FileUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * CSV Download Tab — upload a CSV of record IDs and download their attached files.
 *
 * Two-column layout:
 *   Left  : Input File + Record Type + File Type + File Naming
 *   Right : Export Schedule + Schedule Via + Output Directory + Job Name + Actions
 */
public class CSVDownloadTab extends JPanel {

    private final SalesforceClient       sfClient;
    /**
     * Runs immediate exports through executeJob, and is told to stop when the progress dialog's
     * cancel callback fires.
     */
    private final DownloadService        downloadService;
    /**
     * Stores saved jobs and run history, answers the duplicate-name check, and supplies the last
     * manual run date used to seed incremental runs.
     */
    private final JobScheduler           jobScheduler;
    /**
     * Copied into every job that buildJob creates, so saved and immediate jobs carry the
     * connection this tab was opened for.
     */
    private final String                 connectionId;


    // ── Left panel ────────────────────────────────────────────────────────────
    private JTextField fldCsvPath;
    /**
     * Shows the count of ID-like first-column values after a CSV is chosen; the Clear button
     * resets it to "No file selected.".
     */
    private JLabel     lblCsvPreview;

    // Record Type
    private JRadioButton rbFileRecords;      // IDs are file records (Attachment/ContentDocument)
    /**
     * Selected by default; buildJob turns this choice into the "__PARENT__" CSV object name and
     * uses it to decide which file-type group to read.
     */
    private JRadioButton rbParentRecords;    // DEFAULT: true — IDs are other records (find linked files)


    // File Type — shown based on record type selection
    private JPanel     pnlFileType;
    /**
     * Parent-record file-type choices; buildJob reads them only while rbParentRecords is selected,
     * and rbFtAll is the fallback that maps to FILES_AND_ATTACHMENTS.
     */
    private JRadioButton rbFtAll;           // Both (Files & Attachments)
    private JRadioButton rbFtFiles;         // ContentDocument (Files)
    private JRadioButton rbFtAttachments;   // Attachment
    /**
     * Exactly one of the two wrapper panels is visible at a time; the record-type listeners swap
     * them.
     */
    private JPanel     pnlFtParent;         // wrapper panel for the 3 parent-record options
    private JPanel     pnlFtFileRecords;    // wrapper panel for ContentDocument / Attachment

    /**
     * Preselected so the file-records group always has a choice; buildJob maps anything other than
     * rbFtRecordAttachments to FILES.
     */
    private JRadioButton rbFtRecordFiles;        // ContentDocument — shown when IDs are file records
    private JRadioButton rbFtRecordAttachments;  // Attachment — shown when IDs are file records

    // File Naming
    private JRadioButton rbNamingOriginal;  // Original file name
    /**
     * When selected, buildJob sets NamingMode.RECORD_ID; otherwise ORIGINAL is used.
     */
    private JRadioButton rbNamingRecordId;  // Record ID

    // ── Right panel ───────────────────────────────────────────────────────────
    private JRadioButton rbImmediate;   // Run immediately (one-time)
    /**
     * Drives three things through its listener: the enabled state of the Schedule Via section,
     * which action button is shown, and whether the job name can be typed.
     */
    private JRadioButton rbScheduled;   // Recurring or scheduled

    // Schedule Via — builder vs cron
    private JRadioButton rbSchedBuilder;  // Builder panel
    private JRadioButton rbSchedCron;     // Cron expression

    /**
     * Starts disabled because Run immediately is the default; setEnabledRecursive turns its whole
     * subtree on or off.
     */
    private JPanel     pnlScheduleOptions;   // Schedule Via section (enabled when rbScheduled)
    /**
     * Both content panels stay inside pnlScheduleOptions, so they are enabled and disabled
     * together even while one of them is hidden.
     */
    private JPanel     pnlBuilderContent;    // visible when rbSchedBuilder
    private JPanel     pnlCronContent;       // visible when rbSchedCron

    // Builder fields
    private JComboBox<String> cmbFrequency;
    /**
     * Hour is limited to 0–23 (default 8) and minute to 0–59 (default 0); buildJob formats them as
     * a zero-padded "HH:mm" string.
     */
    private JSpinner          spnHour, spnMinute;
    /**
     * Holds a java.util.Date whose time of day is only hidden by the editor pattern; buildJob
     * stores the full instant as the start.
     */
    private JSpinner          spnStartDate;
    private JPanel            pnlDaysOfWeek;
    private JPanel            pnlDayOfMonth;
    /**
     * Index 0 is Mon and index 6 is Sun; buildJob saves each ticked box as its index plus one, so
     * Mon=1 through Sun=7.
     */
    private JCheckBox[]       chkDow;
    /**
     * Limited to 1–31 by its model; buildJob saves it only for the Monthly frequency.
     */
    private JSpinner          spnDayOfMonth;
    /**
     * Checked by validateCron both when Validate is clicked and again when a cron-mode job is
     * built, so unvalidated text cannot be saved.
     */
    private JTextField        fldCronExpr;
    /**
     * Created with a single space rather than empty text, so the label keeps a line's height
     * before the first validation result is shown.
     */
    private JLabel            lblCronStatus;

    // Output
    private JTextField   fldOutputDir;
    /**
     * Its state enables or disables pnlFolderOptions; the Name/ID folder choice is still written
     * into the job when grouping is off.
     */
    private JCheckBox    chkGroupByRecord;
    private JRadioButton rbFolderByName;
    private JRadioButton rbFolderById;
    private JPanel       pnlFolderOptions;
    /**
     * On a manual run with this ticked, startExport fills an unset last-run time from the
     * scheduler's last manual "Via CSV" run.
     */
    private JCheckBox    chkIncremental;

    // Job Name
    private JPanel     pnlJobName;
    /**
     * Required only on the save path; when left blank for an immediate run, buildJob makes a name
     * of the form "CSV Export yyyy-MM-dd HH:mm".
     */
    private JTextField fldJobName;

    // Actions
    private StyledButton btnExport;
    /**
     * Only one of btnExport and btnSchedule is visible at a time; updateActionButtons switches
     * them when the timing choice changes.
     */
    private StyledButton btnSchedule;

    // ── Constructor ───────────────────────────────────────────────────────────

    public CSVDownloadTab(SalesforceClient sfClient,
                          DownloadService  downloadService,
                          JobScheduler     jobScheduler,
                          String           connectionId) {
        this.sfClient         = sfClient;
        this.downloadService  = downloadService;
        this.jobScheduler     = jobScheduler;
        this.connectionId     = connectionId;

        // Runs after the collaborators are assigned, since the listeners it installs capture this
        // instance and reach the scheduler and download service when they fire.
        buildUI();
    }

    // ── UI layout ─────────────────────────────────────────────────────────────

    private void buildUI() {
        // The outer border layout holds only the scroll pane in its centre; the 12-pixel gaps and
        // the empty border give the tab its margins.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        JPanel left  = buildLeft();
        JPanel right = buildRight();

        JPanel columns = new JPanel(new GridBagLayout());
        columns.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        // BOTH fill with weighty 1 makes each column take the full height of the grid row.
        g.fill = GridBagConstraints.BOTH;
        g.weighty = 1;
        g.gridy = 0;

        // Extra width is split 40/60 by the weights; for example, 100 spare pixels give 40 to the
        // left column and 60 to the right.
        g.weightx = 0.40;
        // The two inner 6-pixel insets add up to a 12-pixel gutter between the columns.
        g.insets  = new Insets(0, 0, 0, 6);
        g.gridx   = 0; columns.add(left,  g);

        g.weightx = 0.60;
        g.insets  = new Insets(0, 6, 0, 0);
        g.gridx   = 1; columns.add(right, g);

        // Wrapping the columns in a scroll pane lets a small window scroll rather than squeeze the
        // sections below their preferred sizes.
        JScrollPane columnsScroll = new JScrollPane(columns,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane and its viewport are made transparent so the tab background shows behind
        // the columns.
        columnsScroll.setOpaque(false);
        columnsScroll.getViewport().setOpaque(false);
        columnsScroll.setBorder(null);
        add(columnsScroll, BorderLayout.CENTER);
    }

    // ── Left column ───────────────────────────────────────────────────────────

    private JPanel buildLeft() {
        // Sections stack top to bottom, with vertical struts of 6 pixels between them.
        JPanel col = new JPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setOpaque(false);

        // ── Input File ────────────────────────────────────────────────────────
        JPanel inputPanel = createSection("Input File");

        // Read-only, so the path can only come from Browse or be emptied by Clear; buildJob
        // rejects an empty path.
        fldCsvPath = StyledPanel.makeTextField("No file selected…");
        fldCsvPath.setEditable(false);
        fldCsvPath.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton btnBrowseCsv = new StyledButton("Browse…", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowseCsv.setPreferredSize(new Dimension(90, 34));
        btnBrowseCsv.addActionListener(e -> browseCsv());

        StyledButton btnClearCsv = new StyledButton("Clear", StyledButton.Variant.SECONDARY);
        btnClearCsv.setPreferredSize(new Dimension(70, 34));
        // Clear resets both the path and the preview, so a later export attempt fails validation
        // until a new file is chosen.
        btnClearCsv.addActionListener(e -> { fldCsvPath.setText(""); lblCsvPreview.setText("No file selected."); });

        JPanel pathBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        pathBtns.setOpaque(false);
        pathBtns.add(btnBrowseCsv);
        pathBtns.add(btnClearCsv);

        JPanel pathRow = new JPanel(new BorderLayout(6, 0));
        pathRow.setOpaque(false);
        pathRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at 40 stops BoxLayout from stretching the path row when the column
        // grows taller.
        pathRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        pathRow.add(fldCsvPath, BorderLayout.CENTER);
        pathRow.add(pathBtns,   BorderLayout.EAST);

        lblCsvPreview = new JLabel("No file selected.");
        lblCsvPreview.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCsvPreview.setForeground(Color.decode("#6c757d"));
        lblCsvPreview.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Hint: first column must be record ID — orange warning style, icon + flat text
        Color warnClr = Color.decode("#f9ab00");
        // A 14×13 warning icon painted as a triangle outline in the warning colour with a small
        // bold "!" centred inside it.
        Icon warnIcon = new Icon() {
            @Override public int getIconWidth()  { return 14; }
            @Override public int getIconHeight() { return 13; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                // Painting happens on a copy of the graphics context, so the hint, stroke and font
                // do not leak into the label's other painting; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(warnClr);
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The apex sits at x+7, half the icon width, and the base runs from x to x+14
                // along the bottom edge at y+13.
                int[] tx = {x + 7, x, x + 14};
                int[] ty = {y,     y + 13, y + 13};
                g2.drawPolygon(tx, ty, 3);
                g2.setFont(new Font("Dialog", Font.BOLD, 8));
                FontMetrics fm = g2.getFontMetrics();
                String excl = "!";
                // Centres the mark by integer division; for example, a glyph 3 pixels wide is
                // drawn at x + (14−3)/2 = x+5.
                g2.drawString(excl, x + (14 - fm.stringWidth(excl)) / 2, y + 11);
                g2.dispose();
            }
        };
        JLabel lblHint = new JLabel("First column in the CSV file must be the record IDs.");
        lblHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblHint.setForeground(warnClr);

        JPanel hintPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        hintPanel.setOpaque(false);
        hintPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hintPanel.add(new JLabel(warnIcon));
        hintPanel.add(lblHint);

        inputPanel.add(pathRow);
        inputPanel.add(Box.createVerticalStrut(4));
        inputPanel.add(lblCsvPreview);
        inputPanel.add(Box.createVerticalStrut(2));
        inputPanel.add(hintPanel);

        col.add(inputPanel);
        col.add(Box.createVerticalStrut(6));

        // ── Record Type ───────────────────────────────────────────────────────
        JPanel recTypePanel = createSection("Record Type");

        // Parent records are the default; the ButtonGroup below keeps the two record-type choices
        // exclusive.
        rbParentRecords = rb("IDs are other objects  (find all linked files for each record)", true);
        rbFileRecords   = rb("IDs are file records  (Attachment, ContentDocument)");
        JLabel parentHint = hint("Other records: all attachments / files linked to each ID are downloaded.");
        JLabel fileHint   = hint("File records: downloaded directly without further lookup.");

        // Every BoxLayout child in a section uses LEFT_ALIGNMENT; mixing alignments would shift
        // these rows sideways against their siblings.
        parentHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        fileHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        ButtonGroup bgRecType = new ButtonGroup();
        bgRecType.add(rbParentRecords); bgRecType.add(rbFileRecords);

        recTypePanel.add(rbParentRecords);
        recTypePanel.add(parentHint);
        recTypePanel.add(Box.createVerticalStrut(2));
        recTypePanel.add(rbFileRecords);
        recTypePanel.add(fileHint);

        col.add(recTypePanel);
        col.add(Box.createVerticalStrut(6));

        // ── File Type ─────────────────────────────────────────────────────────
        // Inline-row layout — wrapped panels swap on record-type change
        pnlFileType = createSection("File Type");

        // Parent-record variant: both / files / attachments
        pnlFtParent = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFtParent.setOpaque(false);
        pnlFtParent.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Both is preselected, so with no other choice made buildJob falls through to
        // FILES_AND_ATTACHMENTS.
        rbFtAll         = rb("Both (Files & Attachments)", true);  // default
        rbFtFiles       = rb("Files (ContentDocument)");
        rbFtAttachments = rb("Attachments");
        ButtonGroup bgFtP = new ButtonGroup();
        // Each button goes into both the exclusive group and the row panel, in the order they
        // appear on screen.
        for (JRadioButton r : new JRadioButton[]{rbFtAll, rbFtFiles, rbFtAttachments}) {
            bgFtP.add(r); pnlFtParent.add(r);
        }
        pnlFileType.add(pnlFtParent);

        // File-records variant: ContentDocument / Attachment
        pnlFtFileRecords = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFtFileRecords.setOpaque(false);
        pnlFtFileRecords.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Hidden at start to match the default parent-record selection; only the record-type
        // listeners change it afterwards.
        pnlFtFileRecords.setVisible(false);
        rbFtRecordFiles       = rb("ContentDocument", true);
        rbFtRecordAttachments = rb("Attachment");
        ButtonGroup bgFtFR = new ButtonGroup();
        for (JRadioButton r : new JRadioButton[]{rbFtRecordFiles, rbFtRecordAttachments}) {
            bgFtFR.add(r); pnlFtFileRecords.add(r);
        }
        pnlFileType.add(pnlFtFileRecords);

        col.add(pnlFileType);
        col.add(Box.createVerticalStrut(6));

        // Wire record-type swap → file type panel
        rbFileRecords.addActionListener(e -> {
            // These action listeners run on user clicks; changing a selection with setSelected
            // would not fire them and would leave the wrong wrapper visible.
            pnlFtParent.setVisible(false);
            pnlFtFileRecords.setVisible(true);
        });
        rbParentRecords.addActionListener(e -> {
            pnlFtParent.setVisible(true);
            pnlFtFileRecords.setVisible(false);
        });

        // ── File Naming ────────────────────────────────────────────────────────
        JPanel namingPanel = createSection("File Naming");
        // Original name is the default; buildJob checks only rbNamingRecordId, so any other state
        // means ORIGINAL.
        rbNamingOriginal = rb("Original name",  true);
        rbNamingRecordId = rb("Record ID");
        ButtonGroup bgNaming = new ButtonGroup();
        bgNaming.add(rbNamingOriginal); bgNaming.add(rbNamingRecordId);
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false);
        namingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        namingRow.add(rbNamingOriginal);
        namingRow.add(rbNamingRecordId);
        namingPanel.add(namingRow);

        col.add(namingPanel);
        return col;
    }

    // ── Right column ──────────────────────────────────────────────────────────

    private JPanel buildRight() {
        JPanel col = new JPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setOpaque(false);

        // ── Export Schedule ───────────────────────────────────────────────────
        JPanel schedTiming = createSection("Export Schedule");
        // Immediate is the default, which matches the disabled schedule section and job name set
        // up further down this method.
        rbImmediate = rb("Run immediately", true);
        rbScheduled = rb("Schedule Export");
        ButtonGroup bgExport = new ButtonGroup();
        bgExport.add(rbImmediate); bgExport.add(rbScheduled);
        JPanel timingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        timingRow.setOpaque(false);
        timingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        timingRow.add(rbImmediate);
        timingRow.add(rbScheduled);
        schedTiming.add(timingRow);
        col.add(schedTiming);
        col.add(Box.createVerticalStrut(6));

        // ── Schedule Via (enabled only when rbScheduled) ──────────────────────
        rbSchedBuilder = rb("Schedule Builder", true);
        rbSchedCron    = rb("Cron Expression");
        ButtonGroup bgViaResponse = new ButtonGroup();
        bgViaResponse.add(rbSchedBuilder); bgViaResponse.add(rbSchedCron);

        pnlScheduleOptions = createSection("Schedule Via");
        JPanel viaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        viaRow.setOpaque(false);
        viaRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        viaRow.add(rbSchedBuilder);
        viaRow.add(rbSchedCron);
        pnlScheduleOptions.add(viaRow);

        // Builder content
        pnlBuilderContent = new JPanel();
        pnlBuilderContent.setLayout(new BoxLayout(pnlBuilderContent, BoxLayout.Y_AXIS));
        pnlBuilderContent.setOpaque(false);
        pnlBuilderContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlBuilderContent.setBorder(new EmptyBorder(6, 0, 0, 0));

        // These strings must match the switch in buildJob and the checks in updateBuilderRows
        // exactly; any item they do not name is treated as ONE_TIME.
        cmbFrequency = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        styleCombo(cmbFrequency);
        cmbFrequency.setPreferredSize(new Dimension(130, 32));
        cmbFrequency.setMaximumSize(new Dimension(130, 32));

        // The models bound the values, so buildJob can cast them straight to int without range
        // checks.
        spnHour   = new JSpinner(new SpinnerNumberModel(8,  0, 23, 1));
        spnMinute = new JSpinner(new SpinnerNumberModel(0,  0, 59, 1));
        for (JSpinner s : new JSpinner[]{spnHour, spnMinute}) {
            s.setFont(new Font("Tahoma", Font.PLAIN, 15));
            s.setPreferredSize(new Dimension(52, 32));
            s.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) s.getEditor()).getTextField().setHorizontalAlignment(JTextField.CENTER);
        }
        JLabel atLbl = new JLabel("at");
        JLabel colLbl = new JLabel(":");
        atLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        colLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Row 1: frequency + time
        JPanel freqRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        freqRow.setOpaque(false);
        freqRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        freqRow.add(cmbFrequency);
        freqRow.add(atLbl);
        freqRow.add(spnHour);
        freqRow.add(colLbl);
        freqRow.add(spnMinute);
        pnlBuilderContent.add(freqRow);

        // Row 2: start date — labeled "Start:"
        spnStartDate = new JSpinner(new SpinnerDateModel());
        // The editor pattern shows only the date, while the model value still carries a time of
        // day.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(spnStartDate, "yyyy-MM-dd");
        spnStartDate.setEditor(dateEditor);
        spnStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnStartDate.setPreferredSize(new Dimension(150, 32));
        spnStartDate.setMaximumSize(new Dimension(150, 32));

        JLabel lblStart = new JLabel("Start:");
        lblStart.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel dateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dateRow.setOpaque(false);
        dateRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        dateRow.add(lblStart);
        dateRow.add(spnStartDate);
        pnlBuilderContent.add(dateRow);

        // Row 3: days of week (for Weekly / Bi-weekly)
        String[] dowNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        // The first five boxes (Mon–Fri) start ticked because of the i < 5 test in the loop below.
        chkDow = new JCheckBox[7];
        pnlDaysOfWeek = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDaysOfWeek.setOpaque(false);
        pnlDaysOfWeek.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel lblDays = new JLabel("Days:");
        lblDays.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDaysOfWeek.add(lblDays);
        for (int i = 0; i < 7; i++) {
            chkDow[i] = new JCheckBox(dowNames[i], i < 5);
            chkDow[i].setOpaque(false);
            chkDow[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            pnlDaysOfWeek.add(chkDow[i]);
        }
        // Hidden until updateBuilderRows sees Weekly or Bi-weekly selected in the frequency combo.
        pnlDaysOfWeek.setVisible(false);
        pnlBuilderContent.add(pnlDaysOfWeek);

        // Row 4: day-of-month (for Monthly)
        spnDayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        spnDayOfMonth.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnDayOfMonth.setPreferredSize(new Dimension(60, 32));
        spnDayOfMonth.setMaximumSize(new Dimension(60, 32));
        JLabel lblDom = new JLabel("Day of month:");
        lblDom.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDayOfMonth = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDayOfMonth.setOpaque(false);
        pnlDayOfMonth.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlDayOfMonth.add(lblDom);
        pnlDayOfMonth.add(spnDayOfMonth);
        pnlDayOfMonth.setVisible(false);
        pnlBuilderContent.add(pnlDayOfMonth);

        // Frequency listener updates visibility of dow / dom rows
        cmbFrequency.addActionListener(e -> updateBuilderRows());

        // The builder content is added before the cron content, so it sits directly under the
        // Schedule Via row.
        pnlScheduleOptions.add(pnlBuilderContent);

        // Cron content
        pnlCronContent = new JPanel();
        pnlCronContent.setLayout(new BoxLayout(pnlCronContent, BoxLayout.Y_AXIS));
        pnlCronContent.setOpaque(false);
        pnlCronContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlCronContent.setBorder(new EmptyBorder(6, 0, 0, 0));
        // Hidden at start because Schedule Builder is the default choice.
        pnlCronContent.setVisible(false);

        // The default is a five-field expression that passes validateCron: minute 0, hour 8,
        // weekdays Monday to Friday.
        fldCronExpr = new JTextField("0 8 * * MON-FRI");
        fldCronExpr.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldCronExpr.setAlignmentX(Component.LEFT_ALIGNMENT);
        fldCronExpr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronFormat = new JLabel("Format:  minute  hour  day  month  weekday");
        cronFormat.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronFormat.setForeground(Color.decode("#6c757d"));
        cronFormat.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Status label — shown after Validate is clicked
        lblCronStatus = new JLabel(" ");
        lblCronStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronStatus.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Validate button
        StyledButton btnValidateCron = new StyledButton("Validate", StyledButton.Variant.OUTLINE_PRIMARY);
        btnValidateCron.setPreferredSize(new Dimension(90, 30));
        // validateCron returns an empty string for valid input, so an empty result shows the green
        // tick and any other result shows the red cross followed by the message.
        btnValidateCron.addActionListener(e -> {
            String expr = fldCronExpr.getText().trim();
            String error = validateCron(expr);
            if (error.isEmpty()) {
                lblCronStatus.setText("<html><font color='#28a745'>&#10003; Valid cron expression</font></html>");
            } else {
                lblCronStatus.setText("<html><font color='#d93025'>&#10007; " + error + "</font></html>");
            }
        });

        // Need Help? link
        JLabel lblHelp = new JLabel("<html><a href='#'>Need Help?</a></html>");
        lblHelp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A JLabel does not react to clicks by itself, so the link look needs this mouse listener
        // to open the help dialog.
        lblHelp.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        // Row: [Need Help?]  [Validate]  [status]
        JPanel cronInputRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronInputRow.setOpaque(false);
        cronInputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        cronInputRow.add(lblHelp);
        cronInputRow.add(btnValidateCron);
        cronInputRow.add(lblCronStatus);

        pnlCronContent.add(fldCronExpr);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronFormat);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronInputRow);
        pnlScheduleOptions.add(pnlCronContent);

        // Wire Schedule Via response → content panel visibility
        rbSchedBuilder.addActionListener(e -> {
            // Swapping visibility does not change the enabled state; both panels follow
            // pnlScheduleOptions.
            pnlBuilderContent.setVisible(true);
            pnlCronContent.setVisible(false);
        });
        rbSchedCron.addActionListener(e -> {
            pnlBuilderContent.setVisible(false);
            pnlCronContent.setVisible(true);
        });

        // Schedule Via section follows the Immediate / Scheduled choice
        rbScheduled.addActionListener(e -> {
            // Enables the whole Schedule Via subtree, then shows Schedule Export and unlocks the
            // job name.
            setEnabledRecursive(pnlScheduleOptions, true);
            updateActionButtons();
        });
        rbImmediate.addActionListener(e -> {
            setEnabledRecursive(pnlScheduleOptions, false);
            updateActionButtons();
        });
        // Initial disabled state matching the default Run immediately choice; without it the
        // schedule widgets would be editable at start.
        setEnabledRecursive(pnlScheduleOptions, false);

        col.add(pnlScheduleOptions);
        col.add(Box.createVerticalStrut(6));

        // ── Output Directory ──────────────────────────────────────────────────
        JPanel outputPanel = createSection("Output Directory");
        fldOutputDir = StyledPanel.makeTextField("Select output folder…");
        fldOutputDir.setEditable(false);
        // Defaults to an "exports" folder under the application home, so an export can run without
        // browsing; setOutputDirectory can replace it.
        fldOutputDir.setText(FileUtil.getAppHome().resolve("exports").toString());
        StyledButton btnBrowseDir = new StyledButton("Browse…", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowseDir.setPreferredSize(new Dimension(90, 34));
        btnBrowseDir.addActionListener(e -> browseOutputDir());
        JPanel outputRow = new JPanel(new BorderLayout(6, 0));
        outputRow.setOpaque(false);
        outputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputRow.add(fldOutputDir,  BorderLayout.CENTER);
        outputRow.add(btnBrowseDir,  BorderLayout.EAST);
        outputPanel.add(outputRow);

        // Checkboxes — one per line
        chkGroupByRecord = new JCheckBox("Group files by record folder", true);
        // Grouping is on by default, which is why the folder options below start enabled.
        chkGroupByRecord.setOpaque(false);
        chkGroupByRecord.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Sub-option: how to name the per-record folder (Name vs ID)
        rbFolderByName = rb("Place inside record Name folder", true);
        rbFolderById   = rb("Place inside record ID folder");
        ButtonGroup bgFolder = new ButtonGroup();
        bgFolder.add(rbFolderByName); bgFolder.add(rbFolderById);
        pnlFolderOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFolderOptions.setOpaque(false);
        pnlFolderOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlFolderOptions.add(rbFolderByName);
        pnlFolderOptions.add(rbFolderById);
        // Syncs the sub-options with the checkbox once at build time; after that the listener
        // keeps them in step.
        setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected());
        chkGroupByRecord.addActionListener(e ->
            setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected()));

        // Off by default; buildJob copies its state into the job's incremental mode.
        chkIncremental = new JCheckBox("Incremental  (only new since last run)");
        chkIncremental.setOpaque(false);
        chkIncremental.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outputPanel.add(chkGroupByRecord);
        outputPanel.add(pnlFolderOptions);
        outputPanel.add(chkIncremental);

        col.add(outputPanel);
        col.add(Box.createVerticalStrut(6));

        // ── Job Name (disabled until a schedule is selected) ──────────────────
        pnlJobName = createSection("Job Name");
        // Caps the section height so BoxLayout does not stretch the single text field when extra
        // height is available.
        pnlJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        // Inline placeholder — visible while the field is empty and unfocused
        fldJobName = new JTextField() {
            // Drawn after super so the placeholder sits over the field background; it appears only
            // while the text is empty and the field does not have focus.
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    // Centres the text baseline vertically; for example, height 36, ascent 15 and
                    // descent 4 give (36+15−4)/2 = 23.
                    int textY = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2.drawString("Job name (required)", getInsets().left + 4, textY);
                    g2.dispose();
                }
            }
        };
        fldJobName.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldJobName.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlJobName.add(fldJobName);
        // Disabled at start; updateActionButtons unlocks it only while Schedule Export is
        // selected.
        setEnabledRecursive(pnlJobName, false);
        col.add(pnlJobName);

        col.add(Box.createVerticalStrut(6));

        // ── Action Buttons ────────────────────────────────────────────────────
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        btnExport   = new StyledButton("Start Export",    StyledButton.Variant.PRIMARY);
        btnSchedule = new StyledButton("Schedule Export", StyledButton.Variant.OUTLINE_PRIMARY);
        // Both buttons share startExport; the flag is true only for Schedule Export, which sends a
        // scheduled choice to the save path.
        btnExport.addActionListener(e   -> startExport(false));
        btnSchedule.addActionListener(e -> startExport(true));
        btnExport.setPreferredSize(new Dimension(150, 40));
        btnSchedule.setPreferredSize(new Dimension(170, 40));
        // Hidden because Run immediately is the default; updateActionButtons shows it when a
        // schedule is chosen.
        btnSchedule.setVisible(false);  // hidden by default — only shown when scheduled
        btnRow.add(btnSchedule);
        btnRow.add(btnExport);
        col.add(btnRow);

        return col;
    }

    // ── Export / Schedule / Save ──────────────────────────────────────────────

    private void startExport(boolean saveAsJob) {
        // buildJob has already shown a message whenever it returns null, so this method just
        // stops.
        DownloadJob job = buildJob();
        if (job == null) return;

        // The run-now branch is taken only when the call did not come from Schedule Export and the
        // timing is still Run immediately.
        if (!saveAsJob && !rbScheduled.isSelected()) {
            // Run now: create a timestamped subfolder for this manual export
            try {
                // The pattern yyyyMMdd_HHmmss gives each run its own folder; two runs in the same
                // second would share one.
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path manualDir = Path.of(job.getOutputDirectory()).resolve("Manual_Export_" + timestamp);
                // createDirectories also creates a missing base output directory; any failure is
                // reported and the export stops before any download begins.
                Files.createDirectories(manualDir);
                job.setOutputDirectory(manualDir.toString());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not create export folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Seeds incremental mode only when the job has no last-run time; if the scheduler has
            // no earlier manual "Via CSV" run, the time stays unset.
            if (job.isIncrementalMode() && job.getLastRunAt() == null) {
                Instant last = jobScheduler.getLastManualRunDate("Via CSV");
                if (last != null) job.setLastRunAt(last);
            }
            ExportProgressDialog progressDlg = new ExportProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this),
                    "Exporting Files", job.getFileType());
            // Cancelling in the dialog goes straight to the download service; this method does not
            // stop the worker.
            progressDlg.setCancelCallback(() -> downloadService.cancel());
            progressDlg.setOutputDirectory(job.getOutputDirectory());
            // The download runs on a SwingWorker background thread, so the event thread stays free
            // to repaint the progress dialog.
            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                @Override protected Void doInBackground() throws Exception {
                    // The history entry uses the job type name "Via CSV" and source "MANUAL", the
                    // same type name used when looking up the last manual run.
                    JobHistory h = new JobHistory();
                    h.setJobName(job.getName());
                    h.setJobTypeName("Via CSV");
                    h.setSource("MANUAL");
                    // A null output directory is stored as an empty string.
                    h.setOutputDirectory(job.getOutputDirectory() != null ? job.getOutputDirectory() : "");
                    h.setStartedAt(Instant.now());
                    h.setStatus(JobHistory.Status.RUNNING);
                    try {
                        downloadService.executeJob(job, h,
                                p -> {
                                    progressDlg.updateProgress(p);
                                    progressDlg.setSuccessCount(p.filesCompleted());
                                    progressDlg.setErrorCount(0);
                                });
                        h.setFinishedAt(Instant.now());
                        // The counts are read back from h after executeJob returns, so the result
                        // is PARTIAL whenever executeJob recorded at least one error and SUCCESS
                        // otherwise.
                        h.setStatus(h.getErrorCount() > 0 ? JobHistory.Status.PARTIAL : JobHistory.Status.SUCCESS);
                    } catch (Exception e) {
                        h.setFinishedAt(Instant.now());
                        h.setStatus(JobHistory.Status.EXCEPTION);
                        h.setErrorMessage(e.getMessage());
                        throw e;
                    } finally {
                        // The status can still be RUNNING here only if a Throwable that is not an
                        // Exception escaped; it is then marked EXCEPTION so no entry is saved as
                        // running.
                        if (h.getStatus() == JobHistory.Status.RUNNING) {
                            h.setStatus(JobHistory.Status.EXCEPTION);
                            h.setFinishedAt(Instant.now());
                        }
                        // The history is saved on success, failure and Error paths alike, and a
                        // failing save is swallowed so it does not replace the run's own outcome.
                        try { jobScheduler.saveHistory(h); } catch (Exception ignored) {}
                    }
                    // Reached only when executeJob returned normally; a message here is one that
                    // executeJob set on the history.
                    if (h.getErrorMessage() != null) progressDlg.appendLog("ERROR: " + h.getErrorMessage());
                    progressDlg.onComplete(h.getSuccessCount(), h.getErrorCount(), h.getTotalBytesDownloaded());
                    return null;
                }
                @Override protected void done() {
                    // done runs on the event thread, and get() rethrows the background exception
                    // wrapped in an ExecutionException; rootMessage picks the message shown by
                    // onFailed.
                    try { get(); } catch (Exception e) { progressDlg.onFailed(FileUtil.rootMessage(e)); }
                }
            };
            progressDlg.setVisible(true);
            worker.execute();
            return;
        }

        // Save path: a trimmed name is required, even though buildJob would have made a default
        // one.
        String jobName = fldJobName.getText().trim();
        if (jobName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
            fldJobName.requestFocusInWindow();
            return;
        }
        // Check for duplicate job name
        boolean duplicateExists = jobScheduler.getAllJobs().stream()
                .anyMatch(j -> jobName.equalsIgnoreCase(j.getName()) && !j.getId().equals(job.getId()));
        if (duplicateExists) {
            JOptionPane.showMessageDialog(this,
                    "A job named \"" + jobName + "\" already exists.\nPlease choose a different name.",
                    "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
            fldJobName.requestFocusInWindow();
            fldJobName.selectAll();
            return;
        }
        try {
            // On success only the name field is cleared, and the other settings stay as they are
            // for the next job.
            jobScheduler.addJob(job);
            JOptionPane.showMessageDialog(this,
                    "Job \"" + jobName + "\" saved successfully!",
                    "Saved", JOptionPane.INFORMATION_MESSAGE);
            fldJobName.setText("");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to save job: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private DownloadJob buildJob() {
        // Validate required inputs early — return null so callers can guard
        String csv   = fldCsvPath.getText().trim();
        // Both paths are trimmed, so text made only of whitespace counts as empty.
        String outDir = fldOutputDir.getText().trim();
        if (csv.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select a CSV file.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (outDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        DownloadJob job = new DownloadJob();
        // Each call makes a new UUID, so every save adds a separate job rather than updating an
        // existing one.
        job.setId(UUID.randomUUID().toString());
        job.setConnectionId(connectionId);
        job.setJobType(DownloadJob.JobType.CSV_DOWNLOAD);
        job.setCsvFilePath(csv);
        job.setOutputDirectory(outDir);
        String jobNameVal = fldJobName.getText().trim();
        // A blank name gets a timestamped default with minute precision.
        job.setName(jobNameVal.isEmpty() ? "CSV Export " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) : jobNameVal);

        // Record type is signalled through the CSV object name:
        // empty = IDs are file records, "__PARENT__" = IDs are other (parent) records
        if (rbFileRecords.isSelected()) {
            job.setCsvObjectName("");
        } else {
            job.setCsvObjectName("__PARENT__");
        }

        // Which file type to include
        DownloadJob.FileType ft;
        // The file type comes from whichever group matches the record type; for example, parent
        // records with Attachments give ATTACHMENTS, and file records with ContentDocument give
        // FILES.
        if (rbParentRecords.isSelected()) {
            if      (rbFtFiles.isSelected())       ft = DownloadJob.FileType.FILES;
            else if (rbFtAttachments.isSelected()) ft = DownloadJob.FileType.ATTACHMENTS;
            else                                   ft = DownloadJob.FileType.FILES_AND_ATTACHMENTS;
        } else {
            // File records: ContentDocument or Attachment
            if (rbFtRecordAttachments.isSelected()) ft = DownloadJob.FileType.ATTACHMENTS;
            else                                    ft = DownloadJob.FileType.FILES;
        }
        job.setFileType(ft);

        // File naming
        job.setNamingMode(rbNamingRecordId.isSelected()
                ? DownloadJob.NamingMode.RECORD_ID
                : DownloadJob.NamingMode.ORIGINAL);

        // Output organisation
        job.setGroupByRecord(chkGroupByRecord.isSelected());
        // BY_ID is set only when the ID folder option is selected; otherwise BY_NAME is stored,
        // even while grouping is off.
        job.setGroupFolderMode(rbFolderById != null && rbFolderById.isSelected()
                ? DownloadJob.GroupFolderMode.BY_ID
                : DownloadJob.GroupFolderMode.BY_NAME);
        job.setIncrementalMode(chkIncremental.isSelected());

        // Schedule
        if (rbScheduled.isSelected()) {
            // Cron text is validated again here, and failure returns null after an error dialog,
            // so an invalid expression is never stored.
            if (rbSchedCron.isSelected()) {
                String expr = fldCronExpr.getText().trim();
                String cronErr = validateCron(expr);
                if (!cronErr.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid cron expression:\n" + cronErr,
                            "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
                job.setCronExpression(expr);
                // Cron-mode jobs carry the expression together with ScheduleType ONE_TIME.
                job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);
            } else {
                job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);

                // Map builder frequency combo to ScheduleType
                DownloadJob.ScheduleType builderType;
                // Maps the visible combo text to a schedule type; "One-time" falls to the default
                // branch along with anything unrecognised.
                switch ((String) cmbFrequency.getSelectedItem()) {
                    case "Daily"    -> builderType = DownloadJob.ScheduleType.DAILY;
                    case "Weekly"   -> builderType = DownloadJob.ScheduleType.WEEKLY;
                    case "Bi-weekly"-> builderType = DownloadJob.ScheduleType.BIWEEKLY;
                    case "Monthly"  -> builderType = DownloadJob.ScheduleType.MONTHLY;
                    case "Yearly"   -> builderType = DownloadJob.ScheduleType.YEARLY;
                    default         -> builderType = DownloadJob.ScheduleType.ONE_TIME;
                }
                job.setScheduleType(builderType);

                int h  = (int) spnHour.getValue();
                int m  = (int) spnMinute.getValue();
                // The spinner values are Integers, so the casts unbox them; for example, 8 and 5
                // give "08:05".
                job.setScheduleTime(String.format("%02d:%02d", h, m));
                Date startDate = (Date) spnStartDate.getValue();
                // The start is stored as an Instant taken from the spinner's Date, including its
                // hidden time of day.
                job.setScheduledAt(startDate.toInstant());

                // Days of week (for Weekly/Bi-weekly)
                if (builderType == DownloadJob.ScheduleType.WEEKLY
                        || builderType == DownloadJob.ScheduleType.BIWEEKLY) {
                    // For example, ticking Mon and Wed gives [1, 3]; if no box is ticked, an empty
                    // list is stored.
                    List<Integer> selectedDays = new java.util.ArrayList<>();
                    for (int i = 0; i < chkDow.length; i++) {
                        if (chkDow[i].isSelected()) selectedDays.add(i + 1); // 1=Mon
                    }
                    job.setScheduleDaysOfWeek(selectedDays);
                }
                // Day of month (for Monthly)
                if (builderType == DownloadJob.ScheduleType.MONTHLY) {
                    // Only Monthly stores a day of month; other frequencies leave it unset.
                    job.setScheduleDayOfMonth((int) spnDayOfMonth.getValue());
                }
            }
        } else {
            // Immediate jobs get only the IMMEDIATE type; the builder and cron fields are not
            // copied.
            job.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
        }
        return job;
    }

    // ── Button states ─────────────────────────────────────────────────────────

    /** Shows Start Export (default) or Schedule Export depending on whether a schedule is selected. */
    private void updateActionButtons() {
        // Called from both timing listeners, so the buttons and the job name field always follow
        // the current radio choice.
        boolean scheduled = rbScheduled.isSelected();
        btnExport.setVisible(!scheduled);
        btnSchedule.setVisible(scheduled);
        setEnabledRecursive(pnlJobName, scheduled);
    }

    // ── Browsers & preview ────────────────────────────────────────────────────

    private void browseCsv() {
        // The filter only limits what the chooser lists; cancelling the dialog leaves the current
        // path and preview unchanged.
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            fldCsvPath.setText(f.getAbsolutePath());
            showCsvPreview(f);
        }
    }

    private void showCsvPreview(File f) {
        try {
            // Reads the whole file into memory; each line's first comma-separated cell is stripped
            // of double quotes and counted when it is 15 or 18 characters long.
            List<String> lines = Files.readAllLines(f.toPath());
            long validIds = lines.stream()
                    .map(l -> l.split(",")[0].trim().replaceAll("\"", ""))
                    .filter(id -> id.length() == 15 || id.length() == 18)
                    .count();
            // The total includes header and blank lines; for example, a header "Id" (length 2)
            // plus two valid IDs gives 2 IDs out of 3 lines.
            lblCsvPreview.setText(String.format("%d record ID(s) found  (%d total lines)", validIds, lines.size()));
        } catch (Exception ex) {
            // Any read failure appears in the preview label instead of a dialog, and the chosen
            // path stays in the field.
            lblCsvPreview.setText("Could not read CSV: " + ex.getMessage());
        }
    }

    /** Sets the output directory; null or blank values are ignored. */
    public void setOutputDirectory(String dir) {
        // Null or blank input is ignored, so the current folder stays in place.
        if (dir != null && !dir.isBlank()) fldOutputDir.setText(dir);
    }

    private void browseOutputDir() {
        // The chooser opens at the folder currently shown, and only directories can be picked.
        JFileChooser fc = new JFileChooser(fldOutputDir.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            fldOutputDir.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    // ── Component factories ───────────────────────────────────────────────────

    private JPanel createSection(String title) {
        // Every titled section shares this styling: a white background, a one-pixel titled line
        // border and inner padding, stacked vertically.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(
                new TitledBorder(
                        new LineBorder(Color.decode("#dee2e6"), 1),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15),
                        Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The unbounded maximum lets BoxLayout stretch sections to the column width; callers such
        // as the job name section cap the height themselves.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * Shortcut for an unselected radio button with the shared font, transparency and left
     * alignment.
     */
    private JRadioButton rb(String text) { return rb(text, false); }
    private JRadioButton rb(String text, boolean sel) {
        JRadioButton r = new JRadioButton(text, sel);
        r.setOpaque(false);
        r.setFont(new Font("Tahoma", Font.PLAIN, 15));
        r.setAlignmentX(Component.LEFT_ALIGNMENT);
        return r;
    }

    private JLabel hint(String t) {
        JLabel l = new JLabel(t);
        l.setFont(new Font("Tahoma", Font.PLAIN, 13));
        l.setForeground(Color.decode("#6c757d"));
        // The 20-pixel left inset lines the hint up under the radio button's text rather than its
        // circle.
        l.setBorder(new EmptyBorder(0, 20, 0, 0));
        return l;
    }

    private void styleCombo(JComboBox<?> c) {
        c.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Callers may set a smaller maximum size afterwards, as the frequency combo does with
        // 130×32.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /** Shows/hides the days-of-week and day-of-month rows based on selected frequency. */
    private void updateBuilderRows() {
        // Only the Weekly, Bi-weekly and Monthly strings show extra rows; any other selection
        // hides both.
        String freq = (String) cmbFrequency.getSelectedItem();
        boolean showDow   = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
        boolean showDom   = "Monthly".equals(freq);
        pnlDaysOfWeek.setVisible(showDow);
        pnlDayOfMonth.setVisible(showDom);
    }

    // ── Cron helpers ──────────────────────────────────────────────────────────

    /** Shows a scrollable help dialog explaining cron expression fields and examples. */
    private void showCronHelp() {
        // JLabel renders the HTML, and the body width style fixes the wrap width at 480 pixels.
        JLabel html = new JLabel(
            "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>"
            + "<h2 style='margin-bottom:4px'>Cron Expression Reference</h2>"
            + "<p>A cron expression has <b>5 fields</b> separated by spaces:</p>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th><th>Special characters</th></tr>"
            + "<tr><td><b>Minute</b></td><td>0 – 59</td><td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>"
            + "<tr><td><b>Hour</b></td><td>0 – 23</td></tr>"
            + "<tr><td><b>Day of month</b></td><td>1 – 31</td></tr>"
            + "<tr><td><b>Month</b></td><td>1 – 12 or JAN–DEC</td></tr>"
            + "<tr><td><b>Day of week</b></td><td>0 – 7 (0 &amp; 7 = Sun) or SUN–SAT</td></tr>"
            + "</table>"
            + "<h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>"
            + "<tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>"
            + "<tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>"
            + "<tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>"
            + "<tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>"
            + "</table>"
            + "</body></html>");
        html.setBorder(new EmptyBorder(8, 8, 8, 8));

        JScrollPane scroll = new JScrollPane(html,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Sizes the scroll area to 60% of each screen dimension; for example, a 1920×1080 screen
        // gives 1152×648.
        scroll.setPreferredSize(new Dimension((int)(screen.width * 0.60), (int)(screen.height * 0.60)));
        scroll.setBorder(null);
        // Deferred to the event queue so the scroll position resets to the top after the dialog
        // has laid out its content.
        SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));

        // The message dialog is modal and blocks until the user closes it.
        JOptionPane.showMessageDialog(
                SwingUtilities.getWindowAncestor(this),
                scroll, "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Validates a 5-field cron expression.
     * Returns an empty string if valid, or a human-readable error message if not.
     */
    private static String validateCron(String expr) {
        // An empty string means valid, which is why callers test the result with isEmpty; null and
        // blank input are rejected first.
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        // Splits on runs of whitespace; for example, "0 8 * * MON-FRI" gives five parts.
        String[] parts = expr.trim().split("\\s+");
        if (parts.length != 5) return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";

        // One inclusive range per field in order; weekday accepts 0 through 7.
        int[][] ranges = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[] names = {"minute","hour","day","month","weekday"};
        // Only month and weekday accept names; the other fields get null and must be numeric.
        String[][] alpha = {null, null, null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}
        };

        for (int i = 0; i < 5; i++) {
            // The first failing field stops the loop; for example, "60 8 * * *" returns "Field
            // 'minute': Value 60 out of range [0..59].".
            String err = validateCronField(parts[i], ranges[i][0], ranges[i][1], alpha[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    private static String validateCronField(String field, int min, int max, String[] alpha) {
        // Returns null when the field is valid, unlike validateCron, which returns an empty
        // string; "*" and "?" are accepted in any field.
        if ("*".equals(field) || "?".equals(field)) return null;
        // Step: */n or a-b/n or value/n
        if (field.contains("/")) {
            String[] parts = field.split("/", 2);
            if (!"*".equals(parts[0])) {
                String base = validateCronField(parts[0], min, max, alpha);
                if (base != null) return base;
            }
            try {
                int step = Integer.parseInt(parts[1]);
                // A step of zero or less is rejected, so "5/0" fails even though its base is
                // valid.
                if (step < 1) return "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step value: " + parts[1];
            }
            return null;
        }
        // List: a,b,c
        if (field.contains(",")) {
            // Each list element is trimmed and checked on its own; an empty element such as the
            // middle of "1,,2" fails as an unrecognised value.
            for (String part : field.split(",")) {
                String err = validateCronField(part.trim(), min, max, alpha);
                if (err != null) return err;
            }
            return null;
        }
        // Range: a-b
        if (field.contains("-")) {
            // Both ends are validated with the same bounds and names, so "MON-FRI" passes; the
            // start's error is reported before the end's.
            String[] parts = field.split("-", 2);
            String err1 = validateCronField(parts[0], min, max, alpha);
            String err2 = validateCronField(parts[1], min, max, alpha);
            if (err1 != null) return err1;
            if (err2 != null) return err2;
            return null;
        }
        // Alphabetic
        if (alpha != null) {
            // Names match case-insensitively, so "mon" and "Jan" are accepted.
            for (String a : alpha) if (a.equalsIgnoreCase(field)) return null;
        }
        // Numeric
        try {
            // Bounds are inclusive; for example, 23 passes for hour and 24 gives the out-of-range
            // message.
            int val = Integer.parseInt(field);
            if (val < min || val > max) return "Value " + val + " out of range [" + min + ".." + max + "].";
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + field;
        }
        return null;
    }

    /** Recursively enables or disables a component and all its descendants. */
    private static void setEnabledRecursive(Component comp, boolean enabled) {
        // Swing's setEnabled does not carry over to child components, so the recursion walks every
        // descendant; visibility is left untouched.
        comp.setEnabled(enabled);
        if (comp instanceof Container cont) {
            for (Component child : cont.getComponents())
                setEnabledRecursive(child, enabled);
        }
    }

}
