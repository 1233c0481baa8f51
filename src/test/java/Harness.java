import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the program's MIDlet in a plain JVM, its resources served from the given files first. */
public class Harness {
    public static class App extends AppTHQpuqu {
    }

    public static void start(final Map<String, byte[]> files) throws Exception {
        // No emulator runs: app properties and record stores answer null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> null));
        ClassLoader loader = new ClassLoader(Harness.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(App.class.getName()))
                    return super.loadClass(name, resolve);
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        for (int b; (b = in.read()) >= 0;)
                            out.write(b);
                        c = defineClass(name, out.toByteArray(), 0, out.size());
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }

            public InputStream getResourceAsStream(String name) {
                byte[] data = files.get(name);
                return data != null ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
            }
        };
        GameMidlet.app = (AppTHQpuqu) loader.loadClass(App.class.getName()).newInstance();
    }

    /** Starts the MIDlet headless as the README's start command does, with record stores in memory. */
    public static void startEmulator() {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                        "--appclassloader", "system", "--rms", "memory",
                        "--propertiesjad", "src/main/resources/app.jad", "AppTHQpuqu"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
    }

    /** Starts the MIDlet, chooses the first language and waits for the main menu. */
    public static void toTheMainMenu() throws InterruptedException {
        startEmulator();
        awaitState(101, 10000);
        press(-5);
        awaitState(38, 30000);
    }

    /** From the start, a new game with the first hero, on the map. */
    public static void newGameOnTheMap() throws InterruptedException {
        toTheMainMenu();
        press(-5);                                      // New game
        awaitState(44, 5000);
        press(-5);
        takeTheFirstQuest();
        awaitState(111, 5000);
    }

    /** On entering the map, the elder's offer of the first quest: Skip to its description, Continue. */
    public static void takeTheFirstQuest() throws InterruptedException {
        awaitState(128, 8000);
        press(-7);
        awaitState(129, 3000);
        press(-5);
    }

    /** From the map or the game menu, the game menu's Hero: the hero menu. */
    public static void openHeroMenu() throws InterruptedException {
        if (GameMidlet.getCurrentState() == 111) {
            press(-5);
        }
        awaitState(46, 3000);
        for (int i = 0; i < 5 && GameMidlet.getTableValue(GameMidlet.getStateValue()) != 43; i++) {
            press(-2);
        }
        press(-5);
        awaitState(40, 3000);
    }

    /** Waits for the state; tutorial hints (state 81) on the way are skipped, as a player may. */
    public static void awaitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            while (GameMidlet.getCurrentState() != state && System.currentTimeMillis() < end) {
                skipHints();
                Thread.sleep(20);
            }
            // the screen is entered after its number is set
            Thread.sleep(150);
        } while (state != 81 && GameMidlet.getCurrentState() == 81
                && System.currentTimeMillis() < end);
        Assert.assertEquals(state, GameMidlet.getCurrentState());
        paint();
    }

    /** Skip on each tutorial hint on the screen (state 81). */
    public static void skipHints() throws InterruptedException {
        while (GameMidlet.getCurrentState() == 81) {
            press(-7);
        }
    }

    /** Paints a whole frame into a 240x320 image as the window does: a paint fault fails the test. */
    public static void paint() {
        GameMidlet.markDirty(true);
        GameMidlet.paintFrame(Image.createImage(240, 320).getGraphics(), 240, 320);
    }

    /** Steps on the map and waits until the hero stands at node (or at most 5 s). */
    public static void travel(int key, int node) throws InterruptedException {
        press(key);
        long end = System.currentTimeMillis() + 5000;
        while (AppTHQpuqu.activeSide.location != node && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Assert.assertEquals(node, AppTHQpuqu.activeSide.location);
        Thread.sleep(300);
        skipHints();
    }

    public static void press(int key) throws InterruptedException {
        GameMidlet.onKeyPressed(key);
        Thread.sleep(60);
        GameMidlet.onKeyReleased(key);
        Thread.sleep(250);
    }

    /**
     * On the hero's turn, once no tutorial hint waits, takes the battle's goal away and makes the
     * move that ends the battle.
     */
    public static void winTheBattle() throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!(GameMidlet.getCurrentState() == 3 && AppTHQpuqu.activePlayer == 0
                && !AppTHQpuqu.hasQueuedHint())
                && System.currentTimeMillis() < end) {
            skipHints();
            Thread.sleep(20);
        }
        if (AppTHQpuqu.gameMode == 2) {
            AppTHQpuqu.cachedCount = 100;               // a rune's puzzle: all the tiles it needs
        } else {
            AppTHQpuqu.players[1].stamina = 0;          // a duel: the creature's last hit point
        }
        Assert.assertEquals(3, GameMidlet.getCurrentState());
        int[] move = AppTHQpuqu.aiTables[0];
        while (AppTHQpuqu.cursorCell != move[0] && System.currentTimeMillis() < end) {
            int at = AppTHQpuqu.cursorCell, cell = move[0];
            skipHints();
            press(cell >> 3 < at >> 3 ? -1 : cell >> 3 > at >> 3 ? -2 : (cell & 7) < (at & 7) ? -3 : -4);
        }
        skipHints();
        press(-5);
        while ((GameMidlet.getCurrentState() != 5 || AppTHQpuqu.hasQueuedHint()) && System.currentTimeMillis() < end) {
            skipHints();                                // a hint queued on the selection shows first
            Thread.sleep(20);
        }
        press(move[2] == 1 ? -1 : move[2] == 4 ? -2 : move[2] == 8 ? -3 : -4);
    }

    /** A graphics of MicroEmulator's J2SE device, drawing into a w x h image. */
    public static Graphics graphics(int w, int h) {
        final Object fonts = new J2SEFontManager();
        final Object[] display = new Object[1];
        EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class[] {EmulatorContext.class}, (p, m, a) -> m.getName().equals("getDeviceFontManager") ? fonts
                        : m.getName().equals("getDeviceDisplay") ? display[0] : null);
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        return new J2SEMutableImage(w, h).getGraphics();
    }
}
