package game;

import static app.core.Emulator.bool;
import static app.core.Emulator.canvasKey;
import static app.core.Emulator.intOf;
import static app.core.Emulator.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.core.Emulator;

/**
 * Scenes 22, 23 and 26, the stages game.Stage runs, each played with keys until it ends. Hard mode
 * (what the main menu's second item sets before it opens the map) starts each stage at once, with
 * no opening cutscene and no spare lives, so the shortest end each stage has is to lose its one
 * life: the stage then shows the round banner and goes back to the menu, scene 2.
 */
public class StageTest {

    private static final int NO_KEY = 268435455;
    private static final int UP = 50;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    private int held = NO_KEY;

    @After
    public void tearDown() throws Exception {
        if (Emulator.isRunning()) {
            Emulator.stop();
        }
    }

    /** Scene 22: the player flies under the enemies and takes their shots until its life is spent. */
    @Test
    public void scene22EndsWhenTheLifeIsLost() throws Exception {
        Object stage = enterStage(22);
        Object player = value(stage, "player");
        int startX = intOf(player, "posX");
        hold(RIGHT);
        Emulator.frames(5);
        assertTrue("the player moves with the right key", intOf(player, "posX") > startX);
        // Standing still: the player's shots rise 8 px a frame, and once the first spike wave is
        // gone the field stays clear while the next one waits dropInterval frames.
        hold(NO_KEY);
        Object[] shots = (Object[]) value(stage, "playerShots");
        int[] lastY = new int[shots.length];
        boolean[] active = (boolean[]) value(stage, "spikeActive");
        boolean[] homing = (boolean[]) value(stage, "spikeHoming");
        boolean waveSeen = false;
        int clear = 0;
        for (int i = 0; i < 300 && clear < 20; i++) {
            Emulator.frames(1);
            Thread.sleep(25); // the game thread has finished the frame
            for (int n = 0; n < shots.length; n++) {
                int y = intOf(shots[n], "y");
                if (y > 0 && y < lastY[n]) {
                    assertEquals("a shot rises 8 px a frame", 8, lastY[n] - y);
                }
                lastY[n] = y;
            }
            boolean live = false;
            for (int n = 0; n < active.length; n++) {
                live |= active[n] || homing[n];
            }
            waveSeen |= live;
            clear = live || !waveSeen ? 0 : clear + 1;
        }
        assertEquals("the field stays clear after a spike wave", 20, clear);
        for (int i = 0; i < 1500 && !bool(stage, "gameOver"); i++) {
            Object[] enemies = (Object[]) value(stage, "enemies");
            int target = intOf(player, "posX");
            for (int n = 0; n < enemies.length; n++) {
                if (enemies[n] != null) {
                    target = intOf(enemies[n], "posX");
                    break;
                }
            }
            int x = intOf(player, "posX");
            hold(target > x + 3 ? RIGHT : target < x - 3 ? LEFT : NO_KEY);
            Emulator.frames(1);
        }
        hold(NO_KEY);
        assertGameOverThenMenu(stage);
    }

    /** Scene 23: the player climbs with the up key and steps into the falling bombs' lane. */
    @Test
    public void scene23EndsWhenTheLifeIsLost() throws Exception {
        Object stage = enterStage(23);
        // A point one row below layerA's last cell reads past its grid: blockAt reports it.
        Object map = value(stage, "layerA");
        int y = ((int[]) value(map, "tileValues")).length / intOf(map, "auxRows") * 8;
        assertTrue("blockAt(0, " + y + ") was not reported", GameSteps.prints("x:0 y:" + y, "game.Stage", "blockAt", new Class[] {Emulator.game("game.SpriteMap"), int.class, int.class}, new Object[] {map, new Integer(0), new Integer(y)}));
        Object player = value(stage, "player");
        hold(UP);
        Emulator.frames(3);
        assertEquals("holding up climbs (state 32)", 32, intOf(player, "state"));
        int startLane = intOf(stage, "playerLane");
        Emulator.press(startLane < 4 ? RIGHT : LEFT);
        assertTrue("the lane keys move the player", intOf(stage, "playerLane") != startLane);
        for (int i = 0; i < 1500 && !bool(stage, "gameOver"); i++) {
            stepToBomb(stage, 0);
        }
        hold(NO_KEY);
        assertGameOverThenMenu(stage);
    }

