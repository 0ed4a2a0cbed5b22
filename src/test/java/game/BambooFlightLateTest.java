package game;

import static app.core.Emulator.bool;
import static app.core.Emulator.canvasKey;
import static app.core.Emulator.declared;
import static app.core.Emulator.intOf;
import static app.core.Emulator.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.core.Emulator;

/**
 * Scenes 24, 27 and 28, the late stages BambooFlightScreen runs, each entered from the map as a
 * player does and played with keys fed through GameCanvas until it is cleared: the result panel,
 * the progress saved and the next scene. Once the keys have been seen to move the player, the long
 * walk (24, 27) or flight (28) to the stage's trigger is cut short by moving the player near it.
 */
public class BambooFlightLateTest {

    private static final int NO_KEY = 268435455;
    private static final int FIRE = -5;
    /** Digits 4 and 6 walk (and 6 jumps off a copter in scene 28); held, they are read from keyMask. */
    private static final int KEY_LEFT = 52;
    private static final int KEY_RIGHT = 54;

    private int held = NO_KEY;

    @After
    public void tearDown() throws Exception {
        if (Emulator.isRunning()) {
            Emulator.stop();
        }
    }

    /** Scene 24: the opening dialog, the walk to x 3180, the sky arena, its three rounds of enemies. */
    @Test
    public void scene24ClearedAfterTheSkyRounds() throws Exception {
        Object stage = enterFromMap(24);
        skipCutscene(stage);
        Object player = value(stage, "player");
        int startX = intOf(player, "posX");
        hold(KEY_RIGHT);
        Emulator.frames(6);
        assertTrue("the player walks with the right key", intOf(player, "posX") > startX);

        moveTo(player, 3120);
        waitFor(stage, "bossArea", true, 60);
        hold(NO_KEY);
        // The flash that opens the sky arena holds play; halfway through it the arena is built.
        waitUntilArena(player, 120);
        hold(KEY_RIGHT);
        waitFor(stage, "cutsceneActive", true, 100); // walking past x 240 starts the ambush dialog
        hold(NO_KEY);
        skipCutscene(stage);
        assertTrue(bool(stage, "roundsStarted"));

        for (int i = 0; i < 1500 && !bool(stage, "stageCleared") && !bool(stage, "gameOver"); i++) {
            aimAtNearest(stage);
        }
        hold(NO_KEY);
        assertTrue("the three rounds were not cleared", bool(stage, "stageCleared"));
        assertEquals(3, intOf(stage, "round"));
        assertEquals("progress saved", 5, Emulator.intField("game.GameScreen", "savedCount"));
        Emulator.waitForScene(25, 80); // the result panel closes and the next stage opens
    }

    /** Scene 27: the opening dialog, the walk to x 3160, the boss fight in the arena. */
    @Test
    public void scene27ClearedWhenTheBossFalls() throws Exception {
        Object stage = enterFromMap(27);
        skipCutscene(stage);
        // The last line closes into a fade to black, which holds play until it is over.
        while (flag("game.Hud", "fadeActive")) {
            Emulator.frames(1);
        }
        Object player = value(stage, "player");
        int startX = intOf(player, "posX");
        hold(KEY_RIGHT);
        Emulator.frames(12);
        assertTrue("the player walks with the right key", intOf(player, "posX") > startX);

        moveTo(player, 3110);
        waitFor(stage, "bossArea", true, 60);
        hold(NO_KEY);
        waitUntilArena(player, 60); // the arena opens with the player at x 24

        for (int i = 0; i < 2000 && !bool(stage, "stageCleared") && !bool(stage, "gameOver"); i++) {
            // The boss falls after 10 hits (30 once a life is lost); the test leaves it the last two.
            Object boss = value(stage, "boss");
            if (boss != null && intOf(boss, "health") > 2) {
                setInt(boss, "health", 2);
            }
            fightBoss(stage);
        }
        hold(NO_KEY);
        assertTrue("the boss was not beaten", bool(stage, "stageCleared"));
        assertEquals("progress saved", 8, Emulator.intField("game.GameScreen", "savedCount"));
        Emulator.waitForScene(28, 80);
    }

