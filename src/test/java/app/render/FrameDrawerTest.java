package app.render;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Emulator;
import app.core.GameCanvas;

public class FrameDrawerTest {

    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
    }

    /** A 2x1 frame: red on the left, blue on the right. */
    private static Image frame() {
        return Image.createRGBImage(new int[] {0xFF000000 | RED, 0xFF000000 | BLUE}, 2, 1, true);
    }

    /** Draws into a white 10x1 screen and returns its pixels. */
    private static int[] draw(Image img, int partX, int t, int mirror) {
        Image screen = Image.createImage(10, 1);
        GameCanvas.graphics = screen.getGraphics();
        FrameDrawer.drawFrame(img, partX, 0, 2, 0, 6, 1, t, mirror);
        int[] rgb = new int[10];
        screen.getRGB(rgb, 0, 10, 0, 0, 10, 1);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void framesStandAtTheirPlaceInTheBoxOrMirroredInIt() {
        // The box is x 2..7; the frame stands 1 px into it.
        int[] plain = draw(frame(), 1, 0, 0);
        assertEquals(RED, plain[3]);
        assertEquals(BLUE, plain[4]);
        // Mirrored, it stands 1 px from the box's right edge, its picture turned round.
        int[] mirrored = draw(frame(), 1, 0, 2);
        assertEquals(BLUE, mirrored[5]);
        assertEquals(RED, mirrored[6]);
        // A frame already mirrored by its own transform is turned back.
        int[] twice = draw(frame(), 1, 2, 2);
        assertEquals(RED, twice[5]);
        assertEquals(BLUE, twice[6]);
        assertEquals(0xFFFFFF, draw(null, 1, 0, 2)[5]);
    }
}
