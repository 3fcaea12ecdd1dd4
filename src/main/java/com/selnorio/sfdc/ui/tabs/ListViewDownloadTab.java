/*
 * Builds a Swing panel where the user picks a queryable Salesforce object, loads and searches its
 * list views, and sets file type, naming, output folder, grouping and timing options. From these
 * it either runs a download at once or saves it as a scheduled job. The constructor builds every
 * widget and then starts a background fetch of object names. Selecting an object starts a second
 * fetch of list views, which fills allListViews and then, through the search filter, the paired
 * listViews and listViewLabels. startExport turns the form into a DownloadJob through buildJob.
 * Immediate runs go to DownloadService on a SwingWorker with a progress dialog and a JobHistory
 * record; scheduled ones are handed to JobScheduler after a job-name check.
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
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tab for downloading files via a Salesforce List View.
 */
public class ListViewDownloadTab extends JPanel {

    /**
     * sfClient supplies object names and list views. downloadService runs immediate jobs and is
     * cancelled from the progress dialog. jobScheduler stores saved jobs and history records and
     * reports the last manual run date. connectionId is copied into every job that buildJob
     * creates.
     */
    private final SalesforceClient sfClient;
    private final DownloadService downloadService;
    private final JobScheduler jobScheduler;
    private final String connectionId;

    // General
    private JTextField fldObjectSearch;
    /**
     * Holds the subset of allObjects that matches the search text and is shown in lstObjects;
     * filterObjects rebuilds it from allObjects on each search change, so allObjects stays the
     * source.
     */
    private DefaultListModel<String> objectsModel = new DefaultListModel<>();
    private JList<String> lstObjects;
    /**
     * Replaced as a whole when the background load finishes; it stays empty until then, and for
     * good if the load fails.
     */
    private List<String> allObjects = new ArrayList<>();

    private JTextField fldListViewSearch;
    /**
     * Kept in step with listViews: the label at index i here is element 1 of the array at index i
     * of listViews. This is what lets buildJob map the selected row of lstListViews straight to a
     * list view id.
     */
    private DefaultListModel<String> listViewLabels = new DefaultListModel<>();
    private JList<String> lstListViews;
    /**
     * The filtered list-view arrays in display order; buildJob reads element 0 of the selected one
     * as the list view id, and filterListViews matches on element 1.
     */
    private List<String[]> listViews = new ArrayList<>();
    /**
     * The full, unfiltered list views of the object last loaded; filterListViews rebuilds
     * listViews and listViewLabels from it.
     */
    private List<String[]> allListViews = new ArrayList<>();
    /**
     * Shows the prompt, then "Loading…", then either an empty text, a "no list views" message or
     * the load error.
     */
    private JLabel lblListViewStatus;

    // Options
    private JRadioButton rbFtAll, rbFtFiles, rbFtAttachments;
    /**
     * Only one of each pair can be selected because each pair shares a ButtonGroup; buildJob reads
     * just rbNamingRecordId and rbFolderById, so the other button of each pair is the default
     * case.
     */
    private JRadioButton rbNamingOriginal, rbNamingRecordId;
    private JTextField fldOutputDir;
    private JCheckBox chkGroupByRecord;
    private JCheckBox chkIncremental;
    /**
     * Enabled only while chkGroupByRecord is checked; its listener keeps the two in step.
     */
    private JPanel pnlFolderOptions;
    private JRadioButton rbFolderByName, rbFolderById;

    // Timing
    private JRadioButton rbImmediate, rbScheduled;
    /**
     * Switch between the builder rows and the cron field by showing one content panel and hiding
     * the other.
     */
    private JRadioButton rbSchedBuilder, rbSchedCron;
    /**
     * Disabled with all its descendants while "Run immediately" is selected, and enabled again
     * when "Schedule Export" is chosen.
     */
    private JPanel pnlScheduleOptions;

    // Builder
    private JPanel         pnlBuilderContent;
    private JPanel         pnlCronContent;
    private JComboBox<String> cmbFrequency;
    private JSpinner       spnHour, spnMinute;
    private JSpinner       spnStartDate;
    private JPanel         pnlDaysOfWeek;
    private JPanel         pnlDayOfMonth;
    /**
     * Index 0 is Monday and index 6 is Sunday; buildJob stores index + 1, so Monday becomes 1 and
     * Sunday 7.
     */
    private JCheckBox[]    chkDow;
    /**
     * Limited to 1–31 by its model; it is read only when the frequency is Monthly.
     */
    private JSpinner       spnDayOfMonth;
    // Cron
    private JTextField     fldCronExpr;
    /**
     * Shows the outcome of the last Validate click; it is not cleared when the cron text is edited
     * afterwards.
     */
    private JLabel         lblCronStatus;
    // Sections
    private JPanel pnlFileType, pnlFileNaming, pnlJobName;
    // Job Name
    private JTextField fldJobName;

    /**
     * At most one of the two buttons is visible: updateActionButtons shows btnExport for immediate
     * runs and btnSchedule for scheduled ones.
     */
    private StyledButton btnExport;
    private StyledButton btnSchedule;

    /**
     * buildUI must run before loadObjects, because the loader's done() calls filterObjects, which
     * reads fldObjectSearch and fills objectsModel.
     */
    public ListViewDownloadTab(SalesforceClient sfClient, DownloadService downloadService,
                               JobScheduler jobScheduler, String connectionId) {
        this.sfClient        = sfClient;
        this.downloadService = downloadService;
        this.jobScheduler    = jobScheduler;
        this.connectionId    = connectionId;
        buildUI();
        loadObjects();
    }

