/*
 * These tests drive the Open Data window through the PluginTest helpers. Each test builds
 * experiment folders in a temporary directory and starts the command with macro options. It then
 * reads the acquisition list, the count label and the annotation area, and asserts on what the
 * window shows. Each component is found as the first of its type in the frame, so the helpers
 * below assume the window holds one list, one label and at most one text area.
 */
package ixtaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.Prefs;
import ij.WindowManager;
import ij.text.TextWindow;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.Test;

/** J1-J7 and J13: start, listing, annotation, folder choice, refresh, selection, info, choices. */
public class BrowseTest extends PluginTest {

    /**
     * Copies the list model on the event thread, so the rows are read the way Swing last set them,
     * not mid-update.
     */
    String[] rows() throws Exception {
        return edt(() -> {
            String[] r = new String[list().getModel().getSize()];
            for (int i = 0; i < r.length; i++) r[i] = list().getModel().getElementAt(i);
            return r;
        });
    }

    /**
     * The count label is the first JLabel found in a depth-first search of the frame.
     */
    String count() throws Exception {
        return edt(() -> find(frame, JLabel.class, null).getText());
    }

    /** The annotation text, null while its pane is not in the window. */
    JTextArea annotation() {
        // find returns null when no JTextArea is in the frame; tests use this to check that the
        // annotation pane is absent.
        return find(frame, JTextArea.class, null);
    }

    @Test public void startsOnTheMacroFolderOrExplains() throws Exception {
        File exp = experiment(tmp.getRoot(), "exp1");
        open("select=[" + exp + "] tiled");
        assertEquals("IxtaRen - Open data - exp1", frame.getTitle());
        assertTrue(button("Tiled").isSelected());
        // experiment creates Snap/snap0001 and Stack/stack0004, so a single experiment lists two
        // rows, each a lowercase folder type and the acquisition name.
        assertArrayEquals(new String[] {"snap | snap0001", "stack | stack0004"}, rows());

        // run, not open, because a missing folder opens no plugin window, only ImageJ's message.
        Thread t = run("select=[" + new File(exp, "missing") + "]");
        assertTrue(message("Directory not found").startsWith("Not a directory:"));
        // Waits for the command thread to end once the message is closed.
        t.join(30000);
        frame.dispose();
        // Flushes the event queue so the dispose has taken effect before windows are checked.
        edt(() -> null);
        // The failed start must leave no plugin frame showing.
        for (Window w : Window.getWindows()) assertFalse(w.isShowing() && w instanceof JFrame);

        // With empty options after the missing folder, the window starts with no folder listed.
        open("");
        assertEquals("IxtaRen - Open data", frame.getTitle());
        assertTrue(count().startsWith(" No folder selected"));
    }

    @Test public void listsAcquisitionsOfOneOrSeveralExperiments() throws Exception {
        File exp = experiment(tmp.getRoot(), "exp1");
        // A plain file inside Stack is not an acquisition and must not appear in the list.
        write(new File(exp, "Stack/notes.txt"), "not an acquisition");
        open(exp);
        assertArrayEquals(new String[] {"snap | snap0001", "stack | stack0004"}, rows());
        assertEquals(" 2 acquisition(s)", count());
        frame.dispose();

        experiment(tmp.getRoot(), "exp2");
        // Opening the parent lists the acquisitions of each experiment, with the experiment name
        // as the first column.
        open(tmp.getRoot());
        assertArrayEquals(new String[] {"exp1 | snap | snap0001", "exp1 | stack | stack0004",
                "exp2 | snap | snap0001", "exp2 | stack | stack0004"}, rows());
        frame.dispose();

        // A folder without Snap or Stack subfolders gives a message instead of a list.
        run("select=[" + tmp.newFolder("empty") + "]");
        assertTrue(message("No acquisition").startsWith("No snap / stack folder found"));
    }

    @Test public void showsTheAnnotationNamedAfterItsFolder() throws Exception {
        File exp1 = experiment(tmp.getRoot(), "exp1");
        open(exp1);
        assertNull(annotation());
        frame.dispose();

        // Only the file named after the folder is read; a_annotation.txt is ignored and CRLF line
        // ends come back as LF.
        write(new File(exp1, "a_annotation.txt"), "other");
        write(new File(exp1, "exp1_annotation.txt"), "mouse 12\r\nGCaMP");
        open(exp1);
        assertEquals("mouse 12\nGCaMP", annotation().getText());
        assertTrue(annotation().isShowing());
        frame.dispose();

        File exp2 = experiment(tmp.getRoot(), "exp2");
        write(new File(exp2, "exp2_annotation.txt"), "rat 3");
        // With several experiments, each annotation follows a header line carrying its file name.
        open(tmp.getRoot());
        assertEquals("===== exp1_annotation.txt =====\nmouse 12\nGCaMP\n===== exp2_annotation.txt =====\nrat 3\n",
                annotation().getText());
    }

