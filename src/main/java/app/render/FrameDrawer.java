package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;

/** Draws one frame of a composed sprite inside the sprite's box. */
public final class FrameDrawer {

    /**
     * Draws img, turned by the Sprite transform t, with its top-left corner at (partX, partY)
     * inside the box at (boxX, boxY) of boxW x boxH. Mirror 2 mirrors the frame inside the box:
     * its place and its picture. A null image draws nothing.
     */
    public static void drawFrame(Image img, int partX, int partY, int boxX, int boxY, int boxW, int boxH, int t, int mirror) {
        if (img == null) {
            return;
        }
        int w = t < 4 ? img.getWidth() : img.getHeight();
        int x = boxX + partX;
        if (mirror == 2) {
            x = boxX + boxW - partX - w;
            t ^= t < 4 ? 2 : 1;
        }
        GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, boxY + partY, Graphics.TOP | Graphics.LEFT);
    }
}
