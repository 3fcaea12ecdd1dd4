/*
 * Builds a Swing panel that gathers bulk file-download settings and turns them into a DownloadJob.
 * The job is either saved to the JobScheduler or run at once through the DownloadService while a
 * progress dialog is shown. The constructor builds the widgets and then loads the object list in
 * the background. Picking one object starts loadFields, which refills fieldComboModel; the filter
 * table's field editor offers its choices from that model. On Export or Schedule, buildJob reads
 * every widget, checks the filter logic and the cron text, and composes a SOQL WHERE clause from
 * the filter rows via buildWhereClause and buildCondition. startExport then saves the job or runs
 * it, writing a JobHistory record for a manual run.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything runs on the Swing event thread except the two SwingWorker backgrounds (object list,
 * field describe) and the export worker. Each action on this panel makes a fresh DownloadJob; no
 * job object is kept between clicks.
 */
public class BulkDownloadTab extends JPanel {

    private final SalesforceClient     sfClient;
    private final DownloadService      downloadService;
    /**
     * Used to check job names for duplicates, to store saved jobs, to look up the last manual run
     * date for incremental exports, and to write the history record of an immediate run.
     */
    private final JobScheduler         jobScheduler;

    // ── left column ───────────────────────────────────────────────────────────
    private JRadioButton    rbAllObjects, rbSpecificObjects;
    private JTextField      fldObjectSearch;
    private JList<String>   lstObjects;
    private DefaultListModel<String> objectsModel;
    /**
     * Holds display strings as returned by the client; filterObjects copies the matching ones into
     * objectsModel. The whole list is replaced when loadObjects finishes, and the list stays empty
     * if that load fails.
     */
    private List<String>    allObjects = new ArrayList<>(); // cache for filtering
    private JRadioButton rbFtAll, rbFtFiles, rbFtAttachments;
    private JRadioButton rbNamingOriginal, rbNamingRecordId;
    /**
     * Called only from browseOutputDir after the chooser is approved, so the default exports path
     * set during buildUI is never announced to them.
     */
    private final List<java.util.function.Consumer<String>> outputDirListeners = new ArrayList<>();
    private JTextField      fldOutputDir;
    private JCheckBox       chkGroupByRecord;

    /**
     * For an immediate run whose job has no last run time, startExport takes the last manual "Bulk
     * Download" run date from the scheduler as the cut-off.
     */
    private JCheckBox       chkIncremental;      // only download files new since last run
    private JPanel          pnlFolderOptions;
    private JRadioButton    rbFolderByName, rbFolderById;

    // ── right column ─────────────────────────────────────────────────────────
    private JRadioButton    rbImmediate, rbScheduled;

    // ── schedule options ──────────────────────────────────────────────────────
    private JRadioButton    rbSchedBuilder, rbSchedCron;
    private JPanel          pnlScheduleOptions;
    private JPanel          pnlBuilderContent, pnlCronContent;

    // Builder widgets
    private JComboBox<String>              cmbFrequency;
    private JSpinner                       spnHour, spnMinute;
    private JSpinner                       spnStartDate;
    private JPanel                         pnlDaysOfWeek;
    private JPanel                         pnlDayOfMonth;
    /**
     * Index 0 is Monday and index 6 is Sunday; buildJob stores each checked index plus one, so
     * Monday becomes 1 and Sunday becomes 7.
     */
    private JCheckBox[]                    chkDow;     // Mon-Sun
    private JSpinner                       spnDayOfMonth;

    // Cron widgets
    private JTextField              fldCronExpr;
    private JLabel                  lblCronStatus;

    private JPanel pnlFileType, pnlFileNaming, pnlJobName;
    private JTextField      fldJobName;
    private StyledButton    btnExport, btnSchedule;

    // ── filter builder ────────────────────────────────────────────────────────
    private final DefaultComboBoxModel<FieldMeta> fieldComboModel = new DefaultComboBoxModel<>();
    private FilterTableModel  filterTableModel;
    private JTable            filterTable;
    private JTextField        txtFilterLogic;
    private JPanel            filterLogicPanel;
    private JPanel            filterSectionPanel;
    private SearchableFieldEditor searchableFieldEditor;

    // ── state ─────────────────────────────────────────────────────────────────
    private String connectionId;

    // -------------------------------------------------------------------------
    public BulkDownloadTab(SalesforceClient sfClient, DownloadService downloadService,
                           JobScheduler jobScheduler, String connectionId) {
        this.sfClient        = sfClient;
        this.downloadService = downloadService;
        this.jobScheduler    = jobScheduler;
        this.connectionId    = connectionId;
        // buildUI must come first: loadObjects ends in filterObjects, which fills objectsModel,
        // and that model exists only once the UI is built.
        buildUI();
        loadObjects();
    }

