/*
 * Swing tab that lets a user pick a Salesforce object, find up to 200 of its newest records (by
 * name when the object has a Name field), tick some of them, and either download their files now
 * or save the same settings as a scheduled job. The object list loads once in the background. It
 * feeds both the typeahead popup and the API-name-to-label map that later filters child
 * relationships. Both action buttons lead to startDownload, which validates the form and copies
 * the widgets into a DownloadJob. It then either hands the job to JobScheduler or runs it through
 * DownloadService on a SwingWorker, while an ExportProgressDialog shows progress and a JobHistory
 * is saved. Object, describe and query calls run on SwingWorkers whose done() methods write
 * results back into the widgets.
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
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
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
import javax.swing.JPopupMenu;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record-based download tab — download files attached to specific Salesforce records.
 *
 * <p>Layout:
 * <ul>
 *   <li>LEFT column (40%): Object selection, record search, file type, naming, output</li>
 *   <li>RIGHT column (60%): Child records, schedule options, job name, Download / Schedule action buttons</li>
 * </ul>
 */
public class RecordDownloadTab extends JPanel {

    /**
     * Client used for the object list, describe calls, the record query and the instance URL that
     * record links open against.
     */
    private final SalesforceClient    sfClient;
    /**
     * Runs immediate downloads; it also receives the cancel request from the progress dialog and a
     * per-child-object status callback that is cleared after each run.
     */
    private final DownloadService     downloadService;
    /**
     * Stores scheduled jobs and run histories, is checked for duplicate job names, and supplies
     * the previous manual run time for incremental downloads.
     */
    private final JobScheduler        jobScheduler;
    /**
     * Copied onto every DownloadJob built by startDownload; this tab does not otherwise use it.
     */
    private final String              connectionId;

    // Left panel components
    private JTextField         fldObjectSearch;
    /**
     * Replaced as a whole by loadObjects rather than mutated, and the popup filter reads this
     * field on every run, so the typeahead picks up the loaded list without being rebuilt.
     */
    private List<String>       allObjects = new ArrayList<>();  // display strings
    /**
     * Set only by commitObject, so text typed into the object field without picking an entry
     * leaves the previous selection in force; search, child loading and download all derive the
     * API name from this value, not from the field text.
     */
    private String             selectedObjectDisplay = null;
    /**
     * Raised around the programmatic setText in commitObject so the document listener does not
     * reopen the popup for text the code itself wrote.
     */
    private boolean            objCommitting = false;           // true while we set text programmatically

    // Maps API name → display string, built after loadObjects()
    private final Map<String, String> apiToDisplay = new HashMap<>();

    private JTextField          fldRecordSearch;
    private StyledButton        btnSearch;
    private JLabel              lblSearchStatus;
    private RecordTableModel    recordTableModel;
    private JTable              tblRecords;

    // Output directory and child objects
    private JTextField         fldOutputDir;
    private JCheckBox          chkIncludeChildren;
    private JCheckBox          chkSelectAllChildren;
    private JPanel             childObjectsContent;
    private JPanel             childCheckboxPanel;

    // Output dir listeners
    private final List<Consumer<String>> outputDirListeners = new ArrayList<>();

    /**
     * Listeners are called only from browseOutputDir after the user approves a folder; the default
     * path set at build time is never announced.
     */
    public void addOutputDirChangeListener(Consumer<String> listener) {
        outputDirListeners.add(listener);
    }
    /**
     * Keyed by child API name, with entries added in sorted order by loadChildObjects; it outlives
     * filtering, so it is the source both for rebuilding the filtered grid and for collecting the
     * checked children.
     */
    private final Map<String, JCheckBox> childCheckboxes = new LinkedHashMap<>();
    private JRadioButton       rbFtAll, rbFtFiles, rbFtAttachments;
    private JRadioButton       rbNamingOriginal, rbNamingRecordId;
    private JCheckBox          chkGroupByRecord;
    private JCheckBox          chkIncremental;
    private JPanel             pnlFolderOptions;
    private JRadioButton       rbFolderByName, rbFolderById;

    // Right panel components
    private JRadioButton       rbImmediate, rbScheduled;
    private JRadioButton       rbSchedBuilder, rbSchedCron;
    private JPanel             pnlScheduleOptions;   // outer section panel for schedule via options
    private JPanel             pnlBuilderContent;    // inner: builder rows
    private JPanel             pnlCronContent;       // inner: cron input rows
    /**
     * The item strings here are compared literally in updateBuilderRows and in the switch in
     * startDownload, so renaming one means changing all three places.
     */
    private JComboBox<String>  cmbFrequency;         // input: One-time/Daily/Weekly/Bi-weekly/Monthly/Yearly
    private JSpinner           spnHour, spnMinute;
    private JSpinner           spnStartDate;
    private JPanel             pnlDaysOfWeek;        // visible for Weekly / Bi-weekly
    private JPanel             pnlDayOfMonth;        // visible for Monthly
    /**
     * Index 0 is Mon and index 6 is Sun; startDownload turns a checked index i into day number i +
     * 1.
     */
    private JCheckBox[]        chkDow;               // Mon..Sun checkboxes (7 items)
    private JSpinner           spnDayOfMonth;        // 1–31
    private JTextField         fldCronExpr;
    private JLabel             lblCronStatus;
    private JPanel             pnlJobName;
    private JTextField         fldJobName;
    private StyledButton       btnDownload, btnSchedule;

    /**
     * Builds every widget first and then starts the asynchronous object load, so the typeahead is
     * empty until that load completes.
     */
    public RecordDownloadTab(SalesforceClient sfClient, DownloadService downloadService,
                             JobScheduler jobScheduler, String connectionId) {
        this.sfClient        = sfClient;
        this.downloadService = downloadService;
        this.jobScheduler    = jobScheduler;
        this.connectionId    = connectionId;
        buildUI();
        loadObjects();
    }

    // ── Build UI ──────────────────────────────────────────────────────────

    private void buildUI() {
        // The tab holds a single scroll pane in its centre; both columns live inside it.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        JPanel leftPanel  = buildLeft();
        JPanel rightPanel = buildRight();

        // Two columns side by side, left 40% / right 60%
        JPanel content = new JPanel(new GridBagLayout());
        content.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 0, 0, 6);
        // With both columns reporting a preferred width of 0, almost all width is spare and
        // GridBagLayout shares it by weight: in 1000 px, minus the 12 px of insets, the left gets
        // about 395 px and the right about 593 px.
        gbc.weightx = 0.40;
        gbc.gridx = 0;
        content.add(leftPanel, gbc);
        gbc.insets = new Insets(0, 6, 0, 0);
        gbc.weightx = 0.60;
        gbc.gridx = 1;
        content.add(rightPanel, gbc);

