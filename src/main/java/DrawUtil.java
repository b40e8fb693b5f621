/*
 * Holds the screen metrics and the Display as shared statics, written at startup by the MIDlet and
 * MatchScreen. It also gives thin helpers for drawing an untransformed image region, vibrating and
 * reading the clock.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static Display display;

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    public static void vibrate(int ms) {
        display.vibrate(ms);
    }

    public static int currentTime() {
        // The cast keeps only the low 32 bits of the millisecond clock, so the value wraps and
        // only short differences between readings are meaningful.
        return (int) System.currentTimeMillis();
    }
}
