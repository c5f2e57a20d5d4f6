import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The road of the current track: rows of road pieces from the top of the map (the finish) down to
 * the start. The race runs upwards, towards smaller y.
 */
public class Track extends LevelTable {
    // per track of a tier: {height of a rival pattern segment, finish line y}
    static int[][] tracks = { { 600, 200 }, { 560, 180 }, { 640, 220 }, { 520, 160 }, { 600, 200 } };

    // road pieces, index = |image index| of a row: 0 straight, 1 slanted (mirrored when negative)
    static Image[] trackImages;

    // per track, top row first: triples (image index, x, shape index)
    static byte[][] obstacles = {
            { 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0 },
            { 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, -1, 40, -2, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0 },
            { 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0 },
            { 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, -1, 40, -2, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, -1, 40, -2, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0 },
            { 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 0, 8, 0, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0, -1, 8, -2, 0, 8, 0, 1, 8, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 1, 40, -1, 0, 72, 0, 0, 72, 0, -1, 40, -2, 0, 40, 0, 0, 40, 0 },
    };

    // the edges of the pieces, {x, y, w, h} of the left edge then the right edge: 0 straight, 1
    // slanted with the road moving right going down (shape index -1), 2 moving left (-2)
    private static final int[][] SHAPES = { { 0, 0, 0, 320, 96, 0, 0, 320 },
            { 0, 0, -32, 160, 96, 0, -32, 160 }, { 0, 0, 32, 160, 96, 0, 32, 160 } };
    static int[][][] obstacleShapes = { SHAPES, SHAPES, SHAPES, SHAPES, SHAPES };

    int height; // map height
    int[] startPos; // {x, y} where the car starts
    int endPos; // finish line y
    int[] rowY; // top y of each row
    int segmentHeight; // height of a rival pattern segment

    // lays out the rows of track RaceCanvas.currentLevelIndex; its pieces are loaded already
    public Track(RaceCanvas canvas) {
        int n = RaceCanvas.currentLevelIndex;
        byte[] rows = obstacles[n];
        rowY = new int[rows.length / 3];
        for (int i = 0; i < rowY.length; i++) {
            rowY[i] = height;
            height += trackImages[Math.abs(rows[3 * i])].getHeight();
        }
        segmentHeight = tracks[n][0];
        endPos = tracks[n][1];
        // the middle of the last (straight, 96 wide) row, just above the bottom
        startPos = new int[] { rows[rows.length - 2] + 48, height - 40 };
    }

    // the rival pattern segment that map y lies in
    public int segmentAt(int y) {
        return y / segmentHeight;
    }

    // grass, the road pieces in view and the finish line
    public void paint(Graphics g) {
        g.setColor(0x307830);
        g.fillRect(0, 0, RaceCanvas.screenW, RaceCanvas.screenH);
        byte[] rows = obstacles[RaceCanvas.currentLevelIndex];
        for (int i = 0; i < rowY.length; i++) {
            Image piece = trackImages[Math.abs(rows[3 * i])];
            int y = rowY[i] - RaceCanvas.mapOffsetY;
            if (y < RaceCanvas.screenH && y + piece.getHeight() > 0) {
                ImageUtil.drawRegion(g, 0, 0, piece.getWidth(), piece.getHeight(),
                        rows[3 * i + 1] - RaceCanvas.mapOffsetX, y, rows[3 * i] < 0 ? 1 : 0, piece);
            }
        }
        RaceCanvas.paintStripes(g, 0, endPos - RaceCanvas.mapOffsetY, RaceCanvas.screenW);
    }

    // the start banner, which the cars pass under
    public void paintOverlay(Graphics g) {
        RaceCanvas.paintStripes(g, 0, startPos[1] - 100 - RaceCanvas.mapOffsetY, RaceCanvas.screenW);
    }
}
