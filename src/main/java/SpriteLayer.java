/**
 * One region of a sprite set's image, drawn at an offset from the set; alpha 0 hides it.
 */
public final class SpriteLayer {

    public int image;
    public int sx;
    public int sy;
    public int width;
    public int height;
    public int x;
    public int y;
    /**
     * Only zero versus non-zero matters when drawing; any other value draws the region fully.
     */
    public int alpha = 255;
}
