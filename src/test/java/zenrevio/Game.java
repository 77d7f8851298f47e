package zenrevio;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host inside the test JVM and drives it with
 * key events sent through the emulator's display, as a phone's keypad would. One game runs at a
 * time; a test that quits it leaves the next call to {@link #menu()} to start a new one.
 * The host is wrapped so that tests can see platformRequest URLs and notifyDestroyed calls, and
 * its display counts the frames it paints and keeps the last one, so that a test waits for the
 * game loop itself and reads what it has painted.
 */
final class Game implements MicroEmulator {
    static final List<String> requests = new ArrayList<String>();
    static final List<MIDlet> destroyed = new ArrayList<MIDlet>();
    static ARPGmidlet midlet;
    /** The running game's canvas; GameCanvas itself is first touched once the host is up. */
    static GameCanvas canvas;
    /** Frames the host's display has painted, and the last of them (208 x 208 RGB). */
    static volatile int painted;
    static volatile int[] screen;
    /** The condition a test waits for, tested on each painted frame, and the last one met there. */
    private static volatile BooleanSupplier awaited;
    private static volatile BooleanSupplier metBy;

    private final MicroEmulator host;

    private Game(MicroEmulator host) {
        this.host = host;
    }

    /** Starts a new MIDlet (ending the running one first) and returns while it shows its logo. */
    static synchronized GameCanvas start() {
        if (canvas != null) {
            canvas.looping = false;
            join(canvas.gameThread);
            // A phone starts a MIDlet in a new VM; here the old run's state (e.g. loading) stays,
            // and so would the effects, which the canvas makes only once and which keep their canvas.
            GameCanvas.gameState = GameCanvas.STATE_LOGO;
            java.util.Arrays.fill(GameCanvas.effectSlots, null);
        }
        requests.clear();
        ARPGmidlet.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "208", "208",
                "--appclassloader", "system", "zenrevio.ARPGmidlet"});
        MIDletBridge.setMicroEmulator(new Game(MIDletBridge.getMicroEmulator()));
        try {
            java.lang.reflect.Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                    .addDisplayRepaintListener(image -> {
                        int[] rgb = new int[208 * 208];
                        image.getRGB(rgb, 0, 208, 0, 0, 208, 208);
                        screen = rgb;
                        BooleanSupplier test = awaited;
                        try {
                            if (test != null && test.getAsBoolean()) {
                                metBy = test;
                            }
                        } catch (RuntimeException e) {
                            // Not met on this frame.
                        }
                        painted++;
                    });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        midlet = ARPGmidlet.instance;
        assertTrue("MIDlet started", midlet != null && GameCanvas.instance != canvas);
        canvas = GameCanvas.instance;
        return canvas;
    }

    /** The running game at its main list with the cursor on entry 0, started if need be. */
    static GameCanvas menu() {
        if (midlet == null || quit() || !atMenu()) {
            start();
        }
        assertTrue("main menu reached", waitFor(Game::atMenu, 15000));
        while (GameData.menuCursor != 0) {
            press(-1);
        }
        return canvas;
    }

    /**
     * From the main menu, with the game reset as a return to the menu resets it, a new game of
     * hero class heroClass whose two opening scenes are skipped with #: free play on map 38.
     */
    static GameCanvas freePlay(int heroClass) {
        GameCanvas c = menu();
        c.resetGame();
        GameCanvas.inventoryMode = 5;
        press(53);
        for (int i = 0; i < heroClass; i++) {
            press(-3);
        }
        press(53);
        press(53);
        assertTrue("scene 3", waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_WORLD
                && c.world.currentIndex == 3 && c.hud.loadStep == 2, 10000));
        press(35);
        assertTrue("scene 0", waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_WORLD
                && c.world.currentIndex == 0 && GameData.mapId == 38 && c.hud.loadStep == 2, 10000));
        press(35);
        assertTrue("free play", waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_WORLD
                && GameCanvas.subState == 2 && c.hud.loadStep == 2, 10000));
        frames(3);
        return c;
    }

    static boolean atMenu() {
        GameCanvas c = canvas;
        return GameCanvas.running && GameCanvas.gameState == GameCanvas.STATE_MAIN_MENU && c.menuScreen == 2
                && c.isShown();
    }

    /** Whether the current MIDlet has told the host it is destroyed. */
    static boolean quit() {
        synchronized (destroyed) {
            return destroyed.contains(midlet);
        }
    }

    /**
     * Presses and releases a key through the emulator, then waits until the game loop has taken
     * the press and painted the frame that handled it and two more (or has ended).
     */
    static void press(int key) {
        final GameCanvas c = canvas;
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        serially();
        assertTrue("key taken by the game loop", poll(() -> c.keyState[2] == 0, 5000));
        frames(3);
    }

    /** Waits until the emulator's event queue has run all that was put in it before this call. */
    static void serially() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            assertTrue("events delivered", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the display has painted n frames after this call, each after the game loop's
     * input and update of that frame, or until the game loop has ended.
     */
    static void frames(int n) {
        final Thread loop = canvas.gameThread;
        final int target = painted + n;
        assertTrue("frames painted", poll(() -> painted >= target || !loop.isAlive(), 30000));
    }

    /**
     * Waits until the game's state meets the condition on a painted frame. The display's listener
     * tests it while the game loop waits for that paint, so never halfway through an update (a
     * scene change, say, sets the scene index before the map and the load step).
     */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        metBy = null;
        awaited = condition;
        try {
            return poll(() -> metBy == condition, millis);
        } finally {
            awaited = null;
        }
    }

    /** Tests the condition in this thread every 5 ms until it holds or `millis` have passed. */
    static boolean poll(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    /** Puts another screen in front of the canvas, as an incoming call does, and back. */
    static void cover(boolean covered) {
        final GameCanvas c = canvas;
        Display.getDisplay(midlet).setCurrent(covered ? new Form("") : c);
        assertTrue(poll(() -> c.isShown() != covered, 5000));
        serially();
        if (!covered) {
            frames(3);
        }
    }

    /** The colour at (x, y) of the next frame the display paints. */
    static int pixel(int x, int y) {
        frames(1);
        return screen[y * 208 + x] & 0xffffff;
    }

    /** Whether the next frame the display paints has a pixel of such a colour in the rectangle. */
    static boolean shows(int x, int y, int width, int height, IntPredicate colour) {
        frames(1);
        int[] rgb = screen;
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                if (colour.test(rgb[row * 208 + column] & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void join(Thread t) {
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean platformRequest(String url) {
        synchronized (requests) {
            requests.add(url);
        }
        return host.platformRequest(url);
    }

    /**
     * Records the quit and ends there, as a phone ends the MIDlet. The host would start its
     * launcher MIDlet now, and the launcher's first paint could reach the next test's host while
     * it is still the default 176 x 220 device, which leaves that host's screen image too small.
     */
    public void notifyDestroyed(MIDletContext context) {
        synchronized (destroyed) {
            destroyed.add(context.getMIDlet());
        }
    }

    public RecordStoreManager getRecordStoreManager() {
        return host.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return host.getLauncher();
    }

    public String getAppProperty(String key) {
        return host.getAppProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return host.getResourceAsStream(name);
    }

    public void destroyMIDletContext(MIDletContext context) {
        host.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return host.checkPermission(permission);
    }
}
