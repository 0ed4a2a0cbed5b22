/*
 * Follows one fresh run from loading to the main menu, then out through the quit item. The two
 * tests run in name order, so the second starts where the first stopped. The steps press keys
 * until a screen field or the scene number changes, with each loop bounded. They then read the
 * game's fields to check that sound is off and nothing is saved.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Emulator;

/** From a fresh start on a phone with nothing saved to the main menu, and out through its quit item. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startOnAFreshPhone() throws Exception {
        Emulator.clearSaves();
        Emulator.start();
    }

    @Test
    public void a_loadingThenSoundPromptThenTitleThenMainMenu() throws Exception {
        // Checked right after start, before the loading scene can end.
        assertEquals("loading screen", 5, Emulator.scene());
        Emulator.waitForScene(4, 200);
        // The loading steps have read the intro and prompt images before the prompt draws.
        assertNotNull(Emulator.get("game.SplashScreen", "promptBackground"));
        assertNotNull(Emulator.get("game.SplashScreen", "introBackground"));
        // The prompt takes a soft key once it has shown for 15 frames.
        for (int i = 0; i < 30 && Emulator.intField("game.SplashScreen", "introPage") == 0; i++) {
            Emulator.press(GameSteps.RIGHT_SOFT);
        }
        // The right soft key answered the prompt with sound off.
        assertEquals("sound turned off at the prompt", 0, Emulator.intField("app.core.GameCanvas", "sliderValue"));
        Emulator.waitForScene(1, 100);
        for (int i = 0; i < 40 && Emulator.scene() == 1; i++) {
            Emulator.press(GameSteps.FIRE);
        }
        GameSteps.waitForMainMenu();
        assertEquals(0, Emulator.intField("game.GameScreen", "savedCount"));
        // The same stored value that SaveTest reads back as 10 after a save; with the store
        // cleared it reads 0.
        Object saved = Emulator.call("app.core.GameCanvas", "loadInt", new Class[] {int.class, int.class}, new Object[] {new Integer(114), new Integer(0)});
        assertEquals("nothing saved yet", new Integer(0), saved);
    }

    @Test
    public void b_quitAsksThenShowsTheAboutPageThenLeaves() throws Exception {
        GameSteps.waitForMainMenu();
        Emulator.press(GameSteps.RIGHT_SOFT);
        assertTrue(GameSteps.flag("game.GameScreen", "quitDialog"));
        Emulator.press(GameSteps.LEFT_SOFT);
        assertFalse("no: back to the menu", GameSteps.flag("game.GameScreen", "quitDialog"));
        GameSteps.waitForMainMenu();
        Emulator.press(GameSteps.RIGHT_SOFT);
        // The first press opens the quit dialog again, and the second answers yes.
        Emulator.press(GameSteps.RIGHT_SOFT);
        assertTrue("yes: the about page", GameSteps.flag("game.GameScreen", "subDialogOpened"));
        Emulator.tap(GameSteps.RIGHT_SOFT);
        // Polls up to 100 times at 20 ms each, about two seconds, for the game to shut down.
        for (int i = 0; i < 100 && Emulator.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse("the game has left", Emulator.isRunning());
    }
}
