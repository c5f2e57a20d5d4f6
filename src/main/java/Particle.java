import javax.microedition.lcdui.Image;

/**
 * A slot of the race's rival and effect lists; id is -1 while the slot is free.
 */
public class Particle {
    int id = -1; // -1: free slot
    int x; // map x, the middle of the sprite
    int y; // map y, the bottom of the sprite

    public boolean isActive() {
        return id != -1;
    }

    // the rectangle {x, y, w, h} that img covers with its bottom middle at (x, y)
    static int[] bounds(Image img, int x, int y) {
        return new int[] { x - (img.getWidth() >> 1), y - img.getHeight(), img.getWidth(),
                img.getHeight() };
    }

    // do two rectangles {x, y, w, h} overlap
    static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }
}
