/*
 * Checks that randomInt keeps to its range whichever end comes first, reaches each value, and
 * returns the only value when both ends match.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCanvasTest {

    @Test
    public void randomIntIncludesBothEndsInEitherOrder() {
        boolean[] seen = new boolean[4];
        // 400 draws each way make missing any of the four values very unlikely.
        for (int i = 0; i < 400; i++) {
            int up = GameCanvas.randomInt(2, 5);
            int down = GameCanvas.randomInt(5, 2);
            assertTrue(up >= 2 && up <= 5);
            assertTrue(down >= 2 && down <= 5);
            seen[up - 2] = true;
            seen[down - 2] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        assertEquals(7, GameCanvas.randomInt(7, 7));
    }
}
