/*
 * Collects options for exporting Note records (format, merge layout, file naming, object scope,
 * filters, output folder and schedule) and turns them into a DownloadJob. The constructor builds
 * every widget first, then starts two background loads that fill fieldComboModel with filterable
 * Note fields and objectsModel with queryable object names. Filter rows are edited through
 * FilterTableModel, and buildJob validates the filter logic and cron text before buildWhereClause
 * and buildCondition turn the rows into a WHERE clause. startExport either runs the job at once
 * through downloadService behind a progress dialog and records a JobHistory, or hands it to
 * jobScheduler after checking the job name. Radio and checkbox listeners drive the enabled and
 * visible state of each section through setEnabledRecursive, and the filters count only while
 * their section is enabled.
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
import java.util.Enumeration;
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
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab for configuring and running a Notes download job.
 */
public class NotesDownloadTab extends JPanel {

    /**
     * Used from background workers for the Note describe call and the object list, and statically
     * by buildJob to turn a list entry into an API name.
     */
    private final SalesforceClient sfClient;
    /**
     * Runs immediate exports inside startExport's worker; its cancel method is handed to the
     * progress dialog as the cancel action.
     */
    private final DownloadService  downloadService;
    /**
     * Supplies the last manual run date for incremental exports, stores run history, lists
     * existing jobs for the name check and stores new scheduled jobs.
     */
    private final JobScheduler     jobScheduler;
    /**
     * Copied into every job that buildJob creates.
     */
    private final String           connectionId;

    // Object scope
    private JRadioButton   rbAllObjects;
    /**
     * When selected, enables the list and the search field, and the filter section follows whether
     * a list entry is selected.
     */
    private JRadioButton   rbSpecificObjects;
    /**
     * Each insert or removal re-runs filterObjects; the field paints its own hint text while empty
     * and unfocused.
     */
    private JTextField     fldObjectSearch;
    /**
     * filterObjects swaps this list's model, so getSelectedValue reads from the filtered model and
     * not from objectsModel.
     */
    private JList<String>  lstObjects;
    /**
     * Complete set of object names filled once by loadObjects; after the first search the list
     * shows a filtered copy instead.
     */
    private DefaultListModel<String> objectsModel;

    // Format
    private JRadioButton rbFmtTxt;
    /**
     * buildJob maps PDF and DOC to their names and treats every other choice as TXT.
     */
    private JRadioButton rbFmtPdf;
    private JRadioButton rbFmtDoc;

    // Mode
    private JRadioButton rbIndividual;
    /**
     * Selecting it enables the merge options; buildJob then reads the page layout and the
     * separator.
     */
    private JRadioButton rbMerged;

    // Merge layout options (only enabled when Merged is selected)
    private JPanel       pnlMergeOptions;
    /**
     * Same page keeps the separator row enabled; New page disables it and buildJob leaves the
     * separator unset.
     */
    private JRadioButton rbSamePage;
    private JRadioButton rbNewPage;
    private JTextField   fldSeparator;
    /**
     * Toggled as one unit by setEnabledRecursive, so the label and field always share one enabled
     * state.
     */
    private JPanel       separatorRow;   // container for the separator label+field

    // File Naming mode
    private JRadioButton rbNamingOriginal;
    /**
     * buildJob stores RECORD_ID when this is selected and ORIGINAL otherwise.
     */
    private JRadioButton rbNamingRecordId;

    // Schedule timing
    private JRadioButton   rbImmediate;
    /**
     * Selecting it enables the schedule options and the job name, swaps the action buttons, and
     * sends buildJob and startExport down their scheduling paths.
     */
    private JRadioButton   rbScheduled;

    // Schedule Via sub-options (Builder vs Cron)
    private JRadioButton   rbSchedBuilder;
    /**
     * Cron and Builder only swap which content panel is visible; buildJob reads this button to
     * decide which one to use.
     */
    private JRadioButton   rbSchedCron;
    private JPanel         pnlScheduleOptions;
    private JPanel         pnlBuilderContent;
    /**
     * Hidden until Cron Expression is chosen; its text is checked by validateCron both on Validate
     * and in buildJob.
     */
    private JPanel         pnlCronContent;

    // Schedule builder fields (inside pnlBuilderContent)
    private JComboBox<String> cmbFrequency;
    /**
     * Hour and minute are combined into an HH:mm string by buildJob.
     */
    private JSpinner          spnHour;
    private JSpinner          spnMinute;
    /**
     * Only its date part is shown; buildJob stores the whole value as an Instant.
     */
    private JSpinner          spnStartDate;
    private JPanel            pnlDaysOfWeek;
    private JPanel            pnlDayOfMonth;
    /**
     * Index 0 is Mon and index 6 is Sun; buildJob stores index plus one, so Mon is 1 and Sun is 7.
     */
    private JCheckBox[]       chkDow;
    /**
     * Used only when the frequency is Monthly.
     */
    private JSpinner          spnDayOfMonth;

    // Cron expression fields (inside pnlCronContent)
    private JTextField        fldCronExpr;
    /**
     * Shows the result of the last Validate click as HTML text.
     */
    private JLabel            lblCronStatus;

    // Filters
    static final class FieldMeta {
        /**
         * One field from the Note describe result; type is the lowercased describe type and
         * picklistValues holds only active values.
         */
        final String label, apiName, type;
        final List<String> picklistValues;
        FieldMeta(String label, String apiName, String type, List<String> picklistValues) {
            this.label = label; this.apiName = apiName; this.type = type;
            this.picklistValues = picklistValues;
        }
        /**
         * Used by the field renderer, the combo popup renderer and toString, so every place shows
         * fields as "Label (ApiName)".
         */
        String displayName() { return label + " (" + apiName + ")"; }
        @Override public String toString() { return displayName(); }
        /**
         * Equality and hashing use only apiName, which lets setSelectedItem in the Field editor
         * and setValueAt's change check match entries built from separate lists.
         */
        @Override public boolean equals(Object o) { return o instanceof FieldMeta f && apiName.equals(f.apiName); }
        @Override public int hashCode() { return apiName.hashCode(); }

        /**
         * Maps a field type to the operator labels the Operator editor offers; the first label
         * becomes the default when a field is chosen, and every label must be understood by
         * buildCondition. Types not listed, including the "string" fallback for an empty row, get
         * the text operators.
         */
        static List<String> operatorsFor(String type) {
            return switch (type) {
                case "int", "double", "currency", "percent" ->
                    List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "date", "datetime" ->
                    List.of("Equals", "Not Equals", "Greater Than", "Less Than", "Greater or Equal", "Less or Equal");
                case "boolean" -> List.of("Equals");
                case "picklist" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                case "multipicklist" -> List.of("INCLUDES", "EXCLUDES");
                case "id", "reference" -> List.of("Equals", "Not Equals", "IN", "NOT IN");
                default -> List.of("Equals", "Not Equals", "Contains", "Does Not Contain", "Starts With");
            };
        }
    }

    /**
     * Mutable state of one filter row; field stays null until a field is chosen, and the row is
     * skipped by buildWhereClause until it has both a field and a non-blank value.
     */
    static final class FilterRow {
        FieldMeta field = null;
        String    operator = "Equals";
        String    value    = "";

        /**
         * Choosing a field resets the row so the operator always belongs to the field's type: a
         * picklist field starts at "Equals" and a multipicklist field at "INCLUDES", and any old
         * value is cleared. A null field falls back to the text operators.
         */
        void setField(FieldMeta f) {
            this.field = f;
            List<String> ops = FieldMeta.operatorsFor(f != null ? f.type : "string");
            this.operator = ops.isEmpty() ? "Equals" : ops.get(0);
            this.value = "";
        }
    }

    /**
     * Master list of filterable Note fields filled by loadNoteFields; it is not shown directly,
     * since the Field editor copies from it on every edit and drops fields already used in other
     * rows.
     */
    private final DefaultComboBoxModel<FieldMeta> fieldComboModel = new DefaultComboBoxModel<>();

    /** Custom table model for the filter rows. */
    private final class FilterTableModel extends AbstractTableModel {
        /**
         * Five columns: the row number, which cannot be edited, the three filter parts, and the
         * delete marker.
         */
        private static final String[] COLS =
            { "#", "Field", "Operator", "Value", "" };
        /**
         * List order gives the row numbers shown in "#" and used in the filter logic text.
         */
        private final List<FilterRow> rows = new ArrayList<>();

        /**
         * The insert event also reaches the model listener that shows the filter logic panel once
         * two rows exist.
         */
        void addRow()           { rows.add(new FilterRow()); fireTableRowsInserted(rows.size()-1, rows.size()-1); }
        /**
         * Indexes out of range are ignored. Removing a row shifts later rows down one number, and
         * the filter logic text is not changed to match.
         */
        void removeRow(int idx) {
            if (idx >= 0 && idx < rows.size()) {
                rows.remove(idx);
                // Use fireTableDataChanged so all # columns renumber correctly
                fireTableDataChanged();
            }
        }
        /**
         * Returns the live row, so callers such as the Field and Operator editors read its current
         * field directly.
         */
        FilterRow getRow(int i) { return rows.get(i); }
        /**
         * buildWhereClause reads the rows through this read-only view.
         */
        List<FilterRow> getRows() { return Collections.unmodifiableList(rows); }

        /** Returns the set of API names already selected in rows other than the given index. */
        Set<String> getUsedApiNames(int excludeRow) {
            // The Field editor passes the row it edits, so that row's own field stays available.
            // Example: with row 0 on CreatedDate and row 1 on Title, editing row 1 returns
            // {CreatedDate}, so Title is still offered there.
            Set<String> used = new HashSet<>();
            for (int i = 0; i < rows.size(); i++)
                if (i != excludeRow && rows.get(i).field != null)
                    used.add(rows.get(i).field.apiName);
            return used;
        }

        @Override public int     getRowCount()    { return rows.size(); }
        @Override public int     getColumnCount() { return COLS.length; }
        @Override public String  getColumnName(int c) { return COLS[c]; }
        /**
         * Every column except "#" opens an editor; the × column uses DeleteButtonEditor.
         */
        @Override public boolean isCellEditable(int r, int c) { return c != 0; }

        @Override public Object getValueAt(int r, int c) {
            FilterRow fr = rows.get(r);
            return switch (c) {
                // The number is computed from the index, so a deletion renumbers every later row
                // with no stored counter.
                case 0 -> r + 1;
                case 1 -> fr.field;
                case 2 -> fr.operator;
                case 3 -> fr.value;
                case 4 -> "×";
                default -> null;
            };
        }

        @Override public void setValueAt(Object aValue, int r, int c) {
            // The editors commit here; the field column fires a whole-row update and returns
            // early, while the other columns fall through to a single-cell update.
            FilterRow fr = rows.get(r);
            switch (c) {
                case 1 -> {
                    // A value that is not a FieldMeta, such as a null from an empty combo, leaves
                    // the row unchanged and only fires a single-cell update.
                    if (aValue instanceof FieldMeta fm) {
                        // Only a different field resets the row's operator and value.
                        if (!fm.equals(fr.field)) fr.setField(fm);
                        // Operator and value were reset as well, so refresh the whole row
                        fireTableRowsUpdated(r, r);
                        // Returning skips the single-cell update, since the whole row was already
                        // fired.
                        return;
                    }
                }
                // A null operator is stored as "=", which buildCondition passes through unchanged
                // as the SOQL operator.
                case 2 -> fr.operator = aValue != null ? aValue.toString() : "=";
                // Multi-select values arrive here joined with ";", the form buildCondition splits
                // on.
                case 3 -> fr.value    = aValue != null ? aValue.toString() : "";
            }
            fireTableCellUpdated(r, c);
        }
    }

