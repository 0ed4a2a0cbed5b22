package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Emulator;

/**
 * A bank of two 2x1 images, both held in memory with a two-slot cache, read from a stream that
 * hands out at most 16 bytes a read, as a phone's resource stream may. Outside MicroEmulator the
 * bank's resource lookup finds nothing, so the bank is made without its constructor and given the
 * stream the constructor would open.
 */
public class ImageBankTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
    }

    private static ImageBank bank() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeByte(0);
        out.writeShort(3);
        for (int i = 0; i < 3; i++) {
            out.writeInt(i * png.size());
        }
        png.writeTo(out);
        png.writeTo(out);
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        ImageBank bank = (ImageBank) unsafe.getClass().getMethod("allocateInstance", new Class[] {Class.class}).invoke(unsafe, new Object[] {ImageBank.class});
        Emulator.declared(bank, "stream").set(bank, new DataInputStream(new ByteArrayInputStream(file.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 16));
            }
        }));
        Emulator.declared(bank, "section").setInt(bank, 2);
        Emulator.declared(bank, "cacheSize").setShort(bank, (short) 2);
        Method readHeader = ImageBank.class.getDeclaredMethod("readHeader", new Class[0]);
        readHeader.setAccessible(true);
        readHeader.invoke(bank, new Object[0]);
        return bank;
    }

    @Test
    public void imagesPastTheFirstChunkDecode() throws Exception {
        assertNotNull(bank().getRaw(1));
    }

    @Test
    public void theRawImageIsNotServedFromATransformedOnesSlot() throws Exception {
        ImageBank bank = bank();
        assertEquals(1, bank.getImageCached(0, Sprite.TRANS_ROT90).getWidth());
        assertEquals(2, bank.getRaw(0).getWidth());
    }
}
