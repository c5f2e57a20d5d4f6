/*
 * Runs a full-screen racing game on a MIDP Canvas. One thread in run reads input for the current
 * screen, calls updateFrame for logic, then repaints and sleeps so each frame takes about 33 ms.
 * Static fields hold the screen state: scene picks the top-level screen, sceneState the page
 * inside the menu, and panelMode with panelPage the race overlays. Input, logic and paint all
 * branch on these same values. setState switches scenes; a request for the race (4) first shows
 * the loading scene (6) while a LoadingThread runs, and updateFrame calls initState for the race
 * once that thread clears its flag and the bar is full. Key events arrive on the platform thread
 * and are stored as bit flags, which run either consumes one at a time or reads as held keys.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas implements Runnable {
    // key bits produced by mapKey()
    private static final int KEY_UP = 1;
    /**
     * Each key value is its own power of two, so mapKey results can be ORed into heldKeys. The
     * literals 32 and 64 to 2048 used in mapKey fill the bits between KEY_FIRE and the two soft
     * keys.
     */
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 8;
    static final int KEY_FIRE = 16;
    /**
     * mapKey maps raw key code -6 to this bit and -7 to KEY_NUM_CNCL. Every confirm and back
     * action in the menus and panels tests these two values.
     */
    static final int KEY_NUM_CFRM = 4096; // left soft key
    static final int KEY_NUM_CNCL = 8192; // right soft key

    // current top-level screen (scene)
    private static int scene;
    // current sub-state within the menu scene (menu item / submenu index)
    private static int sceneState;
    // current panel mode within the race scene (race / pause / won / lost ...)
    private static int panelMode;
    // current page within the pause panel
    private static int panelPage;

    /**
     * Holds one mapped value, not a mask. keyPressed overwrites it, so only the latest press waits
     * to be consumed. isPressedKey compares the whole value and clears it on a match.
     */
    private static int pressedKey; // last key pressed, cleared once consumed
    /**
     * isKeyPressed reads this mask for continuous actions such as steering and braking during the
     * race, which must keep working while a key stays down.
     */
    private static int heldKeys; // keys currently held down
    private static int tappedKeys; // keys pressed since the last reset
    /**
     * Makes exit a two-step page: the first confirm on menu page 6 sets it, and the page then
     * shows the portal text. The next soft key ends the game loop.
     */
    private static boolean isOk; // exit confirmed, showing the portal page

    /**
     * One cursor is shared by the main menu, the settings and the pause panel. setSubState and
     * initState reset it to 0 for the pages and scenes they set up, so a page does not start on
     * another page's row.
     */
    private static int menuCursor; // menu cursor

    /**
     * Left edge of the viewport in map coordinates. initState sets it to 0 at race start, and the
     * start effects are placed relative to it.
     */
    public static int mapOffsetX; // map scroll x offset
    /**
     * Top of the viewport in map coordinates. The race begins with the viewport at the bottom of
     * the map (track height minus screenH) and runs towards smaller y. updateRace spawns each
     * rival once this value has come down to the rival's start row.
     */
    public static int mapOffsetY; // map scroll y offset
    /**
     * Set in the constructor to a fixed 176 by 220. Layout is computed from this pair, not from
     * getWidth and getHeight; only the menu highlight clip reads the canvas size.
     */
    public static int screenW; // screen width
    public static int screenH; // screen height

    /**
     * run loops while this is true. The exit pages clear it, and the loop then falls out and calls
     * quitGame.
     */
    private static boolean gameActive; // is game running
    /**
     * Line height and text widths in the pause help page and in the soft-key labels come from this
     * font's metrics, so changing it moves that layout.
     */
    public static Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL); // game font
    /**
     * Loading bar fill in units of 1/200 of the bar image width. paint draws pixLoc * width / 200
     * pixels, and updateFrame holds the bar near 200 until loading ends.
     */
    private static int pixLoc; // loading bar progress (0..200)
    /**
     * Added to pixLoc every loading frame. Once the loader has finished it grows by 2 per frame,
     * so the bar speeds up at the end. It is reset to 10 after the switch so the next load starts
     * slow again.
     */
    private static int pixCount = 10; // loading bar step
    private SplashScreen splashScr = new SplashScreen(); // splash screen object
    /**
     * Slots are fixed by index: 0 to 2 for the intro, and 3 plus 6 to 26 for the menu and panels.
     * Entering the race nulls 3 and 6 to 20 but keeps 21 to 26, which the pause panel, the loading
     * bar and the footer still draw. Paint code assumes the slot it draws is loaded.
     */
    private static Image[] bgi = new Image[30]; // game ui image cache
    /**
     * Stays null until setSubState(4) or setPanelPage(4) wraps the help text, so a help page must
     * be entered through one of them before it is painted or scrolled.
     */
    private static String[] helpPanel = null; // help panel line list
    private static String[] aboutPanel = null; // about panel line list
    /**
     * Index of the first wrapped line drawn on a text page. moveClamped keeps it between 0 and the
     * line count minus scrollEnd, so lines startY to startY + scrollEnd - 1 always exist.
     */
    private int startY = 0; // first visible text line
    /**
     * Capped at 7 and at the number of wrapped lines. Example: a text that wraps to 4 lines gives
     * scrollEnd 4 and a scroll range of 0, so up and down leave startY at 0.
     */
    private int scrollEnd; // number of visible text lines

    /**
     * Cars sit in a grid 4 wide. carIndex is carRow * 4 + carCol, rows wrap over 3 and columns
     * over 4, so indices 0 to 11 can be reached. Example: row 2, column 3 gives 11, which the
     * carIndex < 11 tests in paint and confirm pass over.
     */
    private int carRow; // car grid row
    private int carCol; // car grid column
    /**
     * initState uses this as the car type, picking the row of Car.carStats that sets the car's
     * speed, steering and bounce values.
     */
    private int carIndex; // selected car index
    /**
     * These four ints are shared by two pages. On car select, px, py, pw and ph are the widths of
     * the four stat bars as they grow. On track select, px is the highlighted slot, py the first
     * visible track, pw the preview's open height and ph the tip scroll offset. Both pages reset
     * all four on entry and on every selection change, so their animations restart.
     */
    private int px; // car stat bar / track list column
    private int py; // car stat bar / first visible track
    private int pw; // car stat bar / track preview height
    private int ph; // car stat bar / tip scroll offset
    /**
     * Kept between 0 and 19 and equal to py + px on the track strip, which fixes the size of the
     * trackUnlocked table it indexes.
     */
    private int trackIndex; // selected track index
    /**
     * A value above 0 makes the car selectable. setSubState(11) marks every car whose LevelTable
     * column 13 is at most level and never clears a mark, so unlocks persist for the session.
     */
    static int[] carUnlocked = new int[11]; // car unlock flags
    /**
     * setSubState(12) sets every index up to currentLevelIndex + level * Track.tracks.length.
     * Example: if there were 5 tracks per tier, level 1 with currentLevelIndex 2 would mark
     * indices 0 to 7. Index 0 is set in the constructor.
     */
    static int[] trackUnlocked = new int[20]; // track unlock flags
    /**
     * loadTip fills this pair by splitting a tip string at its separator character. The track page
     * paints the key in red and scrolls the value in green.
     */
    private static String tipKey; // tip title
    private static String tipValue; // tip text
    /**
     * Grows by the points of rivals counted in collectItems. The race HUD prints it at the bottom
     * right.
     */
    private static int gold = 0; // coins
    /**
     * Difficulty tier. It selects the column of Rival.lanes used for spawning and feeds the car
     * and track unlock checks. selectTrack sets it when the track index passes the end of a tier,
     * and a value of 4 or more shows the won panel.
     */
    private static int level = 0; // difficulty tier
    /**
     * Indexes the per-track tables Rival.patterns, Track.obstacles and Track.obstacleShapes.
     * selectTrack with mode 0 reduces it modulo Track.tracks.length before a race starts.
     */
    public static int currentLevelIndex = 0; // track index within tier
    /**
     * Set when music is turned on by the splash choice or by raising the volume from 0. Resuming
     * from the pause scene restarts the music only when this is set.
     */
    private boolean isBgMusic; // sound on/off flag
    /**
     * Created on the first entry to the intro and kept afterwards. Its level, scaled by 77/90,
     * gives the width of the volume bar on both settings pages.
     */
    private VolumeBar volBar = null; // volume progress bar
    /**
     * Opened from the pause panel's exit row. While it is open, handleInput sends keys to it
     * before any menu navigation.
     */
    private Dialog confirmTool = new Dialog(); // confirm dialog

    public Track myScene; // track/scene object
    public Car myCar; // player car
    /**
     * A fixed pool of 10 rivals, refilled with new objects each race. findFreeSlot reuses a slot
     * whose id is -1, so at most 10 rivals exist at once and extra spawns are skipped.
     */
    private Rival[] enemyList = new Rival[10]; // obstacle/enemy list
    /**
     * A fixed pool of 10 effects, filled per race like enemyList. The start decoration is taken
     * from it.
     */
    public Effect[] animList = new Effect[10]; // animations/effects
    /**
     * While this effect is active, updateRace returns after spawning, so the timer, the car and
     * the rivals all wait for it.
     */
    private Effect startEffect; // start effect
    /**
     * Shared frame counter: the intro and menu sweeps, the car-select blink and the crash respawn
     * wait all use it. initState resets it whenever the scene changes.
     */
    private int animTick = 0; // animation / respawn counter
    /**
     * Counts frames up to 36. Each wrap takes one unit off gameTimer, so one timer unit lasts 36
     * frames, at least 1.2 s at 33 ms per frame.
     */
    private int timerVal; // game timer counter
    /**
     * Time left, starting at 100 each race. Pickups of kind 11 add 10, and once it falls below 0
     * before the finish the race is marked failed.
     */
    private int gameTimer = 100; // current game time
    /**
     * Purely for display: it rises by 12 per frame and wraps to 0 after passing 100, so it cycles
     * 0, 12, ... 96 and the HUD prints two digits of it.
     */
    private int timerFraction; // fraction part of the timer display
    /**
     * updateRace counts this down first. While it is above 0 the car state machine does not run,
     * which holds the car at the start line.
     */
    static int startDelay; // frames before the race starts
    /**
     * Set to 20 after a crash respawn. updateRace counts it down before resuming the car state
     * machine.
     */
    static int delay; // frames to wait after a respawn
    /**
     * A value of -1 means the finish has not been reached. Crossing the line sets 20, and when it
     * counts down to 0 the game moves on to the next track.
     */
    static int finishCountdown = -1; // frames until the next track after the finish
    static boolean finished; // finish line reached
    static boolean failed; // time ran out
    /**
     * Filled by loadHudImages, which loads slot 0 and slots 4 to 9. paintRace draws from those
     * slots only.
     */
    private static Image[] ui_bottom = new Image[10]; // hud status images
    /**
     * One counter per segment of the current track's spawn pattern, telling how many entries of
     * that segment have already been handled.
     */
    private static int[] spawned; // rivals already spawned per track segment
    /**
     * hideNotify records the scene here, and the pause scene returns to it on the next key.
     */
    private int lastScene; // scene to return to after a pause

    // starts the game thread in the splash screen
    public RaceCanvas() {
        // Full-screen mode lets the game draw the soft-key labels itself and use the whole 176 by
        // 220 area.
        this.setFullScreenMode(true);
        // Scene 0 needs no resources; initState only records it, and SplashScreen draws and
        // updates itself.
        setState(0);
        System.out.println("<start thread>");
        gameActive = true;
        (new Thread(this)).start();

        // The layout size is fixed here rather than read from the device.
        screenW = 176;
        screenH = 220;
        // Track 0 can be picked before any unlock pass has run.
        trackUnlocked[0] = 1;
    }

    // switch scene; the race scene is loaded on a background thread
    public final void setState(int scene_to) {
        try {
            System.out.println("<change state:" + scene_to + ">");
            // Only the race (4) is loaded asynchronously. Every other scene is prepared on the
            // calling thread.
            switch (scene_to) {
            case 4: // enter game

                // Frees menu slots 6 to 20 and the menu background 3 before the load starts. This
                // gives memory to the race and keeps 21 to 26, which the loading bar and the pause
                // panel use.
                for (int n = 20; n > 5; --n) {
                    if (bgi[n] != null) {
                        bgi[n] = null;
                    }
                }
                if (bgi[3] != null) {
                    bgi[3] = null;
                }
                // A second request while a load is running is ignored, so repeated calls start
                // only one LoadingThread.
                if (!LoadingThread.isRun) {

                    LoadingThread l = new LoadingThread(this);
                    // nextState and isRun are set before the thread starts. The loading scene
                    // therefore waits on this load, and updateFrame later passes nextState to
                    // initState.
                    LoadingThread.nextState = scene_to;
                    LoadingThread.isRun = true;
                    new Thread(l).start();
                    scene = 6;
                    return;
                }

                return;
            // Runs initState directly on the caller's thread; a failure in it is printed by the
            // catch below and the scene keeps whatever state was set before the exception.
            default:

                initState(scene_to); // init scene resources
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // per-scene resource init: intro, menu images, race objects
    private void initState(int s) {
        // animTick is cleared for every scene because several scenes reuse it as their animation
        // counter and test it against image widths.
        this.animTick = 0;
        scene = s;
        RaceCanvas playCanvasOb = this;

        switch (scene) {
        case 0: {
            return;
        }
        case 1: {
            return;
        }
        case 2: { // startup intro

            // Drops any key left over from the splash so it cannot skip the intro that is about to
            // play.
            pressedKey = 0;
            SplashScreen.release();
            if (playCanvasOb.volBar == null) { // a pause in the intro keeps the bar and its tune
                playCanvasOb.volBar = new VolumeBar();
            }
            Dialog.init();
            // Whether music starts follows the choice made on the splash screen. With music the
            // bar starts at level 50, and without it at 0.
            if (SplashScreen.isBgMusic) {
                playCanvasOb.isBgMusic = true;
                playCanvasOb.volBar.setLevel(50);
                if (playCanvasOb.isBgMusic) {
                    playCanvasOb.volBar.animate(0, -1);
                }
            } else {
                playCanvasOb.isBgMusic = false;
                playCanvasOb.volBar.setLevel(0);
            }

            // cache logo/intro background images
            bgi[0] = ImageUtil.loadImage("/menu/0.png");
            bgi[1] = ImageUtil.loadImage("/menu/1.png");
            bgi[2] = ImageUtil.loadImage("/menu/2.png");

            return;
        }
        case 3: { // enter menu

            // Drops the static LevelTable and Track caches and intro images 1 and 2 before the
            // menu set is loaded; the logo in slot 0 stays.
            LevelTable.levelCache = null;
            Track.trackImages = null;
            bgi[1] = null;
            bgi[2] = null;
            // cache menu images and all panel overlays
            bgi[3] = ImageUtil.loadImage("/menu/3.png");
            // The race scene later frees slots 3 and 6 to 20 again, while slots 21 to 26 loaded
            // here stay cached for the pause panel, the footer and the loading bar.
            bgi[6] = ImageUtil.loadImage("/menu/6.png");
            bgi[7] = ImageUtil.loadImage("/menu/7.png");
            bgi[8] = ImageUtil.loadImage("/menu/8.png");
            bgi[9] = ImageUtil.loadImage("/menu/9.png");
            bgi[10] = ImageUtil.loadImage("/menu/10.png");
            bgi[11] = ImageUtil.loadImage("/menu/11.png");
            bgi[12] = ImageUtil.loadImage("/menu/12.png");
            bgi[13] = ImageUtil.loadImage("/menu/13.png");
            bgi[14] = ImageUtil.loadImage("/menu/14.png");
            bgi[15] = ImageUtil.loadImage("/menu/15.png");
            bgi[16] = ImageUtil.loadImage("/menu/16.png");
            bgi[17] = ImageUtil.loadImage("/menu/17.png");
            bgi[18] = ImageUtil.loadImage("/menu/18.png");
            bgi[19] = ImageUtil.loadImage("/menu/19.png");
            bgi[20] = ImageUtil.loadImage("/menu/20.png");
            bgi[21] = ImageUtil.loadImage("/menu/21.png");
            bgi[22] = ImageUtil.loadImage("/menu/22.png");
            bgi[23] = ImageUtil.loadImage("/menu/23.png");
            bgi[24] = ImageUtil.loadImage("/menu/24.png");
            bgi[25] = ImageUtil.loadImage("/menu/25.png");
            bgi[26] = ImageUtil.loadImage("/menu/26.png");

        }
        // falls through
        case 6:
            // Reached when the menu scene is entered, after its images load, and for scene 6,
            // which allocates nothing here.
            menuCursor = 0;
            break;

        // Only updateFrame's loading step calls this case, after the LoadingThread has finished,
        // because setState never calls initState for scene 4.
        case 4: { // enter game

            // free menu-only assets on the way in
            bgi[3] = null;
            // Frees the menu slots again in case the menu was entered between the load request and
            // now; slots 21 to 26 stay for the pause panel.
            bgi[6] = null;
            bgi[7] = null;
            bgi[8] = null;
            bgi[9] = null;
            bgi[10] = null;
            bgi[11] = null;
            bgi[12] = null;
            bgi[13] = null;
            bgi[14] = null;
            bgi[15] = null;
            bgi[16] = null;
            bgi[17] = null;
            bgi[18] = null;
            bgi[19] = null;
            bgi[20] = null;

            // reset gameplay state
            RaceCanvas GX = playCanvasOb;
            // Clears every race flag so a retry or the next track does not inherit a finish, a
            // failure or a pending countdown from the last race.
            startDelay = 0;
            finishCountdown = -1;
            delay = 0;
            finished = false;
            failed = false;

            // The car waits 20 frames at the start before the state machine runs.
            startDelay = 20;

            GX.animTick = 0;
            GX.gameTimer = 100;
            GX.myScene = new Track(GX);

            mapOffsetX = 0;
            // The viewport starts at the bottom of the map. Example: a track 2000 high with
            // screenH 220 starts at mapOffsetY 1780.
            mapOffsetY = GX.myScene.height - screenH;
            GX.myCar = new Car(GX);
            System.out.println("screenX=" + mapOffsetX + "," + "screenY="
                    + mapOffsetY);
            // The car is placed at the track's start position and takes its handling from the
            // Car.carStats row of the chosen car. Column 1 is the top speed, 2 the frames per
            // acceleration step, 3 the steering step, 4 the bounce length, 5 the respawn gap and 6
            // the car length, as updateRace uses them.
            Car car = GX.myCar;
            int i1 = GX.carIndex;
            int i2 = GX.myScene.startPos[0];
            int i3 = GX.myScene.startPos[1];
            int mc = 1;
            int mr = i3;
            int mp = i2;
            int mo = i1;
            Car c = car;
            c.type = mo;
            c.x = mp;
            c.y = mr;
            c.side = mc;
            c.sideSpeed = 0;
            c.speed = 0;
            c.braking = false;
            c.steerStep = Car.carStats[mo][3];
            c.topSpeed = Car.carStats[mo][1];
            c.accelFrames = Car.carStats[mo][2];
            c.duration = Car.carStats[mo][4];
            c.respawnGap = Car.carStats[mo][5];
            c.length = Car.carStats[mo][6];
            c.crashTick = 0;
            // Starts the exhaust at the same offset from the car (1 right, 3 down) that updateRace
            // applies every frame.
            c.exhaust.spawn(2, mp + 1, mr + 3);

            // Every slot gets a fresh object, so both pools hold no nulls and the loops can call
            // isActive, getBounds and findFreeSlot on every entry.
            for (int i = 0; i < GX.enemyList.length; ++i) {

                GX.enemyList[i] = new Rival(GX);
            }

            for (int i = 0; i < GX.animList.length; ++i) {
                GX.animList[i] = new Effect();
            }

            GX.startEffect = new Effect();
            // Sized to the number of segments in this track's spawn pattern and zeroed, so every
            // segment's rivals can spawn again in a new race.
            spawned = new int[Rival.patterns[currentLevelIndex].length];
            GX.startEffect.spawn(1, 0, 0);
            // Picks one of two start decorations at random. Kind 3 goes 80 px right and 50 px
            // below the bottom edge of the viewport; kind 4 goes 40 px left and 90 px below.
            // Nothing is placed if the effect pool is full.
            int rand = ImageUtil.nextInt(2);
            int[] exEffect = new int[2];
            exEffect[0] = 3;
            exEffect[1] = 4;
            switch (rand) {
            case 0: {
                int n;
                if ((n = findFreeSlot(GX.animList)) >= 0) {
                    int x = mapOffsetX + 80;
                    int y = mapOffsetY + screenH + 50;
                    GX.animList[n].spawn(exEffect[0], x, y);
                }
                break;
            }
            case 1: {
                int n;
                if ((n = findFreeSlot(GX.animList)) >= 0) {
                    int x = mapOffsetX - 40;
                    int y = mapOffsetY + screenH + 90;
                    GX.animList[n].spawn(exEffect[1], x, y);
                }

                break;
            }

            }

            menuCursor = 0;

            return;
        }
        case 7:
            return;

        }

    }

    // sub-state transitions inside the menu (text pages, car and track select)
    private void setSubState(int ss) {
        RaceCanvas playCanvasOb = this;
        switch (ss) {
        case 0: // main menu
            menuCursor = 0;
            break;
        case 3: // settings
            menuCursor = 0;
            break;
        case 4: // help
            // The help text is wrapped to 128 px lines in gameFont, and '\n' in the text forces a
            // break. Scrolling starts from the top.
            playCanvasOb.startY = 0;
            helpPanel = ImageUtil.wrapText(
                    "\u672c\u4f5c\u54c1\u662f\u4e00\u6b3e\u4f53\u80b2\u7c7b\u7684\u8d5b\u8f66\u6e38\u620f\u3002\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u4e0d\u65ad\u7684\u6bd4\u8d5b\u83b7\u5f97\u540d\u6b21\u5e76\u5f00\u542f\u6240\u6709\u8d5b\u9053\uff0c\u540c\u65f6\u8fd8\u4f1a\u83b7\u5f97\u5404\u79cd\u8dd1\u8f66\uff0c\u6bcf\u79cd\u8d5b\u8f66\u90fd\u6709\u4e0d\u540c\u7684\u6027\u80fd\u6bd4\u8d5b\u5c06\u57285\u5ea7\u7e41\u534e\u7684\u90fd\u5e02\u548c\u8d5b\u9053\u4e2d\u5faa\u73af\u8fdb\u884c\u3002\u6e38\u620f\u5185\u5bb9\u7d27\u5f20\u523a\u6fc0\uff0c\u64cd\u4f5c\u65b9\u5f0f\u7b80\u5355\u4e0a\u624b\uff0c\u97f3\u4e50\u8282\u594f\u52b2\u7206\u5341\u8db3\u3002\u4f53\u9a8c\u901f\u5ea6\u4e0e\u6fc0\u60c5\u7684\u78b0\u649e\uff0c\u662f\u5e74\u8f7b\u670b\u53cb\u4eec\u7684\u6700\u7231\u3002\u64cd\u4f5c\u8bf4\u660e\uff1a\u786e\u5b9a\uff1a\u6570\u5b575\u6216\u786e\u8ba4\u952e\u3002\u65b9\u5411\uff1a2\u30014\u30016\u30018\u3001\u6216\u65b9\u5411\u952e\u9009\u62e9\u6e38\u620f\u83dc\u5355\u4e2d\u9009\u9879\u3002\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8d5b\u8f66\u81ea\u52a8\u52a0\u901f\uff0c\u6309\u6570\u5b57\u952e4\u30016\u6216\u65b9\u5411\u952e\u5de6\u3001\u53f3\u63a7\u5236\u8f66\u7684\u65b9\u5411\uff0c\u6570\u5b57\u952e8\u6216\u786e\u8ba4\u952e\u51cf\u901f\u3002\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355/\u8fd4\u56de\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a\u3002",
                    gameFont, 128, '\n');
            // At most 7 lines are shown at once; a shorter text shows all its lines.
            playCanvasOb.scrollEnd = 7;
            if (playCanvasOb.scrollEnd > helpPanel.length) {
                playCanvasOb.scrollEnd = helpPanel.length;
            }

            menuCursor = 0;
            break;
        case 5: // about
            playCanvasOb.startY = 0;
            aboutPanel = ImageUtil.wrapText(
                    "\u8fd0\u8425\u5546\uff1a\u661f\u6cb3\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u7b80\u79f0\uff1a\u661f\u6cb3\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000",
                    gameFont, 128, '\n');
            playCanvasOb.scrollEnd = 7;
            if (playCanvasOb.scrollEnd > aboutPanel.length) {
                playCanvasOb.scrollEnd = aboutPanel.length;
            }

            menuCursor = 0;
            break;
        // Entering car select always resets the choice to car 0 and zeroes the stat bars so they
        // grow again.
        case 11: { // car select
            playCanvasOb.carIndex = 0;
            playCanvasOb.carRow = playCanvasOb.carCol = 0; // the frame starts on car 0 too
            playCanvasOb.px = 0;
            playCanvasOb.py = 0;
            playCanvasOb.pw = 0;
            playCanvasOb.ph = 0;
            menuCursor = 0;

            // Unlocking only adds: cars whose tier requirement is at most the current level are
            // marked, and the other cars keep their earlier flag.
            for (int i = 0; i < carUnlocked.length; i++) {
                if (LevelTable.levels[i][13] <= level) {
                    carUnlocked[i] = 1;
                }
            }

            break;
        }

        // Entering track select resets the highlight to track 0 and restarts the preview and the
        // tip scroll.
        case 12: { // track select
            playCanvasOb.trackIndex = 0;
            playCanvasOb.px = 0;
            playCanvasOb.py = 0;
            playCanvasOb.pw = 0;
            playCanvasOb.ph = 0;
            menuCursor = 0;

            // Every track whose flat index is at or before the current track of the current tier
            // becomes selectable.
            for (int i = 0; i < trackUnlocked.length; i++) {
                if (i <= currentLevelIndex + level * Track.tracks.length) {
                    trackUnlocked[i] = 1;
                }
            }

            // Tip 0 matches trackIndex 0, so the tip text agrees with the highlighted track on
            // entry.
            loadTip(0);

            break;
        }
        }
        // sceneState changes only after the page's text, flags and cursor are ready, so the first
        // paint of the page finds its data in place.
        sceneState = ss;
    }

    // activate a panel mode within the race scene
    private void setPanelMode(int pm) {
        // No per-mode setup is done here; callers set panelPage themselves when they open the
        // pause panel (mode 2).
        panelMode = pm;
    }

    // select a page within the pause panel
    private void setPanelPage(int page) {
        RaceCanvas playCanvasOb = this;
        switch (page) {
        // Only the help page needs preparation. It wraps the same text as the menu help and
        // replaces helpPanel, so the startY and scrollEnd checks below stay valid for the pause
        // version.
        case 4:
            playCanvasOb.startY = 0;
            helpPanel = ImageUtil.wrapText(
                    "\u672c\u4f5c\u54c1\u662f\u4e00\u6b3e\u4f53\u80b2\u7c7b\u7684\u8d5b\u8f66\u6e38\u620f\u3002\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u4e0d\u65ad\u7684\u6bd4\u8d5b\u83b7\u5f97\u540d\u6b21\u5e76\u5f00\u542f\u6240\u6709\u8d5b\u9053\uff0c\u540c\u65f6\u8fd8\u4f1a\u83b7\u5f97\u5404\u79cd\u8dd1\u8f66\uff0c\u6bcf\u79cd\u8d5b\u8f66\u90fd\u6709\u4e0d\u540c\u7684\u6027\u80fd\u6bd4\u8d5b\u5c06\u57285\u5ea7\u7e41\u534e\u7684\u90fd\u5e02\u548c\u8d5b\u9053\u4e2d\u5faa\u73af\u8fdb\u884c\u3002\u6e38\u620f\u5185\u5bb9\u7d27\u5f20\u523a\u6fc0\uff0c\u64cd\u4f5c\u65b9\u5f0f\u7b80\u5355\u4e0a\u624b\uff0c\u97f3\u4e50\u8282\u594f\u52b2\u7206\u5341\u8db3\u3002\u4f53\u9a8c\u901f\u5ea6\u4e0e\u6fc0\u60c5\u7684\u78b0\u649e\uff0c\u662f\u5e74\u8f7b\u670b\u53cb\u4eec\u7684\u6700\u7231\u3002\u64cd\u4f5c\u8bf4\u660e\uff1a\u786e\u5b9a\uff1a\u6570\u5b575\u6216\u786e\u8ba4\u952e\u3002\u65b9\u5411\uff1a2\u30014\u30016\u30018\u3001\u6216\u65b9\u5411\u952e\u9009\u62e9\u6e38\u620f\u83dc\u5355\u4e2d\u9009\u9879\u3002\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8d5b\u8f66\u81ea\u52a8\u52a0\u901f\uff0c\u6309\u6570\u5b57\u952e4\u30016\u6216\u65b9\u5411\u952e\u5de6\u3001\u53f3\u63a7\u5236\u8f66\u7684\u65b9\u5411\uff0c\u6570\u5b57\u952e8\u6216\u786e\u8ba4\u952e\u51cf\u901f\u3002\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355/\u8fd4\u56de\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a\u3002",
                    gameFont, 128, '\n');
            playCanvasOb.scrollEnd = 7;
            if (playCanvasOb.scrollEnd > helpPanel.length) {
                playCanvasOb.scrollEnd = helpPanel.length;
            }

            menuCursor = 0;
            break;
        }
        // The page is recorded after its data is prepared, like sceneState in setSubState.
        panelPage = page;
    }

    // is key pressed (consumes the key)
    public static boolean isPressedKey(int k) {
        // Compares the whole stored value and clears it on a match. Within one frame only the
        // first matching test succeeds, and in a chain such as isPressedKey(KEY_UP) ||
        // isPressedKey(KEY_LEFT) a failed test leaves the key for the next one.
        if (pressedKey == k) {
            pressedKey = 0;
            return true;
        } else {
            return false;
        }
    }

    // is key down
    public static boolean isKeyPressed(int key) {
        // Tests one bit without clearing it, so a held key reports true on every frame until
        // keyReleased removes it.
        if ((heldKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    // Returns whether any key is currently stored in the input buffer
    private static boolean anyKeyPressed() {
        // Does not consume the key; the caller must clear pressedKey if the same press should not
        // act again.
        if (pressedKey != 0) {
            return true;
        } else {
            return false;
        }
    }

    // Stores the latest key input and updates pressed/held state
    protected final void keyPressed(int k) {
        try {
            // Runs on the platform event thread while run executes on the game thread, so a press
            // can land in the middle of a frame and be seen by the next test.
            pressedKey = mapKey(k);
            tappedKeys |= pressedKey;
            heldKeys |= pressedKey;
        } catch (Exception exception) {
            System.out.println("ex  = " + exception);
        }

    }

    // clears the released key from the held keys
    protected final void keyReleased(int k) {
        try {
            int key = mapKey(k);

            // Clears only the released key's bit. pressedKey is cleared as well, so a press is
            // seen only by frames that poll before it is released.
            heldKeys &= ~key;
            pressedKey = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Each result is a single bit, so several keys can be held at once in heldKeys. The digit, star
     * and pound keys are tested before getGameAction, so a digit never falls through to a game
     * action.
     */
    private int mapKey(int k) {
        // KEY_NUM5 and the other KEY_NUM constants are the Canvas key codes for the digit keys.
        // They are tested before getGameAction so a digit always gets its own bit.
        if (k == KEY_NUM5) {
            return KEY_FIRE; // '5'
        } else if (k == KEY_NUM0) {
            return 32; // '0'
        } else if (k == -6) {
            return KEY_NUM_CFRM; // left soft
        } else if (k == -7) {
            return KEY_NUM_CNCL; // right soft
        }

        // numpad directions
        if (k == KEY_NUM2) return KEY_UP;     // '2' up
        if (k == KEY_NUM8) return KEY_DOWN;   // '8' down
        if (k == KEY_NUM4) return KEY_LEFT;   // '4' left
        if (k == KEY_NUM6) return KEY_RIGHT;  // '6' right
        // Keys 1, 3, 7, 9, star and pound get bits that no game action uses, so they never steer
        // or navigate; they still count for anyKeyPressed.
        if (k == KEY_NUM1) return 64;         // '1'
        if (k == KEY_NUM3) return 128;        // '3'
        if (k == KEY_NUM7) return 256;        // '7'
        if (k == KEY_NUM9) return 512;        // '9'
        if (k == KEY_STAR) return 1024;       // '*'
        if (k == KEY_POUND) return 2048;      // '#'

        // standard game-action keys
        switch (getGameAction(k)) {
        case UP:    return KEY_UP;
        case LEFT:  return KEY_LEFT;
        case RIGHT: return KEY_RIGHT;
        case DOWN:  return KEY_DOWN;
        case FIRE:  return KEY_FIRE;
        default:    return 0;
        }
    }

    /**
     * per frame logic update of the current scene.
     */
    private void updateFrame() {
        // Scenes 1, 2, 3 and 5 have no per-frame logic here; the intro and menu animations advance
        // inside paint instead.
        switch (scene) {
        case 0: {
            SplashScreen.update();
            return;
        }

        case 1:
            return;

        case 2: {

            return;
        }
        case 3: {

            return;
        }

        // Race logic runs only in panel mode 0, so the pause, won and lost panels freeze the race
        // as it was.
        case 4: {
            RaceCanvas playCanvasOb = this;
            switch (panelMode) {
            case 0:

                playCanvasOb.updateRace();

                break;
            }

            return;
        }

        case 5:
            return;

        // Loading scene: advances the bar each frame and switches to the loaded scene once both
        // the bar and the LoadingThread are done.
        case 6: {
            RaceCanvas playCanvasOb = this;
            try {

                System.gc();

                // Example: with pixCount 10 the bar fills in 20 frames. Once the loader ends it
                // speeds up by 2 per frame (10, 12, 14, ...).
                pixLoc += pixCount;
                if (!LoadingThread.isRun) {
                    pixCount += 2;
                }
                // While the loader still runs, the full bar is pulled back by one step, so it
                // swings between 200 - pixCount and 200 until loading ends.
                if (pixLoc >= 200) {
                    pixLoc = 200;
                    // When loading is done, the full bar is painted at once and held for 500 ms.
                    // initState then builds the race on this thread and sets scene to nextState.
                    if (!LoadingThread.isRun) {
                        playCanvasOb.repaint();
                        playCanvasOb.serviceRepaints();
                        try {

                            Thread.sleep(500);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }

                        try {
                            playCanvasOb.initState(LoadingThread.nextState);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Resets the bar for the next load; both values are static and would
                        // otherwise carry over.
                        pixLoc = 0;
                        pixCount = 10;
                    } else {
                        pixLoc -= pixCount;
                    }

                }

                System.gc();

                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        }
        }
    }

    // draw the active scene and its HUD/overlays
    protected final void paint(Graphics g) {
        // Each scene below clears or draws over the whole screen itself, so nothing from the
        // previous frame needs to be erased here.
        g.setFont(gameFont);
        switch (scene) {
        case 0: {
            SplashScreen.paint(g);
            return;
        }

        case 1:
            return;

        // Intro: the logo stays centred while bgi[2] slides in from the right, and bgi[1] blinks
        // once the slide is over.
        case 2: {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH); // frame background
            g.drawImage(bgi[0], screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);

            // scrolling logo animation
            this.animTick += 30;
            // animTick grows by 30 per paint and snaps to the full image width when less than 30
            // remains. Example: width 200 gives 30, 60, ... 180, then 200. run allows skipping
            // only when animTick equals that width.
            if (bgi[2].getWidth() - this.animTick < 30) {
                this.animTick = bgi[2].getWidth();

                // Draws bgi[1] unless the clock in ms is a multiple of 3, which gives an irregular
                // blink.
                if ((System.currentTimeMillis() % 3L) != 0L) { // blink effect
                    g.drawImage(bgi[1], screenW >> 1, screenH - 30,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            // The image's left edge is screenW - animTick - 20, so as animTick grows it moves left
            // and stops when animTick reaches the image width.
            g.drawImage(bgi[2], screenW - this.animTick - 20, screenH - 120,
                    Graphics.LEFT | Graphics.BOTTOM);

            return;
        }

        case 3: {
            paintMenu(g);
            return;
        }

        case 4: {
            RaceCanvas playCanvasOb = this;
            g.setFont(gameFont);
            switch (panelMode) {
            case 0:

                playCanvasOb.paintRace(g);

                break;
            case 1:
                break;
            // Pause panel: every page starts from a black screen, and settings and help also get
            // the shared soft-key footer.
            case 2: {
                RaceCanvas playCanvasOb1 = playCanvasOb;
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH); // black background
                switch (panelPage) {
                case 0: { // pause menu
                    g.setClip(0, 0, screenW, screenH);
                    int width = bgi[21].getWidth();
                    int height = bgi[21].getHeight();
                    // The frame is two copies of bgi[21] drawn side by side, the second with
                    // transform 1, centred as a pair: x = (screenW - 2 * width) / 2.
                    int panelX = (screenW - (bgi[21].getWidth() << 1)) / 2;
                    int panelY = (screenH - bgi[21].getHeight()) / 2;
                    // left and right halves of the panel frame
                    ImageUtil.drawRegion(g, 0, 0, width, height, panelX,
                            panelY, 0, bgi[21]);
                    ImageUtil.drawRegion(g, 0, 0, width, height,
                            panelX + width, panelY, 1, bgi[21]);
                    g.setClip(0, 0, screenW, screenH);
                    // The marker rows are 26 px apart, so menuCursor 0 to 3 puts the marker at
                    // panel offsets 20, 46, 72 and 98.
                    g.drawImage(bgi[22], panelX + 61 - 25, panelY + 18,
                            Graphics.LEFT | Graphics.TOP);
                    // selection marker
                    ImageUtil.drawRegion(g, 0, 0, bgi[23].getWidth(),
                            bgi[23].getHeight(), panelX + 45 - 25,
                            panelY + 20 + menuCursor * 26, 1, bgi[23]);
                    // When the exit dialog is open it is painted over the panel. Pages 0, 1 and 2
                    // return without drawing the footer.
                    if (playCanvasOb1.confirmTool.isOpen()) {
                        playCanvasOb1.confirmTool.paint(g);
                        return;
                    }
                    return;
                }
                case 1:
                case 2:
                    return;
                case 3: // settings page
                    g.setColor(16773120);

                    // "Game Settings"
                    g.drawString("\u6e38\u620f\u8bbe\u7f6e", screenW >> 1, 2,
                            Graphics.TOP | Graphics.HCENTER);

                    Image image2 = bgi[26];

                    // image position
                    int imgX = (screenW - image2.getWidth()) / 2; // x
                    int imgY = (screenH - image2.getHeight()) / 2; // y
                    // music text area
                    ImageUtil.drawRegion(g, 0, 0, 15, 10, imgX, imgY, 0,
                            image2);

                    // Scales the volume level to the bar width. Example: level 48 gives 41, and
                    // the middle piece is drawn 39 px wide.
                    int wh = (playCanvasOb1.volBar.level * 77) / 90;

                    ImageUtil.drawRegion(g, 15, 0, wh - 2, 10, imgX + 15,
                            imgY, 0, image2);

                    ImageUtil.drawRegion(g, 96, 0, 10, 10, imgX + 96, imgY,
                            0, image2);
                    break;
                case 4: // help page

                    g.setColor(16773120);

                    // "Game Help"
                    g.drawString("\u6e38\u620f\u5e2e\u52a9", screenW >> 1, 2,
                            Graphics.TOP | Graphics.HCENTER);

                    // Lines here are spaced by gameFont's height, while the menu help page uses a
                    // fixed 18 px.
                    for (int i = 0; i < playCanvasOb1.scrollEnd; i++) {
                        g.drawString(helpPanel[i + playCanvasOb1.startY], 25,
                                22 + i * gameFont.getHeight(),
                                Graphics.LEFT | Graphics.TOP);
                    }

                    break;
                default:
                    return;
                }

                // Only the settings and help pages reach this footer; the other pages return
                // early.
                paintFooter(g, false, true);

                break;
            }
            // Won panel: shown after the last tier. Its right-hand label matches run, which goes
            // back to the menu on the right soft key.
            case 3: // race won
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(0xffffff);
                g.drawString("\u606d\u559c\u60a8\u83b7\u80dc", screenW / 2,
                        screenH / 2 - 9, Graphics.TOP | Graphics.HCENTER);

                g.drawString("\u8fd4\u56de", screenW - 32, screenH - 18,
                        Graphics.LEFT | Graphics.TOP);
                break;
            // Lost panel: the left label goes with the left soft key, which retries the track in
            // run, and the right label with the right soft key, which returns to the menu.
            case 4: // race lost
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(0xffffff);
                g.drawString("\u6dd8\u6c70\u51fa\u5c40", screenW / 2,
                        screenH / 2 - 9, Graphics.TOP | Graphics.HCENTER);

                g.drawString("\u9000\u51fa", screenW - 32, screenH - 18,
                        Graphics.LEFT | Graphics.TOP);

                g.drawString("\u7ee7\u7eed", 0, screenH - 18,
                        Graphics.LEFT | Graphics.TOP);
                break;
            }

            return;
        }

        // Pause scene entered from hideNotify; run leaves it on the next key press of any kind.
        case 5: // paused

            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            g.drawString("\u6309\u4efb\u610f\u952e\u56de\u5230\u6e38\u620f", screenW >> 1, screenH >> 1,
                    Graphics.TOP | Graphics.HCENTER);

            return;

        // Loading scene: the bar frame sits 50 px above the bottom edge and its fill is drawn
        // inside it with a 4 px inset.
        case 6: { // loading
            try {
                g.setFont(gameFont);
                // black background frame
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                int i = (screenW - bgi[24].getWidth()) / 2;
                int j = screenH - 50;

                g.drawImage(bgi[24], i, j, Graphics.LEFT | Graphics.TOP);

                // Example: a fill image 100 px wide with pixLoc 150 draws 75 px.
                ImageUtil.drawRegion(g, 0, 0, (pixLoc * bgi[25].getWidth())
                        / 200, bgi[25].getHeight(), i + 4, j + 4, 0, bgi[25]);

                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        }

        // run does not repaint while in scene 7, so this page is drawn only when the system asks
        // for a paint.
        case 7:

            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            g.drawString("\u8df3\u8fc7", screenW - 3, screenH - 3,
                    Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
    }

    /**
     * Draws the menu page chosen by sceneState; animation counters for the main menu, car select
     * and track select advance here once per paint.
     */
    private void paintMenu(Graphics g) {
        switch (sceneState) {
        case 0: { // main menu
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);

            g.setClip(0, 0, screenW, screenH);

            g.setColor(247, 227, 0);

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_LARGE));

            // Labels of the five rows in the same order as the strings drawn below; the highlight
            // redraws s[i] over row i.
            String[] s = { "\u5f00 \u59cb \u6e38 \u620f", "\u6e38 \u620f \u8bbe \u7f6e",
                    "\u6e38 \u620f \u5e2e \u52a9", "\u6e38 \u620f \u5173 \u4e8e",
                    "\u9000 \u51fa \u6e38 \u620f" };
            // Rows are 40 px apart from y 30, and the highlight uses i * 40 + 30 so the red text
            // lands exactly on the white row.
            g.drawString("\u5f00 \u59cb \u6e38 \u620f", 45, 30, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u6e38 \u620f \u8bbe \u7f6e", 45, 70, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u6e38 \u620f \u5e2e \u52a9", 45, 110, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u6e38 \u620f \u5173 \u4e8e", 45, 150, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u9000 \u51fa \u6e38 \u620f", 45, 190, Graphics.LEFT | Graphics.TOP);

            // the selection is only shown once the sweep animation is done
            this.animTick += 30;
            // Same sweep pattern as the intro, using bgi[3]'s width. The highlight appears and
            // menu keys are accepted only once animTick has snapped to that width.
            if (bgi[3].getWidth() - this.animTick < 30) {
                this.animTick = bgi[3].getWidth();
                // draw the selected menu row in red
                for (int i = 0; i < ImageUtil.menuItems.length; i++) {
                    // Only the row under the cursor is redrawn, in red, in the same bold large
                    // font.
                    if (menuCursor == i) {
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.setColor(255, 0, 0);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                Font.SIZE_LARGE));
                        g.drawString(s[i], 45, i * 40 + 30, Graphics.LEFT
                                | Graphics.TOP);
                    }
                }

            }

            break;
        }

        // Menu settings page, laid out like the pause settings page but read from
        // volBar.getLevel().
        case 3: { // game option menu
            g.setClip(0, 0, screenW, screenH);

            g.setColor(0);
            // black background
            g.fillRect(0, 0, screenW, screenH);

            // title
            g.setColor(16773120);
            g.drawString("\u6e38\u620f\u8bbe\u7f6e", screenW >> 1, 2,
                    Graphics.TOP | Graphics.HCENTER);

            // volume bar
            Image image = bgi[26];
            int xBar = (screenW - image.getWidth()) / 2;
            int yBar = (screenH - image.getHeight()) / 2;

            // The bar is drawn in three pieces: a 15 px left cap, a middle part whose width
            // follows the volume level, and a 10 px right cap at x 96.
            ImageUtil.drawRegion(g, 0, 0, 15, 10, xBar, yBar, 0, image);
            ImageUtil.drawRegion(g, 15, 0,
                    ((volBar.getLevel() * 77) / 90) - 2, 10, xBar + 15,
                    yBar, 0, image);
            ImageUtil.drawRegion(g, 96, 0, 10, 10, xBar + 96, yBar, 0,
                    image);

            paintFooter(g, false, true);
            return;
        }

        case 4: { // help

            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);

            g.setColor(16773120);
            g.drawString("\u6e38\u620f\u5e2e\u52a9", screenW >> 1, 2,
                    Graphics.TOP | Graphics.HCENTER);

            // Draws scrollEnd lines from startY, 18 px apart; the line limit set in setSubState
            // keeps the index inside the array.
            for (int i = 0; i < scrollEnd; i++) {

                g.drawString(helpPanel[i + startY], 25, 22 + i * 18,
                        Graphics.LEFT | Graphics.TOP);
            }

            paintFooter(g, false, true);
            return;
        }
        case 5: // about

            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);

            g.setColor(16773120);
            g.drawString("\u6e38\u620f\u5173\u4e8e", screenW >> 1, 2,
                    Graphics.TOP | Graphics.HCENTER);

            for (int i = 0; i < scrollEnd; i++) {

                g.drawString(aboutPanel[i + startY], 25, 22 + i * 18,
                        Graphics.LEFT | Graphics.TOP);
            }
            paintFooter(g, false, true);
            return;
        // Exit page, reached when sceneState is 6; run handles its keys by reading pressedKey
        // directly.
        case 6: // exit
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(ImageUtil.loadImage("/logo/last.png"), screenW / 2,
                    screenH / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xffffff);
            // After the first confirm, the page shows the portal text with confirm and exit
            // labels. Before that, it shows the yes/no question.
            if (isOk) {
                String[] str = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
                        "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.portal.example" };
                for (int i = 0; i < str.length; i++) {
                    g.drawString(str[i], screenW >> 1, 80 + i * 22,
                            Graphics.TOP | Graphics.HCENTER);
                }
                g.drawString("\u786e\u5b9a", 1, screenH - gameFont.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
                g.drawString("\u9000\u51fa", screenW - gameFont.stringWidth("\u9000\u51fa")
                        - 8, screenH - gameFont.getHeight(), Graphics.LEFT
                        | Graphics.TOP);

            } else {
                g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", screenW >> 1,
                        screenH >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u662f", 1, screenH - gameFont.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
                g.drawString("\u5426", screenW - gameFont.stringWidth("\u5426") - 3,
                        screenH
                                - gameFont.getHeight(), Graphics.LEFT
                                | Graphics.TOP);
            }
            break;
        // Car select: a grid image, lock icons over locked cars, a blinking frame on the chosen
        // car and four stat bars.
        case 11: { // car select
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);

            int i1 = (screenW - bgi[6].getWidth()) / 2;
            int j1 = (screenH - bgi[6].getHeight()) / 2;
            g.drawImage(bgi[6], i1, j1, Graphics.LEFT | Graphics.TOP);

            g.drawImage(bgi[7], i1 + 15, j1 + 9, Graphics.LEFT | Graphics.TOP);

            // lock icons over cars that are not unlocked yet
            for (int j = 0; j < carUnlocked.length; j++) {
                if (carUnlocked[j] == 0) {
                    // Lock icons use the grid spacing of 43 by 37. Example: car 5 is column 1, row
                    // 1, so the icon goes to i1 + 53, j1 + 45.
                    g.drawImage(bgi[13], (j % 4) * 43 + i1 + 10, (j / 4)
                            * 37 + j1 + 8, Graphics.LEFT | Graphics.TOP);
                }
            }

            // blinking selection frame
            this.animTick++;
            // animTick runs 1 to 10 and then 0, an 11-frame cycle. The frame is drawn when the
            // count is below 6, in 6 of the 11 frames.
            if (this.animTick > 10) {
                this.animTick = 0;
            }
            if (this.animTick < 6) {
                g.setColor(16773120);
                g.drawRect(this.carCol * 43 + i1 + 6, this.carRow
                        * 37 + j1 + 5, 35, 35);
            }

            // stat bars grow towards the selected car's values
            if (this.carIndex < 11) {
                // Each bar grows 3 px per frame up to the car's value in LevelTable columns 9 to
                // 12. Example: a value of 40 is reached on the 14th frame (39, then capped at 40).
                this.px += 3;
                if (this.px >= LevelTable.levels[this.carIndex][9]) {
                    this.px = LevelTable.levels[this.carIndex][9];
                }
                this.py += 3;
                if (this.py >= LevelTable.levels[this.carIndex][10]) {
                    this.py = LevelTable.levels[this.carIndex][10];
                }
                this.pw += 3;
                if (this.pw >= LevelTable.levels[this.carIndex][11]) {
                    this.pw = LevelTable.levels[this.carIndex][11];
                }
                this.ph += 3;
                if (this.ph >= LevelTable.levels[this.carIndex][12]) {
                    this.ph = LevelTable.levels[this.carIndex][12];
                }

                ImageUtil.drawRegion(g, 0, 0, this.px,
                        bgi[8].getHeight(), i1 + 65, j1 + 138, 0, bgi[8]);

                ImageUtil.drawRegion(g, 0, 0, this.py,
                        bgi[9].getHeight(), i1 + 65, j1 + 153, 0, bgi[9]);

                ImageUtil.drawRegion(g, 0, 0, this.pw,
                        bgi[10].getHeight(), i1 + 65, j1 + 167, 0, bgi[10]);

                ImageUtil.drawRegion(g, 0, 0, this.ph,
                        bgi[11].getHeight(), i1 + 65, j1 + 183, 0, bgi[11]);
            }

            // Car select and track select also draw the left soft-key icon, since both pages
            // accept a confirm.
            paintFooter(g, true, true);
            return;
        }
        // Track select: a strip of three track slots, a map with a crosshair for the chosen track,
        // an opening preview and a scrolling tip.
        case 12: { // track select
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);

            g.drawImage(bgi[12], 0, 0, Graphics.LEFT | Graphics.TOP);
            int j1 = 130;
            // Slots are 45 px apart, so the highlight for px 0 to 2 sits at x 20, 65 and 110.
            g.drawImage(bgi[20], this.px * 45 + 47 - 27, j1, Graphics.LEFT | Graphics.TOP);

            for (int k = 0; k < 3; k++) {
                // bgi[14] holds 5 track thumbnails side by side. Slot k shows cell (k + py) % 5.
                // Example: py 4 shows cells 4, 0 and 1 for tracks 4, 5 and 6.
                ImageUtil.drawRegion(g, (k + this.py) % 5
                        * bgi[14].getWidth() / 5, 0, bgi[14].getWidth()
                        / 5, bgi[14].getHeight(), 27 + k * 45,
                        j1 + 5, 0, bgi[14]);
                // The lock icon is tested against the track's own flag, so a locked track still
                // shows its thumbnail under the lock.
                if (trackUnlocked[k + this.py] <= 0) {
                    g.setClip(0, 0, screenW, screenH);
                    g.drawImage(bgi[13], 31 + k * 45, j1 + 5,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            // map marker and preview positions
            int[][] gch = { { 40, 70, 93, 52 }, { 89, 40, 71, 60 },
                    { 105, 100, 87, 35 }, { 135, 69, 43, 48 },
                    { 155, 80, 43, 58 } };
            // Clips the crosshair lines to the map band from y 15 to 119, so the lines running to
            // the edges stop at the band.
            int xMapBk = 0;
            int yMapBk = 15;
            int wMapBk = screenW;
            int hMapBk = 104;

            g.setClip(xMapBk, yMapBk, wMapBk, hMapBk);
            g.setColor(0x8c7d7b); // line color
            // Rows of gch are used per track modulo 5: the first pair is the marker position, and
            // the second pair plus 20 is the preview centre.
            int x = gch[this.trackIndex % gch.length][0];
            int y = gch[this.trackIndex % gch.length][1];

            g.fillArc(x - 2, y - 2, 4, 4, 0, 360); // current position

            g.setColor(0xffffff);
            g.drawRect(x - 10, y - 10, 20, 20);

            g.drawLine(0, y, x - 10, y);
            g.drawLine(x + 10, y, xMapBk + wMapBk, y);
            g.drawLine(x, 0, x, y - 10);
            g.drawLine(x, y + 10, x, yMapBk + hMapBk);
            x = gch[this.trackIndex % gch.length][2] + 20;
            y = gch[this.trackIndex % gch.length][3] + 20;

            // preview opens vertically before the image is shown
            this.pw += 5;
            // The preview opens 5 px per frame. Until pw reaches the image height, a white box of
            // height pw is drawn instead, centred on the same y.
            if (this.pw >= bgi[15 + this.trackIndex % 5].getHeight()) {
                this.pw = bgi[15 + this.trackIndex % 5].getHeight();
                g.drawImage(bgi[15 + this.trackIndex % 5], x - 49, y
                        - (this.pw / 2), Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(0xffffff);
                g.fillRect(x - 49 + 2, y - (this.pw / 2) + 2, 95,
                        this.pw - 3);
                g.drawRect(x - 49, y - (this.pw / 2), 98, this.pw);
            }

            g.setColor(0x8c7d7b);
            // Tick rulers on both sides of the preview, 10 px apart over 60 px, with longer marks
            // at the ends.
            g.drawLine((x - 49) - 8, y - 30, (x - 49) - 8, y + 30);

            g.drawLine((x - 49) - 8, y - 30, (x - 49) - 3, y - 30);
            g.drawLine((x - 49) - 8, y - 20, (x - 49) - 5, y - 20);
            g.drawLine((x - 49) - 8, y - 10, (x - 49) - 5, y - 10);
            g.drawLine((x - 49) - 8, y, (x - 49) - 5, y);
            g.drawLine((x - 49) - 8, y + 10, (x - 49) - 5, y + 10);
            g.drawLine((x - 49) - 8, y + 20, (x - 49) - 5, y + 20);
            g.drawLine((x - 49) - 8, y + 30, (x - 49) - 3, y + 30);

            g.drawLine((x + 49) + 8, y - 30, (x + 49) + 8, y + 30);
            g.drawLine((x + 49) + 8, y - 30, (x + 49) + 3, y - 30);
            g.drawLine((x + 49) + 8, y - 20, (x + 49) + 5, y - 20);
            g.drawLine((x + 49) + 8, y - 10, (x + 49) + 5, y - 10);
            g.drawLine((x + 49) + 8, y, (x + 49) + 5, y);
            g.drawLine((x + 49) + 8, y + 10, (x + 49) + 5, y + 10);
            g.drawLine((x + 49) + 8, y + 20, (x + 49) + 5, y + 20);
            g.drawLine((x + 49) + 8, y + 30, (x + 49) + 3, y + 30);

            // The tip is clipped to a 150 by 40 box at the bottom, which hides the scrolling text
            // outside it.
            g.setClip(13, 172, 150, 40);
            int tip_y = 175;
            ImageUtil.drawLabel(g, tipKey, 0, 0xff0000, 13, tip_y, Graphics.LEFT | Graphics.TOP);
            // scrolling tip text
            ImageUtil.drawLabel(g, tipValue, 0, 0x0fff00, 60 - this.ph,
                    tip_y + 14, Graphics.LEFT | Graphics.TOP);
            // The value is drawn at 60 - ph and ph grows 2 per frame, so the text moves left. Once
            // ph reaches the text width it starts again from 60.
            this.ph += 2;
            if (this.ph >= gameFont.stringWidth(tipValue)) {
                this.ph = 0;
            }

            paintFooter(g, true, true);
            return;
        }
        // Portal confirmation page; its keys are handled in run.
        case 13: {

            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(0xffffff);

            g.drawString("\u662f\u5426\u8fdb\u5165\u6e38\u620f\u9891\u9053", screenW / 2, 50,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\uff1f", screenW / 2, 75,
                    Graphics.TOP | Graphics.HCENTER);

            g.drawString("\u786e\u5b9a", 2, screenH - gameFont.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("\u8fd4\u56de", screenW - gameFont.stringWidth("\u8fd4\u56de")
                    - 5, screenH - gameFont.getHeight(), Graphics.LEFT
                    | Graphics.TOP);
            return;
        }
        }
    }

    // per-frame race logic: spawning, timer, car state machine, collisions
    private void updateRace() {
        try {
            // spawn rivals of the current track segment once they come into view
            int n = RaceCanvas.currentLevelIndex;
            int seg;
            // segmentAt finds the segment at the top of the viewport, and y1 is that segment's top
            // in map coordinates; only that segment's pattern is checked this frame.
            int y1 = (seg = myScene.segmentAt(mapOffsetY)) * this.myScene.segmentHeight;
            int oy;
            int[] ey = Rival.patterns[n][seg];
            for (int i = 0; i < ey.length / 3; i++) {
                // spawned[seg] becomes i + 1 when entry i is handled, so each entry spawns once
                // per race. The count advances even when the pool is full, so that entry is then
                // not spawned at all.
                if (spawned[seg] < (i + 1)) {
                    int ex = ey[i * 3] - 50;
                    // Pattern triples are (x, y, kind index). Example: screenH 220, segment 3 with
                    // segmentHeight 400, y 100 gives oy = 220 - 100 + 1200 = 1320. It spawns once
                    // mapOffsetY has scrolled to 1320 or less.
                    oy = screenH - ey[i * 3 + 1] + y1;
                    int nCar = ey[i * 3 + 2];
                    // Rival.lanes maps the pattern's kind and the current tier to a rival type. A
                    // negative value means that entry has no rival at this tier and is passed
                    // over.
                    int enemy = Rival.lanes[nCar][level];

                    if (enemy >= 0) {
                        if (mapOffsetY <= oy) {
                            int no;
                            if ((no = findFreeSlot(this.enemyList)) >= 0) {
                                this.enemyList[no].spawn(i, enemy, ex,
                                        oy, 0, -8);
                            }
                            spawned[seg] = (i + 1);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // A spawn error is printed and the rest of the frame still runs, so one bad pattern
            // entry does not stop the race.
            System.out.println("generator err:" + ex);
            ex.printStackTrace();
        }
        // While the start effect plays, nothing below runs: the timer, the car and the rivals all
        // wait.
        if (startEffect.isActive())
            return;

        // tick countdown timer
        if (!(finished || failed)) {
            // The timer stops once the race is finished or failed, so the time shown at the finish
            // stays fixed.
            this.timerVal++;
            if (this.timerVal > 35) {
                this.timerVal = 0;
                this.gameTimer--;
            }

            this.timerFraction += 12;
            if (this.timerFraction > 100) {
                this.timerFraction = 0;
            }

        }

        // crash respawn: wait a while, then put the car back on the track
        if (!this.myCar.isVisible()) {
            // The car stays hidden for 20 frames after a crash before it is put back.
            this.animTick++;
            if (this.animTick >= 20) {
                this.animTick = 0;

                // saved crash position if there is one, else beside the base position
                Car car = this.myCar;
                // savedPos[1] == 0 is the "no saved crash position" marker, so a crash recorded at
                // y 0 is treated as none. The else branch places the car beside basePos,
                // respawnGap*2 pixels to one side depending on edgeSide.
                if (car.savedPos[1] != 0) {
                    car.x = car.savedPos[0];
                    car.y = car.savedPos[1];
                } else {
                    switch (car.edgeSide) {
                    case 0:
                        car.x = car.basePos[0] + (car.respawnGap << 1);
                        car.y = car.basePos[1];
                        break;
                    case 1:
                        car.x = car.basePos[0] - (car.respawnGap << 1);
                        car.y = car.basePos[1];
                        break;
                    }

                }

                // After a respawn, the 20-frame delay holds the car in mode 0. savedPos is cleared
                // so a later respawn without a crash uses the base position.
                delay = 20;
                car.crashTick = 0;
                car.setMode(0);
                car.savedPos[0] = 0;
                car.savedPos[1] = 0;
            }
        }

        // crossing the finish line ends the stage
        Car carOb = this.myCar;

        if (RaceCanvas.finishCountdown == -1) {

            // speed is negative while moving up, so this tests whether the car's front will reach
            // endPos this frame. Example: endPos 100, length 30, speed -6 and y 135 give 99, which
            // is at most 100, so y becomes 136.
            if ((carOb.y - carOb.length + carOb.speed) <= carOb.canvas.myScene.endPos) {
                carOb.y = carOb.canvas.myScene.endPos + carOb.length
                        - carOb.speed; // adjust to exact finish line
                // Crossing the line starts a 20-frame countdown before the next track. finished
                // stops the timer and blocks the time-up failure.
                RaceCanvas.finishCountdown = 20;
                finished = true;
                carOb.setMode(0);
            }
        }

        // Only one countdown runs per frame, in this order: start delay, then finish countdown,
        // then respawn delay. The car state machine runs only when all three are idle.
        if (startDelay > 0) {
            startDelay--;

        } else if (RaceCanvas.finishCountdown > 0) {
            if (--RaceCanvas.finishCountdown == 0) {

                // After the finish, the game returns to track select with the next index via mode
                // 1, not straight into the next race.
                carOb.canvas.selectTrack(currentLevelIndex + 1, 1);

            }

        } else if (delay > 0) {
            delay--;
        } else {

            switch (carOb.carState) {
            case 0: {
                // Mode 0 only lasts one frame here; the next frame drives the car in mode 1.
                carOb.setMode(1);
                break;
            }
            // driving
            case 1: {
                // Driving: physics and the speed step run every frame, then the car either brakes
                // or accelerates.
                carOb.updatePhysics();
                carOb.applySpeed();

                // A failed race forces braking every frame, whatever keys are held.
                if (failed) {
                    carOb.slowDown();
                } else if (carOb.braking) {

                    carOb.slowDown();
                } else {
                    // speed up towards the car's maximum
                    if (carOb.stateTick >= carOb.accelFrames) {
                        // A speed of 0 counts as moving up, so a stopped car starts at -1. Speed
                        // steps one unit away from 0 every accelFrames frames, capped at the top
                        // speed. Example: accelFrames 3 and topSpeed 8 reach -8 after about 24
                        // frames.
                        carOb.stateTick = 0;
                        if (carOb.speed <= 0) {
                            carOb.speed--;
                            if (Math.abs(carOb.speed) >= Math.abs(carOb.topSpeed)) {
                                carOb.speed = -Math.abs(carOb.topSpeed);
                            }
                        } else {
                            carOb.speed++;
                            if (Math.abs(carOb.speed) >= Math.abs(carOb.topSpeed)) {
                                carOb.speed = Math.abs(carOb.topSpeed);
                            }

                        }

                    }
                    carOb.stateTick++;

                }

                break;
            }
            // hit: first part of the bounce
            case 2: {
                carOb.updatePhysics();

                carOb.applySpeed();

                // The first phase of the bounce lasts a quarter of the car's duration. Example:
                // duration 40 gives 10 frames before mode 3.
                if (carOb.stateTick >= (carOb.duration / 4)) {
                    carOb.setMode(3);
                }

                carOb.stateTick++;
                break;
            }
            // hit: slowing down the bounce
            case 3: {
                carOb.updatePhysics();
                carOb.applySpeed();
                // On every fourth frame, speed and sideSpeed each step one unit towards zero. The
                // car recovers only when sideSpeed is 0 and duration frames have passed.
                if (carOb.stateTick % 4 == 0) {
                    // speed is capped at 0 from below because the car moves with negative speed,
                    // so the bounce can only slow it, never reverse it.
                    carOb.speed++;
                    if (carOb.speed >= 0) {
                        carOb.speed = 0;
                    }
                    if (carOb.sideSpeed > 0) {
                        carOb.sideSpeed--;
                        if (carOb.sideSpeed <= 0) {
                            carOb.sideSpeed = 0;
                        }
                    } else {
                        carOb.sideSpeed++;
                        if (carOb.sideSpeed >= 0) {
                            carOb.sideSpeed = 0;
                        }
                    }

                }

                // Both conditions must hold, so a large sideways push can keep the car in mode 3
                // beyond duration until sideSpeed has reached 0.
                if (carOb.sideSpeed == 0 && carOb.stateTick >= carOb.duration) {
                    // recover to normal
                    carOb.setMode(0);
                }
                carOb.stateTick++;
                break;
            }
            // crashed
            case 4: {
                // A crashed car is stopped completely before recover is called.
                carOb.speed = 0;
                carOb.sideSpeed = 0;
                carOb.recover();
            }
            }
        }

        // exhaust follows the car
        carOb.exhaust.x = carOb.x + 1;
        // The exhaust keeps the same offset from the car that initState gave it.
        carOb.exhaust.y = carOb.y + 3;

        // update all active rivals
        for (int i = 0; i < enemyList.length; i++) {
            // Rivals move before collisions are tested, so the hit checks below use this frame's
            // positions.
            if (enemyList[i].isActive()) {
                enemyList[i].update();
            }
        }

        // detect car versus obstacle / pickup collisions
        handleCarHits();

        // detect obstacle versus obstacle collisions
        handleRivalHits();

        // car left the top of the map
        if (this.myCar.y < (-this.myCar.speed)) {
            // Once the car's y is smaller than its upward step, the next move would take it past
            // the top of the map. Example: speed -6 sets mode 5 once y is below 6.
            panelMode = 5;
        }

        // time is up
        if (!(this.gameTimer >= 0 || finished)) {
            // Time runs out only while the race is unfinished. The timer is clamped to 0 so the
            // HUD never shows a negative value.
            this.gameTimer = 0;
            this.timerFraction = 0;
            failed = true;
        }

        // While failed, braking is forced every frame. The lost panel appears only once speed has
        // come to 0, so the car rolls to a stop first.
        if (failed) {
            // The lost panel waits until braking has brought the car to 0.
            if (this.myCar.speed == 0) {
                panelMode = 4;
                System.out.println("FAIL!!!");

            }
        }
    }

    // key handling for the pages of the pause panel
    private void handleInput() {
        // Pause panel input, called from run while panelMode is 2; panelPage selects which page
        // handles the key.
        switch (panelPage) {
        case 0: {
            RaceCanvas GameCanvasOb2 = this;

            // While the exit dialog is open it takes every key: confirm or select leaves for the
            // main menu, cancel closes it, and other keys are ignored.
            if (GameCanvasOb2.confirmTool.isOpen()) {
                if (!RaceCanvas.isPressedKey(KEY_NUM_CFRM)
                        && !RaceCanvas.isPressedKey(KEY_FIRE)) {
                    if (RaceCanvas.isPressedKey(KEY_NUM_CNCL)) {
                        // press cancel
                        GameCanvasOb2.confirmTool.dismiss();
                        return;
                    }
                    break;
                }
                // press OK: back to the main menu
                Dialog.reset();
                // Sets the menu page before the scene, so the menu opens on its main page.
                GameCanvasOb2.setSubState(0);
                GameCanvasOb2.setState(3);
                GameCanvasOb2.confirmTool.dismiss();
                return;
            }
            if (RaceCanvas.isPressedKey(KEY_UP)
                    || RaceCanvas.isPressedKey(KEY_LEFT)) {
                // menu up
                menuCursor = menuCursor > 0 ? menuCursor - 1 : 3;
                // The cursor wraps over the four pause rows, 0 to 3; up and left move the same
                // way, as do down and right.
                return;
            } else if (RaceCanvas.isPressedKey(KEY_DOWN)
                    || RaceCanvas.isPressedKey(KEY_RIGHT)) {
                // menu down
                menuCursor = menuCursor < 3 ? menuCursor + 1 : 0;
                return;
            } else if (RaceCanvas.isPressedKey(KEY_FIRE)
                    || RaceCanvas.isPressedKey(KEY_NUM_CFRM)) {
                // Rows: 0 resumes the race, 1 opens settings, 2 opens help, 3 opens the exit
                // dialog.
                switch (menuCursor) {
                case 0: // return to race
                    GameCanvasOb2.setPanelMode(0);
                    return;
                case 1: // settings
                    GameCanvasOb2.setPanelPage(3);
                    return;
                case 2: // help
                    GameCanvasOb2.setPanelPage(4);
                    return;
                case 3: // confirm exit
                    // The dialog opens on top of page 0 and the cursor stays on row 3.
                    GameCanvasOb2.confirmTool.open(0);
                    break;
                }
                return;
            } else if (RaceCanvas.isPressedKey(KEY_NUM_CNCL)) {
                // return to race
                GameCanvasOb2.setPanelMode(0);
                return;
            }
            break;
        }
        case 1: {
            return;
        }
        case 2: {
            return;
        }
        case 3: {
            // settings page

            if (RaceCanvas.isPressedKey(KEY_NUM_CNCL)) { // return
                // Back returns to page 0 of the pause panel, not to the race.
                setPanelPage(0);
                return;
            }
            // Up and down are consumed and ignored here, so only left and right change the volume.
            if (!RaceCanvas.isPressedKey(KEY_UP)
                    && !RaceCanvas.isPressedKey(KEY_DOWN)) {
                if (RaceCanvas.isPressedKey(KEY_LEFT)) { // volume down
                    // Each press lowers the volume by 6. Reaching 0 or less sets the level and the
                    // target to 0. Example: level 4 becomes -2 and is then set to 0.
                    int t = this.volBar.level;
                    t -= 6;
                    this.volBar.setLevel(t);

                    if (t <= 0) {
                        this.volBar.setLevel(0);
                        this.volBar.setTarget(0);
                        return;
                    }
                    break;
                }
                if (RaceCanvas.isPressedKey(KEY_RIGHT)) { // volume up
                    int t;
                    // Raising from 0 also starts the music and sets isBgMusic, so a later resume
                    // from the pause scene restarts it.
                    if ((t = this.volBar.level) == 0) {
                        t += 6;
                        this.volBar.setLevel(t);
                        this.volBar.animate(0, t);
                        this.isBgMusic = true;
                        return;
                    }
                    t += 6;
                    this.volBar.setLevel(t);
                    return;
                }
            }
            break;
        }
        case 4: {
            // help key control
            if (RaceCanvas.isPressedKey(KEY_UP)) {
                // Scrolls one line per press within 0 to the line count minus scrollEnd.
                startY = moveClamped(startY, 0, helpPanel.length - scrollEnd,
                        KEY_UP);
                return;
            } else if (RaceCanvas.isPressedKey(KEY_DOWN)) {
                startY = moveClamped(startY, 0, helpPanel.length - scrollEnd,
                        KEY_DOWN);
                return;
            } else if (RaceCanvas.isPressedKey(KEY_NUM_CNCL)) { // return
                setPanelPage(0);
                return;
            }
            break;
        }
        case 5:
            return;
        case 6: {
            // Up, down, select and confirm are consumed without effect; only cancel returns to
            // page 0.
            if (!RaceCanvas.isPressedKey(KEY_UP)
                    && !RaceCanvas.isPressedKey(KEY_DOWN)
                    && !RaceCanvas.isPressedKey(KEY_FIRE)
                    && !RaceCanvas.isPressedKey(KEY_NUM_CFRM)
                    && RaceCanvas.isPressedKey(KEY_NUM_CNCL)) {
                setPanelPage(0);
            }
            break;
        }

        default:
            break;
        }

    }

    /**
     * Draws the race in layers, back to front: track, car, rivals, track overlay, effects, start
     * effect, then the HUD. Any draw error is printed and the rest of the frame is skipped.
     */
    private void paintRace(Graphics g) {

        try {
            g.setClip(0, 0, screenW, screenH);
            // Track and overlay are split so that parts of the track painted by paintOverlay cover
            // the car and rivals.
            myScene.paint(g);

            if (myCar.isVisible()) {
                myCar.paint(g);
            }

            for (int i = 0; i < enemyList.length; i++) {
                if (enemyList[i].isActive()) {
                    enemyList[i].paint(g);
                }
            }

            // track parts drawn above the cars
            myScene.paintOverlay(g);

            for (int i = 0; i < animList.length; i++) {
                if (animList[i].isActive()) {
                    animList[i].paint(g);
                }
            }

            if (startEffect.isActive()) {
                startEffect.paint(g);
            }


            // progress bar on the left edge
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(ui_bottom[8], 0, 0, Graphics.LEFT | Graphics.TOP);
            // The marker's y goes from h_top at the bottom of the map to 0 at the top. Example:
            // height 2000, h_top 100 and car y 1000 give 100 - 50 = 50.
            int h_top = (ui_bottom[8].getHeight() - 16);
            g.drawImage(ui_bottom[9], 0, h_top
                    - (((this.myScene.height - this.myCar.y) * h_top) / this.myScene.height),
                    Graphics.LEFT | Graphics.TOP);

            // bottom status bar (speed, timer, coins)
            g.setClip(0, 0, screenW, screenH);
            // The speed shown is |speed| * 20. Example: speed -6 displays 120.
            int speedShown = Math.abs((-this.myCar.speed) * 20);
            // The status bar image sits flush with the bottom edge of the screen, and the numbers
            // are drawn on it.
            int bar_baseline_y = (screenH - ui_bottom[0].getHeight());
            g.drawImage(ui_bottom[0], 0, bar_baseline_y, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenW, screenH);

            g.setClip(0, 0, screenW, screenH);
            g.setClip(0, 0, screenW, screenH);

            // current speed number
            ImageUtil.drawText(g, (speedShown) + "", 4, 5, 56,
                    (screenH - 9), ui_bottom[7]);

            g.setClip(0, 0, screenW, screenH);
            int textY = (screenH - 10);

            // time number
            g.setClip(0, 0, screenW, screenH);
            // The timer is split into three digits. Example: 100 gives 1, 0 and 0, and 7 gives 0,
            // 0 and 7.
            int timerHundreds = (this.gameTimer / 100);
            int timerTens = ((this.gameTimer % 100) / 10);
            int timerOnes = ((this.gameTimer % 100) % 10);
            ImageUtil.drawDigit(g, timerHundreds + "", 4, 7, 3, textY,
                    ui_bottom[4], false);
            ImageUtil
                    .drawDigit(g, timerTens + "", 4, 7, 8, textY, ui_bottom[4], false);
            ImageUtil
                    .drawDigit(g, timerOnes + "", 4, 7, 13, textY, ui_bottom[4], false);

            // fraction digits of the timer
            int fractionTens = ((this.timerFraction % 100) / 10);
            int fractionOnes = ((this.timerFraction % 100) % 10);
            ImageUtil.drawDigit(g, fractionTens + "", 4, 7, 20, textY, ui_bottom[4],
                    false);
            ImageUtil.drawDigit(g, fractionOnes + "", 4, 7, 25, textY, ui_bottom[4],
                    false);

            g.setClip(0, 0, screenW, screenH);
            // Separator image drawn between the whole and fraction timer digits.
            g.drawImage(ui_bottom[6], 30, (textY + 2), Graphics.LEFT | Graphics.TOP);

            // coin num
            g.setClip(0, 0, screenW, screenH);
            ImageUtil.drawText(g, (gold) + "", 4, 7, 121, (screenH - 10),
                    ui_bottom[5]);

        } catch (Exception ex) {
            // ignore any draw exception.
            System.out.println("gameDefaultDraw error =" + ex);
        }

        g.setClip(0, 0, screenW, screenH);
        g.setColor(0xff0000);

    }

    /**
     * load tips' key and value from tips String array.
     * 
     * @param tipIndex
     *            the index of the tips.
     */
    private static void loadTip(int tipIndex) {
        // tipIndex must be a valid index into ImageUtil.tips, and track select passes trackIndex
        // from 0 to 19.
        String tips = ImageUtil.tips[tipIndex];
        // Every tip must contain the separator character; otherwise indexOf returns -1 and
        // substring throws.
        int keyIndex = tips.indexOf("\uff1a");
        RaceCanvas.tipKey = tips.substring(0, keyIndex);
        RaceCanvas.tipValue = tips.substring(keyIndex + 1);
    }

    // returns the track edge point crossed at (x, y), or null; the side hit
    // is stored in track.hitType
    public final int[] findTrackPoint(LevelTable track, int x, int y) {

        // Returns the last edge crossing found across all obstacle rows, or null. Each row
        // covering y first sets hitType to -1 and a later row can overwrite an earlier result.
        int[] point = null;
        // Obstacles are stored as triples: image index (its sign is dropped for lookup), x offset
        // and shape index, with the shape's sign choosing straight or slanted edges.
        byte[] terrain = Track.obstacles[currentLevelIndex];

        for (int i = 0; i < terrain.length / 3; i++) {
            int trackY = myScene.rowY[i];
            int obstacle = Math.abs(terrain[3 * i]);
            int trackX = terrain[3 * i + 1];
            int shape = terrain[3 * i + 2];
            // A row applies when y lies below its top and within its image height, inclusive at
            // the bottom.
            if (y > trackY && y <= trackY + Track.trackImages[obstacle].getHeight()) {
                track.hitType = -1;
                int[] rect = Track.obstacleShapes[currentLevelIndex][Math.abs(shape)];
                if (shape >= 0) {
                    for (int j = 0; j < rect.length / 4; j++) {
                        int rectX = rect[4 * j] + trackX;
                        // Edge 0 is the left boundary: x left of it gives hitType 0. Edge 1 is the
                        // right boundary: x right of it gives hitType 1. The point returned is the
                        // edge x at this y.
                        if (j == 0) {
                            if (x < rectX) {
                                track.hitType = 0;
                                point = new int[] { rectX, y };

                            }
                        } else if (j == 1) {
                            if (x > rectX) {
                                track.hitType = 1;
                                point = new int[] { rectX, y };
                            }
                        }
                    }

                } else {
                    // slanted edges are checked step by step
                    for (int j = 0; j < rect.length / 4; j++) {
                        int rectX = rect[4 * j] + trackX;
                        int rectW = rect[4 * j + 2];
                        int rectH = rect[4 * j + 3];

                        int yOffsetinc;
                        int hStep;

                        // A slanted edge is cut into hStep bands of yOffsetinc px each. Example: w
                        // 10 and h 40 give 4 px bands, 10 of them. Neither w nor h may be 0, as
                        // both are divisors.
                        if (Math.abs(rectW) > Math.abs(rectH)) {
                            yOffsetinc = Math.abs(rectW) / Math.abs(rectH);
                            hStep = Math.abs(rectW) / yOffsetinc;

                        } else {
                            yOffsetinc = Math.abs(rectH) / Math.abs(rectW);
                            hStep = Math.abs(rectH) / yOffsetinc;
                        }

                        for (int k = 0; k < hStep; k++) {
                            int rectYA = trackY + k * yOffsetinc;
                            if (y > rectYA && y <= rectYA
                                    + yOffsetinc) {
                                int rectXA;
                                // The sign of w sets the slant direction. Example with hStep 10:
                                // band k gives rectX + k when w is negative and rectX + 10 - k
                                // otherwise.
                                if (rectW < 0) {
                                    rectXA = rectX + k;
                                } else {
                                    rectXA = rectX
                                            + (hStep - k);
                                }
                                if (j == 0) {
                                    if (x < rectXA) {
                                        track.hitType = 0;
                                        point = new int[] { rectXA, y };
                                    }
                                } else if (j == 1) {
                                    if (x > rectXA) {
                                        track.hitType = 1;
                                        point = new int[] { rectXA, y };
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return point;
    }

    // resolve hits between the player car and active obstacle/pickup actors
    private void handleCarHits() {
        // The car's bounds are taken once, before the loop, so several overlapping rivals are all
        // tested against the same box.
        int[] carB = this.myCar.getBounds();
        for (int i = 0; i < enemyList.length; i++) {
            if (enemyList[i].isActive()) {
                if (Car.overlaps(carB, enemyList[i]
                        .getBounds())) {
                    // time bonus pickup
                    if (enemyList[i].kind == 11) {
                        // Kind 11 is a time pickup: 10 is added to the timer and the pickup is
                        // collected.
                        this.gameTimer += 10;
                        enemyList[i].collect();
                    } // obstacle
                    else if (enemyList[i].kind != 12
                            && enemyList[i].kind != 13
                            && enemyList[i].kind != 14) {
                        // Any kind other than 11 to 14 starts the bounce in mode 2, and the rival
                        // is marked hit with the opposite push.
                        this.myCar.setMode(2);
                        // The car is pushed away from the rival's x, and the rival gets the
                        // opposite bounce. speed is cut to 5/6 with integer truncation towards
                        // zero. Example: -6 becomes -5, -1 becomes 0.
                        if (this.myCar.x < enemyList[i].x) {
                            // Example: steerStep 6 gives sideSpeed -5.
                            this.myCar.sideSpeed = -this.myCar.steerStep * 5 / 6;
                            this.myCar.speed = (this.myCar.speed * 5 / 6);
                            this.myCar.side = 0;
                            enemyList[i].bounce = 2;
                            enemyList[i].hit = true;
                        } else {
                            this.myCar.sideSpeed = (this.myCar.steerStep * 5 / 6);
                            this.myCar.speed = (this.myCar.speed * 5 / 6);
                            this.myCar.side = 1;
                            enemyList[i].bounce = -2;
                            enemyList[i].hit = true;

                        }
                    } // crash: remember car position for the respawn
                    else {
                        // Kinds 12, 13 and 14 crash the car. The position is saved so the respawn
                        // in updateRace puts the car back where it crashed.
                        myCar.savedPos[0] = myCar.x;
                        myCar.savedPos[1] = myCar.y;
                        myCar.setMode(4);
                    }
                }
            }
        }

    }

    // collide two active actors
    private void handleRivalHits() {
        // Every active pair is visited twice, as (i, j) and (j, i), and the second visit sets the
        // same bounces again. Only j's kind is tested, so meeting a rival of kind 12, 13 or 14
        // sends i into mode 4.
        for (int i = 0; i < enemyList.length; i++) {
            if (!enemyList[i].isActive()) {
                continue;
            }
            int[] Ki = enemyList[i].getBounds();
            for (int j = 0; j < enemyList.length; j++) {
                if (j == i || !enemyList[j].isActive()) {
                    continue;
                }
                if (Rival.overlaps(Ki, enemyList[j]
                        .getBounds())) {
                    if (enemyList[j].kind != 12
                            && enemyList[j].kind != 13
                            && enemyList[j].kind != 14) {
                        // general collision: push both apart
                        if (enemyList[i].x < enemyList[j].x) {
                            enemyList[i].bounce = -2;
                            enemyList[j].bounce = 2;
                            enemyList[i].hit = enemyList[j].hit = true;
                        } else {
                            enemyList[i].bounce = 2;
                            enemyList[j].bounce = -2;
                            enemyList[i].hit = enemyList[j].hit = true;

                        }
                    } else {
                        enemyList[i].setMode(4);
                    }
                }
            }
        }

    }

    /**
     * paint stripes.
     * 
     * @param g
     *            the graphic content.
     * @param x
     *            the left of the stripes.
     * @param y
     *            the top of the stripes.
     * @param w
     *            the width of the stripes.
     */
    public static void paintStripes(Graphics g, int x, int y, int w) {
        // Draws three rows of 5 px squares, each row starting with the other colour, to form a 15
        // px high checkerboard. Width left over after whole squares is not drawn. Example: w 23
        // draws 4 squares, 20 px.
        int wi = 5;
        int n = w / wi;
        int i = 0;
        for (i = 0; i < n; i++) {
            if (i % 2 == 0) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            g.fillRect(x + i * wi, y, wi, 5);
        }

        for (i = 0; i < n; i++) {
            if (i % 2 == 0) {
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(x + i * wi, y + 5, wi, 5);
        }

        for (i = 0; i < n; i++) {
            if (i % 2 == 0) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            g.fillRect(x + i * wi, y + 10, wi, 5);
        }
    }

    // adds the points of every rival of the given kind to the coins
    public final void collectItems(int kind) {
        // Each slot whose kind matches is counted, whether or not isActive reports it active.
        for (int i = 0; i < enemyList.length; i++) {
            if (enemyList[i].kind == kind) {
                gold += enemyList[i].points;
            }
        }
    }

    // return the index of the first free slot in the array, or -1 if all are in use
    public static int findFreeSlot(Particle[] obj) {
        // Takes enemyList and animList alike, as both element types are Particles. id -1 marks a
        // free slot, and the lowest free index is returned.
        int n = obj.length;
        for (int i = 0; i < n; i++) {
            if (obj[i].id == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mode 0 starts a race on track lvl, moving into the next tier when lvl passes the end of one.
     * Mode 1 stores lvl and returns to track select.
     */
    public final void selectTrack(int lvl, int sw) {
        switch (sw) {
        case 0: {
            RaceCanvas.currentLevelIndex = lvl;
            // Example: with 5 tracks per tier, lvl 5 gives level 1 and index 0. The tier is
            // recomputed from lvl alone, not added to the current level.
            if (lvl >= Track.tracks.length) {
                level = (currentLevelIndex / Track.tracks.length);
                currentLevelIndex %= Track.tracks.length;

                // Tier 4 or above means every tier is done, so the won panel is shown instead of a
                // race.
                if (level >= 4) {
                    setPanelMode(3);
                    return;
                }

            }

            // Panel mode 0 is set before the load, so the race runs as soon as the loading scene
            // hands over.
            Dialog.reset();
            setPanelMode(0);
            setState(4);
            break;
        }
        case 1: {
            // The index is stored without the tier reduction. setSubState(12) uses it to unlock
            // tracks up to it, and the next race through mode 0 reduces it.
            RaceCanvas.currentLevelIndex = lvl;

            setSubState(12);
            setState(3);
            break;
        }
        }
    }

    // draw the shared soft-key icons at the bottom
    private static void paintFooter(Graphics g, boolean drawLeft, boolean dialog) {

        // Both soft-key icons use bgi[23], which setState(4) keeps, so the footer can also be
        // drawn over the pause panel.
        Image cancel = bgi[23];
        int cancelW = cancel.getWidth();
        int cancelH = cancel.getHeight();
        int xCancel;

        // left key icon
        if (drawLeft) {
            xCancel = 3;
            // The left icon is drawn with transform 1 of the same image, 3 px from the left and 2
            // px above the bottom edge.
            ImageUtil.drawRegion(g, 0, 0, cancelW, cancelH, xCancel, (screenH - cancelH - 2), 1,
                    cancel);
        }

        // right key icon
        int yCancel = screenH - cancel.getHeight() - 2;
        g.setClip(0, 0, screenW, screenH);
        // The right icon is always drawn, 2 px in from the right and bottom edges.
        xCancel = screenW - cancelW - 2;
        g.drawImage(cancel, xCancel, yCancel, Graphics.LEFT | Graphics.TOP);
    }

    // move a cursor/offset by one step in the given direction, clamped
    // to [0, max]
    private static int moveClamped(int value, int min, int max, int key) {

        // Only max is used as the upper bound. Up and left stop at 0, while down and right stop at
        // max. Example: value 3 with max 3 and KEY_DOWN stays 3.
        int i = value;
        switch (key) {
        case KEY_UP:
        case KEY_LEFT:
            i = (i > 0) ? --i : 0;
            break;
        case KEY_DOWN:
        case KEY_RIGHT:
            i = (i < max) ? ++i : max;
            break;
        }
        return i;
    }

    // decrement a value that wraps 0 -> (max - 1)
    private static int wrapPrev(int value, int max) {
        // Returns value unchanged when max is 0 or less, which also avoids a modulo by zero.
        // Example: max 3 turns 0 into 2 and 2 into 1.
        int i = value;
        if (max <= 0) {
            return value;
        }
        --i;
        return (i < 0) ? (max - 1) : (i % max);
    }

    // increment a value that wraps (max - 1) -> 0
    private static int wrapNext(int t, int max) {
        // Example: max 3 turns 2 into 0 and 0 into 1. When max is 0 or less the value is returned
        // unchanged.
        if (max <= 0) {
            return t;
        }
        t = (t + 1) % max;
        return t;
    }

    /**
     * The platform calls this when the canvas is hidden. Music is silenced and the game moves to
     * the pause scene (5).
     */
    protected final void hideNotify() {
        // stop the music and show the pause screen
        System.out.println("<hideNotify>");
        // The splash runs before volBar is created, so the bar may still be null here.
        if (volBar != null) { // the splash comes before the music and its bar
            volBar.setTarget(0);
        }

        // A second hide while already paused keeps the scene saved the first time, so the resume
        // goes back to the real screen.
        if (scene != 5) {
            lastScene = scene;
        }
        // setState(5) runs initState, which clears animTick and sets the scene.
        setState(5);
        System.out.println("<hideNotify>");
    }

    /**
     * Showing the canvas again does not resume anything. The pause scene waits for a key in run.
     */
    protected final void showNotify() {
        System.out.println("<showNotify>");
    }

    /**
     * the canvas's working thread of updating game status.
     */
    public final void run() {
        // Each frame handles input for the current scene, then runs updateFrame, then paints.
        // Input therefore acts on the state that the same frame's logic and paint will see.
        while (gameActive) {
            try {
                long beginTime = System.currentTimeMillis();
                RaceCanvas playCanvasOb = this;
                switch (scene) {
                case 0: {

                    // The splash reads pressedKey itself; nothing here consumes it.
                    SplashScreen.handleKey(pressedKey);

                    break;
                }

                case 2: {

                    // at the end of the intro animation any key skips to the menu
                    if (bgi[2].getWidth() == playCanvasOb.animTick && anyKeyPressed()) {
                        // Skipping also clears all key state, so the key that skipped does not act
                        // in the menu.
                        playCanvasOb.setState(3);
                        pressedKey = 0;
                        heldKeys = 0;
                        tappedKeys = 0;
                    }
                    break;
                }
                case 3: {

                    RaceCanvas playCanvasOb1 = playCanvasOb;

                    switch (sceneState) {
                    // main menu
                    case 0: {
                        // Menu keys are accepted only after the sweep in paintMenu has finished;
                        // earlier presses stay pending in pressedKey.
                        if (bgi[3].getWidth() == playCanvasOb1.animTick) {
                            if (isPressedKey(KEY_UP)) {
                                // The cursor wraps over ImageUtil.menuItems, so moving up from the
                                // first row selects the last.
                                menuCursor = wrapPrev(menuCursor, ImageUtil.menuItems.length);
                            } else if (isPressedKey(KEY_DOWN)) {
                                menuCursor = wrapNext(menuCursor, ImageUtil.menuItems.length);
                            } else if (isPressedKey(KEY_FIRE) || isPressedKey(KEY_NUM_CFRM)) {
                                // Rows: 0 opens car select, 1 settings, 2 help, 3 about, and 4
                                // quits right away.
                                switch (menuCursor) {
                                case 0:
                                    playCanvasOb1.setSubState(11);
                                    break;
                                case 1:
                                    playCanvasOb1.setSubState(3);
                                    break;
                                case 2:
                                    playCanvasOb1.setSubState(4);
                                    break;
                                case 3:
                                    playCanvasOb1.setSubState(5);
                                    break;
                                case 4:
                                    quitGame();
                                    break;
                                }

                            }
                        }
                        break;
                    }
                    // option menu
                    case 3: {

                        // Back returns to the main menu without touching the volume.
                        if (isPressedKey(KEY_NUM_CNCL)) {
                            playCanvasOb1.setSubState(0);
                            break;
                        } // return menu
                        // Up and down are consumed and ignored; left and right change the volume
                        // in steps of 6, as on the pause settings page.
                        if (!isPressedKey(KEY_UP) && !isPressedKey(KEY_DOWN)) {
                            if (RaceCanvas.isPressedKey(KEY_LEFT)) {
                                // volume down
                                int t = playCanvasOb1.volBar.getLevel();
                                // Example: level 4 minus 6 is first stored as -2 and then set to 0
                                // with a target of 0.
                                t -= 6;
                                playCanvasOb1.volBar.setLevel(t);

                                if (t <= 0) {
                                    playCanvasOb1.volBar.setLevel(0);

                                    playCanvasOb1.volBar.setTarget(0);
                                }
                            } else if (RaceCanvas.isPressedKey(KEY_RIGHT)) {
                                // volume up
                                int t;
                                // Raising from 0 starts the music and sets isBgMusic; higher
                                // levels only change the level.
                                if ((t = playCanvasOb1.volBar.getLevel()) == 0) {
                                    t += 6;
                                    playCanvasOb1.volBar.setLevel(t);
                                    playCanvasOb1.volBar.animate(0, t);

                                    playCanvasOb1.isBgMusic = true;
                                } else {
                                    t += 6;
                                    playCanvasOb1.volBar.setLevel(t);

                                }
                            }
                        }
                        break;
                    }

                    // help
                    case 4: {
                        // Scrolls one line per key within 0 to the line count minus scrollEnd.
                        // Back can be tested in the same frame but matches only if no scroll key
                        // did.
                        if (isPressedKey(KEY_UP)) {
                            playCanvasOb1.startY = moveClamped(playCanvasOb1.startY, 0,
                                    helpPanel.length - playCanvasOb1.scrollEnd, KEY_UP);
                        } else if (isPressedKey(KEY_DOWN)) {
                            playCanvasOb1.startY = moveClamped(playCanvasOb1.startY, 0,
                                    helpPanel.length - playCanvasOb1.scrollEnd, KEY_DOWN);
                        }
                        if (isPressedKey(KEY_NUM_CNCL)) { // return
                            playCanvasOb1.setSubState(0);
                        }

                        break;
                    }

                    // about
                    case 5: {
                        // Same scrolling as help, bounded by the about text's line count.
                        if (isPressedKey(KEY_UP)) {
                            playCanvasOb1.startY = moveClamped(playCanvasOb1.startY, 0,
                                    aboutPanel.length - playCanvasOb1.scrollEnd, KEY_UP);
                        } else if (isPressedKey(KEY_DOWN)) {
                            playCanvasOb1.startY = moveClamped(playCanvasOb1.startY, 0,
                                    aboutPanel.length - playCanvasOb1.scrollEnd, KEY_DOWN);
                        }
                        if (isPressedKey(KEY_NUM_CNCL)) { // return
                            playCanvasOb1.setSubState(0);
                        }

                        break;
                    }
                    // exit
                    case 6: {
                        // Reads pressedKey without consuming it. With isOk set, confirm opens the
                        // portal and cancel quits; both end the loop.
                        if (isOk) {
                            switch (pressedKey) {
                            case KEY_NUM_CFRM:
                                // The platform request is made before the loop ends, and quitGame
                                // then runs after the loop.
                                openWebsite();
                                gameActive = false;
                                break;

                            case KEY_NUM_CNCL:
                                gameActive = false;
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        switch (pressedKey) {
                        case KEY_NUM_CFRM:
                            // pressedKey is cleared here so the same press does not reach the isOk
                            // branch on the next frame and open the portal at once.
                            isOk = true;
                            pressedKey = 0;
                            break;
                        case KEY_NUM_CNCL: // return
                            // Cancel rebuilds the menu through setState(3), which reloads the menu
                            // images and resets the cursor.
                            Dialog.reset();
                            playCanvasOb1.setSubState(0);
                            playCanvasOb1.setState(3);
                            isOk = false;
                            break;
                        default:
                            break;
                        }

                        break;

                    }

                    // car select
                    case 11: {
                        // up
                        if (isPressedKey(KEY_UP)) {
                            // Rows wrap over 3 and columns over 4, and carIndex is rebuilt from
                            // both after every move. Example: row 2, column 2 gives 10. The stat
                            // bars restart from 0 after every change.
                            playCanvasOb1.carRow = wrapPrev(playCanvasOb1.carRow,
                                    3);
                            playCanvasOb1.carIndex = (playCanvasOb1.carRow << 2)
                                    + playCanvasOb1.carCol;
                            playCanvasOb1.px = 0;
                            playCanvasOb1.py = 0;
                            playCanvasOb1.pw = 0;
                            playCanvasOb1.ph = 0;

                        }
                        // down
                        else if (isPressedKey(KEY_DOWN)) {
                            playCanvasOb1.carRow = wrapNext(playCanvasOb1.carRow,
                                    3);
                            playCanvasOb1.carIndex = (playCanvasOb1.carRow << 2)
                                    + playCanvasOb1.carCol;
                            playCanvasOb1.px = 0;
                            playCanvasOb1.py = 0;
                            playCanvasOb1.pw = 0;
                            playCanvasOb1.ph = 0;

                        }
                        // left
                        if (isPressedKey(KEY_LEFT)) {
                            // Left and right are tested after up and down, but since pressedKey
                            // holds one key, at most one move happens per frame.
                            playCanvasOb1.carCol = wrapPrev(playCanvasOb1.carCol,
                                    4);
                            playCanvasOb1.carIndex = (playCanvasOb1.carRow << 2)
                                    + playCanvasOb1.carCol;
                            playCanvasOb1.px = 0;
                            playCanvasOb1.py = 0;
                            playCanvasOb1.pw = 0;
                            playCanvasOb1.ph = 0;

                        } // right
                        else if (isPressedKey(KEY_RIGHT)) {
                            playCanvasOb1.carCol = wrapNext(playCanvasOb1.carCol, 4);
                            playCanvasOb1.carIndex = (playCanvasOb1.carRow << 2)
                                    + playCanvasOb1.carCol;
                            playCanvasOb1.px = 0;
                            playCanvasOb1.py = 0;
                            playCanvasOb1.pw = 0;
                            playCanvasOb1.ph = 0;

                        }
                        // ok key
                        if (isPressedKey(KEY_FIRE)
                                || isPressedKey(KEY_NUM_CFRM)) {
                            // A car can be taken only if its index is inside the table and it is
                            // unlocked. Confirming goes to track select.
                            if (playCanvasOb1.carIndex < 11) {
                                if (carUnlocked[playCanvasOb1.carIndex] > 0) {

                                    playCanvasOb1.setSubState(12);

                                }
                            }
                        }
                        if (isPressedKey(KEY_NUM_CNCL)) {
                            playCanvasOb1.setSubState(0);
                        }

                        break;
                    }
                    // track select
                    case 12: {
                        // Up and down are consumed and ignored on this page.
                        if (!isPressedKey(KEY_UP)) {
                            isPressedKey(KEY_DOWN);
                        }
                        // scroll left
                        if (isPressedKey(KEY_LEFT)) {

                            // The highlight moves inside the three visible slots, and at the left
                            // edge the strip scrolls instead. Example: px 0 and py 3 become px 0
                            // and py 2, with trackIndex 2.
                            playCanvasOb1.px--;
                            if (playCanvasOb1.px < 0) {
                                playCanvasOb1.px = 0;
                                playCanvasOb1.py--;
                                if (playCanvasOb1.py < 0) {
                                    playCanvasOb1.py = 0;
                                }
                            }

                            // trackIndex moves together with px + py and stops at 0, so it keeps
                            // matching the highlighted slot.
                            playCanvasOb1.trackIndex--;
                            if (playCanvasOb1.trackIndex <= 0) {
                                playCanvasOb1.trackIndex = 0;
                            }
                            loadTip(playCanvasOb1.trackIndex);

                            playCanvasOb1.pw = 0;
                            playCanvasOb1.ph = 0;

                        } // scroll right
                        else if (isPressedKey(KEY_RIGHT)) {
                            // At the right edge the strip scrolls, but py + px never goes past 19.
                            // Example: px 2 and py 17 stay at 17, and trackIndex stays at 19.
                            playCanvasOb1.px++;
                            if (playCanvasOb1.px > 2) {

                                playCanvasOb1.px = 2;

                                playCanvasOb1.py++;

                                if (playCanvasOb1.py + playCanvasOb1.px >= 20) {
                                    playCanvasOb1.py = 20 - playCanvasOb1.px - 1;
                                }

                            }

                            playCanvasOb1.trackIndex++;
                            if (playCanvasOb1.trackIndex >= 20) {
                                playCanvasOb1.trackIndex = 19;
                            }

                            loadTip(playCanvasOb1.trackIndex);

                            playCanvasOb1.pw = 0;
                            playCanvasOb1.ph = 0;

                        }
                        // ok key
                        if (isPressedKey(KEY_FIRE)
                                || isPressedKey(KEY_NUM_CFRM)) {
                            // Only an unlocked track starts a race; selectTrack mode 0 handles the
                            // tier split and the loading.
                            if (trackUnlocked[playCanvasOb1.trackIndex] > 0) {

                                playCanvasOb1.selectTrack(
                                        playCanvasOb1.trackIndex, 0);

                            }
                        }
                        if (isPressedKey(KEY_NUM_CNCL)) {
                            // Back goes to car select, which resets the car choice to 0.
                            playCanvasOb1.setSubState(11);
                        }

                        break;
                    }
                    // open the game portal and quit
                    case 13: {
                        // Confirm opens the portal and ends the loop; back returns to the main
                        // menu.
                        if (isPressedKey(KEY_NUM_CFRM)) {
                            openWebsite();
                            gameActive = false;

                        } else if (isPressedKey(KEY_NUM_CNCL)) { // return
                            playCanvasOb1.setSubState(0);
                        }

                        break;
                    }
                    }

                    break;
                }

                case 4: {
                    RaceCanvas playCanvasOb1 = playCanvasOb;
                    switch (panelMode) {
                    case 0: {
                        RaceCanvas playCanvasOb2 = playCanvasOb1;
                        // Back opens pause page 0. The steering code below still runs for this
                        // frame.
                        if (isPressedKey(KEY_NUM_CNCL)) {
                            playCanvasOb2.setPanelMode(2);
                            playCanvasOb2.setPanelPage(0);
                        }

                        Car car = playCanvasOb2.myCar;
                        switch (car.carState) {
                        case 0: {

                            // Before the race starts (mode 0), held left or right moves the car
                            // sideways only, with no forward motion.
                            if (isKeyPressed(KEY_LEFT)) {
                                car.move(-Math.abs(car.steerStep), 0);
                            } else if (isKeyPressed(KEY_RIGHT)) {
                                car.move(Math.abs(car.steerStep), 0);
                            }

                            break;
                        }
                        // driving: steer and brake
                        case 1: {

                            // Held keys steer every frame, and the car moves by speed along the
                            // track whether or not it steers.
                            if (isKeyPressed(KEY_LEFT)) {
                                // In driving mode, speed is passed as the per-frame movement along
                                // the track, so the car keeps moving while it steers. Holding down
                                // brakes.
                                car.move(-Math.abs(car.steerStep), car.speed);
                            } else if (isKeyPressed(KEY_RIGHT)) {
                                car.move(Math.abs(car.steerStep), car.speed);
                            } else {
                                car.move(0, car.speed);
                            }
                            // down
                            if (isKeyPressed(KEY_DOWN)) {
                                // Braking lasts only while down is held; updateRace reads this
                                // flag in mode 1.
                                car.braking = true;
                                break;
                            }
                            car.braking = false;
                            break;
                        }

                        // steering against the bounce ends it
                        case 2: {

                            // The bounce can be cut short only after 5 frames, and only by a tap.
                            // LEFT ends it while sideSpeed is negative, RIGHT while it is
                            // positive.
                            if (car.stateTick > 5) {
                                // Taps are consumed with isPressedKey, so holding a key does not
                                // end the bounce; the tap must match the direction of sideSpeed.
                                if (isPressedKey(KEY_LEFT)) {
                                    if (car.sideSpeed < 0)
                                        car.setMode(1);
                                } else if (isPressedKey(KEY_RIGHT) && car.sideSpeed > 0) {
                                    car.setMode(1);
                                }
                            }
                            break;
                        }
                        }
                        break;
                    }
                    case 2: {
                        RaceCanvas playCanvasOb2 = playCanvasOb1;
                        // All pause panel keys are handled by handleInput according to panelPage.
                        playCanvasOb2.handleInput();
                        break;
                    }
                    case 3: {
                        RaceCanvas playCanvasOb2 = playCanvasOb1;

                        // On the won panel only back reacts, returning to the main menu.
                        if (isPressedKey(KEY_NUM_CNCL)) {
                            // goto main menu
                            playCanvasOb2.setSubState(0);
                            playCanvasOb2.setState(3);

                        }
                        break;
                    }
                    case 4: {
                        RaceCanvas playCanvasOb2 = playCanvasOb1;
                        // Confirm retries the same track through a full load. Back returns to the
                        // menu.
                        if (isPressedKey(KEY_NUM_CFRM)) {
                            // retry the track
                            playCanvasOb2.setPanelMode(0);
                            playCanvasOb2.setState(4);
                            break;
                        }
                        if (isPressedKey(KEY_NUM_CNCL)) {
                            // goto main menu
                            playCanvasOb2.setSubState(0);
                            playCanvasOb2.setState(3);

                        }
                        break;
                    }
                    }

                    break;
                }

                case 5: {
                    // The key that resumes is not consumed here, so the restored scene may also
                    // act on it in a later frame.
                    if (anyKeyPressed()) {

                        // Restarts the music only if it was on, and reapplies the current level.
                        if (playCanvasOb.isBgMusic) {
                            playCanvasOb.volBar.animate(0, -1);
                            playCanvasOb.volBar.setLevel(playCanvasOb.volBar.getLevel());
                        }

                        if (scene == 7) {
                            break;
                        }

                        // Scenes other than the race are set up again through setState. The race
                        // is resumed by setting scene directly, so the car, rivals and timer
                        // continue where they stopped.
                        if (playCanvasOb.lastScene != 4) {
                            playCanvasOb.setState(playCanvasOb.lastScene);
                            break;
                        }
                        scene = 4;
                    }
                    break;

                }

                case 7:
                    // On scene 7 only back reacts, going to the intro; every other key is dropped
                    // each frame.
                    if (isPressedKey(KEY_NUM_CNCL)) {
                        playCanvasOb.setState(2);
                    }
                    pressedKey = 0;
                    break;
                }

                // Logic runs after input, so a scene change made by a key is prepared before this
                // frame's update and paint.
                updateFrame();

                // serviceRepaints waits until the pending paint is done, so paint never overlaps
                // the next frame's logic on this thread.
                if (scene != 7) {
                    repaint();
                    serviceRepaints();

                }

                // Targets 33 ms per frame, about 30 frames per second. A frame that runs long
                // still sleeps 1 ms so the event and loading threads get time.
                long fs = System.currentTimeMillis() - beginTime;
                Thread.yield();

                if (fs < 33) {
                    Thread.sleep(33 - fs);
                } else {
                    Thread.sleep(1L);
                }

            } catch (Exception exception) {
                // An exception in one frame is printed and the loop goes on with the next frame.
                exception.printStackTrace();
            }
        }

        // Reached once gameActive is cleared by the exit or portal pages.
        quitGame();
    }

    // quit the game
    private static void quitGame() {
        // Ends the game through the MIDlet's shared context; it is also called directly from the
        // main menu's last row.
        MyMIDlet.midletContext.exit();
    }

    // loads the status bar images that are not loaded yet
    public static void loadHudImages() {

        // Loads slot 0 and slots 4 to 9: when i reaches 1 it jumps to 4. Slots that are already
        // loaded are kept, so repeated calls cost nothing.
        for (int i = 0; i < ui_bottom.length; i++) {
            if (i == 1) {
                i = 4;
            }
            if (ui_bottom[i] == null) {
                // Paths are built from the slot index, so slot i comes from the statebar image
                // numbered i.
                ui_bottom[i] = ImageUtil.loadImage("/statebar/" + i
                        + ".png");
            }
        }
    }

    private static void openWebsite() {
        try {
            // platformRequest asks the device to open the address. If the device cannot, the
            // exception is printed and the exit goes on.
            MyMIDlet.midletContext
                    .platformRequest("http://games.portal.example/go");
        } catch (ConnectionNotFoundException ioe) {
            System.out.println("\u8bbf\u95ee\u7f51\u7ad9\u51fa\u9519" + ioe);
        }
    }
}
