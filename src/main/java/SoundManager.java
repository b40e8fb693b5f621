import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resource /s{id}.wav of each sound id (2: hit and bounce, 6: ball dropped).
 */
public final class SoundManager {

    /**
     * Ids run 0 to 7; any other id throws inside the try and nothing plays.
     */
    private static final Player[] players = new Player[8];
    private static Player current;

    /**
     * Plays sound id loops times; interrupt stops the sound that is playing first.
     */
    public static void play(int id, int loops, boolean interrupt) {
        try {
            if (interrupt && current != null) {
                current.stop();
            }
            if (players[id] == null) {
                players[id] = Manager.createPlayer(SoundManager.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
                // Each player is created and realized on first use and kept for later plays.
                players[id].realize();
            }
            current = players[id];
            // Stopping and rewinding first makes a repeated sound start from its beginning.
            current.stop();
            current.setMediaTime(0);
            current.setLoopCount(loops);
            current.start();
        } catch (Exception e) {
            // A phone that cannot play the sound still plays the game
        }
    }

    public static void playOnce(int id) {
        play(id, 1, true);
    }
}
