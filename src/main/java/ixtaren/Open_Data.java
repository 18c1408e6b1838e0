/*
 * Runs as an ImageJ/Fiji plugin that scans an experiment directory for acquisition folders, lists
 * them in a Swing window and opens their pmt1/pmt2 images, from .tif files or from .raw files
 * described by a .bat file. run() settles the starting folder and tiling option, then buildGui()
 * on the event thread creates the window; scan() fills the parallel labels/paths lists that every
 * list action indexes into. Opening, the Z-profile/projection/montage tools and error popups run
 * on worker threads, so the event thread never waits on disk or ImageJ commands. Pixel size and Z
 * step come from the acquisition's .ini text, LUTs are computed in code, and checkbox choices
 * persist through ImageJ Prefs under one key prefix.
 */
package ixtaren;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.OpenDialog;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.FileInfoVirtualStack;
import ij.plugin.PlugIn;
import ij.plugin.ZProjector;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.LUT;
import ij.text.TextWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * IxtaRen - browse an experiment main directory and open the pmt1 / pmt2 images
 * of the acquisitions.
 *
 * An experiment folder contains Snap and / or Stack subfolders, each holding one
 * folder per acquisition.
 *
 * Pixel size is read from the .ini ("pixel size (um)", stack Z step: "increment z");
 * images without metadata are opened as-is (pixels).
 *
 * Options:   macro "Open Data" with options  select=path\to\experiment
 */
public class Open_Data implements PlugIn {

    /**
     * Acquisition types, in the order they appear in the list (snap entries before stack entries
     * within each group); they must stay lower case because subdir compares them to lower-cased
     * folder names.
     */
    private static final String[] TYPES = {"snap", "stack"};
    /**
     * Unit string written into the Calibration when a positive pixel size is found in the .ini.
     */
    private static final String UM = "\u00B5m";
    // number at the beginning of a string: -3.2, .5, +1.5e-2
    private static final Pattern NUMBER = Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Null until a macro path, a saved folder or the folder chooser provides a directory; every
     * scan and annotation lookup returns early while it is null.
     */
    private File rootDir;            // main directory entered by the user
    /**
     * labels.get(i), paths.get(i) and model row i always describe the same acquisition, because
     * refreshList replaces all three together; list indices are used directly as indices into
     * paths.
     */
    private List<String> labels = new ArrayList<String>(); // "stack | stack0004"
    private List<String> paths  = new ArrayList<String>(); // absolute paths, parallel
    private JFrame frame;
    private DefaultListModel<String> model;
    private JList<String> list;
    private JLabel lblCount;
    private JCheckBox chk1, chk2, chkClose, chkOverlay, chkAuto, chkTiled, chkVirtual;
    private JComboBox<String> cmbLut;
    private JTextArea txtAnnotation;
    /**
     * Holds either listScroll alone or annSplit wrapping listScroll; setAnnotationVisible swaps
     * between the two.
     */
    private JPanel centerPanel;   // content of the frame, between header and southPanel
    private JScrollPane listScroll;
    private JSplitPane annSplit;
    /**
     * Mirrors which of the two layouts centerPanel currently holds, so repeated calls with the
     * same value do not resize the frame again.
     */
    private boolean annVisible = false;
    /**
     * The index into this array is passed to applyLut, and index 0 ("Grays") means no LUT is
     * applied at all, so the order of entries matters; the preference stores the name, not the
     * index.
     */
    private static final String[] LUTS = {"Grays", "Grays (inverted)", "Turbo", "Viridis", "Fire", "Hot", "Ice",
            "Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow", "Green / Magenta"};
    /**
     * True when the macro options contain the word "tiled"; only read in run() to compute
     * explicitTiled.
     */
    private boolean tiledDefault = false;
    /**
     * When true the Tiled checkbox starts ticked regardless of the stored preference; a macro
     * cannot force it off.
     */
    private boolean explicitTiled = false;     // set by the macro option "tiled"

    /**
     * Prefix shared by every stored preference key, e.g. "ixtaren.opendata.pmt1".
     */
    private static final String PREF = "ixtaren.opendata.";

    /** Stored value of a GUI preference, else the fallback (used as defaults). */
    private static boolean pref(String key, boolean fallback) {
        // Returns the stored value for PREF + key, or the fallback when nothing was stored yet.
        return Prefs.get(PREF + key, fallback);
    }

    /**
     * Remembers the opening folder and the choices for the next session.
     * Errors are ignored.
     */
    private void savePrefs() {
        // Called from chooseFolder and startOpen, both after buildGui has created the controls
        // read below.
        try {
            // The folder is only stored when one is set, so a session without a folder keeps the
            // previous saved one.
            if (rootDir != null)
                Prefs.set(PREF + "folder", rootDir.getAbsolutePath());
            Prefs.set(PREF + "pmt1", chk1.isSelected());
            Prefs.set(PREF + "pmt2", chk2.isSelected());
            Prefs.set(PREF + "overlay", chkOverlay.isSelected());
            Prefs.set(PREF + "autoscale", chkAuto.isSelected());
            Prefs.set(PREF + "close", chkClose.isSelected());
            Prefs.set(PREF + "tiled", chkTiled.isSelected());
            Prefs.set(PREF + "virtual", chkVirtual.isSelected());
            Prefs.set(PREF + "lutname", String.valueOf(cmbLut.getSelectedItem()));
            // Writes the preferences to disk immediately rather than only at ImageJ exit, so the
            // choices survive an abrupt close.
            Prefs.savePreferences();
        } catch (Throwable ignore) {
            // preferences are optional: stay silent
        }
    }

