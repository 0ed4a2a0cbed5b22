/*
 * Builds tiny PNGs with ImageIO and decodes them through ImageDecoder on MicroEmulator's device,
 * checking palette swaps and the one-colour flash pixel by pixel.
 */
package app.core.graphics;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Emulator;

public class ImageDecoderTest {

    /**
     * MIDP images need the emulated device set up before any decode; Emulator.device() sets it up
     * only on its first call.
     */
    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
    }

    /**
     * Reads every pixel as 0xAARRGGBB, row by row, into one array.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void paletteSwapRecoloursOnlyTheNamedColours() throws Exception {
        // The colours of GameScreen.palettes[0]: 10812 and 4892 become 4194424 and 1900854.
        byte[] r = {0x00, 0x00, 0x12};
        byte[] g = {0x2A, 0x13, 0x34};
        byte[] b = {0x3C, 0x1C, 0x56};
        // An indexed image keeps the three colours as a PLTE chunk, which decodePalette rewrites
        // in the bytes before decoding.
        BufferedImage source = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 3, r, g, b));
        source.getRaster().setSample(0, 0, 0, 0);
        source.getRaster().setSample(1, 0, 0, 1);
        source.getRaster().setSample(2, 0, 0, 2);

        Image image = ImageDecoder.decodePalette(png(source), new int[] {10812, 4892}, new int[] {4194424, 1900854});

        int[] rgb = pixels(image);
        assertEquals(4194424, rgb[0] & 0xFFFFFF);
        assertEquals(1900854, rgb[1] & 0xFFFFFF);
        // The third entry is in neither list, so its colour passes through unchanged.
        assertEquals(0x123456, rgb[2] & 0xFFFFFF);
    }

    @Test
    public void colourFlashPaintsOpaquePixelsAndKeepsTransparency() throws Exception {
        BufferedImage source = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        source.setRGB(0, 0, 0xFF102030);
        source.setRGB(1, 0, 0x00000000);

        Image image = ImageDecoder.decodeWithColor(png(source), 16436746);

        int[] rgb = pixels(image);
        // The opaque pixel keeps alpha 0xFF and takes the flash colour's RGB.
        assertEquals(0xFF000000 | 16436746, rgb[0]);
        // The transparent pixel is skipped by decodeWithColor, so its alpha stays 0.
        assertEquals(0, rgb[1] >>> 24);
    }
}
