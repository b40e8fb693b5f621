import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation of the player, played for its duration.
 * The data file holds, in DataInputStream form: a short image count and each image's resource
 * name (UTF); a short set count and, for each set, an int duration in ms, a short layer count
 * and, for each layer, the shorts image, sx, sy, width, height, x and y.
 */
public final class SpriteSet {

    public Image[] images;
    public SpriteLayer[] layers;
    public int offsetX;
    public int offsetY;
    private int duration;
    private int time;
    private boolean playing;

    public static SpriteSet[] load(String name) throws IOException {
        DataInputStream in = new DataInputStream(SpriteSet.class.getResourceAsStream(name));
        try {
            // Counts are signed shorts; a negative one throws NegativeArraySizeException.
            Image[] images = new Image[in.readShort()];
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage(in.readUTF());
            }
            SpriteSet[] sets = new SpriteSet[in.readShort()];
            for (int i = 0; i < sets.length; i++) {
                SpriteSet set = sets[i] = new SpriteSet();
                // Every set shares the one image array, so layer.image indexes the images listed
                // at the top of the file.
                set.images = images;
                set.duration = in.readInt();
                set.layers = new SpriteLayer[in.readShort()];
                for (int j = 0; j < set.layers.length; j++) {
                    SpriteLayer layer = set.layers[j] = new SpriteLayer();
                    layer.image = in.readShort();
                    layer.sx = in.readShort();
                    layer.sy = in.readShort();
                    layer.width = in.readShort();
                    layer.height = in.readShort();
                    layer.x = in.readShort();
                    layer.y = in.readShort();
                }
            }
            return sets;
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    public void start() {
        time = 0;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void advance(int ms) {
        // time keeps counting while stopped; start() sets it back to 0.
        time += ms;
    }

    public boolean isPlaying() {
        // Ends once time reaches duration; a duration of 0 or less never plays.
        return playing && time < duration;
    }

    public void draw(Graphics g) {
        for (int i = 0; i < layers.length; i++) {
            SpriteLayer layer = layers[i];
            if (layer.alpha != 0) {
                // Each layer's top-left corner sits at its offset from the set's position.
                DrawUtil.drawRegion(g, images[layer.image], layer.sx, layer.sy, layer.width, layer.height, offsetX + layer.x, offsetY + layer.y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