    /**
     * Entry point called by ImageJ; it only gathers the starting folder and tiling flag, and
     * defers all Swing work to the event thread.
     */
    public void run(String arg) {
        String selectDir = null;
        // Non-null only when the plugin is launched from a macro with options, e.g.
        // "select=[C:\\exp1] tiled".
        String options = Macro.getOptions();
        if (options != null) {
            // Macro.getValue handles bracketed paths containing spaces; null means no select= key
            // was given.
            selectDir = Macro.getValue(options, "select", null);
            // macro-only options can only default ON here: untick them in the GUI
            tiledDefault = (" " + options.toLowerCase() + " ").contains(" tiled ");
        }
        // A select= value that is not an existing directory aborts the plugin before any window is
        // built.
        if (selectDir != null) {
            File f = new File(selectDir.trim());
            if (!f.isDirectory()) {
                IJ.showMessage("Directory not found", "Not a directory:\n" + selectDir);
                return;
            }
            selectDir = f.getAbsolutePath();
        }
        // Null here means the window opens without a folder unless a saved one is usable below.
        rootDir = selectDir != null ? new File(selectDir) : null;
        if (rootDir == null) {
            // offer the last folder used, if any (even in macro, that's the user choice)
            String saved = Prefs.get(PREF + "folder", "");
            // The saved folder is used only if it still exists as a directory; an empty stored
            // value is skipped.
            if (saved.length() > 0 && new File(saved).isDirectory())
                rootDir = new File(saved);
        }
        // Equivalent to tiledDefault, since tiledDefault can only be true when options is
        // non-null.
        explicitTiled = options != null && tiledDefault;   // macro option forces tiled to ON
        // All Swing components are built on the event dispatch thread; run() itself returns right
        // away.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                buildGui();
            }
        });
    }

    // ------------------------------------------------------------ list scan

    private static String[] sortedList(File dir) {
        // dir.list() returns null for a missing or unreadable folder; an empty array lets callers
        // loop without a null check. Sorting gives a stable alphabetical order to the list and to
        // file preference.
        String[] a = dir.list();
        if (a == null) return new String[0];
        Arrays.sort(a);
        return a;
    }

    /** Case-insensitive subdirectory lookup: "Snap" and "snap" both match the Snap subdir type. */
    private static File subdir(File dir, String type) {
        // Returns the first matching directory in sorted order, so if both "Snap" and "snap" exist
        // the one that sorts first (upper case before lower case) wins; type must be lower case.
        for (String name : sortedList(dir)) {
            File f = new File(dir, name);
            if (name.toLowerCase().equals(type) && f.isDirectory()) return f;
        }
        return null;
    }

    /**
     * True when dir is itself an experiment folder, i.e. directly holds a snap or stack subfolder.
     */
    private static boolean hasTypes(File dir) {
        return subdir(dir, "snap") != null || subdir(dir, "stack") != null;
    }

    /**
     * The *_annotation.txt files to display for the selected directory (the
     * main directory, plus the subdirectories holding acquisitions when the main
     * directory has no Snap / Stack folder). One file per directory; the file
     * named after its folder is preferred.
     */
    private List<File> annotationFiles() {
        // Returns an empty list when there is no folder, which showAnnotations turns into a hidden
        // annotation pane.
        List<File> files = new ArrayList<File>();
        if (rootDir == null) return files;
        List<File> dirs = new ArrayList<File>();
        dirs.add(rootDir);
        // Same two layouts as scan(): the main folder is an experiment, or it holds several
        // experiment folders; in the second case each experiment folder is searched too, the main
        // folder always first.
        if (!hasTypes(rootDir))
            for (String name : sortedList(rootDir)) {
                File f = new File(rootDir, name);
                if (f.isDirectory() && hasTypes(f)) dirs.add(f);
            }
        for (File dir : dirs) {
            // Keeps the first matching file in sorted order, replaced by the one named after its
            // folder when present; e.g. in "exp1" holding "a_annotation.txt" and
            // "Exp1_annotation.txt", the latter is chosen (case-insensitive).
            String best = null;
            for (String name : sortedList(dir)) {
                String n = name.toLowerCase();
                // Directories that happen to end in "_annotation.txt" are skipped.
                if (!n.endsWith("_annotation.txt") || !new File(dir, name).isFile()) continue;
                if (best == null
                 || n.equals((dir.getName() + "_annotation.txt").toLowerCase())) best = name;
            }
            // At most one file per searched directory, so a folder with no annotation adds
            // nothing.
            if (best != null) files.add(new File(dir, best));
        }
        return files;
    }

    /** Shows or hides the Annotation pane and grows/shrinks the form by the same amount. */
    private void setAnnotationVisible(boolean visible) {
        // Also a no-op before buildGui has created centerPanel, so it may be called early without
        // effect.
        if (visible == annVisible || centerPanel == null) return;
        annVisible = visible;
        // The list scroll pane is detached and re-added in the new layout; a Swing component can
        // only have one parent.
        centerPanel.removeAll();
        if (visible) {
            // listScroll was removed from annSplit when it was put directly into centerPanel, so
            // it is attached to the split pane again before showing it.
            annSplit.setLeftComponent(listScroll);
            centerPanel.add(annSplit, BorderLayout.CENTER);
            // The frame grows by 105 pixels so the list keeps its height; the split divider then
            // gives 70% to the list.
            frame.setSize(frame.getWidth(), frame.getHeight() + 105);
            annSplit.setDividerLocation(0.7);
        } else {
            centerPanel.add(listScroll, BorderLayout.CENTER);
            // The frame shrinks by the same 105 pixels but never below 520, e.g. a frame already
            // resized to 560 only goes down to 520.
            frame.setSize(frame.getWidth(), Math.max(520, frame.getHeight() - 105));
        }
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * Called at start-up, after Refresh and after choosing a folder, so the pane always follows
     * the current rootDir.
     */
    private void showAnnotations() {
        List<File> files = annotationFiles();
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            // Section headers are added only when several annotation files are shown, e.g. "=====
            // exp1_annotation.txt =====".
            if (files.size() > 1) sb.append("===== ").append(f.getName()).append(" =====\n");
            // Windows and old Mac line endings are turned into "\n"; an unreadable file
            // contributes an empty string.
            sb.append(readText(f).replace("\r\n", "\n").replace('\r', '\n'));
            if (files.size() > 1) sb.append("\n");
        }
        txtAnnotation.setText(sb.toString());
        // The pane is shown only when at least one annotation file exists, even if its text is
        // empty.
        setAnnotationVisible(!files.isEmpty());
        // Scrolls the text back to its start instead of leaving the caret at the end after
        // setText.
        txtAnnotation.setCaretPosition(0);
    }

    /**
     * Fills the label and path lists with the acquisitions found under the main
     * directory. Handles both the "main = Snap/Stack" and the "main = experiment"
     * layouts. When several experiments are found, labels are prefixed with the experiment name.
     */
    private void scan(List<String> labelOut, List<String> pathOut) {
        // Appends to the given lists instead of clearing them, so refreshList passes fresh lists.
        if (rootDir == null) return;
        List<File> groups = new ArrayList<File>();
        // Either the main folder is one experiment, or its direct subfolders that hold snap/stack
        // folders are the experiments; deeper nesting is not searched.
        if (hasTypes(rootDir)) groups.add(rootDir);
        else
            for (String name : sortedList(rootDir)) {
                File f = new File(rootDir, name);
                if (f.isDirectory() && hasTypes(f)) groups.add(f);
            }
        for (File group : groups) {
            String groupName = group.getName();
            for (String type : TYPES) {
                File dir = subdir(group, type);
                if (dir == null) continue;
                for (String name : sortedList(dir)) {
                    File acqDir = new File(dir, name);
                    if (!acqDir.isDirectory()) continue;
                    // Label example: "stack | stack0004"; with two experiments found, "exp1 |
                    // stack | stack0004". Only subdirectories count as acquisitions; loose files
                    // in the snap/stack folder are ignored.
                    String label = type + " | " + name;
                    if (groups.size() > 1) label = groupName + " | " + label;
                    labelOut.add(label);
                    pathOut.add(acqDir.getAbsolutePath());
                }
            }
        }
    }

    // ----------------------------------------------------------------- GUI

    private void buildGui() {
        // The title shows the folder name when one is already known; chooseFolder updates it
        // later.
        frame = new JFrame("IxtaRen - Open data" +
                (rootDir != null ? " - " + rootDir.getName() : ""));
        model = new DefaultListModel<String>();
        list = new JList<String>(model);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        lblCount = new JLabel(" ");
        // A double click opens the current selection with the current checkbox settings, like the
        // Open button.
        list.addMouseListener(new MouseAdapter() {   // double-click opens the selection
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedIndices().length > 0)
                    startOpen();
            }
        });

        // Every checkbox starts from its stored preference, with the fallback used on first run.
        chk1 = new JCheckBox("pmt1", pref("pmt1", true));
        chk2 = new JCheckBox("pmt2", pref("pmt2", true));
        chkClose = new JCheckBox("Close all before", pref("close", false));
        chkClose.setToolTipText("Close all the images currently open in Fiji before opening the selection");
        chkOverlay = new JCheckBox("Overlay pmt1 + pmt2", pref("overlay", false));
        chkAuto = new JCheckBox("Autoscale", pref("autoscale", true));
        // A macro "tiled" option overrides a stored false; otherwise the stored value is used.
        chkTiled = new JCheckBox("Tiled", explicitTiled || pref("tiled", false));
        chkTiled.setToolTipText("Arrange the opened image windows side by side (Window > Tile)");
        chkVirtual = new JCheckBox("Virtual stack", pref("virtual", false));
        chkVirtual.setToolTipText("Open stacks as virtual stacks (slices read from disk when displayed). Ignored when Overlay is ticked.");
        cmbLut = new JComboBox<String>(LUTS);
        // The LUT is stored by name, so reordering LUTS does not change the user's choice.
        cmbLut.setSelectedItem(Prefs.get(PREF + "lutname", LUTS[0]));   // survives Fiji restarts
        // Ensures a valid selection so getSelectedIndex never yields -1 when opening.
        if (cmbLut.getSelectedIndex() < 0) cmbLut.setSelectedIndex(0);
        cmbLut.setToolTipText("Lookup table of the opened images. \"Green / Magenta\" = pmt1 green, pmt2 magenta. The overlay image is not changed.");
        JPanel lutRow = new JPanel(new BorderLayout(4, 0));
        lutRow.add(new JLabel("LUT"), BorderLayout.WEST);
        lutRow.add(cmbLut, BorderLayout.CENTER);
        JButton bOpen = new JButton("Open");
        JButton bAll = new JButton("Select all");
        JButton bNone = new JButton("Deselect all");
        JButton bRefresh = new JButton("Refresh");
        bRefresh.setToolTipText("Re-read the main directory to find new acquisitions");
        // Button handlers run on the event thread; startOpen reads the controls there and hands
        // the work to a worker thread.
        bOpen.addActionListener(e -> startOpen());
        bAll.addActionListener(e -> {
            if (model.getSize() > 0) list.setSelectionInterval(0, model.getSize() - 1);
        });
        bNone.addActionListener(e -> list.clearSelection());
        // Refresh rescans the acquisitions and also rereads the annotation files, which may have
        // changed on disk.
        bRefresh.addActionListener(e -> {
            refreshList(false);
            showAnnotations();
        });

        JButton bFolder = new JButton("Open folder...");
        bFolder.setToolTipText("Choose another experiment directory");
        bFolder.addActionListener(e -> chooseFolder());

        JPanel top = new JPanel(new GridLayout(1, 2, 4, 4));
        top.add(bFolder);
        top.add(bRefresh);
        JPanel centerBar = new JPanel(new BorderLayout(6, 6));
        centerBar.add(lblCount, BorderLayout.CENTER);
        centerBar.add(top, BorderLayout.EAST);

        JButton bInfo = new JButton("Info (.ini)");
        bInfo.setToolTipText("Show the .ini file of the selected acquisition(s)");
        bInfo.addActionListener(e -> showInfo());

        JPanel bottomTop = new JPanel(new GridLayout(1, 3, 4, 4));
        bottomTop.add(bAll);
        bottomTop.add(bNone);
        bottomTop.add(bInfo);
        JPanel chkGrid = new JPanel(new GridLayout(0, 2, 4, 4));
        chkGrid.add(chk1);
        chkGrid.add(chk2);
        chkGrid.add(chkOverlay);
        chkGrid.add(chkAuto);
        chkGrid.add(chkClose);
        chkGrid.add(chkTiled);
        chkGrid.add(chkVirtual);
        chkGrid.add(lutRow);

        JButton bZProfile = new JButton("Z-axis Profile");
        bZProfile.setToolTipText("Plot Z-axis Profile of the active image (uses its selection, if any)");
        // The tool actions are static and read the active ImageJ image, so they work on any open
        // image, not only those opened here.
        bZProfile.addActionListener(e -> startThread("IxtaRen-ZProfile", Open_Data::runZProfile));
        JButton bZProfile2 = new JButton("Z-axis Profile (2 stacks)");
        bZProfile2.setToolTipText("Plot the Z profiles of two stacks on the same graph");
        bZProfile2.addActionListener(e -> startThread("IxtaRen-ZProfile2", Open_Data::runZProfile2));
        JButton bZProject = new JButton("Z Project...");
        bZProject.setToolTipText("Image > Stacks > Z Project... on the active stack");
        bZProject.addActionListener(e -> startThread("IxtaRen-ZProject", Open_Data::runZProject));
        JButton bGroupedZ = new JButton("Grouped Z Project...");
        bGroupedZ.setToolTipText("Image > Stacks > Tools > Grouped Z Project... on the active stack");
        bGroupedZ.addActionListener(e -> startThread("IxtaRen-GroupedZ", Open_Data::runGroupedZProject));
        JButton bSyncWin = new JButton("Sync Windows");
        bSyncWin.setToolTipText("Open the Synchronize Windows panel (Analyze > Tools > Synchronize Windows)");
        // Wrapped in startThread like the other tools so the command runs off the event thread
        // with an error popup.
        bSyncWin.addActionListener(e -> startThread("IxtaRen-SyncWindows",
                () -> IJ.run("Synchronize Windows")));
        JButton bMaxProj = new JButton("Max Z Project");
        bMaxProj.setToolTipText("Maximum intensity projection of the active stack (one click)");
        bMaxProj.addActionListener(e -> startThread("IxtaRen-MaxProj", Open_Data::runMaxProjection));
        JButton bMontage = new JButton("Channel Montage");
        bMontage.setToolTipText("Side-by-side montage of pmt1, pmt2 and overlay of the active acquisition (all the slices for a stack)");
        bMontage.addActionListener(e -> startThread("IxtaRen-Montage", Open_Data::runMontage));
        JPanel tools = new JPanel(new GridLayout(7, 1, 4, 4));
        tools.add(bZProfile);
        tools.add(bZProfile2);
        tools.add(bZProject);
        tools.add(bMaxProj);
        tools.add(bGroupedZ);
        tools.add(bSyncWin);
        tools.add(bMontage);

        JPanel bottomMid = new JPanel(new BorderLayout(8, 4));
        bottomMid.add(chkGrid, BorderLayout.CENTER);
        bottomMid.add(tools, BorderLayout.EAST);

        JPanel bottom = new JPanel(new BorderLayout(4, 4));
        bottom.add(bottomMid, BorderLayout.CENTER);
        bottom.add(bOpen, BorderLayout.SOUTH);

        JPanel south = new JPanel(new BorderLayout(4, 4));
        south.add(bottomTop, BorderLayout.NORTH);
        south.add(bottom, BorderLayout.CENTER);

        frame.getContentPane().setLayout(new BorderLayout(6, 6));
        frame.getContentPane().add(centerBar, BorderLayout.NORTH);
        txtAnnotation = new JTextArea();
        txtAnnotation.setEditable(false);
        txtAnnotation.setLineWrap(true);
        txtAnnotation.setWrapStyleWord(true);
        JScrollPane annScroll = new JScrollPane(txtAnnotation);
        annScroll.setBorder(BorderFactory.createTitledBorder("Annotation"));
        // listScroll starts alone in centerPanel; the split pane is only used once annotations are
        // found.
        listScroll = new JScrollPane(list);
        annSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listScroll, annScroll);
        // Extra height on resize goes 70% to the list and 30% to the annotation pane.
        annSplit.setResizeWeight(0.7);
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(listScroll, BorderLayout.CENTER);
        frame.getContentPane().add(centerPanel, BorderLayout.CENTER);
        frame.getContentPane().add(south, BorderLayout.SOUTH);

        // Fiji icon on the window (IJ.getInstance() can be null: tolerate it).
        Image icon = null;
        // Any failure while getting the icon leaves the window with the default icon.
        try {
            ImageJ ij = IJ.getInstance();
            if (ij != null) icon = ij.getIconImage();
            if (icon == null) {
                URL url = ImageJ.class.getResource("/microscope.gif");
                if (url != null)
                    icon = Toolkit.getDefaultToolkit().getImage(url);
            }
        } catch (Throwable ignore) {
            icon = null;
        }
        if (icon != null) frame.setIconImage(icon);

        // The list is filled before the frame is sized and shown; initialLoad=true suppresses the
        // "new" count.
        refreshList(true);
        // Base size; showAnnotations below may add 105 pixels if annotation files exist.
        frame.setSize(480, 675);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Warns only when a folder is set but holds no acquisitions; with no folder the count
        // label already tells the user what to do.
        if (rootDir != null && paths.isEmpty()) showEmptyMessage();
        showAnnotations();
    }

    /** Tells the user that no acquisition was found in the main directory. */
    private void showEmptyMessage() {
        // Called only when rootDir is non-null, which both callers check.
        IJ.showMessage("No acquisition", "No snap / stack folder found in:\n"
                + rootDir.getAbsolutePath()
                + "\n\nUse \"Refresh\" once acquisitions exist.");
    }

    /** Lets the user pick another experiment directory and scans it. */
    private void chooseFolder() {
        // Starts the chooser in the current folder when one is set.
        if (rootDir != null) OpenDialog.setDefaultDirectory(rootDir.getAbsolutePath());
        String dir = new DirectoryChooser("Select the main directory containing the Snap, Stack, and Points folders").getDirectory();
        if (dir == null) return;
        rootDir = new File(dir);
        // Clearing selection and lists before refreshList makes selectedBefore and knownBefore
        // empty, so nothing from the previous folder is reselected or compared.
        list.clearSelection();      // the old selection targeted the previous folder
        model.clear();
        labels = new ArrayList<String>();
        paths = new ArrayList<String>();
        frame.setTitle("IxtaRen - Open data - " + rootDir.getName());
        // initialLoad=true because every entry of a new folder would otherwise count as "new".
        refreshList(true);
        // Stores the new folder right away so the next session opens it.
        savePrefs();
        if (paths.isEmpty()) showEmptyMessage();
        showAnnotations();
    }

    /**
     * (Re)scans the main directory. The selected acquisitions are kept selected;
     * on a manual refresh the new ones are counted and the first one is scrolled into view.
     */
    private void refreshList(boolean initialLoad) {
        // Without a folder the label points to the folder button and the list stays as it is.
        if (rootDir == null) {
            lblCount.setText(" No folder selected - click \"Open folder...\"");
            return;
        }
        // Selection is remembered by absolute path, not by index, because new acquisitions can
        // shift the rows.
        Set<String> selectedBefore = new HashSet<String>();
        // The bound guards against a selected index without a matching path entry.
        for (int i : list.getSelectedIndices())
            if (i < paths.size()) selectedBefore.add(paths.get(i));
        // Paths present before the rescan; anything else counts as new in the status message.
        Set<String> knownBefore = new HashSet<String>(paths);

        ArrayList<String> newLabels = new ArrayList<String>();
        ArrayList<String> newPaths = new ArrayList<String>();
        // The new lists are filled completely before replacing labels/paths, so the parallel lists
        // never hold a half scan.
        scan(newLabels, newPaths);
        labels = newLabels;
        paths = newPaths;
        model.clear();

        // added counts new rows; firstNew is the first one in list order, e.g. rows 12 and 15 new
        // gives added=2, firstNew=12.
        int added = 0, firstNew = -1;
        for (int i = 0; i < labels.size(); i++) {
            model.addElement(labels.get(i));
            if (!knownBefore.contains(paths.get(i))) {
                added++;
                if (firstNew < 0) firstNew = i;
            }
        }
        // Without this, rows selected before (by index) would stay selected on top of the restored
        // ones.
        list.clearSelection();      // addSelectionInterval keeps the previous ones
        for (int i = 0; i < paths.size(); i++)
            if (selectedBefore.contains(paths.get(i)))
                list.addSelectionInterval(i, i);

        // Example message after Refresh: " 18 acquisition(s) (2 new)"; on initial load only " 18
        // acquisition(s)".
        String msg = " " + labels.size() + " acquisition(s)";
        if (!initialLoad) msg += " (" + added + " new)";
        lblCount.setText(msg);
        lblCount.setToolTipText("Ctrl / Shift + click to select several acquisitions");
        // Scrolls to the first new acquisition only on a manual refresh that found something new.
        if (!initialLoad && added > 0) list.ensureIndexIsVisible(firstNew);
    }

    // ----------------------------------------------- menu tool helpers

    /** Runs a GUI command in its own thread (EDT stays responsive), with error popup. */
    private static void startThread(String name, final Runnable r) {
        // Each call starts a new named thread, so two tool clicks can run at the same time.
        new Thread(new Runnable() {
            public void run() {
                // Any Throwable, including errors, is shown as a message instead of ending
                // silently in the thread.
                try {
                    r.run();
                } catch (Throwable t) {
                    IJ.showMessage("Error", String.valueOf(t));
                }
            }
        }, name).start();
    }

    /** Plots the Z profiles of two open stacks on the same graph. */
    static void runZProfile2() {
        // Needs at least two open image windows; the choices list every open image in
        // WindowManager order.
        int[] ids = WindowManager.getIDList();
        if (ids == null || ids.length < 2) {
            IJ.showMessage("Z-axis Profile (2 stacks)", "Open at least two images / stacks.");
            return;
        }
        // titles[i] corresponds to ids[i], so the choice index selected below maps back to the
        // window ID.
        String[] titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            titles[i] = WindowManager.getImage(ids[i]).getTitle();
        GenericDialog gd = new GenericDialog("Z profile of two stacks");
        gd.addChoice("Stack 1:", titles, titles[0]);
        gd.addChoice("Stack 2:", titles, titles[1]);
        gd.addCheckbox("Use the ROI of stack 1 for both stacks", true);
        gd.addCheckbox("Normalize (divided by the value of the first slice)", false);
        gd.addCheckbox("Show the table of values", true);
        // 0 keeps slice numbers on the X axis; a positive value turns slice i into time (i-1) *
        // interval.
        gd.addNumericField("Time interval between slices (0 = slice number):", 0, 3);
        gd.addStringField("Time unit:", "s");
        gd.showDialog();
        if (gd.wasCanceled()) return;
        // The GenericDialog getters must be called in the same order the fields were added.
        int i1 = gd.getNextChoiceIndex();
        int i2 = gd.getNextChoiceIndex();
        boolean useRoi1 = gd.getNextBoolean();
        boolean normalize = gd.getNextBoolean();
        boolean showTable = gd.getNextBoolean();
        double interval = gd.getNextNumber();
        String unit = gd.getNextString();
        // Picking the same window twice is rejected before any profile is computed.
        if (i1 == i2) {
            IJ.showMessage("Z-axis Profile (2 stacks)", "Choose two different stacks.");
            return;
        }
        ImagePlus imp1 = WindowManager.getImage(ids[i1]);
        ImagePlus imp2 = WindowManager.getImage(ids[i2]);
        if (imp1 == null || imp2 == null) return;
        // Single images are refused because a Z profile needs several slices.
        if (imp1.getStackSize() < 2 || imp2.getStackSize() < 2) {
            IJ.showMessage("Z-axis Profile (2 stacks)", "Both images must be stacks (several slices).");
            return;
        }
        plotTwoStacks(imp1, imp2, useRoi1, normalize, showTable, interval, unit);
    }

    /**
     * Draws both mean-intensity profiles on one Plot (first red, second blue) and optionally lists
     * them in a ResultsTable; profiles may have different lengths.
     */
    static void plotTwoStacks(ImagePlus a, ImagePlus b, boolean sameRoi,
            boolean normalize, boolean showTable, double timeIntv, String timeUnit) {
        String t1 = a.getTitle();
        String t2 = b.getTitle();
        // Two images with the same title get "(2)" on the second, so legend and table tell them
        // apart.
        if (t2.equals(t1)) t2 += " (2)";
        Roi roi1 = a.getRoi();
        Roi roi2 = b.getRoi();
        // The ROI of the first image is copied to the second; if the first has no ROI, the second
        // keeps its own (or none).
        if (sameRoi && roi1 != null) roi2 = (Roi) roi1.clone();
        double[] p1 = zProfile(a, roi1);
        double[] p2 = zProfile(b, roi2);
        // Each profile is divided by its own first slice value, so both start at 1.0 unless that
        // value is 0.
        if (normalize) {
            p1 = normalized(p1);
            p2 = normalized(p2);
        }
        double[] x1 = xAxis(p1.length, timeIntv);
        double[] x2 = xAxis(p2.length, timeIntv);
        double ymin = Math.min(min(p1), min(p2));
        double ymax = Math.max(max(p1), max(p2));
        // Y limits span both profiles with 5% margin; e.g. ranges 10..50 and 20..70 give ymin 10,
        // ymax 70, limits 7..73.
        double ypad = ymax - ymin;
        // Flat identical profiles give ypad 0; using 1 avoids a zero-height plot, e.g. both at 100
        // give limits 99.95..100.05.
        if (ypad <= 0) ypad = 1.0;
        // The X range always starts at 0 and ends at the larger last X value of the two profiles.
        double xmax = Math.max(x1[x1.length - 1], x2[x2.length - 1]);
        String xLabel = timeIntv > 0 ? "Time (" + timeUnit + ")" : "Slice";
        String yLabel = normalize ? "Normalized intensity" : "Mean intensity";
        Plot plot = new Plot("Z profiles: " + t1 + " vs " + t2, xLabel, yLabel);
        plot.setLimits(0, xmax, ymin - 0.05 * ypad, ymax + 0.05 * ypad);
        plot.setColor(Color.RED);
        plot.addPoints(x1, p1, Plot.LINE);
        plot.setColor(Color.BLUE);
        plot.addPoints(x2, p2, Plot.LINE);
        plot.setColor(Color.BLACK);
        // Legend lines match the drawing order: first title red, second blue.
        plot.addLegend(t1 + "\n" + t2);
        plot.show();
        if (showTable) {
            ResultsTable rt = new ResultsTable();
            // Rows run to the longer profile; the shorter one's cells are NaN past its end, e.g.
            // 50 and 40 slices give 10 rows with NaN in the second pair.
            int n = Math.max(p1.length, p2.length);
            for (int i = 0; i < n; i++) {
                rt.incrementCounter();
                // Column names include the image titles, made distinct above.
                rt.addValue("X (" + t1 + ")", i < x1.length ? x1[i] : Double.NaN);
                rt.addValue(t1, i < p1.length ? p1[i] : Double.NaN);
                rt.addValue("X (" + t2 + ")", i < x2.length ? x2[i] : Double.NaN);
                rt.addValue(t2, i < p2.length ? p2[i] : Double.NaN);
            }
            rt.show("Z profile values");
        }
    }

    /** Mean intensity per slice (restricted to the ROI, when there is one). */
    private static double[] zProfile(ImagePlus imp, Roi roi) {
        // Returns one mean per slice, in slice order (index 0 = slice 1).
        ImageStack stack = imp.getStack();
        int n = stack.getSize();
        double[] values = new double[n];
        // ImageStack slices are 1-based.
        for (int i = 1; i <= n; i++) {
            ImageProcessor ip = stack.getProcessor(i);
            // The ROI is set on each slice's processor; without one the whole slice is measured.
            if (roi != null)
                ip.setRoi(roi);
            else
                ip.resetRoi();
            // The image calibration is passed, so a calibrated pixel-value function (if any) is
            // applied to the mean.
            values[i - 1] = ImageStatistics.getStatistics(ip, Measurements.MEAN,
                    imp.getCalibration()).mean;
        }
        return values;
    }

    /** Profile divided by its first value (no change when it is 0). */
    private static double[] normalized(double[] values) {
        // Every value is divided by the first slice; e.g. {200, 300, 100} gives {1.0, 1.5, 0.5}.
        double f = values[0];
        // With a first value of 0 the profile is returned unchanged rather than dividing by zero.
        if (f == 0) return values;
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i] / f;
        return out;
    }

    /** Slice numbers (1-based), or multiples of the time interval when it is > 0. */
    private static double[] xAxis(int n, double timeIntv) {
        // Example: n=3 and interval 0.5 give {0, 0.5, 1.0}; interval 0 gives {1, 2, 3}.
        double[] x = new double[n];
        for (int i = 0; i < n; i++)
            x[i] = timeIntv > 0 ? i * timeIntv : i + 1;
        return x;
    }

    /**
     * Returns +infinity for an empty array.
     */
    private static double min(double[] a) {
        double m = Double.POSITIVE_INFINITY;
        for (double v : a) m = Math.min(m, v);
        return m;
    }

    /**
     * Returns -infinity for an empty array.
     */
    private static double max(double[] a) {
        double m = Double.NEGATIVE_INFINITY;
        for (double v : a) m = Math.max(m, v);
        return m;
    }

    static void runZProfile() {
        // Acts on whichever image is active when the worker thread runs.
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.showMessage("No image", "Open an image stack first.");
            return;
        }
        if (imp.getStackSize() < 2) {
            IJ.showMessage("Not a stack", "The active image \"" + imp.getTitle() + "\" is not a stack.");
            return;
        }
        // The empty option string makes ImageJ use its own Plot Z-axis Profile command, with the
        // image's current selection.
        IJ.run(imp, "Plot Z-axis Profile", "");   // opens the standard Plot of Fiji
    }

    static void runGroupedZProject() {
        // Same checks as runZProfile: an active image with at least two slices.
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.showMessage("No image", "Open an image stack first.");
            return;
        }
        if (imp.getStackSize() < 2) {
            IJ.showMessage("Not a stack", "The active image \"" + imp.getTitle() + "\" is not a stack.");
            return;
        }
        // With empty options ImageJ shows its own dialog for method and group size.
        IJ.run(imp, "Grouped Z Project...", "");   // shows the standard dialog (needs user input)
    }

    static void runZProject() {
        // Same checks as runZProfile before delegating to ImageJ.
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.showMessage("No image", "Open an image stack first.");
            return;
        }
        if (imp.getStackSize() < 2) {
            IJ.showMessage("Not a stack", "The active image \"" + imp.getTitle() + "\" is not a stack.");
            return;
        }
        // ImageJ shows its Z Project dialog for the active stack.
        IJ.run(imp, "Z Project...", "");   // standard dialog
    }

    /**
     * One slice of an image as an RGB piece for the montage: channels keep their
     * own display range, grayscale images are converted with their current LUT.
     */
    private static ImageProcessor rgbSlice(ImagePlus src, int slice) {
        // A slice beyond the image's depth is clamped, so a single image returns slice 1 for every
        // frame; the slice is duplicated so the source is not changed.
        ImageProcessor ip = src.getStack().getProcessor(Math.min(slice, src.getStackSize())).duplicate();
        // RGB slices convert as they are; grayscale slices take the colour model and display range
        // of the image's current processor, so the montage matches what is shown on screen.
        if (!(ip instanceof ColorProcessor)) {
            ImageProcessor ref = src.getProcessor();
            ip.setColorModel(ref.getColorModel());
            ip.setMinAndMax(ref.getMin(), ref.getMax());
        }
        // Converting to RGB bakes the LUT and display range into the pixels, so all panels can sit
        // in one ColorProcessor.
        return ip.convertToRGB();
    }

    /**
     * Montage of the channel images (pmt1 / pmt2 / overlay) of an acquisition,
     * side by side with channel names. Single images are repeated on every frame.
     */
    static void runMontage() {
        // Works from the active image's title and gathers the sibling pmt1/pmt2/overlay windows of
        // the same acquisition.
        ImagePlus active = WindowManager.getCurrentImage();
        if (active == null) {
            IJ.showMessage("No image", "Open an acquisition first.");
            return;
        }
        String title = active.getTitle();
        String lowerTitle = title.toLowerCase();
        // cut is the earliest position of any channel suffix; e.g. "stack0004_pmt1.tif" gives cut
        // 9 and base "stack0004".
        int cut = -1;
        for (String s : new String[] {"_pmt1", "_pmt2", "_overlay"}) {
            int i = lowerTitle.indexOf(s);
            if (i >= 0 && (cut < 0 || i < cut)) cut = i;
        }
        if (cut < 0) {
            IJ.showMessage("Channel Montage", "The active image \""
                    + title + "\" is not a pmt1 / pmt2 / overlay image of an acquisition.");
            return;
        }
        // base is lower case, and matching below also lower-cases the window titles.
        String base = lowerTitle.substring(0, cut);
        String[] suffixes = {"_pmt1", "_pmt2", "_overlay"};
        String[] names = {"pmt1", "pmt2", "overlay"};
        List<ImagePlus> imps = new ArrayList<ImagePlus>();
        List<String> label = new ArrayList<String>();
        // For each suffix, the first open window (in ID order) whose lower-cased title starts with
        // base + suffix is used; names[s] labels that panel.
        int[] ids = WindowManager.getIDList();
        for (int s = 0; s < suffixes.length; s++) {
            ImagePlus found = null;
            if (ids != null)
                for (int id : ids) {
                    ImagePlus imp = WindowManager.getImage(id);
                    if (imp.getTitle().toLowerCase().startsWith(base + suffixes[s])) {
                        found = imp;
                        break;
                    }
                }
            if (found != null) {
                imps.add(found);
                label.add(names[s]);
            }
        }
        // A montage needs at least two of the three channel images.
        if (imps.size() < 2) {
            IJ.showMessage("Channel Montage", "Open at least two of pmt1 / pmt2 / overlay for \""
                    + base + "\".");
            return;
        }
        // All panels must share the first image's width and height.
        int w = imps.get(0).getWidth();
        int h = imps.get(0).getHeight();
        // frames becomes the largest stack size; e.g. sizes 50, 50 and 1 give 50 frames.
        int frames = 1;
        for (ImagePlus imp : imps) {
            if (imp.getWidth() != w || imp.getHeight() != h) {
                IJ.showMessage("Channel Montage", "The images do not have the same size.");
                return;
            }
            frames = Math.max(frames, imp.getStackSize());
        }
        // Each image must have exactly frames slices or be a single image; e.g. 50 and 30 are
        // rejected.
        for (ImagePlus imp : imps)
            if (imp.getStackSize() != frames && imp.getStackSize() != 1) {
                IJ.showMessage("Channel Montage", "The images do not have the same number of slices.");
                return;
            }
        // pad pixels of white separate the panels.
        int pad = 4;
        int n = imps.size();
        // Montage width example: 3 panels of 256 px with pad 4 give 3*256 + 2*4 = 776 px.
        ImageStack montage = new ImageStack(n * w + (n - 1) * pad, h);
        // Font grows with image height, never below 10 pt; e.g. h=256 gives 18 pt.
        Font font = new Font("SansSerif", Font.BOLD, Math.max(10, h / 14));
        for (int f = 1; f <= frames; f++) {
            // A new white RGB frame is built for each output slice; the gaps between panels stay
            // white.
            ColorProcessor frame = new ColorProcessor(n * w + (n - 1) * pad, h);
            frame.setColor(Color.WHITE);
            frame.fill();
            for (int c = 0; c < n; c++) {
                // Panel c starts at c*(w+pad); with w=256 the panels start at x=0, 260 and 520.
                int x = c * (w + pad);
                frame.insert(rgbSlice(imps.get(c), f), x, 0);
                frame.setColor(Color.WHITE);
                frame.setFont(font);
                // Each label is drawn in white 4 px from its panel's left edge; the baseline is
                // max(12, h/14)+2, e.g. 20 for h=256.
                frame.drawString(label.get(c), x + 4, Math.max(12, h / 14) + 2);
            }
            montage.addSlice(frame);
            // Progress is only shown for multi-frame montages.
            if (frames > 1)
                IJ.showProgress(f, frames);
        }
        // Value 1.0 ends ImageJ's progress bar display.
        IJ.showProgress(1.0);
        ImagePlus res = new ImagePlus(base + "_montage", montage);
        // The montage takes a copy of the first image's calibration, so a pixel size from the .ini
        // carries over.
        res.setCalibration(imps.get(0).getCalibration().copy());
        res.show();
    }

    /** Maximum intensity projection of the active stack, without dialog. */
    static void runMaxProjection() {
        // Same checks as the other stack tools.
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.showMessage("No image", "Open an image stack first.");
            return;
        }
        if (imp.getStackSize() < 2) {
            IJ.showMessage("Not a stack", "The active image \"" + imp.getTitle() + "\" is not a stack.");
            return;
        }
        // Constructing and running ZProjector directly avoids the Z Project dialog.
        ZProjector zp = new ZProjector(imp);   // no dialog
        zp.setMethod(ZProjector.MAX_METHOD);
        zp.doProjection();
        ImagePlus proj = zp.getProjection();
        // The projection is only shown when ZProjector produced one.
        if (proj != null) proj.show();
    }

    /** Shows the .ini file of the selected acquisition(s) in a window. */
    private void showInfo() {
        // Works from list indices, which map to paths/labels as long as the list has not been
        // rescanned in between.
        int[] sel = list.getSelectedIndices();
        if (sel.length == 0) {
            IJ.showMessage("No acquisition", "Select an acquisition in the list.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i : sel) {
            File d = new File(paths.get(i));
            String[] contents = sortedList(d);
            // The .ini named after the acquisition folder is preferred, else the first .ini in
            // sorted order.
            String ini = findIni(contents, d.getName());
            sb.append("===== ").append(labels.get(i)).append(" =====\n");
            if (ini == null)
                sb.append("(no .ini file found)\n");
            else {
                sb.append("[").append(ini).append("]\n");
                sb.append(readText(new File(d, ini)).replace("\r\n", "\n").replace('\r', '\n'));
                sb.append("\n");
            }
            sb.append("\n");
        }
        // One text window for all selected acquisitions, each under its label header.
        new TextWindow("IxtaRen - acquisition info", sb.toString(), 560, 480);
    }

    /** Collects the selection and opens it in a background thread (keeps the GUI responsive). */
    private void startOpen() {
        // Runs on the event thread: all control states are read here, then only plain values go to
        // the worker thread.
        int[] sel = list.getSelectedIndices();
        if (sel.length == 0) {
            IJ.showMessage("No acquisition", "Select at least one acquisition in the list.");
            return;
        }
        // Paths are copied now so a later Refresh cannot change which folders the worker opens.
        final List<String> selected = new ArrayList<String>();
        for (int i : sel) selected.add(paths.get(i));
        final boolean overlay = chkOverlay.isSelected();
        final boolean autoscale = chkAuto.isSelected();
        // Overlay forces both channels to be opened even if their boxes are unticked.
        final boolean pmt1 = chk1.isSelected() || overlay;   // overlay needs the two channels
        final boolean pmt2 = chk2.isSelected() || overlay;
        final boolean closeAll = chkClose.isSelected();
        final boolean tiled = chkTiled.isSelected();
        // Virtual stacks are turned off for overlay, since the overlay step duplicates and merges
        // the channel pixels.
        final boolean virtual = chkVirtual.isSelected() && !overlay;   // overlay reads the pixels
        final int lutIndex = cmbLut.getSelectedIndex();
        // Saves the checkbox choices each time something is opened.
        savePrefs();
        // The work happens on its own thread so the window stays responsive; exceptions are shown
        // as a message.
        new Thread(new Runnable() {
            public void run() {
                try {
                    openAcquisitions(selected, pmt1, pmt2, overlay, autoscale, closeAll, tiled, virtual, lutIndex);
                } catch (Exception e) {
                    IJ.showMessage("Error", String.valueOf(e));
                }
            }
        }, "IxtaRen-OpenData").start();
    }

    /**
     * Opens the selected acquisitions, sets their pixel size (and Z step for
     * stacks), optionally autoscales each image and optionally builds pmt1/pmt2
     * overlays. pmt1/pmt2 are read from .tif files, or from .raw files (described
     * by the .bat file) when no pmt1/pmt2 .tif is present.
     */
    private void openAcquisitions(List<String> selected,
            boolean pmt1, boolean pmt2, boolean overlay, boolean autoscale,
            boolean closeAll, boolean tiled, boolean virtual, int lutIndex) {

        // Closing happens once, before any acquisition of the selection is opened.
        if (closeAll) IJ.run("Close All");
        int opened = 0;
        // Reasons for unreadable .raw files; they are shown in one message after all folders are
        // processed.
        List<String> problems = new ArrayList<String>();   // unreadable .raw files, reported at the end
        for (String folder : selected) {
            File d = new File(folder);
            // Folders that disappeared since the scan give null and are skipped without a message.
            String[] contents = d.list();
            if (contents == null) continue;
            Arrays.sort(contents);

            String name = d.getName();
            // Stack detection relies on the path containing a "stack" folder segment; e.g.
            // "D:\\exp1\\Stack\\stack0004" becomes ".../stack/..." and counts as a stack.
            boolean isStack = folder.replace('\\', '/').toLowerCase().contains("/stack/");
            double pixelSize = Double.NaN;
            double zStep = Double.NaN;
            // Values stay NaN when there is no .ini or the key has no number, and the calibration
            // is then left as opened.
            String ini = findIni(contents, name);
            if (ini != null) {
                String text = readText(new File(d, ini));
                // Keys are matched as substrings of lower-cased lines, e.g. "Pixel size (um) =
                // 0,25" gives 0.25.
                pixelSize = iniNumber(text, "pixel size (um)");
                zStep = iniNumber(text, "increment z");                   // stack z step
            }

            // .raw files are read only when no pmt1 / pmt2 .tif is present.
            boolean readRaw = true;
            // Any pmt .tif disables .raw reading for the whole folder, so .tif files take
            // precedence over .raw files.
            for (String n : contents) {
                String l = n.toLowerCase();
                if ((l.endsWith(".tif") || l.endsWith(".tiff"))
                        && (l.contains("pmt1") || l.contains("pmt2"))) readRaw = false;
            }
            // The .bat file is read once per folder; with none, batText is empty and every .raw
            // file is reported.
            String bat = findFile(contents, name, ".bat");
            String batText = bat != null ? readText(new File(d, bat)) : "";

            ImagePlus imp1 = null, imp2 = null;
            // Files are visited in sorted order; each wanted pmt1/pmt2 file becomes its own image
            // window.
            for (String n : contents) {
                String l = n.toLowerCase();
                boolean tif = l.endsWith(".tif") || l.endsWith(".tiff");
                // .raw files are only candidates when readRaw is still true, i.e. no pmt .tif
                // exists in the folder.
                boolean raw = readRaw && l.endsWith(".raw");
                // The channel is taken from the file name; e.g. with only pmt2 ticked,
                // "x_pmt1.tif" is skipped.
                boolean wanted = (pmt1 && l.contains("pmt1")) || (pmt2 && l.contains("pmt2"));
                if (!(tif || raw) || !wanted) continue;
                // openRaw returns null and records the reason; openTif returns null without a
                // message, and such files are skipped.
                ImagePlus imp = raw ? openRaw(d, n, batText, problems, virtual)
                                    : openTif(new File(d, n).getAbsolutePath(), virtual);
                if (imp == null) continue;

                // Pixel width/height and unit are only set from a positive pixel size; otherwise
                // the image keeps the calibration it was opened with.
                Calibration cal = imp.getCalibration();
                if (!Double.isNaN(pixelSize) && pixelSize > 0) {
                    cal.pixelWidth = pixelSize;
                    cal.pixelHeight = pixelSize;
                    cal.setUnit(UM);
                }
                // The Z step is applied only to acquisitions under a stack folder.
                if (isStack && !Double.isNaN(zStep) && zStep > 0) cal.pixelDepth = zStep;
                imp.setCalibration(cal);
                // A title already shown, e.g. the same acquisition name in another experiment, gets
                // ImageJ's "-1" suffix, so Merge Channels below finds this window by its title.
                imp.setTitle(WindowManager.makeUniqueName(imp.getTitle()));
                // The image is shown before the LUT and Enhance Contrast are applied, so both act
                // on the displayed window.
                imp.show();
                // lutIndex 0 ("Grays") leaves the image's own LUT; the file name decides whether
                // Green / Magenta gives magenta (pmt2) or green.
                if (lutIndex > 0 && imp.getType() != ImagePlus.COLOR_RGB)   // RGB images keep their colours
                    applyLut(imp, lutIndex, l.contains("pmt2"));
                // Without normalize, Enhance Contrast changes the display range only, not the
                // pixel values.
                if (autoscale)
                    IJ.run(imp, "Enhance Contrast", "saturated=0.35");
                opened++;
                // The first pmt1 and first pmt2 image of the folder are the ones used for the
                // overlay.
                if (l.contains("pmt1") && imp1 == null) imp1 = imp;
                if (l.contains("pmt2") && imp2 == null) imp2 = imp;
            }

            // The overlay is built only when both channels were actually opened for this folder.
            if (overlay && imp1 != null && imp2 != null) {
                // Calibration is copied from pmt1 beforehand, because the merged image is created
                // by Merge Channels.
                Calibration cal = imp1.getCalibration().copy();
                ImagePlus s1 = imp1, s2 = imp2;
                // With autoscale, duplicates are normalized over all slices and merged, so the
                // displayed pmt1/pmt2 windows keep their pixel values.
                if (autoscale) { // per-channel linear normalization, source kept intact
                    s1 = imp1.duplicate();
                    s2 = imp2.duplicate();
                    s1.setTitle(name + "_ov1");
                    s2.setTitle(name + "_ov2");
                    s1.show();
                    s2.show();
                    // "normalize process_all use" rewrites the duplicate's pixels on every slice,
                    // stretching each channel independently.
                    IJ.run(s1, "Enhance Contrast", "saturated=0.35 normalize process_all use");
                    IJ.run(s2, "Enhance Contrast", "saturated=0.35 normalize process_all use");
                }
                // Titles are read after the optional duplication, so Merge Channels gets the
                // windows that should be merged.
                String t1 = s1.getTitle();   // pmt2 -> red (c1), pmt1 -> green (c2)
                String t2 = s2.getTitle();
                // Without "keep", Merge Channels consumes its inputs, which is only wanted for the
                // temporary duplicates; without autoscale, keep preserves the opened pmt1/pmt2
                // windows.
                IJ.run("Merge Channels...", "c1=[" + t2 + "] c2=[" + t1 + "]" + (autoscale ? "" : " keep"));
                // Relies on the merged result being the active image right after Merge Channels.
                ImagePlus merged = IJ.getImage();
                merged.setCalibration(cal);
                merged.setTitle(name + "_overlay");
            }
        }
        // Raw problems from all folders are reported together, one per line.
        if (!problems.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String line : problems) sb.append(line).append('\n');
            IJ.showMessage("Raw files", sb.toString());
        }
        // The "No image" message is skipped when raw problems were already reported; tiling only
        // happens if something opened.
        if (opened == 0) {
            if (problems.isEmpty())
                IJ.showMessage("No image", "No pmt1 / pmt2 image (.tif or .raw) found in the selection.");
        } else if (tiled)
            IJ.run("Tile");   // arrange side by side
    }

    /**
     * The .ini named after the acquisition folder, else the first .ini; null when none.
     */
    private static String findIni(String[] contents, String name) {
        return findFile(contents, name, ".ini");
    }

    /** First file with the extension; the file named after the folder (e.g. "stack0000.bat") is preferred. */
    private static String findFile(String[] contents, String name, String ext) {
        // ext must be lower case, as it is compared with lower-cased file names; name matching is
        // case-insensitive.
        String best = null;
        String preferred = (name + ext).toLowerCase();
        for (String n : contents) {
            String l = n.toLowerCase();
            if (!l.endsWith(ext)) continue;
            // The first match in the given order is kept until the preferred name appears; e.g.
            // {"a.bat", "Stack0004.bat"} in folder "stack0004" returns "Stack0004.bat".
            if (best == null || l.equals(preferred)) best = n;
        }
        return best;
    }

    /** Opens a .tif as a virtual stack when requested, otherwise a regular in-memory image. */
    private static ImagePlus openTif(String path, boolean virtual) {
        // If opening as a virtual stack fails or returns null, the file is read fully into memory
        // instead.
        if (virtual) {
            try {
                ImagePlus imp = FileInfoVirtualStack.openVirtual(path);
                if (imp != null) return imp;
            } catch (Throwable ignore) {
                // fall back to IJ.openImage
            }
        }
        return IJ.openImage(path);
    }

    /** Fills r/g/b by linear interpolation of evenly spaced red, green and blue control points. */
    private static void interpolate(int[] rp, int[] gp, int[] bp, byte[] r, byte[] g, byte[] b) {
        // The 256 entries are spread over the control points; e.g. 32 points give step 0.125, so
        // entry 10 lies at 1.25, between points 1 and 2.
        double step = rp.length / 256.0;
        for (int i = 0; i < 256; i++) {
            // k is the control point at or before position i*step.
            int k = (int) (i * step);
            // The next point is clamped to the last one, so the top entries (e.g. entry 255 at
            // 31.875 with 32 points) use point 31 on both sides.
            int k2 = Math.min(k + 1, rp.length - 1);
            // f is the weight of the next point; entry 10 with step 0.125 gives f = 0.25, so
            // 0.75*rp[1] + 0.25*rp[2].
            double f = i * step - k;
            // The value is truncated, not rounded; control values within 0..255 keep the result in
            // byte range.
            r[i] = (byte) ((1 - f) * rp[k] + f * rp[k2]);
            g[i] = (byte) ((1 - f) * gp[k] + f * gp[k2]);
            b[i] = (byte) ((1 - f) * bp[k] + f * bp[k2]);
        }
    }

    /** Viridis, polynomial fit: coefficients of t^0 .. t^6 for red, green and blue. */
    private static final double[][] VIRIDIS = {
        {0.2777273272234177, 0.005407344544966578, 0.3340998053353061},
        {0.1050930431085774, 1.404613529898575, 1.384590162594685},
        {-0.3308618287255563, 0.214847559468213, 0.09509516302823659},
        {-4.634230498983486, -5.799100973351585, -19.33244095627987},
        {6.228269936347081, 14.17993336680509, 56.69055260068105},
        {4.776384997670288, -13.74514537774601, -65.35303263337234},
        {-5.435455855934631, 4.645852612178535, 26.3124352495832}};

    /**
     * Applies the lookup table LUTS[lutIndex] to the image.
     * With "Green / Magenta" the first channel gets green, the second channel magenta.
     */
    private static void applyLut(ImagePlus imp, int lutIndex, boolean secondChannel) {
        // lutIndex must be a valid LUTS index; the caller only passes values above 0.
        String name = LUTS[lutIndex];
        // Turbo builds its own table and sets it directly.
        if (name.equals("Turbo")) {
            applyTurbo(imp);
            return;
        }
        // All the remaining branches fill these three 256-entry tables, used as one LUT at the
        // end.
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        if (name.equals("Fire")) {   // Fire control points
            // Fire and Ice are built from 32 control points per colour, expanded to 256 entries by
            // interpolate.
            interpolate(new int[] {0, 0, 1, 25, 49, 73, 98, 122, 146, 162, 173, 184, 195, 207, 217, 229, 240, 252, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255},
                        new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 35, 57, 79, 101, 117, 133, 147, 161, 175, 190, 205, 219, 234, 248, 255, 255, 255, 255},
                        new int[] {0, 61, 96, 130, 165, 192, 220, 227, 210, 181, 151, 122, 93, 64, 35, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 98, 160, 223, 255}, r, g, b);
        } else if (name.equals("Ice")) {   // Ice control points
            interpolate(new int[] {0, 0, 0, 0, 0, 0, 19, 29, 50, 48, 79, 112, 134, 158, 186, 201, 217, 229, 242, 250, 250, 250, 250, 251, 250, 250, 250, 250, 251, 251, 243, 230},
                        new int[] {156, 165, 176, 184, 190, 196, 193, 184, 171, 162, 146, 125, 107, 93, 81, 87, 92, 97, 95, 93, 93, 90, 85, 69, 64, 54, 47, 35, 19, 0, 4, 0},
                        new int[] {140, 147, 158, 166, 170, 176, 209, 220, 234, 225, 236, 246, 250, 251, 250, 250, 245, 230, 230, 222, 202, 180, 163, 142, 123, 114, 106, 94, 84, 64, 26, 27}, r, g, b);
        } else if (name.equals("Spectrum")) {   // full HSB wheel
            // Hue runs from 0 to 1 at full saturation and brightness, so entries 0 and 255 are
            // both red.
            for (int i = 0; i < 256; i++) {
                // Color components are 0..255, which the byte cast stores as the unsigned LUT
                // value.
                Color c = Color.getHSBColor(i / 255f, 1f, 1f);
                r[i] = (byte) c.getRed();
                g[i] = (byte) c.getGreen();
                b[i] = (byte) c.getBlue();
            }
        } else if (name.equals("Viridis")) {   // Horner evaluation of the fit
            // t runs from 0 at entry 0 to 1 at entry 255.
            for (int i = 0; i < 256; i++) {
                double t = i / 255.0;
                double[] c = new double[3];
                for (int ch = 0; ch < 3; ch++) {
                    double v = 0;
                    // Horner evaluation from the highest power down: each step v = v*t +
                    // coefficient, computing the degree-6 polynomial for one colour.
                    for (int j = VIRIDIS.length - 1; j >= 0; j--)
                        v = v * t + VIRIDIS[j][ch];
                    c[ch] = v;
                }
                // The fit can leave [0, 1] slightly, so results are scaled to 0..255 and clamped.
                r[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(c[0] * 255)));
                g[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(c[1] * 255)));
                b[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(c[2] * 255)));
            }
        } else if (name.equals("Hot")) {   // black -> red -> yellow -> white
            // Red rises until t=0.365, green from 0.365 to 0.746, blue from 0.746 to 1; e.g. entry
            // 93 (t≈0.365) already gives red 255, green 0.
            for (int i = 0; i < 256; i++) {
                double t = i / 255.0;
                // Only the upper bound is clamped for red, since t is never negative.
                r[i] = (byte) Math.min(255, (int) Math.round(255 * t / 0.365));
                g[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(255 * (t - 0.365) / 0.381)));
                b[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(255 * (t - 0.746) / 0.254)));
            }
        } else {
            // Green / Magenta maps to a single-colour kind depending on the channel; both gray
            // entries map to "Grays".
            String kind = name;
            if (name.equals("Green / Magenta"))
                kind = secondChannel ? "Magenta" : "Green";
            else if (name.startsWith("Grays"))
                kind = "Grays";
            // Only "Grays (inverted)" runs from white at 0 to black at 255.
            boolean invert = name.equals("Grays (inverted)");
            // Each kind switches on some of the channels: Magenta = red+blue, Yellow = red+green,
            // Cyan = green+blue, Grays = all three.
            boolean red = kind.equals("Red") || kind.equals("Magenta") || kind.equals("Yellow") || kind.equals("Grays");
            boolean green = kind.equals("Green") || kind.equals("Cyan") || kind.equals("Yellow") || kind.equals("Grays");
            boolean blue = kind.equals("Blue") || kind.equals("Cyan") || kind.equals("Magenta") || kind.equals("Grays");
            // Switched-on channels get the ramp v (0..255), the others stay 0; e.g. Magenta entry
            // 128 gives (128, 0, 128).
            for (int i = 0; i < 256; i++) {
                int v = invert ? 255 - i : i;
                r[i] = red ? (byte) v : 0;
                g[i] = green ? (byte) v : 0;
                b[i] = blue ? (byte) v : 0;
            }
        }
        // Sets the LUT on the already shown image.
        imp.setLut(new LUT(r, g, b));
    }

    /** Turbo colormap, polynomial fit of degree 5. */
    private static void applyTurbo(ImagePlus imp) {
        // Same layout as the polynomial LUTs in applyLut: t in [0, 1] per entry, degree-5 fit per
        // colour.
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int i = 0; i < 256; i++) {
            double t = i / 255.0;
            double tt = t * t, ttt = tt * t, t4 = ttt * t, t5 = t4 * t;
            double rr = 0.13572138 + 4.61539260 * t - 42.66032258 * tt + 132.13108234 * ttt
                    - 152.94239396 * t4 + 59.28637943 * t5;
            double gg = 0.09140261 + 2.19418839 * t + 4.84296658 * tt - 14.18503333 * ttt
                    + 4.27729857 * t4 + 2.82956604 * t5;
            double bb = 0.10667330 + 12.64194608 * t - 60.58204836 * tt + 110.36276771 * ttt
                    - 89.90310912 * t4 + 27.34824973 * t5;
            // Fit results are scaled to 0..255 and clamped, since the polynomial can leave [0, 1].
            r[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(rr * 255)));
            g[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(gg * 255)));
            b[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(bb * 255)));
        }
        imp.setLut(new LUT(r, g, b));
    }

    /** Virtual stack over a raw file: one FileInfo per slice, at its own offset. */
    private static ImagePlus rawVirtual(FileInfo fi) {
        // Each slice gets its own FileInfo pointing at its own offset, so slices are read from
        // disk only when displayed.
        int nSlices = fi.nImages;
        // Bytes per slice; e.g. 512x512 16-bit gives 524,288.
        long step = (long) fi.width * fi.height * fi.getBytesPerPixel();
        FileInfo[] entries = new FileInfo[nSlices];
        for (int i = 0; i < nSlices; i++) {
            // Each clone keeps format, size and byte order but describes one slice only.
            entries[i] = (FileInfo) fi.clone();   // same description, one slice
            entries[i].nImages = 1;
            // Slice i starts at offset + i*(step + gap); e.g. offset 64, gap 0, step 524,288 puts
            // slice 2 at 1,048,640.
            entries[i].longOffset = fi.getOffset() + i * (step + fi.getGap());
        }
        // The first slice is read once so the stack gets the right bit depth and an initial
        // display range.
        ImagePlus first = new FileOpener(entries[0]).openImage();   // bit depth and display range
        if (first == null) return null;
        // The virtual stack reads each slice from its own FileInfo entry.
        FileInfoVirtualStack stack = new FileInfoVirtualStack(entries);
        stack.setBitDepth(first.getBitDepth());
        ImagePlus imp = new ImagePlus(fi.fileName, stack);
        // The display range comes from the first slice only.
        imp.setDisplayRange(first.getDisplayRangeMin(), first.getDisplayRangeMax());
        // The first slice's calibration holds the 16-bit signed value offset, as in-memory raw
        // images do.
        imp.setCalibration(first.getCalibration());
        imp.setFileInfo(fi);
        return imp;
    }

    /**
     * Opens a .raw file: the .bat line of that file gives
     * width/height/type/offset/number/gap/byte order. Returns null and collects the
     * reason in problems when the data cannot be read.
     */
    private static ImagePlus openRaw(File dir, String rawName, String batText, List<String> problems, boolean virtual) {
        // where prefixes every problem message, e.g. "stack0004/stack0004_pmt1.raw".
        String where = dir.getName() + "/" + rawName;
        // Returns null only when no .bat line contains "width=", including an empty batText.
        String line = batLineFor(batText, rawName);
        if (line == null) {
            problems.add(where + ": no image size (width=, height=) found in the .bat file");
            return null;
        }
        // Missing or non-numeric width/height become -1 and are rejected below.
        int width = (int) paramNumber(line, "width", -1);
        int height = (int) paramNumber(line, "height", -1);
        if (width <= 0 || height <= 0) {
            problems.add(where + ": invalid width / height in the .bat file");
            return null;
        }
        // Defaults: one image, no offset, no gap, and 8-bit when "image=" is absent.
        int nImages = (int) paramNumber(line, "number", 1);
        long offset = (long) paramNumber(line, "offset", 0);
        long gap = (long) paramNumber(line, "gap", 0);
        String typeName = paramText(line, "image");
        // rawType gives -1 for type names it does not know, reported below with the given name.
        int type = rawType(typeName != null ? typeName : "8-bit");
        if (type < 0) {
            problems.add(where + ": unsupported image type \"" + typeName + "\"");
            return null;
        }
        // Bytes needed for the .bat description; e.g. 100 images 512x512 16-bit, offset 0, gap 0
        // need 52,428,800 bytes.
        long expected = offset + (long) nImages * width * height * rawBytes(type) + (nImages - 1) * gap;
        long length = new File(dir, rawName).length();
        // A file shorter than described is rejected before reading; longer files are accepted.
        if (length < expected) {
            problems.add(where + ": file too small (" + length
                    + " bytes, " + expected + " expected from the .bat parameters)");
            return null;
        }
        // Describes the raw layout for ImageJ's FileOpener and for rawVirtual.
        FileInfo fi = new FileInfo();
        fi.fileFormat = FileInfo.RAW;
        fi.fileName = rawName;
        fi.directory = dir.getAbsolutePath() + File.separator;
        fi.width = width;
        fi.height = height;
        fi.nImages = nImages;
        // offset and gap are assigned as int here; rawVirtual reads them back through
        // fi.getOffset() and fi.getGap().
        fi.offset = (int) offset;
        fi.gapBetweenImages = (int) gap;
        fi.fileType = type;
        // Little-endian only when the line holds "little-endian" as a whole word; otherwise
        // big-endian byte order is used.
        fi.intelByteOrder = Pattern.compile("(?i)(?<![\\w-])little-endian(?![\\w-])").matcher(line).find();
        // A virtual stack is only built for files with several images; single images are always
        // read into memory.
        ImagePlus imp = virtual && nImages > 1
                ? rawVirtual(fi) : new FileOpener(fi).openImage();
        if (imp == null) problems.add(where + ": could not be read as raw data");
        return imp;
    }

    /** The .bat line with "width=" that names the file, else the first line with "width=". */
    private static String batLineFor(String bat, String rawName) {
        // bat may be empty, giving one empty line and a null result.
        String firstLine = null;
        for (String line : bat.split("\r?\n")) {
            // Only lines containing "width=" (any case) count as image descriptions.
            if (!line.toLowerCase().contains("width=")) continue;
            if (firstLine == null) firstLine = line;
            // A line naming the file (case-insensitive substring) wins right away; otherwise the
            // first described line serves every .raw file.
            if (line.toLowerCase().contains(rawName.toLowerCase())) return line;
        }
        return firstLine;
    }

    /** Parameter value: bracketed "[....]" (may contain spaces) or a single token. */
    private static String paramText(String line, String name) {
        // The name must not follow a letter, digit, underscore or hyphen, so "width=" does not
        // match inside "xwidth="; an unbracketed value stops at whitespace or a quote.
        Matcher m = Pattern.compile("(?i)(?<![\\w-])" + name + "=(\\[[^\\]]*\\]|[^\\s\"]+)").matcher(line);
        if (!m.find()) return null;
        String v = m.group(1);
        // Brackets are removed and the value trimmed; e.g. "image=[16-bit Unsigned]" gives "16-bit
        // Unsigned", "width=512" gives "512".
        if (v.startsWith("[") && v.endsWith("]")) v = v.substring(1, v.length() - 1);
        return v.trim();
    }

    /**
     * Fallback when the parameter is missing or does not start with a number; e.g. "gap=abc" gives
     * the fallback.
     */
    private static double paramNumber(String line, String name, double fallback) {
        String t = paramText(line, name);
        if (t == null) return fallback;
        double v = parseNum(t);
        return Double.isNaN(v) ? fallback : v;
    }

    // FileInfo.fileType codes (ij.io.FileInfo)
    private static int rawType(String s) {
        // Longer prefixes are tested before shorter ones, e.g. "16-bit signed" before "16-bit",
        // since both start with "16-bit".
        s = s.toLowerCase().trim();
        if (s.startsWith("8-bit")) return FileInfo.GRAY8;
        // Matching is a case-insensitive prefix, so "16-bit Signed" and "16-bit signed whatever"
        // give the same type.
        if (s.startsWith("16-bit signed")) return FileInfo.GRAY16_SIGNED;
        if (s.startsWith("16-bit")) return FileInfo.GRAY16_UNSIGNED;
        if (s.startsWith("32-bit signed")) return FileInfo.GRAY32_INT;
        if (s.startsWith("32-bit unsigned")) return FileInfo.GRAY32_UNSIGNED;
        if (s.startsWith("32-bit")) return FileInfo.GRAY32_FLOAT;
        if (s.startsWith("64-bit")) return FileInfo.GRAY64_FLOAT;
        // Planar and BGR are tested before the plain "24-bit" that maps to RGB.
        if (s.startsWith("24-bit rgb planar")) return FileInfo.RGB_PLANAR;
        if (s.startsWith("24-bit bgr")) return FileInfo.BGR;
        if (s.startsWith("24-bit")) return FileInfo.RGB;
        return -1; // unknown type name
    }

    /**
     * Bytes per pixel used for the file-size check; any other type code counts as 3 bytes.
     */
    private static int rawBytes(int fileType) {
        switch (fileType) {
            case FileInfo.GRAY8: return 1;
            case FileInfo.GRAY16_SIGNED: case FileInfo.GRAY16_UNSIGNED: return 2;
            case FileInfo.GRAY32_INT: case FileInfo.GRAY32_UNSIGNED: case FileInfo.GRAY32_FLOAT: return 4;
            case FileInfo.GRAY64_FLOAT: return 8;
            default: return 3; // RGB, RGB_PLANAR, BGR
        }
    }

    // ------------------------------------------------------- parsing utils

    /** Latin-1 decoding of a text file; empty string when it cannot be read. */
    private static String readText(File f) {
        // ISO-8859-1 maps every byte to one character, so no byte sequence fails to decode; any
        // read error gives an empty string.
        try {
            return new String(Files.readAllBytes(f.toPath()), Charset.forName("ISO-8859-1"));
        } catch (Exception e) {
            return "";
        }
    }

    /** Numeric value of the first "key=..." line (key matched in lower case) that holds a number. */
    private static double iniNumber(String text, String key) {
        // The key must be lower case, as it is searched in the lower-cased line; lines without '='
        // are ignored.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // The key can sit anywhere left or right of '=', e.g. "increment z" also matches
            // "increment z (um)=2".
            if (eq < 0 || !line.toLowerCase().contains(key)) continue;
            double v = parseNum(line.substring(eq + 1));
            if (!Double.isNaN(v)) return v;
        }
        return Double.NaN;
    }

    /** Leading number of a value, after removing quotes, spaces, tabs and CRs; a comma is read as decimal point. */
    private static double parseNum(String s) {
        // Example: "\"0,25 um\"" becomes "0.25um", whose leading number is 0.25.
        s = s.replace("\"", "").replace(" ", "").replace("\r", "").replace("\t", "").replace(',', '.');
        Matcher m = NUMBER.matcher(s);
        // Values that do not start with a number, such as "um0.5", give NaN.
        if (!m.find()) return Double.NaN;
        try {
            // Parses only the matched prefix, e.g. "1.5e-2x" gives 0.015.
            return Double.parseDouble(m.group());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
