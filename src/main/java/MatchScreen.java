/*
 * Runs the match on a full-screen canvas. The constructor writes the screen size into DrawUtil and
 * the fixed-point field statics, loads the HUD image and the newline-split texts, then builds and
 * resets ShotPhysics. start() spawns a thread that ticks the physics with the real elapsed
 * milliseconds, then repaints and waits for the paint, until stop() clears loop. tick, paint and
 * the key handlers are synchronized on the screen, so physics updates, drawing and input never run
 * at once.
 */
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The keep-up match: runs ShotPhysics frame by frame on the whole screen.
 */
public final class MatchScreen extends Canvas implements Runnable {

    // The field is the screen, in 20.12 fixed point
    public static int START_X;
    public static int GROUND_Y;
    public static int FIELD_WIDTH;
    public int stage = 1;
    public boolean vibrationEnabled = true;
    public Image hudImage;
    public GameFont bannerFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffff00);
    public GameFont scoreFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff);
    public String[] texts;
    public TextBuilder textBuilder = new TextBuilder();
    ShotPhysics physics;
    /**
     * volatile so that the loop thread sees stop()'s null on its next check rather than a cached
     * old value.
     */
    private volatile Thread loop;

    public MatchScreen() throws Exception {
        setFullScreenMode(true);
        DrawUtil.screenWidth = getWidth();
        DrawUtil.screenHeight = getHeight();
        DrawUtil.centerX = DrawUtil.screenWidth >> 1;
        // Pixels shifted left by 12 give 20.12 values: a 240 px wide screen gives FIELD_WIDTH
        // 983040 and START_X 491520, its centre.
        FIELD_WIDTH = DrawUtil.screenWidth << 12;
        GROUND_Y = DrawUtil.screenHeight << 12;
        START_X = FIELD_WIDTH >> 1;
        hudImage = Image.createImage("/hud.png");
        Reader in = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // A line is stored only when its '\n' is read, so text after the last newline is dropped.
        // drawHud reads texts[0] to texts[2], so the file needs at least three newline-terminated
        // lines.
        for (int c; (c = in.read()) != -1;) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        in.close();
        texts = new String[lines.size()];
        lines.copyInto(texts);
        physics = new ShotPhysics(this);
        physics.reset();
    }

    public void start() {
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        // Clearing loop makes run's identity check fail after the current frame, and the thread
        // ends; a later start() makes a new thread, which an old one cannot match.
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (loop == self) {
            long now = System.currentTimeMillis();
            // The first delta is near zero; later deltas also cover the 30 ms sleep plus tick and
            // paint time.
            tick((int) (now - last));
            last = now;
            repaint();
            // Blocks until the paint has run, so frames do not pile up behind a slow paint.
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void tick(int ms) {
        physics.update(ms);
        // A reached goal makes the next round, which reset() starts, the next stage
        if (physics.score >= physics.goalTarget && physics.goalTarget == stage * 15) {
            stage++;
        }
    }

    protected synchronized void paint(Graphics g) {
        g.setColor(0x4080ff);
        g.fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        physics.render(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        onKey(keyCode, true);
    }

    protected synchronized void keyReleased(int keyCode) {
        onKey(keyCode, false);
    }

    private void onKey(int keyCode, boolean pressed) {
        int action = getGameAction(keyCode);
        physics.onInput(action == LEFT, action == RIGHT, action == UP, action == DOWN, action == FIRE, pressed);
    }

    /**
     * Score and goal of the round, the score highlighted while flash. The goal is stage * 15, so
     * goal / 15 is the stage the round is played at even once stage has moved on.
     */
    public void drawHud(Graphics g, int score, int goal, boolean flash, boolean showGoal) {
        GameFont font = flash ? bannerFont : scoreFont;
        // All three strings share textBuilder's one buffer, reset before each, so each draw must
        // finish before the next reset.
        font.draw(g, textBuilder.reset().append(texts[0]).append(' ').append(score), 2, 2, Graphics.TOP | Graphics.LEFT);
        if (showGoal) {
            scoreFont.draw(g, textBuilder.reset().append(texts[1]).append(' ').append(goal), 2, 16, Graphics.TOP | Graphics.LEFT);
        }
        // Drawn right-anchored 2 px in from the right edge; a goal of 30 shows stage 2.
        scoreFont.draw(g, textBuilder.reset().append(texts[2]).append(' ').append(goal / 15), DrawUtil.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
    }
}
