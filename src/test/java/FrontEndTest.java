/*
 * Drives one started game by key presses through the splash, the intro, the menu, the settings,
 * help and about, and finally the exit. It checks named private fields read through Game, and
 * checks the music player held by the canvas's volume bar. The lettered steps share that game's
 * state, so each one starts where the previous one left off. z runs last because it ends the
 * MIDlet. f, g and h call the helpers directly and do not depend on the scene.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end as a player meets it, from the splash to the menu pages and the exit; the steps
 * run in name order in one started game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * This runs once for the class, because every step below relies on the same running game.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    /**
     * The bar is read from the canvas on each call, so step b can check that the same object is
     * still in use.
     */
    static VolumeBar volume() throws Exception {
        return (VolumeBar) Game.get(Game.canvas, "volBar");
    }

    /**
     * This is null while no tune plays, which is how the bar's setTarget and a failed animate
     * leave it.
     */
    static Player player() throws Exception {
        return (Player) Game.get(volume(), "player");
    }

    // scrolls the menu to entry n and opens it; fails if the cursor does not get there
    static void open(int n) throws Exception {
        // The cursor is checked before each press, so when it is already at n only fire is
        // pressed. Ten presses without reaching n fail the test instead of looping forever.
        for (int i = 0; Game.num("menuCursor") != n; i++) {
            assertTrue("menu cursor stuck at " + Game.num("menuCursor"), i < 10);
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_splashAsksForMusicAndEntersTheIntroOnce() throws Exception {
        assertEquals(0, Game.num("scene"));
        // The key arrives before the splash's 30-frame wait is over, so SplashScreen.handleKey
        // ignores it.
        Game.press(Game.LEFT_SOFT); // too early: the question is not shown yet
        assertEquals(0, Game.num("scene"));
        Game.canvas.hideNotify(); // a call before the music is asked for pauses too
        assertEquals(5, Game.num("scene"));
        // Any key leaves the pause of scene 5 and returns to the splash, scene 0.
        Game.press(Game.UP);
        assertEquals(0, Game.num("scene"));
        Game.waitFor(() -> (Integer) Game.get(SplashScreen.class, "tick") >= 30);
        // Left soft answers yes to music and leads into the intro, scene 2.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> ((Image[]) Game.get(RaceCanvas.class, "bgi"))[2] != null);
        assertEquals(2, Game.num("scene"));
        assertTrue(SplashScreen.isBgMusic);
        // 50 is the level the bar is expected to start at once music is turned on.
        assertEquals(50, volume().getLevel());
        assertEquals(Player.STARTED, player().getState());
        assertNull(Game.get(SplashScreen.class, "splash"));
    }

    @Test
    public void b_introOpensTheMenuWithAKeyAfterTheSweep() throws Exception {
        VolumeBar bar = volume();
        Image first = ((Image[]) Game.get(RaceCanvas.class, "bgi"))[2];
        // The tune closes here, so player() reads null until a key restarts it.
        Game.canvas.hideNotify(); // a call in the intro stops the tune; a key starts both again
        assertNull(player());
        Game.press(Game.UP);
        Game.waitFor(() -> ((Image[]) Game.get(RaceCanvas.class, "bgi"))[2] != first);
        assertEquals(2, Game.num("scene"));
        assertSame(bar, volume()); // one tune, on the bar the settings turn
        assertEquals(Player.STARTED, player().getState());
        Image sweep = ((Image[]) Game.get(RaceCanvas.class, "bgi"))[2];
        // animTick reaching the sweep image's width marks the end of the sweep; fire after that
        // opens the menu, scene 3.
        Game.waitFor(() -> Game.num("animTick") == sweep.getWidth());
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.num("scene") == 3);
        assertEquals(0, Game.num("sceneState"));
    }

    @Test
    public void c_menuWrapsAround() throws Exception {
        Image sweep = ((Image[]) Game.get(RaceCanvas.class, "bgi"))[3];
        Game.waitFor(() -> Game.num("animTick") == sweep.getWidth());
        // Up from entry 0 wraps to the last of the five entries, 4, and down from 4 wraps back to
        // 0.
        Game.press(Game.UP);
        assertEquals(4, Game.num("menuCursor"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.num("menuCursor"));
    }

    @Test
    public void d_settingsChangeTheVolumeAndTheMusic() throws Exception {
        open(1);
        assertEquals(3, Game.num("sceneState"));
        Game.press(Game.RIGHT);
        // One press of right raises the level from 50 to 56.
        assertEquals(56, volume().level);
        while (volume().level > 0) {
            Game.press(Game.LEFT);
        }
        Game.waitFor(() -> player() == null); // silenced at 0
        // At 0, left keeps the level at 0, as setLevel clamps it.
        Game.press(Game.LEFT);
        assertEquals(0, volume().level);
        Game.press(Game.RIGHT);
        // Right from 0 gives 6, the same step of 6 as from 50.
        assertEquals(6, volume().level);
        // raised from 0: playing again, once the slow player is made
        Game.waitFor(() -> player() != null && player().getState() == Player.STARTED);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.num("sceneState"));
    }

    @Test
    public void e_helpAndAboutScrollWithinTheirText() throws Exception {
        open(2);
        String[] help = (String[]) Game.get(RaceCanvas.class, "helpPanel");
        // 7 lines fit on the help page. For a help text of 12 lines, startY stops at 12 - 7 = 5.
        assertEquals(7, Game.num("scrollEnd"));
        Game.press(Game.UP);
        assertEquals(0, Game.num("startY"));
        for (int i = 0; i < help.length; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(help.length - 7, Game.num("startY"));
        Game.press(Game.RIGHT_SOFT);
        open(3);
        String[] about = (String[]) Game.get(RaceCanvas.class, "aboutPanel");
        assertEquals(5, about.length); // four lines, the e-mail address broken in two
        assertEquals(about.length, Game.num("scrollEnd"));
        // The about text fits within scrollEnd, so down leaves startY at 0.
        Game.press(Game.DOWN);
        assertEquals(0, Game.num("startY"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.num("sceneState"));
    }

    @Test
    public void f_wrapTextBreaksAtTheWidthAndTheNewline() throws Exception {
        Font font = RaceCanvas.gameFont;
        int w = font.stringWidth("abc");
        // This repeats the trace given at wrapText: two full "abc" lines, "a" before the first
        // newline, an empty line between the newlines, then "b".
        assertArrayEquals(new String[] { "abc", "abc", "a", "", "b" },
                ImageUtil.wrapText("abcabca\n\nb", font, w, '\n'));
        // a character wider than the width still takes a line of its own
        assertArrayEquals(new String[] { "a", "b" }, ImageUtil.wrapText("ab", font, 1, '\n'));
    }

    @Test
    public void g_drawRegionMirrorsAndSkipsEmptyParts() throws Exception {
        // A two-pixel source, red then blue, shows from the result whether a part was mirrored.
        Image src = Image.createImage(2, 1);
        Graphics s = src.getGraphics();
        s.setColor(0xff0000);
        s.fillRect(0, 0, 1, 1);
        s.setColor(0x0000ff);
        s.fillRect(1, 0, 1, 1);
        Image dst = Image.createImage(2, 1);
        int[] px = new int[2];
        ImageUtil.drawRegion(dst.getGraphics(), 0, 0, 2, 1, 0, 0, 1, src);
        dst.getRGB(px, 0, 2, 0, 0, 2, 1);
        assertEquals(0x0000ff, px[0] & 0xffffff);
        assertEquals(0xff0000, px[1] & 0xffffff);
        ImageUtil.drawRegion(dst.getGraphics(), 0, 0, 2, 1, 0, 0, 0, src);
        dst.getRGB(px, 0, 2, 0, 0, 2, 1);
        assertEquals(0xff0000, px[0] & 0xffffff);
        // A negative width and a zero width both return early, with no draw and no exception.
        ImageUtil.drawRegion(dst.getGraphics(), 0, 0, -2, 1, 0, 0, 0, src); // no throw, no draw
        ImageUtil.drawRegion(dst.getGraphics(), 0, 0, 0, 1, 0, 0, 0, src);
    }

    @Test
    public void h_volumeStaysWithin0And100() throws Exception {
        VolumeBar bar = new VolumeBar();
        // 130 is clamped to 100 and -4 to 0.
        bar.setLevel(130);
        assertEquals(100, bar.getLevel());
        bar.setLevel(-4);
        assertEquals(0, bar.getLevel());
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // The player is kept before exiting, so the test can check afterwards that it was closed
        // along with the MIDlet.
        Player music = player();
        assertNotNull(music);
        open(4);
        Game.waitFor(() -> (Boolean) Game.get(MyMIDlet.midletContext, "destroyed"));
        assertEquals(Player.CLOSED, music.getState());
    }
}