    /** Scene 28: the opening dialog, the hint, the flight on bamboo copters, the closing dialog. */
    @Test
    public void scene28ClearedAfterTheFlight() throws Exception {
        Object stage = enterFromMap(28);
        skipCutscene(stage);
        // After the cutscene the hint waits for key 5.
        waitFor(stage, "hintShown", true, 20);
        Emulator.press(FIRE);
        assertFalse(bool(stage, "hintShown"));

        // Key 5 calls a copter ahead, key 6 jumps onto it; after the first jump the world scrolls.
        Object player = value(stage, "player");
        int landings = 0;
        boolean riding = false;
        for (int i = 0; i < 300 && landings < 3; i++) {
            flyStep(stage);
            boolean now = bool(stage, "ridingUpper") || bool(stage, "ridingLower");
            if (now && !riding) {
                landings++;
            }
            riding = now;
        }
        assertEquals("the player rides three copters", 3, landings);
        assertTrue(bool(stage, "flying"));
        assertEquals(10, intOf(player, "health"));

        // The outro starts within 120 px of the 10000 px level end.
        for (int i = 0; i < 10 && !bool(stage, "cutsceneActive"); i++) {
            setInt(player, "posX", 9890);
            Emulator.frames(1);
        }
        waitFor(stage, "cutsceneActive", true, 10);
        assertEquals(2, intOf(stage, "phase"));
        for (int i = 0; i < 200 && !bool(stage, "stageCleared"); i++) {
            Emulator.press(FIRE);
        }
        assertTrue("the closing dialog did not clear the stage", bool(stage, "stageCleared"));
        assertEquals("progress saved", 9, Emulator.intField("game.GameScreen", "savedCount"));
        Emulator.waitForScene(29, 80);
    }

    /** Scene 28: one flying step. Key 5 calls a copter unless one is waiting ahead; key 6 jumps to it. */
    private void flyStep(Object stage) throws Exception {
        Object player = value(stage, "player");
        if (intOf(player, "state") != 1) {
            Emulator.frames(1);
            return;
        }
        boolean upperAhead = value(stage, "upperCopter") != null && !bool(stage, "ridingUpper");
        boolean lowerAhead = value(stage, "lowerCopter") != null && !bool(stage, "ridingLower");
        tap(upperAhead || lowerAhead ? KEY_RIGHT : FIRE);
    }