    private void buildUI() {
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── Left column ─────────────────────────────────────────────────────
        JPanel leftCol = new JPanel() {
            // Reporting zero preferred width makes the column's width come only from its
            // GridBagLayout weightx share, not from its content, so long object names cannot widen
            // it past its share.
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            // A zero minimum lets GridBagLayout shrink the column freely when the window is narrow
            // instead of falling back to content-based minimum widths.
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        leftCol.setLayout(new BoxLayout(leftCol, BoxLayout.Y_AXIS));
        leftCol.setOpaque(false);

        JPanel scopePanel = createSection("Object Scope");
        fldObjectSearch = new JTextField() {
            // Paints placeholder text over an empty, unfocused field. It draws on a copy of the
            // Graphics so that the hints, font and colour set here do not leak into later
            // painting.
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                        RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    // The baseline (height + ascent − descent) / 2 centres the text vertically;
                    // for a field 36 px high with ascent 15 and descent 4 it is (36 + 15 − 4) / 2
                    // = 23.
                    g2.drawString("Search Object", getInsets().left + 4,
                                  (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        fldObjectSearch.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldObjectSearch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldObjectSearch.setAlignmentX(LEFT_ALIGNMENT);
        // Only inserts and removals change the text, so only they refilter; changedUpdate reports
        // attribute changes and is left empty.
        fldObjectSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { filterObjects(); }
            @Override public void removeUpdate(DocumentEvent e)  { filterObjects(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });
        lstObjects = new JList<>(objectsModel);
        lstObjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstObjects.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Adjusting events are skipped so that one final selection triggers one list-view load. A
        // null selection, which happens when filterObjects clears the model, is skipped too, so
        // the previously loaded list views stay in place.
        lstObjects.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                String sel = lstObjects.getSelectedValue();
                if (sel != null) {
                    String apiName = SalesforceClient.apiNameFromDisplay(sel);
                    // labelFromDisplay keeps the text before the last '(' and is used only to
                    // reword the grouping options.
                    String objectLabel = labelFromDisplay(sel);
                    loadListViews(apiName);
                    updateGroupLabel(objectLabel);
                }
            }
        });
        JScrollPane objScrollLV = new JScrollPane(lstObjects);
        objScrollLV.setAlignmentX(LEFT_ALIGNMENT);
        // 160 px is the starting height; the unbounded maximum lets the vertical BoxLayout stretch
        // the list into spare space.
        objScrollLV.setPreferredSize(new Dimension(0, 160));
        objScrollLV.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        scopePanel.add(fldObjectSearch);
        scopePanel.add(Box.createVerticalStrut(4));
        scopePanel.add(objScrollLV);

        // List view selector
        JPanel listViewPanel = createSection("List Views");
        lblListViewStatus = new JLabel("Select an object to load list views");
        lblListViewStatus.setFont(new Font("Tahoma", Font.ITALIC, 13));
        lblListViewStatus.setForeground(Color.decode("#6c757d"));
        lblListViewStatus.setAlignmentX(LEFT_ALIGNMENT);
        fldListViewSearch = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                        RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString("Search List Views", getInsets().left + 4,
                                  (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        fldListViewSearch.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldListViewSearch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldListViewSearch.setAlignmentX(LEFT_ALIGNMENT);
        // Refilters the loaded list views as the search text changes, the same way as the object
        // search.
        fldListViewSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { filterListViews(); }
            @Override public void removeUpdate(DocumentEvent e)  { filterListViews(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });

        // Has no selection listener; its selected index is read only when buildJob runs.
        lstListViews = new JList<>(listViewLabels);
        lstListViews.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstListViews.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JScrollPane lvScrollLV = new JScrollPane(lstListViews);
        lvScrollLV.setAlignmentX(LEFT_ALIGNMENT);
        lvScrollLV.setPreferredSize(new Dimension(0, 160));
        lvScrollLV.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        listViewPanel.add(lblListViewStatus);
        listViewPanel.add(Box.createVerticalStrut(4));
        listViewPanel.add(fldListViewSearch);
        listViewPanel.add(Box.createVerticalStrut(4));
        listViewPanel.add(lvScrollLV);

        leftCol.add(scopePanel);
        leftCol.add(Box.createVerticalStrut(6));
        leftCol.add(listViewPanel);

        // ── Right column ────────────────────────────────────────────────────
        JPanel rightCol = new JPanel() {
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));
        rightCol.setOpaque(false);
        rightCol.setAlignmentX(LEFT_ALIGNMENT);

        // File Type
        pnlFileType = createSection("File Type");
        JPanel typePanel = pnlFileType;
        // "Both" is preselected, and buildJob treats it as the default, using FILES or ATTACHMENTS
        // only when one of the other two buttons is chosen.
        rbFtAll         = new JRadioButton("Both (Files & Attachments)", true);
        rbFtFiles       = new JRadioButton("Files (ContentDocument)");
        rbFtAttachments = new JRadioButton("Attachments");
        ButtonGroup bgType = new ButtonGroup();
        JPanel rowType = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        rowType.setOpaque(false); rowType.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{rbFtAll, rbFtFiles, rbFtAttachments}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            bgType.add(rb); rowType.add(rb);
        }
        typePanel.add(rowType);
        rightCol.add(pnlFileType);
        rightCol.add(Box.createVerticalStrut(6));

        // Naming
        pnlFileNaming = createSection("File Naming");
        JPanel namePanel = pnlFileNaming;
        rbNamingOriginal = new JRadioButton("Original name", true);
        rbNamingRecordId = new JRadioButton("Record ID");
        ButtonGroup bgName = new ButtonGroup();
        JPanel rowName = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        rowName.setOpaque(false); rowName.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{rbNamingOriginal, rbNamingRecordId}) {
            rb.setOpaque(false);
            rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            bgName.add(rb); rowName.add(rb);
        }
        namePanel.add(rowName);
        rightCol.add(pnlFileNaming);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Schedule ────────────────────────────────────────────────────────
        JPanel scheduleSection = createSection("Export Schedule");
        // "Run immediately" is preselected, which is why pnlScheduleOptions and the job name start
        // disabled and btnSchedule starts hidden.
        rbImmediate = new JRadioButton("Run immediately", true);
        rbScheduled = new JRadioButton("Schedule Export");
        for (JRadioButton rb : new JRadioButton[]{rbImmediate, rbScheduled}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup bgSchedule = new ButtonGroup();
        bgSchedule.add(rbImmediate); bgSchedule.add(rbScheduled);

        JPanel scheduleMainRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        scheduleMainRow.setOpaque(false); scheduleMainRow.setAlignmentX(LEFT_ALIGNMENT);
        scheduleMainRow.add(rbImmediate); scheduleMainRow.add(rbScheduled);
        scheduleSection.add(scheduleMainRow);

        // The builder is preselected, matching the builder content starting visible and the cron
        // content starting hidden.
        rbSchedBuilder = new JRadioButton("Schedule Builder", true);
        rbSchedCron    = new JRadioButton("Cron Expression");
        for (JRadioButton rb : new JRadioButton[]{rbSchedBuilder, rbSchedCron}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup bgSchedVia = new ButtonGroup();
        bgSchedVia.add(rbSchedBuilder); bgSchedVia.add(rbSchedCron);

        pnlScheduleOptions = createSection("Schedule Via");
        JPanel schedViaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        schedViaRow.setOpaque(false); schedViaRow.setAlignmentX(LEFT_ALIGNMENT);
        schedViaRow.add(rbSchedBuilder); schedViaRow.add(rbSchedCron);
        pnlScheduleOptions.add(schedViaRow);

        // Builder content
        pnlBuilderContent = new JPanel();
        pnlBuilderContent.setLayout(new BoxLayout(pnlBuilderContent, BoxLayout.Y_AXIS));
        pnlBuilderContent.setOpaque(false);
        pnlBuilderContent.setAlignmentX(LEFT_ALIGNMENT);
        pnlBuilderContent.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Frequency + time row
        cmbFrequency = new JComboBox<>(new String[]{"One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        styleCombo(cmbFrequency); cmbFrequency.setPreferredSize(new Dimension(130, 32));
        cmbFrequency.setMaximumSize(new Dimension(130, 32));
        // Hour is limited to 0–23 and starts at 8; minute is limited to 0–59 and starts at 0.
        // buildJob formats them as HH:mm, so 8 and 5 become "08:05".
        spnHour   = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        spnMinute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner sp : new JSpinner[]{spnHour, spnMinute}) {
            sp.setFont(new Font("Tahoma", Font.PLAIN, 15));
            sp.setPreferredSize(new Dimension(52, 32)); sp.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) sp.getEditor()).getTextField().setHorizontalAlignment(JTextField.CENTER);
        }
        JLabel atLabel  = new JLabel("at");
        JLabel colonLbl = new JLabel(":");
        atLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        colonLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel freqRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        freqRow.setOpaque(false); freqRow.setAlignmentX(LEFT_ALIGNMENT);
        freqRow.add(cmbFrequency); freqRow.add(atLabel);
        freqRow.add(spnHour); freqRow.add(colonLbl); freqRow.add(spnMinute);
        pnlBuilderContent.add(freqRow);

        // Start date row
        spnStartDate = new JSpinner(new SpinnerDateModel());
        // The editor shows only the date, but the model's value is a full Date whose time part is
        // the moment the tab was built unless changed. buildJob stores that whole Instant, while
        // the hour and minute go separately into scheduleTime.
        JSpinner.DateEditor dateEditor2 = new JSpinner.DateEditor(spnStartDate, "yyyy-MM-dd");
        spnStartDate.setEditor(dateEditor2);
        spnStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnStartDate.setPreferredSize(new Dimension(150, 32));
        spnStartDate.setMaximumSize(new Dimension(150, 32));
        JLabel startLbl = new JLabel("Start:");
        startLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false); startRow.setAlignmentX(LEFT_ALIGNMENT);
        startRow.add(startLbl); startRow.add(spnStartDate);
        pnlBuilderContent.add(startRow);

        // Days of week row (visible for Weekly / Bi-weekly)
        String[] dowLabels = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        // One checkbox per weekday, indexed from Monday; buildJob collects the checked ones as day
        // numbers 1–7.
        chkDow = new JCheckBox[7];
        pnlDaysOfWeek = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDaysOfWeek.setOpaque(false); pnlDaysOfWeek.setAlignmentX(LEFT_ALIGNMENT);
        JLabel daysLbl = new JLabel("Days:");
        daysLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDaysOfWeek.add(daysLbl);
        for (int ci = 0; ci < 7; ci++) {
            chkDow[ci] = new JCheckBox(dowLabels[ci], ci < 5); // Mon–Fri default
            chkDow[ci].setOpaque(false);
            chkDow[ci].setFont(new Font("Tahoma", Font.PLAIN, 13));
            pnlDaysOfWeek.add(chkDow[ci]);
        }
        // Hidden at first because the frequency starts at One-time; updateBuilderRows shows it for
        // Weekly and Bi-weekly.
        pnlDaysOfWeek.setVisible(false);
        pnlBuilderContent.add(pnlDaysOfWeek);

        // Day-of-month row (visible for Monthly)
        spnDayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        spnDayOfMonth.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnDayOfMonth.setPreferredSize(new Dimension(60, 32));
        spnDayOfMonth.setMaximumSize(new Dimension(60, 32));
        JLabel dayOfMonthLbl = new JLabel("Day of month:");
        dayOfMonthLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDayOfMonth = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDayOfMonth.setOpaque(false); pnlDayOfMonth.setAlignmentX(LEFT_ALIGNMENT);
        pnlDayOfMonth.add(dayOfMonthLbl); pnlDayOfMonth.add(spnDayOfMonth);
        // Hidden at first for the same reason; updateBuilderRows shows it only for Monthly.
        pnlDayOfMonth.setVisible(false);
        pnlBuilderContent.add(pnlDayOfMonth);

        // Each frequency change re-evaluates which of the two optional rows are visible.
        cmbFrequency.addActionListener(e -> updateBuilderRows());

        // The builder and cron panels both live inside pnlScheduleOptions, so enabling or
        // disabling that section covers both.
        pnlScheduleOptions.add(pnlBuilderContent);

        // ── Cron content ────────────────────────────────────────────────────
        pnlCronContent = new JPanel();
        pnlCronContent.setLayout(new BoxLayout(pnlCronContent, BoxLayout.Y_AXIS));
        pnlCronContent.setOpaque(false);
        pnlCronContent.setAlignmentX(LEFT_ALIGNMENT);
        pnlCronContent.setBorder(new EmptyBorder(6, 0, 0, 0));
        // Starts hidden because the builder is the preselected way to schedule.
        pnlCronContent.setVisible(false);

        // The preset expression passes validateCron: minute 0, hour 8, "*" for day and month, and
        // the weekday range MON-FRI made of two named literals.
        fldCronExpr = new JTextField("0 8 * * MON-FRI");
        fldCronExpr.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldCronExpr.setAlignmentX(LEFT_ALIGNMENT);
        fldCronExpr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel fmtHint = new JLabel("Format:  minute  hour  day  month  weekday");
        fmtHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        fmtHint.setForeground(Color.decode("#6c757d"));
        fmtHint.setAlignmentX(LEFT_ALIGNMENT);

        // A single space rather than an empty text keeps the label's height reserved, so the row
        // does not jump when a result appears.
        lblCronStatus = new JLabel(" ");
        lblCronStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronStatus.setAlignmentX(LEFT_ALIGNMENT);

        StyledButton btnValidate = new StyledButton("Validate", StyledButton.Variant.OUTLINE_PRIMARY);
        btnValidate.setPreferredSize(new Dimension(90, 30));
        // An empty string from validateCron means valid; otherwise the first error found is shown
        // in red.
        btnValidate.addActionListener(e -> {
            String err = validateCron(fldCronExpr.getText().trim());
            if (err.isEmpty()) {
                lblCronStatus.setText("<html><font color='#28a745'>&#10003; Valid cron expression</font></html>");
            } else {
                lblCronStatus.setText("<html><font color='#d93025'>&#10007; " + err + "</font></html>");
            }
        });

        // A JLabel does not follow HTML links, so the anchor is only styling; the mouse listener
        // is what opens the help dialog.
        JLabel btnNeedHelp = new JLabel("<html><a href='#'>Need Help?</a></html>");
        btnNeedHelp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        btnNeedHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnNeedHelp.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        JPanel cronBtnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronBtnRow.setOpaque(false); cronBtnRow.setAlignmentX(LEFT_ALIGNMENT);
        cronBtnRow.add(btnNeedHelp); cronBtnRow.add(btnValidate); cronBtnRow.add(lblCronStatus);

        pnlCronContent.add(fldCronExpr);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(fmtHint);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronBtnRow);