    // =========================================================================
    // UI
    // =========================================================================
    private void buildUI() {
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── two-column grid ───────────────────────────────────────────────────
        // Left panel: override getMinimumSize so FlowLayout children never lock its width
        JPanel left = new JPanel() {
            // A preferred width of zero for both columns leaves the whole grid width as extra
            // space, which GridBagLayout splits by weightx alone. With 1000 pixels and 12 pixels
            // of insets, the left column gets about 395 pixels and the right about 593, whatever
            // the children would like.
            @Override public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize(); return new Dimension(0, d.height);
            }
            @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }
        };
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setOpaque(false);

        // ── Objects section ───────────────────────────────────────────────────
        JPanel pnlObjs = createSection("Object Scope");
        rbAllObjects      = new JRadioButton("All Objects",      true);
        rbSpecificObjects = new JRadioButton("Specific Object");
        ButtonGroup bgObjScope = new ButtonGroup();
        bgObjScope.add(rbAllObjects); bgObjScope.add(rbSpecificObjects);
        for (JRadioButton rb : new JRadioButton[]{rbAllObjects, rbSpecificObjects}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        JPanel objScopeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        objScopeRow.setOpaque(false); objScopeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        objScopeRow.add(rbAllObjects); objScopeRow.add(rbSpecificObjects);
        pnlObjs.add(objScopeRow);

        // Search field (filters full object list) — always visible
        fldObjectSearch = new JTextField() {
            // Draws the grey hint only while the field is empty and unfocused. The baseline
            // (height + ascent − descent) / 2 centres the text vertically; with height 36, ascent
            // 15 and descent 4 the hint is drawn at y = 23.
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
                    g2.drawString("Search Object", getInsets().left + 4,
                                  (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        fldObjectSearch.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldObjectSearch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        fldObjectSearch.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts disabled to match the All Objects default; the Specific Object action enables it.
        fldObjectSearch.setEnabled(false); // disabled when All Objects selected
        // Each insert or remove re-filters the list. changedUpdate reports only attribute changes,
        // which do not alter the text, so it is left empty.
        fldObjectSearch.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { filterObjects(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { filterObjects(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });

        // Object list — always fills remaining space
        objectsModel = new DefaultListModel<>();
        lstObjects   = new JList<>(objectsModel);
        // Single selection because buildJob puts at most one object name into the job.
        lstObjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstObjects.setEnabled(false);
        lstObjects.setVisibleRowCount(8);
        lstObjects.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Adjusting events are skipped so a drag selection triggers only one field load. The
        // listener acts only in Specific Object mode. A cleared selection resets the grouping
        // labels and disables the filter section. That happens when the list model is cleared by
        // filtering, for example.
        lstObjects.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && rbSpecificObjects.isSelected()) {
                String selected = lstObjects.getSelectedValue();
                if (selected != null) {
                    String api = SalesforceClient.apiNameFromDisplay(selected);
                    String label = labelFromDisplay(selected);
                    loadFields(api);
                    updateGroupLabel(label);
                    if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, true);
                }
                else { updateGroupLabel(null); if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, false); }
            }
        });
        // Switching back to Specific Object reuses whatever entry is still selected. It reloads
        // that object's fields, which also clears any filter rows left from before.
        rbSpecificObjects.addActionListener(e -> {
            lstObjects.setEnabled(true);
            fldObjectSearch.setEnabled(true);
            String selected = lstObjects.getSelectedValue();
            if (selected != null) {
                String api = SalesforceClient.apiNameFromDisplay(selected);
                String label = labelFromDisplay(selected);
                loadFields(api);
                updateGroupLabel(label);
                if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, true);
            }
        });
        // Filter rows are not deleted here, but the filter section is disabled. buildJob only
        // builds a WHERE clause while that section is enabled, so the leftover rows are ignored.
        // Clearing the search text restores the full object list.
        rbAllObjects.addActionListener(e -> {
            lstObjects.setEnabled(false);
            lstObjects.clearSelection();
            fldObjectSearch.setEnabled(false);
            fldObjectSearch.setText("");
            filterObjects();
            fieldComboModel.removeAllElements();
            updateGroupLabel(null);
            if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, false);
        });

        pnlObjs.add(Box.createVerticalStrut(4));

        pnlObjs.add(fldObjectSearch);
        pnlObjs.add(Box.createVerticalStrut(4));
        JScrollPane listScroll = new JScrollPane(lstObjects);
        // A zero preferred width keeps the list from widening the column; the height of 160 is the
        // list's starting height, and the unlimited maximum lets BoxLayout stretch it.
        listScroll.setPreferredSize(new Dimension(0, 160));
        listScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        listScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlObjs.add(listScroll);
        left.add(pnlObjs);

        left.add(Box.createVerticalStrut(6));

        // ── File Naming ────────────────────────────────────────────────────────
        pnlFileNaming = createSection("File Naming");
        rbNamingOriginal = new JRadioButton("Original name", true);
        rbNamingRecordId = new JRadioButton("Record ID");
        ButtonGroup bgNaming = new ButtonGroup();
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false); namingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{rbNamingOriginal, rbNamingRecordId}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            bgNaming.add(rb); namingRow.add(rb);
        }
        pnlFileNaming.add(namingRow);
        left.add(pnlFileNaming);

        left.add(Box.createVerticalStrut(6));

        // ── output dir ────────────────────────────────────────────────────────
        JPanel pnlOut = createSection("Output Directory");
        // The field is read-only, so the path changes only through browseOutputDir; buildJob still
        // rejects an empty value.
        fldOutputDir = StyledPanel.makeTextField("Select output folder…");
        fldOutputDir.setEditable(false);
        // Default to AppHome/exports
        fldOutputDir.setText(FileUtil.getAppHome().resolve("exports").toString());
        StyledButton btnBrowse = new StyledButton("Browse…", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowse.setPreferredSize(new Dimension(90, 34));
        btnBrowse.addActionListener(e -> browseOutputDir());
        JPanel dirRow = new JPanel(new BorderLayout(6, 0)); dirRow.setOpaque(false);
        dirRow.add(fldOutputDir, BorderLayout.CENTER); dirRow.add(btnBrowse, BorderLayout.EAST);
        dirRow.setAlignmentX(Component.LEFT_ALIGNMENT); dirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        pnlOut.add(dirRow);
        chkGroupByRecord = new JCheckBox("Group files by record", true);
        chkGroupByRecord.setOpaque(false);
        chkGroupByRecord.setFont(new Font("Tahoma", Font.PLAIN, 15));

        // Folder mode radio buttons — placed directly under the checkbox
        rbFolderByName = new JRadioButton("Place files inside record Name folder", true);
        rbFolderById   = new JRadioButton("Place files inside record ID folder");
        for (JRadioButton rb : new JRadioButton[]{rbFolderByName, rbFolderById}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        }
        ButtonGroup bgFolderMode = new ButtonGroup();
        bgFolderMode.add(rbFolderByName); bgFolderMode.add(rbFolderById);

        // Wrap both in a panel, same level as checkbox
        pnlFolderOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFolderOptions.setOpaque(false);
        pnlFolderOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlFolderOptions.add(rbFolderByName);
        pnlFolderOptions.add(rbFolderById);
        // The folder-mode buttons follow the checkbox from the start as well as on each later
        // click.
        setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected()); // sync initial state

        // Unchecking grouping greys out both folder-mode buttons, but buildJob still copies the
        // selected folder mode into the job.
        chkGroupByRecord.addActionListener(e -> {
            setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected());
        });

        chkIncremental = new JCheckBox("Incremental (only new since last run)");
        chkIncremental.setOpaque(false);
        chkIncremental.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlOut.add(chkGroupByRecord);
        pnlOut.add(pnlFolderOptions);
        pnlOut.add(chkIncremental);
        pnlOut.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        left.add(pnlOut);

        // ── right panel ────────────────────────────────────────────────────────
        JPanel right = new JPanel() {
            // Same zero-preferred-width trick as the left column, so the 60% share comes from
            // weightx alone.
            @Override public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize(); return new Dimension(0, d.height);
            }
            @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }
        };
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);
        right.setAlignmentX(Component.LEFT_ALIGNMENT);

        // ── Filters ────────────────────────────────────────────────────────────
        filterSectionPanel = buildFiltersPanel();
        // Disabled until an object is picked. buildJob also reads this enabled flag to decide
        // whether to validate the filter logic and build a WHERE clause.
        setEnabledRecursive(filterSectionPanel, false); // disabled until an object is selected
        right.add(filterSectionPanel);

        right.add(Box.createVerticalStrut(6));

        // ── File Type ──────────────────────────────────────────────────────────
        pnlFileType = createSection("File Type");
        rbFtAll         = new JRadioButton("Both (Files & Attachments)", true);
        rbFtFiles       = new JRadioButton("Files (ContentDocument)");
        rbFtAttachments = new JRadioButton("Attachments");
        ButtonGroup bgFt = new ButtonGroup();
        JPanel ftRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        ftRow.setOpaque(false); ftRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JRadioButton rb : new JRadioButton[]{rbFtAll, rbFtFiles, rbFtAttachments}) {
            rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
            bgFt.add(rb); ftRow.add(rb);
        }
        pnlFileType.add(ftRow);
        right.add(pnlFileType);

        right.add(Box.createVerticalStrut(6));

        // ── Schedule — immediate vs scheduled ──────────────────────────────────
        JPanel pnlSchedule = createSection("Export Schedule");
        rbImmediate = new JRadioButton("Run immediately", true);
        rbScheduled = new JRadioButton("Schedule Export");
        for (JRadioButton rb : new JRadioButton[]{rbImmediate, rbScheduled})
            { rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15)); }
        ButtonGroup bgSched = new ButtonGroup();
        bgSched.add(rbImmediate); bgSched.add(rbScheduled);
        JPanel schedRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        schedRow.setOpaque(false); schedRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        schedRow.add(rbImmediate); schedRow.add(rbScheduled);
        pnlSchedule.add(schedRow);
        // ── scheduled options (disabled until rbScheduled selected) ────────────────
        rbSchedBuilder = new JRadioButton("Schedule Builder", true);
        rbSchedCron    = new JRadioButton("Cron Expression");
        for (JRadioButton rb : new JRadioButton[]{rbSchedBuilder, rbSchedCron})
            { rb.setOpaque(false); rb.setFont(new Font("Tahoma", Font.PLAIN, 15)); }
        ButtonGroup bgSms = new ButtonGroup();
        bgSms.add(rbSchedBuilder); bgSms.add(rbSchedCron);

        pnlScheduleOptions = createSection("Schedule Via");
        JPanel schedModeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        schedModeRow.setOpaque(false);
        schedModeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        schedModeRow.add(rbSchedBuilder); schedModeRow.add(rbSchedCron);
        pnlScheduleOptions.add(schedModeRow);

        // Builder content
        pnlBuilderContent = new JPanel();
        pnlBuilderContent.setLayout(new BoxLayout(pnlBuilderContent, BoxLayout.Y_AXIS));
        pnlBuilderContent.setOpaque(false);
        pnlBuilderContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlBuilderContent.setBorder(new EmptyBorder(6, 0, 0, 0));

        // Row 1: Frequency + Time
        cmbFrequency = new JComboBox<>(new String[]{
            "One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"});
        styleCombo(cmbFrequency);
        cmbFrequency.setPreferredSize(new Dimension(130, 32));
        cmbFrequency.setMaximumSize(new Dimension(130, 32));

        // Hour 0–23 defaulting to 8, minute 0–59 defaulting to 0; buildJob formats them as HH:mm,
        // so 8 and 5 become "08:05".
        spnHour   = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        spnMinute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        for (JSpinner s : new JSpinner[]{spnHour, spnMinute}) {
            s.setFont(new Font("Tahoma", Font.PLAIN, 15));
            s.setPreferredSize(new Dimension(52, 32));
            s.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) s.getEditor()).getTextField().setHorizontalAlignment(JTextField.CENTER);
        }
        JLabel atLbl = new JLabel("at"); JLabel colLbl = new JLabel(":");
        atLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        colLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row1.setOpaque(false); row1.setAlignmentX(Component.LEFT_ALIGNMENT);
        row1.add(cmbFrequency); row1.add(atLbl);
        row1.add(spnHour); row1.add(colLbl); row1.add(spnMinute);
        pnlBuilderContent.add(row1);

        // Row 2: Start Date
        spnStartDate = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(spnStartDate, "yyyy-MM-dd");
        spnStartDate.setEditor(dateEditor);
        spnStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnStartDate.setPreferredSize(new Dimension(150, 32));
        spnStartDate.setMaximumSize(new Dimension(150, 32));
        JLabel startLbl = new JLabel("Start:");
        startLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row2.setOpaque(false); row2.setAlignmentX(Component.LEFT_ALIGNMENT);
        row2.add(startLbl); row2.add(spnStartDate);
        pnlBuilderContent.add(row2);

        // Row 3: Days of Week (weekly / bi-weekly only)
        String[] dayNames = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        chkDow = new JCheckBox[7];
        pnlDaysOfWeek = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDaysOfWeek.setOpaque(false); pnlDaysOfWeek.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel daysLbl = new JLabel("Days:"); daysLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDaysOfWeek.add(daysLbl);
        for (int i = 0; i < 7; i++) {
            // The second argument pre-checks indexes 0–4, that is Monday to Friday.
            chkDow[i] = new JCheckBox(dayNames[i], i < 5); // Mon-Fri default
            chkDow[i].setOpaque(false);
            chkDow[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            pnlDaysOfWeek.add(chkDow[i]);
        }
        // Hidden until updateBuilderRows sees Weekly or Bi-weekly.
        pnlDaysOfWeek.setVisible(false);
        pnlBuilderContent.add(pnlDaysOfWeek);

        // Row 4: Day of Month (monthly only)
        spnDayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        spnDayOfMonth.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnDayOfMonth.setPreferredSize(new Dimension(60, 32));
        spnDayOfMonth.setMaximumSize(new Dimension(60, 32));
        JLabel domLbl = new JLabel("Day of month:");
        domLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDayOfMonth = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDayOfMonth.setOpaque(false); pnlDayOfMonth.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlDayOfMonth.add(domLbl); pnlDayOfMonth.add(spnDayOfMonth);
        pnlDayOfMonth.setVisible(false);
        pnlBuilderContent.add(pnlDayOfMonth);

        // Update rows visibility when frequency changes
        cmbFrequency.addActionListener(e -> updateBuilderRows());

        pnlScheduleOptions.add(pnlBuilderContent);

        // Cron content
        pnlCronContent = new JPanel();
        pnlCronContent.setLayout(new BoxLayout(pnlCronContent, BoxLayout.Y_AXIS));
        pnlCronContent.setOpaque(false);
        pnlCronContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlCronContent.setBorder(new EmptyBorder(6, 0, 0, 0));
        pnlCronContent.setVisible(false);

        // The default passes validateCron: "MON-FRI" goes through the range branch, and both ends
        // match weekday names.
        fldCronExpr = new JTextField("0 8 * * MON-FRI");
        fldCronExpr.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldCronExpr.setAlignmentX(Component.LEFT_ALIGNMENT);
        fldCronExpr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        // format hint
        JLabel cronFmt = new JLabel("Format:  minute  hour  day  month  weekday");
        cronFmt.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronFmt.setForeground(Color.decode("#6c757d"));
        cronFmt.setAlignmentX(Component.LEFT_ALIGNMENT);

        // status + help row
        lblCronStatus = new JLabel(" ");
        lblCronStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronStatus.setAlignmentX(Component.LEFT_ALIGNMENT);

        StyledButton btnValid = new StyledButton("Validate", StyledButton.Variant.OUTLINE_PRIMARY);
        btnValid.setPreferredSize(new Dimension(90, 30));
        // validateCron returns an empty string, not null, for a valid expression, so isEmpty
        // decides between the green tick and the red error text.
        btnValid.addActionListener(e -> {
            String cron = fldCronExpr.getText().trim();
            String err  = validateCron(cron);
            if (err.isEmpty()) lblCronStatus.setText("<html><font color='#28a745'>&#10003; Valid cron expression</font></html>");
            else               lblCronStatus.setText("<html><font color='#d93025'>&#10007; " + err + "</font></html>");
        });

        JLabel helpLbl = new JLabel("<html><a href='#'>Need Help?</a></html>");
        helpLbl.setFont(new Font("Tahoma", Font.PLAIN, 13));
        helpLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        helpLbl.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) { showCronHelp(); }
        });

        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        statusRow.setOpaque(false); statusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusRow.add(helpLbl); statusRow.add(btnValid); statusRow.add(lblCronStatus);

        pnlCronContent.add(fldCronExpr);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronFmt);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(statusRow);

        pnlScheduleOptions.add(pnlCronContent);

        // wire radio buttons
        rbSchedBuilder.addActionListener(e -> { pnlBuilderContent.setVisible(true);  pnlCronContent.setVisible(false); });
        rbSchedCron.addActionListener(   e -> { pnlBuilderContent.setVisible(false); pnlCronContent.setVisible(true);  });

        // ── enable/disable scheduled options + update action buttons ─────────────
        rbScheduled.addActionListener(e -> {
            setEnabledRecursive(pnlScheduleOptions, true);
            updateActionButtons();
        });
        rbImmediate.addActionListener(e -> {
            setEnabledRecursive(pnlScheduleOptions, false);
            updateActionButtons();
        });

        // scheduleOptions panels stay visible but disabled until Schedule Export is selected
        setEnabledRecursive(pnlScheduleOptions, false);


        right.add(pnlSchedule);
        right.add(Box.createVerticalStrut(6));
        right.add(pnlScheduleOptions);

        right.add(Box.createVerticalStrut(6));

        // ── Job Name ───────────────────────────────────────────────────────────
        pnlJobName = createSection("Job Name");
        // The height cap of 72 stops BoxLayout from stretching this one-line section.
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
        // updateActionButtons enables it again when Schedule Export is chosen.
        setEnabledRecursive(pnlJobName, false); // disabled until Schedule Export selected
        right.add(pnlJobName);

        right.add(Box.createVerticalStrut(6));

        // ── action buttons ─────────────────────────────────────────────────────
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        // Both buttons go to startExport. Passing true forces the save path, but startExport also
        // saves whenever the Schedule Export radio is selected.
        btnExport   = new StyledButton("Start Export",    StyledButton.Variant.PRIMARY);
        btnSchedule = new StyledButton("Schedule Export", StyledButton.Variant.OUTLINE_PRIMARY);
        btnExport.addActionListener(e   -> startExport(false));
        btnSchedule.addActionListener(e -> startExport(true));
        btnExport.setPreferredSize(new Dimension(150, 40));
        btnSchedule.setPreferredSize(new Dimension(170, 40));
        // updateActionButtons keeps exactly one of the two buttons visible, following the schedule
        // radio.
        btnSchedule.setVisible(false);  // hidden until Schedule Export radio selected

        actions.add(btnSchedule);
        actions.add(btnExport);
        right.add(actions);

        // ── 40/60 columns via GridBag ──────────────────────────────────────────
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        // Both columns fill their cell and share the one row. The 6-pixel insets on the inner
        // sides make a 12-pixel gap between them.
        gc.fill = GridBagConstraints.BOTH; gc.gridy = 0;
        gc.weighty = 1;
        gc.insets = new Insets(0, 0, 0, 6);
        gc.weightx = 0.4; gc.gridx = 0; grid.add(left, gc);
        gc.insets = new Insets(0, 6, 0, 0);
        gc.weightx = 0.6; gc.gridx = 1; grid.add(right, gc);

        // The grid scrolls as a whole, so a short window keeps every section reachable.
        JScrollPane mainScroll = new JScrollPane(grid,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mainScroll.setOpaque(false);
        mainScroll.getViewport().setOpaque(false);
        mainScroll.setBorder(null);
        mainScroll.getVerticalScrollBar().setUnitIncrement(20);
        add(mainScroll, BorderLayout.CENTER);
    }

    // Text cell editor that starts editing on a single click
    private static DefaultCellEditor makeSingleClickTextEditor(String initial) {
        JTextField tf = new JTextField(initial);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        DefaultCellEditor ed = new DefaultCellEditor(tf);
        ed.setClickCountToStart(1);
        return ed;
    }

    // =========================================================================
    // Filter builder
    // =========================================================================

    // Field metadata
    static final class FieldMeta {
        final String label, apiName, type;
        final List<String> picklistValues;
        FieldMeta(String label, String apiName, String type, List<String> pv) {
            this.label = label; this.apiName = apiName; this.type = type; this.picklistValues = pv;
        }
        String displayName() { return label + " (" + apiName + ")"; }
        @Override public String toString() { return displayName(); }
        /**
         * Two entries are equal when their API names match, whatever the labels say. setValueAt
         * uses this to spot a re-pick of the same field, and JList.setSelectedValue uses it when
         * highlighting the current field.
         */
        @Override public boolean equals(Object o) { return o instanceof FieldMeta fm && apiName.equals(fm.apiName); }
        @Override public int hashCode() { return apiName.hashCode(); }

        /**
         * The first operator in each list becomes a row's default in FilterRow.setField. Types not
         * listed here, such as "string" or "email", get the text operators. buildCondition
         * translates every name offered here.
         */
        static List<String> operatorsFor(String type) {
            return switch (type) {
                case "boolean"       -> List.of("Equals");
                case "picklist"      -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "multipicklist" -> List.of("INCLUDES", "EXCLUDES");
                case "int", "double", "currency", "percent"
                                     -> List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "date", "datetime"
                                     -> List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "id", "reference"
                                     -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                default              -> List.of("Equals", "Not Equals", "Contains", "Does Not Contain", "Starts With");
            };
        }
    }

    // One filter row
    static final class FilterRow {
        FieldMeta field = null;
        String    operator = "Equals";
        String    value = "";
        /**
         * Changing the field resets the operator to the first one valid for the new type and
         * clears the value, since a value typed for a text field may not suit a number or
         * picklist. A null field gets the text operators, so the operator becomes "Equals".
         */
        void setField(FieldMeta f) {
            field    = f;
            List<String> ops = FieldMeta.operatorsFor(f != null ? f.type : "string");
            operator = ops.isEmpty() ? "Equals" : ops.get(0);
            value    = "";
        }
    }

    // Table model for filter rows
    private final class FilterTableModel extends javax.swing.table.AbstractTableModel {
        private static final String[] COLS = {"#", "Field", "Operator", "Value", ""};
        private final List<FilterRow> rows = new ArrayList<>();

        /**
         * The insert event also reaches the listener in buildFiltersPanel, which shows the logic
         * field once there are two rows.
         */
        void addRow() {
            rows.add(new FilterRow());
            int i = rows.size() - 1;
            fireTableRowsInserted(i, i);
        }
        void removeRow(int row) {
            // Out-of-range indexes are ignored. A full data change is fired because every later
            // row number in column 0 shifts down by one.
            if (row >= 0 && row < rows.size()) { rows.remove(row); fireTableDataChanged(); }
        }
        FilterRow getRow(int i) { return rows.get(i); }
        /**
         * A read-only live view; later row changes show through it, and callers cannot add or
         * remove rows.
         */
        List<FilterRow> getRows() { return java.util.Collections.unmodifiableList(rows); }

        /** Returns a set of API names already selected in rows, excluding the given row index. */
        Set<String> getUsedApiNames(int excludeRow) {
            Set<String> used = new HashSet<>();
            for (int i = 0; i < rows.size(); i++) {
                if (i != excludeRow && rows.get(i).field != null)
                    used.add(rows.get(i).field.apiName);
            }
            return used;
        }

        @Override public int getRowCount()    { return rows.size(); }
        @Override public int getColumnCount() { return COLS.length; }
        @Override public String getColumnName(int c) { return COLS[c]; }
        /**
         * Only the number column is read-only; the delete column counts as editable so its button
         * editor can receive the click.
         */
        @Override public boolean isCellEditable(int r, int c) { return c != 0; }

        @Override public Object getValueAt(int r, int c) {
            FilterRow row = rows.get(r);
            return switch (c) {
                case 0 -> r + 1;
                case 1 -> row.field;
                case 2 -> row.operator;
                case 3 -> row.value;
                // Placeholder text; the delete renderer draws its own red ×.
                case 4 -> "×";
                default -> null;
            };
        }
        /**
         * Column 1 accepts only a FieldMeta. Re-picking the same field keeps the operator and
         * value; a new field resets both through setField, so the whole row is repainted. Any
         * other column 4 value is ignored.
         */
        @Override public void setValueAt(Object v, int r, int c) {
            FilterRow row = rows.get(r);
            switch (c) {
                case 1 -> { if (v instanceof FieldMeta fm) { if (!fm.equals(row.field)) row.setField(fm); fireTableRowsUpdated(r, r); return; } }
                case 2 -> row.operator = v != null ? v.toString() : "=";
                case 3 -> row.value    = v != null ? v.toString() : "";
                default -> {}
            }
            fireTableCellUpdated(r, c);
        }
    }

    // Popup list editor for the Field column
    private final class SearchableFieldEditor extends javax.swing.AbstractCellEditor
            implements TableCellEditor {
        private final JTextField       searchField = new JTextField();
        private final DefaultListModel<FieldMeta> listModel = new DefaultListModel<>();
        private final JList<FieldMeta> resultList  = new JList<>(listModel);
        private final JPopupMenu       popup        = new JPopupMenu();
        private List<FieldMeta> allItems  = new ArrayList<>();
        private FieldMeta              selectedVal  = null;

        SearchableFieldEditor() {
            searchField.setFont(new Font("Tahoma", Font.PLAIN, 15));
            searchField.setBorder(new EmptyBorder(2, 4, 2, 4));
            resultList.setFont(new Font("Tahoma", Font.PLAIN, 15));
            resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            resultList.setCellRenderer(new DefaultListCellRenderer() {
                @Override public Component getListCellRendererComponent(JList<?> list, Object v,
                        int idx, boolean sel, boolean hf) {
                    super.getListCellRendererComponent(list, v, idx, sel, hf);
                    setText(v instanceof FieldMeta fm ? fm.displayName() : "");
                    setFont(new Font("Tahoma", Font.PLAIN, 15));
                    return this;
                }
            });
            JScrollPane sp = new JScrollPane(resultList);
            sp.setPreferredSize(new Dimension(320, 200));
            sp.setBorder(null);
            sp.getVerticalScrollBar().setUnitIncrement(20);
            popup.setBorder(new LineBorder(Color.decode("#dee2e6")));
            popup.add(sp);

            // live search
            searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                // Filtering runs after the document event has finished rather than inside it, and
                // it may open the popup.
                public void insertUpdate(javax.swing.event.DocumentEvent e)  { SwingUtilities.invokeLater(SearchableFieldEditor.this::filterAndShow); }
                public void removeUpdate(javax.swing.event.DocumentEvent e)  { SwingUtilities.invokeLater(SearchableFieldEditor.this::filterAndShow); }
                public void changedUpdate(javax.swing.event.DocumentEvent e) {}
            });

            // keyboard: Down moves into the list, Enter selects, Escape cancels
            searchField.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override public void keyPressed(java.awt.event.KeyEvent e) {
                    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) { popup.setVisible(false); fireEditingCanceled(); }
                    else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN) {
                        resultList.requestFocusInWindow();
                        if (resultList.getSelectedIndex() < 0 && !listModel.isEmpty())
                            resultList.setSelectedIndex(0);
                    }
                    else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
                        FieldMeta val = resultList.getSelectedIndex() >= 0
                            ? resultList.getSelectedValue()
                            : (listModel.isEmpty() ? null : listModel.getElementAt(0));
                        commitSelection(val);
                    }
                }
            });
            resultList.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override public void keyPressed(java.awt.event.KeyEvent e) {
                    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
                        commitSelection(resultList.getSelectedValue());
                    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) { popup.setVisible(false); fireEditingCanceled(); }
                }
            });
            // Any click in the list commits the entry under the current selection.
            resultList.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    commitSelection(resultList.getSelectedValue());
                }
            });
        }

        /**
         * Matches are case-insensitive substrings of "Label (ApiName)", so "acc" finds both
         * "Account Name (Name)" and "Parent Account (ParentId)". An empty query shows every
         * prepared field. The popup is reopened here if it was hidden and the box is on screen.
         */
        private void filterAndShow() {
            String q = searchField.getText().trim().toLowerCase();
            listModel.clear();
            allItems.stream()
                .filter(f -> q.isEmpty() || f.displayName().toLowerCase().contains(q))
                .forEach(listModel::addElement);
            if (!popup.isVisible() && searchField.isShowing())
                popup.show(searchField, 0, searchField.getHeight());
        }

        /**
         * A null pick is ignored so editing continues. Otherwise the value is stored, and
         * fireEditingStopped makes the table call getCellEditorValue and then setValueAt for
         * column 1.
         */
        private void commitSelection(FieldMeta val) {
            if (val == null) return;
            selectedVal = val;
            searchField.setText(val.displayName());
            popup.setVisible(false);
            fireEditingStopped();
        }

        /**
         * The options are copied, so later model changes do not affect an edit in progress.
         * Setting the text fires the document listener, which schedules filterAndShow with the
         * current field's display name; the list then shows only matching entries until the user
         * types. selectAll makes the first keystroke replace that text.
         */
        void prepare(List<FieldMeta> options, FieldMeta current) {
            allItems = new ArrayList<>(options);
            selectedVal = current;
            listModel.clear();
            options.forEach(listModel::addElement);
            searchField.setText(current != null ? current.displayName() : "");
            resultList.clearSelection();
            if (current != null) resultList.setSelectedValue(current, true);
        }

        /**
         * Popup and focus are deferred because the editor component is only placed in the table
         * after this method returns. They are skipped if it never becomes visible.
         */
        @Override public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c) {
            SwingUtilities.invokeLater(() -> {
                if (searchField.isShowing()) {
                    popup.show(searchField, 0, searchField.getHeight());
                    searchField.selectAll();
                    searchField.requestFocusInWindow();
                }
            });
            return searchField;
        }
        /**
         * Returns the previously selected field when the user leaves without picking, so
         * setValueAt sees no change.
         */
        @Override public Object getCellEditorValue() { return selectedVal; }
        @Override public boolean stopCellEditing() {
            popup.setVisible(false);
            return super.stopCellEditing();
        }
        @Override public void cancelCellEditing() {
            popup.setVisible(false);
            super.cancelCellEditing();
        }
    }

    // Editor for the delete (×) column — removes the row when the button is clicked
    private final class DeleteButtonEditor extends javax.swing.AbstractCellEditor
            implements TableCellEditor {
        private final JButton btn = new JButton("×");
        private int editingRow = 0;

        DeleteButtonEditor() {
            btn.setForeground(Color.decode("#e53935"));
            btn.setFont(new Font("Tahoma", Font.BOLD, 14));
            btn.setContentAreaFilled(false); btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btn.setHorizontalAlignment(SwingConstants.CENTER);
            btn.addActionListener(e -> {
                // Editing is cancelled before the removal so the table drops this editor while
                // editingRow still names the clicked row, and no value is written back.
                int row = editingRow; fireEditingCanceled(); filterTableModel.removeRow(row);
            });
        }
        @Override public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            editingRow = r; return btn;
        }
        @Override public Object getCellEditorValue()    { return null; }
        /**
         * Returning false keeps a click on × from changing the table's row selection.
         */
        @Override public boolean shouldSelectCell(java.util.EventObject e) { return false; }
    }

    // ── Multi-select editor (MULTIPICKLIST / list fields) ────────────────────
    private static final class MultiSelectEditor extends javax.swing.AbstractCellEditor
            implements TableCellEditor {
        private final JButton btn;
        private final List<String> options;
        private final Component parent;
        private String current = "";

        MultiSelectEditor(List<String> options, Component parent) {
            this.options = options;
            this.parent  = parent;
            btn = new JButton("Select…");
            btn.setFont(new Font("Tahoma", Font.PLAIN, 15));
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(true);
            btn.setFocusPainted(false);
            btn.addActionListener(e -> showDialog());
        }

        /**
         * Opens a modal list dialog. Pre-selection splits the current value on ';' and matches
         * option strings exactly, so a stored "A;B" highlights A and B. Stored entries that are
         * not among the options are not selected and are lost on OK.
         */
        private void showDialog() {
            Frame owner = (Frame) SwingUtilities.getWindowAncestor(parent);
            JDialog dlg = new JDialog(owner, "Select Values", true);
            JList<String> list = new JList<>(options.toArray(new String[0]));
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            list.setFont(new Font("Tahoma", Font.PLAIN, 15));
            // Pre-select existing values
            if (!current.isBlank()) {
                Set<String> sel = new HashSet<>(Arrays.asList(current.split(";")));
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) if (sel.contains(options.get(i))) indices.add(i);
                list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            }
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(260, 200));
            sp.setBorder(new EmptyBorder(4, 4, 4, 4));
            JButton ok     = new JButton("OK");
            JButton cancel = new JButton("Cancel");
            // An empty selection joins to "", which resets the button to "Select…" and commits a
            // blank value; buildWhereClause then skips the row.
            ok.addActionListener(e -> {
                List<String> chosen = list.getSelectedValuesList();
                current = String.join(";", chosen);
                btn.setText(current.isBlank() ? "Select…" : current);
                dlg.dispose();
                fireEditingStopped();
            });
            cancel.addActionListener(e -> { dlg.dispose(); fireEditingCanceled(); });
            JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
            btnRow.add(cancel); btnRow.add(ok);
            dlg.setLayout(new BorderLayout());
            dlg.add(sp, BorderLayout.CENTER);
            dlg.add(btnRow, BorderLayout.SOUTH);
            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setVisible(true);
        }

        /**
         * Called when editing starts; it loads the cell's current string so the dialog can
         * pre-select it.
         */
        @Override public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
            current = v != null ? v.toString() : "";
            btn.setText(current.isBlank() ? "Select…" : current);
            return btn;
        }
        @Override public Object getCellEditorValue() { return current; }
    }

    // ── build filters panel ───────────────────────────────────────────────────
    private JPanel buildFiltersPanel() {
        filterTableModel = new FilterTableModel();

        // ── renderers ─────────────────────────────────────────────────────────
        TableCellRenderer fieldRenderer = (tbl, val, sel, focus, r, c) -> {
            String txt = val instanceof FieldMeta fm ? fm.displayName() : "";
            JLabel lbl = new JLabel(txt.isEmpty() ? "— click to select field —" : txt);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(txt.isEmpty() ? Color.decode("#6c757d") : Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? tbl.getSelectionBackground() : tbl.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };
        TableCellRenderer deleteRenderer = (tbl, val, sel, focus, r, c) -> {
            JLabel lbl = new JLabel("×", SwingConstants.CENTER);
            lbl.setForeground(Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(sel ? tbl.getSelectionBackground() : tbl.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };

        // ── delete editor ─────────────────────────────────────────────────────
        DeleteButtonEditor delEd = new DeleteButtonEditor();

        // ── field list renderer (not attached to any component) ───────────────
        DefaultListCellRenderer fieldRend = new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v,
                    int i, boolean s, boolean f) {
                super.getListCellRendererComponent(l, v, i, s, f);
                setText(v instanceof FieldMeta fm ? fm.displayName() : "— select field —");
                return this;
            }
        };

        // getCellEditor is overridden so each edit gets an editor that fits the row's current
        // field. New operator and value editors are made on every call, so a type change always
        // shows matching choices.
        filterTable = new JTable(filterTableModel) {
            @Override public TableCellEditor getCellEditor(int r, int c) {
                // The field list is rebuilt on each edit from fieldComboModel, minus fields used
                // in other rows, so a field can appear in only one row.
                if (c == 1) {
                    // Build available list excluding fields used in other rows
                    Set<String> used = filterTableModel.getUsedApiNames(r);
                    List<FieldMeta> available = new ArrayList<>();
                    for (int i = 0; i < fieldComboModel.getSize(); i++) {
                        FieldMeta fm = fieldComboModel.getElementAt(i);
                        if (!used.contains(fm.apiName)) available.add(fm);
                    }
                    FieldMeta cur = filterTableModel.getRow(r).field;
                    searchableFieldEditor.prepare(available, cur);
                    return searchableFieldEditor;
                }
                // Operators come from the row's field type, or the text operators when no field is
                // set.
                if (c == 2) {
                    // Operator list depends on selected field type
                    FilterRow row = filterTableModel.getRow(r);
                    List<String> ops = FieldMeta.operatorsFor(
                        row.field != null ? row.field.type : "string");
                    JComboBox<String> opCmb = new JComboBox<>(ops.toArray(new String[0]));
                    opCmb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    DefaultCellEditor opEd = new DefaultCellEditor(opCmb);
                    // Move to value column as soon as dropdown closes
                    boolean[] cancelled = {false};
                    opCmb.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) { cancelled[0] = false; }
                        public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e)            { cancelled[0] = true; }
                        // When the list closes with a choice rather than Escape, the operator is
                        // committed after the popup has finished closing. Editing then moves to
                        // the value cell and focuses its editor, so the user can type at once.
                        public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
                            if (!cancelled[0]) {
                                SwingUtilities.invokeLater(() -> {
                                    opEd.stopCellEditing();
                                    if (filterTable.editCellAt(r, 3)) {
                                        Component ed = filterTable.getEditorComponent();
                                        if (ed != null) ed.requestFocusInWindow();
                                    }
                                });
                            }
                        }
                    });
                    return opEd;
                }
                // The value editor depends on the field type. A row without a field gets an empty
                // text editor; other text-like types start from the row's current value.
                if (c == 3) {
                    // Value editor — depends on field type
                    FilterRow row = filterTableModel.getRow(r);
                    FieldMeta fm  = row.field;
                    if (fm == null) return makeSingleClickTextEditor("");
                    TableCellEditor ed;
                    switch (fm.type) {
                        case "boolean" -> {
                            JComboBox<String> bc = new JComboBox<>(new String[]{"true","false"});
                            bc.setFont(new Font("Tahoma", Font.PLAIN, 15));
                            ed = new DefaultCellEditor(bc);
                        }
                        // Offers the active picklist values from loadFields, one value per pick.
                        case "picklist" -> {
                            JComboBox<String> pc = new JComboBox<>(fm.picklistValues.toArray(new String[0]));
                            pc.setFont(new Font("Tahoma", Font.PLAIN, 15));
                            ed = new DefaultCellEditor(pc);
                        }
                        case "multipicklist" -> {
                            // Button cell editor — single click opens multi-select dialog
                            ed = new MultiSelectEditor(fm.picklistValues, BulkDownloadTab.this);
                        }
                        default -> ed = makeSingleClickTextEditor(row.value);
                    }
                    return ed;
                }
                // Column 4 returns the shared delete editor; column 0 never reaches here because
                // it is not editable.
                if (c == 4) return delEd;
                return super.getCellEditor(r, c);
            }
            @Override public TableCellRenderer getCellRenderer(int r, int c) {
                if (c == 1) return fieldRenderer;
                if (c == 4) return deleteRenderer;
                return super.getCellRenderer(r, c);
            }
        };
        // Created after the table, but the table only uses it when editing starts, by which time
        // it exists.
        searchableFieldEditor = new SearchableFieldEditor();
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
        // Typing on a selected cell moves focus into its editor so the keystrokes land in the text
        // box.
        filterTable.setSurrendersFocusOnKeystroke(true);
        // ── hand cursor over the delete (×) column ────────────────────────────
        filterTable.addMouseMotionListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseMoved(java.awt.event.MouseEvent e) {
                int col = filterTable.columnAtPoint(e.getPoint());
                filterTable.setCursor(col == 4
                    ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    : Cursor.getDefaultCursor());
            }
        });
        filterTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseExited(java.awt.event.MouseEvent e) {
                filterTable.setCursor(Cursor.getDefaultCursor());
            }
        });

        javax.swing.table.TableColumnModel cm = filterTable.getColumnModel();
        // The number and delete columns get tight minimum and maximum widths; the three middle
        // columns share the rest in proportion to their preferred widths.
        cm.getColumn(0).setPreferredWidth(32); cm.getColumn(0).setMaxWidth(40); cm.getColumn(0).setMinWidth(30);
        cm.getColumn(1).setPreferredWidth(190);
        cm.getColumn(2).setPreferredWidth(110);
        cm.getColumn(3).setPreferredWidth(140);
        cm.getColumn(4).setPreferredWidth(38); cm.getColumn(4).setMaxWidth(50); cm.getColumn(4).setMinWidth(30);

        JScrollPane tableScroll = new JScrollPane(filterTable);
        tableScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The table area keeps a fixed height of 130, about four rows of 28 pixels plus the
        // header, and scrolls beyond that.
        tableScroll.setPreferredSize(new Dimension(0, 130));
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        tableScroll.getVerticalScrollBar().setUnitIncrement(20);

        // ── filter logic ───────────────────────────────────────────────────────
        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false);
        filterLogicPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Hidden until a second row exists; buildWhereClause also ignores its text with fewer than
        // two rows.
        filterLogicPanel.setVisible(false);
        JLabel logicLbl = new JLabel("Filter Logic:");
        logicLbl.setFont(new Font("Tahoma", Font.BOLD, 15));
        logicLbl.setForeground(Color.decode("#212529"));
        logicLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtFilterLogic = new JTextField();
        txtFilterLogic.setFont(new Font("Monospaced", Font.PLAIN, 15));
        txtFilterLogic.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtFilterLogic.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        JLabel logicEx = new JLabel("Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        logicEx.setFont(new Font("Tahoma", Font.PLAIN, 13));
        logicEx.setForeground(Color.decode("#6c757d"));
        logicEx.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(logicLbl);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(txtFilterLogic);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(logicEx);

        // Any model change re-checks the row count. Adding a second row shows the logic field, and
        // deleting back to one hides it. Layout is redone only when visibility actually changes.
        filterTableModel.addTableModelListener(e -> {
            boolean show = filterTableModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != show) {
                filterLogicPanel.setVisible(show);
                filterLogicPanel.revalidate();
                filterLogicPanel.repaint();
            }
        });

        // ── Add Filter button + filter panel ───────────────────────────────────
        JPanel filterWrapper = createSection("Add Filters");
        StyledButton btnAdd =
            new StyledButton("+ Add Filter",
                StyledButton.Variant.OUTLINE_PRIMARY);
        btnAdd.setPreferredSize(new Dimension(110, 28));
        btnAdd.setMaximumSize(new Dimension(110, 28));
        btnAdd.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The new row may be below the fixed-height view, so the table scrolls to its first cell.
        btnAdd.addActionListener(e -> {
            filterTableModel.addRow();
            // Scroll to newly added row
            int newRow = filterTableModel.getRowCount() - 1;
            filterTable.scrollRectToVisible(filterTable.getCellRect(newRow, 0, true));
        });
        filterWrapper.add(btnAdd);
        filterWrapper.add(Box.createVerticalStrut(6));
        filterWrapper.add(tableScroll);
        filterWrapper.add(filterLogicPanel);

        return filterWrapper;
    }

    /** Validates a composed filter logic string (numbers + AND/OR/()). Returns error or null. */
    private String validateFilterLogic(String raw, int rowCount) {
        // Parentheses get spaces around them and runs of whitespace collapse, so "(1 AND2)" still
        // splits into separate tokens. Here "AND2" is one token and is reported as unknown.
        String spaced = raw.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ").trim().replaceAll("\\s+", " ");
        String[] tokens = spaced.split(" ");
        int depth = 0; boolean expectTerm = true;
        for (String tok : tokens) {
            switch (tok.toUpperCase()) {
                case "(" -> { if (!expectTerm) return "Unexpected '(' — expected AND or OR before it."; depth++; }
                case ")" -> { if (expectTerm) return "Unexpected ')' — a filter number is missing before it."; depth--; if (depth < 0) return "Unmatched closing parenthesis ')'."; }
                case "AND", "OR" -> { if (expectTerm) return "'" + tok.toUpperCase() + "' cannot appear here — a filter number is expected first."; expectTerm = true; }
                default -> {
                    if (!expectTerm) return "Unexpected '" + tok + "' — expected AND or OR before it.";
                    try { int n = Integer.parseInt(tok); if (n < 1 || n > rowCount) return "Filter number " + n + " is out of range (valid: 1–" + rowCount + ")."; }
                    catch (NumberFormatException e) { return "Unknown token '" + tok + "'. Use filter numbers, AND, OR, and parentheses."; }
                    expectTerm = false;
                }
            }
        }
        // A trailing AND or OR, or an empty expression, leaves expectTerm true. An open
        // parenthesis left unclosed leaves depth above zero.
        if (expectTerm) return "Filter logic ends unexpectedly.";
        if (depth > 0)  return "Unmatched opening parenthesis '('.";
        return null;
    }

    /** Builds the WHERE clause from the visual filter builder, using the logic string. */
    private String buildWhereClause() {
        if (filterTableModel == null || filterTableModel.getRowCount() == 0) return "";
        // Keyed by the row number in the # column, which the filter logic refers to.
        java.util.Map<Integer, String> conditions = new java.util.LinkedHashMap<>();
        List<FilterRow> rows = filterTableModel.getRows();
        for (int r = 0; r < rows.size(); r++) {
            FilterRow row = rows.get(r);
            if (row.field == null || row.value == null || row.value.isBlank()) continue;
            conditions.put(r + 1, buildCondition(row));
        }
        if (conditions.isEmpty()) return "";
        // The logic field shows only for two or more rows; hidden, its old text no longer applies.
        String logic = rows.size() > 1 ? txtFilterLogic.getText().trim() : "";
        // Without logic the conditions are ANDed in row order, for example "Name LIKE '%acme%' AND
        // Amount > 100".
        if (logic.isEmpty()) return String.join(" AND ", conditions.values());
        // The numbers are replaced in one pass, so digits inside a condition already put in are
        // never replaced again. Numbers of rows without a condition stay as they are.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b\\d+\\b").matcher(logic);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            // Up to nine digits always fits in an int, since 999,999,999 is below
            // Integer.MAX_VALUE. Longer numbers map to 0, which is never a key because rows start
            // at 1, so they are left as typed.
            int i = m.group().length() <= 9 ? Integer.parseInt(m.group()) : 0;
            // Conditions can contain backslashes from escaped quotes; quoteReplacement stops
            // appendReplacement from reading them, or a '$', as group references.
            m.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(
                    conditions.containsKey(i) ? "(" + conditions.get(i) + ")" : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    /** Builds a single SOQL condition string for a filter row. */
    private String buildCondition(FilterRow row) {
        String field = row.field.apiName;
        String op    = row.operator != null ? row.operator : "Equals";
        String val   = row.value;
        String type  = row.field.type;

        // Map friendly labels to SOQL operators
        String soqlOp = switch (op) {
            case "Equals"           -> "=";
            case "Not Equals"       -> "!=";
            case "Greater Than"     -> ">";
            case "Less Than"        -> "<";
            case "Greater or Equal" -> ">=";
            case "Less or Equal"    -> "<=";
            case "Contains"         -> "LIKE";
            case "Does Not Contain" -> "NOT LIKE";
            case "Starts With"      -> "LIKE";
            default                 -> op; // IN, NOT IN, INCLUDES, EXCLUDES kept as-is
        };

        // Escape quotes and add LIKE wildcards where needed
        String q = val.replace("'", "\\'");
        String quotedVal = switch (op) {
            case "Contains"         -> "%" + q + "%";
            case "Does Not Contain" -> "%" + q + "%";
            case "Starts With"      -> q + "%";
            default                 -> q;
        };

        // Number and date values go in unquoted, so Amount "Greater or Equal" 100 gives Amount >=
        // 100. Boolean rows always use "=", the only operator offered for them.
        return switch (type) {
            case "boolean"          -> field + " = " + val; // boolean: unquoted literal
            case "int", "double", "currency", "percent"
                                    -> field + " " + soqlOp + " " + val;
            case "date", "datetime" -> field + " " + soqlOp + " " + val;
            case "picklist"         -> {
                if ("IN".equals(op) || "NOT IN".equals(op)) {
                    String vals = Arrays.stream(val.split(";"))
                        .map(v -> "'" + v.trim().replace("'", "\\'") + "'")
                        .collect(java.util.stream.Collectors.joining(", "));
                    yield field + " " + op + " (" + vals + ")";
                }
                // Single-value picklist comparisons quote and escape the value, for example Stage
                // != 'Closed Won'.
                yield field + " " + soqlOp + " '" + val.replace("'", "\\'") + "'";
            }
            case "multipicklist"    -> {
                // val stored as "A;B;C"
                String[] vals = val.split(";");
                String quoted = Arrays.stream(vals)
                    .map(v -> "'" + v.trim().replace("'", "\\'") + "'")
                    .collect(java.util.stream.Collectors.joining(", "));
                // INCLUDES and EXCLUDES keep their names, so "A;B" on a multi-select field gives
                // Field INCLUDES ('A', 'B').
                yield field + " " + op + " (" + quoted + ")";
            }
            case "id", "reference"  -> {
                if ("IN".equals(op) || "NOT IN".equals(op)) {
                    String vals = Arrays.stream(val.split(";"))
                        .map(v -> "'" + v.trim() + "'")
                        .collect(java.util.stream.Collectors.joining(", "));
                    yield field + " " + op + " (" + vals + ")";
                }
                yield field + " " + soqlOp + " '" + val + "'";
            }
            // Text-like fields fall through here, for example Name LIKE '%abc%' or Name = 'abc'.
            // SOQL negates LIKE as NOT Field LIKE '...'.
            default                 -> "Does Not Contain".equals(op)
                                       ? "(NOT " + field + " LIKE '" + quotedVal + "')"
                                       : field + " " + soqlOp + " '" + quotedVal + "'";
        };
    }

    // =========================================================================
    // Data loading
    // =========================================================================
    private void loadObjects() {
        // Loads the queryable objects off the EDT. A failure is shown, and the list then stays
        // empty.
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                // Runs on the worker thread; any exception is rethrown by get() in done.
                return sfClient.getQueryableSObjects();
            }
            @Override
            protected void done() {
                try {
                    // The cache is swapped on the event thread and re-filtered right away, so text
                    // already in the search box still applies.
                    allObjects = get();     // cache for filtering
                    filterObjects();        // populate model from cache
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(BulkDownloadTab.this, "Could not load objects: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
    /**
     * Matches case-insensitive substrings of the display strings. Clearing the model also drops
     * the list selection. While Specific Object is chosen, each keystroke in the search box
     * therefore resets the grouping labels and disables the filter section until an object is
     * picked again.
     */
    private void filterObjects() {
        String filterText = fldObjectSearch != null
            ? fldObjectSearch.getText().trim().toLowerCase() : "";
        objectsModel.clear();
        allObjects.stream()
            .filter(o -> filterText.isEmpty() || o.toLowerCase().contains(filterText))
            .forEach(objectsModel::addElement);
    }

    /**
     * Describes the object off the EDT and keeps filterable fields only. Long text, rich text,
     * base64, encrypted and complex types are skipped. The result is sorted by label,
     * case-insensitively. The field model and every filter row are cleared, and on success the
     * model is refilled. A describe for an object no longer selected is dropped.
     */
    private void loadFields(String sobjectName) {
        // A null or blank name starts no describe, so the current fields and filter rows stay as
        // they are.
        if (sobjectName == null || sobjectName.isBlank()) return;
        new SwingWorker<List<FieldMeta>, Void>() {
            @Override
            protected List<FieldMeta> doInBackground() throws Exception {
                JSONObject meta   = sfClient.describeSObject(sobjectName);
                // A describe without a "fields" array gives an empty list, which still clears the
                // fields and filter rows in done.
                JSONArray  fields = meta.optJSONArray("fields");
                List<FieldMeta> result = new ArrayList<>();
                if (fields != null) {
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject f = fields.getJSONObject(i);
                        String fl   = f.optString("label", "");
                        String fn   = f.optString("name",  "");
                        // Lower-casing lets the type match the lower-case case labels in
                        // operatorsFor, buildCondition and the value editors.
                        String ft   = f.optString("type",  "string").toLowerCase();
                        List<String> pv = new ArrayList<>();
                        JSONArray pvArr = f.optJSONArray("picklistValues");
                        if (pvArr != null) {
                            for (int j = 0; j < pvArr.length(); j++) {
                                JSONObject pv2 = pvArr.getJSONObject(j);
                                // A value missing the "active" flag is treated as active.
                                if (pv2.optBoolean("active", true))
                                    pv.add(pv2.optString("value", ""));
                            }
                        }
                        boolean skip = "textarea".equals(ft) || "longtextarea".equals(ft)
                            || "richtextarea".equals(ft) || "base64".equals(ft)
                            || "anytype".equals(ft) || "complexvalue".equals(ft)
                            || "encryptedstring".equals(ft);
                        if (!skip) result.add(new FieldMeta(fl, fn, ft, pv));
                    }
                    result.sort(java.util.Comparator.comparing(fm -> fm.label.toLowerCase()));
                }
                return result;
            }
            @Override
            protected void done() {
                // The result is dropped if the list selection has moved to another object or been
                // cleared since this describe began, so a slow reply cannot overwrite newer
                // fields.
                if (!sobjectName.equals(SalesforceClient.apiNameFromDisplay(lstObjects.getSelectedValue()))) return;
                fieldComboModel.removeAllElements();
                if (filterTableModel != null) {
                    // Rows are removed one at a time; each removal fires an event, so the logic
                    // field hides once one row is left.
                    while (filterTableModel.getRowCount() > 0)
                        filterTableModel.removeRow(0);
                }
                // On a failed describe the exception is swallowed, leaving no fields to pick and
                // no filter rows.
                try {
                    List<FieldMeta> loaded = get();
                    loaded.forEach(fieldComboModel::addElement);
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    // =========================================================================
    // Export
    // =========================================================================
    private void startExport(boolean saveJob) {
        DownloadJob job = buildJob();
        if (job == null) return;

        // ── Save as job ────────────────────────────────────────────────────────
        if (saveJob || rbScheduled.isSelected()) {
            // mode is already set on job by buildJob()
            String name = fldJobName.getText().trim();
            // Saved jobs must be named by the user; the automatic name from buildJob is not
            // accepted here.
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                    "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
                fldJobName.requestFocusInWindow();
                return;
            }
            // Duplicate name guard — check against all existing jobs
            boolean duplicate = jobScheduler.getAllJobs().stream()
                .anyMatch(j -> name.equalsIgnoreCase(j.getName())
                    && !j.getId().equals(job.getId()));
            if (duplicate) {
                JOptionPane.showMessageDialog(this,
                    "A job named \"" + name + "\" already exists.\nPlease choose a different name.",
                    "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                fldJobName.requestFocusInWindow();
                fldJobName.selectAll();
                return;
            }
            try {
                jobScheduler.addJob(job);
                JOptionPane.showMessageDialog(this,
                    "Job \"" + name + "\" saved successfully!",
                    "Saved", JOptionPane.INFORMATION_MESSAGE);
                // Only the name is cleared after saving; every other setting stays for the next
                // job.
                fldJobName.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
            // Saving does not start a download here.
            return;
        }

        // ── Immediate export ────────────────────────────────────────────────────
        // Always run as MANUAL — create a timestamped subfolder so each run is separate
        try {
            // The pattern yyyyMMdd_HHmmss gives one folder per second, so two runs started in the
            // same second share a folder.
            String timestamp = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            Path subfolder = Path.of(job.getOutputDirectory())
                    .resolve("Manual_Export_" + timestamp);
            // createDirectories also creates missing parent folders and does not fail if the
            // folder already exists.
            Files.createDirectories(subfolder);
            // The job now points at the subfolder, so the dialog, the download and the history
            // record all use it.
            job.setOutputDirectory(subfolder.toString());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                "Could not create export folder:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Incremental: fall back to last manual run if this job has never run before
        if (job.isIncrementalMode() && job.getLastRunAt() == null) {
            // The fallback date comes from the scheduler's history for "Bulk Download"; when no
            // such run exists, the job keeps no last run time.
            Instant lastManual = jobScheduler.getLastManualRunDate("Bulk Download");
            if (lastManual != null) job.setLastRunAt(lastManual);
        }

        Frame parent = (Frame) SwingUtilities.getWindowAncestor(this);
        ExportProgressDialog dlg = new ExportProgressDialog(parent, "Exporting Files",
                job.getFileType());
        // Cancel in the dialog goes straight to the download service.
        dlg.setCancelCallback(downloadService::cancel);
        dlg.setOutputDirectory(job.getOutputDirectory());

        // The record starts as RUNNING. After executeJob it becomes PARTIAL when the record shows
        // any errors, or SUCCESS otherwise. An exception marks it EXCEPTION with the message and
        // is rethrown so done reports the failure. The record is saved in the finally block on
        // both paths.
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // ── Create audit record for this manual run ──────────────────
                JobHistory record = new JobHistory();
                record.setJobName(job.getName());
                record.setJobTypeName("Bulk Download");
                record.setSource("MANUAL");
                record.setOutputDirectory(job.getOutputDirectory() != null
                        ? job.getOutputDirectory() : "");
                record.setStartedAt(Instant.now());
                record.setStatus(JobHistory.Status.RUNNING);

                try {
                    // Each progress report refreshes the dialog and its success count from
                    // filesCompleted; the error count shown is reset to 0 on every update.
                    downloadService.executeJob(job, record, progress -> {
                        dlg.updateProgress(progress);
                        dlg.setSuccessCount(progress.filesCompleted());
                        dlg.setErrorCount(0);
                    });
                    record.setFinishedAt(Instant.now());
                    record.setStatus(record.getErrorCount() > 0
                            ? JobHistory.Status.PARTIAL : JobHistory.Status.SUCCESS);
                } catch (Exception ex) {
                    record.setFinishedAt(Instant.now());
                    record.setStatus(JobHistory.Status.EXCEPTION);
                    record.setErrorMessage(ex.getMessage());
                    throw ex;
                } finally {
                    // Only a Throwable that is not an Exception, such as an Error, skips the catch
                    // block. This check still closes the record as EXCEPTION so the saved history
                    // never shows a finished run as RUNNING.
                    if (record.getStatus() == JobHistory.Status.RUNNING) {
                        record.setStatus(JobHistory.Status.EXCEPTION);
                        record.setFinishedAt(Instant.now());
                    }
                    try { jobScheduler.saveHistory(record); } catch (Exception logEx) {
                        // non-fatal — audit write failed
                    }
                }
                // Reached only when executeJob returned normally, so any message here was set on
                // the record during the run.
                if (record.getErrorMessage() != null) dlg.appendLog("ERROR: " + record.getErrorMessage());
                dlg.onComplete(record.getSuccessCount(), record.getErrorCount(),
                               record.getTotalBytesDownloaded());
                return null;
            }
            @Override
            protected void done() {
                // get() rethrows a failure from doInBackground wrapped in an ExecutionException;
                // rootMessage passes its message on for the dialog.
                try {
                    get();
                } catch (Exception ex) {
                    dlg.onFailed(FileUtil.rootMessage(ex));
                }
            }
        };
        dlg.setVisible(true);
        worker.execute();
    }

    // ── Action button visibility ─────────────────────────────────────────────────
    private void updateActionButtons() {
        boolean scheduled = rbScheduled.isSelected();
        btnExport.setVisible(!scheduled);
        btnSchedule.setVisible(scheduled);
        // Job Name enabled only when Schedule Export is selected
        setEnabledRecursive(pnlJobName, scheduled);
    }

    // ── Build DownloadJob ──────────────────────────────────────────────────────
    private DownloadJob buildJob() {
        String outDir = fldOutputDir.getText().trim();
        if (outDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // ── Validate filter logic ─────────────────────────────────────────────
        // Commit any active cell edit so getRows() returns the latest values
        if (filterTable != null) {
            // A cell still being edited has not written its value to the model yet; stopping it
            // first means validation and the WHERE clause see the latest text.
            TableCellEditor ed = filterTable.getCellEditor();
            if (ed != null) ed.stopCellEditing();
        }
        // The same conditions as in buildWhereClause decide when logic applies: section enabled,
        // at least two rows, non-blank text. The valid range counts every row, including rows that
        // yield no condition.
        if (filterSectionPanel != null && filterSectionPanel.isEnabled()
                && filterTableModel != null && filterTableModel.getRowCount() > 1
                && txtFilterLogic != null && !txtFilterLogic.getText().trim().isEmpty()) {
            String logicError = validateFilterLogic(txtFilterLogic.getText().trim(), filterTableModel.getRowCount());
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
        job.setId(UUID.randomUUID().toString());
        job.setConnectionId(connectionId);
        job.setJobType(DownloadJob.JobType.BULK_DOWNLOAD);
        job.setOutputDirectory(outDir);
        // If no name provided (immediate export), auto-generate
        String typedName = fldJobName.getText().trim();
        // Immediate runs may leave the name blank and get "Bulk Export" plus the date and time to
        // the minute.
        job.setName(typedName.isEmpty()
            ? "Bulk Export " + java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            : typedName);

        // file type
        DownloadJob.FileType ft = DownloadJob.FileType.FILES_AND_ATTACHMENTS;
        if      (rbFtFiles.isSelected())       ft = DownloadJob.FileType.FILES;
        else if (rbFtAttachments.isSelected()) ft = DownloadJob.FileType.ATTACHMENTS;
        job.setFileType(ft);

        // objects
        if (rbSpecificObjects.isSelected()) {
            String disp = lstObjects.getSelectedValue();
            if (disp != null)
                job.setSobjectNames(List.of(SalesforceClient.apiNameFromDisplay(disp)));
        }

        // file naming
        job.setNamingMode(rbNamingRecordId.isSelected()
            ? DownloadJob.NamingMode.RECORD_ID : DownloadJob.NamingMode.ORIGINAL);

        job.setGroupByRecord(chkGroupByRecord.isSelected());
        job.setGroupFolderMode(rbFolderById != null && rbFolderById.isSelected()
            ? DownloadJob.GroupFolderMode.BY_ID
            : DownloadJob.GroupFolderMode.BY_NAME);
        job.setIncrementalMode(chkIncremental.isSelected());

        // filter — build SOQL WHERE from the visual filter table
        if (filterSectionPanel != null && filterSectionPanel.isEnabled()) {
            String where = buildWhereClause();
            if (!where.isEmpty()) job.setFilterSoql(where);
        }

        // schedule
        if (rbScheduled.isSelected()) {
            // Cron mode stores the checked expression with schedule type ONE_TIME; the builder
            // widgets are not read.
            if (rbSchedCron.isSelected()) {
                String cronExpr = fldCronExpr.getText().trim();
                String err      = validateCron(cronExpr);
                if (!err.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Invalid cron expression:\n" + err,
                        "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
                job.setCronExpression(cronExpr);
                job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);
            } else {
                // Builder mode — no cron string needed
                job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);
                // frequency
                DownloadJob.ScheduleType st = switch ((String) cmbFrequency.getSelectedItem()) {
                    case "Daily"     -> DownloadJob.ScheduleType.DAILY;
                    case "Weekly"    -> DownloadJob.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> DownloadJob.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> DownloadJob.ScheduleType.MONTHLY;
                    case "Yearly"    -> DownloadJob.ScheduleType.YEARLY;
                    default          -> DownloadJob.ScheduleType.ONE_TIME;
                };
                job.setScheduleType(st);
                // time of day
                int h = (int) spnHour.getValue(), m = (int) spnMinute.getValue();
                job.setScheduleTime(String.format("%02d:%02d", h, m));
                // start date
                job.setScheduledAt(((java.util.Date) spnStartDate.getValue()).toInstant());
                // days of week (for WEEKLY / BIWEEKLY) — 1=Mon … 7=Sun (stored in job)
                DownloadJob.ScheduleType sType = job.getScheduleType();
                if (sType == DownloadJob.ScheduleType.WEEKLY
                        || sType == DownloadJob.ScheduleType.BIWEEKLY) {
                    List<Integer> days = new ArrayList<>();
                    // Checked boxes map to 1 = Monday … 7 = Sunday, so Monday and Wednesday give
                    // [1, 3]. With no box checked the list is empty.
                    for (int i = 0; i < 7; i++) if (chkDow[i].isSelected()) days.add(i + 1);
                    job.setScheduleDaysOfWeek(days);
                }
                // day of month (for MONTHLY)
                if (sType == DownloadJob.ScheduleType.MONTHLY)
                    job.setScheduleDayOfMonth((Integer) spnDayOfMonth.getValue());
            }
        } else {
            // Immediate runs get IMMEDIATE, and startExport then sends them down the run-now path.
            job.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
        }

        return job;
    }

    // ── builder content row visibility ──────────────────────────────────────────
    private void updateBuilderRows() {
        String f = (String) cmbFrequency.getSelectedItem();
        boolean showDow  = "Weekly".equals(f) || "Bi-weekly".equals(f);
        boolean showDom  = "Monthly".equals(f);
        pnlDaysOfWeek.setVisible(showDow);
        pnlDayOfMonth.setVisible(showDom);
    }

    // ── cron help dialog ──────────────────────────────────────────────────────────
    private void showCronHelp() {
        JLabel cronLabel = new JLabel("<html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>"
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
            + "<h3 style='margin-top:10px;margin-bottom:4px'>Special characters</h3>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Character</th><th>Meaning</th><th>Example</th></tr>"
            + "<tr><td><b>*</b></td><td>Every value</td><td><code>* * * * *</code> — every minute</td></tr>"
            + "<tr><td><b>/</b></td><td>Step / interval</td><td><code>*/15 * * * *</code> — every 15 min</td></tr>"
            + "<tr><td><b>-</b></td><td>Range</td><td><code>0 9-17 * * *</code> — every hour 9 am–5 pm</td></tr>"
            + "<tr><td><b>,</b></td><td>List</td><td><code>0 8 * * MON,WED,FRI</code></td></tr>"
            + "</table>"
            + "<h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>"
            + "<table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>"
            + "<tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>"
            + "<tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>"
            + "<tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>"
            + "<tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>"
            + "<tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>"
            + "<tr><td><code>*/30 * * * *</code></td><td>Every 30 minutes</td></tr>"
            + "<tr><td><code>0 8,12,17 * * *</code></td><td>At 8 AM, 12 PM and 5 PM daily</td></tr>"
            + "</table>"
            + "</body></html>");

        cronLabel.setBorder(new EmptyBorder(8, 8, 8, 8));

        JScrollPane sp = new JScrollPane(cronLabel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Make dialog ~80% of screen so it's easy to read
        Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // The help is sized to 80% of the screen in each direction, so 1920×1080 gives 1536×864.
        int dlgW = (int)(screen.width  * 0.80);
        int dlgH = (int)(screen.height * 0.80);
        sp.setPreferredSize(new Dimension(dlgW, dlgH));
        sp.setBorder(null);

        // Scroll to top after layout
        SwingUtilities.invokeLater(() -> sp.getVerticalScrollBar().setValue(0));

        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
            sp, "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
    }

    // ── cron validator ────────────────────────────────────────────────────────────
    private static String validateCron(String expr) {
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        String[] parts = expr.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";
        // Weekday allows 0–7, so both 0 and 7 pass. Only month and weekday accept names.
        int[][]    ranges   = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[]   fnames   = {"minute","hour","day","month","weekday"};
        String[][] names    = {null, null, null,
                {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
                {"SUN","MON","TUE","WED","THU","FRI","SAT"}};
        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], ranges[i][0], ranges[i][1], names[i]);
            if (err != null) return "Field '" + fnames[i] + "': " + err;
        }
        return "";
    }

    /**
     * Checks operators in a fixed order: "/" first, then ",", then "-", then names, then plain
     * numbers. "1-5/2" becomes range 1-5 with step 2, and "1,3-5" becomes 1 and the range 3-5. A
     * step only has to be a whole number of at least 1. "?" is accepted like "*".
     */
    private static String validateCronField(String f, int min, int max, String[] symbolicNames) {
        if ("*".equals(f) || "?".equals(f)) return null;
        if (f.contains("/")) {
            String[] sp = f.split("/", 2);
            if (!"*".equals(sp[0])) {
                String err = validateCronField(sp[0], min, max, symbolicNames);
                if (err != null) return err;
            }
            try { if (Integer.parseInt(sp[1]) < 1) return "Step must be >= 1."; }
            catch (NumberFormatException e) { return "Invalid step value: " + sp[1]; }
            return null;
        }
        if (f.contains(",")) {
            for (String p : f.split(",")) {
                String err = validateCronField(p.trim(), min, max, symbolicNames);
                if (err != null) return err;
            }
            return null;
        }
        if (f.contains("-")) {
            String[] sp = f.split("-", 2);
            String e1 = validateCronField(sp[0], min, max, symbolicNames);
            String e2 = validateCronField(sp[1], min, max, symbolicNames);
            if (e1 != null) return e1; if (e2 != null) return e2; return null;
        }
        // Names are matched ignoring case, so "mon" passes as a weekday.
        if (symbolicNames != null)
            for (String n : symbolicNames) if (n.equalsIgnoreCase(f)) return null;
        try {
            int v = Integer.parseInt(f);
            if (v < min || v > max) return "Value " + v + " out of range [" + min + ".." + max + "].";
            return null;
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + f;
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================
    /** Update the group-by-record checkbox and folder-mode labels — kept simple, no HTML. */
    private void updateGroupLabel(String objectLabel) {
        if (chkGroupByRecord != null) {
            String label = (objectLabel != null && !objectLabel.isBlank())
                ? "Group files by " + objectLabel + " record"
                : "Group files by record";
            chkGroupByRecord.setText(label);
        }
        String byNameLabel = (objectLabel != null && !objectLabel.isBlank())
            ? "Place files inside " + objectLabel + " Name folder"
            : "Place files inside record Name folder";
        String byIdLabel   = (objectLabel != null && !objectLabel.isBlank())
            ? "Place files inside " + objectLabel + " Id folder"
            : "Place files inside record ID folder";
        if (rbFolderByName != null) rbFolderByName.setText(byNameLabel);
        if (rbFolderById   != null) rbFolderById.setText(byIdLabel);
    }

    /** Extract plain label from "Label (ApiName)" display string. */
    private static String labelFromDisplay(String display) {
        if (display == null) return "";
        int i = display.lastIndexOf('(');
        return i > 0 ? display.substring(0, i).trim() : display.trim();
    }

    /** Recursively enable/disable a component and all its descendants. */
    private static void setEnabledRecursive(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) setEnabledRecursive(child, enabled);
        }
    }

    /**
     * A white vertical box with a titled grey border. The unlimited maximum size lets the column's
     * BoxLayout stretch it across the full width.
     */
    private JPanel createSection(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(
            new TitledBorder(new LineBorder(Color.decode("#dee2e6")),
                title, TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Tahoma", Font.BOLD, 15),
                Color.decode("#6c757d")),
            new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * Sets the shared font, alignment and a default height cap; cmbFrequency then sets its own
     * fixed size after this call.
     */
    private void styleCombo(JComboBox<?> cb) {
        cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cb.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    // ── Public API ─────────────────────────────────────────────────────────────────

    /**
     * Registers a listener notified when the user picks a new output directory.
     */
    public void addOutputDirChangeListener(java.util.function.Consumer<String> listener) {
        outputDirListeners.add(listener);
    }

    /**
     * The chooser starts in the folder currently shown, directories only. The absolute path of the
     * chosen folder is written to the field and then passed to every listener.
     */
    private void browseOutputDir() {
        JFileChooser chooser = new JFileChooser(fldOutputDir.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selected = chooser.getSelectedFile().getAbsolutePath();
            fldOutputDir.setText(selected);
            outputDirListeners.forEach(l -> l.accept(selected));
        }
    }
}
