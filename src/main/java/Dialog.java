import javax.microedition.lcdui.Graphics;

/**
 * The confirm box of the pause panel. RaceCanvas handles its keys: left soft or fire confirms,
 * right soft cancels.
 */
public class Dialog {
    private static String[] questions; // question per dialog type
    private static Dialog openDialog; // the box on screen, or null
    private int type; // 0: leave the race for the main menu

    // sets up the questions
    static void init() {
        // "Return to the main menu?"
        questions = new String[] { "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
        openDialog = null;
    }

    // closes whatever box is open
    static void reset() {
        openDialog = null;
    }

    public boolean isOpen() {
        return openDialog == this;
    }

    public void open(int t) {
        type = t;
        openDialog = this;
    }

    public void dismiss() {
        openDialog = null;
    }

    // the box with its question and the two soft-key words
    public void paint(Graphics g) {
        int w = RaceCanvas.screenW - 20;
        int h = 60;
        int x = 10;
        int y = (RaceCanvas.screenH - h) / 2;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w, h);
        g.drawString(questions[type], RaceCanvas.screenW >> 1, y + 10, Graphics.TOP | Graphics.HCENTER);
        // "OK" and "Cancel"
        g.drawString("\u786e\u5b9a", x + 4, y + h - 4, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u53d6\u6d88", x + w - 4, y + h - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
