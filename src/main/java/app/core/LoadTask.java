package app.core;

import game.SplashScreen;

/** Runs one loading step of the loading screen on its own thread, then marks the loader idle. */
public final class LoadTask implements Runnable {

    public void run() {
        SplashScreen.runLoad();
        SplashScreen.finishLoad();
    }
}
