package game;

import static app.core.Emulator.bool;
import static app.core.Emulator.declared;
import static app.core.Emulator.intOf;
import static app.core.Emulator.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.core.Emulator;

/**
 * Stages 25 and 29 (class Stage2), entered from the map as a player does, played with keys fed
 * through GameCanvas.
 */
public class Stage2Test {

    /** Scene 25 in hard mode (no intro, no spare life): lanes and block take keys; the first
     *  emptied health bar loses the round, the banner plays and the menu follows. */
    @Test
    public void stage25LostRoundShowsBannerAndReturnsToMenu() throws Exception {
        toMenu(10);
        Emulator.press(-2); // menu item 2, hard mode: open once ten stages are cleared
        Emulator.press(-5);
        Emulator.waitForScene(32, 60);
        Emulator.frames(12);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-4); // hard mode's map opens at slot 1; slot 5 is scene 25
        }
        Emulator.press(-5);
        Emulator.waitForScene(25, 30);
        waitUntilPlaying();

        Emulator.press(-3);
        assertEquals(1, intOf(stage(), "lane"));
        Emulator.press(-4);
        Emulator.press(-4);
        assertEquals(3, intOf(stage(), "lane"));
        assertEquals(140, intOf(value(stage(), "player"), "posX"));
        Emulator.press(-5);
        assertEquals(27, intOf(value(stage(), "player"), "state")); // the block stance

        for (int i = 0; i < 600 && !bool(stage(), "lostRound"); i++) {
            Emulator.frames(1);
        }
        assertTrue("the round was not lost", bool(stage(), "lostRound"));
        Emulator.frames(2);
        assertTrue("no banner", ((Boolean) Emulator.get("game.Hud", "hintShown")).booleanValue());
        Emulator.waitForScene(2, 70); // the banner closes and leads back to the menu
        assertEquals(10, Emulator.intField("game.GameScreen", "savedCount"));
    }

    /** Scene 29: intro, the boss fight won by a shot, the ending, scene 35, back to the menu. */
    @Test
    public void stage29ClearedPlaysEndingThenMenu() throws Exception {
        toMenu(9);
        Emulator.press(-5); // item 1 with a save asks whether to start anew
        Emulator.press(-3); // "no": keep the save
        Emulator.press(-5);
        Emulator.waitForScene(32, 60);
        Emulator.frames(12);
        Emulator.press(-5); // the map opens at the saved slot, 9: scene 29
        Emulator.waitForScene(29, 30);
        waitUntilPlaying();
        for (int i = 0; i < 400 && bool(stage(), "inCutscene"); i++) {
            closeMessage();
        }

        Object player = value(stage(), "player");
        Object boss = ((Object[]) value(stage(), "enemies"))[1];
        Emulator.hold(-4, 3);
        assertTrue(intOf(player, "posX") > 113);
        Object body = value(player, "body");
        assertEquals("the body spans posX - 8 to posX + 8", intOf(player, "posX") + 8, intOf(body, "x") + intOf(body, "w"));
        Emulator.press(-5);
        for (int i = 0; i < 10 && value(player, "effect") == null; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(1);
        Thread.sleep(25); // the game thread has finished the frame
        Object shot = value(player, "effect");
        Object box = value(shot, "hitbox");
        assertEquals("the shot's hitbox follows it", intOf(shot, "posX") - 5, intOf(box, "x"));
        assertEquals(intOf(shot, "posY") - 12, intOf(box, "y"));
        // The boss falls after 15 hits, each landing only in its state 23 (thousands of frames
        // of play); the test leaves it the last one, also after a lost life restores the 15.
        Field cooldown = declared(boss, "health");
        for (int i = 0; i < 1500 && !bool(stage(), "inCutscene"); i++) {
            if (cooldown.getInt(boss) > 1) {
                cooldown.setInt(boss, 1);
            }
            fight(player, boss);
        }
        Emulator.frames(2);
        assertEquals("the boss was not beaten", 2, intOf(stage(), "phase"));
        assertEquals(10, Emulator.intField("game.GameScreen", "savedCount"));

        for (int i = 0; i < 400 && Emulator.scene() == 29; i++) {
            closeMessage();
        }
        assertEquals(35, Emulator.scene());
        Emulator.waitForScene(2, 60); // the ending fades out to the menu
    }

    /** One step of the fight: stand where the boss's attack does not land, shoot from x 95..135. */
    private static void fight(Object player, Object boss) throws Exception {
        int x = intOf(player, "posX");
        int target;
        switch (intOf(boss, "state")) {
            case 20: // hits x >= 120
                target = 103;
                break;
            case 21: // hits x <= 120
                target = 133;
                break;
            case 22: // hits x 60..180
                target = 43;
                break;
            default:
                target = 113;
                break;
        }
        if (x < target - 5) {
            Emulator.hold(-4, 2);
        } else if (x > target + 5) {
            Emulator.hold(-3, 2);
        } else if (value(player, "effect") == null && x >= 95 && x <= 135) {
            Emulator.press(-5);
        } else {
            Emulator.frames(1);
        }
    }

    private static void closeMessage() throws Exception {
        if (((Boolean) Emulator.get("game.Hud", "messageClosed")).booleanValue()) {
            Emulator.frames(1);
        } else {
            Emulator.press(-5);
        }
    }

    /** Starts the game, answers the sound prompt and waits at the main menu with `cleared`
     *  stages in the save. */
    private static void toMenu(int cleared) throws Exception {
        Emulator.start();
        Emulator.waitForScene(4, 100);
        Emulator.frames(16); // the prompt takes keys from its tick 15
        Emulator.press(-6);
        Emulator.waitForScene(1, 100);
        for (int i = 0; i < 40 && Emulator.scene() != 2; i++) {
            Emulator.press(-5); // the title waits for any key
            Emulator.frames(5);
        }
        Emulator.waitForScene(2, 20);
        Emulator.set("game.GameScreen", "savedCount", new Integer(cleared));
        Emulator.call("game.GameScreen", "saveCounts", new Class[0], new Object[0]); // stages reread it
        Emulator.frames(18); // the menu takes keys from its frame 17
    }

    /** Waits for the stage's loading bar and its opening fade. */
    private static void waitUntilPlaying() throws Exception {
        for (int i = 0; i < 100 && (Emulator.intField("game.GameScreen", "progress") < 60
                || ((Boolean) Emulator.get("game.Hud", "fadeActive")).booleanValue()); i++) {
            Emulator.frames(1);
        }
        assertNotNull(stage());
        assertEquals(60, Emulator.intField("game.GameScreen", "progress"));
    }

    private static Object stage() throws Exception {
        return Emulator.get("game.GameScreen", "stage2");
    }

}
