import javax.microedition.lcdui.Image;

/**
 * The figures of the 11 cars, the sprites of a race, and the edge side that
 * RaceCanvas.findTrackPoint reports for a track.
 */
public class LevelTable {
    /**
     * One row per car. Columns: 1 top speed (map pixels a frame), 2 frames per speed step, 3
     * sideways step, 4 frames a bounce lasts, 5 half the respawn distance from the road edge, 6
     * length, 9..12 the stat bars on car select (speed, acceleration, handling, toughness, in
     * pixels), 13 the tier that unlocks the car. Columns 0, 7 and 8 are not used.
     */
    static int[][] levels = {
            { 0, 6, 8, 3, 40, 10, 24, 0, 0, 48, 30, 42, 20, 0 },
            { 0, 6, 7, 4, 36, 10, 24, 0, 0, 48, 45, 56, 28, 0 },
            { 0, 7, 8, 3, 40, 10, 24, 0, 0, 56, 30, 42, 20, 0 },
            { 0, 7, 6, 4, 36, 10, 24, 0, 0, 56, 60, 56, 28, 1 },
            { 0, 8, 7, 4, 32, 10, 24, 0, 0, 64, 45, 56, 36, 1 },
            { 0, 8, 6, 5, 32, 10, 24, 0, 0, 64, 60, 70, 36, 1 },
            { 0, 9, 6, 4, 28, 10, 24, 0, 0, 72, 60, 56, 44, 2 },
            { 0, 9, 5, 5, 28, 10, 24, 0, 0, 72, 75, 70, 44, 2 },
            { 0, 10, 6, 5, 24, 10, 24, 0, 0, 80, 60, 70, 52, 2 },
            { 0, 10, 5, 6, 24, 10, 24, 0, 0, 80, 75, 84, 52, 3 },
            { 0, 11, 4, 6, 20, 10, 24, 0, 0, 88, 90, 84, 60, 3 }
    };

    // race sprites, filled by the loader: 0..10 cars, 11 time bonus, 12..14 obstacles, 15..18
    // effects 1..4
    static Image[] levelCache;

    int hitType; // edge crossed at the last point asked: -1 inside, 0 left, 1 right
}
