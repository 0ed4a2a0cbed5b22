package game;

import static app.core.Emulator.bool;
import static app.core.Emulator.canvasKey;
import static app.core.Emulator.intOf;
import static app.core.Emulator.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.Emulator;

/**
 * Stages 20 and 21 (BambooFlightScreen updateLogic/renderFrame and updateGame/drawScene), played
 * with keys from their start to the result panel, the saved progress and the next scene.
 */
public class BambooFlightEarlyTest {

    /** Stage 20 from the map: the tutorial's lines, then a walk to the end of the level. */
    @Test
    public void stage20IsClearedByWalkingToItsEnd() throws Exception {
        toMenu();
        Emulator.call("game.GameScreen", "switchScene", new Class[] {int.class}, new Object[] {new Integer(32)});
        Emulator.waitForScene(32, 20);
        Emulator.frames(14);
        Emulator.press(-5);
        Emulator.waitForScene(20, 60);
        Object stage = stage();
        int start = 0;
        for (int i = 0; i < 900 && !bool(stage, "stageCleared"); i++) {
            step();
            if (player(stage) == null || Emulator.intField("game.GameScreen", "progress") < 60) {
                continue;
            }
            if (bool(stage, "cutsceneActive")) {
                tap(-5);
            } else {
                if (start == 0) {
                    start = intOf(player(stage), "posX");
                }
                hold(-4);
            }
        }
        release(-4);
        assertTrue("stage 20 was not cleared", bool(stage, "stageCleared"));
        assertTrue("the player did not walk", intOf(player(stage), "posX") > start + 1000);
        assertEquals(1, Emulator.intField("game.GameScreen", "savedCount"));
        // A point one row below the map's last cell reads past the grid: getTile reports it.
        Object map = Emulator.get("game.BambooFlightScreen", "map");
        int y = ((int[]) value(map, "tileValues")).length / intOf(map, "auxRows") * 8;
        assertTrue("getTile(0, " + y + ") was not reported", GameSteps.prints("x:0 y:" + y, "game.BambooFlightScreen", "getTile", new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(y)}));
        Emulator.waitForScene(21, 90);
    }

    /**
     * Stage 21: the cutscenes, the walk through the cave, the three catches timed on the aim
     * sweep, the lava stage fought with the air gun, and the boss hit from the ledge.
     */
    @Test
    public void stage21IsClearedByBeatingTheBoss() throws Exception {
        toMenu();
        Emulator.call("game.GameScreen", "switchScene", new Class[] {int.class}, new Object[] {new Integer(21)});
        Emulator.waitForScene(21, 20);
        Object stage = stage();
        boolean sawBoss = false;
        for (int i = 0; i < 3000 && !bool(stage, "stageCleared") && !bool(stage, "gameOver"); i++) {
            step();
            Object player = player(stage);
            if (player == null || Emulator.intField("game.GameScreen", "progress") < 60) {
                continue;
            }
            if (bool(stage, "cutsceneActive")) {
                release(-4);
                tap(-5);
                continue;
            }
            int state = intOf(player, "state");
            int x = intOf(player, "posX");
            int y = intOf(player, "posY");
            switch (intOf(stage, "stage")) {
                case 2:
                case 3:
                case 4:
                    if (state == 21) {
                        // The catch: fire while the aim sweep stands at 30.
                        release(-4);
                        if (intOf(stage, "aimAngle") == 30) {
                            tap(-5);
                        }
                        continue;
                    }
                    if (intOf(stage, "stage") == 4 && value(player, "effect") == null && enemyAhead(stage, x)) {
                        tap(-5);
                        continue;
                    }
                    hold(-4);
                    continue;
                case 5:
                    // Up to the ledge, then jumps from it with a shot near the top.
                    sawBoss = true;
                    if (y > 200 && x < 60) {
                        hold(-4);
                        continue;
                    }
                    release(-4);
                    if (y > 200) {
                        if (state == 1 || state == 2) {
                            tap(-1);
                        }
                    } else if (y >= 185 && (state == 1 || state == 2)) {
                        tap(bool(player, "facingRight") ? -1 : -4);
                    } else if (y <= 112 && state == 13) {
                        tap(-5);
                    }
                    continue;
                default:
                    hold(-4);
            }
        }
        release(-4);
        assertTrue("the boss stage was not reached", sawBoss);
        assertTrue("stage 21 was not cleared", bool(stage, "stageCleared"));
        assertEquals(2, Emulator.intField("game.GameScreen", "savedCount"));
        Emulator.waitForScene(22, 90);
    }

    private static void toMenu() throws Exception {
        Emulator.clearSaves();
        Emulator.start();
        Emulator.waitForScene(4, 100);
        Emulator.frames(20);
        Emulator.press(-6);
        Emulator.waitForScene(1, 120);
        // The menu opens over its first frames.
        Emulator.frames(20);
    }

    /** One frame, then a short wait so the game thread has finished it before fields are read. */
    private static void step() throws Exception {
        Emulator.frames(1);
        Thread.sleep(25);
    }

    private static boolean enemyAhead(Object stage, int x) throws Exception {
        Object[] enemies = (Object[]) value(stage, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            // Shots fly 5 px above the feet (y 251 on the floor), so only enemies standing low
            // enough are worth a shot; the others are walked past.
            if (enemies[i] != null && intOf(enemies[i], "variant") == 0 && intOf(enemies[i], "state") != 14
                    && intOf(enemies[i], "posY") >= 232 && intOf(enemies[i], "posX") > x && intOf(enemies[i], "posX") < x + 160) {
                return true;
            }
        }
        return false;
    }

    /** The stage object, built when the scene is entered. */
    private static Object stage() throws Exception {
        for (int i = 0; i < 10 && Emulator.get("game.GameScreen", "flightScreen") == null; i++) {
            Emulator.frames(1);
        }
        return Emulator.get("game.GameScreen", "flightScreen");
    }

    private static Object player(Object stage) throws Exception {
        return value(stage, "player");
    }

    /** A press for the next frame only. */
    private static void tap(int key) throws Exception {
        canvasKey("keyPressed", key);
        canvasKey("keyReleased", key);
    }

    /** Keeps the key held; a tap or a stage load clears the held key, so it is pressed again. */
    private static void hold(int key) throws Exception {
        if (Emulator.intField("app.core.GameCanvas", "heldKey") != key) {
            canvasKey("keyPressed", key);
        }
    }

    private static void release(int key) throws Exception {
        canvasKey("keyReleased", key);
    }
}
