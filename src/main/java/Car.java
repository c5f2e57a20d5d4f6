import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's car. (x, y) is the middle of its rear; the race runs upwards, towards smaller y.
 * Modes (carState): 0 ready, 1 driving, 2 and 3 bounce after a hit, 4 crashed.
 */
public class Car {
    static int[][] carStats = LevelTable.levels; // per car, columns 1..6 are the race figures

    RaceCanvas canvas; // the race
    int type; // car index, also its sprite
    int x; // map position
    int y;
    int side; // side of the last hit rival: 0 right, 1 left
    int sideSpeed; // sideways push of a hit
    int speed; // forward movement a frame, negative = up the track
    int steerStep; // sideways step of a held left or right
    int topSpeed; // map pixels a frame
    int accelFrames; // frames per speed step
    int duration; // frames a bounce lasts
    int respawnGap; // half the respawn distance from the road edge
    int length; // front offset from (x, y)
    int crashTick; // frames of the crash
    int carState; // mode
    int stateTick; // frames in this mode
    int edgeSide; // edge crossed: 0 left, 1 right
    boolean braking; // down is held
    int[] savedPos = new int[2]; // crash position for the respawn, y 0 = none
    int[] basePos = new int[2]; // where the car left the road
    Effect exhaust = new Effect(); // exhaust behind the car
    private Image sprite; // kept from its first use, as the finish frees the cache mid-frame

    public Car(RaceCanvas canvas) {
        this.canvas = canvas;
    }

    // hidden once a crash has played for 16 frames, until setMode(0) puts it back
    public boolean isVisible() {
        return carState != 4 || crashTick < 16;
    }

    public void setMode(int mode) {
        carState = mode;
        stateTick = 0;
    }

    // a hit pushes the car sideways (modes 2 and 3)
    public void updatePhysics() {
        if (carState > 1) {
            x += sideSpeed;
        }
    }

    // while bouncing the car goes on by itself (modes 2 and 3); in mode 1 the keys move it
    public void applySpeed() {
        if (carState > 1) {
            move(0, speed);
        }
    }

    // the speed falls one step a frame towards 0
    public void slowDown() {
        if (speed < 0) {
            speed++;
        } else if (speed > 0) {
            speed--;
        }
    }

    // plays out the crash
    public void recover() {
        crashTick++;
    }

    private Image sprite() {
        if (sprite == null) {
            sprite = LevelTable.levelCache[type];
        }
        return sprite;
    }

    public int[] getBounds() {
        return Particle.bounds(sprite(), x, y);
    }

    static boolean overlaps(int[] a, int[] b) {
        return Particle.overlaps(a, b);
    }

    // moves the car; a side over a road edge crashes it; the view follows the car
    public void move(int dx, int dy) {
        x += dx;
        y += dy;
        int half = sprite().getWidth() >> 1;
        int[] p = canvas.findTrackPoint(canvas.myScene, x - half, y);
        if (p == null) {
            p = canvas.findTrackPoint(canvas.myScene, x + half, y);
        }
        if (p != null) {
            basePos[0] = p[0];
            basePos[1] = y;
            edgeSide = canvas.myScene.hitType;
            setMode(4);
        }
        // the car stays 180 pixels down the screen
        RaceCanvas.mapOffsetY = Math.max(0,
                Math.min(canvas.myScene.height - RaceCanvas.screenH, y - 180));
    }

    // the exhaust and the car; a crashed car blinks
    public void paint(Graphics g) {
        exhaust.paint(g);
        if (carState != 4 || (crashTick & 2) == 0) {
            g.drawImage(sprite(), x - RaceCanvas.mapOffsetX, y - RaceCanvas.mapOffsetY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
