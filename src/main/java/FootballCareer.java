import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class FootballCareer extends MIDlet {

    private static final Random random = new Random();
    private MatchScreen screen;

    protected void startApp() throws MIDletStateChangeException {
        DrawUtil.display = Display.getDisplay(this);
        // The screen is built once; a later startApp after pauseApp reuses it and only starts a
        // new frame thread.
        if (screen == null) {
            try {
                screen = new MatchScreen();
            } catch (Exception e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        DrawUtil.display.setCurrent(screen);
        screen.start();
    }

    protected void pauseApp() {
        screen.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randomRange(int min, int max) {
        // max must not be below min, or nextInt gets a bound under 1 and throws.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Sine of a whole number of degrees, 4096 = 1.0.
     */
    public static int sin(int deg) {
        // The cast truncates toward zero: cos(135) is about -2896.3 and gives -2896.
        return (int) (Math.sin(Math.toRadians(deg)) * 4096);
    }

    public static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 4096);
    }

    /**
     * True when segment a crosses segment b; the crossing point is then written to out[0], out[1].
     * Coordinates are 20.12 fixed point, so products are taken in long.
     */
    public static boolean intersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2, int[] out) {
        long adx = ax2 - ax1;
        long ady = ay2 - ay1;
        long bdx = bx2 - bx1;
        long bdy = by2 - by1;
        // d is zero for parallel or collinear segments, so overlapping collinear segments also
        // count as not crossing.
        long d = adx * bdy - ady * bdx;
        if (d == 0) {
            return false;
        }
        // a crosses b at a fraction ta / d of a and tb / d of b; both must lie in 0..1
        long ta = (bx1 - ax1) * bdy - (by1 - ay1) * bdx;
        long tb = (bx1 - ax1) * ady - (by1 - ay1) * adx;
        // With d made positive, the 0..d range test below holds for either turning direction.
        if (d < 0) {
            d = -d;
            ta = -ta;
            tb = -tb;
        }
        // Touching at an endpoint, with ta or tb equal to 0 or d, counts as crossing.
        if (ta < 0 || ta > d || tb < 0 || tb > d) {
            return false;
        }
        // out is written only when true is returned.
        out[0] = ax1 + (int) (adx * ta / d);
        out[1] = ay1 + (int) (ady * ta / d);
        return true;
    }
}
