/*
 * Drives one shared game through a whole session as dependent JUnit steps, and each step expects
 * the scene and state the previous one left behind. Setup moves from the splash screen to car
 * select. The tests then press keys, wait on frame counters and states, and read private fields
 * through Game.get and Game.num. The driving helper waits for a loaded race. The noRivals helper
 * clears traffic, so that only rivals a test spawns can touch the car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Car select, track select, loading and races as a player meets them; the steps run in name order
 * in one started game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * The canvas returned by Game.start, shared by every step.
     */
    static RaceCanvas game;

    // splash (music off), intro and menu, up to car select
    @BeforeClass
    public static void toCarSelect() throws Exception {
        game = Game.start();
        // Waits for the splash's static tick to reach 30 so that the soft key reaches the splash.
        Game.waitFor(() -> (Integer) Game.get(SplashScreen.class, "tick") >= 30);
        Game.press(Game.RIGHT_SOFT);
        // An animTick equal to the background's width marks the slide-in as done; the null check
        // avoids a failure before the image has loaded.
        Game.waitFor(() -> bgi(2) != null && Game.num("animTick") == bgi(2).getWidth());
        Game.press(Game.FIRE);
        // Scene 3 is the menu, and fire there leads into car select, checked as sceneState 11
        // next.
        Game.waitFor(() -> Game.num("scene") == 3 && Game.num("animTick") == bgi(3).getWidth());
        Game.press(Game.FIRE);
    }

    static Image bgi(int n) throws Exception {
        return ((Image[]) Game.get(RaceCanvas.class, "bgi"))[n];
    }

    static Rival[] rivals() throws Exception {
        return (Rival[]) Game.get(game, "enemyList");
    }

    static int[] flags(String name) throws Exception {
        return (int[]) Game.get(RaceCanvas.class, name);
    }

    // waits for the race to be loaded and driving
    static void driving() throws Exception {
        Game.waitFor(() -> Game.num("scene") == 4 && game.myCar != null && game.myCar.carState == 1);
    }

    // no more rivals this race, so that nothing hits the car by chance
    static void noRivals() throws Exception {
        // Filling with 99 stops further spawns; step e refills with 0 to let entries spawn again.
        Arrays.fill((int[]) Game.get(RaceCanvas.class, "spawned"), 99);
        for (Rival r : rivals()) {
            // An id of -1 is how the tests retire a rival.
            r.id = -1;
        }
    }

    @Test
    public void a_carSelectShowsUnlockedCarsAndStats() throws Exception {
        assertEquals(11, Game.num("sceneState"));
        for (int i = 0; i < 11; i++) {
            // At the start a car is open exactly when its column 13 is 0; step j checks column 13
            // values up to 1 once that tier opens.
            assertEquals(LevelTable.levels[i][13] == 0 ? 1 : 0, flags("carUnlocked")[i]);
        }
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("carIndex"));
        // px and ph are waited for rather than asserted, since they reach car 1's columns 9 and 12
        // only after some frames.
        Game.waitFor(() -> Game.num("px") == LevelTable.levels[1][9]
                && Game.num("ph") == LevelTable.levels[1][12]);
        // DOWN moves by four, so from car 1 it lands on car 5.
        Game.press(Game.DOWN); // car 5, tier 1: locked
        assertEquals(5, Game.num("carIndex"));
        Game.press(Game.FIRE);
        assertEquals(11, Game.num("sceneState"));
        // UP goes back from 5 to 1, which is open, so fire moves on to track select (12).
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(12, Game.num("sceneState"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.num("sceneState"));
        // Going back resets the selection to car 0 instead of keeping car 1.
        assertEquals(0, Game.num("carIndex"));
        assertEquals(0, Game.num("carCol")); // the frame is on the car that fire takes
        Game.press(Game.FIRE);
        assertEquals(12, Game.num("sceneState"));
    }

    @Test
    public void b_trackSelectFollowsTheCursorAndLoadsTheRace() throws Exception {
        // At the start only the first track is open.
        assertEquals(1, flags("trackUnlocked")[0]);
        assertEquals(0, flags("trackUnlocked")[1]);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("trackIndex"));
        // On this screen px follows the track cursor.
        assertEquals(1, Game.num("px"));
        // The tip shown depends on the track: tips[1] begins with the current tipKey.
        assertTrue(ImageUtil.tips[1].startsWith((String) Game.get(RaceCanvas.class, "tipKey")));
        Game.press(Game.FIRE); // locked
        assertEquals(12, Game.num("sceneState"));
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        // Fire on an open track shows loading (scene 6), then the race (scene 4).
        assertEquals(6, Game.num("scene"));
        Game.waitFor(() -> Game.num("scene") == 4);
        assertFalse(LoadingThread.isRun);
        assertNotNull(Track.trackImages[1]);
        assertNotNull(LevelTable.levelCache[18]);
        assertNotNull(((Image[]) Game.get(RaceCanvas.class, "ui_bottom"))[9]);
    }

    @Test
    public void c_carDrivesSteersBrakesAndCrashesOffTheRoad() throws Exception {
        Car car = game.myCar;
        Effect start = (Effect) Game.get(game, "startEffect");
        assertTrue(start.isActive());
        int y0 = car.y;
        // Before the start effect ends, the view sits at the bottom of the track, so with a track
        // height of 2000 and screenH 320 the offset is 1680.
        assertEquals(game.myScene.height - RaceCanvas.screenH, RaceCanvas.mapOffsetY);
        Game.waitFor(() -> !start.isActive());
        driving();
        noRivals();
        // A negative speed moves the car up the map, with y falling, so full speed is -topSpeed.
        Game.waitFor(() -> car.speed == -car.topSpeed);
        assertTrue(car.y < y0);
        // The camera keeps the car 180 pixels below the top of the view.
        assertEquals(car.y - 180, RaceCanvas.mapOffsetY);
        Game.hold(Game.DOWN, 150);
        assertTrue(car.speed > -car.topSpeed);
        int x = car.x;
        Game.hold(Game.RIGHT, 100);
        assertTrue(car.x > x);
        // LEFT is held until the crash (state 4), because a fixed-length press might not reach the
        // edge.
        Game.canvas.keyPressed(Game.LEFT);
        Game.waitFor(() -> car.carState == 4);
        Game.canvas.keyReleased(Game.LEFT);
        // An edgeSide of 0 means the car left the road on the left.
        assertEquals(0, car.edgeSide);
        int edge = car.basePos[0];
        Game.waitFor(() -> !car.isVisible());
        Game.waitFor(car::isVisible);
        // After an edge crash the car reappears inside the road, at the edge's base x plus twice
        // respawnGap, back in state 0.
        assertEquals(edge + 2 * car.respawnGap, car.x);
        assertEquals(0, car.carState);
    }

    @Test
    public void d_findTrackPointOnStraightAndSlantedEdges() throws Exception {
        Track t = game.myScene;
        byte[] rows = Track.obstacles[RaceCanvas.currentLevelIndex];
        // Rows come three bytes at a time: the second is the left edge's x and the third picks
        // straight (0) or a slant kind.
        for (int i = 0; i < rows.length; i += 3) {
            int top = t.rowY[i / 3];
            int x0 = rows[i + 1];
            // the left edge of the row at 11 pixels below its top (band 2 of a slanted one)
            int left = rows[i + 2] == 0 ? x0 : rows[i + 2] == -1 ? x0 + 2 : x0 + 30;
            // The road is 96 wide. For a straight row at x0 = 10, the point 58 is on the road
            // (null, hitType -1), the point 9 clamps to 10 (hitType 0), and 107 clamps to 106
            // (hitType 1).
            assertNull(game.findTrackPoint(t, left + 48, top + 11));
            assertEquals(-1, t.hitType);
            assertEquals(left, game.findTrackPoint(t, left - 1, top + 11)[0]);
            assertEquals(0, t.hitType);
            assertEquals(left + 96, game.findTrackPoint(t, left + 97, top + 11)[0]);
            assertEquals(1, t.hitType);
        }
    }

    @Test
    public void e_rivalsSpawnOncePerPatternEntryAndHitTheCar() throws Exception {
        // every entry of the patterns that comes into view spawns its tier's kind, once
        Arrays.fill((int[]) Game.get(RaceCanvas.class, "spawned"), 0);
        Set<Integer> seen = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 4000;
        // The loop runs for 4 s, but as long as nothing has been seen it keeps going for up to 24
        // s.
        while (System.currentTimeMillis() < (seen.isEmpty() ? end + 20000 : end)) {
            int seg = game.myScene.segmentAt(RaceCanvas.mapOffsetY);
            for (Rival r : rivals()) {
                if (r.isActive()) {
                    // Each pattern entry holds three values, and the third indexes lanes, whose
                    // first value is the kind to spawn.
                    int kindIndex = Rival.patterns[RaceCanvas.currentLevelIndex][seg][r.id * 3 + 2];
                    assertEquals(Rival.lanes[kindIndex][0], r.kind);
                    // Keys it by segment and rival id, so an entry that spawns twice makes add
                    // return false.
                    assertTrue(seen.add(seg * 100 + r.id));
                    // Retired once checked so the next poll does not count it again.
                    r.id = -1;
                }
            }
            Thread.sleep(10);
        }
        assertFalse(seen.isEmpty());
        noRivals();
        Car car = game.myCar;
        driving();
        // a time bonus: +10 time, its points to the coins
        int time = Game.num("gameTimer");
        int coins = Game.num("gold");
        // Spawned on the car's position so that it is picked up at once.
        rivals()[0].spawn(0, 11, car.x, car.y, 0, -8);
        Game.waitFor(() -> !rivals()[0].isActive());
        // Allows one second of the clock to run down while waiting for the pickup.
        assertTrue(Game.num("gameTimer") >= time + 9);
        assertEquals(coins + 10, Game.num("gold"));
        // a rival car to the right: the car bounces left, the rival right
        int rx = car.x + 4;
        rivals()[1].spawn(0, 1, rx, car.y, 0, 0);
        // State 2 is the bounce, and the car returns to state 1 when it ends.
        Game.waitFor(() -> car.carState == 2);
        Game.waitFor(() -> car.carState == 1);
        assertEquals(0, car.side);
        assertTrue(rivals()[1].x > rx);
        rivals()[1].id = -1;
        // two rivals side by side push each other apart
        Rival a = rivals()[2];
        Rival b = rivals()[3];
        // Set 80 pixels ahead of the car so that only the two rivals touch.
        a.spawn(0, 1, car.x - 4, car.y - 80, 0, 0);
        b.spawn(0, 2, car.x + 4, car.y - 80, 0, 0);
        Game.waitFor(() -> a.hit && b.hit);
        assertTrue(a.bounce < 0 && b.bounce > 0);
        a.id = b.id = -1;
        // an obstacle crashes the car, which comes back where it crashed
        rivals()[4].spawn(0, 12, car.x, car.y, 0, -8);
        Game.waitFor(() -> car.carState == 4);
        // The crash point is copied now, since the car should reappear exactly there, unlike after
        // the edge crash above.
        int[] crash = { car.savedPos[0], car.savedPos[1] };
        Game.waitFor(() -> !car.isVisible());
        Game.waitFor(car::isVisible);
        assertEquals(crash[0], car.x);
        assertEquals(crash[1], car.y);
    }

    @Test
    public void f_pausePanelPages() throws Exception {
        // In a race the right soft key opens the pause panel (mode 2).
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Game.num("panelMode"));
        int y = game.myCar.y;
        Thread.sleep(200);
        assertEquals(y, game.myCar.y); // frozen
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("panelPage"));
        VolumeBar volume = (VolumeBar) Game.get(game, "volBar");
        // One step right from volume 0 gives level 6, and the player is then created, which is
        // waited for.
        Game.press(Game.RIGHT); // from 0: the music starts
        assertEquals(6, volume.level);
        Game.waitFor(() -> Game.get(volume, "player") != null);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, Game.num("panelPage"));
        Game.press(Game.DOWN);
        // DOWN on page 4 moves startY to 1.
        assertEquals(1, Game.num("startY"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.num("panelPage"));
        Game.press(Game.FIRE); // the cursor is back on "resume"
        assertEquals(0, Game.num("panelMode"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.UP);
        // The item above resume opens a confirmation box.
        Game.press(Game.FIRE);
        Dialog box = (Dialog) Game.get(game, "confirmTool");
        assertTrue(box.isOpen());
        Game.press(Game.RIGHT_SOFT);
        assertFalse(box.isOpen());
        assertEquals(2, Game.num("panelMode"));
        // Fire reopens the box, and the left soft key confirms and leaves for the menu (scene 3,
        // state 0).
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertFalse(box.isOpen());
        assertEquals(3, Game.num("scene"));
        assertEquals(0, Game.num("sceneState"));
    }

    @Test
    public void g_hiddenGamePausesAndResumesTheRace() throws Exception {
        Game.waitFor(() -> Game.num("animTick") == bgi(3).getWidth());
        // Three fires go from the menu through car select and track select into the same race.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        driving();
        noRivals();
        Display display = Display.getDisplay(MyMIDlet.midletContext);
        // Showing another screen hides the canvas, which pauses (scene 5) and drops the music
        // player.
        display.setCurrent(new Form("call"));
        Game.waitFor(() -> Game.num("scene") == 5);
        VolumeBar volume = (VolumeBar) Game.get(game, "volBar");
        assertNull(Game.get(volume, "player"));
        int y = game.myCar.y;
        display.setCurrent(game);
        // Showing the canvas again does not resume it: the car stays still until a key is pressed.
        Thread.sleep(300);
        assertEquals(y, game.myCar.y);
        // Any key resumes the race and brings the player back.
        Game.press(Game.DOWN);
        assertEquals(4, Game.num("scene"));
        assertNotNull(Game.get(volume, "player"));
        Game.waitFor(() -> game.myCar.y < y);
    }

    @Test
    public void h_finishOpensTheNextTrack() throws Exception {
        Car car = game.myCar;
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream(); // run() prints a frame's exception
        // Autoflush makes anything printed show up in err right away.
        System.setErr(new PrintStream(err, true));
        driving();
        Game.waitFor(() -> {
            if (car.y > game.myScene.endPos + 200) { // near the line on the top row's middle
                // Puts the car on the middle of the top row, just below the line, so that it
                // crosses soon.
                car.x = Track.obstacles[RaceCanvas.currentLevelIndex][1] + 48;
                car.y = game.myScene.endPos + car.length + 30;
            }
            return RaceCanvas.finished;
        });
        // At the finish the car's front plus one frame of speed lies exactly on endPos.
        assertEquals(game.myScene.endPos, car.y - car.length + car.speed);
        Game.waitFor(() -> Game.num("scene") == 3);
        Thread.sleep(100); // the rest of that frame
        System.setErr(stderr);
        // No frame threw during the finish.
        assertEquals("", err.toString());
        assertEquals(12, Game.num("sceneState"));
        // Finishing moves on to the next track and opens it, but not the one after.
        assertEquals(1, RaceCanvas.currentLevelIndex);
        assertEquals(1, flags("trackUnlocked")[1]);
        assertEquals(0, flags("trackUnlocked")[2]);
    }

    // runs the clock out: the car rolls to a stop and the lost panel shows
    static void timeOut() throws Exception {
        driving();
        Game.waitFor(() -> {
            if (!RaceCanvas.failed) {
                // The timer is zeroed again until the game marks the race failed.
                Game.set(game, "gameTimer", 0);
            }
            return Game.num("panelMode") == 4;
        });
        assertTrue(RaceCanvas.failed);
        // The car has rolled to a stop.
        assertEquals(0, game.myCar.speed);
    }

    @Test
    public void i_timeOutRetriesOrLeaves() throws Exception {
        // Picks track 1, which step h opened.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        timeOut();
        Track first = game.myScene;
        Game.press(Game.LEFT_SOFT); // retry
        // Retry builds a fresh Track for the same level.
        Game.waitFor(() -> game.myScene != first);
        assertEquals(1, RaceCanvas.currentLevelIndex);
        timeOut();
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, Game.num("scene"));
        assertEquals(0, Game.num("sceneState"));
    }

    @Test
    public void j_trackFiveOrMoreIsTheNextTier() throws Exception {
        // Starts track 7 directly, whether or not it is open.
        game.selectTrack(7, 0);
        driving();
        assertEquals(1, Game.num("level"));
        assertEquals(2, RaceCanvas.currentLevelIndex);
        timeOut();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.num("animTick") == bgi(3).getWidth());
        Game.press(Game.FIRE);
        for (int i = 0; i < 11; i++) {
            // Now cars whose column 13 is up to 1 are open as well.
            assertEquals(LevelTable.levels[i][13] <= 1 ? 1 : 0, flags("carUnlocked")[i]);
        }
        Game.press(Game.FIRE);
        for (int i = 0; i < 20; i++) {
            // Tracks 0 to 7 are open, and none after.
            assertEquals(i <= 7 ? 1 : 0, flags("trackUnlocked")[i]);
        }
    }
}
