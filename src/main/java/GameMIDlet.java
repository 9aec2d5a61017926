/*
 * Creates the canvas on the first startApp only, after copying the Mode and Hard properties into
 * GameCanvas statics so that the first race sees them. Each startApp then shows the canvas and
 * starts a fresh game thread; pauseApp and destroyApp stop that thread by clearing canvas.thread,
 * which ends run's loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the one GameCanvas and runs its game thread. */
public class GameMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        try {
            if (canvas == null) {
                // App properties: Mode (a number) and Hard (true or 1); absent means 0 and false.
                String mode = getAppProperty("Mode");
                String hard = getAppProperty("Hard");
                GameCanvas.mode = mode == null ? 0 : Integer.parseInt(mode.trim());
                GameCanvas.hard = hard != null && ("true".equalsIgnoreCase(hard.trim()) || "1".equals(hard.trim()));
                canvas = new GameCanvas();
            }
        } catch (Exception e) {
            // Loading errors, and a Mode that is not a number, surface as a RuntimeException
            // because startApp cannot throw them.
            throw new RuntimeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.thread = new Thread(canvas);
        canvas.thread.start();
    }

    protected void pauseApp() {
        canvas.thread = null;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.thread = null;
    }
}