    /** Scene 26: the player fires, then steps into the lane of each bomb until its life is spent. */
    @Test
    public void scene26EndsWhenTheLifeIsLost() throws Exception {
        Object stage = enterStage(26);
        Emulator.press(-5);
        Object[] shots = (Object[]) value(stage, "playerShots");
        assertTrue("fire shoots", inFlight(shots));
        // A shot fired as the bomb comes into view rises 8 px a frame past it.
        Object bomb = value(stage, "bomb");
        for (int i = 0; i < 150 && (intOf(bomb, "y") < -19 || intOf(bomb, "y") > 40); i++) {
            Emulator.frames(1);
        }
        Emulator.press(-5);
        int last = 0;
        for (int n = 1; n < shots.length; n++) {
            last = intOf(shots[n], "y") > intOf(shots[last], "y") ? n : last;
        }
        Emulator.frames(1);
        Thread.sleep(25); // the game thread has finished the frame
        int y = intOf(shots[last], "y");
        Emulator.frames(1);
        Thread.sleep(25);
        assertTrue("the bomb is in view", intOf(bomb, "y") >= 0 && intOf(bomb, "y") < 340);
        assertEquals("a shot rises 8 px a frame", 8, y - intOf(shots[last], "y"));
        for (int i = 0; i < 1500 && !bool(stage, "gameOver"); i++) {
            stepToBomb(stage, 10);
        }
        assertGameOverThenMenu(stage);
    }

    /** Whether one of the player's shots is in flight (parked ones sit at y -30). */
    private static boolean inFlight(Object[] shots) throws Exception {
        for (int i = 0; i < shots.length; i++) {
            if (intOf(shots[i], "y") > -30) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the game, waits for the main menu, then opens the stage in hard mode as the map does
     * (the menu item that sets hard mode opens only once every stage is cleared), and waits for it
     * to load.
     */
    private static Object enterStage(int scene) throws Exception {
        Emulator.clearSaves();
        Emulator.start();
        Emulator.waitForScene(4, 200);
        // The sound prompt takes a soft key from its 15th frame on; the right one turns sound off.
        for (int i = 0; i < 60 && Emulator.intField("game.SplashScreen", "introPage") == 0; i++) {
            Emulator.press(-7);
        }
        // The title waits for any key once its pieces have come in; '#' does nothing in the menu.
        Emulator.waitForScene(1, 100);
        for (int i = 0; i < 60 && Emulator.scene() != 2; i++) {
            Emulator.press(35);
        }
        Emulator.waitForScene(2, 30);
        Emulator.set("game.GameScreen", "hardMode", Boolean.TRUE);
        Emulator.call("game.GameScreen", "switchScene", new Class[] {int.class}, new Object[] {new Integer(scene)});
        Emulator.waitForScene(scene, 20);
        for (int i = 0; i < 200 && Emulator.intField("game.GameScreen", "progress") < 60; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(2);
        Object stage = Emulator.get("game.GameScreen", "stage");
        assertTrue("the stage is built", ((Boolean) Emulator.get("game.GameScreen", "transitioning")).booleanValue());
        assertFalse("hard mode opens with no cutscene", bool(stage, "inCutscene"));
        return stage;
    }

    /**
     * One frame of walking into the bomb: a lane key when the bomb's lane (x = lane * 40 + offset
     * past the view) is not the player's.
     */
    private static void stepToBomb(Object stage, int offset) throws Exception {
        Object bomb = value(stage, "bomb");
        int viewX = intOf(Emulator.get("game.Hud", "viewport"), "x");
        int bombLane = (intOf(bomb, "x") - offset - viewX) / 40;
        int lane = intOf(stage, "playerLane");
        if (intOf(bomb, "y") < 340 && bombLane != lane && bombLane >= 1 && bombLane <= 4) {
            Emulator.press(bombLane > lane ? RIGHT : LEFT);
        } else {
            Emulator.frames(1);
        }
    }

    /** The life is spent: the round banner plays out and the game returns to the menu. */
    private static void assertGameOverThenMenu(Object stage) throws Exception {
        assertTrue("the stage is over", bool(stage, "gameOver"));
        assertTrue("no life is left", intOf(stage, "lives") < 0);
        assertFalse("the stage is not cleared", bool(stage, "stageClear"));
        Emulator.waitForScene(2, 80);
    }

    /** Keeps the key held down, releasing the one held before; NO_KEY releases it. */
    private void hold(int key) throws Exception {
        if (key == held) {
            return;
        }
        if (held != NO_KEY) {
            canvasKey("keyReleased", held);
        }
        held = key;
        if (key != NO_KEY) {
            canvasKey("keyPressed", key);
        }
    }

}
