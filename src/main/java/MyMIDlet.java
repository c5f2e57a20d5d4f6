import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one RaceCanvas and shows it.
 */
public class MyMIDlet extends MIDlet {
    static MyMIDlet midletContext; // the running MIDlet
    private RaceCanvas canvas; // the game, made once

    protected void startApp() {
        midletContext = this;
        // startApp runs again when the host resumes the MIDlet; the game is not made twice
        if (canvas == null) {
            canvas = new RaceCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // the canvas's hideNotify pauses the game
    }

    protected void destroyApp(boolean unconditional) {
        // the host closes the music player with the MIDlet
    }

    // ends the MIDlet
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
