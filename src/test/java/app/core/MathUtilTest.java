/*
 * Tests the degree-based trigonometry on the screen's axes, where y grows downward, including a
 * stepping loop that homes in on a target.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void cosAndSinFollowTheScreenAxes() {
        assertEquals(10, MathUtil.cosScaled(0, 10));
        assertEquals(-10, MathUtil.cosScaled(180, 10));
        // y grows down the screen: 90 degrees points down, 270 up.
        assertEquals(10, MathUtil.sinScaled(90, 10));
        assertEquals(-10, MathUtil.sinScaled(270, 10));
        // 20 times cos 45 is about 14.14, cut towards zero to 14.
        assertEquals(14, MathUtil.cosScaled(45, 20));
    }

    @Test
    public void angleOfCoversEveryQuadrant() {
        assertEquals(0, MathUtil.angleOf(5, 0));
        assertEquals(45, MathUtil.angleOf(7, 7));
        assertEquals(90, MathUtil.angleOf(0, 3));
        assertEquals(135, MathUtil.angleOf(-4, 4));
        assertEquals(180, MathUtil.angleOf(-9, 0));
        assertEquals(225, MathUtil.angleOf(-2, -2));
        assertEquals(270, MathUtil.angleOf(0, -1));
        assertEquals(315, MathUtil.angleOf(6, -6));
        assertEquals(0, MathUtil.angleOf(0, 0));
    }

    @Test
    public void homingShotReachesItsTarget() {
        // Stage's spikes step along angleOf towards the player, 20 pixels a step.
        int x = 0;
        int y = 0;
        // (-60, 80) points left and down: arcTan(80, 60) gives 90 - 37 = 53, and dx < 0 turns it
        // to 180 - 53 = 127 degrees.
        int angle = MathUtil.angleOf(-60, 80);
        for (int i = 0; i < 5; i++) {
            x += MathUtil.cosScaled(angle, 20);
            y += MathUtil.sinScaled(angle, 20);
        }
        // At 127 degrees, 20 times cos and sin truncate to -12 and 15, so five steps reach (-60,
        // 75), inside the 6-pixel tolerance.
        assertEquals(-60, x, 6);
        assertEquals(80, y, 6);
    }

    @Test
    public void arcTanIsInDegrees() {
        assertEquals(0, MathUtil.arcTan(0, 5));
        assertEquals(45, MathUtil.arcTan(3, 3));
        assertEquals(90, MathUtil.arcTan(4, 0));
        // 1/2 is about 26.6 degrees and rounds to 27; 2/1 swaps to 90 - 27 = 63.
        assertEquals(27, MathUtil.arcTan(1, 2));
        assertEquals(63, MathUtil.arcTan(2, 1));
    }
}
