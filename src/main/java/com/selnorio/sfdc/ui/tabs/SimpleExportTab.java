/*
 * Builds one export tab that lets the user set up and launch file downloads for a single
 * Salesforce object, which is StaticResource or Document depending on the tab's file type. The
 * user picks a naming mode, an output folder, filter rows with optional filter logic, and either
 * an immediate run or a schedule. On first showing, the tab loads the object's field metadata into
 * a shared combo model that the filter table's field editor draws from. Filter rows become a SOQL
 * WHERE clause through buildWhereClause and buildCondition. buildJob validates the inputs and
 * assembles a DownloadJob, and startExport then either runs it at once on a SwingWorker with a
 * progress dialog and a history record, or saves it to the job scheduler.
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
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single simplified export tab with its own filter panel and
 * file-naming option so each tab has an independent configuration.
 */
public class SimpleExportTab extends JPanel {

    /**
     * Used only in loadFields, on a background thread, to describe the object whose fields feed
     * the filter combo.
     */
    private final SalesforceClient sfClient;
    /**
     * Runs manual exports in startExport, and also serves as the cancel target for the progress
     * dialog.
     */
    private final DownloadService  downloadService;
    /**
     * Stores scheduled jobs and run history, checks job names for duplicates, and supplies the
     * last manual run time for incremental manual exports.
     */
    private final JobScheduler     jobScheduler;
    /**
     * Copied unchanged into every DownloadJob built by this tab.
     */
    private final String connectionId;
    /**
     * Selects the described object in loadFields: STATIC_RESOURCES maps to StaticResource and
     * every other value maps to Document. It is also copied into each job and passed to the
     * progress dialog.
     */
    private final DownloadJob.FileType fileType;
    /**
     * Appears in default job names, the progress dialog title and the history job type name. It is
     * also the key passed to getLastManualRunDate, so two tabs with the same title would share
     * that lookup.
     */
    private final String tabTitle;

    // ── Top-left controls ─────────────────────────────────────────────
    private JRadioButton rbNamingOriginal;
    /**
     * buildJob maps this button to NamingMode.RECORD_ID and maps anything else to ORIGINAL, so
     * only this button's state is read.
     */
    private JRadioButton rbNamingRecordId;

    private JTextField   fldOutputDir;
    /**
     * buildJob copies this box into the job's incremental mode. For manual runs, a ticked box also
     * makes startExport look up the last manual run time for this tab.
     */
    private JCheckBox    chkIncremental;

    // ── Filters ───────────────────────────────────────────────────────
    private DefaultComboBoxModel<FieldMeta> fieldComboModel;
    /**
     * Holds the filter rows that the filter table edits. buildWhereClause reads them in table
     * order, and their one-based row numbers are the numbers the filter logic refers to.
     */
    private FilterTableModel  filterTableModel;
    private JTable      filterTable;
    /**
     * buildJob and buildWhereClause read this text only when the table has more than one row, so
     * any text left after rows are deleted down to one is ignored.
     */
    private JTextField  txtFilterLogic;
    /**
     * Shown only while the table has two or more rows; a listener on the table model in
     * buildFiltersPanel toggles it.
     */
    private JPanel      filterLogicPanel;

    // ── Action bar left column ─────────────────────────────────────────
    private JRadioButton rbImmediate;
    /**
     * buildJob and startExport read this button, not the button that was clicked, to decide
     * between a schedule and an immediate run.
     */
    private JRadioButton rbScheduled;
    private JPanel       pnlScheduleOptions;
    private JPanel       pnlBuilderContent;
    private JPanel       pnlCronContent;
    /**
     * The item strings in this combo are compared literally in updateBuilderRows and in buildJob's
     * schedule type switch, so a renamed item must be changed in all three places.
     */
    private JComboBox<String> cmbFrequency;
    private JSpinner          spnHour;
    private JSpinner          spnMinute;
    /**
     * Visible only for Weekly and Bi-weekly, as set by updateBuilderRows.
     */
    private JPanel            pnlDaysOfWeek;
    /**
     * Index 0 is Mon and index 6 is Sun. buildJob stores each ticked index plus one, so Mon
     * becomes 1 and Sun becomes 7.
     */
    private JCheckBox[]       chkDow;
    private JPanel            pnlDayOfMonth;
    private JSpinner          spnDayOfMonth;
    /**
     * Read by buildJob only when the Cron Expression method is selected, and validated there again
     * before the job is built.
     */
    private JTextField   fldCronExpr;
    private JLabel       lblCronStatus;
    private JRadioButton rbSchedBuilder;
    private JRadioButton rbSchedCron;
    private JSpinner     spnStartDate;
    /**
     * Enabled only while Schedule Export is selected, because updateActionButtons enables or
     * disables the whole section.
     */
    private JPanel       pnlJobName;

    // ── Action bar right column ────────────────────────────────────────
    private JTextField   fldJobName;
    /**
     * Exactly one of the two action buttons is visible at a time: Start Export for immediate runs
     * and Schedule Export for scheduled ones.
     */
    private StyledButton btnExport;
    private StyledButton btnSchedule;

    // ─── Constructor ─────────────────────────────────────────────────────────

    public SimpleExportTab(SalesforceClient     sfClient,
                           DownloadService      downloadService,
                           JobScheduler         jobScheduler,
                           String               connectionId,
                           DownloadJob.FileType fileType,
                           String               tabTitle) {
        this.sfClient        = sfClient;
        this.downloadService = downloadService;
        this.jobScheduler    = jobScheduler;
        this.connectionId    = connectionId;
        this.fileType        = fileType;
        this.tabTitle        = tabTitle;
        // The combo model is created before buildUI because the hierarchy listener and the field
        // cell editor read it. An empty model means the fields have not loaded yet, and that
        // triggers loading.
        this.fieldComboModel = new DefaultComboBoxModel<>();
        // buildUI only builds and wires components. No network call happens here; the field
        // describe runs later, from the hierarchy listener.
        buildUI();
        // Fields are loaded lazily the first time this tab becomes visible.
    }

    // ─── UI Construction ─────────────────────────────────────────────────────

    private void buildUI() {
        // buildUI puts the naming, run mode and schedule sections in a left column and the
        // filters, output folder, job name and buttons in a right column, wires their listeners,
        // and sets the initial disabled and hidden states that match the default radio choices.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── Left column ───────────────────────────────────────────────────
        JPanel leftCol = new JPanel();
        leftCol.setLayout(new BoxLayout(leftCol, BoxLayout.Y_AXIS));
        leftCol.setOpaque(false);

        // File Naming
        JPanel namingPanel = createSection("File Naming");

        // Preselecting Original name means buildJob produces NamingMode.ORIGINAL unless the user
        // switches to Record ID.
        rbNamingOriginal = new JRadioButton("Original name", true);
        rbNamingRecordId = new JRadioButton("Record ID");
        ButtonGroup namingGroup = new ButtonGroup();
        JPanel namingRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRadioRow.setOpaque(false);
        namingRadioRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{rbNamingOriginal, rbNamingRecordId}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            namingGroup.add(rb);
            namingRadioRow.add(rb);
        }
        namingPanel.add(namingRadioRow);

        leftCol.add(namingPanel);
        leftCol.add(Box.createVerticalStrut(6));

