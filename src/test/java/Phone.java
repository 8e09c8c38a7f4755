import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet NDGE in MicroEmulator's Headless host inside the test's JVM and drives it as
 * the phone does: key and pointer events on ReaderCanvas.instance, each press held.
 */
public class Phone {
    static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** What the host logged, e.g. the URLs handed to platformRequest. */
    static final Vector log = new Vector();

    static void start(String descriptor) throws Exception {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) { log.addElement(event.getMessage()); }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", descriptor, "NDGE"});
        waitFor(() -> ReaderCanvas.instance != null);
    }

    /** A copy of the project's descriptor with one piece of text replaced. */
    static String descriptor(String text, String replacement) throws Exception {
        File jad = File.createTempFile("reader", ".jad");
        jad.deleteOnExit();
        String own = new String(Files.readAllBytes(new File("NDGE.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), own.replace(text, replacement).getBytes("UTF-8"));
        return jad.getPath();
    }

    /** Starts with no MIDlet-Vendor: the reader's thread ends at the integrity check and leaves the host to the test. */
    static void startQuiet() throws Exception {
        start(descriptor("MIDlet-Vendor", "Vendor"));
        waitFor(() -> ReaderCanvas.okKey != 0 && where().equals("ended"));
    }

    /** Starts with the project's descriptor, answers "no" to the sound question and waits for the menu. */
    static void startAtMenu() throws Exception {
        start("NDGE.jad");
        waitIn("showConfirm");
        press(BACK);
        waitIn("openMenu");
    }

    /** The reader's innermost screen loop: run, showSplash, showConfirm, openMenu or showText. */
    static String where() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = t.getStackTrace();
            String found = null;
            for (int i = stack.length - 1; i >= 0; i--) {
                String m = stack[i].getMethodName();
                if (stack[i].getClassName().equals("ReaderCanvas") && (m.equals("run") || m.startsWith("show") || m.equals("openMenu"))) found = m;
            }
            if (found != null) return found;
        }
        return "ended";
    }

    /** How many calls of this reader's method the stacks hold. */
    static int calls(String method) {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (int i = 0; i < stack.length; i++)
                if (stack[i].getClassName().equals("ReaderCanvas") && stack[i].getMethodName().equals(method)) n++;
        return n;
    }

    static void waitIn(String loop) throws InterruptedException {
        waitFor(() -> where().equals(loop));
        // The menu and the page load, draw and clear their input before their loop: a press counts once they sleep in it.
        if (loop.equals("openMenu") || loop.equals("showText")) waitFor(() -> sleepsIn(loop));
        Thread.sleep(150); // lets the loop clear its input and draw
    }

    /** Whether a thread sleeps in this method of the reader's itself. */
    static boolean sleepsIn(String method) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = t.getStackTrace();
            int i = 0;
            while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) i++;
            if (i > 0 && i < stack.length && stack[i].getClassName().equals("ReaderCanvas") && stack[i].getMethodName().equals(method)) return true;
        }
        return false;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; the reader is in " + where(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void press(int key) throws InterruptedException {
        ReaderCanvas.instance.keyPressed(key);
        Thread.sleep(150);
        ReaderCanvas.instance.keyReleased(key);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws InterruptedException {
        ReaderCanvas.instance.pointerPressed(x, y);
        Thread.sleep(150);
        ReaderCanvas.instance.pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** How many pixels of this colour the given part of the reader's screen holds. */
    static int count(int rgb, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        ReaderCanvas.frame.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pixels.length; i++) if ((pixels[i] & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Whether a pixel of this colour is on the reader's screen. */
    static boolean screenHas(int rgb) {
        return count(rgb, 0, 0, ReaderCanvas.frame.getWidth(), ReaderCanvas.frame.getHeight()) > 0;
    }

    /** A private field of the reader's, or of the host's object of. */
    static Object field(Class type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Opens item n of the current menu from the first item with down presses and FIRE. */
    static void open(int n, String loop) throws InterruptedException {
        while (ScrollMenu.selectedIndex != n) press(DOWN);
        press(FIRE);
        waitIn(loop);
    }
}
