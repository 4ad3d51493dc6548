/*
 * Starts the game as a MIDlet: it shows a TombGameScreen and runs that screen's loop on its own
 * thread, and when runLoop returns true the app calls destroyApp and notifyDestroyed to exit. The
 * static soundEnabled flag is read by SoundPlayer.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.TombGameScreen;

public class AbstractMain extends MIDlet implements Runnable {
    private GameCanvas screen;
    public static boolean soundEnabled;

    public AbstractMain() {
        soundEnabled = true;
        screen = new TombGameScreen();
        Display.getDisplay(this).setCurrent(screen);
        new Thread(this).start();
    }

    public void run() {
        if (screen.runLoop()) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
