/*
 * Base class of the game tests. startGame boots the MIDlet once per JVM through MicroEmulator's
 * headless host and keeps the static canvas for every test class. newRace starts a fresh race
 * before each test. The helpers drive the stopped game by calling tick and the key callbacks
 * directly on the test thread, and read pixels from GameCanvas.screenImage.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once, as the README does but in MicroEmulator's headless host, waits for its
 * thread to run the race, then stops the thread so that each test can run ticks by hand.
 */
public abstract class RaceHarness {
    static GameCanvas canvas;
    static int startTicksSeen;

    @BeforeClass
    public static void startGame() throws Exception {
        // canvas is static, so later test classes reuse the game that is already loaded.
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "GameMIDlet"});
        canvas = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
        // Waits up to 100 x 50 ms for the player to move, which shows that the game thread has run
        // ticks.
        for (int wait = 0; wait < 100 && GameCanvas.player.trackPos == 0; wait++) {
            Thread.sleep(50);
        }
        startTicksSeen = GameCanvas.player.trackPos;
        Thread thread = canvas.thread;
        // Clearing thread ends run's loop; join waits for the tick in progress, so two threads
        // never tick at once.
        canvas.thread = null;
        thread.join();
    }

    @Before
    public void newRace() {
        // mode and hard go back to their defaults before each race.
        GameCanvas.mode = 0;
        GameCanvas.hard = false;
        GameCanvas.startRace();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            canvas.tick();
        }
    }

    /** Presses and releases a key between two ticks. */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        // keyPressed sets buttons, which the next tick still sees even though the key has been
        // released.
        canvas.keyReleased(keyCode);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Runs n ticks with a key held down. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        ticks(n);
        canvas.keyReleased(keyCode);
    }

    static Kart player() {
        return GameCanvas.player;
    }

    /** Puts the player at a distance (trackPos >> 8 units) with a speed, on the road's centre. */
    static void placePlayer(int distance, int speed) {
        Kart p = GameCanvas.player;
        // trackPos holds distance << 8; params[1] is set together with speed.
        p.trackPos = distance << 8;
        p.speed = p.params[1] = speed;
        p.posX = 0;
    }

    /** Whether any pixel of rows top to bottom - 1 has the colour. */
    static boolean shows(int colour, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 128; x++) {
                if (pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean listed(Kart k) {
        for (Kart s = GameCanvas.firstSprite; s != null; s = s.nextSprite) {
            if (s == k) {
                return true;
            }
        }
        return false;
    }

    /** Whether a spark or dust object is alive, with the animation unless it is -1. */
    static boolean sparkAlive(int animation) {
        for (int i = 0; i < GameCanvas.sparks.length; i++) {
            if (GameCanvas.sparks[i].alive && (animation < 0 || GameCanvas.sparks[i].animation == animation)) {
                return true;
            }
        }
        return false;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static final int UP = Canvas.UP;
    static final int FIRE = Canvas.FIRE;
}