        pnlScheduleOptions.add(pnlCronContent);

        // Schedule via radio toggle
        rbSchedBuilder.addActionListener(e -> {
            // The shared ButtonGroup guarantees that exactly one of these two handlers ran last,
            // so exactly one content panel is visible.
            pnlBuilderContent.setVisible(true);
            pnlCronContent.setVisible(false);
        });
        rbSchedCron.addActionListener(e -> {
            pnlBuilderContent.setVisible(false);
            pnlCronContent.setVisible(true);
        });

        // Enabling or disabling the whole schedule section also swaps the action buttons and
        // toggles the job name field through updateActionButtons.
        rbScheduled.addActionListener(e -> { setEnabledRecursive(pnlScheduleOptions, true);  updateActionButtons(); });
        rbImmediate.addActionListener(e -> { setEnabledRecursive(pnlScheduleOptions, false); updateActionButtons(); });
        // Sets the starting state to match "Run immediately" being preselected.
        setEnabledRecursive(pnlScheduleOptions, false);

        rightCol.add(scheduleSection);
        rightCol.add(Box.createVerticalStrut(6));
        rightCol.add(pnlScheduleOptions);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Output ────────────────────────────────────────────────────────
        JPanel outputSection = createSection("Output Directory");

        // Read-only, so the folder changes only through browseOutputDir; it starts at the
        // "exports" folder under the app home.
        fldOutputDir = StyledPanel.makeTextField("Select output folder…");
        fldOutputDir.setEditable(false);
        fldOutputDir.setText(FileUtil.getAppHome().resolve("exports").toString());
        StyledButton btnBrowse = new StyledButton("Browse…", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowse.setPreferredSize(new Dimension(90, 34));
        btnBrowse.addActionListener(e -> browseOutputDir());
        JPanel dirRow = new JPanel(new BorderLayout(6, 0));
        dirRow.setOpaque(false);
        dirRow.add(fldOutputDir, BorderLayout.CENTER);
        dirRow.add(btnBrowse, BorderLayout.EAST);
        dirRow.setAlignmentX(LEFT_ALIGNMENT);
        dirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outputSection.add(dirRow);

        // Checked by default; updateGroupLabel rewrites its text with the selected object's label.
        chkGroupByRecord = new JCheckBox("Group files by record", true);
        chkGroupByRecord.setOpaque(false); chkGroupByRecord.setFont(new Font("Tahoma", Font.PLAIN, 15));

        rbFolderByName = new JRadioButton("Place files inside record Name folder", true);
        rbFolderById   = new JRadioButton("Place files inside record ID folder");
        for (JRadioButton rb : new JRadioButton[]{rbFolderByName, rbFolderById}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup bgFolderPlacement = new ButtonGroup();
        bgFolderPlacement.add(rbFolderByName); bgFolderPlacement.add(rbFolderById);
        pnlFolderOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFolderOptions.setOpaque(false); pnlFolderOptions.setAlignmentX(LEFT_ALIGNMENT);
        pnlFolderOptions.add(rbFolderByName); pnlFolderOptions.add(rbFolderById);
        // Syncs the folder options with the checkbox's starting state; the listener on the next
        // line keeps them in step afterwards.
        setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected());
        chkGroupByRecord.addActionListener(e -> setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected()));

