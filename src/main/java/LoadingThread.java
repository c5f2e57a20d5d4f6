import javax.microedition.lcdui.Image;

/**
 * Loads what a race needs while the loading scene shows its bar: the track's road pieces, the
 * sprites and the HUD.
 */
public class LoadingThread implements Runnable {
    static boolean isRun; // a load is running
    static int nextState; // scene to enter once loaded

    // the race state it loads for is static, so the canvas is not kept
    public LoadingThread(RaceCanvas canvas) {
    }

    public void run() {
        byte[] rows = Track.obstacles[RaceCanvas.currentLevelIndex];
        Track.trackImages = new Image[2]; // the straight and the slanted piece
        for (int i = 0; i < rows.length; i += 3) {
            int n = Math.abs(rows[i]);
            if (Track.trackImages[n] == null) {
                Track.trackImages[n] = ImageUtil.loadImage("/track/" + n + ".png");
            }
        }
        LevelTable.levelCache = new Image[19]; // 11 cars, a bonus, 3 obstacles, 4 effects
        for (int i = 0; i < LevelTable.levelCache.length; i++) {
            LevelTable.levelCache[i] = ImageUtil.loadImage("/sprite/" + i + ".png");
        }
        RaceCanvas.loadHudImages();
        isRun = false;
    }
}