        // Lets the two-column content scroll when the window is smaller than the stacked sections;
        // the transparent scroll pane and viewport let the tab background show through.
        JScrollPane scrollPane = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        add(scrollPane, BorderLayout.CENTER);
    }

    // ── LEFT column ───────────────────────────────────────────────────────

    private JPanel buildLeft() {
        // Inner content panel — no vertical glue, scroll pane handles overflow
        JPanel root = new JPanel(new BorderLayout(0, 8)) {
            // Reporting 0 width hands width allocation to the parent's weights instead of to the
            // widest child, and a zero minimum lets the column shrink without forcing the layout
            // to give up its proportions.
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        root.setOpaque(false);
        // Stack of sections
        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.setOpaque(false);

        // ── Salesforce Object ─────────────────────────────────────────────
        JPanel objSection = createSection("Salesforce Object");
        // Paints its own hint text whenever the field is empty and unfocused, since a plain
        // JTextField has no placeholder of its own.
        fldObjectSearch = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    g2.setColor(Color.decode("#6c757d"));
                    FontMetrics fm = g2.getFontMetrics();
                    // The y value centres the text baseline: for a 30 px high field with ascent 15
                    // and descent 4, (30 + 15 - 4) / 2 = 20.
                    g2.drawString("-- Click here to select an object --",
                            getInsets().left + 4,
                            (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                    g2.dispose();
                }
            }
        };
        fldObjectSearch.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldObjectSearch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        fldObjectSearch.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Popup list for typeahead
        DefaultListModel<String> objModel = new DefaultListModel<>();
        JList<String> objList = new JList<>(objModel);
        objList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objList.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JScrollPane objScroll = new JScrollPane(objList);
        objScroll.setBorder(null);
        JPopupMenu objPopup = new JPopupMenu();
        objPopup.setBorder(new LineBorder(Color.decode("#dee2e6")));
        objPopup.setFocusable(false);
        objPopup.add(objScroll);

        // Refills the popup list with every loaded object whose display string contains the
        // trimmed field text, ignoring case; empty text lists all objects.
        Runnable updateObjPopup = () -> {
            String filter = fldObjectSearch.getText().trim().toLowerCase();
            objModel.clear();
            allObjects.stream()
                    .filter(s -> filter.isEmpty() || s.toLowerCase().contains(filter))
                    .forEach(objModel::addElement);
            // The popup is sized to the field's current width and 220 px high and anchored just
            // below it, which needs the field to be on screen.
            if (fldObjectSearch.isShowing()) {
                objScroll.setPreferredSize(new Dimension(fldObjectSearch.getWidth(), 220));
                objPopup.show(fldObjectSearch, 0, fldObjectSearch.getHeight());
            }
        };

        fldObjectSearch.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { updateObjPopup.run(); }
        });
        fldObjectSearch.getDocument().addDocumentListener(new DocumentListener() {
            // The refresh is deferred with invokeLater so it runs after the document change has
            // finished rather than inside the listener; the objCommitting check still happens
            // immediately, while the flag is up.
            @Override public void insertUpdate(DocumentEvent e)  { if (!objCommitting) SwingUtilities.invokeLater(updateObjPopup); }
            @Override public void removeUpdate(DocumentEvent e)  { if (!objCommitting) SwingUtilities.invokeLater(updateObjPopup); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });
        fldObjectSearch.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // Down opens the popup if it is hidden, then moves the selection one step; with
                // nothing selected it lands on index 0, and at the last entry it stays put.
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (!objPopup.isVisible()) updateObjPopup.run();
                    int next = objList.getSelectedIndex() + 1;
                    if (next < objModel.size()) {
                        objList.setSelectedIndex(next);
                        objList.ensureIndexIsVisible(next);
                    } else if (objList.getSelectedIndex() < 0 && !objModel.isEmpty()) {
                        objList.setSelectedIndex(0);
                        objList.ensureIndexIsVisible(0);
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    // Up stops at index 0 and never clears the selection.
                    int prev = objList.getSelectedIndex() - 1;
                    if (prev >= 0) {
                        objList.setSelectedIndex(prev);
                        objList.ensureIndexIsVisible(prev);
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter commits the highlighted entry, or the first filtered entry when none
                    // is highlighted, so typing part of a name and pressing Enter picks the top
                    // match; with no matches nothing happens.
                    String committed = objList.getSelectedIndex() >= 0
                            ? objList.getSelectedValue()
                            : (objModel.isEmpty() ? null : objModel.getElementAt(0));
                    if (committed != null) commitObject(committed, objPopup);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    objPopup.setVisible(false);
                }
            }
        });
        // A single click on a list entry commits it; locationToIndex returns -1 for an empty list,
        // which the guard skips.
        objList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int idx = objList.locationToIndex(e.getPoint());
                if (idx >= 0) commitObject(objModel.getElementAt(idx), objPopup);
            }
        });

        objSection.add(fldObjectSearch);
        stack.add(objSection);
        stack.add(Box.createVerticalStrut(6));

        // ── Search Records by Name ────────────────────────────────────────
        JPanel recSection = createSection("Search Records by Name");

        fldRecordSearch = new JTextField();
        fldRecordSearch.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // The placeholder comes from a client property that only look-and-feels supporting it will
        // draw.
        fldRecordSearch.putClientProperty("JTextField.placeholderText", "Enter name to search\u2026");
        // Pressing Enter in the field runs the same search as the button.
        fldRecordSearch.addActionListener(e -> searchRecords());

        btnSearch = new StyledButton("Search", StyledButton.Variant.PRIMARY);
        btnSearch.setPreferredSize(new Dimension(80, 30));
        btnSearch.addActionListener(e -> searchRecords());

        JPanel searchBar = new JPanel(new BorderLayout(6, 0));
        searchBar.setOpaque(false);
        searchBar.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        searchBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        searchBar.add(fldRecordSearch, BorderLayout.CENTER);
        searchBar.add(btnSearch,       BorderLayout.EAST);

        lblSearchStatus = new JLabel("Select an object, then search by name.");
        lblSearchStatus.setFont(new Font("Tahoma", Font.ITALIC, 13));
        lblSearchStatus.setForeground(Color.decode("#6c757d"));
        lblSearchStatus.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        // Record table
        recordTableModel = new RecordTableModel();
        // Column 0 is declared Boolean by RecordTableModel, so JTable renders and edits it as a
        // checkbox; the other columns are read-only text.
        tblRecords = new JTable(recordTableModel);
        tblRecords.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tblRecords.setRowHeight(21);
        tblRecords.setGridColor(Color.decode("#dee2e6"));
        tblRecords.setShowHorizontalLines(true);
        tblRecords.setShowVerticalLines(false);
        tblRecords.setBackground(Color.WHITE);
        tblRecords.setIntercellSpacing(new Dimension(0, 1));
        tblRecords.setFillsViewportHeight(true);
        JTableHeader recordHeader = tblRecords.getTableHeader();
        recordHeader.setFont(new Font("Tahoma", Font.BOLD, 15));
        recordHeader.setBackground(Color.decode("#f8f9fa"));
        recordHeader.setReorderingAllowed(false);
        recordHeader.setPreferredSize(new Dimension(0, 26));
        // Column 0 is pinned at 30 px for the checkbox; the other widths are starting preferences
        // the table may stretch.
        tblRecords.getColumnModel().getColumn(0).setPreferredWidth(30);
        tblRecords.getColumnModel().getColumn(0).setMaxWidth(30);
        tblRecords.getColumnModel().getColumn(1).setPreferredWidth(140);
        tblRecords.getColumnModel().getColumn(2).setPreferredWidth(160);
        tblRecords.getColumnModel().getColumn(3).setPreferredWidth(140);
        // Make Id column (col 1) a hyperlink
        tblRecords.getColumnModel().getColumn(1).setCellRenderer(new HyperlinkRenderer());
        // A click on column 1 opens the record whose Id is in that row; rowAtPoint returns -1
        // below the last row, which the guard skips.
        tblRecords.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int col = tblRecords.columnAtPoint(e.getPoint());
                int row = tblRecords.rowAtPoint(e.getPoint());
                if (col == 1 && row >= 0) {
                    String recordId = (String) recordTableModel.getValueAt(row, 1);
                    openRecordInBrowser(recordId);
                }
            }
            @Override public void mouseMoved(MouseEvent e) {
                int col = tblRecords.columnAtPoint(e.getPoint());
                tblRecords.setCursor(col == 1
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        });
        // Motion events only reach a listener added with addMouseMotionListener, so this is the
        // listener that switches to the hand cursor over the Id column.
        tblRecords.addMouseMotionListener(new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                int col = tblRecords.columnAtPoint(e.getPoint());
                tblRecords.setCursor(col == 1
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        });
        tblRecords.getColumnModel().getColumn(0).setHeaderValue("\u25a1");

        JScrollPane recordScroll = new JScrollPane(tblRecords);
        recordScroll.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        recordScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        // Fixes the table viewport at 160 px high so the BoxLayout stack does not stretch it.
        recordScroll.setPreferredSize(new Dimension(0, 160));
        recordScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));

        recSection.add(searchBar);
        recSection.add(Box.createVerticalStrut(2));
        recSection.add(lblSearchStatus);
        recSection.add(Box.createVerticalStrut(2));
        recSection.add(recordScroll);
        stack.add(recSection);
        stack.add(Box.createVerticalStrut(6));

        // ── File Type ─────────────────────────────────────────────────────
        JPanel ftSection = createSection("File Type");
        // Both is preselected, which startDownload maps to FILES_AND_ATTACHMENTS when neither
        // other button is chosen.
        rbFtAll         = rb("Both (Files & Attachments)", true);
        rbFtFiles       = rb("Files (ContentDocument)");
        rbFtAttachments = rb("Attachments");
        ButtonGroup ftGroup = new ButtonGroup();
        JPanel ftRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        ftRow.setOpaque(false);
        ftRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        for (JRadioButton b : new JRadioButton[]{rbFtAll, rbFtFiles, rbFtAttachments}) {
            ftGroup.add(b);
            ftRow.add(b);
        }
        ftSection.add(ftRow);
        stack.add(ftSection);
        stack.add(Box.createVerticalStrut(4));

        // ── File Naming ───────────────────────────────────────────────────
        JPanel nameSection = createSection("File Naming");
        rbNamingOriginal = rb("Original name", true);
        rbNamingRecordId = rb("Record ID");
        ButtonGroup nameGroup = new ButtonGroup();
        JPanel nameRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        nameRow.setOpaque(false);
        nameRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        for (JRadioButton b : new JRadioButton[]{rbNamingOriginal, rbNamingRecordId}) {
            nameGroup.add(b);
            nameRow.add(b);
        }
        nameSection.add(nameRow);
        stack.add(nameSection);
        stack.add(Box.createVerticalStrut(4));

        // ── Output Directory ──────────────────────────────────────────────
        JPanel outSection = createSection("Output Directory");
        // The field is read-only; the only way to change it is browseOutputDir.
        fldOutputDir = StyledPanel.makeTextField("Select output folder\u2026");
        fldOutputDir.setEditable(false);
        // Defaults to an exports folder under FileUtil.getAppHome(); immediate runs later create a
        // timestamped subfolder inside whatever path is here.
        fldOutputDir.setText(FileUtil.getAppHome().resolve("exports").toString());
        StyledButton btnBrowse = new StyledButton("Browse\u2026", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowse.setPreferredSize(new Dimension(90, 34));
        btnBrowse.addActionListener(e -> browseOutputDir());
        JPanel outputDirRow = new JPanel(new BorderLayout(6, 0));
        outputDirRow.setOpaque(false);
        outputDirRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        outputDirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        outputDirRow.add(fldOutputDir, BorderLayout.CENTER);
        outputDirRow.add(btnBrowse,    BorderLayout.EAST);
        outSection.add(outputDirRow);
        // Checked by default; the folder-mode radios below are enabled only while it is checked.
        chkGroupByRecord = new JCheckBox("Group files by record", true);
        chkGroupByRecord.setOpaque(false);
        chkGroupByRecord.setFont(new Font("Tahoma", Font.PLAIN, 15));

        rbFolderByName = rb("Place files inside record Name folder", true);
        rbFolderById   = rb("Place files inside record ID folder");
        ButtonGroup folderGroup = new ButtonGroup();
        folderGroup.add(rbFolderByName);
        folderGroup.add(rbFolderById);
        pnlFolderOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFolderOptions.setOpaque(false);
        pnlFolderOptions.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        pnlFolderOptions.add(rbFolderByName);
        pnlFolderOptions.add(rbFolderById);
        // Syncs the radios with the checkbox's initial state, since the action listener only fires
        // on later user clicks.
        setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected());
        chkGroupByRecord.addActionListener(e -> setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected()));

        // For immediate runs, startDownload seeds the job's last-run time from the scheduler's
        // most recent manual "From Records" run when this box is checked.
        chkIncremental = new JCheckBox("Incremental (only new since last run)");
        chkIncremental.setOpaque(false);
        chkIncremental.setFont(new Font("Tahoma", Font.PLAIN, 15));
        outSection.add(chkGroupByRecord);
        outSection.add(pnlFolderOptions);
        outSection.add(chkIncremental);
        stack.add(outSection);

        root.add(stack, BorderLayout.CENTER);
        return root;
    }

    // ── RIGHT column ──────────────────────────────────────────────────────

    private JPanel buildRight() {
        // VBox — scroll pane handles overflow instead of glue
        JPanel right = new JPanel() {
            // Same width trick as the left column, so the 40/60 weights decide the split.
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }
        };
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);

        // ── Child Records ─────────────────────────────────────────────────
        right.add(buildChildRecordsSection());
        right.add(Box.createVerticalStrut(6));

        // ── Export Schedule ───────────────────────────────────────────────
        right.add(buildScheduleSection());
        // buildScheduleSection, called just above, is what creates pnlScheduleOptions; the add
        // that follows relies on that order and would be handed null otherwise.
        right.add(Box.createVerticalStrut(6));

        // ── Schedule Via (mode selector + options) ────────────────────────
        right.add(pnlScheduleOptions);
        right.add(Box.createVerticalStrut(6));

        // ── Job Name (enabled only when "Schedule Export" is selected) ───
        pnlJobName = createSection("Job Name");
        // Caps the height because createSection leaves sections unbounded, which would let
        // BoxLayout stretch this single-field section.
        pnlJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        // Paints the same kind of empty-and-unfocused hint as the object field.
        fldJobName = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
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
        fldJobName.setAlignmentX(JTextField.LEFT_ALIGNMENT);
        pnlJobName.add(fldJobName);
        // Starts disabled to match "Run immediately" being preselected; updateActionButtons
        // re-enables it when Schedule Export is chosen.
        setEnabledRecursive(pnlJobName, false);  // greyed by default (immediate selected)
        right.add(pnlJobName);
        right.add(Box.createVerticalStrut(6));

        // ── Action buttons ────────────────────────────────────────────────
        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        actionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        btnDownload = new StyledButton("Download Files", StyledButton.Variant.PRIMARY);
        btnSchedule = new StyledButton("Schedule Export", StyledButton.Variant.OUTLINE_PRIMARY);
        btnDownload.setPreferredSize(new Dimension(160, 40));
        btnSchedule.setPreferredSize(new Dimension(170, 40));

        // Both buttons run startDownload, which decides between saving and running from the timing
        // radio, not from which button was clicked; only one of the two is visible at a time.
        btnDownload.addActionListener(e -> startDownload());
        btnSchedule.addActionListener(e -> startDownload());

        // Out of the box: only Download Files is visible
        btnSchedule.setVisible(false);

        // Order: Schedule Export (left), Download Files (right/primary)
        actionRow.add(btnSchedule);
        // Adding Schedule first puts it to the left of Download in the centred FlowLayout.
        actionRow.add(btnDownload);
        right.add(actionRow);

        return right;
    }

    // ── Child Records section ─────────────────────────────────────────────

    private JPanel buildChildRecordsSection() {
        // Children are loaded by a describe of the selected object and shown as checkboxes; the
        // whole block stays disabled until the include checkbox is ticked.
        JPanel section = createSection("Child Records");

        chkIncludeChildren = new JCheckBox("Export files from child records");
        chkIncludeChildren.setOpaque(false);
        chkIncludeChildren.setFont(new Font("Tahoma", Font.PLAIN, 15));
        chkIncludeChildren.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        section.add(chkIncludeChildren);

        // All fields always visible; greyed when checkbox unchecked
        childObjectsContent = new JPanel();
        childObjectsContent.setLayout(new BoxLayout(childObjectsContent, BoxLayout.Y_AXIS));
        childObjectsContent.setOpaque(false);
        childObjectsContent.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        // "Select All" checkbox
        chkSelectAllChildren = new JCheckBox("Select All");
        chkSelectAllChildren.setOpaque(false);
        chkSelectAllChildren.setFont(new Font("Tahoma", Font.BOLD, 15));
        chkSelectAllChildren.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        // Applies to the checkboxes currently placed in the grid, so while a search filter is
        // active, checkboxes hidden by the filter keep their state.
        chkSelectAllChildren.addActionListener(e -> {
            boolean sel = chkSelectAllChildren.isSelected();
            Arrays.stream(childCheckboxPanel.getComponents())
                    .filter(c -> c instanceof JCheckBox)
                    .map(c -> (JCheckBox) c)
                    .forEach(cb -> cb.setSelected(sel));
        });

        // Checkbox grid inside scroll pane
        childCheckboxPanel = new JPanel();
        // Zero rows with two columns makes GridLayout add rows as needed, two checkboxes per row.
        childCheckboxPanel.setLayout(new GridLayout(0, 2, 6, 2));
        childCheckboxPanel.setBackground(Color.WHITE);

        JScrollPane childScroll = new JScrollPane(childCheckboxPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        childScroll.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        childScroll.setBorder(BorderFactory.createLineBorder(Color.decode("#dee2e6")));
        childScroll.getViewport().setBackground(Color.WHITE);
        childScroll.getVerticalScrollBar().setUnitIncrement(40);
        childScroll.getHorizontalScrollBar().setUnitIncrement(40);
        // The scroll area is fixed at 160 px high; longer lists scroll inside it.
        childScroll.setPreferredSize(new Dimension(0, 160));
        childScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));

        // Placeholder shown before an object is selected
        JLabel placeholder = new JLabel("Select an object above to see related child objects.");
        placeholder.setFont(new Font("Tahoma", Font.ITALIC, 13));
        placeholder.setForeground(Color.decode("#6c757d"));
        placeholder.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        // This label is dropped by loadChildObjects or filterChildCheckboxes, since both rebuild
        // the grid from scratch.
        childCheckboxPanel.add(placeholder);

        // Search field for filtering child objects
        fldChildSearch = new JTextField();
        fldChildSearch.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldChildSearch.putClientProperty("JTextField.placeholderText", "Search Child Objects");
        // Each keystroke rebuilds the grid from childCheckboxes, so filtering never loses a
        // checkbox or its checked state.
        fldChildSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { filterChildCheckboxes(fldChildSearch.getText()); }
            @Override public void removeUpdate(DocumentEvent e)  { filterChildCheckboxes(fldChildSearch.getText()); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });

        // Row: "Select All" + search field on same line
        JPanel selectAllRow = new JPanel(new BorderLayout(8, 0));
        selectAllRow.setOpaque(false);
        selectAllRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        selectAllRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        selectAllRow.add(chkSelectAllChildren, BorderLayout.WEST);
        selectAllRow.add(fldChildSearch, BorderLayout.CENTER);

        childObjectsContent.add(Box.createVerticalStrut(2));
        childObjectsContent.add(selectAllRow);
        childObjectsContent.add(Box.createVerticalStrut(2));
        childObjectsContent.add(childScroll);

        section.add(childObjectsContent);

        // Greyed out until "Export files from child records" is checked
        setEnabledRecursive(childObjectsContent, false);

        // Every tick reloads the children for the committed object, which discards earlier child
        // selections; unticking only greys the block, and startDownload then ignores the child
        // checkboxes.
        chkIncludeChildren.addActionListener(e -> {
            boolean on = chkIncludeChildren.isSelected();
            setEnabledRecursive(childObjectsContent, on);
            if (on) {
                // Nothing loads when no object has been committed yet; commitObject loads the
                // children later if the box is still ticked.
                String apiName = SalesforceClient.apiNameFromDisplay(selectedObjectDisplay);
                if (apiName != null && !apiName.isBlank()) {
                    loadChildObjects(apiName);
                }
            }
            // revalidate and repaint are needed because the enabled state and grid contents
            // changed after layout.
            section.revalidate();
            section.repaint();
        });

        return section;
    }

    // ── Load child objects via describe ───────────────────────────────────

    private void loadChildObjects(String parentObjectName) {
        // Show loading state
        childCheckboxes.clear();
        // Clears the map and the grid together so stale checkboxes from the previous object cannot
        // be selected or counted.
        childCheckboxPanel.removeAll();
        chkSelectAllChildren.setSelected(false);
        // The setText fires the filter listener, which empties the grid from the now-cleared map;
        // doing it before the loading label is added keeps that label from being removed straight
        // away.
        if (fldChildSearch != null) fldChildSearch.setText("");
        JLabel lbl = new JLabel("Loading child relationships\u2026");
        lbl.setFont(new Font("Tahoma", Font.ITALIC, 13));
        lbl.setForeground(Color.decode("#6c757d"));
        lbl.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        childCheckboxPanel.add(lbl);
        childCheckboxPanel.revalidate();
        childCheckboxPanel.repaint();

        // The describe call runs off the event thread; done() replaces the loading label with
        // checkboxes, a no-results label or an error label.
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() throws Exception {
                JSONObject describe = sfClient.describeSObject(parentObjectName);
                // optJSONArray returns null when the key is absent, which the null check turns
                // into an empty list and the "No child relationships found." label.
                JSONArray relationships = describe.optJSONArray("childRelationships");
                List<String> names = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                if (relationships != null) {
                    for (int i = 0; i < relationships.length(); i++) {
                        JSONObject rel = relationships.getJSONObject(i);
                        String childName = rel.optString("childSObject", "");
                        // Requiring the child to be in apiToDisplay limits the list to objects
                        // that loadObjects returned, and also yields a display label for each
                        // checkbox; if that load has not finished, nothing passes.
                        if (!childName.isBlank()
                                && !rel.optBoolean("deprecatedAndHidden", false)
                                && apiToDisplay.containsKey(childName)
                                // Skip system/metadata objects
                                && !childName.endsWith("History")
                                && !childName.endsWith("Share")
                                && !childName.endsWith("Feed")
                                && !childName.endsWith("ChangeEvent")
                                && !childName.endsWith("__e")
                                && !childName.endsWith("__mdt")
                                && !childName.endsWith("__b")
                                && !childName.endsWith("Tag")
                                && !childName.endsWith("ViewStat")
                                && !childName.endsWith("VoteStat")
                                && !childName.endsWith("SearchIndex")
                                && seen.add(childName)) {
                            // seen.add sits last in the condition, so a name is recorded only
                            // after passing every other test; a child object reached through
                            // several relationships appears once.
                            names.add(childName);
                        }
                    }
                }
                // Sorting by API name fixes both the grid order and the LinkedHashMap order that
                // getSelectedChildObjects returns.
                Collections.sort(names);
                return names;
            }
            @Override protected void done() {
                // Removes the loading label before adding the result; get() rethrows any failure
                // from the background as an exception handled below.
                childCheckboxPanel.removeAll();
                try {
                    List<String> names = get();
                    if (names.isEmpty()) {
                        JLabel none = new JLabel("No child relationships found.");
                        none.setFont(new Font("Tahoma", Font.ITALIC, 13));
                        none.setForeground(Color.decode("#6c757d"));
                        none.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                        childCheckboxPanel.add(Box.createVerticalStrut(6));
                        childCheckboxPanel.add(none);
                    } else {
                        for (String name : names) {
                            // Labels come from the loaded object list; getOrDefault falls back to
                            // the API name, though the filter above only lets through names that
                            // are present in the map.
                            String display = apiToDisplay.getOrDefault(name, name);
                            JCheckBox cb = new JCheckBox(display);
                            cb.setBackground(Color.WHITE);
                            cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                            // Each toggle recomputes the Select All state.
                            cb.addActionListener(e -> syncSelectAll());
                            childCheckboxPanel.add(cb);
                            // The map key is the API name, which is what the job receives; the
                            // checkbox text is only the display label.
                            childCheckboxes.put(name, cb);
                        }
                    }
                } catch (Exception ex) {
                    // The message comes from the exception thrown by get(), which wraps the
                    // failure from doInBackground.
                    JLabel err = new JLabel("Failed to load: " + ex.getMessage());
                    err.setFont(new Font("Tahoma", Font.ITALIC, 13));
                    err.setForeground(Color.decode("#d93025"));
                    err.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                    childCheckboxPanel.add(err);
                }
                childCheckboxPanel.revalidate();
                childCheckboxPanel.repaint();
            }
        }.execute();
    }

    /**
     * Assigned in buildChildRecordsSection; loadChildObjects checks it for null before use.
     */
    private JTextField fldChildSearch;

    /** Keeps "Select All" in sync as individual checkboxes are toggled. */
    private void syncSelectAll() {
        // Counts only checkboxes that are in the grid now, so the result reflects the current
        // filter.
        long checked = Arrays.stream(childCheckboxPanel.getComponents())
                .filter(c -> c instanceof JCheckBox)
                .map(c -> (JCheckBox) c)
                .filter(AbstractButton::isSelected)
                .count();
        long total = Arrays.stream(childCheckboxPanel.getComponents())
                .filter(c -> c instanceof JCheckBox)
                .count();
        // Example: 3 shown and 3 checked selects Select All, 2 of 3 clears it, and an empty grid
        // always clears it because of the total > 0 test.
        chkSelectAllChildren.setSelected(total > 0 && checked == total);
    }

    /** Returns the API names of all currently selected child object checkboxes. */
    private List<String> getSelectedChildObjects() {
        // Reads from the map rather than the grid, so a child that is checked but hidden by the
        // search filter is still included, in sorted API-name order.
        return childCheckboxes.entrySet().stream()
                .filter(e -> e.getValue().isSelected())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /** Filters visible child checkboxes based on the search text. */
    private void filterChildCheckboxes(String query) {
        // Matching is a case-insensitive substring test on the checkbox label, not on the API
        // name; null or blank text restores every checkbox.
        String q = query == null ? "" : query.trim().toLowerCase();
        // The grid is rebuilt only from the map, so any status label in it disappears once the
        // filter runs.
        childCheckboxPanel.removeAll();
        for (Map.Entry<String, JCheckBox> e : childCheckboxes.entrySet()) {
            JCheckBox cb = e.getValue();
            if (q.isEmpty() || cb.getText().toLowerCase().contains(q)) {
                childCheckboxPanel.add(cb);
            }
        }
        childCheckboxPanel.revalidate();
        childCheckboxPanel.repaint();
    }

    /** Shows/hides action buttons based on whether "Schedule Export" is selected. */
    private void updateActionButtons() {
        // The null guards let this run before every widget exists; it shows exactly one of the two
        // action buttons and enables the job name only for scheduled mode.
        boolean isScheduled = rbScheduled != null && rbScheduled.isSelected();
        if (btnDownload != null) btnDownload.setVisible(!isScheduled);
        if (btnSchedule != null) btnSchedule.setVisible(isScheduled);
        // Job name validation in startDownload applies only in scheduled mode, which matches this
        // enablement.
        if (pnlJobName  != null) setEnabledRecursive(pnlJobName, isScheduled);
    }

    // ── Schedule section ──────────────────────────────────────────────────

    private JPanel buildScheduleSection() {
        JPanel section = createSection("Export Schedule");

        // Immediate is the default, so the schedule options, job name and Schedule button all
        // start disabled or hidden.
        rbImmediate = rb("Run immediately", true);
        rbScheduled = rb("Schedule Export");
        ButtonGroup timingGroup = new ButtonGroup();
        timingGroup.add(rbImmediate);
        timingGroup.add(rbScheduled);

        JPanel timingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        timingRow.setOpaque(false);
        timingRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        timingRow.add(rbImmediate);
        timingRow.add(rbScheduled);
        section.add(timingRow);

        // Schedule Via mode selector
        rbSchedBuilder = rb("Schedule Builder", true);
        // Builder is the default mode; the two modes share the pnlScheduleOptions section, and
        // only one inner panel is visible at a time.
        rbSchedCron    = rb("Cron Expression");
        ButtonGroup viaGroup = new ButtonGroup();
        viaGroup.add(rbSchedBuilder);
        viaGroup.add(rbSchedCron);

        // Section panel: title "Schedule Via" + mode selector + content
        pnlScheduleOptions = createSection("Schedule Via");

        // Creating pnlScheduleOptions here rather than adding it to the section returned below
        // leaves buildRight to place it as its own block.
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        modeRow.setOpaque(false);
        modeRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        modeRow.add(rbSchedBuilder);
        modeRow.add(rbSchedCron);
        pnlScheduleOptions.add(modeRow);

        // ── Schedule Builder content ──────────────────────────────────────
        pnlBuilderContent = new JPanel();
        pnlBuilderContent.setLayout(new BoxLayout(pnlBuilderContent, BoxLayout.Y_AXIS));
        pnlBuilderContent.setOpaque(false);
        pnlBuilderContent.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        pnlBuilderContent.setBorder(new EmptyBorder(2, 0, 0, 0));

        // Row 1: Frequency + time
        cmbFrequency = new JComboBox<>(new String[]{
                "One-time", "Daily", "Weekly", "Bi-weekly", "Monthly", "Yearly"
        });
        // The fixed maximum size keeps FlowLayout from stretching the combo box.
        cmbFrequency.setFont(new Font("Tahoma", Font.PLAIN, 15));
        cmbFrequency.setPreferredSize(new Dimension(130, 26));
        cmbFrequency.setMaximumSize(new Dimension(130, 26));

        // The models bound the values to 0–23 and 0–59 with defaults of 8 and 0, so startDownload
        // can cast getValue to Integer without range checks.
        spnHour   = new JSpinner(new SpinnerNumberModel(8,  0, 23, 1));
        spnMinute = new JSpinner(new SpinnerNumberModel(0,  0, 59, 1));
        for (JSpinner sp : new JSpinner[]{spnHour, spnMinute}) {
            sp.setFont(new Font("Tahoma", Font.PLAIN, 15));
            sp.setPreferredSize(new Dimension(52, 26));
            sp.setMaximumSize(new Dimension(52, 26));
            ((JSpinner.DefaultEditor) sp.getEditor()).getTextField().setHorizontalAlignment(JTextField.CENTER);
        }

        JLabel lblAt  = new JLabel("at");  lblAt.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JLabel lblCol = new JLabel(":");   lblCol.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel builderRow1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        builderRow1.setOpaque(false);
        builderRow1.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        builderRow1.add(cmbFrequency);
        builderRow1.add(lblAt);
        builderRow1.add(spnHour);
        builderRow1.add(lblCol);
        builderRow1.add(spnMinute);
        pnlBuilderContent.add(builderRow1);

        // Row 2: Start date
        spnStartDate = new JSpinner(new SpinnerDateModel());
        // The editor shows only the date, but the model holds a full Date, which startDownload
        // passes as scheduledAt.
        JSpinner.DateEditor de = new JSpinner.DateEditor(spnStartDate, "yyyy-MM-dd");
        spnStartDate.setEditor(de);
        spnStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnStartDate.setPreferredSize(new Dimension(150, 26));
        spnStartDate.setMaximumSize(new Dimension(150, 26));

        JLabel lblStart = new JLabel("Start:");
        lblStart.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel builderRow2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        builderRow2.setOpaque(false);
        builderRow2.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        builderRow2.add(lblStart);
        builderRow2.add(spnStartDate);
        pnlBuilderContent.add(builderRow2);

        // Row 3: Days-of-week checkboxes (Weekly / Bi-weekly)
        String[] dowNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        // The seven checkboxes are kept in an array so startDownload can map each index to a day
        // number.
        chkDow = new JCheckBox[7];
        pnlDaysOfWeek = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDaysOfWeek.setOpaque(false);
        pnlDaysOfWeek.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        JLabel lblDays = new JLabel("Days:");
        lblDays.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDaysOfWeek.add(lblDays);
        for (int i = 0; i < 7; i++) {
            // Mon to Fri start checked because i < 5 covers indices 0 to 4.
            chkDow[i] = new JCheckBox(dowNames[i], i < 5); // Mon-Fri default
            chkDow[i].setOpaque(false);
            chkDow[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            pnlDaysOfWeek.add(chkDow[i]);
        }
        // Hidden until updateBuilderRows sees Weekly or Bi-weekly; the values are read only for
        // those frequencies.
        pnlDaysOfWeek.setVisible(false);
        pnlBuilderContent.add(pnlDaysOfWeek);

        // Row 4: Day of month spinner (Monthly)
        spnDayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        // Limited to 1–31 by its model; it is shown and read only for Monthly.
        spnDayOfMonth.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnDayOfMonth.setPreferredSize(new Dimension(60, 32));
        spnDayOfMonth.setMaximumSize(new Dimension(60, 32));
        JLabel lblDom = new JLabel("Day of month:");
        lblDom.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDayOfMonth = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDayOfMonth.setOpaque(false);
        pnlDayOfMonth.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        pnlDayOfMonth.add(lblDom);
        pnlDayOfMonth.add(spnDayOfMonth);
        // Hidden until Monthly is chosen.
        pnlDayOfMonth.setVisible(false);
        pnlBuilderContent.add(pnlDayOfMonth);

        // Show/hide conditional rows when frequency changes
        cmbFrequency.addActionListener(e -> updateBuilderRows());

        pnlScheduleOptions.add(pnlBuilderContent);

        // ── Cron Expression content ───────────────────────────────────────
        pnlCronContent = new JPanel();
        pnlCronContent.setLayout(new BoxLayout(pnlCronContent, BoxLayout.Y_AXIS));
        pnlCronContent.setOpaque(false);
        pnlCronContent.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        pnlCronContent.setBorder(new EmptyBorder(2, 0, 0, 0));
        pnlCronContent.setVisible(false);

        // Prefilled with a five-field expression that validateCron accepts: 0, 8, two asterisks
        // and the MON-FRI range.
        fldCronExpr = new JTextField("0 8 * * MON-FRI");
        fldCronExpr.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldCronExpr.setAlignmentX(JTextField.LEFT_ALIGNMENT);
        fldCronExpr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(Color.decode("#6c757d"));
        cronHint.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        // A single space keeps the label's height so the row does not jump when the first result
        // appears.
        lblCronStatus = new JLabel(" ");
        lblCronStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronStatus.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        StyledButton btnValidate = new StyledButton("Validate", StyledButton.Variant.OUTLINE_PRIMARY);
        btnValidate.setPreferredSize(new Dimension(90, 30));
        // An empty string from validateCron means valid; any other text is the first field error,
        // shown in the label.
        btnValidate.addActionListener(e -> {
            String err = validateCron(fldCronExpr.getText().trim());
            if (err.isEmpty())
                lblCronStatus.setText("<html><font color='#28a745'>&#10003; Valid</font></html>");
            else
                lblCronStatus.setText("<html><font color='#d93025'>&#10007; " + err + "</font></html>");
        });

        // An HTML label with a mouse listener stands in for a link; clicking it opens
        // showCronHelp.
        JLabel lblHelp = new JLabel("<html><a href='#'>Need Help?</a></html>");
        lblHelp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblHelp.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        btnRow.add(lblHelp);
        btnRow.add(btnValidate);
        btnRow.add(lblCronStatus);

        pnlCronContent.add(fldCronExpr);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronHint);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(btnRow);

        pnlScheduleOptions.add(pnlCronContent);

        // Mode radio logic
        rbSchedBuilder.addActionListener(e -> { pnlBuilderContent.setVisible(true);  pnlCronContent.setVisible(false); });
        // Switching mode only changes which inner panel is visible; both panels keep their values,
        // and startDownload reads only the active one.
        rbSchedCron.addActionListener(   e -> { pnlBuilderContent.setVisible(false); pnlCronContent.setVisible(true);  });

        // Schedule options + job name: always visible, enable/disable based on mode
        rbScheduled.addActionListener(e -> { setEnabledRecursive(pnlScheduleOptions, true); updateActionButtons(); });
        // Because the options are enabled or disabled as a whole, the hidden inner panel follows
        // too, keeping the two in step when the mode changes later.
        rbImmediate.addActionListener(e -> { setEnabledRecursive(pnlScheduleOptions, false); updateActionButtons(); });
        // Matches the preselected Run immediately option.
        setEnabledRecursive(pnlScheduleOptions, false); // default: greyed out (Immediate selected)

        return section;
    }

    // ── Action methods ────────────────────────────────────────────────────

    private void searchRecords() {
        // Uses the committed selection rather than the field text, so an object must have been
        // picked from the popup.
        String selectedApi = SalesforceClient.apiNameFromDisplay(selectedObjectDisplay);
        if (selectedApi == null || selectedApi.isBlank()) {
            JOptionPane.showMessageDialog(this, "Please select a Salesforce object first.",
                    "No Object Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String nameFilter = fldRecordSearch.getText().trim();

        // The button stays disabled until done() runs, so only one search runs at a time from this
        // button; the Enter key in the field is not blocked.
        btnSearch.setEnabled(false);
        lblSearchStatus.setText("Searching\u2026");
        recordTableModel.clear();

        new SwingWorker<List<RecordRow>, Void>() {
            @Override protected List<RecordRow> doInBackground() throws Exception {
                // Only include Name in query if the object actually has that field
                boolean hasName = objectHasNameField(selectedApi);
                // The query is built in two shapes: with Name when describe reports a Name field,
                // otherwise Id and CreatedDate only.
                String soql;
                if (hasName) {
                    // Example: object Account with filter Acme gives SELECT Id, Name, CreatedDate
                    // FROM Account WHERE Name LIKE '%Acme%' ORDER BY CreatedDate DESC LIMIT 200.
                    soql = "SELECT Id, Name, CreatedDate FROM " + selectedApi;
                    if (!nameFilter.isEmpty()) {
                        // Escape backslashes first, then quotes, so the literal cannot be terminated
                        soql += " WHERE Name LIKE '%" + nameFilter.replace("\\", "\\\\").replace("'", "\\'") + "%'";
                    }
                } else {
                    // Without a Name field the typed filter is ignored, and the newest records are
                    // listed unfiltered.
                    soql = "SELECT Id, CreatedDate FROM " + selectedApi;
                }
                // Results are capped at the 200 most recently created records.
                soql += " ORDER BY CreatedDate DESC LIMIT 200";
                JSONObject result = sfClient.soqlQuery(soql);
                JSONArray records = result.optJSONArray("records");
                List<RecordRow> rows = new ArrayList<>();
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject o = records.getJSONObject(i);
                        String id      = o.optString("Id", "");
                        // Rows of objects without a Name field get an empty name rather than a
                        // query error.
                        String name    = hasName ? o.optString("Name", "") : "";
                        String created = o.optString("CreatedDate", "");
                        // Keeps characters 0–9 and 11–15, so a value shaped like
                        // yyyy-MM-ddTHH:mm:ss... becomes yyyy-MM-dd HH:mm; shorter values are
                        // shown unchanged.
                        if (created.length() >= 16) created = created.substring(0, 10) + " " + created.substring(11, 16);
                        rows.add(new RecordRow(id, name, created));
                    }
                }
                return rows;
            }
            // The button is re-enabled before get(), so it recovers on both success and failure.
            @Override protected void done() {
                btnSearch.setEnabled(true);
                try {
                    List<RecordRow> rows = get();
                    recordTableModel.setRows(rows);
                    lblSearchStatus.setText(rows.isEmpty() ? "No records found."
                            : rows.size() + " record(s) found. Check boxes to select.");
                } catch (Exception ex) {
                    // get() wraps background failures, so the cause carries the message from the
                    // client call.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    lblSearchStatus.setText("Search failed: " + cause.getMessage());
                }
            }
        }.execute();
    }

    /** Returns true if the given object has a field named "Name". */
    private boolean objectHasNameField(String objectName) {
        // Costs one describe call per search; any exception, or a response without a fields array,
        // is treated as no Name field, which leaves the search working with the reduced query.
        try {
            JSONObject describe = sfClient.describeSObject(objectName);
            JSONArray fields = describe.optJSONArray("fields");
            if (fields == null) return false;
            for (int i = 0; i < fields.length(); i++) {
                if ("Name".equals(fields.getJSONObject(i).optString("name"))) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the link as the connection's instance URL, a slash and the record Id.
     */
    private void openRecordInBrowser(String recordId) {
        try {
            String instanceUrl = sfClient.getConnection().getInstanceUrl();
            // Returns quietly when there is no instance URL, so the click does nothing.
            if (instanceUrl == null || instanceUrl.isBlank()) return;
            // Any failure here or in Desktop.browse, such as a bad URI or no desktop support,
            // lands in the catch and is shown in a dialog.
            URI uri = new URI(instanceUrl + "/" + recordId);
            Desktop.getDesktop().browse(uri);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not open browser: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Validates the form, copies every setting into a new DownloadJob, and then either saves it
     * with the scheduler or runs it at once with a progress dialog.
     */
    private void startDownload() {
        String sobjectName = SalesforceClient.apiNameFromDisplay(selectedObjectDisplay);
        String outputDir   = fldOutputDir.getText().trim();

        // Checks run in a fixed order (object, checked records, output folder, then job name and
        // duplicates for scheduled mode), and each failure shows a dialog and returns before
        // anything is saved or started.
        if (sobjectName == null || sobjectName.isBlank()) {
            JOptionPane.showMessageDialog(this, "Please select a Salesforce object.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<String> selectedIds = recordTableModel.getCheckedIds();
        if (selectedIds.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please search for records and check at least one to download.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (outputDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.",
                    "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The timing radio, not the button pressed, decides between saving and running.
        boolean isScheduled = rbScheduled != null && rbScheduled.isSelected();

        // Job name — required only when "Schedule Export" is selected
        String jobName = null;
        if (isScheduled) {
            // Trims the name, so a name of only spaces counts as empty.
            jobName = (fldJobName != null) ? fldJobName.getText().trim() : "";
            if (jobName.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Job Name is required before saving a scheduled job.",
                        "Job Name Required", JOptionPane.WARNING_MESSAGE);
                if (fldJobName != null) fldJobName.requestFocusInWindow();
                return;
            }
            final String finalJobName = jobName;
            // The duplicate test ignores case, so "Nightly" clashes with an existing "nightly".
            if (jobScheduler.getAllJobs().stream()
                    .anyMatch(j -> finalJobName.equalsIgnoreCase(j.getName()))) {
                JOptionPane.showMessageDialog(this,
                        "A job named \"" + jobName + "\" already exists.\nPlease choose a different name.",
                        "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                if (fldJobName != null) { fldJobName.requestFocusInWindow(); fldJobName.selectAll(); }
                return;
            }
        }

        // Every job gets a fresh random UUID, so repeated runs of the same settings are stored as
        // separate jobs.
        DownloadJob job = new DownloadJob();
        job.setId(UUID.randomUUID().toString());
        job.setConnectionId(connectionId);
        job.setJobType(DownloadJob.JobType.RECORD_DOWNLOAD);
        job.setOutputDirectory(outputDir);
        job.setRecordIds(selectedIds);
        job.setSobjectNames(List.of(sobjectName));
        // Immediate runs get a generated name with the current time to the minute, in the form
        // Record Download yyyy-MM-dd HH:mm.
        job.setName(jobName != null && !jobName.isEmpty() ? jobName
                : "Record Download " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));

        // The child check comes after the job object is built but still before any save or run, so
        // returning here leaves no side effects.
        boolean includeChildren = chkIncludeChildren.isSelected();
        job.setIncludeChildren(includeChildren);
        if (includeChildren) {
            List<String> selectedChildren = getSelectedChildObjects();
            // With children enabled, at least one checked child is required, counting checked ones
            // hidden by the filter.
            if (selectedChildren.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "\"Include files from child records\" is checked but no child objects are selected.\n"
                        + "Please select at least one child object, or uncheck the option.",
                        "No Child Objects Selected", JOptionPane.WARNING_MESSAGE);
                return; // stay on screen — user must fix before proceeding
            }
            job.setChildObjectNames(selectedChildren);
        }

        // Original name is the fallback whenever Record ID is not selected.
        job.setNamingMode(rbNamingRecordId.isSelected() ? DownloadJob.NamingMode.RECORD_ID
                : DownloadJob.NamingMode.ORIGINAL);
        job.setGroupByRecord(chkGroupByRecord.isSelected());
        // The folder mode is stored even when grouping is off; the two radios stay selected in the
        // disabled panel.
        job.setGroupFolderMode(rbFolderById != null && rbFolderById.isSelected()
                ? DownloadJob.GroupFolderMode.BY_ID : DownloadJob.GroupFolderMode.BY_NAME);
        job.setIncrementalMode(chkIncremental.isSelected());

        // Starts from both types and is narrowed only when one of the other two radios is
        // selected.
        DownloadJob.FileType ft = DownloadJob.FileType.FILES_AND_ATTACHMENTS;
        if (rbFtFiles.isSelected())       ft = DownloadJob.FileType.FILES;
        else if (rbFtAttachments.isSelected()) ft = DownloadJob.FileType.ATTACHMENTS;
        job.setFileType(ft);

        if (isScheduled) {
            // Cron text is validated again here because the Validate button is optional.
            if (rbSchedCron.isSelected()) {
                String cronExpr = fldCronExpr.getText().trim();
                String cronErr  = validateCron(cronExpr);
                if (!cronErr.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Invalid cron expression:\n" + cronErr,
                            "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
                job.setCronExpression(cronExpr);
                // Cron jobs also carry ScheduleType ONE_TIME alongside ScheduleMode CRON and the
                // expression.
                job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);
            } else {
                job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);
                DownloadJob.ScheduleType st;
                // The cases must match the combo strings exactly; One-time and any unmatched text
                // fall to ONE_TIME.
                switch ((String) cmbFrequency.getSelectedItem()) {
                    case "Daily"     -> st = DownloadJob.ScheduleType.DAILY;
                    case "Weekly"    -> st = DownloadJob.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> st = DownloadJob.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> st = DownloadJob.ScheduleType.MONTHLY;
                    case "Yearly"    -> st = DownloadJob.ScheduleType.YEARLY;
                    default          -> st = DownloadJob.ScheduleType.ONE_TIME;
                }
                job.setScheduleType(st);
                int hr = (Integer) spnHour.getValue();
                int mn = (Integer) spnMinute.getValue();
                // Zero-pads both parts, so hour 8 and minute 5 become "08:05".
                job.setScheduleTime(String.format("%02d:%02d", hr, mn));
                // Takes the spinner's whole Date as an Instant; the hour and minute chosen above
                // travel separately in scheduleTime.
                job.setScheduledAt(((Date) spnStartDate.getValue()).toInstant());
                if (st == DownloadJob.ScheduleType.WEEKLY || st == DownloadJob.ScheduleType.BIWEEKLY) {
                    List<Integer> days = new ArrayList<>();
                    // Maps checked indices to 1-based days: Mon and Wed checked give [1, 3]; an
                    // empty list is stored if none are checked.
                    for (int i = 0; i < 7; i++) { if (chkDow[i].isSelected()) days.add(i + 1); }
                    job.setScheduleDaysOfWeek(days);
                }
                if (st == DownloadJob.ScheduleType.MONTHLY) {
                    // The spinner model keeps this within 1–31.
                    job.setScheduleDayOfMonth((Integer) spnDayOfMonth.getValue());
                }
            }
            try {
                // Any exception from addJob is shown in a dialog and leaves the form as it was.
                jobScheduler.addJob(job);
                JOptionPane.showMessageDialog(this,
                        "Job \"" + job.getName() + "\" saved successfully!", "Saved", JOptionPane.INFORMATION_MESSAGE);
                // After a successful save, only the job name is cleared, so a second save with the
                // same name would hit the duplicate check.
                fldJobName.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // Runs the job now with ScheduleType IMMEDIATE; nothing is registered with the
            // scheduler except the history saved at the end.
            job.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
            try {
                // Each manual run writes to a fresh Manual_yyyyMMdd_HHmmss folder inside the
                // chosen directory; if it cannot be created, the run stops before the dialog
                // opens.
                String manualTs  = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path   manualDir = Path.of(job.getOutputDirectory()).resolve("Manual_" + manualTs);
                Files.createDirectories(manualDir);
                job.setOutputDirectory(manualDir.toString());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not create output folder:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // For incremental runs, the cut-off comes from the scheduler's last manual run stored
            // under "From Records", the same type name this run's history is saved with below.
            if (job.isIncrementalMode() && job.getLastRunAt() == null) {
                Instant prev = jobScheduler.getLastManualRunDate("From Records");
                if (prev != null) job.setLastRunAt(prev);
            }
            // The title counts checked records; the dialog's owner is the tab's window, cast to
            // Frame.
            ExportProgressDialog progressDlg = new ExportProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this),
                    "Downloading from " + selectedIds.size() + " Records",
                    job.getFileType());
            // Child cards are added only for a run that includes children, in the sorted order of
            // the selected names.
            if (job.isIncludeChildren() && !job.getChildObjectNames().isEmpty()) {
                progressDlg.addChildObjectCards(job.getChildObjectNames());
            }
            // Cancel is forwarded to DownloadService.cancel.
            progressDlg.setCancelCallback(() -> downloadService.cancel());
            progressDlg.setOutputDirectory(job.getOutputDirectory());
            // RUNNING marks a child card active, COMPLETED finishes it with false, and any other
            // status finishes it with true; the finally block below clears this callback.
            downloadService.setChildStatusCallback(status -> {
                if (status.status() == DownloadService.ChildObjectStatus.Status.RUNNING) {
                    progressDlg.setChildObjectRunning(status.name());
                } else if (status.status() == DownloadService.ChildObjectStatus.Status.COMPLETED) {
                    progressDlg.setChildObjectComplete(status.name(), false);
                } else {
                    progressDlg.setChildObjectComplete(status.name(), true);
                }
            });
            final JobHistory[] histRef = {null};
            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                // The history is filled in on the worker thread and saved in the finally block,
                // whether the run ends normally or not.
                @Override protected Void doInBackground() throws Exception {
                    JobHistory history = new JobHistory();
                    histRef[0] = history;
                    history.setJobName(job.getName());
                    // This type name is the key getLastManualRunDate is queried with for
                    // incremental runs.
                    history.setJobTypeName("From Records");
                    history.setSource("MANUAL");
                    history.setOutputDirectory(job.getOutputDirectory() != null
                            ? job.getOutputDirectory() : "");
                    history.setStartedAt(Instant.now());
                    history.setStatus(JobHistory.Status.RUNNING);
                    try {
                        // Each progress report also sets the success count to the files completed
                        // so far and resets the error count shown to 0.
                        downloadService.executeJob(job, history, info -> {
                            progressDlg.updateProgress(info);
                            progressDlg.setSuccessCount(info.filesCompleted());
                            progressDlg.setErrorCount(0);
                        });
                        history.setFinishedAt(Instant.now());
                        // PARTIAL or SUCCESS depends on the error count left on the history after
                        // executeJob returns normally.
                        history.setStatus(history.getErrorCount() > 0
                                ? JobHistory.Status.PARTIAL : JobHistory.Status.SUCCESS);
                    } catch (Exception ex) {
                        // Records the failure on the history before rethrowing.
                        history.setFinishedAt(Instant.now());
                        history.setStatus(JobHistory.Status.EXCEPTION);
                        history.setErrorMessage(ex.getMessage());
                        // Rethrowing skips onComplete below and sends the exception to done(),
                        // where get() surfaces it for onFailed.
                        throw ex;
                    } finally {
                        // Clears the callback so later runs do not report into this dialog.
                        downloadService.setChildStatusCallback(null);
                        // A Throwable that is not an Exception skips the catch, which leaves the
                        // status RUNNING; this marks such a run EXCEPTION with a finish time.
                        if (history.getStatus() == JobHistory.Status.RUNNING) {
                            history.setStatus(JobHistory.Status.EXCEPTION);
                            history.setFinishedAt(Instant.now());
                        }
                        // A failure to save the history is swallowed, so it never replaces the
                        // run's own outcome or blocks the completion report.
                        try { jobScheduler.saveHistory(history); } catch (Exception ignored) {}
                    }
                    // Reached only after a normal return; any error message left on the history is
                    // logged before the totals are shown.
                    if (history.getErrorMessage() != null) progressDlg.appendLog("ERROR: " + history.getErrorMessage());
                    progressDlg.onComplete(history.getSuccessCount(), history.getErrorCount(),
                            history.getTotalBytesDownloaded());
                    return null;
                }
                // get() rethrows anything doInBackground threw, and the dialog receives
                // FileUtil.rootMessage of it.
                @Override protected void done() {
                    try { get(); } catch (Exception ex) {
                        progressDlg.onFailed(FileUtil.rootMessage(ex));
                    }
                }
            };
            // The dialog is shown before the worker starts.
            progressDlg.setVisible(true);
            worker.execute();
        }
    }

    /**
     * Runs once from the constructor; the returned display strings feed both the typeahead and the
     * label lookup that child loading filters against.
     */
    private void loadObjects() {
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() throws Exception {
                return sfClient.getQueryableSObjects();
            }
            @Override protected void done() {
                try {
                    // If loading fails, allObjects stays empty, so the typeahead lists nothing and
                    // every child relationship is filtered out; the failure is shown.
                    allObjects = get();
                    // Build API → display lookup map
                    apiToDisplay.clear();
                    // Each display string is mapped back by its API name; if two strings share an
                    // API name, the later one wins.
                    for (String d : allObjects) {
                        String api = SalesforceClient.apiNameFromDisplay(d);
                        apiToDisplay.put(api, d);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(RecordDownloadTab.this, "Could not load objects: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /** Commits a selected object display string into the search field without triggering popup. */
    private void commitObject(String display, JPopupMenu popup) {
        // Raising objCommitting before setText and lowering it right after matters because setText
        // fires the document listener synchronously, and without the flag the popup would reopen
        // over the committed value.
        objCommitting = true;
        fldObjectSearch.setText(display);
        objCommitting = false;
        popup.setVisible(false);
        // Recording the selection only here means typing alone never changes which object later
        // actions use.
        selectedObjectDisplay = display;
        // Reload child objects if the checkbox is already checked
        if (chkIncludeChildren != null && chkIncludeChildren.isSelected()) {
            String apiName = SalesforceClient.apiNameFromDisplay(display);
            if (apiName != null && !apiName.isBlank()) loadChildObjects(apiName);
        }
    }

    /** Shows/hides builder rows based on frequency selection. */
    private void updateBuilderRows() {
        // Null or unlisted text hides both conditional rows, as happens for One-time, Daily and
        // Yearly.
        String freq = (String) cmbFrequency.getSelectedItem();
        boolean dow = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
        boolean dom = "Monthly".equals(freq);
        pnlDaysOfWeek.setVisible(dow);
        pnlDayOfMonth.setVisible(dom);
    }

    /**
     * Walks the whole component tree, so labels, radios, spinner parts and scroll panes inside the
     * given panel all follow; components added later start in their own default state.
     */
    private static void setEnabledRecursive(Component comp, boolean enabled) {
        comp.setEnabled(enabled);
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                setEnabledRecursive(child, enabled);
            }
        }
    }

    /**
     * Returns an empty string when valid, otherwise a message naming the first failing field;
     * checking stops at that field.
     */
    private static String validateCron(String expr) {
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        // Splits on runs of whitespace, so extra spaces between fields are accepted, but any count
        // other than five is rejected.
        String[] p = expr.trim().split("\\s+");
        if (p.length != 5) return "Expected 5 fields, got " + p.length + ".";
        // Ranges by position: minute 0–59, hour 0–23, day 1–31, month 1–12, weekday 0–7.
        int[][] rng = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[] nm = {"minute","hour","day","month","weekday"};
        // Only month and weekday accept three-letter names, matched without regard to case; a name
        // in any other field is reported as unrecognised.
        String[][] nn = {null,null,null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}};
        for (int i = 0; i < 5; i++) {
            // Example: "60 8 * * *" returns "Field 'minute': Value 60 out of [0..59]."
            String err = validateCronField(p[i], rng[i][0], rng[i][1], nn[i]);
            if (err != null) return "Field '" + nm[i] + "': " + err;
        }
        return "";
    }

    /**
     * Checks one field recursively, returning null when it is valid or an error message; step is
     * tested first, then list, then range, then a single name or number.
     */
    private static String validateCronField(String f, int lo, int hi, String[] names) {
        // Asterisk and question mark are accepted alone in every field.
        if ("*".equals(f) || "?".equals(f)) return null;
        if (f.contains("/")) {
            String[] sp = f.split("/", 2);
            if (!"*".equals(sp[0])) { String e = validateCronField(sp[0], lo, hi, names); if (e != null) return e; }
            try { int s = Integer.parseInt(sp[1]); return s >= 1 ? null : "Step must be >= 1."; }
            catch (NumberFormatException ex) { return "Invalid step: " + sp[1]; }
        }
        // Lists split before ranges, so "1-5,10" is checked as the range 1-5 and then the value
        // 10; empty parts fail as unrecognised.
        if (f.contains(",")) {
            for (String part : f.split(",")) { String e = validateCronField(part.trim(), lo, hi, names); if (e != null) return e; }
            return null;
        }
        // Each endpoint of a range is checked on its own: "MON-FRI" passes because both names are
        // in the weekday list.
        if (f.contains("-")) {
            String[] sp = f.split("-", 2);
            String e1 = validateCronField(sp[0], lo, hi, names);
            String e2 = validateCronField(sp[1], lo, hi, names);
            return e1 != null ? e1 : e2;
        }
        // Name matching comes before number parsing, so "mon" is valid in the weekday field.
        if (names != null) for (String n : names) if (n.equalsIgnoreCase(f)) return null;
        // A number outside [lo..hi] gives a range message; anything that is not a number or a
        // known name gives "Unrecognised".
        try { int v = Integer.parseInt(f); return (v >= lo && v <= hi) ? null : "Value " + v + " out of [" + lo + ".." + hi + "]."; }
        catch (NumberFormatException ex) { return "Unrecognised: " + f; }
    }

    /**
     * Shows a static help message in a dialog owned by the tab's window; nothing in it is read
     * back.
     */
    private void showCronHelp() {
        JLabel msg = new JLabel("<html><body style='font-family:Segoe UI;font-size:12px;width:460px'>"
            + "<h3>5-field cron: minute  hour  day  month  weekday</h3>"
            + "<p>Examples: <code>0 8 * * *</code> (daily 8 AM) &nbsp; "
            + "<code>30 17 * * MON-FRI</code> (weekdays 5:30 PM) &nbsp; "
            + "<code>0 9 1 * *</code> (1st of month 9 AM)</p>"
            + "<p>Special chars: <b>*</b> any &nbsp; <b>/</b> step &nbsp; "
            + "<b>-</b> range &nbsp; <b>,</b> list</p>"
            + "</body></html>");
        msg.setBorder(new EmptyBorder(8, 8, 8, 8));
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), msg,
                "Cron Help", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The chooser opens at the current output path and allows only directories; cancelling leaves
     * the field and listeners untouched.
     */
    private void browseOutputDir() {
        JFileChooser fc = new JFileChooser(fldOutputDir.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String path = fc.getSelectedFile().getAbsolutePath();
            fldOutputDir.setText(path);
            // Listeners get the new absolute path after the field has been updated.
            outputDirListeners.forEach(l -> l.accept(path));
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private JPanel createSection(String title) {
        // Every section is a vertical BoxLayout panel with a titled border and inner padding.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(
                new TitledBorder(new LineBorder(Color.decode("#dee2e6")),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")),
                new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // The unbounded maximum lets a section take any height in its parent BoxLayout; sections
        // that must stay small cap themselves.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    private JRadioButton rb(String text) { return rb(text, false); }
    /**
     * Used by both overloads so every radio button shares the same transparency, font and left
     * alignment.
     */
    private JRadioButton rb(String text, boolean sel) {
        JRadioButton btn = new JRadioButton(text, sel);
        btn.setOpaque(false);
        btn.setFont(new Font("Tahoma", Font.PLAIN, 15));
        btn.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
        return btn;
    }

    // ── Inner model classes ───────────────────────────────────────────────

    private static class HyperlinkRenderer extends DefaultTableCellRenderer {
        /**
         * Reuses the default renderer for selection and focus handling, then wraps the value in
         * underlined HTML with a fixed colour; the click and cursor behaviour live in the table's
         * listeners.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setText("<html><u>" + (value != null ? value.toString() : "") + "</u></html>");
            setForeground(Color.decode("#1565c0"));
            setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
            return this;
        }
    }

    /**
     * One search result; only checked changes after construction, through the table's checkbox
     * column.
     */
    private static class RecordRow {
        boolean checked = false;
        final String id, name, createdDate;
        RecordRow(String id, String name, String createdDate) {
            this.id = id; this.name = name; this.createdDate = createdDate;
        }
    }

    /**
     * Backs the record table: column 0 is the editable checkbox, columns 1–3 show Id, name and
     * created date.
     */
    private static class RecordTableModel extends AbstractTableModel {
        private static final String[] COLS = {"", "Id", "Name", "Created Date"};
        private final List<RecordRow> rows = new ArrayList<>();

        /**
         * Copies the given rows into the model's own list, so later changes to the caller's list
         * do not affect the table.
         */
        void setRows(List<RecordRow> r) { rows.clear(); rows.addAll(r); fireTableDataChanged(); }
        void clear() { rows.clear(); fireTableDataChanged(); }

        /**
         * Returns Ids in table order; the list is empty when nothing is checked, which
         * startDownload rejects.
         */
        List<String> getCheckedIds() {
            List<String> ids = new ArrayList<>();
            for (RecordRow r : rows) if (r.checked) ids.add(r.id);
            return ids;
        }

        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return COLS.length; }
        @Override public String getColumnName(int col) { return COLS[col]; }
        /**
         * Only the checkbox column is editable, so Id, name and date cannot be changed in the
         * table.
         */
        @Override public boolean isCellEditable(int row, int col) { return col == 0; }
        /**
         * Declaring Boolean for column 0 is what makes JTable use a checkbox renderer and editor
         * there.
         */
        @Override public Class<?> getColumnClass(int col) { return col == 0 ? Boolean.class : String.class; }

        @Override
        public Object getValueAt(int row, int col) {
            RecordRow r = rows.get(row);
            // The default branch returns an empty string for columns outside 0 to 3.
            return switch (col) {
                case 0 -> r.checked;
                case 1 -> r.id;
                case 2 -> r.name;
                case 3 -> r.createdDate;
                default -> "";
            };
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Boolean.TRUE.equals treats null or any non-Boolean as unchecked; writes to other
            // columns are ignored.
            if (col == 0) { rows.get(row).checked = Boolean.TRUE.equals(value); fireTableCellUpdated(row, col); }
        }
    }
}
