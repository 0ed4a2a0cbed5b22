package app.core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;

/** Region and transform draws onto GameCanvas.graphics, and transformed copies of images. */
public final class ImageFilters {

    /** Draws the w x h part of img at (sx, sy) at (x, y) with the Graphics anchor. */
    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        GameCanvas.graphics.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    /** Draws the w x h part of img at (sx, sy), turned by the Sprite transform, top-left at (x, y). */
    public static void drawRegionTransformed(Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
        GameCanvas.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole of img turned by the Sprite transform, top-left at (x, y). */
    public static void drawFlipped(Image img, int x, int y, int transform) {
        drawRegionTransformed(img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform);
    }

    /** A copy of img turned by the Sprite transform; 0 returns img itself, null stays null. */
    public static Image transform(Image img, int transform) {
        if (img == null || transform == 0) {
            return img;
        }
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
    }
}
