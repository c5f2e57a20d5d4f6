import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rival car, time bonus or obstacle on the road. Kinds: 0..10 rival cars (the car sprites), 11
 * a time bonus, 12..14 obstacles that crash the car.
 */
public class Rival extends Particle {
    // per track, per pattern segment: triples (x + 50, 220 - y within the segment, kind index);
    // the triples of a segment are in the order they come into view
    static int[][][] patterns = {
            { {}, {147, 130, 3}, {170, 210, 4}, {110, 130, 0, 166, 170, 4}, {134, 10, 3, 78, 90, 1}, {95, 90, 0}, {170, 50, 1}, {161, 50, 3, 198, 130, 0, 142, 210, 5}, {110, 10, 5, 138, 50, 5, 166, 210, 2}, {78, 50, 5}, {78, 210, 3}, {110, 130, 2, 166, 210, 0}, {166, 90, 2, 138, 170, 5, 110, 210, 1}, {78, 10, 3, 106, 130, 4}, {166, 50, 5, 138, 90, 2}, {110, 90, 4, 166, 170, 2}, {170, 10, 3, 142, 50, 4}, {}, {} },
            { {}, {155, 50, 3, 119, 90, 2, 166, 170, 0}, {138, 50, 0, 181, 130, 1}, {78, 50, 1}, {107, 50, 3, 78, 90, 1, 134, 130, 0}, {138, 130, 1}, {175, 10, 5}, {170, 90, 3, 198, 170, 1, 142, 210, 0}, {142, 130, 0, 170, 210, 2}, {110, 90, 1}, {134, 10, 3, 78, 90, 1, 106, 210, 0}, {106, 10, 4, 134, 50, 2}, {166, 50, 5, 138, 130, 5}, {166, 210, 3}, {78, 10, 5, 106, 170, 5, 134, 210, 0}, {134, 130, 5, 78, 170, 0, 106, 210, 4}, {110, 10, 3, 138, 50, 1, 166, 130, 0}, {198, 170, 4}, {110, 10, 4, 153, 130, 5}, {}, {} },
            { {}, {167, 210, 3}, {197, 50, 1, 142, 170, 1}, {166, 10, 1, 110, 130, 0, 138, 170, 2}, {142, 10, 3}, {198, 50, 1, 142, 130, 2, 170, 170, 1}, {166, 10, 1, 110, 50, 4, 138, 130, 0}, {121, 130, 3, 101, 170, 1, 165, 210, 0}, {78, 170, 4}, {166, 50, 4, 138, 130, 5}, {134, 90, 3, 106, 130, 5}, {79, 50, 2, 134, 130, 5, 106, 170, 1}, {138, 10, 0, 110, 130, 5, 166, 210, 5}, {198, 90, 3, 142, 130, 1, 170, 210, 1}, {110, 210, 0}, {134, 50, 0, 121, 130, 0, 101, 170, 0}, {}, {} },
            { {}, {149, 10, 3, 101, 50, 1, 138, 130, 1}, {103, 10, 0, 135, 130, 0, 106, 210, 0}, {110, 50, 0, 138, 90, 5, 166, 170, 4}, {170, 10, 3, 142, 50, 4, 198, 170, 2}, {110, 90, 4, 138, 130, 2, 166, 170, 1}, {78, 130, 0}, {78, 90, 3, 106, 170, 1}, {166, 210, 5}, {170, 90, 4}, {142, 170, 3}, {166, 10, 1, 138, 90, 5, 110, 130, 4}, {119, 10, 5, 138, 90, 0}, {141, 90, 3, 198, 210, 2}, {110, 170, 0}, {142, 50, 0, 170, 170, 1}, {189, 10, 3, 142, 90, 4}, {138, 90, 4}, {170, 10, 0, 198, 50, 0, 135, 170, 1}, {110, 170, 3, 145, 210, 1}, {}, {} },
            { {}, {166, 50, 3}, {137, 130, 0}, {78, 10, 0, 134, 50, 4, 106, 210, 5}, {110, 10, 3, 131, 90, 1}, {166, 50, 1, 138, 170, 0}, {142, 130, 0, 163, 170, 5}, {181, 10, 3, 142, 170, 1, 170, 210, 2}, {138, 10, 5, 110, 90, 5}, {198, 10, 4}, {166, 130, 3, 117, 170, 0}, {157, 50, 0}, {115, 170, 0}, {110, 130, 3}, {163, 170, 0}, {142, 50, 0}, {110, 210, 3}, {}, {} },
    };

    // [kind index][tier]: the kind a pattern entry spawns at each tier, negative = none
    static int[][] lanes = { { 1, 3, 6, 9 }, { 2, 4, 7, 10 }, { -1, 5, 8, 10 }, { 11, 11, 11, 11 },
            { 12, 13, 14, 14 }, { -1, -1, 12, 13 } };

    private RaceCanvas canvas; // the race
    int kind; // what it is, also its sprite
    private Image sprite; // kept from the spawn, as the finish frees the cache mid-frame
    int bounce; // sideways push after a hit
    boolean hit; // being pushed
    int points; // coins it gives when collected
    private int mode; // 0 moving, 4 crashed
    private int speedX; // speed in quarter pixels a frame
    private int speedY;
    private int tick; // frames of the push

    public Rival(RaceCanvas canvas) {
        this.canvas = canvas;
    }

    // places pattern entry n of the given kind at (px, py), moving (sx, sy) quarter pixels a frame
    public void spawn(int n, int k, int px, int py, int sx, int sy) {
        id = n;
        kind = k;
        sprite = LevelTable.levelCache[k];
        x = px;
        y = py;
        speedX = sx;
        speedY = sy;
        bounce = 0;
        hit = false;
        mode = 0;
        points = k == 11 ? 10 : 0;
    }

    public void setMode(int m) {
        mode = m;
    }

    // moves, is pushed, stays on the road; far out of view the slot is freed
    public void update() {
        if (y < RaceCanvas.mapOffsetY - 100 || y > RaceCanvas.mapOffsetY + RaceCanvas.screenH + 100) {
            id = -1;
            points = 0;
            return;
        }
        // crashed into an obstacle: it stays where it is
        if (mode == 4) {
            return;
        }
        x += speedX >> 2;
        y += speedY >> 2;
        if (hit) {
            x += bounce;
            // the push fades by one step every 8 frames
            if ((++tick & 7) == 0) {
                bounce -= bounce > 0 ? 1 : -1;
                hit = bounce != 0;
            }
        }
        int[] p = canvas.findTrackPoint(canvas.myScene, x, y);
        if (p != null) {
            x = p[0] + (canvas.myScene.hitType == 0 ? 8 : -8);
            bounce = -bounce;
        }
    }

    public void paint(Graphics g) {
        g.drawImage(sprite, x - RaceCanvas.mapOffsetX, y - RaceCanvas.mapOffsetY,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    public int[] getBounds() {
        return bounds(sprite, x, y);
    }

    // the pickup is taken: its points go to the coins
    public void collect() {
        canvas.collectItems(kind);
        points = 0;
        id = -1;
    }
}