    /**
     * Created in buildFiltersPanel before the table, whose editor logic reads it.
     */
    private FilterTableModel filterTableModel;
    private JTable           filterTable;
    /**
     * Its enabled state is what buildJob checks to decide whether filters apply at all.
     */
    private JPanel           filterSectionPanel;
    /**
     * Read only while the table has two or more rows, both by buildJob's validation and by
     * buildWhereClause.
     */
    private JTextField       txtFilterLogic;   // e.g. "(1 AND 2) OR 3"
    /**
     * Shown and hidden by a listener on filterTableModel rather than by the add and delete
     * actions.
     */
    private JPanel           filterLogicPanel; // hidden by default; shown when rows >= 2

    /** TableCellEditor that renders a multi-select dialog for multipicklist fields. */
    private static final class MultiSelectEditor extends AbstractCellEditor
            implements TableCellEditor {
        /**
         * The button is both the editor component and the opener of the modal list, and its text
         * shows the current selection.
         */
        private final JButton      btn;
        private final List<String> options;
        private final Component    parent;
        /**
         * Semicolon-joined selection such as "Red;Blue", the same form buildCondition splits when
         * it builds the INCLUDES or EXCLUDES list.
         */
        private String             currentValue = "";

        /**
         * options holds the field's active picklist values; the table builds a new editor for each
         * edit, so one instance serves one cell.
         */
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

        private void showDialog() {
            // The dialog is owned by the window that holds the tab, so it stays in front of it
            // while open.
            Frame owner = (Frame) SwingUtilities.getWindowAncestor(parent);
            JDialog dlg = new JDialog(owner, "Select Values", true);

            JList<String> list = new JList<>(options.toArray(new String[0]));
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            list.setFont(new Font("Tahoma", Font.PLAIN, 15));
            // Pre-select currently stored values
            if (!currentValue.isBlank()) {
                // Pre-selection works by index: with currentValue "Red;Blue" and options [Blue,
                // Green, Red] the indices are [0, 2]. Stored values missing from the options are
                // not selected and are dropped when OK is pressed.
                Set<String> sel = new HashSet<>(Arrays.asList(currentValue.split(";")));
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < options.size(); i++)
                    if (sel.contains(options.get(i))) indices.add(i);
                list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            }
            JScrollPane scroll = new JScrollPane(list);
            scroll.setPreferredSize(new Dimension(260, 200));
            scroll.setBorder(new EmptyBorder(4, 4, 4, 4));

            JButton ok     = new JButton("OK");
            JButton cancel = new JButton("Cancel");
            ok.addActionListener(e -> {
                // Joins in option order, not click order, so choosing Red and then Blue from
                // [Blue, Green, Red] gives "Blue;Red".
                currentValue = String.join(";", list.getSelectedValuesList());
                btn.setText(currentValue.isBlank() ? "Select…" : currentValue);
                dlg.dispose();
                // Stopping the edit makes the table read getCellEditorValue and commit it through
                // setValueAt on the Value column.
                fireEditingStopped();
            });
            // Cancel keeps currentValue as it was and ends the edit without a commit.
            cancel.addActionListener(e -> { dlg.dispose(); fireEditingCanceled(); });

            JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
            bp.add(cancel); bp.add(ok);

            dlg.setLayout(new BorderLayout());
            dlg.add(scroll, BorderLayout.CENTER);
            dlg.add(bp,     BorderLayout.SOUTH);
            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setVisible(true);   // blocks on the EDT until ok/cancel disposes it
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable t, Object v, boolean sel, int r, int c) {
            // Seeds the editor from the cell each time editing starts, so a null cell value shows
            // as the "Select…" prompt.
            currentValue = v != null ? v.toString() : "";
            btn.setText(currentValue.isBlank() ? "Select…" : currentValue);
            return btn;
        }

