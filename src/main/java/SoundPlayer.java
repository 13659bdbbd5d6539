/*
 * Loads the bundled Message.wav into a prefetched, realized media Player and plays it on demand.
 * The static ready flag tells whether the player was created without an exception. It also starts
 * a thread running this object.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    private Player player = null;

    private Thread thread = null;

    public static boolean ready = false;

    public SoundPlayer() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/Message.wav"), "audio/x-wav");
            player.prefetch();
            player.realize();
            thread = new Thread(this);
            thread.start();
            ready = true;
        } catch (Exception e) {
            ready = false;
            e.printStackTrace();
        }
        if (player == null) {
            ready = false;
        }
    }

    public final void play() {
        try {
            // A MediaException from start is printed and not rethrown, so a failed sound does not
            // interrupt the caller.
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void run() {

    }

}
