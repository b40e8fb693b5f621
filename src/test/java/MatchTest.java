/*
 * Drives the real MIDlet inside headless MicroEmulator. startMidlet boots it and polls until the
 * MatchScreen is current. Before each test, newRound stops the frame loop and resets stage and
 * physics, so a test advances frames only by calling tick itself. get and set reach ShotPhysics'
 * private int fields by reflection, key turns game actions into key presses, and kick charges and
 * releases against the falling ball. Because screen and physics are shared statics, each test
 * relies on newRound rather than on a fresh MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The match as MicroEmulator runs it: the MIDlet is started by the emulator, then each test stops
 * its frame loop and plays frames itself.
 */
public class MatchTest {

    /**
     * Set once by startMidlet and shared by every test.
     */
    private static MatchScreen screen;
    private static ShotPhysics physics;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // With the system class loader, the emulator loads the same MatchScreen class that this
        // test casts to.
        Headless.main(new String[] {"--usesystemclassloader", "FootballCareer"});
        // The emulator shows the MIDlet's screen through its event queue
        for (int t = 0; t < 5000 && screen == null; t += 50) {
            // Polls every 50 ms for up to 5 s; if the screen never appears, screen stays null and
            // the next statement throws NullPointerException.
            Thread.sleep(50);
            screen = (MatchScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        physics = screen.physics;
    }

    @Before
    public void newRound() throws Exception {
        screen.stop();
        // Gives the frame thread time to leave its 30 ms sleep and exit, so only this test calls
        // tick afterwards.
        Thread.sleep(100);
        // Set before reset so that the new round's goal is taken at stage 1, which the first test
        // asserts as 15.
        screen.stage = 1;
        physics.reset();
    }

    private static int get(String name) throws Exception {
        Field field = ShotPhysics.class.getDeclaredField(name);
        field.setAccessible(true);
        // getInt fails unless the field is an int, so only int fields of ShotPhysics can be read
        // this way.
        return field.getInt(physics);
    }

    private static void set(String name, int value) throws Exception {
        Field field = ShotPhysics.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(physics, value);
    }

    private static void key(int gameAction, boolean pressed) {
        if (pressed) {
            // getKeyCode turns the game action into a key code, and onKey maps it back with
            // getGameAction.
            screen.keyPressed(screen.getKeyCode(gameAction));
        } else {
            screen.keyReleased(screen.getKeyCode(gameAction));
        }
    }

    /** Charges while the falling ball drops from 100 to 30 px above the head, releases, and plays until the score changes. */
    private static void kick() throws Exception {
        // Distances are in 20.12, so 100 << 12 is 100 px above head.
        int head = MatchScreen.GROUND_Y - 16376 + ShotPhysics.ZONE1_TOP;
        // This loop has no time limit, so the ball must already be falling towards head when kick
        // is called.
        while (get("posY") < head - (100 << 12)) {
            screen.tick(20);
        }
        key(Canvas.FIRE, true);
        while (get("posY") < head - (30 << 12)) {
            screen.tick(20);
        }
        key(Canvas.FIRE, false);
        int score = physics.score;
        // Waits at most 2000 ms in 20 ms frames and stops early once the score changes.
        for (int t = 0; t < 2000 && physics.score == score; t += 20) {
            screen.tick(20);
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so that colours compare as plain RGB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsFieldPlayerFallingBallAndHud() throws Exception {
        assertEquals(0, physics.score);
        assertEquals(15, physics.goalTarget);
        int y = get("posY");
        screen.start();
        Thread.sleep(1500);
        screen.stop();
        Thread.sleep(100);
        assertTrue("the frame loop lets the ball fall", get("posY") > y);
        Image image = Image.createImage(DrawUtil.screenWidth, DrawUtil.screenHeight);
        // Painting into a mutable off-screen image lets single pixels be read back with getRGB.
        screen.paint(image.getGraphics());
        assertEquals("field", 0x208020, pixel(image, 2, DrawUtil.screenHeight - 2));
        assertEquals("player", 0xd02020, pixel(image, DrawUtil.centerX, DrawUtil.screenHeight - 50));
        boolean hud = false;
        for (int x = 0; x < 60; x++) {
            // drawHud draws the score at y 2, so row 8 of the first 60 columns crosses its white
            // text.
            hud |= pixel(image, x, 8) == 0xffffff;
        }
        assertTrue("score shown", hud);
    }

    @Test
    public void walkingStopsAtTheFieldEdges() throws Exception {
        key(Canvas.LEFT, true);
        // One 3000 ms step is enough to reach the wall, and the expected clamp leaves playerX plus
        // ZONES[0][0] at 0.
        screen.tick(3000);
        assertEquals(-ShotPhysics.ZONES[0][0], get("playerX"));
        physics.reset();
        key(Canvas.RIGHT, true);
        screen.tick(2000);
        // On the right, playerX plus ZONES[0][2] is expected to equal FIELD_WIDTH.
        assertEquals(MatchScreen.FIELD_WIDTH - ShotPhysics.ZONES[0][2], get("playerX"));
    }

    @Test
    public void chargedHeadKickScoresAndSendsTheBallUp() throws Exception {
        key(Canvas.FIRE, true);
        screen.tick(1000);
        // After 1000 ms of holding FIRE, the charge is expected below its 4096 top but above 3000.
        assertTrue("the charge turns back after its top", get("chargeLevel") < 4096 && get("chargeLevel") > 3000);
        key(Canvas.FIRE, false);
        physics.reset();
        kick();
        assertEquals(4, physics.score);
        assertEquals("head animation", 3, get("state"));
        assertEquals("+points popup", 1, get("popupPhase"));
        int y = get("posY");
        screen.tick(100);
        // y grows downwards, so a smaller posY after 100 ms means the ball is rising.
        assertTrue(get("posY") < y);
    }

    @Test
    public void specialKickStartsAtTheThresholdAndRunsOut() throws Exception {
        set("kickProgress", ShotPhysics.BONUS_THRESHOLD[0] - 4);
        // With kickProgress 4 below the threshold, this kick's progress crosses it. A special kick
        // of type 0 to 5 should then start and reset kickProgress to 0.
        kick();
        int kickType = get("kickType");
        assertTrue(kickType >= 0 && kickType <= 5);
        assertEquals(0, get("kickProgress"));
        // Kick types 0, 1 and 2 map to flight types 1, 2 and 3, and types 3 to 5 map to flight
        // type 0.
        assertEquals(new int[] {1, 2, 3, 0, 0, 0}[kickType], get("flightType"));
        Image image = Image.createImage(DrawUtil.screenWidth, DrawUtil.screenHeight);
        screen.paint(image.getGraphics());
        boolean banner = false;
        for (int x = DrawUtil.centerX - 20; x < DrawUtil.centerX + 20; x++) {
            // The banner is drawn in bannerFont's 0xffff00, looked for at row 22 within 20 px of
            // the centre.
            banner |= pixel(image, x, 22) == 0xffff00;
        }
        assertTrue("banner shown", banner);
        set("kickTimer", 100);
        // A 100 ms tick uses up the 100 ms left on kickTimer, so kickType and flightType return to
        // -1 and 0.
        screen.tick(100);
        assertEquals(-1, get("kickType"));
        assertEquals(0, get("flightType"));
    }

    @Test
    public void specialKicksChangeThePointsAndLetTheFeetCatch() throws Exception {
        set("kickType", 3);
        set("kickTimer", 20000);
        kick();
        // The same kick that scores 4 as a plain head kick scores 8 with kickType 3.
        assertEquals("double", 8, physics.score);
        physics.reset();
        set("kickType", 5);
        set("kickTimer", 20000);
        // The ball falls onto the left foot without a charge
        set("playerX", MatchScreen.START_X + (13 << 12));
        for (int t = 0; t < 6000 && physics.score == 0; t += 20) {
            screen.tick(20);
        }
        // With kickType 5, the uncharged catch on the left foot scores 6 and plays state 9.
        assertEquals(6, physics.score);
        assertEquals("left foot animation", 9, get("state"));
    }

    @Test
    public void droppedBallEndsTheRoundAndStartsANewOne() throws Exception {
        physics.score = 6;
        // score 6 is set directly, and no key is pressed, so the ball is left to drop until state
        // 12.
        while (get("state") != 12) {
            screen.tick(20);
        }
        // Waits up to 3 s for the dropped-ball state to end and a new round to begin.
        for (int t = 0; t < 3000 && get("state") == 12; t += 20) {
            screen.tick(20);
        }
        assertEquals(0, get("state"));
        assertEquals(0, physics.score);
        assertTrue("the ball falls from the top again", get("posY") < 20 << 12);
    }

    @Test
    public void reachedGoalMakesTheNextRoundTheNextStage() throws Exception {
        physics.score = 11;
        kick();
        // 11 plus the plain kick's 4 reaches the goal of 15 exactly.
        assertEquals(15, physics.score);
        while (physics.score != 0) {
            screen.tick(20);
        }
        // tick raised stage while the score was at the goal, so the round that reset starts has
        // goal 2 * 15 = 30.
        assertEquals(2, screen.stage);
        assertEquals(30, physics.goalTarget);
        screen.stage = 25;
        physics.reset();
        key(Canvas.FIRE, true);
        screen.tick(100);
        key(Canvas.FIRE, false);
        // At stage 25, a press and release is expected to leave chargeTimer at CHARGE_TIME[1].
        assertEquals("level 1 charge window", ShotPhysics.CHARGE_TIME[1], get("chargeTimer"));
    }

    @Test
    public void ballReflectsOffTheSideWalls() throws Exception {
        set("launchX", 4 << 12);
        set("launchY", 100 << 12);
        set("velX", -300);
        set("velY", 0);
        set("angleDeg", 180);
        set("airTime", 0);
        // Moving left at velX -300 from 4 px in, the ball crosses the left wall within 100 ms. The
        // bounce turns angle 180 into 0 and keeps its left bound at x 0 or more.
        screen.tick(100);
        int[] bounds = ShotPhysics.BALL_BOUNDS[0];
        assertTrue(get("posX") + bounds[0] >= 0);
        assertEquals(0, get("angleDeg"));
    }

    @Test
    public void kickTowardsANearWallIsSteepenedToLandInside() throws Exception {
        // At the left edge the ball meets the head 3 px left of its centre, which steers it left
        set("playerX", -ShotPhysics.ZONES[0][0]);
        set("launchX", -ShotPhysics.ZONES[0][0] - (3 << 12));
        kick();
        assertEquals(4, physics.score);
        int angle = get("angleDeg");
        int launchY = get("posY");
        do {
            screen.tick(20);
        } while (get("posY") < launchY);
        assertEquals("no wall was hit", angle, get("angleDeg"));
    }

    @Test
    public void segmentsIntersectOnlyWhereTheyCross() {
        int[] out = new int[2];
        assertTrue(FootballCareer.intersect(0, -4096, 0, 4096, -4096, 0, 4096, 0, out));
        // 4096 is 1.0, so the vertical and horizontal unit segments cross at the origin.
        assertArrayEquals(new int[] {0, 0}, out);
        // A sloped zone, crossed at a quarter of its width
        assertTrue(FootballCareer.intersect(-1 << 12, -10 << 12, -1 << 12, 10 << 12, -2 << 12, 0, 2 << 12, 4 << 12, out));
        // In whole units d is -80 and ta is -44, flipped to 80 and 44, so y = -10 + 20 * 44 / 80 =
        // 1.
        assertArrayEquals(new int[] {-1 << 12, 1 << 12}, out);
        // Segment a runs from y -2 to -1, so ta / d falls outside 0..1 and the test expects no
        // crossing.
        assertFalse("ends short of the zone", FootballCareer.intersect(0, -8192, 0, -4096, -4096, 0, 4096, 0, out));
        assertFalse("beside the zone", FootballCareer.intersect(8192, -4096, 8192, 4096, -4096, 0, 4096, 0, out));
        // Equal directions make d zero, so parallel segments return false before any division.
        assertFalse("parallel", FootballCareer.intersect(0, 0, 4096, 0, 0, 0, 8192, 0, out));
        // Field-sized values in 20.12 do not overflow
        assertTrue(FootballCareer.intersect(900000, 100000, 900000, 900000, 0, 500000, 1000000, 500000, out));
        // Products such as 800000 * 1000000 exceed the int range but fit in long, so the crossing
        // is exact.
        assertArrayEquals(new int[] {900000, 500000}, out);
    }

    @Test
    public void sineAndCosineTakeAnyWholeDegree() {
        assertEquals(4096, FootballCareer.sin(90));
        assertEquals(0, FootballCareer.sin(180));
        assertEquals(-4096, FootballCareer.sin(270));
        // sin(390) equals sin(30), 0.5 * 4096 = 2048, and truncating a result just under it gives
        // 2047, hence the tolerance of 1.
        assertEquals(2047, FootballCareer.sin(390), 1);
        assertEquals(-4096, FootballCareer.cos(180));
        assertEquals(0, FootballCareer.cos(90));
        // cos(135) * 4096 is about -2896.3, and the cast truncates towards zero to -2896.
        assertEquals(-2896, FootballCareer.cos(135), 1);
    }
}