    @Test public void openFolderFollowsTheChosenFolder() throws Exception {
        open(experiment(tmp.getRoot(), "exp1"));
        File exp2 = experiment(tmp.getRoot(), "exp2");
        // Renaming the snap folder makes exp2's rows differ from exp1's, which proves the list was
        // reloaded.
        new File(exp2, "Snap/snap0001").renameTo(new File(exp2, "Snap/snap0007"));
        write(new File(exp2, "exp2_annotation.txt"), "rat 3");
        click("Open folder...");
        JFileChooser fc = find(window(JDialog.class, t -> t.startsWith("Select the main directory")), JFileChooser.class, null);
        // Choosing the folder and approving it on the event thread stands in for a user pressing
        // the chooser's button.
        edt(() -> { fc.setSelectedFile(exp2); fc.approveSelection(); return null; });
        // The list reloads after the chooser closes, so the test polls the title instead of
        // reading at once.
        waitFor(() -> frame.getTitle().endsWith(" - exp2"));
        assertArrayEquals(new String[] {"snap | snap0007", "stack | stack0004"}, rows());
        assertEquals("rat 3", annotation().getText());
        assertEquals(exp2.getAbsolutePath(), Prefs.get("ixtaren.opendata.folder", ""));
    }

    @Test public void refreshCountsNewAcquisitionsAndKeepsTheSelection() throws Exception {
        File exp = experiment(tmp.getRoot(), "exp1");
        open(exp);
        select(1);
        // The new snap0002 sorts before stack0004, so the selected stack moves from row 1 to row
        // 2; the selection follows the value, not the index.
        dir(exp, "Snap/snap0002");
        click("Refresh");
        assertEquals(" 3 acquisition(s) (1 new)", count());
        assertEquals("stack | stack0004", edt(() -> list().getSelectedValue()));
        assertEquals(1, edt(() -> list().getSelectedIndices().length).intValue());
    }

    @Test public void selectsAllAndNone() throws Exception {
        open(experiment(tmp.getRoot(), "exp1"));
        click("Select all");
        assertArrayEquals(new int[] {0, 1}, edt(() -> list().getSelectedIndices()));
        click("Deselect all");
        assertTrue(edt(() -> list().isSelectionEmpty()));
    }

    @Test public void infoShowsTheIniOfEachSelectedAcquisition() throws Exception {
        File exp = experiment(tmp.getRoot(), "exp1");
        write(new File(exp, "Snap/snap0001/a.ini"), "not this one");
        dir(exp, "Stack/stack0009");
        open(exp);
        click("Info (.ini)");
        assertEquals("Select an acquisition in the list.", message("No acquisition"));
        // Rows 0 and 2 are snap0001 and stack0009, since stack0009 sorts after stack0004.
        select(0, 2);
        click("Info (.ini)");
        TextWindow tw = (TextWindow) waitFor(() -> WindowManager.getWindow("IxtaRen - acquisition info"));
        String text = tw.getTextPanel().getText();
        // Each block is a header, the .ini name in brackets and its text with CRLF turned into LF;
        // snap0001.ini is shown and a.ini is not.
        assertTrue(text, text.startsWith("===== snap | snap0001 =====\n[snap0001.ini]\n[Acquisition]\npixel size (um) = \"0,25\"\n"));
        assertTrue(text, text.contains("===== stack | stack0009 =====\n(no .ini file found)\n"));
    }

    @Test public void choicesComeBackAtTheNextStart() throws Exception {
        File exp = experiment(tmp.getRoot(), "exp1");
        open(exp);
        tick("pmt2", false);
        tick("Virtual stack", true);
        edt(() -> { find(frame, JComboBox.class, null).setSelectedItem("Fire"); return null; });
        select(0);
        click("Open");
        image("snap0001_pmt1.tif");
        frame.dispose();

        open("");
        assertEquals("IxtaRen - Open data - exp1", frame.getTitle());
        assertFalse(button("pmt2").isSelected());
        assertTrue(button("pmt1").isSelected() && button("Virtual stack").isSelected());
        assertEquals("Fire", find(frame, JComboBox.class, null).getSelectedItem());
        // Checks that the choices reached ImageJ's preference file on disk, where the key appears
        // with a leading dot.
        String saved = new String(Files.readAllBytes(new File(Prefs.getPrefsDir(), "IJ_Prefs.txt").toPath()));
        assertTrue(saved.contains(".ixtaren.opendata.virtual=true"));
    }
}
