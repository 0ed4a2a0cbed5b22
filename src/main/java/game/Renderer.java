/*
 * Holds per-instance draw offsets and a frame counter, all starting at zero. The static render
 * fills the canvas with one fixed background colour and sets the graphics to that colour.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.core.GameCanvas;

public final class Renderer
{
    public int offsetX;
    public int offsetY;
    public int frame;
    
    public Renderer(final GameScreen gameScreen) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.frame = 0;
    }
    
    public static void reset() {
        ((Scene) null).refresh();
    }
    
    public static void render(final Graphics graphics) {
        GameCanvas.clearTo(12057075);
        graphics.setColor(12057075);
        ((Scene) null).draw(graphics);
    }
}