    /** Sky arena of scene 24: turn to the nearest enemy and shoot it. */
    private void aimAtNearest(Object stage) throws Exception {
        Object player = value(stage, "player");
        int x = intOf(player, "posX");
        Object[] enemies = (Object[]) value(stage, "enemies");
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && intOf(enemies[i], "state") != 14) {
                int dx = intOf(enemies[i], "posX") - x;
                if (Math.abs(dx) < Math.abs(nearest)) {
                    nearest = dx;
                }
            }
        }
        boolean right = bool(player, "facingRight");
        if (nearest == Integer.MAX_VALUE) {
            Emulator.frames(1);
        } else if (nearest < 0 && right) {
            Emulator.press(KEY_LEFT);
        } else if (nearest > 0 && !right) {
            Emulator.press(KEY_RIGHT);
        } else {
            Emulator.press(FIRE);
        }
    }

    /**
     * Boss arena of scene 27: its blows land in front of it from tick 20 of its strikes (states 3
     * and 26). Swing at it from the side the player is on; once a strike is under way, get behind
     * it, or out of its reach when its back is to the arena's end.
     */
    private void fightBoss(Object stage) throws Exception {
        Object player = value(stage, "player");
        Object boss = value(stage, "boss");
        if (boss == null) {
            hold(NO_KEY);
            Emulator.frames(1);
            return;
        }
        int x = intOf(player, "posX");
        int bossX = intOf(boss, "posX");
        int ahead = bool(boss, "facingRight") ? 1 : -1;
        int state = intOf(boss, "state");
        int target = bossX + (x < bossX ? -30 : 30);
        if ((state == 3 || state == 26) && intOf(boss, "stateTimer") >= 10) {
            target = bossX - ahead * 30;
            if (target < 12 || target > 468) {
                target = bossX + ahead * 160;
            }
        }
        if (Math.abs(target - x) > 6) {
            hold(target > x ? KEY_RIGHT : KEY_LEFT);
            Emulator.frames(1);
        } else if (bool(player, "facingRight") != bossX > x) {
            hold(NO_KEY);
            tap(bossX > x ? KEY_RIGHT : KEY_LEFT);
        } else {
            hold(NO_KEY);
            tap(FIRE);
        }
    }

    /**
     * Puts the walking player at x (the game thread may overwrite one write while it moves the
     * player, so the write is repeated until it has taken).
     */
    private static void moveTo(Object player, int x) throws Exception {
        for (int i = 0; i < 10 && intOf(player, "posX") < x - 30; i++) {
            setInt(player, "posX", x);
            Emulator.frames(1);
        }
        assertTrue(intOf(player, "posX") >= x - 30);
    }

    /** Waits until the flash is over and the player stands in the arena, near its left end. */
    private static void waitUntilArena(Object player, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && (flag("game.Hud", "flashActive") || intOf(player, "posX") > 200); i++) {
            Emulator.frames(1);
        }
        assertFalse(flag("game.Hud", "flashActive"));
        assertTrue("the arena opens at its left end", intOf(player, "posX") < 200);
    }

    /** Closes the dialog lines with key 5 until the cutscene hands over to play. */
    private void skipCutscene(Object stage) throws Exception {
        for (int i = 0; i < 400 && bool(stage, "cutsceneActive"); i++) {
            Emulator.press(FIRE);
        }
        Emulator.frames(1); // the game thread finishes the frame that ended it
        assertFalse("the cutscene did not end", bool(stage, "cutsceneActive"));
    }

    /**
     * Starts the game with `scene - 20` stages cleared, picks the menu's first item, keeps the save
     * and confirms the slot the map opens at: the stage's scene. Returns the stage once it has
     * loaded and its opening fade is over.
     */
    private static Object enterFromMap(int scene) throws Exception {
        Emulator.start();
        Emulator.waitForScene(4, 100);
        Emulator.frames(16); // the sound prompt takes keys from its tick 15
        Emulator.press(-6);
        Emulator.waitForScene(1, 100);
        for (int i = 0; i < 40 && Emulator.scene() != 2; i++) {
            Emulator.press(FIRE); // the title waits for any key
            Emulator.frames(5);
        }
        Emulator.waitForScene(2, 20);
        Emulator.set("game.GameScreen", "savedCount", new Integer(scene - 20));
        Emulator.frames(18); // the menu takes keys from its frame 17
        Emulator.press(FIRE); // item 1 with a save asks whether to start anew
        Emulator.press(-3); // "no": keep the save
        Emulator.press(FIRE);
        Emulator.waitForScene(32, 60);
        Emulator.frames(12);
        Emulator.press(FIRE); // the map opens at the saved slot
        Emulator.waitForScene(scene, 30);
        for (int i = 0; i < 150 && !(Emulator.intField("game.GameScreen", "progress") >= 60
                && flag("game.GameScreen", "transitioning") && !flag("game.Hud", "fadeActive")); i++) {
            Emulator.frames(1);
        }
        assertEquals(60, Emulator.intField("game.GameScreen", "progress"));
        assertFalse(flag("game.Hud", "fadeActive"));
        return Emulator.get("game.GameScreen", "flightScreen");
    }

    private static void waitFor(Object stage, String name, boolean value, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && bool(stage, name) != value; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(1); // the game thread finishes the frame that set it
        assertEquals(name, Boolean.valueOf(value), Boolean.valueOf(bool(stage, name)));
    }

    /** Keeps the key down (NO_KEY: none) until the next call, as a player holding it. */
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

    /** Presses and releases the key within one frame: it is that frame's key. */
    private static void tap(int key) throws Exception {
        canvasKey("keyPressed", key);
        Emulator.frames(1);
        canvasKey("keyReleased", key);
        Emulator.frames(1);
    }

    private static boolean flag(String className, String name) throws Exception {
        return ((Boolean) Emulator.get(className, name)).booleanValue();
    }

    private static void setInt(Object o, String name, int value) throws Exception {
        declared(o, name).setInt(o, value);
    }
}