        // For immediate runs, startExport fills in the last manual run date when the job carries
        // no last-run time, so only newer files are taken.
        chkIncremental = new JCheckBox("Incremental (only new since last run)");
        chkIncremental.setOpaque(false); chkIncremental.setFont(new Font("Tahoma", Font.PLAIN, 15));

        outputSection.add(chkGroupByRecord);
        outputSection.add(pnlFolderOptions);
        outputSection.add(chkIncremental);
        outputSection.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        rightCol.add(outputSection);
        rightCol.add(Box.createVerticalStrut(6));

        // ── Job Name ─────────────────────────────────────────────────────
        pnlJobName = createSection("Job Name");
        // The height cap stops the vertical BoxLayout from stretching this one-field section into
        // spare space.
        pnlJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));

        fldJobName = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString("Job name (required)",
                            getInsets().left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        fldJobName.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldJobName.setAlignmentX(LEFT_ALIGNMENT);

        pnlJobName.add(fldJobName);
        // Disabled while "Run immediately" is selected; updateActionButtons enables it for
        // scheduled exports, which require a name.
        setEnabledRecursive(pnlJobName, false);
        rightCol.add(pnlJobName);
        rightCol.add(Box.createVerticalStrut(6));

        JPanel actionBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actionBar.setOpaque(false);
        actionBar.setAlignmentX(LEFT_ALIGNMENT);
        actionBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        btnExport   = new StyledButton("Start Export", StyledButton.Variant.PRIMARY);
        btnSchedule = new StyledButton("Schedule Export", StyledButton.Variant.OUTLINE_PRIMARY);
        // The same entry point serves both buttons; the flag and the rbScheduled state together
        // choose between running now and saving a job.
        btnExport.addActionListener(e -> startExport(false));
        btnSchedule.addActionListener(e -> startExport(true));
        btnExport.setPreferredSize(new Dimension(150, 40));
        btnSchedule.setPreferredSize(new Dimension(170, 40));

        // Hidden to match the immediate default; updateActionButtons swaps the visibility of the
        // two buttons.
        btnSchedule.setVisible(false);
        actionBar.add(btnSchedule);
        actionBar.add(btnExport);
        rightCol.add(actionBar);

        // ── Layout ───────────────────────────────────────────────────────────
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        // Both columns fill their cells and stretch vertically. Because their preferred widths are
        // zero, width is shared by weightx alone: a 1000 px grid gives about 400 px to the left
        // column and 600 px to the right.
        gc.fill    = GridBagConstraints.BOTH;
        gc.gridy   = 0;
        gc.weighty = 1.0;

        gc.gridx   = 0;
        gc.weightx = 0.4;
        gc.insets  = new Insets(0, 0, 0, 6);
        grid.add(leftCol, gc);

        gc.gridx   = 1;
        gc.weightx = 0.6;
        gc.insets  = new Insets(0, 6, 0, 0);
        grid.add(rightCol, gc);

        // Only vertical scrolling is allowed; with zero preferred widths the grid fills the
        // viewport width instead of overflowing sideways.
        JScrollPane mainScroll = new JScrollPane(grid,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mainScroll.setOpaque(false);
        mainScroll.getViewport().setOpaque(false);
        mainScroll.setBorder(null);
        add(mainScroll, BorderLayout.CENTER);
    }

    // ── Logic ─────────────────────────────────────────────────────────────────

    private void loadObjects() {
        // Fetches object names off the event thread; the result reaches the list only through
        // done().
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() throws Exception { return sfClient.getQueryableSObjects(); }
            @Override protected void done() {
                // done() runs on the event thread. If loading fails, allObjects stays empty, the
                // list shows nothing and the failure is shown.
                try { allObjects = get(); filterObjects(); } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ListViewDownloadTab.this, "Could not load objects: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Matches a case-insensitive substring of the trimmed query and keeps allObjects' order; an
     * empty query shows every object. Clearing the model drops the selection, which the selection
     * listener ignores.
     */
    private void filterObjects() {
        String q = fldObjectSearch.getText().trim().toLowerCase();
        objectsModel.clear();
        allObjects.stream().filter(o -> q.isEmpty() || o.toLowerCase().contains(q)).forEach(objectsModel::addElement);
    }

    /**
     * Walks every descendant, so enabling turns on every nested child too; a child meant to stay
     * disabled has to be disabled again afterwards.
     */
    private static void setEnabledRecursive(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) setEnabledRecursive(child, enabled);
        }
    }

    /**
     * Opens a dialog with a cron expression reference.
     */
    private void showCronHelp() {
        // A static HTML reference rendered by a JLabel; nothing in it is tied to validateCron's
        // actual rules.
        String html =
            "<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>" +
            "<h2 style='margin-bottom:4px'>Cron Expression Reference</h2>" +
            "<p>A cron expression has <b>5 fields</b> separated by spaces:</p>" +
            "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>" +
            "<tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th><th>Special characters</th></tr>" +
            "<tr><td><b>Minute</b></td><td>0 – 59</td><td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>" +
            "<tr><td><b>Hour</b></td><td>0 – 23</td></tr>" +
            "<tr><td><b>Day of month</b></td><td>1 – 31</td></tr>" +
            "<tr><td><b>Month</b></td><td>1 – 12 or JAN–DEC</td></tr>" +
            "<tr><td><b>Day of week</b></td><td>0 – 7 (0 &amp; 7 = Sun) or SUN–SAT</td></tr>" +
            "</table>" +
            "<h3 style='margin-top:10px;margin-bottom:4px'>Special characters</h3>" +
            "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>" +
            "<tr style='background:#f0f0f0'><th>Character</th><th>Meaning</th><th>Example</th></tr>" +
            "<tr><td><b>*</b></td><td>Every value</td><td><code>* * * * *</code> — every minute</td></tr>" +
            "<tr><td><b>/</b></td><td>Step / interval</td><td><code>*/15 * * * *</code> — every 15 min</td></tr>" +
            "<tr><td><b>-</b></td><td>Range</td><td><code>0 9-17 * * *</code> — every hour 9 am–5 pm</td></tr>" +
            "<tr><td><b>,</b></td><td>List</td><td><code>0 8 * * MON,WED,FRI</code></td></tr>" +
            "</table>" +
            "<h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>" +
            "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>" +
            "<tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>" +
            "<tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>" +
            "<tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>" +
            "<tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>" +
            "<tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>" +
            "<tr><td><code>*/30 * * * *</code></td><td>Every 30 minutes</td></tr>" +
            "<tr><td><code>0 8,12,17 * * *</code></td><td>At 8 AM, 12 PM and 5 PM daily</td></tr>" +
            "</table>" +
            "</body></html>";

        JLabel lbl = new JLabel(html);
        lbl.setBorder(new EmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(lbl,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Sizes the help view at 80% of the screen in each direction, for example 1536 × 864 on a
        // 1920 × 1080 screen.
        Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        scroll.setPreferredSize(new Dimension(
            (int)(screen.width * 0.8),
            (int)(screen.height * 0.8)));
        scroll.setBorder(null);
        // Queued on the event thread, so it runs while the modal dialog below is dispatching
        // events rather than before the scroll pane is shown, leaving the view at the top.
        SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));

        JOptionPane.showMessageDialog(
            SwingUtilities.getWindowAncestor(this),
            scroll,
            "Cron Expression Help",
            JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Weekly and Bi-weekly show the weekday row, Monthly shows the day-of-month row, and every
     * other frequency hides both.
     */
    private void updateBuilderRows() {
        String freq = (String) cmbFrequency.getSelectedItem();
        boolean isWeekly    = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
        boolean isMonthly   = "Monthly".equals(freq);
        pnlDaysOfWeek.setVisible(isWeekly);
        pnlDayOfMonth.setVisible(isMonthly);
    }

    /**
     * Validates a standard 5-field cron expression:
     * {@code minute hour day-of-month month day-of-week}
     *
     * <p>Returns an empty string when the expression is valid or a
     * human-readable error message describing the first problem found.
     */
    private static String validateCron(String expr) {
        // Null or blank input fails at once. Splitting on runs of whitespace means extra spaces
        // between fields still count as one separator; "0 8 * *" fails with "got 4".
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        String[] parts = expr.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";

        // Each field has its own numeric bounds, and only month and weekday accept names. The
        // first failing field is reported with its name, so "0 25 * * *" yields "Field 'hour':
        // Value 25 out of range [0..23]."
        int[][] minMax  = { {0,59}, {0,23}, {1,31}, {1,12}, {0,7} };
        String[] names  = { "minute", "hour", "day", "month", "weekday" };
        String[][] named = { null, null, null,
                             {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
                             {"SUN","MON","TUE","WED","THU","FRI","SAT"} };

        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], minMax[i][0], minMax[i][1], named[i]);
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    /**
     * Validates a single cron field token.
     * Supports: {@code *}, {@code ?}, literals, ranges (a-b), lists (a,b,c),
     * and step expressions (base/step).
     *
     * @return error description, or {@code null} if valid.
     */
    private static String validateCronField(String field, int min, int max, String[] names) {
        // The checks run in a fixed order: step first, then list, then range, then names, then
        // numbers. So "1-5/2" is split on '/', its base "1-5" is checked as a range, and 2 as the
        // step. "?" is accepted in every field.
        if ("*".equals(field) || "?".equals(field)) return null;

        // Step: */n or range/n or literal/n
        if (field.contains("/")) {
            String[] stepParts = field.split("/", 2);
            if (!"*".equals(stepParts[0])) {
                String base = validateCronField(stepParts[0], min, max, names);
                if (base != null) return base;
            }
            try {
                int step = Integer.parseInt(stepParts[1]);
                if (step < 1) return "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step value: " + stepParts[1];
            }
            return null;
        }

        // List: a,b,c
        if (field.contains(",")) {
            // Every item is checked on its own and the first error wins; an empty item, as in
            // "1,,2", fails as an unrecognised value.
            for (String item : field.split(",")) {
                String err = validateCronField(item.trim(), min, max, names);
                if (err != null) return err;
            }
            return null;
        }

        // Range: a-b  (a or b may themselves be literals or named day/month)
        if (field.contains("-")) {
            // Both ends are checked against the same bounds and names, so "MON-FRI" passes through
            // the named-literal check; a leading '-' leaves an empty low end, which fails.
            String[] range = field.split("-", 2);
            String lo = validateCronField(range[0], min, max, names);
            String hi = validateCronField(range[1], min, max, names);
            if (lo != null) return lo;
            if (hi != null) return hi;
            return null;
        }

        // Named literal (e.g. MON, JAN)
        if (names != null) {
            // Names match regardless of case, so "mon" and "Jan" are accepted; fields with no
            // names list skip this step.
            for (String n : names) {
                if (n.equalsIgnoreCase(field)) return null;
            }
        }

        // Numeric literal
        try {
            // Any token that is neither a name nor an integer, such as "MONDAY", ends up here as
            // unrecognised.
            int val = Integer.parseInt(field);
            if (val < min || val > max)
                return "Value " + val + " out of range [" + min + ".." + max + "].";
            return null;
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + field;
        }
    }

    private static String labelFromDisplay(String display) {
        if (display == null) return "";
        // Only a '(' after the first character splits the string, so "Foo (Bar)" gives "Foo",
        // while a string that starts with '(' or has none is returned whole, trimmed.
        int parenIdx = display.lastIndexOf('(');
        return parenIdx > 0 ? display.substring(0, parenIdx).trim() : display.trim();
    }

    private void updateGroupLabel(String objectLabel) {
        if (chkGroupByRecord == null) return;
        // A blank or null label falls back to the generic texts. A label "Case" gives "Group files
        // by Case record", "Place files inside Case Name folder" and "Place files inside Case Id
        // folder".
        String groupLabel = (objectLabel != null && !objectLabel.isBlank())
                ? "Group files by " + objectLabel + " record"
                : "Group files by record";
        chkGroupByRecord.setText(groupLabel);

        String nameLabel = (objectLabel != null && !objectLabel.isBlank())
                ? "Place files inside " + objectLabel + " Name folder"
                : "Place files inside record Name folder";
        String idInnerLabel = (objectLabel != null && !objectLabel.isBlank())
                ? "Place files inside " + objectLabel + " Id folder"
                : "Place files inside record ID folder";

        if (rbFolderByName != null) rbFolderByName.setText(nameLabel);
        if (rbFolderById   != null) rbFolderById.setText(idInnerLabel);
    }

    private void loadListViews(String objectName) {
        // All three lists and the search text are cleared before the fetch, so views from the
        // previous object cannot be selected while loading. Clearing the text fires
        // filterListViews on lists that are already empty.
        listViewLabels.clear();
        listViews.clear();
        allListViews.clear();
        if (fldListViewSearch != null) fldListViewSearch.setText("");
        lblListViewStatus.setText("Loading…");
        new SwingWorker<List<String[]>, Void>() {
            @Override protected List<String[]> doInBackground() throws Exception {
                return sfClient.getListViews(objectName);
            }
            @Override protected void done() {
                // The views of an object no longer selected are dropped.
                if (!objectName.equals(SalesforceClient.apiNameFromDisplay(lstObjects.getSelectedValue()))) return;
                try {
                    List<String[]> result = get();
                    allListViews.addAll(result);
                    filterListViews();
                    // An empty result shows a message naming the object; otherwise the status is
                    // cleared so only the list remains.
                    lblListViewStatus.setText(result.isEmpty() ? "No list views found for " + objectName : "");
                } catch (Exception e) {
                    lblListViewStatus.setText("Error loading list views: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Matches on the label (element 1) without regard to case. Rebuilding listViews and
     * listViewLabels together keeps their indexes aligned for buildJob.
     */
    private void filterListViews() {
        String q = fldListViewSearch == null ? "" : fldListViewSearch.getText().trim().toLowerCase();
        listViews.clear(); listViewLabels.clear();
        allListViews.stream()
            .filter(lv -> q.isEmpty() || lv[1].toLowerCase().contains(q))
            .forEach(lv -> { listViews.add(lv); listViewLabels.addElement(lv[1]); });
    }

    /**
     * buildJob shows its own validation message and returns null on bad input. Only when neither
     * the flag nor the "Schedule Export" radio asks for scheduling does the job run now; otherwise
     * it is saved.
     */
    private void startExport(boolean asSchedule) {
        DownloadJob job = buildJob();
        if (job == null) return;

        if (!asSchedule && !rbScheduled.isSelected()) {
            // Manual / immediate run
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            try {
                Path target = Path.of(job.getOutputDirectory())
                                                .resolve("Manual_Export_" + timestamp);
                // Creates any missing parent folders and does not fail when the folder already
                // exists; on failure the run stops before any dialog opens.
                java.nio.file.Files.createDirectories(target);
                job.setOutputDirectory(target.toString());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not create export folder:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Only fills in a start point when the job has none; if no manual run is on record,
            // lastRunAt stays null.
            if (job.isIncrementalMode() && job.getLastRunAt() == null) {
                var lastManual = jobScheduler.getLastManualRunDate("Via List Views");
                if (lastManual != null) job.setLastRunAt(lastManual);
            }
            ExportProgressDialog dlg = new ExportProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this), "Exporting Files", job.getFileType());
            // Cancelling in the dialog calls downloadService.cancel; the worker keeps its history
            // bookkeeping either way.
            dlg.setCancelCallback(downloadService::cancel);
            dlg.setOutputDirectory(job.getOutputDirectory());

            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                @Override protected Void doInBackground() throws Exception {
                    // The history record starts as RUNNING with source MANUAL and the same job
                    // type text used to look up the last manual run date.
                    JobHistory h = new JobHistory();
                    h.setJobName(job.getName());
                    h.setJobTypeName("Via List Views");
                    h.setSource("MANUAL");
                    h.setOutputDirectory(job.getOutputDirectory() != null ? job.getOutputDirectory() : "");
                    h.setStartedAt(Instant.now());
                    h.setStatus(JobHistory.Status.RUNNING);
                    try {
                        // Each progress report updates the dialog's bar and success count; the
                        // dialog's error count is reset to 0 on every report.
                        downloadService.executeJob(job, h, progress -> {
                            dlg.updateProgress(progress);
                            dlg.setSuccessCount(progress.filesCompleted());
                            dlg.setErrorCount(0);
                        });
                        h.setFinishedAt(Instant.now());
                        // The final status comes from the counts on the history record after
                        // executeJob returns: 2 errors give PARTIAL, 0 give SUCCESS.
                        h.setStatus(h.getErrorCount() > 0
                                ? JobHistory.Status.PARTIAL : JobHistory.Status.SUCCESS);
                    } catch (Exception ex) {
                        h.setFinishedAt(Instant.now());
                        // The exception is rethrown after being recorded, so done() reports it
                        // through onFailed and onComplete is skipped.
                        h.setStatus(JobHistory.Status.EXCEPTION);
                        h.setErrorMessage(ex.getMessage());
                        throw ex;
                    } finally {
                        // The status can still be RUNNING here only if something other than an
                        // Exception, such as an Error, escaped the try. A failure while saving
                        // history is swallowed so it cannot replace the job's own outcome.
                        if (h.getStatus() == JobHistory.Status.RUNNING) {
                            h.setStatus(JobHistory.Status.EXCEPTION);
                            h.setFinishedAt(Instant.now());
                        }
                        try { jobScheduler.saveHistory(h); } catch (Exception ignored) {}
                    }
                    // Reached only when executeJob returned normally; it logs any error message
                    // the run left on the history record.
                    if (h.getErrorMessage() != null) dlg.appendLog("ERROR: " + h.getErrorMessage());
                    dlg.onComplete(h.getSuccessCount(), h.getErrorCount(),
                                   h.getTotalBytesDownloaded());
                    return null;
                }
                @Override protected void done() {
                    // get() rethrows any failure from doInBackground, and FileUtil.rootMessage
                    // turns it into the text passed to onFailed.
                    try { get(); } catch (Exception ex) {
                        dlg.onFailed(FileUtil.rootMessage(ex));
                    }
                }
            };
            // The dialog is shown before the worker starts, so the first progress report has a
            // visible dialog to update.
            dlg.setVisible(true);
            worker.execute();
            return;
        }

        // Scheduled export — require a job name then save it with the scheduler
        String jobName = fldJobName.getText().trim();
        // Unlike immediate runs, which buildJob gives a timestamped default name, a saved job
        // needs an explicit name.
        if (jobName.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Job Name is required before saving a job.",
                "Job Name Required", JOptionPane.WARNING_MESSAGE);
            fldJobName.requestFocusInWindow();
            return;
        }
        // Names are compared without regard to case, so "Weekly Cases" and "weekly cases" clash.
        // Because buildJob gives every job a fresh UUID, the id test excludes no existing job; a
        // stored job with a null name never matches.
        if (jobScheduler.getAllJobs().stream()
                .anyMatch(j -> jobName.equalsIgnoreCase(j.getName()) && !j.getId().equals(job.getId()))) {
            JOptionPane.showMessageDialog(this, "A job named \"" + jobName + "\" already exists.\nPlease choose a different name.",
                "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
            fldJobName.requestFocusInWindow();
            fldJobName.selectAll();
            return;
        }
        // On success the name field is cleared so that the next save needs a new name; on failure
        // it keeps its text for another try.
        try {
            jobScheduler.addJob(job);
            JOptionPane.showMessageDialog(this, "Job \"" + jobName + "\" saved successfully!",
                "Saved", JOptionPane.INFORMATION_MESSAGE);
            fldJobName.setText("");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Failed to save job: " + e.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks the object, list view and output folder in that order, showing a warning and
     * returning null at the first that is missing. Every call creates a new job with a fresh
     * random id.
     */
    private DownloadJob buildJob() {
        String sobject = SalesforceClient.apiNameFromDisplay(lstObjects.getSelectedValue());
        if (sobject == null || sobject.isBlank()) { JOptionPane.showMessageDialog(this, "Please select an object.", "Validation", JOptionPane.WARNING_MESSAGE); return null; }
        int lvIdx = lstListViews.getSelectedIndex();
        // The selected index is checked against listViews because that list, not the JList,
        // supplies the id.
        if (lvIdx < 0 || lvIdx >= listViews.size()) { JOptionPane.showMessageDialog(this, "Please select a list view.", "Validation", JOptionPane.WARNING_MESSAGE); return null; }
        String listViewId = listViews.get(lvIdx)[0];
        String outDir = fldOutputDir.getText().trim();
        if (outDir.isEmpty()) { JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE); return null; }

        DownloadJob job = new DownloadJob();
        job.setId(UUID.randomUUID().toString());
        job.setConnectionId(connectionId);
        job.setJobType(DownloadJob.JobType.LIST_VIEW_DOWNLOAD);
        job.setOutputDirectory(outDir);
        job.setSobjectNames(List.of(sobject));
        job.setListViewId(listViewId);
        // List view jobs carry an empty SOQL filter; the records come from the list view id.
        job.setFilterSoql("");

        String jobName = fldJobName.getText().trim();
        // An empty name becomes "List View Export " plus the current time as yyyy-MM-dd HH:mm.
        job.setName(jobName.isEmpty() ? "List View Export " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) : jobName);

        DownloadJob.FileType ft = DownloadJob.FileType.FILES_AND_ATTACHMENTS;
        if (rbFtFiles.isSelected())       ft = DownloadJob.FileType.FILES;
        else if (rbFtAttachments.isSelected()) ft = DownloadJob.FileType.ATTACHMENTS;
        job.setFileType(ft);

        DownloadJob.NamingMode naming = rbNamingRecordId.isSelected()
                ? DownloadJob.NamingMode.RECORD_ID : DownloadJob.NamingMode.ORIGINAL;
        job.setNamingMode(naming);
        job.setGroupByRecord(chkGroupByRecord.isSelected());
        // The folder mode is recorded even when grouping is off.
        job.setGroupFolderMode(rbFolderById != null && rbFolderById.isSelected()
                ? DownloadJob.GroupFolderMode.BY_ID : DownloadJob.GroupFolderMode.BY_NAME);
        job.setIncrementalMode(chkIncremental.isSelected());

        // Cron text is validated again here because clicking Validate is optional; an invalid
        // expression blocks the job. In cron mode the schedule type is set to ONE_TIME.
        if (rbScheduled.isSelected()) {
            if (rbSchedCron.isSelected()) {
                String cron = fldCronExpr.getText().trim();
                String err  = validateCron(cron);
                if (!err.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                        "Invalid cron expression:\n" + err, "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
                job.setCronExpression(cron);
                job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);
            } else {
                job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);
                DownloadJob.ScheduleType st;
                // Maps the combo's label to a schedule type; "One-time" and any other unmatched
                // label fall to ONE_TIME.
                switch ((String) cmbFrequency.getSelectedItem()) {
                    case "Daily":     st = DownloadJob.ScheduleType.DAILY;     break;
                    case "Weekly":    st = DownloadJob.ScheduleType.WEEKLY;    break;
                    case "Bi-weekly": st = DownloadJob.ScheduleType.BIWEEKLY;  break;
                    case "Monthly":   st = DownloadJob.ScheduleType.MONTHLY;   break;
                    case "Yearly":    st = DownloadJob.ScheduleType.YEARLY;    break;
                    default:          st = DownloadJob.ScheduleType.ONE_TIME;  break;
                }
                job.setScheduleType(st);
                // Hours and minutes are zero-padded to two digits, so 7 and 30 become "07:30".
                int hh = (Integer) spnHour.getValue(); int mm = (Integer) spnMinute.getValue();
                job.setScheduleTime(String.format("%02d:%02d", hh, mm));
                // The spinner's Date becomes an Instant and is stored unchanged as the start
                // point.
                job.setScheduledAt(((java.util.Date) spnStartDate.getValue()).toInstant());
                // Days of week (Weekly / Bi-weekly)
                if (st == DownloadJob.ScheduleType.WEEKLY || st == DownloadJob.ScheduleType.BIWEEKLY) {
                    List<Integer> dow = new ArrayList<>();
                    // With the default Monday–Friday boxes checked this gives [1, 2, 3, 4, 5]; if
                    // none are checked, an empty list is stored.
                    for (int ci = 0; ci < 7; ci++) if (chkDow[ci].isSelected()) dow.add(ci + 1);
                    job.setScheduleDaysOfWeek(dow);
                }
                // Day of month (Monthly)
                if (st == DownloadJob.ScheduleType.MONTHLY) {
                    // Any day from 1 to 31 is stored as chosen; whether the day exists in a given
                    // month is not checked here.
                    job.setScheduleDayOfMonth((Integer) spnDayOfMonth.getValue());
                }
            }
        } else {
            // Immediate runs carry only the IMMEDIATE type; none of the builder or cron values is
            // copied.
            job.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
        }

        return job;
    }

    /**
     * Keeps the action buttons and the job name field consistent with the timing radio; it is
     * called from both timing handlers.
     */
    private void updateActionButtons() {
        boolean scheduled = rbScheduled.isSelected();
        btnExport.setVisible(!scheduled);
        btnSchedule.setVisible(scheduled);
        setEnabledRecursive(pnlJobName, scheduled);
    }

    private void browseOutputDir() {
        // The chooser opens at the current folder and only accepts directories; the field changes
        // only when the user approves, and it stores an absolute path.
        JFileChooser fc = new JFileChooser(fldOutputDir.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            fldOutputDir.setText(fc.getSelectedFile().getAbsolutePath());
    }

    /**
     * Gives each section a white background, a grey titled line border with inner padding, and a
     * vertical BoxLayout. The unbounded maximum lets sections stretch unless a caller caps it, as
     * pnlJobName does.
     */
    private JPanel createSection(String title) {
        JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(new TitledBorder(new LineBorder(Color.decode("#dee2e6")), title, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")), new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * Gives a combo the shared font, full-width growth and left alignment; callers can narrow it
     * afterwards, as cmbFrequency is capped at 130 px.
     */
    private void styleCombo(JComboBox<?> combo) {
        combo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        combo.setAlignmentX(LEFT_ALIGNMENT);
    }

}
