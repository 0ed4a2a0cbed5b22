package app.core.graphics;

import javax.microedition.lcdui.Image;

/** Builds images from PNG bytes, with palette colours swapped or every pixel in one colour. */
public final class ImageDecoder {

    private static int[] crcTable;

    public static Image decode(byte[] png) {
        return Image.createImage(png, 0, png.length);
    }

    /** Palette entry index takes the colour rgb. */
    public static Image decodeRecolored(byte[] png, int index, int rgb) {
        int plte = findChunk(png, 0x504C5445);
        if (plte >= 0) {
            putRgb(png, plte + 8 + index * 3, rgb);
            updateCrc(png, plte);
        }
        return decode(png);
    }

    /** Every palette entry of colour from[i] takes the colour to[i]. */
    public static Image decodePalette(byte[] png, int[] from, int[] to) {
        int plte = findChunk(png, 0x504C5445);
        if (plte >= 0) {
            int length = readInt(png, plte);
            for (int pos = plte + 8; pos + 3 <= plte + 8 + length; pos += 3) {
                int rgb = (png[pos] & 0xFF) << 16 | (png[pos + 1] & 0xFF) << 8 | png[pos + 2] & 0xFF;
                for (int i = 0; i < from.length; i++) {
                    if (rgb == from[i]) {
                        putRgb(png, pos, to[i]);
                        break;
                    }
                }
            }
            updateCrc(png, plte);
        }
        return decode(png);
    }

    /** Every pixel that is not fully transparent takes the colour rgb, keeping its alpha. */
    public static Image decodeWithColor(byte[] png, int rgb) {
        Image image = decode(png);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0) {
                pixels[i] = pixels[i] & 0xFF000000 | rgb & 0xFFFFFF;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /** The offset of the first chunk of the type, or -1. */
    private static int findChunk(byte[] png, int type) {
        int pos = 8;
        while (pos + 8 <= png.length) {
            if (readInt(png, pos + 4) == type) {
                return pos;
            }
            pos += 12 + readInt(png, pos);
        }
        return -1;
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
    }

    private static void putRgb(byte[] b, int pos, int rgb) {
        b[pos] = (byte) (rgb >> 16);
        b[pos + 1] = (byte) (rgb >> 8);
        b[pos + 2] = (byte) rgb;
    }

    /** Writes the CRC-32 of the chunk's type and data after its data, as PNG requires. */
    private static void updateCrc(byte[] png, int chunk) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int end = chunk + 8 + readInt(png, chunk);
        int crc = 0xFFFFFFFF;
        for (int i = chunk + 4; i < end; i++) {
            crc = crcTable[(crc ^ png[i]) & 0xFF] ^ (crc >>> 8);
        }
        crc ^= 0xFFFFFFFF;
        png[end] = (byte) (crc >>> 24);
        png[end + 1] = (byte) (crc >>> 16);
        png[end + 2] = (byte) (crc >>> 8);
        png[end + 3] = (byte) crc;
    }
}
