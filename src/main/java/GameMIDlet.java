import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the one GameCanvas and runs its game thread. */
public class GameMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        try {
            if (canvas == null) {
                canvas = new GameCanvas();
            }
        } catch (Exception e) {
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
