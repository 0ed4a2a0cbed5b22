/*
 * Checks two details of slot and layer setup on sprite sheets the main menu has already loaded.
 * The menu is reached after a fresh start that answers the sound prompt with the right soft key,
 * and the emulator is stopped after both tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Emulator;

/** SlotTable and SpriteLayer on the sheets the main menu has loaded. */
public class SpriteLayerTest {

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        Emulator.clearSaves();
        Emulator.start();
        GameSteps.startToMainMenu(GameSteps.RIGHT_SOFT);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void idZeroGetsALayerOfItsOwn() throws Exception {
        // acquireSlot returns an Integer index into SlotTable.slots, and id 0 must still get a
        // layer at that index.
        Object slot = Emulator.call("game.SlotTable", "acquireSlot", new Class[] {int.class}, new Object[] {new Integer(0)});
        assertNotNull(((Object[]) Emulator.get("game.SlotTable", "slots"))[((Integer) slot).intValue()]);
    }

    /** Sprite 5's one frame word, as the simple sheet holds it, with its top (priority) bit set. */
    @Test
    public void aFrameWithTheTopBitSetHasPriorityOne() throws Exception {
        Object sheet = Emulator.get("game.Hud", "simpleSheet");
        // getOffset gives where sprite 5's record starts in the sheet's data. Byte 9 past it is
        // changed before the layer is built, because the constructor reads the frame from the
        // sheet; the change stays in the shared sheet.
        int at = ((Integer) sheet.getClass().getMethod("getOffset", new Class[] {int.class}).invoke(sheet, new Object[] {new Integer(5)})).intValue();
        ((byte[]) Emulator.value(sheet, "data"))[at + 9] |= (byte) 0x80;
        Object layer = Emulator.game("game.SpriteLayer").getConstructor(new Class[] {boolean.class, int.class}).newInstance(new Object[] {Boolean.TRUE, new Integer(5)});
        assertEquals(1, ((int[]) Emulator.value(layer, "drawPriority"))[0]);
    }
}
