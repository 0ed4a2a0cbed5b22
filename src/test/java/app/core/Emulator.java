package app.core;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's 240x320 device without a window, set up as org.microemu.app.Headless does, for
 * tests that need MIDP images or run the game. The game runs as the README starts it: its classes
 * come from MicroEmulator's MIDlet class loader, so tests reach them by name.
 */
public final class Emulator {

    private static final int NO_KEY = 268435455;
    private static Common emulator;

    /** Sets up the device once. */
    public static synchronized Common device() throws Exception {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            String classes = new File("target/classes").getAbsolutePath();
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", classes, "game.STA"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }

    /** Starts the game anew, with fresh classes, and waits for its first frames. */
    public static void start() throws Exception {
        device();
        if (MIDletBridge.getCurrentMIDlet() != null) {
            stop();
        }
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || intField("game.GameScreen", "tick") < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
    }

    /** Ends the running game as leaving the MIDlet does (or MicroEmulator's launcher, once the game has left). */
    public static void stop() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object canvas = Display.getDisplay(midlet).getCurrent();
        if (isRunning()) {
            Field running = canvas.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(canvas, false);
        }
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        MIDletBridge.setCurrentMIDlet(null);
        Thread.sleep(200);
    }

    /** Whether the game is the current MIDlet: false before start() and once the game has left. */
    public static boolean isRunning() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("game.STA");
    }

    /** Empties the device's record stores, as on a phone the game never ran on. */
    public static void clearSaves() throws Exception {
        device().getRecordStoreManager().deleteStores();
    }

    public static Class game(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(String className, String name) throws Exception {
        Field field = game(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of the running game. */
    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public static int intField(String className, String name) throws Exception {
        return ((Integer) get(className, name)).intValue();
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** Calls a static method of the running game. */
    public static Object call(String className, String name, Class[] types, Object[] args) throws Exception {
        Method method = game(className).getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** A field of an object of the running game, declared in its class or a superclass. */
    public static Field declared(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object value(Object o, String name) throws Exception {
        return declared(o, name).get(o);
    }

    public static int intOf(Object o, String name) throws Exception {
        return ((Integer) value(o, name)).intValue();
    }

    public static boolean bool(Object o, String name) throws Exception {
        return ((Boolean) value(o, name)).booleanValue();
    }

    /** Sends the canvas a key event: method is keyPressed or keyReleased. */
    public static void canvasKey(String method, int key) throws Exception {
        Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Method m = canvas.getClass().getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(key)});
    }

    public static int scene() throws Exception {
        return intField("game.GameScreen", "sceneId");
    }

    /** Waits for n frames of the game loop. */
    public static void frames(int n) throws Exception {
        int target = intField("game.GameScreen", "tick") + n;
        long end = System.currentTimeMillis() + 200L * n + 2000;
        while (intField("game.GameScreen", "tick") < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(5);
        }
    }

    /** Presses and releases the key as the device does, for one frame. */
    public static void press(int key) throws Exception {
        canvasKey("keyPressed", key);
        frames(2);
        canvasKey("keyReleased", key);
        frames(1);
    }

    /** Presses and releases the key at once, without waiting for the game: for a key that may end it. */
    public static void tap(int key) throws Exception {
        canvasKey("keyPressed", key);
        canvasKey("keyReleased", key);
    }

    /** Touches the screen at (x, y) as the device does. */
    public static void touch(int x, int y) throws Exception {
        Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Method pressed = canvas.getClass().getDeclaredMethod("pointerPressed", new Class[] {int.class, int.class});
        pressed.setAccessible(true);
        pressed.invoke(canvas, new Object[] {new Integer(x), new Integer(y)});
        frames(2);
    }

    /** Holds the key down for n frames, then releases it, as a player keeping a key pressed. */
    public static void hold(int key, int n) throws Exception {
        canvasKey("keyPressed", key);
        frames(n);
        canvasKey("keyReleased", key);
        frames(1);
    }

    /** Waits until the game shows the scene, pressing nothing. */
    public static void waitForScene(int scene, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && scene() != scene; i++) {
            frames(1);
        }
        if (scene() != scene) {
            throw new AssertionError("expected scene " + scene + " but the game shows " + scene());
        }
    }

    static int noKey() {
        return NO_KEY;
    }
}
