/*
 * These tests cover the stack tool buttons of the plugin window, which act on ImageJ's current
 * image or on images picked in a dialog. Each test opens the window with no folder and shows
 * synthetic 16-bit stacks whose value is start + stepX·x + slice. It then clicks a button and
 * either reads the message that explains the refusal or waits for the result image, plot or table.
 * Because the base class keeps image windows from taking focus, the active image is the one shown
 * last unless a test sets it.
 */
package ixtaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;

import org.junit.Test;

/** J14-J20: the stack tools of the plugin window, acting on ImageJ's active image. */
public class ToolsTest extends PluginTest {

    /**
     * Showing the stack also makes it ImageJ's current image for the next click.
     */
    static ImagePlus show(String title, int slices, int start, int stepX) {
        ImagePlus imp = stack(title, slices, start, stepX);
        imp.show();
        return imp;
    }

    @Test public void zAxisProfilePlotsTheActiveStack() throws Exception {
        open("");
        click("Z-axis Profile");
        assertEquals("Open an image stack first.", message("No image"));
        show("one", 1, 0, 0);
        click("Z-axis Profile");
        assertEquals("The active image \"one\" is not a stack.", message("Not a stack"));
        show("s", 5, 10, 0);
        click("Z-axis Profile");
        // The result is looked up by the title s-0-0 and must sit in a plot window.
        assertTrue(image("s-0-0").getWindow() instanceof PlotWindow);
    }

    /** Clicks the two-stack tool and answers its dialog; the table of an earlier run is closed first. */
    void twoProfiles(int stack1, int stack2, boolean normalize, String interval) throws Exception {
        // Closing the earlier table makes table() wait for this run's table rather than return the
        // old one.
        Window old = WindowManager.getWindow("Z profile values");
        if (old != null) {
            WindowManager.removeWindow(old);
            old.dispose();
        }
        click("Z-axis Profile (2 stacks)");
        GenericDialog gd = dialog("Z profile of two stacks");
        // The choice indices are positions in the dialog's image lists; the second checkbox is the
        // normalize option and the first numeric field the interval.
        edt(() -> {
            ((Choice) gd.getChoices().get(0)).select(stack1);
            ((Choice) gd.getChoices().get(1)).select(stack2);
            ((Checkbox) gd.getCheckboxes().get(1)).setState(normalize);
            ((TextField) gd.getNumericFields().get(0)).setText(interval);
            return null;
        });
        ok(gd);
    }

    static ResultsTable table() throws Exception {
        return waitFor(() -> ResultsTable.getResultsTable("Z profile values"));
    }

    @Test public void zProfilesOfTwoStacksOnOnePlot() throws Exception {
        open("");
        // The ROI covers column x = 0 only, so A's value on slice s is 10 + s.
        show("A", 5, 10, 10).setRoi(new Roi(0, 0, 1, H));
        click("Z-axis Profile (2 stacks)");
        assertEquals("Open at least two images / stacks.", message("Z-axis Profile (2 stacks)"));
        show("B", 3, 100, 10);
        twoProfiles(0, 0, false, "0");
        assertEquals("Choose two different stacks.", message("Z-axis Profile (2 stacks)"));

        // B has three slices, so rows 3 and 4 of its column hold NaN; with interval 0, X is the
        // slice number, 1 to 5.
        twoProfiles(0, 1, false, "0");
        image("Z profiles: A vs B");
        ResultsTable rt = table();
        assertEquals(5, rt.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, rt.getValue("X (A)", i), 1e-9);
            assertEquals(11 + i, rt.getValue("A", i), 1e-9);
            assertEquals(i < 3 ? 101 + i : Double.NaN, rt.getValue("B", i), 1e-9);
        }
        // With interval 0.5, X at row 2 is 2 × 0.5 = 1.0, and each value is divided by the first
        // one, e.g. 13 / 11 for A.
        twoProfiles(0, 1, true, "0.5");
        rt = table();
        assertEquals(1.0, rt.getValue("X (A)", 2), 1e-9);
        assertEquals(13 / 11.0, rt.getValue("A", 2), 1e-9);
        assertEquals(103 / 101.0, rt.getValue("B", 2), 1e-9);

        // The third listed image is not a stack, so the pair is refused.
        twoProfiles(0, 2, false, "0");
        assertEquals("Both images must be stacks (several slices).", message("Z-axis Profile (2 stacks)"));

