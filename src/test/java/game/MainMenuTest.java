/*
 * Drives the game's main menu through the emulator: it presses keys or touches rows, then reads
 * screen fields and the scene number to check what each item did. Methods run in name order, and
 * the startup runs once. It wipes saves, starts the game, answers the sound prompt with the left
 * soft key, and registers a listener that stores the text of every shown message in the shared
 * vector. Each test begins with waitForMainMenu except the second and third newGame tests. Those
 * rely on the test before them leaving the game on the map, then in the stage. The third newGame
 * test returns to the menu for the settings test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.core.Emulator;

/**
 * Each main menu item from a game with nothing saved, sound on. Each test starts and ends at the
 * main menu, except the newGame tests, which follow one player in turn: from the new game through
 * the story and the map into the first stage, and back to the menu through its pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * Holds the text of each message shown since the startup, written by the listener; the link
     * test empties it first so that only its own request is searched.
     */
    private static final Vector messages = new Vector();

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        Emulator.clearSaves();
        Emulator.start();
        // The left soft key answers the sound prompt with sound on, which the settings test reads
        // back as slider value 54.
        GameSteps.startToMainMenu(GameSteps.LEFT_SOFT);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    @Test
    public void aboutOpensAndTheBackKeyReturns() throws Exception {
        GameSteps.waitForMainMenu();
        GameSteps.openItem(7, 34);
        Emulator.press(GameSteps.RIGHT_SOFT);
        GameSteps.waitForMainMenu();
    }

    @Test
    public void hardModeAndCollectionNeedAllTenStages() throws Exception {
        GameSteps.waitForMainMenu();
        GameSteps.highlight(2);
        Emulator.press(GameSteps.FIRE);
        assertTrue("a notice instead", ((Boolean) GameSteps.screenField("flashing")).booleanValue());
        GameSteps.waitForMainMenu();
        GameSteps.highlight(3);
        Emulator.press(GameSteps.FIRE);
        assertTrue(((Boolean) GameSteps.screenField("flashing")).booleanValue());
        GameSteps.waitForMainMenu();
        // With nothing saved, neither item left the menu (scene 2), and neither turned hard mode
        // on.
        assertEquals(2, Emulator.scene());
        assertFalse(GameSteps.flag("game.GameScreen", "hardMode"));
    }

    @Test
    public void helpOpensByTouchAndTurnsItsPages() throws Exception {
        GameSteps.waitForMainMenu();
        GameSteps.touchRow(6);
        assertEquals("the first touch highlights the row", 6, GameSteps.intScreenField("menuItem"));
        assertEquals(2, Emulator.scene());
        // The second touch on the highlighted row opens help.
        GameSteps.touchRow(6);
        GameSteps.waitForScreen(3, 11, 60);
        Emulator.press(GameSteps.RIGHT);
        // Right turns from page 0 to page 1.
        assertEquals(1, GameSteps.intScreenField("menuIndex"));
        Emulator.press(GameSteps.RIGHT_SOFT);
        GameSteps.waitForMainMenu();
    }

    @Test
    public void linkAsksTheDeviceToOpenTheGamePage() throws Exception {
        GameSteps.waitForMainMenu();
        messages.removeAllElements();
        GameSteps.highlight(5);
        Emulator.press(GameSteps.FIRE);
        // Polls until a shown message carries the game page's address, meaning the device was
        // asked to open it.
        GameSteps.waitUntil("the link request", 60, new GameSteps.Condition() {
            public boolean holds() {
                return messages.toString().indexOf("http://portal.example/game") >= 0;
            }
        });
        // Sending the request leaves the game on the menu.
        assertEquals(2, Emulator.scene());
    }

    @Test
    public void newGame1_withoutProgressTellsTheStoryThenOpensTheMap() throws Exception {
        GameSteps.waitForMainMenu();
        GameSteps.openItem(1, 31);
        // The story's step before the two fire presses, so the check can show that keys advance
        // it.
        int step = GameSteps.intScreenField("dialogStep");
        Emulator.press(GameSteps.FIRE);
        Emulator.press(GameSteps.FIRE);
        assertTrue("the story goes on with the keys", GameSteps.intScreenField("dialogStep") > step);
        Emulator.press(GameSteps.RIGHT_SOFT);
        GameSteps.waitForScreen(32, 11, 120);
        assertFalse(GameSteps.flag("game.GameScreen", "hardMode"));
        // With no progress, the map's cursor starts at slot 0.
        assertEquals(0, GameSteps.intScreenField("selectedSlot"));
    }

    @Test
    public void newGame2_theMapOpensTheFirstStage() throws Exception {
        // Only the first stage is open: moving right stays on it.
        Emulator.press(GameSteps.RIGHT);
        assertEquals(0, GameSteps.intScreenField("selectedSlot"));
        Emulator.press(GameSteps.FIRE);
        // Scene 20 is the first stage; while it loads, progress counts up to 60.
        Emulator.waitForScene(20, 40);
        GameSteps.waitUntil("the stage to load", 200, new GameSteps.Condition() {
            public boolean holds() throws Exception {
                return Emulator.intField("game.GameScreen", "progress") >= 60;
            }
        });
    }

    @Test
    public void newGame3_pauseMenuInTheStage() throws Exception {
        // The stage opens with a talk; the pause key works once it is over.
        for (int i = 0; i < 100 && !GameSteps.flag("game.GameScreen", "pauseAllowed"); i++) {
            Emulator.press(GameSteps.FIRE);
        }
        // Left soft opens the pause menu, and fire on its highlighted entry resumes the stage.
        Emulator.press(GameSteps.LEFT_SOFT);
        GameSteps.waitForMenu(GameSteps.MENU_PAUSE);
        Emulator.press(GameSteps.FIRE);
        GameSteps.waitUntil("the stage to resume", 40, new GameSteps.Condition() {
            public boolean holds() throws Exception {
                return !GameSteps.flag("game.GameScreen", "pauseMenuOpen");
            }
        });
        // Resuming keeps the game in the stage scene.
        assertEquals(20, Emulator.scene());
        Emulator.press(GameSteps.LEFT_SOFT);
        GameSteps.waitForMenu(GameSteps.MENU_PAUSE);
        // As on the main menu, the first touch selects row 2 and the second takes it, which quits
        // to the menu.
        GameSteps.touchRow(2);
        assertEquals(2, GameSteps.intScreenField("menuSelection"));
        GameSteps.touchRow(2);
        GameSteps.waitForMainMenu();
        assertFalse(GameSteps.flag("game.GameScreen", "pauseMenuOpen"));
    }

    @Test
    public void settingsSliderSetsTheVolume() throws Exception {
        GameSteps.waitForMainMenu();
        // Still 54 from the startup's answer to the sound prompt; this test runs last by name,
        // after every other test has returned to the menu.
        assertEquals("sound turned on at the prompt", 54, Emulator.intField("app.core.GameCanvas", "sliderValue"));
        GameSteps.openItem(4, 30);
        Emulator.press(GameSteps.RIGHT);
        assertEquals(80, Emulator.intField("app.core.GameCanvas", "sliderValue"));
        Emulator.press(GameSteps.LEFT);
        Emulator.press(GameSteps.LEFT);
        assertEquals(27, Emulator.intField("app.core.GameCanvas", "sliderValue"));
        Emulator.press(GameSteps.RIGHT_SOFT);
        GameSteps.waitForMainMenu();
    }
}
