package ixtaren;

import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plugin inside a hidden ImageJ, as ImageJ runs a command, drives its window and reads
 * ImageJ's message dialogs. Test images are 16-bit, value = start + stepX * x + slice.
 */
public abstract class PluginTest {
    static final int W = 8, H = 6;
    static final String[] KEYS = {"folder", "pmt1", "pmt2", "overlay", "autoscale", "close", "tiled", "virtual", "lutname"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    JFrame frame;

    @BeforeClass public static void imagej() {
        // ImageJ saves its Prefs in <user.home>/.imagej, which must exist
        new File(System.getProperty("user.home"), ".imagej").mkdirs();
        if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
        // Xvfb runs no window manager: focus reaches a new window late or never, and ImageJ makes
        // the window that gets it the active image. Here image windows take no focus, so the active
        // image is the one ImageJ last added, or the one a test sets.
        KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
            @Override public boolean dispatchEvent(AWTEvent e) {
                int id = e.getID();
                if (!(e.getSource() instanceof ImageWindow) || !(e instanceof FocusEvent
                        || id == WindowEvent.WINDOW_ACTIVATED || id == WindowEvent.WINDOW_GAINED_FOCUS))
                    return super.dispatchEvent(e);
                if (id == WindowEvent.WINDOW_ACTIVATED) ((ImageWindow) e.getSource()).getImagePlus().setActivated();
                return true;
            }
        });
    }

    @Before public void forgetChoices() {
        for (String k : KEYS) Prefs.set("ixtaren.opendata." + k, (String) null);
    }

    /** Waits until no worker thread of the plugin runs. */
    static void idle() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("IxtaRen-")));
    }

    @After public void closeAll() throws Exception {
        for (Window w : Window.getWindows()) if (w instanceof Dialog) w.dispose(); // frees a worker left on a message
        idle();
        for (int id : ids()) WindowManager.getImage(id).changes = false;
        for (Window w : Window.getWindows())
            if (w != IJ.getInstance() && w.isDisplayable()) {
                WindowManager.removeWindow(w);
                w.dispose();
            }
    }

    static int[] ids() {
        int[] ids = WindowManager.getIDList();
        return ids != null ? ids : new int[0];
    }

    static void closeImages() {
        for (int id : ids()) WindowManager.getImage(id).close();
    }

    /** Starts the command as ImageJ's run("Open Data", options): on a thread of its own. */
    static Thread run(String options) {
        Thread t = new Thread(() -> {
            Macro.setOptions(options);
            new Open_Data().run("");
        }, "Run$_Open Data");
        t.start();
        return t;
    }

    JFrame open(String options) throws Exception {
        run(options);
        frame = window(JFrame.class, t -> t.startsWith("IxtaRen - Open data"));
        edt(() -> null);
        return frame;
    }

    JFrame open(File dir) throws Exception {
        return open("select=[" + dir + "]");
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T v = condition.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /** Waits for a showing window of this type whose title passes the test. */
    static <T extends Window> T window(Class<T> type, Predicate<String> title) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()
                        && title.test(w instanceof Frame ? ((Frame) w).getTitle() : ((Dialog) w).getTitle()))
                    return type.cast(w);
            return null;
        });
    }

    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<T>();
        EventQueue.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return r.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))))
                return (T) k;
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    AbstractButton button(String text) {
        return find(frame, AbstractButton.class, text);
    }

    /** Clicks a button of the plugin window; returns once its handler ran or opened a modal dialog. */
    void click(String text) throws Exception {
        AbstractButton b = button(text);
        EventQueue.invokeLater(b::doClick);
        edt(() -> null);
    }

    void tick(String text, boolean on) throws Exception {
        edt(() -> { button(text).setSelected(on); return null; });
    }

    @SuppressWarnings("unchecked")
    JList<String> list() {
        return find(frame, JList.class, null);
    }

    void select(int... rows) throws Exception {
        edt(() -> { list().setSelectedIndices(rows); return null; });
    }

    /** Waits for ImageJ's message dialog with this title, closes it and returns its text. */
    static String message(String title) throws Exception {
        MessageDialog d = window(MessageDialog.class, title::equals);
        Field f = MultiLineLabel.class.getDeclaredField("lines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(find(d, MultiLineLabel.class, null));
        d.dispose();
        return String.join("\n", lines);
    }

    static GenericDialog dialog(String title) throws Exception {
        return window(GenericDialog.class, title::equals);
    }

    static void ok(GenericDialog gd) throws Exception {
        edt(() -> { gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK")); return null; });
    }

    static ImagePlus image(String title) throws Exception {
        return waitFor(() -> WindowManager.getImage(title));
    }

    File dir(File parent, String path) {
        File d = new File(parent, path);
        d.mkdirs();
        return d;
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static ImagePlus stack(String title, int slices, int start, int stepX) {
        ImageStack st = new ImageStack(W, H);
        for (int s = 1; s <= slices; s++) {
            ShortProcessor ip = new ShortProcessor(W, H);
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) ip.set(x, y, start + stepX * x + s);
            st.addSlice(ip);
        }
        return new ImagePlus(title, st);
    }

    static void tif(File f, int slices, int start, int stepX) {
        IJ.saveAsTiff(stack(f.getName(), slices, start, stepX), f.getPath());
    }

    /** name: Snap/snap0001 (1 slice, pixel size "0,25", a Z step that snaps ignore), Stack/stack0004 (5 slices, 0.5 um, z 2). */
    File experiment(File parent, String name) throws Exception {
        File exp = dir(parent, name);
        File snap = dir(exp, "Snap/snap0001"), stack = dir(exp, "Stack/stack0004");
        write(new File(snap, "snap0001.ini"), "[Acquisition]\r\npixel size (um) = \"0,25\"\r\nincrement z = 3\r\n");
        tif(new File(snap, "snap0001_pmt1.tif"), 1, 100, 10);
        tif(new File(snap, "snap0001_pmt2.tif"), 1, 500, -10);
        write(new File(stack, "stack0004.ini"), "pixel size (um) = 0.5\nincrement z = 2\n");
        tif(new File(stack, "stack0004_pmt1.tif"), 5, 100, 10);
        tif(new File(stack, "stack0004_pmt2.tif"), 5, 500, -10);
        return exp;
    }
}
