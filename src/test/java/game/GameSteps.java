package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.log.QueueAppender;

import app.core.Emulator;

/** Steps through the running game's screens as a player does, for the menu tests. */
final class GameSteps {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** GameScreen.pointerMenu values. */
    static final int MENU_MAIN = 1;
    static final int MENU_DIALOG = 2;
    static final int MENU_PAUSE = 3;

    private GameSteps() {
    }

    /** GameScreen's frame counter, which each screen restarts for its own animation. */
    static int frame() throws Exception {
        return Emulator.intField("game.GameScreen", "frame");
    }

    static boolean flag(String className, String name) throws Exception {
        return ((Boolean) Emulator.get(className, name)).booleanValue();
    }

    private static Object screen() throws Exception {
        Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Field game = canvas.getClass().getDeclaredField("game");
        game.setAccessible(true);
        return game.get(canvas);
    }

    /** A field of the running GameScreen object. */
    static Object screenField(String name) throws Exception {
        Object screen = screen();
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    static int intScreenField(String name) throws Exception {
        return ((Integer) screenField(name)).intValue();
    }

    /** GameScreen.pointerMenu(): which menu takes input now. */
    static int pointerMenu() throws Exception {
        Object screen = screen();
        return ((Integer) screen.getClass().getMethod("pointerMenu", new Class[0]).invoke(screen, new Object[0])).intValue();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, int maxFrames, Condition condition) throws Exception {
        for (int i = 0; i < maxFrames && !condition.holds(); i++) {
            Emulator.frames(1);
        }
        if (!condition.holds()) {
            throw new AssertionError("waited " + maxFrames + " frames for " + what + "; the game shows scene " + Emulator.scene());
        }
    }

    /** Waits until the scene shows and its opening animation is over (frame above minFrame). */
    static void waitForScreen(final int scene, final int minFrame, int maxFrames) throws Exception {
        Emulator.waitForScene(scene, maxFrames);
        // The scene id changes a moment before the scene restarts the frame counter.
        Emulator.frames(1);
        waitUntil("scene " + scene + " to take keys", maxFrames, new Condition() {
            public boolean holds() throws Exception {
                return Emulator.scene() == scene && frame() > minFrame;
            }
        });
    }

    /**
     * From a fresh start: waits through the loading screen, answers the sound prompt with the key,
     * and presses a key on the title until the main menu is up and takes keys.
     */
    static void startToMainMenu(int soundKey) throws Exception {
        Emulator.waitForScene(4, 200);
        // The prompt takes a soft key once it has shown for 15 frames.
        for (int i = 0; i < 30 && Emulator.intField("game.SplashScreen", "introPage") == 0; i++) {
            Emulator.press(soundKey);
        }
        Emulator.waitForScene(1, 100);
        // The title takes a key once its animation has played (about 50 frames).
        for (int i = 0; i < 40 && Emulator.scene() == 1; i++) {
            Emulator.press(FIRE);
        }
        waitForMainMenu();
    }

    /** Waits until the main menu has slid in and takes keys. */
    static void waitForMainMenu() throws Exception {
        waitForMenu(MENU_MAIN);
    }

    static void waitForMenu(final int menu) throws Exception {
        waitUntil("menu " + menu + " to take input", 120, new Condition() {
            public boolean holds() throws Exception {
                return pointerMenu() == menu;
            }
        });
    }

    /** Touches the middle of row 1.. of the main menu or the pause menu. */
    static void touchRow(int row) throws Exception {
        Emulator.touch(120, 155 + (row - 1) * 19 + 9);
    }

    /** Moves the main menu highlight to the item (1 to 7) with the up and down keys. */
    static void highlight(int item) throws Exception {
        int current = intScreenField("menuItem");
        for (; current < item; current++) {
            Emulator.press(DOWN);
        }
        for (; current > item; current--) {
            Emulator.press(UP);
        }
    }

    /** Picks the main menu item with the keys and waits for the scene it opens to take keys. */
    static void openItem(int item, int scene) throws Exception {
        highlight(item);
        Emulator.press(FIRE);
        waitForScreen(scene, 11, 80);
    }

    /** Calls a static method of the running game and tells whether it printed the line (before any failure). */
    static boolean prints(String line, String className, String method, Class[] types, Object[] args) throws Exception {
        QueueAppender log = new QueueAppender(1000);
        Logger.addAppender(log);
        try {
            Emulator.call(className, method, types, args);
        } catch (InvocationTargetException e) {
            // the call may still fail once it has printed
        } finally {
            Logger.removeAppender(log);
        }
        boolean printed = false;
        for (LoggingEvent e = log.poll(); e != null; e = log.poll()) {
            printed |= line.equals(e.getMessage());
        }
        return printed;
    }
}
