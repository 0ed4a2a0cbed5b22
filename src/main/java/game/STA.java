/*
 * Runs the game as a MIDlet that shows a GameCanvas and drives it on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.core.GameCanvas;

public class STA extends MIDlet
{

    private GameCanvas canvas;
    public static STA instance;
    
    public STA(){
        super();
    }
    
    public void startApp() {
        // A later startApp is a resume and only calls showNotify. The first one records the
        // instance, shows a new canvas and starts a thread running it.
        if(this.canvas != null){
        	this.canvas.showNotify();
        }
        else{
        	STA.instance = this;
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }
    
    public void pauseApp() {
        if(this.canvas != null){
        	this.canvas.hideNotify();
        }
    }
    
    public void destroyApp(final boolean unconditional) {
    }
}
