package game;

import javax.microedition.lcdui.Graphics;

/** A screen that Renderer refreshes and draws. */
public interface Scene {

    void refresh();

    void draw(Graphics graphics);
}
