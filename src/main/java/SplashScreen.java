import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 0: the splash picture, then the question whether music is on. The answer leads into the
 * intro.
 */
public class SplashScreen {
    static boolean isBgMusic; // the player's answer: music on
    private static Image splash; // splash picture
    private static int tick; // frames shown

    // loads the splash picture
    public SplashScreen() {
        splash = ImageUtil.loadImage("/splash/0.png");
    }

    // counts the frames; the question shows after one second
    static void update() {
        tick++;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, RaceCanvas.screenW, RaceCanvas.screenH);
        g.drawImage(splash, RaceCanvas.screenW >> 1, 60, Graphics.HCENTER | Graphics.TOP);
        if (tick < 30) {
            return;
        }
        g.setColor(0xffffff);
        // "Turn the music on?", soft keys "yes" and "no"
        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", RaceCanvas.screenW >> 1, 150,
                Graphics.TOP | Graphics.HCENTER);
        int y = RaceCanvas.screenH - RaceCanvas.gameFont.getHeight();
        g.drawString("\u662f", 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u5426", RaceCanvas.screenW - 1, y, Graphics.RIGHT | Graphics.TOP);
    }

    // left soft key or fire: music on; right soft key: music off; either enters the intro
    static void handleKey(int key) {
        if (tick < 30) {
            return;
        }
        if (key == RaceCanvas.KEY_NUM_CFRM || key == RaceCanvas.KEY_FIRE) {
            isBgMusic = true;
        } else if (key == RaceCanvas.KEY_NUM_CNCL) {
            isBgMusic = false;
        } else {
            return;
        }
        ((RaceCanvas) Display.getDisplay(MyMIDlet.midletContext).getCurrent()).setState(2);
    }

    // frees the splash picture
    static void release() {
        splash = null;
    }
}