        // Export Schedule
        JPanel schedPanel = createSection("Export Schedule");
        // Run immediately is the default, so a new tab builds jobs with ScheduleType.IMMEDIATE and
        // shows only the Start Export button.
        rbImmediate = new JRadioButton("Run immediately", true);
        rbScheduled = new JRadioButton("Schedule Export");
        for (JRadioButton rb : new JRadioButton[]{rbImmediate, rbScheduled}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        ButtonGroup schedGroup = new ButtonGroup();
        schedGroup.add(rbImmediate); schedGroup.add(rbScheduled);
        JPanel schedRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        schedRadioRow.setOpaque(false);
        schedRadioRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        schedRadioRow.add(rbImmediate);
        schedRadioRow.add(rbScheduled);
        schedPanel.add(schedRadioRow);
        leftCol.add(schedPanel);
        leftCol.add(Box.createVerticalStrut(6));

        // Schedule Via method selector (Schedule Builder vs Cron Expression)
        rbSchedBuilder = new JRadioButton("Schedule Builder", true);
        rbSchedCron    = new JRadioButton("Cron Expression");
        for (JRadioButton rb : new JRadioButton[]{rbSchedBuilder, rbSchedCron}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        ButtonGroup methodGroup = new ButtonGroup();
        methodGroup.add(rbSchedBuilder); methodGroup.add(rbSchedCron);

        // Outer panel — enabled only when "Schedule Export" is selected
        pnlScheduleOptions = createSection("Schedule Via");
        JPanel methodRadioRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        methodRadioRow.setOpaque(false);
        methodRadioRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        methodRadioRow.add(rbSchedBuilder);
        methodRadioRow.add(rbSchedCron);
        pnlScheduleOptions.add(methodRadioRow);

        // Content panel — Schedule Builder fields (visible when Builder selected)
        pnlBuilderContent = new JPanel();
        pnlBuilderContent.setLayout(new BoxLayout(pnlBuilderContent, BoxLayout.Y_AXIS));
        pnlBuilderContent.setOpaque(false);
        pnlBuilderContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlBuilderContent.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Frequency + time row
        cmbFrequency = new JComboBox<>(new String[]{"One-time","Daily","Weekly","Bi-weekly","Monthly","Yearly"});
        styleCombo(cmbFrequency);
        cmbFrequency.setPreferredSize(new Dimension(130, 32));
        cmbFrequency.setMaximumSize(new Dimension(130, 32));

        // The hour range is 0 to 23 with a default of 8, and the minute range is 0 to 59. buildJob
        // formats the pair as HH:mm, so hour 8 and minute 5 become "08:05".
        spnHour = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        spnMinute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner sp : new JSpinner[]{spnHour, spnMinute}) {
            sp.setFont(new Font("Tahoma", Font.PLAIN, 15));
            sp.setPreferredSize(new Dimension(52, 32));
            sp.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) sp.getEditor()).getTextField()
                .setHorizontalAlignment(JTextField.CENTER);
        }
        JLabel lblAt = new JLabel("at"); JLabel lblColon = new JLabel(":");
        lblAt.setFont(new Font("Tahoma", Font.PLAIN, 15));
        lblColon.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel freqRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        freqRow.setOpaque(false);
        freqRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        freqRow.add(cmbFrequency); freqRow.add(lblAt);
        freqRow.add(spnHour); freqRow.add(lblColon); freqRow.add(spnMinute);
        pnlBuilderContent.add(freqRow);

        // Start date row
        spnStartDate = new JSpinner(new SpinnerDateModel());
        // The editor shows only the date, but the model's Date value still carries a time of day.
        // buildJob converts the whole Date to an Instant for scheduledAt.
        JSpinner.DateEditor deStart = new JSpinner.DateEditor(spnStartDate, "yyyy-MM-dd");
        spnStartDate.setEditor(deStart);
        spnStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnStartDate.setPreferredSize(new Dimension(150, 32));
        spnStartDate.setMaximumSize(new Dimension(150, 32));
        JLabel lblStart = new JLabel("Start:");
        lblStart.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false);
        startRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        startRow.add(lblStart); startRow.add(spnStartDate);
        pnlBuilderContent.add(startRow);

        // Day-of-week checkboxes (Weekly / Bi-weekly)
        String[] dayNames = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        chkDow = new JCheckBox[7];
        pnlDaysOfWeek = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDaysOfWeek.setOpaque(false);
        pnlDaysOfWeek.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel lblDays = new JLabel("Days:");
        lblDays.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDaysOfWeek.add(lblDays);
        for (int i = 0; i < 7; i++) {
            // The second argument ticks the first five boxes, Mon through Fri, as the default
            // weekly days.
            chkDow[i] = new JCheckBox(dayNames[i], i < 5);
            chkDow[i].setOpaque(false);
            chkDow[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            pnlDaysOfWeek.add(chkDow[i]);
        }
        // The row starts hidden because the initial frequency, One-time, needs no weekday choice.
        pnlDaysOfWeek.setVisible(false);
        pnlBuilderContent.add(pnlDaysOfWeek);

        // Day-of-month spinner (Monthly)
        spnDayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        // The range is 1 to 31. buildJob reads this value only when the frequency maps to MONTHLY.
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

        // Show/hide day rows when frequency changes
        cmbFrequency.addActionListener(e -> updateBuilderRows());

        // The frequency listener registered just above keeps the day rows in step with the combo.
        // Both rows start hidden, which matches the initial One-time item.
        pnlScheduleOptions.add(pnlBuilderContent);

        // Content panel — Cron Expression (visible when Cron selected)
        pnlCronContent = new JPanel();
        pnlCronContent.setLayout(new BoxLayout(pnlCronContent, BoxLayout.Y_AXIS));
        pnlCronContent.setOpaque(false);
        pnlCronContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlCronContent.setBorder(new EmptyBorder(6, 0, 0, 0));
        pnlCronContent.setVisible(false); // hidden initially (Builder is default)

        // The default expression passes validateCron: minute 0 and hour 8 are in range, the day
        // and month fields are '*', and the weekday field is a range whose ends MON and FRI match
        // the weekday symbols.
        fldCronExpr = new JTextField("0 8 * * MON-FRI");
        fldCronExpr.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldCronExpr.setAlignmentX(Component.LEFT_ALIGNMENT);
        fldCronExpr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel lblCronLegend = new JLabel("Format:  minute  hour  day  month  weekday");
        lblCronLegend.setFont(new Font("Tahoma", Font.ITALIC, 13));
        lblCronLegend.setForeground(Color.decode("#6c757d"));
        lblCronLegend.setAlignmentX(Component.LEFT_ALIGNMENT);

        lblCronStatus = new JLabel(" ");
        lblCronStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronStatus.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton btnCronValidate = new StyledButton("Validate", StyledButton.Variant.OUTLINE_PRIMARY);
        btnCronValidate.setPreferredSize(new Dimension(90, 30));
        // validateCron returns an empty string when the expression is valid and a message
        // otherwise, so the status label shows either the check line or the error text inside
        // HTML.
        btnCronValidate.addActionListener(e -> {
            String err = validateCron(fldCronExpr.getText().trim());
            if (err.isEmpty())
                lblCronStatus.setText(
                    "<html><font color='#28a745'>&#10003; Valid cron expression</font></html>");
            else
                lblCronStatus.setText(
                    "<html><font color='#d93025'>&#10007; " + err + "</font></html>");
        });

        // "Need Help?" clickable label
        JLabel lblCronHelp = new JLabel("<html><a href='#'>" + "Need Help?" + "</a></html>");
        lblCronHelp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A JLabel fires no action events, so a mouse listener opens the help dialog on click. The
        // hand cursor set above marks the label as clickable.
        lblCronHelp.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        // Validate + status + Need Help? row
        JPanel validateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        validateRow.setOpaque(false);
        validateRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        validateRow.add(lblCronHelp);
        validateRow.add(btnCronValidate);
        validateRow.add(lblCronStatus);

        pnlCronContent.add(fldCronExpr);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(lblCronLegend);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(validateRow);

        pnlScheduleOptions.add(pnlCronContent);

        // Wire method selector → content switching
        rbSchedBuilder.addActionListener(e -> {
            // Only one content panel is visible at a time. buildJob decides the schedule mode from
            // rbSchedCron.isSelected(), not from which panel is visible.
            pnlBuilderContent.setVisible(true);
            pnlCronContent.setVisible(false);
        });
        rbSchedCron.addActionListener(e -> {
            pnlBuilderContent.setVisible(false);
            pnlCronContent.setVisible(true);
        });

        // Wire schedule radio → enable/disable entire section
        rbScheduled.addActionListener(e -> {
            // The recursive enable also reaches the hidden content panel, so switching methods
            // later shows controls that are already enabled. updateActionButtons then swaps the
            // buttons and enables the job name section.
            setEnabledRecursive(pnlScheduleOptions, true);
            updateActionButtons();
        });
        rbImmediate.addActionListener(e -> {
            setEnabledRecursive(pnlScheduleOptions, false);
            updateActionButtons();
        });
        // The section starts disabled to match the preselected Run immediately. The radio
        // listeners fire only on user action, so this call sets the starting state.
        setEnabledRecursive(pnlScheduleOptions, false);
        leftCol.add(pnlScheduleOptions);

        // ── Right column ──────────────────────────────────────────────────
        JPanel rightCol = new JPanel();
        rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));
        rightCol.setOpaque(false);
        rightCol.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Filters panel
        rightCol.add(buildFiltersPanel());
        rightCol.add(Box.createVerticalStrut(6));

        // Output Directory + Incremental
        JPanel outputPanel = createSection("Output Directory");
        // The field is not editable, so only browseOutputDir changes it. It starts at the app
        // home's exports folder, which means buildJob's empty-folder check rarely fails.
        fldOutputDir = StyledPanel.makeTextField("Select output folder…");
        fldOutputDir.setEditable(false);
        fldOutputDir.setText(FileUtil.getAppHome()
                .resolve("exports").toString());
        StyledButton btnBrowseOutput = new StyledButton("Browse…", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowseOutput.setPreferredSize(new Dimension(90, 34));
        btnBrowseOutput.addActionListener(e -> browseOutputDir());
        JPanel outputRow = new JPanel(new BorderLayout(6, 0));
        outputRow.setOpaque(false);
        outputRow.add(fldOutputDir,    BorderLayout.CENTER);
        outputRow.add(btnBrowseOutput, BorderLayout.EAST);
        outputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputPanel.add(outputRow);
        chkIncremental = new JCheckBox("Incremental (only new since last run)");
        chkIncremental.setOpaque(false);
        chkIncremental.setFont(new Font("Tahoma", Font.PLAIN, 15));
        outputPanel.add(chkIncremental);
        outputPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        rightCol.add(outputPanel);
        rightCol.add(Box.createVerticalStrut(6));

        // Job Name — disabled until "Schedule Export" is selected
        pnlJobName = createSection("Job Name");
        // The height cap keeps the job name section from growing when the column gets taller than
        // its contents.
        pnlJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        // JTextField with a plain placeholder drawn while empty and unfocused
        fldJobName = new JTextField() {
            // The placeholder text is drawn after the normal painting, so it sits on top of the
            // field background. It is drawn only while the field is empty and does not have focus.
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    // Painting goes through a copy of the Graphics object, disposed at the end, so
                    // the font and colour set here do not carry over to later painting of the
                    // field.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    // The y value is the text baseline that centres the text vertically. For
                    // example, a height of 36, an ascent of 15 and a descent of 4 give (36 + 15 -
                    // 4) / 2 = 23.
                    g2.drawString("Job name (required)", getInsets().left + 4,
                        (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        fldJobName.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldJobName.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlJobName.add(fldJobName);
        // Disabled to match the default Run immediately; updateActionButtons enables it when
        // Schedule Export is chosen.
        setEnabledRecursive(pnlJobName, false); // disabled until Schedule Export is selected
        rightCol.add(pnlJobName);
        rightCol.add(Box.createVerticalStrut(6));

        // Action buttons, centred in their own row
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        btnPanel.setOpaque(false);
        btnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        btnExport   = new StyledButton("Start Export",   StyledButton.Variant.PRIMARY);
        btnSchedule = new StyledButton("Schedule Export", StyledButton.Variant.OUTLINE_PRIMARY);

        // Both buttons call startExport. The flag alone does not choose the path: the manual
        // branch also requires that Run immediately is selected.
        btnExport.addActionListener(e -> startExport(false));
        btnSchedule.addActionListener(e -> startExport(true));

        btnExport.setPreferredSize(new Dimension(150, 40));
        btnSchedule.setPreferredSize(new Dimension(170, 40));
        btnSchedule.setVisible(false); // shown only when Schedule Export is selected
        btnPanel.add(btnSchedule);
        btnPanel.add(btnExport);
        rightCol.add(btnPanel);

        // ── Two-column GridBagLayout: left 40%, right 60% ────────────────
        JPanel columnsPanel = new JPanel(new GridBagLayout());
        columnsPanel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        // With fill BOTH and weighty 1.0, both columns stretch to the panel height. The weightx
        // values 0.40 and 0.60 split any extra width between the left and right columns.
        gbc.fill    = GridBagConstraints.BOTH;
        gbc.gridy   = 0;
        gbc.weighty = 1.0;

        gbc.gridx = 0; gbc.weightx = 0.40; gbc.insets = new Insets(0, 0, 0, 6);
        columnsPanel.add(leftCol, gbc);

        gbc.gridx = 1; gbc.weightx = 0.60; gbc.insets = new Insets(0, 6, 0, 0);
        columnsPanel.add(rightCol, gbc);

        JScrollPane scrollPane = new JScrollPane(columnsPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane and its viewport are made non-opaque so the tab background shows through
        // around the columns.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);

        // ── Lazy field loading ────────────────────────────────────────────
        // Load the combo options the first time this tab becomes visible.
        addHierarchyListener(e -> {
            // The load starts only when the showing state changes to visible and the model is
            // still empty. A failed or empty load leaves the model empty, so the next time the tab
            // is shown it tries again.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && isShowing() && fieldComboModel.getSize() == 0) {
                loadFields();
            }
        });
    }

    // ── Filters panel ─────────────────────────────────────────────────────

    // ── Helper: single-click text cell editor ────────────────────────────
    private static DefaultCellEditor makeSingleClickTextEditor(String initialValue) {
        // Returns a new text editor for each call, pre-filled with the given text.
        JTextField tf = new JTextField(initialValue);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        DefaultCellEditor ed = new DefaultCellEditor(tf);
        // The default text editor starts on a double click. A click count of 1 lets one click
        // start typing a value.
        ed.setClickCountToStart(1);
        return ed;
    }

    private JPanel buildFiltersPanel() {
        // The model is created here, inside buildUI, so the null checks in buildWhereClause and
        // buildJob only matter if those methods run before the UI is built.
        filterTableModel = new FilterTableModel();

        // ── Cell renderers ────────────────────────────────────────────────

        // Field column — dim placeholder when unset, display name otherwise
        TableCellRenderer fieldRenderer = (t, v, sel, foc, row, col) -> {
            // The value is the row's FieldMeta, or null when no field has been chosen; null shows
            // the dimmed prompt in place of a name.
            String display = v instanceof FieldMeta fm ? fm.displayName() : "";
            JLabel lbl = new JLabel(display.isEmpty() ? "— click to select field —" : display);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(display.isEmpty()
                ? Color.decode("#6c757d")
                : Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? t.getSelectionBackground() : t.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };

        // Delete column — render a red "×" label
        TableCellRenderer deleteRenderer = (t, v, sel, foc, row, col) -> {
            // Only the look of the delete cell is set here; the row is actually removed by
            // DeleteButtonEditor when its button is clicked.
            JLabel lbl = new JLabel("×", JLabel.CENTER);
            lbl.setForeground(Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? t.getSelectionBackground() : t.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };
        // One editor instance is shared by all rows. Its stored editingRow is updated each time
        // the table asks for the editor component.
        DeleteButtonEditor deleteEditor = new DeleteButtonEditor();

        // ── Field combo cell renderer ─────────────────────────────────────
        DefaultListCellRenderer fieldComboListRenderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                // The superclass call sets the colours and selection state, then the text is
                // replaced: a FieldMeta shows its display name and anything else shows the select
                // prompt.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(value instanceof FieldMeta fm ? fm.displayName() : "— select field —");
                return this;
            }
        };

        // ── Table ─────────────────────────────────────────────────────────
        filterTable = new JTable(filterTableModel) {

            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                // A new editor is built on every call, so each combo reflects the row's current
                // field and the fields used by the other rows. Columns are 0 number, 1 Field, 2
                // Operator, 3 Value and 4 delete.
                switch (col) {
                    // ── Field — filter out fields already used in other rows ──
                    case 1 -> {
                        // The row being edited is left out of the used set, so its own current
                        // field stays in the list. For example, with Name in row 1 and Type in row
                        // 2, editing row 2 offers every field except Name.
                        Set<String> usedApiNames = filterTableModel.getUsedApiNames(row);
                        List<FieldMeta> available = new ArrayList<>();
                        for (int i = 0; i < fieldComboModel.getSize(); i++) {
                            FieldMeta fm = fieldComboModel.getElementAt(i);
                            if (!usedApiNames.contains(fm.apiName)) available.add(fm);
                        }
                        JComboBox<FieldMeta> cb = new JComboBox<>(available.toArray(FieldMeta[]::new));
                        cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        cb.setRenderer(fieldComboListRenderer);
                        // Pre-select current value so it stays highlighted while editing
                        FilterRow fr = filterTableModel.getRow(row);
                        // The combo's selection match relies on FieldMeta.equals, which compares
                        // api names, so the current field is highlighted even though the list
                        // holds other FieldMeta instances.
                        if (fr.field != null) cb.setSelectedItem(fr.field);
                        return new DefaultCellEditor(cb);
                    }

                    // ── Operator — auto-commit then advance to Value ──────
                    case 2 -> {
                        FilterRow fr = filterTableModel.getRow(row);
                        // With no field chosen yet, the "string" fallback gives the default text
                        // operators: Equals, Not Equals, Contains, Does Not Contain and Starts
                        // With.
                        List<String> ops = FieldMeta.operatorsFor(
                                fr.field != null ? fr.field.type : "string");
                        JComboBox<String> cb = new JComboBox<>(ops.toArray(String[]::new));
                        cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                        DefaultCellEditor ed = new DefaultCellEditor(cb);

                        // Track whether the popup was cancelled (Escape / click-outside)
                        // so we only advance to Value on an actual selection.
                        final boolean[] cancelled = {false};

                        cb.addPopupMenuListener(new PopupMenuListener() {
                            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                                // The flag is cleared each time the popup opens, so a cancel from
                                // an earlier popup does not block a later selection.
                                cancelled[0] = false;
                            }
                            @Override public void popupMenuCanceled(PopupMenuEvent e) {
                                cancelled[0] = true;
                            }
                            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                                // A popup that closed through a cancel does not move focus on; a
                                // confirmed choice commits and jumps to the Value column.
                                if (!cancelled[0]) {
                                    // Selection was confirmed — commit and move to Value
                                    SwingUtilities.invokeLater(() -> {
                                        // The commit is deferred with invokeLater so the combo
                                        // finishes its own selection handling first; stopping the
                                        // editor calls setValueAt for column 2.
                                        ed.stopCellEditing();
                                        // editCellAt opens the Value editor for the same row.
                                        // Requesting focus on that editor lets the user type the
                                        // value without clicking.
                                        if (filterTable.editCellAt(row, 3)) {
                                            Component ec = filterTable.getEditorComponent();
                                            if (ec != null) ec.requestFocusInWindow();
                                        }
                                    });
                                }
                            }
                        });
                        return ed;
                    }

                    // ── Value ─────────────────────────────────────────────
                    case 3 -> {
                        FilterRow fr = filterTableModel.getRow(row);
                        // With no field chosen there is no type to pick an editor from, so a plain
                        // empty text editor is used.
                        if (fr.field == null) return makeSingleClickTextEditor("");
                        // The editor depends on the field type. Boolean fields get a true/false
                        // combo, picklists get their active values, multipicklists open the
                        // multi-select dialog, and every other type gets a text editor holding the
                        // current value.
                        return switch (fr.field.type) {
                            case "boolean" -> {
                                JComboBox<String> cb = new JComboBox<>(new String[]{"true","false"});
                                cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                                yield new DefaultCellEditor(cb);
                            }
                            case "picklist" -> {
                                JComboBox<String> cb = new JComboBox<>(
                                        fr.field.picklistValues.toArray(String[]::new));
                                cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                                yield new DefaultCellEditor(cb);
                            }
                            case "multipicklist" ->
                                new MultiSelectEditor(fr.field.picklistValues, SimpleExportTab.this);
                            default -> makeSingleClickTextEditor(fr.value);
                        };
                    }

                    // ── Delete ────────────────────────────────────────────
                    case 4 -> { return deleteEditor; }

                    // Column 0 never reaches an editor in practice, because isCellEditable returns
                    // false for it.
                    default -> { return super.getCellEditor(row, col); }
                }
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int col) {
                // Columns 1 and 4 use custom renderers; the number, operator and value columns use
                // the table's default renderer.
                if (col == 1) return fieldRenderer;
                if (col == 4) return deleteRenderer;
                return super.getCellRenderer(row, col);
            }
        };

        filterTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        filterTable.setRowHeight(28);
        filterTable.setFillsViewportHeight(false);
        filterTable.setShowGrid(true);
        filterTable.setGridColor(Color.decode("#dee2e6"));
        filterTable.setSelectionBackground(Color.decode("#e3f2fd"));
        filterTable.setSelectionForeground(Color.decode("#212529"));
        filterTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        filterTable.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        filterTable.getTableHeader().setForeground(Color.decode("#6c757d"));
        // When a key is typed on a cell, focus moves into that cell's editor, so typing goes
        // straight into the text field.
        filterTable.setSurrendersFocusOnKeystroke(true);

        TableColumnModel cm = filterTable.getColumnModel();
        // The number and delete columns get minimum and maximum widths so resizing gives any extra
        // width to the Field, Operator and Value columns.
        cm.getColumn(0).setPreferredWidth(32); cm.getColumn(0).setMaxWidth(40); cm.getColumn(0).setMinWidth(30);
        cm.getColumn(1).setPreferredWidth(190);
        cm.getColumn(2).setPreferredWidth(110);
        cm.getColumn(3).setPreferredWidth(140);
        cm.getColumn(4).setPreferredWidth(38); cm.getColumn(4).setMaxWidth(50); cm.getColumn(4).setMinWidth(30);

        JScrollPane filterScroll = new JScrollPane(filterTable);
        filterScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The width of 0 leaves the width to the BoxLayout, while the height is fixed at 130 by
        // the matching maximum size.
        filterScroll.setPreferredSize(new Dimension(0, 130));
        filterScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        filterScroll.getVerticalScrollBar().setUnitIncrement(20);

        // ── Filter Logic panel ────────────────────────────────────────────
        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false);
        filterLogicPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterLogicPanel.setVisible(false);

        JLabel lblFilterLogic = new JLabel("Filter Logic:");
        lblFilterLogic.setFont(new Font("Tahoma", Font.BOLD, 15));
        lblFilterLogic.setForeground(Color.decode("#212529"));
        lblFilterLogic.setAlignmentX(Component.LEFT_ALIGNMENT);

        txtFilterLogic = new JTextField();
        txtFilterLogic.setFont(new Font("Monospaced", Font.PLAIN, 15));
        txtFilterLogic.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtFilterLogic.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        JLabel lblLogicHint = new JLabel("Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        lblLogicHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblLogicHint.setForeground(Color.decode("#6c757d"));
        lblLogicHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(lblFilterLogic);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(txtFilterLogic);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(lblLogicHint);

        // Watch for row count crossing 1 ↔ 2+
        filterTableModel.addTableModelListener(e -> {
            // The listener runs on every model event, including each cell edit. The panel is
            // relaid out only when the row count crosses between one and two or more.
            boolean multipleRows = filterTableModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != multipleRows) {
                filterLogicPanel.setVisible(multipleRows);
                filterLogicPanel.revalidate();
                filterLogicPanel.repaint();
            }
        });

        // ── Assemble Add Filters section ──────────────────────────────────
        JPanel filtersPanel = createSection("Add Filters");

        StyledButton btnAddFilter = new StyledButton("+ Add Filter", StyledButton.Variant.OUTLINE_PRIMARY);
        btnAddFilter.setPreferredSize(new Dimension(110, 28));
        btnAddFilter.setMaximumSize(new Dimension(110, 28));
        btnAddFilter.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnAddFilter.addActionListener(e -> {
            // A new row starts with no field, the Equals operator and an empty value. The table
            // then scrolls so the added row is visible.
            filterTableModel.addRow();
            int last = filterTableModel.getRowCount() - 1;
            filterTable.scrollRectToVisible(filterTable.getCellRect(last, 0, true));
        });

        filtersPanel.add(btnAddFilter);
        filtersPanel.add(Box.createVerticalStrut(6));
        filtersPanel.add(filterScroll);
        filtersPanel.add(filterLogicPanel);

        return filtersPanel;
    }

    // ── Filter Logic validation ───────────────────────────────────────────

    /**
     * Validates the filter logic string.
     * @return null if valid, or a human-readable error message describing the problem.
     */
    private String validateFilterLogic(String logic, int filterCount) {
        // Tokenise: replace ( ) with spaces so they become standalone tokens
        String spaced = logic
            .replaceAll("\\(", " ( ")
            .replaceAll("\\)", " ) ")
            .trim()
            .replaceAll("\\s+", " ");
        // Padding the parentheses makes them separate tokens. For example, "(1 AND 2) OR 3"
        // becomes the tokens "(", "1", "AND", "2", ")", "OR", "3".
        String[] tokens = spaced.split(" ");

        // depth counts the parentheses that are still open. expectNumber is true where a number or
        // '(' must come next, and false where AND, OR, ')' or the end must come next.
        int depth = 0;
        boolean expectNumber = true; // at start we must see a number or '('

        for (String tok : tokens) {
            // Upper-casing the token lets "and" and "or" match in any letter case; numbers and
            // parentheses are unchanged by it.
            String upper = tok.toUpperCase();
            switch (upper) {
                case "(" -> {
                    if (!expectNumber)
                        return "Unexpected '(' — expected AND or OR before it.";
                    depth++;
                    // expectNumber stays true (after '(' we need a number or another '(')
                }
                // The check order means ")" right after "(" or after AND/OR reports a missing
                // number, and a ")" with no open "(" reports the unmatched parenthesis.
                case ")" -> {
                    if (expectNumber)
                        return "Unexpected ')' — a filter number is missing before it.";
                    depth--;
                    if (depth < 0)
                        return "Unmatched closing parenthesis ')'.";
                    // After ')' we need AND/OR or end-of-expression
                    expectNumber = false;
                }
                case "AND", "OR" -> {
                    if (expectNumber)
                        return "'" + upper + "' cannot appear here — a filter number is expected first.";
                    expectNumber = true;
                }
                default -> {
                    // Must be a number
                    if (!expectNumber)
                        return "Unexpected '" + tok + "' — expected AND or OR before it.";
                    try {
                        int n = Integer.parseInt(tok);
                        // Numbers must fall in the range 1 to the table's row count. For example,
                        // with 3 rows, "4" is rejected and the message lists 1–3 as the valid
                        // numbers.
                        if (n < 1 || n > filterCount)
                            return "Filter number " + n + " is out of range. "
                                + "You have " + filterCount + " filter row" + (filterCount == 1 ? "" : "s")
                                + " (valid numbers: 1–" + filterCount + ").";
                    } catch (NumberFormatException ex) {
                        // Any token that is not a parenthesis, AND, OR or a number ends up here,
                        // including words such as NOT.
                        return "Unknown token '" + tok + "'. "
                            + "Use filter numbers (1, 2 …), AND, OR, and parentheses ( ).";
                    }
                    expectNumber = false; // after a number we need AND/OR/')'/end
                }
            }
        }

        // A trailing AND or OR leaves expectNumber true. For example, "1 AND" fails here, and "(1
        // AND 2" passes this check but fails the depth check below.
        if (expectNumber)
            return "Filter logic ends unexpectedly — a filter number is missing at the end.";
        if (depth != 0)
            return "Unmatched opening parenthesis '(' — add the closing ')'.";
        return null; // valid
    }

    // ── WHERE builder helpers ─────────────────────────────────────────────

    private String buildWhereClause() {
        // The clause is built from rows in table order. An empty string tells buildJob to leave
        // the job's filter SOQL unset.
        if (filterTableModel == null || filterTableModel.getRowCount() == 0) return "";
        // Keyed by table row number, the number the filter logic uses.
        java.util.Map<Integer, String> conditions = new java.util.LinkedHashMap<>();
        List<FilterRow> rows = filterTableModel.getRows();
        for (int r = 0; r < rows.size(); r++) {
            FilterRow row = rows.get(r);
            // Rows with no field or a blank value are skipped, but the keys keep the table row
            // numbers. With rows 1 and 3 filled and row 2 blank, the keys are 1 and 3.
            if (row.field != null && row.value != null && !row.value.isBlank()) {
                conditions.put(r + 1, buildCondition(row));
            }
        }
        if (conditions.isEmpty()) return "";
        // With no filter logic every condition is ANDed. For example, [Name = 'a', Type = 'b']
        // becomes "Name = 'a' AND Type = 'b'". The logic field shows only for two or more rows.
        String logic = rows.size() > 1 ? txtFilterLogic.getText().trim() : "";
        // Without logic text, each condition is joined with AND in row order.
        if (logic.isEmpty()) {
            return String.join(" AND ", conditions.values());
        } else {
            // Substitute word-boundary numbers with their condition parenthesised,
            // in a single pass so inserted conditions are never rescanned.
            Matcher m = Pattern.compile("\\b(\\d+)\\b").matcher(logic);
            // replaceAll with a function handles every number in one pass, so digits inside an
            // inserted condition are never matched again. For example, "1 OR 2" becomes "(Name =
            // 'a') OR (Type = 'b')".
            return m.replaceAll(mr -> {
                String num = mr.group(1);
                // Numbers are compared as text with the map keys, so a match occurs only when a
                // row with that number produced a condition.
                for (int i : conditions.keySet()) {
                    if (num.equals(String.valueOf(i)))
                        return Matcher.quoteReplacement("(" + conditions.get(i) + ")");
                }
                // A number with no matching condition is written back unchanged, and the text
                // between numbers, such as AND, OR and parentheses, is copied as is.
                return Matcher.quoteReplacement(num);
            });
        }
    }

    private String buildCondition(FilterRow row) {
        String apiName = row.field.apiName;
        // A null operator falls back to Equals; setValueAt and setField normally keep it non-null.
        String op      = row.operator != null ? row.operator : "Equals";
        String value   = row.value;
        String type    = row.field.type;

        // Label-style operators map to SOQL symbols. IN, NOT IN, INCLUDES and EXCLUDES fall to the
        // default case and pass through unchanged.
        String sqlOp = switch (op) {
            case "Equals"            -> "=";
            case "Not Equals"        -> "!=";
            case "Greater Than"      -> ">";
            case "Less Than"         -> "<";
            case "Greater or Equal"  -> ">=";
            case "Less or Equal"     -> "<=";
            case "Contains"          -> "LIKE";
            case "Does Not Contain"  -> "NOT LIKE";
            case "Starts With"       -> "LIKE";
            default                  -> op;
        };

        // LIKE patterns
        String likeValue = value;
        // Only the text-style cases use likeValue: "abc" becomes "%abc%" for both Contains and
        // Does Not Contain, and "abc%" for Starts With.
        switch (op) {
            case "Contains"         -> likeValue = "%" + value + "%";
            case "Does Not Contain" -> likeValue = "%" + value + "%";
            case "Starts With"      -> likeValue = value + "%";
        }

        // The field type decides whether the value is quoted and how lists are built. Any unlisted
        // type, such as string, email, phone or url, uses the quoted default case.
        return switch (type) {
            // Boolean fields always use "=" with the bare true or false from the value combo,
            // since operatorsFor offers only Equals for this type.
            case "boolean" -> apiName + " = " + value;

            // Numeric values are inserted without quotes or escaping, exactly as typed.
            case "int", "double", "currency", "percent" ->
                apiName + " " + sqlOp + " " + value;

            case "date", "datetime" ->
                // SOQL date literal or ISO date string — pass through as-is
                apiName + " " + sqlOp + " " + value;

            case "picklist" -> {
                // IN values are split on semicolons and each item is trimmed, escaped and quoted.
                // For example, "A; B" becomes "Field IN ('A', 'B')".
                if ("IN".equals(op) || "NOT IN".equals(op)) {
                    // Value is a semicolon-separated list — wrap each element in quotes
                    String inVal = Arrays.stream(value.split(";"))
                        .map(v -> "'" + v.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                        .collect(Collectors.joining(", "));
                    yield apiName + " " + op + " (" + inVal + ")";
                }
                // Backslashes are escaped before quotes, so the backslash added for a quote is not
                // doubled again. For example, O'Brien becomes 'O\'Brien'.
                yield apiName + " " + sqlOp + " '" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
            }

            case "multipicklist" -> {
                // The multipicklist operator is always INCLUDES or EXCLUDES from operatorsFor,
                // followed by a list of quoted values in parentheses.
                String inVal = Arrays.stream(value.split(";"))
                    .map(v -> "'" + v.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                    .collect(Collectors.joining(", "));
                yield apiName + " " + op + " (" + inVal + ")";
            }

            // Id and reference fields are handled the same way as picklists: quoted list syntax
            // for IN and NOT IN, and a single quoted value for the other operators.
            case "id", "reference" -> {
                if ("IN".equals(op) || "NOT IN".equals(op)) {
                    String inVal = Arrays.stream(value.split(";"))
                        .map(v -> "'" + v.trim().replace("\\", "\\\\").replace("'", "\\'") + "'")
                        .collect(Collectors.joining(", "));
                    yield apiName + " " + op + " (" + inVal + ")";
                }
                // For text types in the default case below, Does Not Contain wraps the whole test:
                // Name with "x" becomes "(NOT Name LIKE '%x%')".
                yield apiName + " " + sqlOp + " '" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
            }

            // string, email, phone, url, etc. SOQL negates LIKE as NOT Field LIKE '...'.
            default -> "Does Not Contain".equals(op)
                ? "(NOT " + apiName + " LIKE '" + likeValue.replace("\\", "\\\\").replace("'", "\\'") + "')"
                : apiName + " " + sqlOp + " '" + likeValue.replace("\\", "\\\\").replace("'", "\\'") + "'";
        };
    }

    // ── Field fetching ────────────────────────────────────────────────────

    private void loadFields() {
        // STATIC_RESOURCES selects StaticResource and every other file type selects Document.
        String sobject = fileType == DownloadJob.FileType.STATIC_RESOURCES ? "StaticResource" : "Document";
        new SwingWorker<List<FieldMeta>, Void>() {
            @Override protected List<FieldMeta> doInBackground() throws Exception {
                // The describe call runs in doInBackground, off the event thread, so a slow
                // response does not freeze the tab.
                JSONObject desc = sfClient.describeSObject(sobject);
                // A describe result with no fields array yields an empty list, which leaves the
                // combo empty and lets a later showing retry.
                JSONArray  arr  = desc.optJSONArray("fields");
                List<FieldMeta> result = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject f     = arr.getJSONObject(i);
                        String label     = f.optString("label", "");
                        String apiName   = f.optString("name", "");
                        // The type is lower-cased so it matches the lower-case case labels in
                        // operatorsFor, buildCondition and the value editor switch. A missing type
                        // counts as "string".
                        String type      = f.optString("type", "string").toLowerCase();
                        List<String> pv  = new ArrayList<>();
                        JSONArray plist  = f.optJSONArray("picklistValues");
                        if (plist != null) {
                            for (int j = 0; j < plist.length(); j++) {
                                JSONObject pv2 = plist.getJSONObject(j);
                                // Inactive picklist values are left out. An entry with no active
                                // flag counts as active.
                                if (pv2.optBoolean("active", true))
                                    pv.add(pv2.optString("value", ""));
                            }
                        }
                        // Skip non-filterable field types
                        boolean skip = "textarea".equals(type) || "longtextarea".equals(type)
                            || "richtextarea".equals(type) || "base64".equals(type)
                            || "anytype".equals(type) || "complexvalue".equals(type)
                            || "encryptedstring".equals(type);
                        // Fields of the listed long-text, binary and compound types never reach
                        // the combo, so they cannot be chosen for a filter.
                        if (!skip) {
                            result.add(new FieldMeta(label, apiName, type, pv));
                        }
                    }
                    // Sorting by lower-cased label orders the combo alphabetically regardless of
                    // letter case.
                    result.sort(Comparator.comparing(f -> f.label.toLowerCase()));
                }
                return result;
            }
            @Override protected void done() {
                // done runs on the event thread, so the shared model is updated there. get()
                // rethrows any failure from the describe call.
                try {
                    List<FieldMeta> fields = get();
                    // The model is cleared first so it holds only this load's result. If an
                    // exception occurs, the catch leaves the model as it was, normally empty.
                    fieldComboModel.removeAllElements();
                    fields.forEach(fieldComboModel::addElement);
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private JPanel createSection(String title) {
        // Every section is a vertical BoxLayout panel with a titled line border and inner padding,
        // so sections can stack their rows from top to bottom.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.decode("#ffffff"));
        panel.setBorder(new CompoundBorder(
                new TitledBorder(
                        new LineBorder(Color.decode("#dee2e6")),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15),
                        Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum size lets BoxLayout stretch the section to the full column width.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return panel;
    }

    /**
     * Only the font, a 36-pixel maximum height and left alignment are set; callers may override
     * the sizes, as the frequency combo does.
     */
    private void styleCombo(JComboBox<?> cb) {
        cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cb.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    private void updateBuilderRows() {
        // The literal item strings decide which row is visible: Weekly and Bi-weekly show the days
        // row, and Monthly shows the day-of-month row. One-time, Daily and Yearly show neither.
        String freq = (String) cmbFrequency.getSelectedItem();
        boolean isWeekly  = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
        boolean isMonthly = "Monthly".equals(freq);
        pnlDaysOfWeek.setVisible(isWeekly);
        pnlDayOfMonth.setVisible(isMonthly);
    }

    private void showCronHelp() {
        // The reference is plain HTML in a JLabel, which Swing renders with its own HTML support.
        JLabel help = new JLabel(
            "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>"
            + "<h2 style='margin-bottom:4px'>Cron Expression Reference</h2>"
            + "<p>A cron expression has <b>5 fields</b> separated by spaces:</p>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th>"
            + "<th>Special characters</th></tr>"
            + "<tr><td><b>Minute</b></td><td>0 – 59</td>"
            + "<td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>"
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
        help.setBorder(new EmptyBorder(8, 8, 8, 8));

        // Wrap in a scroll pane so content never overflows on small screens
        JScrollPane scroll = new JScrollPane(help,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The preferred size is 60 percent of the screen in each direction; for example, a 1920 by
        // 1080 screen gives a 1152 by 648 view.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        scroll.setPreferredSize(new Dimension(
                (int)(screen.width  * 0.60),
                (int)(screen.height * 0.60)));
        scroll.setBorder(null);
        // Scroll back to top whenever the dialog appears
        SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));

        // The runnable queued just above runs while this modal dialog is open, because the dialog
        // keeps processing events, so the view starts at the top.
        JOptionPane.showMessageDialog(
                SwingUtilities.getWindowAncestor(this),
                scroll,
                "Cron Expression Help",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns an empty string for a valid expression and a message otherwise, unlike
     * validateFilterLogic, which returns null when valid. A blank expression is rejected before
     * splitting.
     */
    private static String validateCron(String cron) {
        if (cron == null || cron.isBlank()) return "Expression is empty.";
        // Any run of whitespace separates fields, so "0  8 * * *" with a double space still gives
        // five parts.
        String[] parts = cron.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";
        // Each index covers one field in order: minute, hour, day of month, month and weekday. The
        // weekday range 0 to 7 accepts both 0 and 7 for Sunday.
        int[][]    ranges = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[]   names  = {"minute","hour","day","month","weekday"};
        // Only month and weekday accept names; the null entries mean the other fields accept
        // numbers only.
        String[][] syms   = {
            null, null, null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}
        };
        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], ranges[i][0], ranges[i][1], syms[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    /**
     * Returns null when the field is valid. Checks run in a fixed order: step, then list, then
     * range, then name, then number, so "1-5/2" splits on the slash first and validates "1-5" as a
     * range.
     */
    private static String validateCronField(String f, int min, int max, String[] syms) {
        // A single "*" or "?" accepts any value of the field.
        if ("*".equals(f) || "?".equals(f)) return null;
        if (f.contains("/")) {
            String[] p = f.split("/", 2);
            if (!"*".equals(p[0])) { String e = validateCronField(p[0], min, max, syms); if (e != null) return e; }
            try { if (Integer.parseInt(p[1]) < 1) return "Step must be >= 1."; }
            catch (NumberFormatException e) { return "Invalid step value: " + p[1]; }
            return null;
        }
        if (f.contains(",")) {
            // Each comma-separated item is trimmed and validated alone, and the first error found
            // is returned.
            for (String p : f.split(",")) { String e = validateCronField(p.trim(), min, max, syms); if (e != null) return e; }
            return null;
        }
        if (f.contains("-")) {
            // With a limit of 2, only the first dash splits the text. Both ends are validated like
            // single values, so "MON-FRI" passes through the name check.
            String[] r = f.split("-", 2);
            String e1 = validateCronField(r[0], min, max, syms); if (e1 != null) return e1;
            String e2 = validateCronField(r[1], min, max, syms); if (e2 != null) return e2;
            return null;
        }
        // Name matching ignores letter case, so "mon" and "Jan" are accepted for the weekday and
        // month fields.
        if (syms != null) for (String s : syms) if (s.equalsIgnoreCase(f)) return null;
        try {
            int v = Integer.parseInt(f);
            // A plain number must fall within the field's range; for example, minute 60 gives
            // "Value 60 out of range [0..59]."
            if (v < min || v > max) return "Value " + v + " out of range [" + min + ".." + max + "].";
        } catch (NumberFormatException e) { return "Unrecognised value: " + f; }
        return null;
    }

    // ── UI helpers ────────────────────────────────────────────────────────

    private static void setEnabledRecursive(Component c, boolean enabled) {
        // The enabled state is applied to the component and then to every descendant, so a whole
        // section, including nested panels, turns on or off with one call.
        c.setEnabled(enabled);
        if (c instanceof Container ct)
            for (Component child : ct.getComponents())
                setEnabledRecursive(child, enabled);
    }

    private void browseOutputDir() {
        // The chooser opens at the current output folder, and only a folder choice confirmed with
        // the approve option replaces the field's text.
        JFileChooser fc = new JFileChooser(fldOutputDir.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            fldOutputDir.setText(fc.getSelectedFile().getAbsolutePath());
    }

    private void updateActionButtons() {
        // Called from both run-mode radio listeners; it keeps the visible button and the job name
        // section in step with the chosen run mode.
        boolean schedule = rbScheduled.isSelected();
        btnExport.setVisible(!schedule);
        btnSchedule.setVisible(schedule);
        setEnabledRecursive(pnlJobName, schedule);
    }

    private void startExport(boolean scheduleOnly) {
        // buildJob reports its own validation errors in a dialog, so a null result just ends the
        // call.
        DownloadJob job = buildJob();
        if (job == null) return;

        // Manual export: if not Schedule Export, just run and track it.
        // No job is saved to the scheduler.
        if (!scheduleOnly && !rbScheduled.isSelected()) {
            // Manual run – create a timestamped folder inside the selected output directory
            try {
                // Each manual run writes into a new subfolder named "Manual_Export_" followed by a
                // yyyyMMdd_HHmmss timestamp, inside the chosen output folder.
                String ts = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path exportDir = Path.of(job.getOutputDirectory())
                        .resolve("Manual_Export_" + ts);
                Files.createDirectories(exportDir);
                // The job's output folder is replaced with the new subfolder, so the progress
                // dialog and the history record both point at it.
                job.setOutputDirectory(exportDir.toString());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not create export folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Incremental mode: use last manual run time if no previous job run has occurred
            if (job.isIncrementalMode() && job.getLastRunAt() == null) {
                // For an incremental manual run with no last run time on the job, the last manual
                // run for this tab title is used. If none is recorded, the time stays null.
                Instant lastRun = jobScheduler.getLastManualRunDate(tabTitle);
                if (lastRun != null) {
                    job.setLastRunAt(lastRun);
                }
            }
            ExportProgressDialog progressDialog = new ExportProgressDialog(
                (Frame) SwingUtilities.getWindowAncestor(this),
                "Exporting " + tabTitle,
                job.getFileType());
            // Cancelling in the dialog calls downloadService.cancel.
            progressDialog.setCancelCallback(downloadService::cancel);
            progressDialog.setOutputDirectory(job.getOutputDirectory());

            SwingWorker<Void, Void> worker =
                new SwingWorker<Void, Void>() {
                    @Override protected Void doInBackground() throws Exception {
                        // A history record is started as RUNNING with source MANUAL before the
                        // download begins, and it is saved whatever the outcome.
                        JobHistory hist = new JobHistory();
                        hist.setJobName(job.getName());
                        hist.setJobTypeName(tabTitle);
                        hist.setSource("MANUAL");
                        hist.setOutputDirectory(job.getOutputDirectory() != null
                                ? job.getOutputDirectory() : "");
                        hist.setStartedAt(Instant.now());
                        hist.setStatus(JobHistory.Status.RUNNING);
                        try {
                            downloadService.executeJob(job, hist,
                                    progress -> {
                                        // The callback passes each progress update to the dialog,
                                        // using files completed as the success count and resetting
                                        // the error count to 0 each time.
                                        progressDialog.updateProgress(progress);
                                        progressDialog.setSuccessCount(progress.filesCompleted());
                                        progressDialog.setErrorCount(0);
                                    });
                            hist.setFinishedAt(Instant.now());
                            // A run that finished with some errors is marked PARTIAL; a run with
                            // none is marked SUCCESS.
                            hist.setStatus(hist.getErrorCount() > 0
                                    ? JobHistory.Status.PARTIAL
                                    : JobHistory.Status.SUCCESS);
                        } catch (Exception ex) {
                            hist.setFinishedAt(Instant.now());
                            hist.setStatus(JobHistory.Status.EXCEPTION);
                            hist.setErrorMessage(ex.getMessage());
                            // Rethrowing makes the worker end in failure, so done() reports the
                            // error, and the completion lines below are skipped.
                            throw ex;
                        } finally {
                            // If neither branch set a final status, for example because an Error
                            // was thrown, the record is not left RUNNING.
                            if (hist.getStatus() == JobHistory.Status.RUNNING) {
                                hist.setStatus(JobHistory.Status.EXCEPTION);
                                hist.setFinishedAt(Instant.now());
                            }
                            // A failure to save the history is ignored, so it cannot replace the
                            // outcome of the export itself.
                            try { jobScheduler.saveHistory(hist); } catch (Exception ignored) {}
                        }
                        if (hist.getErrorMessage() != null) progressDialog.appendLog("ERROR: " + hist.getErrorMessage());
                        // onComplete is reached only on the success path and receives the counts
                        // and byte total recorded in the history.
                        progressDialog.onComplete(hist.getSuccessCount(),
                                hist.getErrorCount(), hist.getTotalBytesDownloaded());
                        return null;
                    }
                    @Override protected void done() {
                        // get() rethrows the failure from doInBackground. The dialog then shows
                        // the root message that FileUtil.rootMessage extracts from it.
                        try { get(); } catch (Exception ex) {
                            progressDialog.onFailed(
                                FileUtil.rootMessage(ex));
                        }
                    }
                };
            progressDialog.setVisible(true);
            worker.execute();
            return;
        }

        // Schedule job: require job name, check for duplicates, then save
        String jobName = fldJobName.getText().trim();
        // Scheduled jobs need an explicit name, while manual runs fall back to the default name
        // that buildJob creates.
        if (jobName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Job Name is required before saving a job.",
                "Job Name Required", JOptionPane.WARNING_MESSAGE);
            fldJobName.requestFocusInWindow();
            return;
        }
        // Names are compared ignoring case, so "Daily" clashes with "daily". A job with the same
        // id as the new job is not counted.
        boolean duplicate = jobScheduler.getAllJobs().stream()
            .anyMatch(j -> jobName.equalsIgnoreCase(j.getName())
                        && !j.getId().equals(job.getId()));
        if (duplicate) {
            JOptionPane.showMessageDialog(this,
                "A job named \"" + jobName + "\" already exists.\nPlease choose a different name.",
                "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
            fldJobName.requestFocusInWindow();
            fldJobName.selectAll();
            return;
        }
        try {
            // The name field is cleared only after addJob succeeds; if it fails, the name stays so
            // the user can retry.
            jobScheduler.addJob(job);
            JOptionPane.showMessageDialog(this,
                "Job \"" + jobName + "\" saved successfully!",
                "Saved", JOptionPane.INFORMATION_MESSAGE);
            fldJobName.setText("");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                "Failed to save job: " + e.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private DownloadJob buildJob() {
        // Validation happens in order: output folder, then commit of any open cell edit, then
        // filter logic, then the cron expression. The first failure shows a dialog and returns
        // null.
        String outputDir = fldOutputDir.getText().trim();
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // Force-commit any active cell editor so values are never lost on click
        if (filterTable != null) {
            // Stopping the active editor writes any value still being typed into the model, so
            // buildWhereClause sees it.
            TableCellEditor activeEditor = filterTable.getCellEditor();
            if (activeEditor != null) activeEditor.stopCellEditing();
        }

        // Validate filter logic before building
        if (filterTableModel != null && filterTableModel.getRowCount() > 1
                && txtFilterLogic != null
                && !txtFilterLogic.getText().trim().isEmpty()) {
            // Filter logic is checked only with two or more rows and non-blank text, which matches
            // when buildWhereClause uses it.
            String logicError = validateFilterLogic(
                    txtFilterLogic.getText().trim(), filterTableModel.getRowCount());
            if (logicError != null) {
                JOptionPane.showMessageDialog(this,
                        "Invalid filter logic:\n\n" + logicError,
                        "Filter Logic Error", JOptionPane.ERROR_MESSAGE);
                txtFilterLogic.requestFocusInWindow();
                txtFilterLogic.selectAll();
                return null;
            }
        }

        DownloadJob job = new DownloadJob();
        // Every call creates a new random id, so each saved job and each manual run is a distinct
        // job.
        job.setId(UUID.randomUUID().toString());
        job.setConnectionId(connectionId);
        job.setJobType(DownloadJob.JobType.BULK_DOWNLOAD);
        job.setOutputDirectory(outputDir);
        job.setFileType(fileType);

        String jobName = fldJobName.getText().trim();
        // Without a name, the job is named after the tab plus the current time in yyyy-MM-dd HH:mm
        // form.
        job.setName(jobName.isEmpty()
            ? tabTitle + " Export " + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            : jobName);

        // File naming from this tab's radio buttons
        DownloadJob.NamingMode naming = rbNamingRecordId.isSelected()
                ? DownloadJob.NamingMode.RECORD_ID : DownloadJob.NamingMode.ORIGINAL;
        job.setNamingMode(naming);
        job.setGroupByRecord(false);
        job.setIncrementalMode(chkIncremental.isSelected());

        // Filter
        String where = buildWhereClause();
        // An empty WHERE clause leaves the job's filter SOQL unset, so the job has no filter.
        if (!where.isEmpty()) job.setFilterSoql(where);

        // Schedule
        if (rbScheduled.isSelected()) {
            if (rbSchedCron.isSelected()) {
                // Cron Expression schedule
                String cron = fldCronExpr.getText().trim();
                // The cron text is validated again here, because it may have changed since the
                // Validate button was last clicked.
                String cronErr = validateCron(cron);
                if (!cronErr.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                        "Invalid cron expression:\n" + cronErr,
                        "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
                job.setCronExpression(cron);
                job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);
            } else {
                // Schedule Builder
                job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);
                // An unmatched item, which in practice is One-time, falls to
                // ScheduleType.ONE_TIME.
                job.setScheduleType(switch ((String) cmbFrequency.getSelectedItem()) {
                    case "Daily"     -> DownloadJob.ScheduleType.DAILY;
                    case "Weekly"    -> DownloadJob.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> DownloadJob.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> DownloadJob.ScheduleType.MONTHLY;
                    case "Yearly"    -> DownloadJob.ScheduleType.YEARLY;
                    default          -> DownloadJob.ScheduleType.ONE_TIME;
                });
                // The spinners use integer number models, so their values unbox to int directly.
                int h = (int) spnHour.getValue(), m = (int) spnMinute.getValue();
                job.setScheduleTime(String.format("%02d:%02d", h, m));
                job.setScheduledAt(((Date) spnStartDate.getValue()).toInstant());

                var st = job.getScheduleType();
                if (st == DownloadJob.ScheduleType.WEEKLY || st == DownloadJob.ScheduleType.BIWEEKLY) {
                    // Weekdays are stored as 1 for Mon through 7 for Sun. With only Mon and Fri
                    // ticked, the list is [1, 5].
                    List<Integer> dow = new ArrayList<>();
                    for (int i = 0; i < 7; i++)
                        if (chkDow[i].isSelected()) dow.add(i + 1); // 1=Mon … 7=Sun
                    job.setScheduleDaysOfWeek(dow);
                }
                // The day of month is set only for monthly jobs; other frequencies leave it unset.
                if (st == DownloadJob.ScheduleType.MONTHLY)
                    job.setScheduleDayOfMonth((Integer) spnDayOfMonth.getValue());
            }
        } else {
            job.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
        }

        return job;
    }

    // ── Inner classes ─────────────────────────────────────────────────────

    /** Metadata for one sObject field available for filtering. */
    static final class FieldMeta {
        /**
         * The label is shown to the user; the api name is what goes into the SOQL condition and
         * what identifies the field.
         */
        final String label;
        final String apiName;
        final String type;   // "string","picklist","multipicklist","boolean","int","double","date","datetime",etc.
        final List<String> picklistValues;

        FieldMeta(String label, String apiName, String type, List<String> picklistValues) {
            this.label = label; this.apiName = apiName; this.type = type;
            this.picklistValues = picklistValues;
        }
        /**
         * Shows the label followed by the api name in parentheses; the renderers and toString both
         * use this text.
         */
        String displayName() { return label + " (" + apiName + ")"; }
        @Override public String toString() { return displayName(); }
        // Allow equality check when set as JComboBox selected item
        @Override public boolean equals(Object o)  {
            // Equality and hashCode use only the api name, so the field editor can preselect a
            // row's field by matching against new FieldMeta instances from the model.
            return o instanceof FieldMeta fm && apiName.equals(fm.apiName);
        }
        @Override public int hashCode() { return apiName.hashCode(); }

        /** Return numeric/equality/contains operators appropriate for the field type. */
        static List<String> operatorsFor(String type) {
            // The operators offered depend on the type: numbers and dates get comparisons,
            // picklists and ids add IN and NOT IN, multipicklists get INCLUDES and EXCLUDES, and
            // any other type gets the text operators.
            return switch (type) {
                case "int", "double", "currency", "percent" -> List.of(
                        "Equals","Not Equals","Greater Than","Less Than","Greater or Equal","Less or Equal");
                case "boolean" -> List.of("Equals");
                case "picklist" -> List.of("Equals","Not Equals","IN","NOT IN");
                case "multipicklist" -> List.of("INCLUDES","EXCLUDES");
                case "date", "datetime" -> List.of(
                        "Equals","Not Equals","Greater Than","Less Than","Greater or Equal","Less or Equal");
                case "id", "reference" -> List.of("Equals","Not Equals","IN","NOT IN");
                default -> List.of("Equals","Not Equals","Contains","Does Not Contain","Starts With");
            };
        }
    }

    /** One filter row in the table. */
    static final class FilterRow {
        FieldMeta field    = null;
        /**
         * A new row starts with Equals and an empty value, so a row with no field has a usable
         * operator.
         */
        String    operator = "Equals";
        String    value    = "";

        void setField(FieldMeta f) {
            this.field = f;
            // Reset operator to first valid for the new type
            List<String> ops = FieldMeta.operatorsFor(f != null ? f.type : "string");
            // Choosing a field resets the operator to the first one for that type: Equals for most
            // types and INCLUDES for multipicklist. The value is also cleared, since an old value
            // may not fit the new type.
            this.operator = ops.isEmpty() ? "Equals" : ops.get(0);
            this.value = "";
        }
    }

    /** Table model for filter rows: [#, Field, Operator, Value, ✕] */
    private final class FilterTableModel extends AbstractTableModel {
        /**
         * The column names are the headers in order. Index 4 has an empty header because that
         * column holds the delete cell.
         */
        private static final String[] COLS = {"#","Field","Operator","Value",""};
        private final List<FilterRow> rows = new ArrayList<>();

        /**
         * Adding a row fires an insert event for the new last index, which also lets the filter
         * logic listener see the new row count.
         */
        void addRow()                    { rows.add(new FilterRow()); int i = rows.size()-1; fireTableRowsInserted(i,i); }
        /**
         * Out-of-range indexes are ignored. A full data-changed event is fired because every later
         * row's number shifts down by one.
         */
        void removeRow(int idx)          { if (idx>=0&&idx<rows.size()) { rows.remove(idx); fireTableDataChanged(); } }
        FilterRow getRow(int idx)        { return rows.get(idx); }
        /**
         * The returned list is read-only; adding or removing rows goes through addRow and
         * removeRow so table events are fired.
         */
        List<FilterRow> getRows()        { return Collections.unmodifiableList(rows); }

        /** Returns apiNames already chosen by all rows except {@code exceptRow}. */
        Set<String> getUsedApiNames(int exceptRow) {
            // Collects the api names chosen in every other row, so the field editor can hide them
            // and the same field is not picked twice.
            Set<String> used = new HashSet<>();
            for (int i = 0; i < rows.size(); i++) {
                if (i != exceptRow && rows.get(i).field != null)
                    used.add(rows.get(i).field.apiName);
            }
            return used;
        }

        @Override public int    getRowCount()    { return rows.size(); }
        @Override public int    getColumnCount() { return COLS.length; }
        @Override public String getColumnName(int c) { return COLS[c]; }
        /**
         * Only the row-number column is read-only; the field, operator, value and delete columns
         * can all be edited.
         */
        @Override public boolean isCellEditable(int r, int c) { return c != 0; }

        @Override public Object getValueAt(int r, int c) {
            FilterRow fr = rows.get(r);
            return switch (c) {
                // The number column is computed from the position, so deleting a row renumbers
                // every row below it.
                case 0 -> r + 1;
                case 1 -> fr.field;
                case 2 -> fr.operator;
                case 3 -> fr.value;
                case 4 -> "×";
                default -> null;
            };
        }

        @Override public void setValueAt(Object v, int r, int c) {
            FilterRow fr = rows.get(r);
            switch (c) {
                // Setting the same field again keeps the row's operator and value. A different
                // field resets them, and the whole row is repainted because the operator and value
                // cells change too.
                case 1 -> { if (v instanceof FieldMeta fm) { if (!fm.equals(fr.field)) fr.setField(fm); fireTableRowsUpdated(r,r); return; } }
                // A null operator is stored as "=".
                case 2 -> fr.operator = v != null ? v.toString() : "=";
                // A null value is stored as an empty string, so buildWhereClause skips the row.
                case 3 -> fr.value    = v != null ? v.toString() : "";
            }
            fireTableCellUpdated(r, c);
        }
    }

    /** Custom cell editor for multi-select picklist fields — shows a dialog. */
    private static final class MultiSelectEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton btn;
        private final List<String> options;
        private final Component parent;
        /**
         * The selected values are held as one semicolon-joined string, the same form that
         * buildCondition splits for a multipicklist.
         */
        private String currentValue = "";

        MultiSelectEditor(List<String> options, Component parent) {
            this.options = options;
            this.parent  = parent;
            btn = new JButton("Select…");
            btn.setFont(new Font("Tahoma", Font.PLAIN, 15));
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(true);
            btn.setFocusPainted(false);
            // Clicking the editor's button opens the value dialog; the table cell shows only the
            // button while editing.
            btn.addActionListener(e -> showDialog());
        }

        private void showDialog() {
            Frame owner = (Frame) SwingUtilities.getWindowAncestor(parent);
            // The dialog is modal, so showDialog blocks until OK or Cancel closes it.
            JDialog dlg = new JDialog(owner, "Select Values", true);
            JList<String> list = new JList<>(options.toArray(new String[0]));
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            list.setFont(new Font("Tahoma", Font.PLAIN, 15));
            // Pre-select current value
            if (!currentValue.isBlank()) {
                // The stored string is split on semicolons, and any option that matches one of the
                // parts is preselected.
                Set<String> sel = new HashSet<>(
                    Arrays.asList(currentValue.split(";")));
                List<Integer> idx = new ArrayList<>();
                for (int i = 0; i < options.size(); i++)
                    if (sel.contains(options.get(i))) idx.add(i);
                list.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
            }
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(260, 200));
            sp.setBorder(new EmptyBorder(4, 4, 4, 4));

            JButton ok = new JButton("OK");
            JButton cancel = new JButton("Cancel");
            ok.addActionListener(ev -> {
                // OK joins the chosen values with semicolons; choosing none stores an empty
                // string, which makes buildWhereClause skip the row.
                currentValue = String.join(";", list.getSelectedValuesList());
                btn.setText(currentValue.isBlank() ? "Select…" : currentValue);
                dlg.dispose();
                // fireEditingStopped makes the table read getCellEditorValue and store it through
                // setValueAt in the Value column.
                fireEditingStopped();
            });
            // Cancel closes the dialog and ends editing without changing the cell.
            cancel.addActionListener(ev -> { dlg.dispose(); fireEditingCanceled(); });

            JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
            bp.add(cancel); bp.add(ok);
            dlg.setLayout(new BorderLayout());
            dlg.add(sp, BorderLayout.CENTER);
            dlg.add(bp, BorderLayout.SOUTH);
            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setVisible(true);
        }

        @Override public Component getTableCellEditorComponent(
                JTable t, Object v, boolean s, int r, int c) {
            // Each time editing starts, the cell's current text is loaded, so the dialog
            // preselects what is already stored.
            currentValue = v != null ? v.toString() : "";
            btn.setText(currentValue.isBlank() ? "Select…" : currentValue);
            return btn;
        }
        @Override public Object getCellEditorValue() { return currentValue; }
    }

    /** Cell editor that shows a "×" button and deletes the row on click. */
    private final class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton btn;
        /**
         * The row index is stored when editing starts because the button's listener has no other
         * way to know which row it belongs to.
         */
        private int editingRow;

        DeleteButtonEditor() {
            btn = new JButton("×");
            btn.setForeground(Color.decode("#e53935"));
            btn.setFont(new Font("Tahoma", Font.BOLD, 14));
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btn.setHorizontalAlignment(JButton.CENTER);
            btn.addActionListener(e -> {
                // The row is copied before editing is cancelled, so the removal uses the row that
                // was being edited.
                int row = editingRow;
                // Editing is cancelled before the row is removed, so the table stops editing a row
                // that is about to disappear.
                fireEditingCanceled(); // stop editing before modifying model
                filterTableModel.removeRow(row);
            });
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int row, int column) {
            editingRow = row;
            return btn;
        }

        @Override public Object getCellEditorValue() { return null; }

        /**
         * Returning false means a click on the delete cell does not select that row.
         */
        @Override public boolean shouldSelectCell(EventObject anEvent) { return false; }
    }
}
