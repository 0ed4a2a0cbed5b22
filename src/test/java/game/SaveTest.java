package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Emulator;

/**
 * Progress saved by the game is read back after the player quits and starts it again, and the
 * menu items that depend on it: new game asks first, hard mode and the collection open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static final Class[] INT_INT = {int.class, int.class};
    private static final Class[] INT_INT_INT = {int.class, int.class, int.class};

    /** Plays a first session that reaches all ten stages and a best score, quits, starts again. */
    @BeforeClass
    public static void saveThenQuitThenStartAgain() throws Exception {
        Emulator.clearSaves();
        Emulator.start();
        GameSteps.startToMainMenu(GameSteps.LEFT_SOFT);
        // What a stage does on its end (savedCount, saveCounts) and Hud on a hard-mode best
        // score (slotValues, saveSlot's saveInt and flush) for stage 3.
        Emulator.set("game.GameScreen", "savedCount", new Integer(10));
        Emulator.call("game.GameScreen", "saveCounts", new Class[0], new Object[0]);
        ((int[]) Emulator.get("game.GameScreen", "slotValues"))[2] = 4321;
        Emulator.call("app.core.GameCanvas", "saveInt", INT_INT_INT, new Object[] {new Integer(4321), new Integer(146), new Integer(2)});
        Emulator.call("app.core.GameCanvas", "flush", new Class[0], new Object[0]);
        Emulator.press(GameSteps.RIGHT_SOFT);
        Emulator.press(GameSteps.RIGHT_SOFT);
        Emulator.tap(GameSteps.RIGHT_SOFT);
        for (int i = 0; i < 100 && Emulator.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Emulator.isRunning());
        Emulator.start();
        GameSteps.startToMainMenu(GameSteps.LEFT_SOFT);
    }

    @Before
    public void atTheMainMenu() throws Exception {
        GameSteps.waitForMainMenu();
    }

    @Test
    public void a_progressAndBestScoreAreReadBack() throws Exception {
        assertEquals(10, Emulator.intField("game.GameScreen", "savedCount"));
        int[] best = (int[]) Emulator.get("game.GameScreen", "slotValues");
        assertEquals(4321, best[2]);
        assertEquals(0, best[3]);
        assertEquals(new Integer(10), Emulator.call("app.core.GameCanvas", "loadInt", INT_INT, new Object[] {new Integer(114), new Integer(0)}));
    }

    @Test
    public void b_newGameAsksAndKeepsTheProgressByTouch() throws Exception {
        GameSteps.highlight(1);
        Emulator.press(GameSteps.FIRE);
        GameSteps.waitForMenu(GameSteps.MENU_DIALOG);
        // The first touch on the left button highlights it, the second takes it: keep the progress.
        Emulator.touch(65, 210);
        assertTrue(GameSteps.flag("game.GameScreen", "confirmDialogOpen"));
        Emulator.touch(65, 210);
        GameSteps.waitForScreen(32, 11, 60);
        assertEquals("the map starts at the last stage reached", 9, GameSteps.intScreenField("selectedSlot"));
        assertFalse(GameSteps.flag("game.GameScreen", "hardMode"));
        assertEquals(10, Emulator.intField("game.GameScreen", "savedCount"));
        Emulator.press(GameSteps.RIGHT_SOFT);
    }

    @Test
    public void c_hardModeOpensTheMapWithTheBestScores() throws Exception {
        GameSteps.openItem(2, 32);
        assertTrue(GameSteps.flag("game.GameScreen", "hardMode"));
        assertEquals(1, GameSteps.intScreenField("selectedSlot"));
        Emulator.press(GameSteps.RIGHT);
        Emulator.press(GameSteps.RIGHT);
        assertEquals(3, GameSteps.intScreenField("selectedSlot"));
        Emulator.press(GameSteps.RIGHT_SOFT);
    }

    @Test
    public void d_collectionOpensItsGridAndATip() throws Exception {
        GameSteps.openItem(3, 33);
        Emulator.press(GameSteps.RIGHT);
        Emulator.press(GameSteps.FIRE);
        assertTrue("the tip of the item under the cursor", ((Boolean) GameSteps.screenField("tipOpen")).booleanValue());
        Emulator.press(GameSteps.RIGHT_SOFT);
        Emulator.press(GameSteps.RIGHT_SOFT);
    }

    @Test
    public void e_newGameCanEraseTheProgressWithKeys() throws Exception {
        GameSteps.highlight(1);
        Emulator.press(GameSteps.FIRE);
        GameSteps.waitForMenu(GameSteps.MENU_DIALOG);
        // The dialog keeps the side last chosen (optionYes true is the right button).
        if (!GameSteps.flag("game.GameScreen", "optionYes")) {
            Emulator.press(GameSteps.RIGHT);
        }
        Emulator.press(GameSteps.FIRE);
        assertTrue("asked again", GameSteps.flag("game.GameScreen", "confirmDialogSecond"));
        Emulator.press(GameSteps.LEFT);
        Emulator.press(GameSteps.FIRE);
        assertEquals(0, Emulator.intField("game.GameScreen", "savedCount"));
        assertEquals(new Integer(0), Emulator.call("app.core.GameCanvas", "loadInt", INT_INT, new Object[] {new Integer(114), new Integer(0)}));
        GameSteps.waitForScreen(31, 11, 60);
        // A fresh start reads the erased progress and best scores back.
        Emulator.start();
        GameSteps.startToMainMenu(GameSteps.LEFT_SOFT);
        assertEquals(0, Emulator.intField("game.GameScreen", "savedCount"));
        assertEquals(0, ((int[]) Emulator.get("game.GameScreen", "slotValues"))[2]);
    }
}
