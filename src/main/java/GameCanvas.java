/*
 * Runs the whole race on static state that it shares with Kart, TrackRenderer and SpriteSheet. The
 * constructor builds the off-screen image, the cosine table, the sheets from SPRITE.pak, and the
 * level records and texts from DATA.pak, then calls startRace. The game thread calls tick every 50
 * ms. While phase is 0, tick updates each listed object and unlinks the ones it drops, sets gear
 * and surface, spawns stage objects, resolves contacts with the player and brings pursuers. In
 * every phase it then updates the renderer, re-sorts the objects with order and redraws with draw.
 * The key callbacks only set bits that tick reads and clears, so each press is seen once per tick.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The one screen of the game: it loads the sheets and texts, runs a race one tick every 50 ms and
 * draws it into a 128 x 160 off-screen image. Rows 0 to 45 and 134 to 159 are the HUD.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Key bits: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE, 7 + n for KEY_NUMn. buttons holds the keys
     * pressed and releasedButtons the keys released since the last tick; heldButtons the keys down.
     */
    public static int buttons;
    public static int heldButtons;
    public static int releasedButtons;
    /**
     * Holds 65 bytes per level: tick reads byte 4 as the top gear, and from byte 5 on, five-byte
     * entries whose second byte << 10 is the speed that gear must pass.
     */
    public static byte[] levelData;
    public static int levelIndex;
    public static int gear;
    /**
     * Set to 0 while the player is at or beyond roadHalfWidth from the centre and -1 otherwise;
     * startRace and tick set it.
     */
    public static int surface = -1;
    public static short[][] tables;
    public static int[][] blendTable;
    public static int themeId;
    /**
     * Seeded with TrackRenderer.levelSeed by startRace, so the lanes that spawn picks repeat
     * whenever the seed does.
     */
    public static Random rng;
    /**
     * The open pak stream; it is null once the constructor has read DATA.pak, so openPak has
     * nothing to close.
     */
    public static DataInputStream resource;
    public static SpriteSheet[] sheets;
    public static Image screenImage;
    public static Graphics screen;
    /**
     * dirty asks draw to repaint the bottom boost HUD and hudDirty the top score HUD; draw clears
     * each flag after painting.
     */
    public static boolean dirty;
    public static boolean hudDirty;
    public static int score;
    public static int coins;
    public static int[] stats = new int[6];
    public static boolean hard;
    public static int mode;
    public static String[] messages;
    public static String message;
    /**
     * Ticks left before tick clears message; a value of 0 is never counted down.
     */
    public static int countdown;
    /**
     * 0 while racing; any other value freezes the objects and makes draw show messages[phase].
     */
    public static int phase;
    public static int selected = -1;
    public static boolean buildAllTransforms;
    /**
     * startRace sets this to 40 and each racing tick lowers it, so it reaches 0 after 40 ticks, 2
     * seconds at 50 ms a tick.
     */
    public static int startDelay;
    public static Kart player;
    public static Kart finishKart;
    public static Kart firstSprite;
    public static Kart kartHead;
    public static Kart spriteHead;
    public static Kart focus;
    public static Kart lapMarker;
    /**
     * A fixed pool of eight spark and dust objects handed out by obtain; draw draws and ages the
     * alive ones every frame.
     */
    public static Kart[] sparks;
    public static boolean boostPending;
    /**
     * The one pursuer: tick brings a new one only while this is null.
     */
    public static Kart tracked;
    /**
     * Set to 1 for the rider of type 5 and 2 for the hoverer of type 10; startRace sets it to 0.
     */
    public static int rank;
    public static Kart followTarget;
    public static boolean lapped;
    public static TrackRenderer renderer;
    /**
     * run keeps looping only while this field holds the running thread; setting it to null or to
     * another thread ends the loop after the current tick.
     */
    public Thread thread;

    public GameCanvas() throws IOException {
        setFullScreenMode(true);
        screenImage = Image.createImage(128, 160);
        screen = screenImage.getGraphics();
        screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The sheets are given the graphics only after the off-screen image exists, so they draw
        // into it.
        SpriteSheet.setGraphics(screen);
        // tables[2]: a cosine of 1024 steps and amplitude 32767 (the road's curves and rays).
        tables = new short[3][];
        tables[2] = new short[1024];
        for (int i = 0; i < 1024; i++) {
            // 1024 steps make a full turn: tables[2][256] is 0 and tables[2][512] is -32767.
            tables[2][i] = (short) (32767 * Math.cos(i * Math.PI / 512));
        }
        // Row 13: the percentages by which loadFrames mixes road tile 1 toward white and tile 0
        // toward black, two per theme.
        blendTable = new int[14][];
        blendTable[13] = new int[] {15, 15};
        sheets = new SpriteSheet[5];
        // The five sheets are consecutive entries of SPRITE.pak, so each readPak call takes the
        // next one in order.
        openPak("/SPRITE.pak", 0);
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = new SpriteSheet();
            sheets[i].load(readPak(null, i), true);
        }
        // Sheet 2 is the one drawn at a distance: three scaled copies, chosen by Kart.scale.
        sheets[2].buildLevels(4, 0, 1024, 128, 0);
        // openPak closes the sprite pak before opening this one.
        openPak("/DATA.pak", 0);
        levelData = readPak(null, 0);
        // Entry 1 holds one count byte, then that many UTF strings.
        DataInputStream texts = new DataInputStream(new ByteArrayInputStream(readPak(null, 1)));
        // Closing and clearing the stream leaves openPak nothing to close on a later call.
        resource.close();
        resource = null;
        messages = new String[texts.readUnsignedByte()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = texts.readUTF();
        }
        // startRace comes last because it builds karts from the sheets loaded above.
        startRace();
    }

    /** Opens a pak resource and skips to entry idx; each entry is a 4-byte length and its bytes. */
    public static void openPak(String name, int idx) throws IOException {
        if (resource != null) {
            resource.close();
        }
        resource = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
        for (int i = 0; i < idx; i++) {
            // Skips by each stored length: with idx 2 it reads entry 0's length and skips that
            // many bytes, then does the same for entry 1, leaving the stream at entry 2's length.
            resource.skipBytes(resource.readInt());
        }
    }

    /** Reads the next entry of the open pak into a new array. */
    public static byte[] readPak(byte[] content, int idx) throws IOException {
        content = new byte[resource.readInt()];
        // Reads exactly the stored number of bytes; readFully throws if the pak ends early.
        resource.readFully(content);
        return content;
    }

    public static void startRace() {
        if (renderer != null) {
            renderer.reset();
        }
        renderer = new TrackRenderer(levelIndex);
        // loadFrames is called with step numbers 0, 1, 2 and so on until it returns true, so its
        // work is done before the race starts.
        for (int i = 0; !renderer.loadFrames(0, i); i++) {
        }
        // The seed is read only after the renderer for levelIndex has been built.
        rng = new Random(TrackRenderer.levelSeed);
        firstSprite = kartHead = spriteHead = focus = tracked = followTarget = null;
        phase = gear = rank = score = coins = 0;
        stats = new int[6];
        buttons = heldButtons = releasedButtons = countdown = 0;
        message = null;
        boostPending = lapped = false;
        // Kart's shared statics are reset along with this class's, so a restart from tick behaves
        // like the first race.
        Kart.steerAngle = Kart.slideSpeed = Kart.drift = Kart.damage = Kart.stunTimer = Kart.tapWindow = 0;
        Kart.controlLocked = false;
        surface = -1;
        startDelay = 40;
        // The player is the first object built after firstSprite is cleared, and finishKart starts
        // as the same object.
        player = finishKart = new Kart(sheets[1], 1, null, true);
        // One rival per objData record: speed << 10, heat << 4, lane, profile; bytes 4 and 5 are
        // the lane bounds Kart reads.
        byte[] r = TrackRenderer.objData;
        // r.length / 7 drops a partial trailing record. Example: a record that starts with 80 and
        // 5 gives a speed of 81920 and a heat of 80.
        for (int i = 0; i < r.length / 7; i++) {
            new Kart(sheets[2], 4, new int[] {i, 0, (r[i * 7] & 255) << 10, (r[i * 7 + 1] & 255) << 4, r[i * 7 + 2], r[i * 7 + 3]}, true);
        }
        lapMarker = new Kart(sheets[2], 8, null, false);
        sparks = new Kart[8];
        for (int i = 0; i < sparks.length; i++) {
            sparks[i] = new Kart(sheets[4], -1, null, false);
        }
        // Both HUD areas are marked so that the first draw paints them.
        dirty = hudDirty = true;
    }

    /** Adds at the end of the list, so the player, listed first, moves before what it keeps in range. */
    public static void add(Kart k) {
        // The link is cleared first so that a kart which was listed before cannot bring its old
        // successors along.
        k.nextSprite = null;
        if (firstSprite == null) {
            firstSprite = k;
            return;
        }
        Kart last = firstSprite;
        while (last.nextSprite != null) {
            last = last.nextSprite;
        }
        last.nextSprite = k;
    }

    /**
     * Unlinks only the first match and leaves k.nextSprite as it was; a kart that is not in the
     * list leaves the list unchanged.
     */
    public static void remove(Kart k) {
        if (firstSprite == k) {
            firstSprite = k.nextSprite;
            return;
        }
        for (Kart s = firstSprite; s != null; s = s.nextSprite) {
            if (s.nextSprite == k) {
                s.nextSprite = k.nextSprite;
                return;
            }
        }
    }

    /** A spark or dust object that is not in use, its animation counters reset, or null. */
    public static Kart obtain() {
        for (int i = 0; i < sparks.length; i++) {
            if (!sparks[i].alive) {
                // The counters are reset because a pooled object keeps them from its last use, and
                // draw kills a spark once loopCount leaves 0.
                sparks[i].frameTime = sparks[i].frame = sparks[i].loopCount = 0;
                return sparks[i];
            }
        }
        // When all eight are in use, callers get null and must skip the effect.
        return null;
    }

    public static void insert(Kart k) {
        // Marks a pooled spark alive; draw then draws and ages it until its first loop ends.
        k.alive = true;
    }

    /** Mixes two ARGB 4444 colours nibble by nibble: pct 0 gives a, 100 gives b. */
    public static short mixColor(short a, short b, int pct) {
        int mixed = 0;
        for (int shift = 0; shift < 16; shift += 4) {
            int from = a >> shift & 15;
            // The shift binds looser than +, so the whole mixed nibble is shifted. Example: nibble
            // 4 toward 12 at pct 50 gives 4 + 8 * 50 / 100 = 8, and 12 toward 4 gives 12 + (-400 /
            // 100) = 8, since the division truncates toward zero.
            mixed |= from + ((b >> shift & 15) - from) * pct / 100 << shift;
        }
        return (short) mixed;
    }

    public static int sqrt(int n) {
        // Zero and negative inputs give 0; other results are truncated, so sqrt(99) is 9.
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    public static void showMessage(int id, int ticks) {
        // tick clears the text and marks the HUD when countdown reaches 0 after the given number
        // of ticks.
        message = messages[id];
        countdown = ticks;
        hudDirty = true;
    }

    /** A short tone; a missing audio device is no error. */
    public static void playSound(int sound, int channel, int volume, int loops) {
        try {
            // Plays MIDI note 72 + sound for 100 ms per loop at the given volume.
            Manager.playTone(72 + sound, 100 * loops, volume);
        } catch (Exception e) {
        }
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // serviceRepaints waits for paint, so the next tick never draws into screenImage while
            // it is being copied.
            serviceRepaints();
            try {
                // Each loop lasts 50 ms when the tick is shorter: a 30 ms tick sleeps 20 ms. A
                // tick of 50 ms or more still sleeps 1 ms.
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    public void tick() {
        // The race is over (phases 18 and 19): FIRE or 5 starts a new one.
        if (phase != 0 && (buttons & 4112) != 0) {
            // startRace sets phase back to 0, so the rest of this tick already runs the new race.
            startRace();
        }
        if (phase == 0) {
            if (startDelay > 0) {
                startDelay--;
            }
            // 4625 is UP, FIRE, 2 and 5 (bits 0, 4, 9 and 12); the press is noted only while the
            // player's flag 67108864 is set.
            if ((buttons & 4625) != 0 && (player.flags & 67108864) != 0) {
                boostPending = true;
            }
            for (Kart k = firstSprite, next; k != null; k = next) {
                // next is taken before k is updated or unlinked, so the walk goes on from the
                // right object.
                next = k.nextSprite;
                if (!k.updateState()) {
                    remove(k);
                } else {
                    k.advanceFrame();
                }
            }
        }
        int top = levelData[levelIndex * 65 + 4];
        // gear ends as the number of leading gear entries whose speed << 10 is below the player's
        // speed, at most top. Example: entries of 40 and 80 give 40960 and 81920, so a speed of
        // 60000 is gear 1.
        for (gear = 0; gear < top && (levelData[levelIndex * 65 + 5 + gear * 5 + 1] & 255) << 10 < player.speed; gear++) {
        }
        surface = Math.abs(player.posX) >= TrackRenderer.roadHalfWidth ? 0 : -1;
        if (phase == 0) {
            // Spawning and the contact tests run after every object has updated, so they use this
            // tick's positions.
            spawn();
            for (Kart k = firstSprite; k != null; k = k.nextSprite) {
                // The lap marker and the hoverer (type 10) never collide; every other object that
                // touches the player is pushed by collide, one at a time in list order.
                if (k != player && k != lapMarker && k.type != 10 && touches(k)) {
                    collide(k);
                }
            }
            // Heat brings one pursuer at a time: the one that hovers over the player past
            // thresholds[3], else the one that rides beside it past thresholds[0].
            if (tracked == null && player.heat > TrackRenderer.thresholds[3]) {
                tracked = new Kart(sheets[2], 10, null, true);
                rank = 2;
            } else if (tracked == null && player.heat > TrackRenderer.thresholds[0]) {
                tracked = new Kart(sheets[2], 5, null, true);
                rank = 1;
            }
        }
        // A drift or a charge raises dust at both wheels.
        if ((player.flags & 1572864) != 0) {
            // 6144 is 2048 | 4096, the two dust side bits that collide sets one at a time.
            player.flags |= 6144;
        }
        // This runs in every phase, also while the objects are frozen.
        renderer.updateVehicle(player);
        // order runs after all moves, so draw and the next tick see the lists sorted by this
        // tick's positions.
        order();
        // Presses and releases count for one tick only; heldButtons is changed only by the key
        // callbacks.
        buttons = releasedButtons = 0;
        // A countdown of 0 is never lowered, so a message shown that way stays until it is
        // replaced.
        if (countdown > 0 && --countdown == 0) {
            message = null;
            hudDirty = true;
        }
        draw();
    }

    /**
     * Builds the stage's objects that the player has come within viewScale << 11 of: the spawn
     * list from objCursor on, in a random lane, and the kind 12 objects not yet built.
     */
    public static void spawn() {
        int reach = player.trackPos + (TrackRenderer.viewScale << 11);
        // The loop stops at the first entry out of reach, so the list is taken in order and
        // objCursor only moves forward here.
        while (TrackRenderer.objCursor < TrackRenderer.objDistances.length && TrackRenderer.objDistances[TrackRenderer.objCursor] << 8 < reach) {
            Kart k = new Kart(sheets[2], TrackRenderer.objKinds[TrackRenderer.objCursor], null, true);
            k.trackPos = TrackRenderer.objDistances[TrackRenderer.objCursor++] << 8;
            // >>> 1 clears the sign bit, so the modulo picks a tile from 0 to tileCount - 1; the
            // lane is that tile's first value << 2.
            k.posX = TrackRenderer.tileData[(rng.nextInt() >>> 1) % TrackRenderer.tileCount][0] << 2;
        }
        for (int i = 0; i < TrackRenderer.objPositions.length; i++) {
            if (!TrackRenderer.objSpawned[i] && TrackRenderer.objPositions[i] < reach) {
                // objSpawned limits each kind 12 object to one build, whatever the order of the
                // positions.
                TrackRenderer.objSpawned[i] = true;
                int[] values = new int[5];
                // Each kind 12 object owns five consecutive objParams values.
                System.arraycopy(TrackRenderer.objParams, i * 5, values, 0, 5);
                new Kart(sheets[2], 12, values, true).trackPos = TrackRenderer.objPositions[i];
            }
        }
    }

    /**
     * An object touches the player when their half widths overlap and it is where it is drawn
     * level with the player: 64000 to 94720 ahead of player.trackPos + 12800, widened backward by
     * the player's speed so that nothing is jumped in one tick.
     */
    public static boolean touches(Kart k) {
        int ahead = k.trackPos - player.trackPos - 12800;
        // Example: with the player at trackPos 0 and speed 20000, ahead must lie from 44000 to
        // 94720, which puts k.trackPos from 56800 to 107520.
        return Math.abs(k.posX - player.posX) < k.halfWidth + player.halfWidth && ahead <= 94720 && ahead >= 64000 - player.speed;
    }

    /** Pushes the object away with the knock bit, and the player back the other way with dust on the object's side. */
    public static void collide(Kart k) {
        // An object at exactly the player's posX counts as being on the left (side -1).
        int side = k.posX > player.posX ? 1 : -1;
        k.params[0] = side * 24;
        k.flags |= 262144;
        if (k.type == 2 || k.type == 3 || k.type == 4 || k.type == 6) {
            k.params[1] = player.speed >> 1;
        }
        player.params[0] = -side * 12;
        // The player loses an eighth of its speed: 80000 becomes 70000, and an object of a listed
        // type gets 40000 in params[1].
        player.speed -= player.speed >> 3;
        // The dust bit is 2048 when the object is on the right and 4096 when it is on the left.
        player.flags |= side > 0 ? 2048 : 4096;
    }

    /**
     * Builds kartHead/nextNearby by increasing trackPos and spriteHead/nextNearer by decreasing
     * trackPos, the player left out, and finds the focus: the nearest rival ahead of the player.
     */
    public static void order() {
        kartHead = spriteHead = null;
        for (Kart k = firstSprite; k != null; k = k.nextSprite) {
            if (k == player) {
                continue;
            }
            // A new object goes in front of any with the same trackPos, at the head and further in
            // alike.
            if (kartHead == null || k.trackPos <= kartHead.trackPos) {
                k.nextNearby = kartHead;
                kartHead = k;
            } else {
                Kart at = kartHead;
                while (at.nextNearby != null && at.nextNearby.trackPos < k.trackPos) {
                    at = at.nextNearby;
                }
                k.nextNearby = at.nextNearby;
                at.nextNearby = k;
            }
        }
        // Only what is ahead of the player is drawn: a depth behind it would put it in the sky.
        focus = null;
        for (Kart k = kartHead; k != null; k = k.nextNearby) {
            if (k.trackPos > player.trackPos) {
                // kartHead is walked upward and each object is pushed onto the front, so
                // spriteHead lists the farthest object first.
                k.nextNearer = spriteHead;
                spriteHead = k;
                if (focus == null && k.type == 4) {
                    focus = k;
                }
            }
        }
    }

    public void draw() {
        // Rows 46 to 133 are the road area, cleared to the sky colour before the road is drawn
        // over it.
        screen.setClip(0, 46, 128, 88);
        screen.setColor(TrackRenderer.skyColor);
        screen.fillRect(0, 46, 128, 88);
        renderer.render(screen);
        // The player is drawn before the sparks, so the sparks appear over it.
        player.drawRelativeTo(null);
        for (int i = 0; i < sparks.length; i++) {
            if (sparks[i].alive) {
                sparks[i].drawSimple();
                sparks[i].advanceFrame();
                // A spark lives until advanceFrame finishes its first loop; obtain resets the
                // counter when the spark is reused.
                sparks[i].alive = sparks[i].loopCount == 0;
            }
        }
        screen.setClip(0, 0, 128, 160);
        // The top HUD repaints every tick while a message counts down or the race has ended, and
        // not only when it is marked.
        if (hudDirty || countdown > 0 || phase != 0) {
            hudDirty = false;
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 46);
            screen.setColor(0xFFFFFF);
            screen.drawString("SCORE " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
            screen.drawString("COINS " + coins, 2, 16, Graphics.TOP | Graphics.LEFT);
            // A nonzero phase shows messages[phase] in place of any timed message.
            String text = phase != 0 ? messages[phase] : message;
            if (text != null) {
                screen.setColor(0xFFFF00);
                screen.drawString(text, 64, 30, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The bottom HUD is repainted only when dirty is set; otherwise it keeps its last picture.
        if (dirty) {
            dirty = false;
            screen.setColor(0);
            screen.fillRect(0, 134, 128, 26);
            screen.setColor(0xFFFFFF);
            screen.drawString("BOOST", 2, 140, Graphics.TOP | Graphics.LEFT);
            // Draws params[3] pips 8 pixels apart from x 40; params[2] is the width of the orange
            // bar from x 84.
            for (int i = 0; i < player.params[3]; i++) {
                screen.fillRect(40 + i * 8, 142, 6, 6);
            }
            screen.setColor(0xFF8000);
            screen.fillRect(84, 142, player.params[2], 6);
        }
    }

    protected void paint(Graphics g) {
        // Only copies the finished frame; all drawing happens in tick on the game thread.
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The key bit of a key code: number keys first, then the game actions. */
    public int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // + binds tighter than <<, so KEY_NUM5 gives 1 << 12 = 4096.
            return 1 << 7 + keyCode - KEY_NUM0;
        }
        // getGameAction may throw IllegalArgumentException for a code that is not a key; such
        // codes, and unmapped ones, give 0 and are ignored.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // buttons keeps the press until the next tick clears it, so a key pressed and released
        // between two ticks still counts once.
        buttons |= bit;
        heldButtons |= bit;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        // The key stays in buttons if that tick has not run yet; only heldButtons drops it.
        heldButtons &= ~bit;
        releasedButtons |= bit;
    }
}
