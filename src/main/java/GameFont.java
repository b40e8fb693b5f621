/*
 * Pairs a system font with one colour and draws strings or string buffers in it. The font and
 * colour are set on the Graphics before every draw, so whatever an earlier draw left set has no
 * effect.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font in one colour.
 */
public final class GameFont {

    private final Font font;
    private final int color;

    public GameFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void draw(Graphics g, StringBuffer text, int x, int y, int anchor) {
        draw(g, text.toString(), x, y, anchor);
    }
}