        // ImageJ lets two windows share a title: the table keeps both profiles
        show("A", 2, 200, 0);
        // The second image titled A is the last one listed; its column is named A (2), with value
        // 200 + 1 on slice 1.
        twoProfiles(0, ids().length - 1, false, "0");
        rt = table();
        assertEquals(11, rt.getValue("A", 0), 1e-9);
        assertEquals(201, rt.getValue("A (2)", 0), 1e-9);
    }

    @Test public void zProjectAndGroupedZProjectAnswerTheirDialogs() throws Exception {
        open("");
        show("one", 1, 0, 0);
        click("Z Project...");
        assertEquals("The active image \"one\" is not a stack.", message("Not a stack"));
        click("Grouped Z Project...");
        assertEquals("The active image \"one\" is not a stack.", message("Not a stack"));
        ImagePlus s = show("s", 6, 10, 0);
        click("Z Project...");
        ok(dialog("ZProjection"));
        assertEquals(1, image("AVG_s").getStackSize());
        // The projection made AVG_s the current image, so s is made current again before the
        // grouped tool.
        WindowManager.setCurrentWindow(s.getWindow());
        click("Grouped Z Project...");
        GenericDialog gd = dialog("Z Project");
        // A group size of 2 on six slices leaves three slices.
        edt(() -> { ((TextField) gd.getNumericFields().get(0)).setText("2"); return null; });
        ok(gd);
        waitFor(() -> WindowManager.getCurrentImage().getStackSize() == 3);
    }

    @Test public void maxZProjectNeedsNoDialog() throws Exception {
        open("");
        show("one", 1, 0, 0);
        click("Max Z Project");
        assertEquals("The active image \"one\" is not a stack.", message("Not a stack"));
        // Values are 10 + 3x + s; the maximum over four slices is 14 + 3x, e.g. 20 at x = 2.
        show("s", 4, 10, 3);
        click("Max Z Project");
        ImagePlus max = image("MAX_s");
        for (int x = 0; x < W; x++) assertEquals(14 + 3 * x, max.getProcessor().get(x, 1));
    }

    @Test public void syncWindowsOpensImageJsPanel() throws Exception {
        open("");
        click("Sync Windows");
        window(Frame.class, "Synchronize Windows"::equals);
    }

    @Test public void channelMontagePutsTheChannelsSideBySide() throws Exception {
        open("");
        // The montage must carry this pixel width, set on pmt1 only.
        show("stack0004_pmt1.tif", 5, 0, 0).getCalibration().pixelWidth = 0.5;
        click("Channel Montage");
        assertEquals("Open at least two of pmt1 / pmt2 / overlay for \"stack0004\".", message("Channel Montage"));
        ImagePlus ov = new ImagePlus("stack0004_overlay", new ColorProcessor(W, H));
        ov.getProcessor().setColor(0x00ff00);
        ov.getProcessor().fill();
        ov.show();
        ImagePlus pmt2 = show("stack0004_pmt2.tif", 5, 0, 0);
        click("Channel Montage");
        ImagePlus m = image("stack0004_montage");
        // The width is three panels plus 8 pixels, and every slice is kept; the pixel at W + 1 is
        // white and the one at 2W + 9 is the green of the overlay.
        assertEquals(3 * W + 8, m.getWidth());
        assertEquals(5, m.getStackSize());
        assertEquals(0.5, m.getCalibration().pixelWidth, 0);
        for (int s = 1; s <= 5; s++) {
            assertEquals(0xffffff, m.getStack().getProcessor(s).get(W + 1, 0) & 0xffffff);
            assertEquals(0x00ff00, m.getStack().getProcessor(s).get(2 * W + 9, 0) & 0xffffff);
        }

        // A title that names no acquisition channel is refused even though matching channel images
        // are open.
        show("other", 5, 0, 0);
        click("Channel Montage");
        assertEquals("The active image \"other\" is not a pmt1 / pmt2 / overlay image of an acquisition.",
                message("Channel Montage"));
        pmt2.close();
        // Replacing pmt2 with a three-slice stack checks the slice-count rule, and the one-image W
        // + 1 wide replacement after it checks the size rule.
        show("stack0004_pmt2.tif", 3, 0, 0);
        click("Channel Montage");
        assertEquals("The images do not have the same number of slices.", message("Channel Montage"));
        WindowManager.getImage("stack0004_pmt2.tif").close();
        new ImagePlus("stack0004_pmt2.tif", new ShortProcessor(W + 1, H)).show();
        click("Channel Montage");
        assertEquals("The images do not have the same size.", message("Channel Montage"));
    }
}
