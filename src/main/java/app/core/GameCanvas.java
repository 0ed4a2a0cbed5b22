package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.GameScreen;
import game.STA;
import game.SplashScreen;

/**
 * The screen of the game and its frame loop. Every draw goes through the static graphics, which
 * is the 240x320 off-screen image's unless GameScreen has swapped it; each frame is then shown
 * whole. Keys, stored values, sound and random numbers are kept here too.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** A key code that no key has: "no key". */
    private static final int NO_KEY = 268435455;
    private static final int FRAME_MILLIS = 80;

    public static Graphics graphics;
    /** The key pressed for this frame only, NO_KEY when none; the game writes NO_KEY to consume it. */
    public static int keyCode = NO_KEY;
    /** The key held down, NO_KEY when none. */
    public static int heldKey = NO_KEY;
    /** Bit GameScreen.keyToIndex(k) is set while k is held. */
    public static int keyMask;
    /** Sound volume, 0 to 80: set by the sound prompt (0 off, 54 on) and the settings slider. */
    public static int sliderValue = 80;

    private static GameCanvas instance;
    private static Image buffer;
    private static int pendingKey = NO_KEY;
    private static Random random = new Random();
    private static Hashtable values;
    private static Player music;
    private static Player clip;
    private GameScreen game;
    private boolean running = true;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
    }

    public void run() {
        game = new GameScreen(this);
        SplashScreen.startLoading();
        while (running) {
            long start = System.currentTimeMillis();
            keyCode = pendingKey;
            pendingKey = NO_KEY;
            GameScreen.tick++;
            game.applySceneChange();
            game.renderFrame(graphics);
            repaint();
            serviceRepaints();
            keyCode = NO_KEY;
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        pendingKey = key;
        heldKey = key;
        keyMask |= 1 << GameScreen.keyToIndex(key);
    }

    protected void keyReleased(int key) {
        keyMask &= ~(1 << GameScreen.keyToIndex(key));
        if (heldKey == key) {
            heldKey = NO_KEY;
        }
    }

    /**
     * A touch on a row of the main menu or the pause menu, or on a button of a confirm dialog,
     * becomes the code GameScreen takes for it as this frame's key: 1000 + row, or 2000 for the
     * left button and 2001 for the right one. Touches elsewhere, or while no such menu takes
     * input, do nothing.
     */
    protected void pointerPressed(int x, int y) {
        int code = NO_KEY;
        switch (game == null ? GameScreen.MENU_NONE : game.pointerMenu()) {
            case GameScreen.MENU_MAIN:
                code = menuRow(x, y, 7);
                break;
            case GameScreen.MENU_DIALOG:
                // The two buttons are drawn 21 high from y 200, centred at x 65 and 175.
                if (y >= 200 && y < 221) {
                    code = x < 120 ? 2000 : 2001;
                }
                break;
            case GameScreen.MENU_PAUSE:
                code = menuRow(x, y, 4);
                break;
            default:
                break;
        }
        if (code != NO_KEY) {
            pendingKey = code;
        }
    }

    /**
     * The code of the menu row at (x, y), NO_KEY when none. GameScreen draws the rows 19 high from
     * y 155, the highlighted one between the figures standing at x 39 and x 175.
     */
    private static int menuRow(int x, int y, int rows) {
        if (x < 39 || x >= 175 || y < 155 || y >= 155 + rows * 19) {
            return NO_KEY;
        }
        return 1000 + (y - 155) / 19;
    }

    public void hideNotify() {
        if (game != null) {
            game.pauseGame();
        }
    }

    public void showNotify() {
        GameScreen.resumeTimer();
    }

    public static void clearKeys() {
        keyCode = NO_KEY;
        heldKey = NO_KEY;
        pendingKey = NO_KEY;
    }

    public static void resetInput() {
        clearKeys();
        keyMask = 0;
    }

    /** A random number from min to max, both included, in either order. */
    public static int randomInt(int min, int max) {
        if (min > max) {
            int swap = min;
            min = max;
            max = swap;
        }
        return min + random.nextInt(max - min + 1);
    }

    /** Shows the current frame at once. */
    public static void repaintAll() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /** Leaves the game. */
    public static void quit() {
        instance.running = false;
        stopSound();
        STA.instance.notifyDestroyed();
    }

    /** Moves the drawing origin of graphics to (0, y). */
    public static void setOriginY(int y) {
        graphics.translate(-graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    /** Fills the whole screen with the colour. */
    public static void clearTo(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    /** Draws img turned by the Sprite transform, its top-left corner at (x, y). */
    public static void drawSprite(Image img, int x, int y, int transform) {
        drawSprite(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    /** Draws img turned by the Sprite transform at (x, y) with the Graphics anchor. */
    public static void drawSprite(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Draws the w x h part of img at (sx, sy) with its top-left corner at (x, y). */
    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
        graphics.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The value stored under key and index, 0 when none was saved. */
    public static int loadInt(int key, int index) {
        Integer value = (Integer) store().get(key + ":" + index);
        return value == null ? 0 : value.intValue();
    }

    /** Stores the value under key and index; flush writes it to the record store. */
    public static void saveInt(int value, int key, int index) {
        store().put(key + ":" + index, new Integer(value));
    }

    /** Writes every stored value to the record store. */
    public static void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(store().size());
            for (java.util.Enumeration e = store().keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                out.writeUTF(name);
                out.writeInt(((Integer) store().get(name)).intValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Log.error("save", e.toString());
        }
    }

    private static Hashtable store() {
        if (values == null) {
            values = new Hashtable();
            try {
                RecordStore rs = RecordStore.openRecordStore("save", true);
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    for (int n = in.readInt(); n > 0; n--) {
                        values.put(in.readUTF(), new Integer(in.readInt()));
                    }
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                Log.error("load", e.toString());
            }
        }
        return values;
    }

    /** Plays the music in a loop, in place of any music playing. */
    public static void playTrack(SoundLoader sound) {
        stopSound();
        music = play(sound, true);
    }

    /** Plays a sound once, or in a loop. */
    public static void playClip(SoundLoader sound, boolean loop) {
        if (clip != null) {
            clip.close();
        }
        clip = play(sound, loop);
    }

    /** Stops the music. */
    public static void stopSound() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    private static Player play(SoundLoader sound, boolean loop) {
        if (sliderValue == 0 || sound.stream == null) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(sound.stream, sound.type);
            player.realize();
            player.setLoopCount(loop ? -1 : 1);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(sliderValue);
            }
            player.start();
            return player;
        } catch (Exception e) {
            Log.error("sound " + sound.name, e.toString());
            return null;
        }
    }
}
