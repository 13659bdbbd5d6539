/*
 * A timer task that, while holding UM.lock, lays out and repaints its ChatCanvas. It only does so
 * when the application is active, the canvas is active, and the canvas is the screen on display.
 * Errors are printed and not rethrown.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask {

    private ChatCanvas canvas;

    RepaintTask(ChatCanvas c) {
        canvas = c;
    }

    public final void run() {
        synchronized (UM.lock) {
            try {
                if (UM.active && ChatCanvas.isActiveCanvas(canvas) && UM.getCurrent() == ChatCanvas.getSelf(canvas)) {
                    canvas.layout();
                    canvas.repaint();
                    System.gc();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