        /**
         * The table stores this string as the row's value.
         */
        @Override public Object getCellEditorValue() { return currentValue; }
    }

    /**
     * Creates a single-click text editor for a table cell.
     *
     * <p>Normally a {@link JTextField} inside a JTable requires two clicks
     * (one to select the row, one to enter edit mode). Setting {@code clickCountToStart}
     * to 1 lets the editor start on the very first click.</p>
     *
     * @param  initialValue the pre-populated text value for the editor
     * @return a single-click {@link DefaultCellEditor} backed by a styled {@link JTextField}
     */
    private static DefaultCellEditor makeSingleClickTextEditor(String initialValue) {
        // initialValue only seeds the field; when editing starts, the table's DefaultCellEditor
        // replaces the text with the cell's current value.
        JTextField tf = new JTextField(initialValue);
        tf.setFont(new Font("Tahoma", Font.PLAIN, 15));
        tf.setBorder(new EmptyBorder(2, 4, 2, 4));
        DefaultCellEditor ed = new DefaultCellEditor(tf);
        ed.setClickCountToStart(1);
        return ed;
    }

    // Output
    private JTextField   fldOutputDir;
    /**
     * Toggles the enabled state of the Name and ID folder choices; buildJob stores both the flag
     * and the folder mode whatever the flag's state.
     */
    private JCheckBox    chkGroupByRecord;
    private JRadioButton rbFolderByName;
    private JRadioButton rbFolderById;
    private JPanel  pnlFolderOptions;
    /**
     * When set, an immediate export without a last run time falls back to the scheduler's last
     * manual Notes run date in startExport.
     */
    private JCheckBox    chkIncremental;

    // Job Name (only needed when scheduling)
    private JPanel         pnlJobName;
    /**
     * Required for scheduled jobs; for immediate runs a typed name is used and a blank one is
     * replaced by a generated name.
     */
    private JTextField     fldJobName;

    /**
     * Only one of the two buttons is visible at a time, swapped by updateActionButtons.
     */
    private StyledButton btnExport;
    private StyledButton btnSchedule;

    public NotesDownloadTab(SalesforceClient sfClient, DownloadService downloadService,
                             JobScheduler jobScheduler, String connectionId) {
        // The fields must be set before buildUI, since its listeners and the later loads read
        // them.
        this.sfClient        = sfClient;
        this.downloadService = downloadService;
        this.jobScheduler    = jobScheduler;
        this.connectionId    = connectionId;
        // The widgets and models must exist before the loads start, because each worker's done
        // step fills fieldComboModel or objectsModel on the event thread.
        buildUI();
        loadNoteFields();
        loadObjects();
    }

    // -------------------------------------------------------------------------
    // UI construction
    // -------------------------------------------------------------------------

    private void buildUI() {
        // Builds a left column of object, format, mode and naming sections and a right column of
        // filters, schedule, output, job name and buttons, both inside one scroll pane.
        setLayout(new BorderLayout(12, 12));
        setBackground(Color.decode("#f8f9fa"));
        setBorder(new EmptyBorder(10, 16, 10, 16));

        // ── Left column: Object Scope + Export Format + Export Mode ──────────
        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setOpaque(false);

        // Object scope
        JPanel pnlObj = createSection("Object Scope");
        // All Objects is the default, so the list, the search field and the filter section all
        // start disabled.
        rbAllObjects      = new JRadioButton("All Objects",       true);
        rbSpecificObjects = new JRadioButton("Specific Object");
        styleRadio(rbAllObjects); styleRadio(rbSpecificObjects);
        ButtonGroup bgObj = new ButtonGroup();
        bgObj.add(rbAllObjects); bgObj.add(rbSpecificObjects);
        JPanel objRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        objRow.setOpaque(false); objRow.setAlignmentX(LEFT_ALIGNMENT);
        objRow.add(rbAllObjects); objRow.add(rbSpecificObjects);
        pnlObj.add(objRow);
        // The hint is painted after the normal text painting and only while the field is empty and
        // unfocused. The baseline sits at (height + ascent − descent) / 2: a field 36 high with
        // ascent 15 and descent 4 draws at y = 23.
        fldObjectSearch = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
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
        fldObjectSearch.setAlignmentX(LEFT_ALIGNMENT);
        // Enabled only by the Specific Object choice.
        fldObjectSearch.setEnabled(false);
        // changedUpdate covers attribute changes, which do not alter the text, so only inserts and
        // removals re-filter.
        fldObjectSearch.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e)  { filterObjects(); }
            public void removeUpdate(DocumentEvent e)  { filterObjects(); }
            public void changedUpdate(DocumentEvent e) { }
        });
        objectsModel = new DefaultListModel<>();
        lstObjects   = new JList<>(objectsModel);
        // Single selection matches buildJob, which sends exactly one object name.
        lstObjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstObjects.setEnabled(false);
        lstObjects.setVisibleRowCount(8);
        lstObjects.setFont(new Font("Tahoma", Font.PLAIN, 15));
        lstObjects.addListSelectionListener(e -> {
            // Acts only while Specific Object is chosen; the clearSelection done by the All
            // Objects button runs after that button is selected, so it does not re-enable the
            // filters.
            if (!e.getValueIsAdjusting() && rbSpecificObjects.isSelected()) {
                String sel = lstObjects.getSelectedValue();
                boolean hasSomething = sel != null;
                // filterSectionPanel is built later in buildUI, so the guard covers events that
                // arrive before it exists.
                if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, hasSomething);
                // labelFromDisplay turns a list entry such as "Case (Case)" into "Case" for the
                // folder labels.
                updateGroupLabel(hasSomething ? labelFromDisplay(sel) : null);
            }
        });
        // Wire radios
        rbSpecificObjects.addActionListener(e -> {
            lstObjects.setEnabled(true);
            fldObjectSearch.setEnabled(true);
            String sel = lstObjects.getSelectedValue();
            boolean hasSomething = sel != null;
            if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, hasSomething);
            updateGroupLabel(hasSomething ? labelFromDisplay(sel) : null);
        });
        // Going back to All Objects clears the search and restores the full list; the filter rows
        // stay in the table but stop counting, because buildJob only reads filters while their
        // section is enabled.
        rbAllObjects.addActionListener(e -> {
            lstObjects.setEnabled(false);
            lstObjects.clearSelection();
            fldObjectSearch.setEnabled(false);
            fldObjectSearch.setText("");
            // Setting the text to empty already triggers a re-filter through the listener; this
            // call covers the case where the text was empty already.
            filterObjects();
            if (filterSectionPanel != null) setEnabledRecursive(filterSectionPanel, false);
            updateGroupLabel(null);
        });
        pnlObj.add(Box.createVerticalStrut(4));
        pnlObj.add(fldObjectSearch);
        pnlObj.add(Box.createVerticalStrut(4));
        JScrollPane listScroll = new JScrollPane(lstObjects);
        // A preferred width of 0 leaves the width to the column layout, while the height of 160
        // sets the list's starting height.
        listScroll.setPreferredSize(new Dimension(0, 160));
        listScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        listScroll.setAlignmentX(LEFT_ALIGNMENT);
        pnlObj.add(listScroll);
        left.add(pnlObj);
        left.add(Box.createVerticalStrut(6));

        // Export Format
        JPanel pnlFmt = createSection("Export Format");
        // One ButtonGroup keeps exactly one format selected, with TXT as the default.
        rbFmtTxt = new JRadioButton("TXT  (Plain Text)", true);
        rbFmtPdf = new JRadioButton("PDF");
        rbFmtDoc = new JRadioButton("DOC  (Word)");
        ButtonGroup bgFmt = new ButtonGroup();
        for (JRadioButton rb : new JRadioButton[]{rbFmtTxt, rbFmtPdf, rbFmtDoc}) {
            styleRadio(rb); bgFmt.add(rb); pnlFmt.add(rb);
        }
        left.add(pnlFmt);
        left.add(Box.createVerticalStrut(6));

        // Export Mode
        JPanel pnlMode = createSection("Export Mode");
        // Individual is the default, so the merge options start disabled.
        rbIndividual = new JRadioButton("Individual files  (one file per note)", true);
        rbMerged     = new JRadioButton("Merged  (all notes in one file)");
        styleRadio(rbIndividual); styleRadio(rbMerged);
        ButtonGroup bgMode = new ButtonGroup();
        bgMode.add(rbIndividual); bgMode.add(rbMerged);

        // Merge sub-options (disabled by default)
        pnlMergeOptions = buildMergeOptionsPanel();
        setEnabledRecursive(pnlMergeOptions, false);

        rbMerged.addActionListener(e -> {
            // Enabling the whole panel would also enable the separator row, so the row is then set
            // again from the Same page choice.
            setEnabledRecursive(pnlMergeOptions, true);
            setEnabledRecursive(separatorRow, rbSamePage.isSelected());
        });
        // Disables the whole panel, separator row included; buildJob ignores the merge fields in
        // this mode.
        rbIndividual.addActionListener(e -> setEnabledRecursive(pnlMergeOptions, false));

        // Mode radios in a horizontal row
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        modeRow.setOpaque(false); modeRow.setAlignmentX(LEFT_ALIGNMENT);
        modeRow.add(rbIndividual); modeRow.add(rbMerged);

        pnlMode.add(modeRow);
        pnlMode.add(Box.createVerticalStrut(4));
        pnlMode.add(pnlMergeOptions);

        left.add(pnlMode);

        // File Naming mode
        left.add(Box.createVerticalStrut(6));
        JPanel pnlNaming = createSection("File Naming");
        // Original name is the default naming mode.
        rbNamingOriginal = new JRadioButton("Original name", true);
        rbNamingRecordId = new JRadioButton("Record ID");
        ButtonGroup bgNaming = new ButtonGroup();
        JPanel namingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        namingRow.setOpaque(false); namingRow.setAlignmentX(LEFT_ALIGNMENT);
        for (JRadioButton r : new JRadioButton[]{rbNamingOriginal, rbNamingRecordId}) {
            styleRadio(r); bgNaming.add(r); namingRow.add(r);
        }
        pnlNaming.add(namingRow);
        left.add(pnlNaming);

        // ── Right column: Filters + Schedule + Schedule Via + Output Directory + Job Name + buttons
        JPanel right = new JPanel();
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);

        // Filters panel — disabled until a specific object is selected
        filterSectionPanel = buildFiltersPanel();
        setEnabledRecursive(filterSectionPanel, false);
        right.add(filterSectionPanel);
        right.add(Box.createVerticalStrut(6));

        // Schedule timing
        JPanel pnlTiming = createSection("Export Schedule");
        // Run immediately is the default, so the schedule options and the job name start disabled.
        rbImmediate = new JRadioButton("Run immediately", true);
        rbScheduled = new JRadioButton("Schedule Export");
        styleRadio(rbImmediate); styleRadio(rbScheduled);
        ButtonGroup bgTiming = new ButtonGroup();
        bgTiming.add(rbImmediate); bgTiming.add(rbScheduled);
        JPanel timingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        timingRow.setOpaque(false); timingRow.setAlignmentX(LEFT_ALIGNMENT);
        timingRow.add(rbImmediate); timingRow.add(rbScheduled);
        pnlTiming.add(timingRow);
        right.add(pnlTiming);
        right.add(Box.createVerticalStrut(6));

        // "Schedule Via" radios
        rbSchedBuilder = new JRadioButton("Schedule Builder", true);
        rbSchedCron    = new JRadioButton("Cron Expression");
        styleRadio(rbSchedBuilder); styleRadio(rbSchedCron);
        ButtonGroup bgVia = new ButtonGroup();
        bgVia.add(rbSchedBuilder); bgVia.add(rbSchedCron);

        pnlScheduleOptions = createSection("Schedule Via");
        JPanel viaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        viaRow.setOpaque(false); viaRow.setAlignmentX(LEFT_ALIGNMENT);
        viaRow.add(rbSchedBuilder); viaRow.add(rbSchedCron);
        pnlScheduleOptions.add(viaRow);

        // — Builder rows —
        pnlBuilderContent = new JPanel();
        pnlBuilderContent.setLayout(new BoxLayout(pnlBuilderContent, BoxLayout.Y_AXIS));
        pnlBuilderContent.setOpaque(false);
        pnlBuilderContent.setAlignmentX(LEFT_ALIGNMENT);
        pnlBuilderContent.setBorder(new EmptyBorder(6, 0, 0, 0));

        // buildJob and updateBuilderRows match these labels as literal strings, so renaming an
        // item means changing both methods too.
        cmbFrequency = new JComboBox<>(new String[]{"One-time","Daily","Weekly","Bi-weekly","Monthly","Yearly"});
        styleCombo(cmbFrequency);
        cmbFrequency.setPreferredSize(new Dimension(130, 32));
        cmbFrequency.setMaximumSize(new Dimension(130, 32));

        // The models bound the values to 0–23 and 0–59, with a default of 08:00.
        spnHour = new JSpinner(new SpinnerNumberModel(8, 0, 23, 1));
        spnMinute = new JSpinner(new SpinnerNumberModel(0, 00, 59, 1));
        for (JSpinner spn : new JSpinner[]{spnHour, spnMinute}) {
            spn.setFont(new Font("Tahoma", Font.PLAIN, 15));
            spn.setPreferredSize(new Dimension(52, 32));
            spn.setMaximumSize(new Dimension(52, 32));
            ((JSpinner.DefaultEditor) spn.getEditor()).getTextField()
                .setHorizontalAlignment(SwingConstants.CENTER);
        }
        JLabel lblAt = new JLabel("at");
        JLabel lblColon = new JLabel(":");
        lblAt.setFont(new Font("Tahoma", Font.PLAIN, 15));
        lblColon.setFont(new Font("Tahoma", Font.PLAIN, 15));

        JPanel schedRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        schedRow.setOpaque(false); schedRow.setAlignmentX(LEFT_ALIGNMENT);
        schedRow.add(cmbFrequency); schedRow.add(lblAt);
        schedRow.add(spnHour); schedRow.add(lblColon); schedRow.add(spnMinute);
        pnlBuilderContent.add(schedRow);

        // Start date row
        spnStartDate = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(spnStartDate, "yyyy-MM-dd");
        spnStartDate.setEditor(dateEditor);
        spnStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnStartDate.setPreferredSize(new Dimension(150, 32));
        spnStartDate.setMaximumSize(new Dimension(150, 32));
        JLabel lblStartDate = new JLabel("Start:");
        lblStartDate.setFont(new Font("Tahoma", Font.PLAIN, 15));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        startRow.setOpaque(false); startRow.setAlignmentX(LEFT_ALIGNMENT);
        startRow.add(lblStartDate); startRow.add(spnStartDate);
        pnlBuilderContent.add(startRow);

        // Days of week row (hidden by default)
        String[] dows = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        // Check boxes are stored by index so buildJob can map index i to weekday number i + 1.
        chkDow = new JCheckBox[7];
        pnlDaysOfWeek = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDaysOfWeek.setOpaque(false); pnlDaysOfWeek.setAlignmentX(LEFT_ALIGNMENT);
        JLabel lblDow = new JLabel("Days:");
        lblDow.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDaysOfWeek.add(lblDow);
        // Mon–Fri default selected, Sat-Sun unselected
        for (int i = 0; i < 7; i++) {
            // Monday to Friday start checked, so a new weekly schedule runs on weekdays unless
            // changed.
            chkDow[i] = new JCheckBox(dows[i], i < 5);
            chkDow[i].setOpaque(false);
            chkDow[i].setFont(new Font("Tahoma", Font.PLAIN, 13));
            pnlDaysOfWeek.add(chkDow[i]);
        }
        // updateBuilderRows shows this row for Weekly and Bi-weekly.
        pnlDaysOfWeek.setVisible(false);
        pnlBuilderContent.add(pnlDaysOfWeek);

        // Day of month row (hidden by default)
        spnDayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        spnDayOfMonth.setFont(new Font("Tahoma", Font.PLAIN, 15));
        spnDayOfMonth.setPreferredSize(new Dimension(60, 32));
        spnDayOfMonth.setMaximumSize(new Dimension(60, 32));
        JLabel lblDom = new JLabel("Day of month:");
        lblDom.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlDayOfMonth = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlDayOfMonth.setOpaque(false); pnlDayOfMonth.setAlignmentX(LEFT_ALIGNMENT);
        pnlDayOfMonth.add(lblDom); pnlDayOfMonth.add(spnDayOfMonth);
        pnlDayOfMonth.setVisible(false);
        pnlBuilderContent.add(pnlDayOfMonth);

        // Show/hide dow + dom panels based on frequency
        cmbFrequency.addActionListener(e -> updateBuilderRows());

        pnlScheduleOptions.add(pnlBuilderContent);

        // — Cron content panel (hidden by default) —
        pnlCronContent = new JPanel();
        pnlCronContent.setLayout(new BoxLayout(pnlCronContent, BoxLayout.Y_AXIS));
        pnlCronContent.setOpaque(false);
        pnlCronContent.setAlignmentX(LEFT_ALIGNMENT);
        pnlCronContent.setBorder(new EmptyBorder(6, 0, 0, 0));
        pnlCronContent.setVisible(false);

        // The default text passes validateCron: five fields, with a named weekday range.
        fldCronExpr = new JTextField("0 8 * * MON-FRI");
        fldCronExpr.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fldCronExpr.setAlignmentX(LEFT_ALIGNMENT);
        fldCronExpr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        JLabel cronHint = new JLabel("Format:  minute  hour  day  month  weekday");
        cronHint.setFont(new Font("Tahoma", Font.ITALIC, 13));
        cronHint.setForeground(Color.decode("#6c757d"));
        cronHint.setAlignmentX(LEFT_ALIGNMENT);

        // A single space keeps the label's height, so the row does not jump when the first result
        // appears.
        lblCronStatus = new JLabel(" ");
        lblCronStatus.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblCronStatus.setAlignmentX(LEFT_ALIGNMENT);

        StyledButton btnValidate = new StyledButton("Validate", StyledButton.Variant.OUTLINE_PRIMARY);
        btnValidate.setPreferredSize(new Dimension(90, 30));
        btnValidate.addActionListener(e -> {
            // validateCron returns an empty string on success and a message otherwise.
            String err = validateCron(fldCronExpr.getText().trim());
            if (err.isEmpty())
                lblCronStatus.setText("<html><font color='#28a745'>&#10003; Valid cron expression</font></html>");
            else
                lblCronStatus.setText("<html><font color='#d93025'>&#10007; " + err + "</font></html>");
        });

        // The label is styled as a link but only opens the local help dialog through its mouse
        // listener.
        JLabel lnkHelp = new JLabel("<html><a href='#'>Need Help?</a></html>");
        lnkHelp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lnkHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lnkHelp.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { showCronHelp(); }
        });

        JPanel cronBtnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cronBtnRow.setOpaque(false); cronBtnRow.setAlignmentX(LEFT_ALIGNMENT);
        cronBtnRow.add(lnkHelp);
        cronBtnRow.add(btnValidate);
        cronBtnRow.add(lblCronStatus);

        pnlCronContent.add(fldCronExpr);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronHint);
        pnlCronContent.add(Box.createVerticalStrut(4));
        pnlCronContent.add(cronBtnRow);
        pnlScheduleOptions.add(pnlCronContent);

        // Wire sub-option toggle listeners
        rbSchedBuilder.addActionListener(e -> { pnlBuilderContent.setVisible(true);  pnlCronContent.setVisible(false); });
        rbSchedCron.addActionListener(e ->    { pnlBuilderContent.setVisible(false); pnlCronContent.setVisible(true); });
        // Enables the whole schedule panel, including whichever content panel is hidden, then
        // swaps the buttons and the job name state.
        rbScheduled.addActionListener(e -> { setEnabledRecursive(pnlScheduleOptions, true);  updateActionButtons(); });
        rbImmediate.addActionListener(e -> { setEnabledRecursive(pnlScheduleOptions, false); updateActionButtons(); });

        // Disabled at start to match the Run immediately default.
        setEnabledRecursive(pnlScheduleOptions, false);   // disabled until "Schedule Export" is chosen
        right.add(pnlScheduleOptions);
        right.add(Box.createVerticalStrut(6));

        // Output directory + group-by-record + incremental
        JPanel pnlOut = createSection("Output Directory");
        // The field cannot be typed in; only Browse and setOutputDirectory change it, and it
        // starts at the exports folder under the app home.
        fldOutputDir = StyledPanel.makeTextField("Select output folder…");
        fldOutputDir.setEditable(false);
        fldOutputDir.setText(FileUtil.getAppHome().resolve("exports").toString());
        StyledButton btnBrowse = new StyledButton("Browse…", StyledButton.Variant.OUTLINE_PRIMARY);
        btnBrowse.setPreferredSize(new Dimension(90, 34));
        btnBrowse.addActionListener(e -> browseOutputDir());
        JPanel outDirRow = new JPanel(new BorderLayout(6, 0));
        outDirRow.setOpaque(false); outDirRow.setAlignmentX(LEFT_ALIGNMENT);
        outDirRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        outDirRow.add(fldOutputDir, BorderLayout.CENTER);
        outDirRow.add(btnBrowse, BorderLayout.EAST);
        pnlOut.add(outDirRow);
        chkGroupByRecord = new JCheckBox("Group notes by parent record folder", true);
        chkGroupByRecord.setOpaque(false); chkGroupByRecord.setFont(new Font("Tahoma", Font.PLAIN, 15));
        rbFolderByName = new JRadioButton("Place inside record Name folder", true);
        rbFolderById   = new JRadioButton("Place inside record ID folder");
        rbFolderByName.setOpaque(false); rbFolderById.setOpaque(false);
        rbFolderByName.setFont(new Font("Tahoma", Font.PLAIN, 15));
        rbFolderById.setFont(new Font("Tahoma", Font.PLAIN, 15));
        ButtonGroup bgFolder = new ButtonGroup();
        bgFolder.add(rbFolderByName); bgFolder.add(rbFolderById);
        pnlFolderOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        pnlFolderOptions.setOpaque(false); pnlFolderOptions.setAlignmentX(LEFT_ALIGNMENT);
        pnlFolderOptions.add(rbFolderByName); pnlFolderOptions.add(rbFolderById);
        // Sets the folder choices to match the checkbox's starting state, which is checked.
        setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected());

        chkGroupByRecord.addActionListener(e -> setEnabledRecursive(pnlFolderOptions, chkGroupByRecord.isSelected()));
        // Unchecked by default.
        chkIncremental = new JCheckBox("Incremental  (only new since last run)");
        chkIncremental.setOpaque(false); chkIncremental.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlOut.add(chkGroupByRecord);
        pnlOut.add(pnlFolderOptions);
        pnlOut.add(chkIncremental);
        pnlOut.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        right.add(pnlOut);
        right.add(Box.createVerticalStrut(6));

        // Job Name — only active/enabled when "Schedule Export" is selected
        pnlJobName = createSection("Job Name");
        pnlJobName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        fldJobName = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && !isFocusOwner()) {
                    Graphics2D g2 = (Graphics2D) g.create();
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
        fldJobName.setAlignmentX(LEFT_ALIGNMENT);
        pnlJobName.add(fldJobName);
        // updateActionButtons enables this section again when Schedule Export is chosen.
        setEnabledRecursive(pnlJobName, false);   // disabled until "Schedule Export" is chosen
        right.add(pnlJobName);
        right.add(Box.createVerticalStrut(6));

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        btnRow.setOpaque(false); btnRow.setAlignmentX(LEFT_ALIGNMENT);
        btnRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        btnExport = new StyledButton("Export Notes",     StyledButton.Variant.PRIMARY);
        btnSchedule = new StyledButton("Schedule Export", StyledButton.Variant.OUTLINE_PRIMARY);
        // Both buttons go through startExport; the flag picks the scheduling path even if the
        // radio were not set.
        btnExport.addActionListener(e -> startExport(false));
        btnSchedule.addActionListener(e -> startExport(true));
        btnExport.setPreferredSize(new Dimension(160, 40));
        btnSchedule.setPreferredSize(new Dimension(175, 40));
        // Hidden until Schedule Export is chosen.
        btnSchedule.setVisible(false);
        btnRow.add(btnSchedule);
        btnRow.add(btnExport);
        right.add(btnRow);

        // ── Outer scrollable wrapper ──────────────────────────────────────────
        JPanel outer = new JPanel(new GridBagLayout());
        outer.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.gridy = 0; gc.weighty = 1.0;
        gc.insets = new Insets(0, 0, 0, 6);
        gc.weightx = 0.40; gc.gridx = 0; outer.add(left,  gc);
        gc.insets = new Insets(0, 6, 0, 0);
        gc.weightx = 0.60; gc.gridx = 1; outer.add(right, gc);

        // The scroll pane lets the whole form scroll when the tab is smaller than the form.
        JScrollPane scroll = new JScrollPane(outer,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);
    }

    private JPanel buildFiltersPanel() {
        // The model is created first because the table subclass and the add button below read it
        // through the field.
        filterTableModel = new FilterTableModel();

        // — Renderers —
        TableCellRenderer fieldRenderer = (tbl, value, isSel, hasFcs, row, col) -> {
            // Rows without a field show a grey prompt instead of an empty cell.
            String text = value instanceof FieldMeta fm ? fm.displayName() : "";
            JLabel lbl = new JLabel(text.isEmpty() ? "— click to select field —" : text);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
            lbl.setForeground(text.isEmpty() ? Color.decode("#6c757d") : Color.decode("#212529"));
            lbl.setOpaque(true);
            lbl.setBackground(isSel ? tbl.getSelectionBackground() : tbl.getBackground());
            lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
            return lbl;
        };
        TableCellRenderer deleteRenderer = (tbl, value, isSel, hasFcs, row, col) -> {
            // Draws the × marker in every row; the click itself is handled by DeleteButtonEditor.
            JLabel lbl = new JLabel("×", SwingConstants.CENTER);
            lbl.setForeground(Color.decode("#e53935"));
            lbl.setFont(new Font("Tahoma", Font.BOLD, 16));
            lbl.setOpaque(true);
            lbl.setBackground(isSel ? tbl.getSelectionBackground() : tbl.getBackground());
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return lbl;
        };

        // — Delete button editor (fires immediately on single click) —
        DeleteButtonEditor deleteEditor = new DeleteButtonEditor();

        // — List renderer for combo popup —
        DefaultListCellRenderer fieldListRenderer = new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Anything that is not a FieldMeta, such as a null entry, shows the select prompt.
                setText(value instanceof FieldMeta fm ? fm.displayName() : "— select field —");
                return this;
            }
        };

        // — Table —
        filterTable = new JTable(filterTableModel) {
            // A new editor is built on every call, so each edit sees the row's current field,
            // operator list and the fields still free.
            @Override public TableCellEditor getCellEditor(int row, int col) {
                if (col == 1) {
                    // Fields picked in other rows are removed from the choices. With five loaded
                    // fields and two used elsewhere, the combo offers three, plus this row's own
                    // field.
                    Set<String> usedInOthers = filterTableModel.getUsedApiNames(row);
                    List<FieldMeta> available = new ArrayList<>();
                    for (int i = 0; i < fieldComboModel.getSize(); i++) {
                        FieldMeta fm = fieldComboModel.getElementAt(i);
                        if (!usedInOthers.contains(fm.apiName)) available.add(fm);
                    }
                    JComboBox<FieldMeta> cb = new JComboBox<>(available.toArray(new FieldMeta[0]));
                    cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    cb.setRenderer(fieldListRenderer);
                    FieldMeta current = filterTableModel.getRow(row).field;
                    // The match goes through FieldMeta equality, which compares only apiName.
                    if (current != null) cb.setSelectedItem(current);
                    return new DefaultCellEditor(cb);   // single-click for combo
                }
                if (col == 2) {
                    FilterRow fr = filterTableModel.getRow(row);
                    // Operators follow the row's field type, and an empty row gets the text
                    // operators.
                    List<String> ops = FieldMeta.operatorsFor(
                        fr.field != null ? fr.field.type : "string");
                    JComboBox<String> cb = new JComboBox<>(ops.toArray(new String[0]));
                    cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    // Auto-advance to Value cell when the popup is confirmed by keyboard/click
                    boolean[] escaped = {false};
                    cb.addPopupMenuListener(new PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) { escaped[0] = false; }
                        public void popupMenuCanceled(PopupMenuEvent e)          { escaped[0] = true; }
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                            if (!escaped[0]) {
                                // Deferred so the combo finishes handling its popup close first;
                                // stopping the edit commits the operator through setValueAt, then
                                // the Value cell opens and takes focus.
                                SwingUtilities.invokeLater(() -> {
                                    ed.stopCellEditing();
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
                if (col == 3) {
                    FilterRow fr = filterTableModel.getRow(row);
                    // Without a field the Value cell still opens a plain text editor, but
                    // buildWhereClause skips the row.
                    if (fr.field != null) {
                        TableCellEditor ed;
                        // Boolean values are limited to "true" and "false", which buildCondition
                        // writes unquoted.
                        if ("boolean".equals(fr.field.type)) {
                            JComboBox<String> cb = new JComboBox<>(new String[]{ "true", "false" });
                            cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                            ed = new DefaultCellEditor(cb);   // single-click for combo
                        } else if ("picklist".equals(fr.field.type)) {
                            JComboBox<String> cb = new JComboBox<>(
                                fr.field.picklistValues.toArray(new String[0]));
                            cb.setFont(new Font("Tahoma", Font.PLAIN, 15));
                            ed = new DefaultCellEditor(cb);   // single-click for combo
                        } else if ("multipicklist".equals(fr.field.type)) {
                            ed = new MultiSelectEditor(fr.field.picklistValues,
                                                       NotesDownloadTab.this);
                        } else {
                            // Every other type gets a single-click text editor.
                            ed = makeSingleClickTextEditor(fr.value);
                        }
                        return ed;
                    }
                    return makeSingleClickTextEditor("");
                }
                // The shared delete editor both starts and finishes on the first click.
                if (col == 4) return deleteEditor;
                return super.getCellEditor(row, col);
            }
            @Override public TableCellRenderer getCellRenderer(int row, int col) {
                // The "#", Operator and Value columns use the table's default renderers, which
                // show each value's text.
                if (col == 1) return fieldRenderer;
                if (col == 4) return deleteRenderer;
                return super.getCellRenderer(row, col);
            }
        };
        filterTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // A row height of 28 fits the combo editors used in the Field and Operator columns.
        filterTable.setRowHeight(28);
        filterTable.setFillsViewportHeight(false);   // table does not stretch to the viewport height
        filterTable.setShowGrid(true);
        filterTable.setGridColor(Color.decode("#dee2e6"));
        filterTable.setSelectionBackground(Color.decode("#e3f2fd"));
        filterTable.setSelectionForeground(Color.decode("#212529"));
        filterTable.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 13));
        filterTable.getTableHeader().setBackground(Color.decode("#f1f3f4"));
        filterTable.getTableHeader().setForeground(Color.decode("#6c757d"));
        // Give the editor focus when a keystroke starts editing a cell
        filterTable.setSurrendersFocusOnKeystroke(true);

        TableColumnModel cm = filterTable.getColumnModel();
        // The "#" and × columns have narrow fixed ranges, so resizing mostly changes the Field,
        // Operator and Value widths.
        cm.getColumn(0).setPreferredWidth(32); cm.getColumn(0).setMaxWidth(40); cm.getColumn(0).setMinWidth(30);
        cm.getColumn(1).setPreferredWidth(190);
        cm.getColumn(2).setPreferredWidth(110);
        cm.getColumn(3).setPreferredWidth(140);
        cm.getColumn(4).setPreferredWidth(38); cm.getColumn(4).setMaxWidth(50); cm.getColumn(4).setMinWidth(30);

        JScrollPane tableScroll = new JScrollPane(filterTable);
        tableScroll.setAlignmentX(LEFT_ALIGNMENT);
        // The table area is held at 130 high and scrolls once the rows no longer fit.
        tableScroll.setPreferredSize(new Dimension(0, 130));
        tableScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        tableScroll.getVerticalScrollBar().setUnitIncrement(20);

        // Filter logic panel — hidden until 2+ rows exist
        filterLogicPanel = new JPanel();
        filterLogicPanel.setLayout(new BoxLayout(filterLogicPanel, BoxLayout.Y_AXIS));
        filterLogicPanel.setOpaque(false); filterLogicPanel.setAlignmentX(LEFT_ALIGNMENT);
        // Hidden at start since the table begins with no rows.
        filterLogicPanel.setVisible(false);

        JLabel lblFilterLogic = new JLabel("Filter Logic:");
        lblFilterLogic.setFont(new Font("Tahoma", Font.BOLD, 15));
        lblFilterLogic.setForeground(Color.decode("#212529"));
        lblFilterLogic.setAlignmentX(LEFT_ALIGNMENT);

        txtFilterLogic = new JTextField();
        // A monospaced font keeps numbers and parentheses easy to line up.
        txtFilterLogic.setFont(new Font("Monospaced", Font.PLAIN, 15));
        txtFilterLogic.setAlignmentX(LEFT_ALIGNMENT);
        txtFilterLogic.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        JLabel lblFilterHint = new JLabel("Example: (1 AND 2) OR 3   (leave blank to AND all conditions)");
        lblFilterHint.setFont(new Font("Tahoma", Font.PLAIN, 13));
        lblFilterHint.setForeground(Color.decode("#6c757d"));
        lblFilterHint.setAlignmentX(LEFT_ALIGNMENT);

        filterLogicPanel.add(Box.createVerticalStrut(6));
        filterLogicPanel.add(lblFilterLogic);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(txtFilterLogic);
        filterLogicPanel.add(Box.createVerticalStrut(4));
        filterLogicPanel.add(lblFilterHint);

        // Show the filter logic panel only while there are 2+ rows
        filterTableModel.addTableModelListener(e -> {
            // The listener runs on every model event, including single-cell updates, but only
            // changes the panel when visibility must flip. Text left in the field after dropping
            // to one row is ignored, since buildWhereClause reads it only for two or more rows.
            boolean show = filterTableModel.getRowCount() > 1;
            if (filterLogicPanel.isVisible() != show) {
                filterLogicPanel.setVisible(show);
                filterLogicPanel.revalidate();
                filterLogicPanel.repaint();
            }
        });

        // — Build section panel —
        JPanel pnlFilters = createSection("Add Filters");

        StyledButton btnAddFilter = new StyledButton("+ Add Filter", StyledButton.Variant.OUTLINE_PRIMARY);
        btnAddFilter.setPreferredSize(new Dimension(110, 28));
        btnAddFilter.setMaximumSize(new Dimension(110, 28));
        btnAddFilter.setAlignmentX(LEFT_ALIGNMENT);
        btnAddFilter.addActionListener(e -> {
            // The new row is blank and the insert event also updates the filter logic panel.
            filterTableModel.addRow();
            int newRow = filterTableModel.getRowCount() - 1;
            // Scrolls the fixed-height table so the new row is in view.
            filterTable.scrollRectToVisible(filterTable.getCellRect(newRow, 0, true));
        });

        // filterLogicPanel starts hidden; the model listener shows/hides it
        pnlFilters.add(btnAddFilter);
        pnlFilters.add(Box.createVerticalStrut(6));
        pnlFilters.add(tableScroll);
        pnlFilters.add(filterLogicPanel);
        return pnlFilters;
    }

    /**
     * Validates a custom filter-logic string made of filter numbers, AND, OR and parentheses.
     *
     * @return a human-readable error description, or {@code null} if the expression is valid
     */
    private String validateFilterLogic(String filterLogic, int rowCount) {
        // Tokenise: put spaces around parentheses and collapse whitespace
        String normalized = filterLogic
                .replaceAll("\\(", " ( ")
                .replaceAll("\\)", " ) ")
                .trim()
                .replaceAll("\\s+", " ");

        // Padding parentheses before splitting makes every token stand alone: "(1 and 2)or 3"
        // becomes "( 1 and 2 ) or 3", giving seven tokens.
        String[] raw = normalized.split(" ");
        // depth counts open parentheses and must never go below zero or end above it.
        int depth = 0;
        // The check alternates between wanting a number or "(" and wanting AND, OR or ")"; a token
        // of the wrong kind stops it with a message.
        boolean expectOperand = true;   // true  → we need an operand next
                                        // false → we need a bool_op or ')' next

        for (String token : raw) {
            // Upper-casing makes "and" and "or" valid; buildWhereClause copies them into the
            // clause as typed.
            String up = token.toUpperCase();

            switch (up) {
                case "(" -> {
                    // A "(" directly after a number or ")" means an operator is missing, as in "1
                    // (2".
                    if (!expectOperand) return "Unexpected '(' — expected AND or OR before it.";
                    depth++;
                    // still expectOperand = true (inside group)
                }
                case ")" -> {
                    if (expectOperand) return "Unexpected ')' — a filter number is missing before it.";
                    // The pre-decrement catches a close with no matching open, as in "1 OR 2)".
                    if (--depth < 0)   return "Unmatched closing parenthesis ')'.";
                    expectOperand = false;  // after ')' we need bool_op or another ')'
                }
                case "AND", "OR" -> {
                    // An operator at the start or after another operator, as in "AND 1" or "1 AND
                    // OR 2", has no left operand.
                    if (expectOperand) return "'" + up + "' cannot appear here — a filter number is expected first.";
                    expectOperand = true;   // next token must be an operand
                }
                default -> {
                    // Everything else must be a filter number
                    if (!expectOperand) return "Unexpected '" + token + "' — expected AND or OR before it.";
                    try {
                        int n = Integer.parseInt(token);
                        // The range is the total row count, including rows that have no value yet.
                        // With three rows, "1 OR 4" reports "Filter number 4 is out of range. You
                        // have 3 filter rows (valid numbers: 1–3)."
                        if (n < 1 || n > rowCount)
                            return "Filter number " + n + " is out of range. You have "
                                    + rowCount + " filter row" + (rowCount == 1 ? "" : "s")
                                    + " (valid numbers: 1–" + rowCount + ").";
                    } catch (NumberFormatException e) {
                        // Words other than AND and OR, or symbols such as "&", end up here.
                        return "Unknown token '" + token
                                + "'. Use filter numbers (1, 2 …), AND, OR, and parentheses ( ).";
                    }
                    expectOperand = false;  // next must be bool_op or ')'
                }
            }
        }

        // An input ending on an operator, as in "1 AND", still wants an operand after the last
        // token.
        if (expectOperand) return "Filter logic ends unexpectedly — a filter number is missing at the end.";
        // Leftover depth means a "(" was never closed, as in "(1 AND 2".
        if (depth > 0)     return "Unmatched opening parenthesis '(' — add the closing ')'.";
        // Callers treat null as valid, so an error message is never null.
        return null;  // valid
    }

    /**
     * Builds a SOQL-compatible WHERE clause string from the current filter table state.
     * Uses the custom filter logic when it is filled in, otherwise ANDs all conditions.
     * Returns an empty string when no valid filters are defined.
     */
    private String buildWhereClause() {
        // With no model or no rows there is nothing to filter, and buildJob then leaves the filter
        // unset.
        if (filterTableModel == null || filterTableModel.getRowCount() == 0) return "";

        // Build individual condition for each row that has a field and a value
        java.util.Map<Integer, String> conditions = new java.util.LinkedHashMap<>();
        List<FilterRow> rows = filterTableModel.getRows();
        for (int r = 0; r < rows.size(); r++) {
            FilterRow fr = rows.get(r);
            // A row counts only when it has both a field and a non-blank value. Its condition is
            // keyed by its table row number, the number the filter logic uses.
            if (fr.field == null || fr.value == null || fr.value.isBlank()) continue;
            conditions.put(r + 1, buildCondition(fr));
        }
        // Rows lacking a field or value do not count, so a table of only partial rows gives no
        // filter.
        if (conditions.isEmpty()) return "";

        // Use the filter logic field when provided (it shows only for two or more rows); replace
        // placeholder numbers with the corresponding SOQL conditions.
        String logic = rows.size() > 1 ? txtFilterLogic.getText().trim() : "";
        // Blank logic joins every condition with AND; with one row the logic text is never read.
        if (logic.isEmpty())
            return String.join(" AND ", conditions.values());   // blank → AND everything

        // Replace placeholder ints with resolved conditions in a single pass, so digits inside
        // inserted conditions are never replaced again; numbers of rows without a condition are
        // left as-is
        // The \b on both sides matches whole digit runs only, so digits joined to letters, as in
        // "2A", are left alone.
        Matcher m = Pattern.compile("\\b\\d+\\b").matcher(logic);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String replacement = token;
            // At most nine digits keeps parseInt inside int range, and a token with a leading zero
            // such as "01" is left as typed.
            if (token.length() <= 9 && token.charAt(0) != '0') {
                int i = Integer.parseInt(token);
                // Numbers are table row numbers. With rows A, B and C, "(1 AND 2) OR 3" becomes
                // "((A) AND (B)) OR (C)", and a 4 would stay as the bare number.
                if (conditions.containsKey(i)) replacement = "(" + conditions.get(i) + ")";
            }
            // quoteReplacement is needed because conditions can hold backslashes from escaped
            // quotes, which appendReplacement would otherwise treat as escapes.
            m.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last number, such as a closing parenthesis.
        m.appendTail(result);
        return result.toString();
    }

    private String buildCondition(FilterRow fr) {
        // Callers pass only rows with a field and a non-blank value, so field and value are never
        // null here.
        String field = fr.field.apiName;
        // A null operator falls back to Equals.
        String op    = fr.operator != null ? fr.operator : "Equals";
        String val   = fr.value;
        String type  = fr.field.type;

        // SOQL comparison operator
        String soqlOp = switch (op) {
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
        // Wrap value for LIKE operators
        String likeVal = switch (op) {
            case "Contains"         -> "%" + val + "%";
            case "Does Not Contain" -> "%" + val + "%";
            case "Starts With"      -> val  + "%";
            default                 -> val;
        };

        // Format value based on field type
        return switch (type) {
            // Boolean rows always compare with "=", and the value is written without quotes.
            case "boolean" ->
                field + " = " + val;   // true / false — no quotes
            // Number types are written unquoted, so "Greater Than" with value 5 on field F gives
            // "F > 5".
            case "int", "double", "currency", "percent" ->
                field + " " + soqlOp + " " + val;
            case "date", "datetime" ->
                // Raw SOQL date literals (TODAY, LAST_N_DAYS:7, 2024-01-01, etc.) are used as-is
                field + " " + soqlOp + " " + val;
            // For IN and NOT IN the value is split on ";", trimmed, quoted and escaped: "a; b" on
            // field F gives "F IN ('a', 'b')".
            case "picklist" -> {
                if ("IN".equals(op) || "NOT IN".equals(op)) {
                    String tupe = Arrays.stream(val.split(";"))
                        .map(v -> "'" + v.trim().replace("'", "\\'") + "'")
                        .collect(Collectors.joining(", "));
                    yield field + " " + op + " (" + tupe + ")";
                }
                // A single picklist value is quoted, with each single quote escaped by a
                // backslash.
                yield field + " " + soqlOp + " '" + val.replace("'", "\\'") + "'";
            }
            // The operator is INCLUDES or EXCLUDES, passed through as typed: "A;B" on field F
            // gives "F INCLUDES ('A', 'B')".
            case "multipicklist" -> {
                // INCLUDES / EXCLUDES — value is semicolon-separated
                String items = Arrays.stream(val.split(";"))
                    .map(v -> "'" + v.trim().replace("'", "\\'") + "'")
                    .collect(Collectors.joining(", "));
                yield field + " " + op + " (" + items + ")";
            }
            // Id values are split and quoted like picklists, but their quotes are not escaped.
            case "id", "reference" -> {
                if ("IN".equals(op) || "NOT IN".equals(op)) {
                    String tupe = Arrays.stream(val.split(";"))
                        .map(v -> "'" + v.trim() + "'")
                        .collect(Collectors.joining(", "));
                    yield field + " " + op + " (" + tupe + ")";
                }
                yield field + " " + soqlOp + " '" + val + "'";
            }
            // Does Not Contain "it's" on field F gives (NOT F LIKE '%it\'s%'); the escape runs
            // after the % wrapping.
            default -> {
                // string, url, email, phone, combobox, etc.
                if ("Does Not Contain".equals(op))
                    yield "(NOT " + field + " LIKE '" + likeVal.replace("'", "\\'") + "')";
                // Equals leaves likeVal equal to the value, giving "F = 'abc'"; Contains gives "F
                // LIKE '%abc%'" and Starts With gives "F LIKE 'abc%'".
                yield field + " " + soqlOp + " '" + likeVal.replace("'", "\\'") + "'";
            }
        };
    }

    private void loadNoteFields() {
        // The describe call runs off the event thread, and done() fills the combo model on it.
        new SwingWorker<List<FieldMeta>, Void>() {
            @Override protected List<FieldMeta> doInBackground() throws Exception {
                JSONObject desc = sfClient.describeSObject("Note");
                // A describe result without a fields array gives an empty list, so no filter
                // fields can be chosen.
                JSONArray  arr  = desc.optJSONArray("fields");
                List<FieldMeta> result = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject f     = arr.getJSONObject(i);
                        String label     = f.optString("label", "");
                        String apiName   = f.optString("name",  "");
                        // Lower-casing matches the lowercase type names used by operatorsFor, the
                        // editors and buildCondition.
                        String type      = f.optString("type",  "string").toLowerCase();
                        List<String> picklistVals = new ArrayList<>();
                        JSONArray plArr = f.optJSONArray("picklistValues");
                        if (plArr != null) {
                            for (int j = 0; j < plArr.length(); j++) {
                                JSONObject pv = plArr.getJSONObject(j);
                                // Values with no active flag count as active.
                                if (pv.optBoolean("active", true))
                                    picklistVals.add(pv.optString("value", ""));
                            }
                        }
                        // Exclude Body (large text) and other unfilterable/large fields
                        boolean skip = "Body".equalsIgnoreCase(apiName)
                            || "textarea".equals(type) || "longtextarea".equals(type)
                            || "richtextarea".equals(type) || "base64".equals(type)
                            || "anytype".equals(type) || "complexvalue".equals(type)
                            || "encryptedstring".equals(type);
                        // Skipped fields never reach fieldComboModel, so they can never be chosen
                        // in a filter.
                        if (skip) continue;
                        result.add(new FieldMeta(label, apiName, type, picklistVals));
                    }
                    // Sorting by lowercased label gives a case-insensitive order in the Field
                    // combo.
                    result.sort(Comparator.comparing(f -> f.label.toLowerCase()));
                }
                return result;
            }
            @Override protected void done() {
                try {
                    // get() rethrows any failure from the background describe, which lands in the
                    // catch and shows an error instead of filling the list.
                    List<FieldMeta> fields = get();
                    // Clearing first means a reload replaces the fields instead of adding
                    // duplicates.
                    fieldComboModel.removeAllElements();
                    fields.forEach(fieldComboModel::addElement);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(NotesDownloadTab.this, "Could not load Note fields: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void loadObjects() {
        new SwingWorker<List<String>, Void>() {
            // The object query runs off the event thread.
            @Override protected List<String> doInBackground() throws Exception {
                return sfClient.getQueryableSObjects();
            }
            @Override protected void done() {
                try {
                    // On failure the list stays empty and the failure is shown. objectsModel holds
                    // every name, and the search shows a subset through a separate model.
                    List<String> names = get();
                    // Clearing first means a reload replaces the names instead of adding
                    // duplicates.
                    objectsModel.clear();
                    names.forEach(objectsModel::addElement);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(NotesDownloadTab.this, "Could not load objects: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void filterObjects() {
        // Matching is a case-insensitive substring test, so "acc" keeps an entry such as "Account
        // (Account)", and an empty query keeps every entry.
        String query = fldObjectSearch.getText().trim().toLowerCase();
        String selected = lstObjects.getSelectedValue();
        // A new model is built on each call, leaving objectsModel as the complete source.
        DefaultListModel<String> filtered = new DefaultListModel<>();
        Enumeration<String> en = objectsModel.elements();
        while (en.hasMoreElements()) {
            String item = en.nextElement();
            if (query.isEmpty() || item.toLowerCase().contains(query))
                filtered.addElement(item);
        }
        // Replacing the model clears the selection, which fires the list listener and disables the
        // filters until the selection is restored below.
        lstObjects.setModel(filtered);
        // Restore the previous selection if it is still listed
        if (selected != null && filtered.contains(selected))
            lstObjects.setSelectedValue(selected, true);
    }

    private void updateActionButtons() {
        // The two buttons and the job name section follow the timing choice, so only the matching
        // action is offered.
        boolean scheduled = rbScheduled.isSelected();
        btnExport.setVisible(!scheduled);
        btnSchedule.setVisible(scheduled);
        setEnabledRecursive(pnlJobName, scheduled);
    }

    /** Pre-fills the output directory field. */
    public void setOutputDirectory(String dir) {
        // Null or blank input keeps the current directory.
        if (dir != null && !dir.isBlank()) fldOutputDir.setText(dir);
    }

    private void browseOutputDir() {
        // The chooser opens at the current output path and accepts folders only.
        JFileChooser chooser = new JFileChooser(fldOutputDir.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            fldOutputDir.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    /**
     * @param saveAsJob false = immediate run, true = schedule
     */
    private void startExport(boolean saveAsJob) {
        // buildJob has already shown a message whenever it returns null, so the export just stops.
        DownloadJob job = buildJob();
        if (job == null) return;

        // The immediate path needs both the flag and the radio to say immediate; either one alone
        // sends the job to the scheduler.
        if (!saveAsJob && !rbScheduled.isSelected()) {
            // ── Immediate download — progress dialog + background execution ─
            try {
                // Each manual run writes into its own subfolder named from the current time in
                // yyyyMMdd_HHmmss form, so repeated runs do not mix files.
                String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                Path manualRoot = Path.of(job.getOutputDirectory()).resolve("Manual_Export_" + ts);
                // If the folder cannot be created the export stops after showing the error.
                Files.createDirectories(manualRoot);
                // From here on the job and the progress dialog point at the timestamped subfolder.
                job.setOutputDirectory(manualRoot.toString());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not create export folder:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // An incremental run with no last run time falls back to the scheduler's last manual
            // Notes run date; if none is found the job keeps no last run time.
            if (job.isIncrementalMode() && job.getLastRunAt() == null) {
                Instant lastDate = jobScheduler.getLastManualRunDate("Notes");
                if (lastDate != null) job.setLastRunAt(lastDate);
            }

            ExportProgressDialog progress =
                new ExportProgressDialog((Frame) SwingUtilities.getWindowAncestor(this),
                                         "Exporting Notes", "Notes");
            // The dialog's cancel button calls the download service's cancel.
            progress.setCancelCallback(downloadService::cancel);
            progress.setOutputDirectory(job.getOutputDirectory());

            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                @Override protected Void doInBackground() throws Exception {
                    // The history record is filled on the worker thread and saved in the finally
                    // block whatever the outcome.
                    JobHistory history = new JobHistory();
                    history.setJobName(job.getName());
                    history.setJobTypeName("Notes");
                    history.setSource("MANUAL");
                    history.setOutputDirectory(job.getOutputDirectory() != null ? job.getOutputDirectory() : "");
                    history.setStartedAt(Instant.now());
                    history.setStatus(JobHistory.Status.RUNNING);
                    try {
                        // Each progress update passes to the dialog; the error count stays 0 while
                        // running and the final counts come from onComplete.
                        downloadService.executeJob(job, history, update -> {
                            progress.updateProgress(update);
                            progress.setSuccessCount(update.filesCompleted());
                            progress.setErrorCount(0);
                        });
                        history.setFinishedAt(Instant.now());
                        // Any errors counted by the run mark it PARTIAL instead of SUCCESS.
                        history.setStatus(history.getErrorCount() > 0
                            ? JobHistory.Status.PARTIAL : JobHistory.Status.SUCCESS);
                    } catch (Exception ex) {
                        history.setFinishedAt(Instant.now());
                        history.setStatus(JobHistory.Status.EXCEPTION);
                        history.setErrorMessage(ex.getMessage());
                        // Rethrowing after recording the failure lets done() show it through
                        // onFailed.
                        throw ex;
                    } finally {
                        // Status is still RUNNING here only when something other than an Exception
                        // was thrown, since the catch above handles every Exception.
                        if (history.getStatus() == JobHistory.Status.RUNNING) {
                            history.setStatus(JobHistory.Status.EXCEPTION);
                            history.setFinishedAt(Instant.now());
                        }
                        // A failure to save the history is swallowed so it cannot hide the
                        // export's own result.
                        try { jobScheduler.saveHistory(history); } catch (Exception ignored) {}
                    }
                    // Reached only after a normal finish; an error message set during the run is
                    // still logged.
                    if (history.getErrorMessage() != null) progress.appendLog("ERROR: " + history.getErrorMessage());
                    progress.onComplete(history.getSuccessCount(), history.getErrorCount(),
                                        history.getTotalBytesDownloaded());
                    return null;
                }
                @Override protected void done() {
                    // get() rethrows the worker's failure, and rootMessage turns it into the
                    // dialog's failure text.
                    try { get(); } catch (Exception e) {
                        progress.onFailed(FileUtil.rootMessage(e));
                    }
                }
            };
            progress.setVisible(true);
            worker.execute();
        } else {
            // ── Save as scheduled job ────────────────────────────────────────
            String name = fldJobName.getText().trim();
            // Scheduled jobs need a typed name, since the scheduler lists jobs by name.
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                    "Job Name is required before saving a job.",
                    "Job Name Required", JOptionPane.WARNING_MESSAGE);
                fldJobName.requestFocusInWindow();
                return;
            }
            // Reject duplicate job names (case-insensitive)
            boolean duplicate = jobScheduler.getAllJobs().stream()
                .anyMatch(j -> name.equalsIgnoreCase(j.getName()) && !j.getId().equals(job.getId()));
            if (duplicate) {
                JOptionPane.showMessageDialog(this,
                    "A job named \"" + name + "\" already exists.\nPlease choose a different name.",
                    "Duplicate Job Name", JOptionPane.ERROR_MESSAGE);
                fldJobName.requestFocusInWindow();
                fldJobName.selectAll();
                return;
            }
            try {
                // The name field is cleared only after the scheduler accepts the job.
                jobScheduler.addJob(job);
                JOptionPane.showMessageDialog(this,
                    "Job \"" + name + "\" saved successfully!",
                    "Saved", JOptionPane.INFORMATION_MESSAGE);
                fldJobName.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save job: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private DownloadJob buildJob() {
        // Checks run in a fixed order: output directory, object choice, filter logic, then cron
        // text, and the first failure shows a message and returns null.
        String outDir = fldOutputDir.getText().trim();
        if (outDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an output directory.", "Validation", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // ── Commit any in-progress JTable cell edit so filter values aren't lost
        if (filterTable != null) {
            TableCellEditor ed = filterTable.getCellEditor();
            if (ed != null) ed.stopCellEditing();
        }

        DownloadJob job = new DownloadJob();
        // Each call creates a new random id, so building twice gives two separate jobs.
        job.setId(UUID.randomUUID().toString());
        job.setConnectionId(connectionId);
        job.setJobType(DownloadJob.JobType.NOTES_DOWNLOAD);
        job.setOutputDirectory(outDir);
        // Use the Job Name field if filled, otherwise auto-generate a name
        String typedName = fldJobName.getText().trim();
        // A blank name on an immediate run becomes "Notes Export " plus the current date and
        // minute.
        job.setName(typedName.isEmpty()
            ? "Notes Export " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            : typedName);

        // Format
        String fmt = "TXT";
        if (rbFmtPdf.isSelected()) fmt = "PDF";
        else if (rbFmtDoc.isSelected()) fmt = "DOC";
        job.setNotesFormat(fmt);

        // Merge / layout
        boolean merge = rbMerged.isSelected();
        job.setMergeNotes(merge);
        // Merge layout is read only in merged mode; New page leaves the separator unset.
        if (merge) {
            boolean newPage = rbNewPage.isSelected();
            job.setNotesNewPage(newPage);
            if (!newPage) {
                String sep = fldSeparator.getText();
                // A blank separator falls back to the same dash line the field starts with.
                job.setNotesSeparator(sep.isBlank() ? "------------------------------" : sep);
            }
        }

        // Object scope — require selection when "Specific Object" is chosen
        if (rbSpecificObjects.isSelected()) {
            String selected = lstObjects.getSelectedValue();
            // Specific Object with nothing selected stops the build; All Objects leaves the object
            // names unset.
            if (selected == null) {
                JOptionPane.showMessageDialog(this,
                    "Please select an object from the Object Scope list.",
                    "Object Required", JOptionPane.WARNING_MESSAGE);
                lstObjects.requestFocusInWindow();
                return null;
            }
            // apiNameFromDisplay turns the list entry into the object's API name for the job.
            job.setSobjectNames(Collections.singletonList(SalesforceClient.apiNameFromDisplay(selected)));
        }

        // File naming mode
        job.setNamingMode(rbNamingRecordId.isSelected()
            ? DownloadJob.NamingMode.RECORD_ID : DownloadJob.NamingMode.ORIGINAL);

        // Group by record
        job.setGroupByRecord(chkGroupByRecord.isSelected());
        // The folder mode is stored even when grouping is off.
        job.setGroupFolderMode(rbFolderById != null && rbFolderById.isSelected()
            ? DownloadJob.GroupFolderMode.BY_ID : DownloadJob.GroupFolderMode.BY_NAME);
        job.setIncrementalMode(chkIncremental.isSelected());

        // Validate filter logic before building the WHERE clause
        if (filterSectionPanel != null && filterSectionPanel.isEnabled()
                && filterTableModel != null && filterTableModel.getRowCount() > 1
                && txtFilterLogic != null && !txtFilterLogic.getText().trim().isEmpty()) {
            String err = validateFilterLogic(txtFilterLogic.getText().trim(), filterTableModel.getRowCount());
            if (err != null) {
                JOptionPane.showMessageDialog(this,
                    "Invalid filter logic:\n\n" + err,
                    "Filter Logic Error", JOptionPane.ERROR_MESSAGE);
                txtFilterLogic.requestFocusInWindow();
                txtFilterLogic.selectAll();
                return null;
            }
        }

        // The filters apply only while their section is enabled, as in the check above.
        String whereClause = filterSectionPanel != null && filterSectionPanel.isEnabled() ? buildWhereClause() : "";
        // An empty clause leaves the job's filter unset instead of storing an empty string.
        if (!whereClause.isEmpty()) job.setFilterSoql(whereClause);

        // ── Schedule settings ─────────────────────────────────────────────────
        if (rbScheduled.isSelected()) {
            // Cron mode stores the checked expression and also marks the schedule type as
            // ONE_TIME.
            if (rbSchedCron.isSelected()) {
                // ── Cron mode ─────────────────────────────────────────────────
                String cron = fldCronExpr.getText().trim();
                String err  = validateCron(cron);
                if (!err.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                        "Invalid cron expression:\n" + err,
                        "Cron Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                job.setScheduleMode(DownloadJob.ScheduleMode.CRON);
                job.setCronExpression(cron);
                job.setScheduleType(DownloadJob.ScheduleType.ONE_TIME);
            } else {
                // ── Builder mode ──────────────────────────────────────────────
                job.setScheduleMode(DownloadJob.ScheduleMode.BUILDER);
                // The frequency label picks the type, and "One-time" falls to the default branch.
                DownloadJob.ScheduleType st = switch ((String) cmbFrequency.getSelectedItem()) {
                    case "Daily"     -> DownloadJob.ScheduleType.DAILY;
                    case "Weekly"    -> DownloadJob.ScheduleType.WEEKLY;
                    case "Bi-weekly" -> DownloadJob.ScheduleType.BIWEEKLY;
                    case "Monthly"   -> DownloadJob.ScheduleType.MONTHLY;
                    case "Yearly"    -> DownloadJob.ScheduleType.YEARLY;
                    default          -> DownloadJob.ScheduleType.ONE_TIME;
                };
                job.setScheduleType(st);

                // Both spinners use integer number models, so the casts hold.
                int hr  = (Integer) spnHour.getValue();
                int min = (Integer) spnMinute.getValue();
                // Zero padding gives fixed HH:mm text, so hour 8 and minute 5 become "08:05".
                job.setScheduleTime(String.format("%02d:%02d", hr, min));

                // The spinner's date value is stored as an Instant.
                Date startDate = (Date) spnStartDate.getValue();
                job.setScheduledAt(startDate.toInstant());

                if (st == DownloadJob.ScheduleType.WEEKLY || st == DownloadJob.ScheduleType.BIWEEKLY) {
                    List<Integer> dow = new ArrayList<>();
                    // Weekday numbers are index plus one: checking Mon and Wed stores [1, 3].
                    for (int i = 0; i < 7; i++) if (chkDow[i].isSelected()) dow.add(i + 1);
                    job.setScheduleDaysOfWeek(dow);
                }
                if (st == DownloadJob.ScheduleType.MONTHLY) {
                    // The day is stored as chosen, including 29 to 31.
                    job.setScheduleDayOfMonth((Integer) spnDayOfMonth.getValue());
                }
            }
        } else {
            // Run immediately marks the job IMMEDIATE and reads no schedule fields.
            job.setScheduleType(DownloadJob.ScheduleType.IMMEDIATE);
        }

        return job;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void styleRadio(JRadioButton rb) {
        // Shared look for the option radios, with left alignment so they line up in box layouts.
        rb.setOpaque(false);
        rb.setFont(new Font("Tahoma", Font.PLAIN, 15));
        rb.setAlignmentX(LEFT_ALIGNMENT);
    }

    private void styleCombo(JComboBox<?> combo) {
        // Caps height at 36 so box layouts do not stretch the combo.
        combo.setFont(new Font("Tahoma", Font.PLAIN, 15));
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        combo.setAlignmentX(LEFT_ALIGNMENT);
    }

    private void updateBuilderRows() {
        String freq = (String) cmbFrequency.getSelectedItem();
        // Bi-weekly shares the weekday row with Weekly, and every other frequency hides both extra
        // rows.
        boolean showDow = "Weekly".equals(freq) || "Bi-weekly".equals(freq);
        boolean showDom = "Monthly".equals(freq);
        pnlDaysOfWeek.setVisible(showDow);
        pnlDayOfMonth.setVisible(showDom);
    }

    /** Shows a scrollable, HTML-formatted help dialog for cron expression syntax. */
    private void showCronHelp() {
        // Static reference text; the dialog only displays it.
        String html = """
            <html><body style='font-family:Segoe UI,sans-serif;font-size:12px;width:480px'>
            <h2 style='margin-bottom:4px'>Cron Expression Reference</h2>
            <p>A cron expression has <b>5 fields</b> separated by spaces:</p>
            <table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>
              <tr style='background:#f0f0f0'><th>Field</th><th>Allowed values</th><th>Special characters</th></tr>
              <tr><td><b>Minute</b></td><td>0 – 59</td><td rowspan='5'>* &nbsp; / &nbsp; - &nbsp; ,</td></tr>
              <tr><td><b>Hour</b></td><td>0 – 23</td></tr>
              <tr><td><b>Day of month</b></td><td>1 – 31</td></tr>
              <tr><td><b>Month</b></td><td>1 – 12 or JAN–DEC</td></tr>
              <tr><td><b>Day of week</b></td><td>0 – 7 (0 &amp; 7 = Sun) or SUN–SAT</td></tr>
            </table>
            <h3 style='margin-top:10px;margin-bottom:4px'>Common examples</h3>
            <table border='1' cellpadding='5' cellspacing='0' style='border-collapse:collapse;width:100%'>
              <tr style='background:#f0f0f0'><th>Expression</th><th>Meaning</th></tr>
              <tr><td><code>0 8 * * *</code></td><td>Every day at 8:00 AM</td></tr>
              <tr><td><code>30 17 * * MON-FRI</code></td><td>Weekdays at 5:30 PM</td></tr>
              <tr><td><code>0 9 1 * *</code></td><td>1st of every month at 9:00 AM</td></tr>
              <tr><td><code>0 0 1 1 *</code></td><td>Every year on Jan 1 at midnight</td></tr>
            </table>
            </body></html>
            """;
        JLabel lbl = new JLabel(html);
        lbl.setBorder(new EmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(lbl,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // auto-size: ~60 % of the primary screen dimensions
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog is sized to 60% of the screen in each direction: a 1920 by 1080 screen gives
        // 1152 by 648.
        int ww = (int)(screen.width  * 0.60);
        int hh = (int)(screen.height * 0.60);
        scroll.setPreferredSize(new Dimension(ww, hh));
        scroll.setBorder(null);
        // Scroll to top once laid out
        SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
        // The scroll pane is the dialog's message, so long help text scrolls inside the dialog.
        JOptionPane.showMessageDialog(
            SwingUtilities.getWindowAncestor(this),
            scroll, "Cron Expression Help", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shallow cron validator — checks field count and value ranges. Returns "" on success. */
    private static String validateCron(String expr) {
        // Null and blank input are rejected first, so the split below always sees text.
        if (expr == null || expr.isBlank()) return "Expression is empty.";
        // Splitting on any run of whitespace lets extra spaces between fields pass.
        String[] parts = expr.trim().split("\\s+");
        if (parts.length != 5)
            return "Expected 5 fields (minute hour day month weekday), got " + parts.length + ".";
        // Bounds per field in order: minute, hour, day of month, month, weekday, with both 0 and 7
        // allowed for weekdays.
        int[][] limits = {{0,59},{0,23},{1,31},{1,12},{0,7}};
        String[] names = {"minute","hour","day","month","weekday"};
        // Names exist only for the month and weekday fields; the other entries are null so only
        // numbers pass there.
        String[][] months = {null,null,null,
            {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"},
            {"SUN","MON","TUE","WED","THU","FRI","SAT"}};
        for (int i = 0; i < 5; i++) {
            String err = validateCronField(parts[i], limits[i][0], limits[i][1], months[i]);
            // The first failing field is reported with its name, as in "Field 'hour': Value 24 out
            // of range [0..23]."
            if (err != null) return "Field '" + names[i] + "': " + err;
        }
        return "";
    }

    private static String validateCronField(String tok, int min, int max, String[] names) {
        // "*" and "?" pass in every field.
        if ("*".equals(tok) || "?".equals(tok)) return null;
        // Step: value/step
        if (tok.contains("/")) {
            // The step part is checked first, so "5-10/2" validates "5-10" as a range and 2 as the
            // step; the step needs only to be at least 1.
            String[] p = tok.split("/", 2);
            if (!"*".equals(p[0])) {
                String e = validateCronField(p[0], min, max, names);
                if (e != null) return e;
            }
            try {
                int step = Integer.parseInt(p[1]);
                return step >= 1 ? null : "Step must be >= 1.";
            } catch (NumberFormatException e) {
                return "Invalid step value: " + p[1];
            }
        }
        // List: val,val,...
        if (tok.contains(",")) {
            // Each comma part is checked on its own, so "1,15,30" passes and an empty part as in
            // "1,,2" fails as unrecognised.
            for (String v : tok.split(",")) {
                String e = validateCronField(v.trim(), min, max, names);
                if (e != null) return e;
            }
            return null;
        }
        // Range: val-val
        if (tok.contains("-")) {
            // Each end is checked on its own, so "MON-FRI" passes by name and "-5" fails on its
            // empty left end.
            String[] p = tok.split("-", 2);
            String e1 = validateCronField(p[0], min, max, names);
            String e2 = validateCronField(p[1], min, max, names);
            // The left end's error is reported first when both ends fail.
            if (e1 != null) return e1;
            if (e2 != null) return e2;
            return null;
        }
        // Named value (e.g. MON, JAN)
        if (names != null) {
            // Names match without regard to case, so "mon" passes in the weekday field.
            for (String n : names) if (n.equalsIgnoreCase(tok)) return null;
        }
        // Numeric
        try {
            int n = Integer.parseInt(tok);
            // Numbers must lie within the field's inclusive bounds; anything that does not parse
            // is reported as unrecognised.
            return (n >= min && n <= max) ? null : "Value " + n + " out of range [" + min + ".." + max + "].";
        } catch (NumberFormatException e) {
            return "Unrecognised value: " + tok;
        }
    }

    /** Updates the "group by record" label and folder text to use the record type name ("Case", "Account", etc.). */
    private void updateGroupLabel(String recordName) {
        // A null or blank name restores the generic labels, as when All Objects is chosen or the
        // selection is cleared.
        boolean generic = recordName == null || recordName.isBlank();
        // Each control is checked for null, since the object list listeners can call this before
        // the output section exists.
        if (chkGroupByRecord != null)
            chkGroupByRecord.setText(generic
                ? "Group notes by parent record folder"
                : "Group notes by " + recordName + " record folder");
        if (rbFolderByName != null)
            rbFolderByName.setText(generic
                ? "Place inside record Name folder"
                : "Place inside " + recordName + " Name folder");
        if (rbFolderById != null)
            rbFolderById.setText(generic
                ? "Place inside record ID folder"
                : "Place inside " + recordName + " Id folder");
    }

    /**
     * Extracts the label from a display name by stripping a trailing parenthesised part.
     * "Case (Case)" → "Case"   "Case" → "Case"
     */
    private static String labelFromDisplay(String display) {
        if (display == null) return "";
        int paren = display.lastIndexOf('(');
        // Requiring the parenthesis after position 0 keeps a string that starts with "(" whole, so
        // "(x)" stays "(x)".
        return paren > 0 ? display.substring(0, paren).trim() : display.trim();
    }

    private static void setEnabledRecursive(Component comp, boolean enabled) {
        // Walks the whole component tree and changes enabled state only; visibility is untouched,
        // and buildJob reads the filter section's own enabled flag as its on switch.
        comp.setEnabled(enabled);
        if (comp instanceof Container cont)
            for (Component child : cont.getComponents())
                setEnabledRecursive(child, enabled);
    }

    private JPanel createSection(String title) {
        // Every section shares this titled white box, stretching to the full width of its column.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#ffffff"));
        p.setBorder(new CompoundBorder(
            new TitledBorder(new LineBorder(Color.decode("#dee2e6")), title, TitledBorder.LEFT,
                             TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 15), Color.decode("#6c757d")),
            new EmptyBorder(4, 8, 4, 8)));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * Builds the sub-options panel under Export Mode, enabled when "Merged" is selected.
     * Contains Same page / Separator / Each note on a new page options.
     */
    private JPanel buildMergeOptionsPanel() {
        // Must run before the Merged listeners are wired, since it creates the layout radios, the
        // separator field and the separator row they use.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.decode("#f8f9fa"));
        p.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, Color.decode("#dee2e6")),
            new EmptyBorder(10, 4, 4, 4)));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Header label
        JLabel lblHdr = new JLabel("How would you like to separate notes?");
        lblHdr.setFont(new Font("Tahoma", Font.BOLD, 15));
        lblHdr.setForeground(Color.decode("#212529"));
        lblHdr.setAlignmentX(LEFT_ALIGNMENT);
        p.add(lblHdr);
        p.add(Box.createVerticalStrut(6));

        // Layout radios
        rbSamePage = new JRadioButton("Multiple notes on the same page  (use separator text)", true);
        rbNewPage  = new JRadioButton("Each note on a new page");
        styleRadio(rbSamePage); styleRadio(rbNewPage);
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbSamePage); bg.add(rbNewPage);

        // Separator row — only meaningful when "Same page" is chosen
        separatorRow = new JPanel(new BorderLayout(6, 0));
        separatorRow.setOpaque(false);
        separatorRow.setAlignmentX(LEFT_ALIGNMENT);
        separatorRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        separatorRow.setBorder(new EmptyBorder(4, 20, 0, 0));   // indent to align under "Same page"

        JLabel sep = new JLabel("Separator:");
        sep.setFont(new Font("Tahoma", Font.PLAIN, 15));
        sep.setPreferredSize(new Dimension(90, 30));

        // The starting text matches buildJob's fallback for a blank separator.
        fldSeparator = new JTextField("------------------------------");
        fldSeparator.setFont(new Font("Monospaced", Font.PLAIN, 15));

        separatorRow.add(sep, BorderLayout.WEST);
        separatorRow.add(fldSeparator, BorderLayout.CENTER);

        // Wire enabled/disabled separator row
        rbNewPage.addActionListener(e -> setEnabledRecursive(separatorRow, false));
        rbSamePage.addActionListener(e -> setEnabledRecursive(separatorRow, true));

        p.add(rbSamePage);
        p.add(separatorRow);
        p.add(Box.createVerticalStrut(4));
        p.add(rbNewPage);
        return p;
    }

    /**
     * Custom editor for the × column — starts on a single left-click and immediately
     * fires the delete action, so one click always removes the row.
     */
    private final class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * A borderless red × button that the table shows while the delete cell is being edited.
         */
        private final JButton btn = new JButton("×");
        /**
         * Set each time editing starts, so the action deletes the row that was clicked.
         */
        private int editingRow;

        DeleteButtonEditor() {
            btn.setForeground(Color.decode("#e53935"));
            btn.setFont(new Font("Tahoma", Font.BOLD, 14));
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btn.setHorizontalAlignment(SwingConstants.CENTER);
            btn.addActionListener(e -> {
                // The row index is copied before cancelling, and editing ends before the removal
                // so no open editor is left on a row that is gone.
                int rowToDelete = editingRow;
                fireEditingCanceled();          // close editor without committing a value
                filterTableModel.removeRow(rowToDelete);
            });
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable tbl, Object value, boolean sel, int row, int col) {
            editingRow = row;
            return btn;
        }

        /**
         * Editing is always cancelled, so this value is never written to the model.
         */
        @Override public Object getCellEditorValue() { return null; }
        /**
         * Returning false keeps a click on × from changing the table's row selection.
         */
        @Override public boolean shouldSelectCell(EventObject e) { return false; }
    }
}
