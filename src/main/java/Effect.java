import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation of the race. Types: 1 the start signal, 2 the car's exhaust, 3 and 4 the start
 * decorations. Effects advance as they paint.
 */
public class Effect extends Particle {
    private int type; // effect type, its sprite is LevelTable.levelCache[14 + type]
    private int frame; // frames painted

    public void spawn(int t, int px, int py) {
        type = t;
        x = px;
        y = py;
        frame = 0;
        id = t;
    }

    public void paint(Graphics g) {
        Image img = LevelTable.levelCache[14 + type];
        frame++;
        if (type == 1) {
            // the start signal stands in the middle of the screen for 45 frames
            g.drawImage(img, RaceCanvas.screenW >> 1, RaceCanvas.screenH >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
            if (frame >= 45) {
                id = -1;
            }
            return;
        }
        if (type > 2) {
            // the decorations rise from below the view, 4 drifting right, for 120 frames
            y -= 4;
            x += (type - 3) * 3;
            if (frame >= 120) {
                id = -1;
            }
        }
        g.drawImage(img, x - RaceCanvas.mapOffsetX, y - RaceCanvas.mapOffsetY,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
