/*
 * Drives whole races through the RaceHarness helpers, which advance the game a tick at a time,
 * press and release keys, and read back screen pixels and GameCanvas, Kart and TrackRenderer
 * state. Each test checks one rule of the race: the first frame and HUD, gears and steering,
 * curves and crests, boosts, braking, drifting, the road edge and crashes, the lap wrap, speed
 * awards, and the gear and surface limits. Where two runs are compared, newRace separates them and
 * both get the same number of ticks, so the input under test is the only difference.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The race's jobs, played through GameCanvas's tick and keys. */
public class RaceJobsTest extends RaceHarness {
    @Test
    public void raceStartsAndDraws() {
        assertTrue("the game thread ran the race", startTicksSeen > 0);
        ticks(40);
        assertEquals(TrackRenderer.skyColor, pixel(64, 50));
        int road = pixel(30, 128);
        // Grey here means the red byte equals the blue byte; the second part keeps a
        // ground-coloured pixel from passing.
        assertTrue("road grey", (road >> 16) == (road & 255) && road != TrackRenderer.groundColor);
        assertEquals("the player's kart", 0xDD2222, pixel(64, 128));
        assertTrue("roadside blocks", shows(TrackRenderer.colorB, 46, 134) || shows(TrackRenderer.colorC, 46, 134));
        assertTrue("score in the top HUD", shows(0xFFFFFF, 0, 14));
        // Boost icons sit 8 pixels apart from x 40 on row 143: the fifth icon's pixel at 40 + 4 *
        // 8 + 1 = 73 is lit and the sixth slot at 81 is black, so exactly five show.
        assertEquals("five boosts", 0xFFFFFF, pixel(40 + 4 * 8 + 1, 143));
        assertEquals(0, pixel(40 + 5 * 8 + 1, 143));
    }

    @Test
    public void acceleratesThroughGearsAndSteers() {
        ticks(60);
        // Sixty ticks of plain driving must carry the kart past the top speeds of gears 0 and 1.
        assertTrue(GameCanvas.gear >= 2);
        newRace();
        ticks(10);
        hold(key(Canvas.LEFT), 10);
        // Steering left makes posX positive and key 6 makes it negative; each run first gets 10
        // ticks to gain speed.
        assertTrue(player().posX > 0);
        newRace();
        ticks(10);
        hold(Canvas.KEY_NUM6, 10);
        assertTrue(player().posX < 0);
    }

    @Test
    public void curvesPushSidewaysAndCrestsJump() {
        // Curve sections are 1600 long, so 3 * 1600 + 100 lands 100 into section 3 and 5 * 1600 +
        // 100 into section 5; the stage gives those sections slopes of opposite sign (16 and -20),
        // so the sideways push must flip sign.
        placePlayer(3 * 1600 + 100, 80000);
        ticks(3);
        int pushed = player().posX;
        newRace();
        placePlayer(5 * 1600 + 100, 80000);
        ticks(3);
        assertTrue(pushed != 0 && Integer.signum(pushed) == -Integer.signum(player().posX));
        newRace();
        boolean bounced = false;
        boolean jumped = false;
        // The hills at the stage start must, within 150 ticks, both make the kart bounce and set
        // flag 131072.
        for (int i = 0; i < 150; i++) {
            ticks(1);
            bounced |= player().bounce > 0;
            jumped |= (player().flags & 131072) != 0;
        }
        assertTrue(bounced && jumped);
    }

    @Test
    public void boostsFivePerRace() {
        ticks(20);
        tap(key(FIRE));
        ticks(1);
        // params[3] counts the boosts left, here five down to four, and params[2] is the running
        // boost's time, nonzero while it lasts.
        assertEquals(4, player().params[3]);
        assertTrue(player().params[2] > 0);
        assertTrue("sparks", sparkAlive(-1));
        assertEquals("the running boost in the bottom HUD", 0xFF8000, pixel(85, 143));
        ticks(7);
        boolean sparksAgain = false;
        for (int i = 0; i < 2; i++) {
            ticks(1);
            sparksAgain |= sparkAlive(4);
        }
        assertTrue("sparks come again from the reused set", sparksAgain);
        // This run has had 20 + 1 + 7 + 2 = 30 ticks with a boost; the new race gets the same 30
        // ticks without one.
        int boosted = player().speed;
        newRace();
        ticks(30);
        assertTrue(boosted > player().speed);
        int taps = 0;
        // Spends every boost: key 5 is tapped only once the last boost has run out, posX is held
        // at 0 so the edge never slows the kart, and the 1000-tick cap ends the loop if the count
        // never reaches zero.
        for (int t = 0; t < 1000 && player().params[3] > 0; t++) {
            if (player().params[2] == 0) {
                tap(Canvas.KEY_NUM5);
                taps++;
            }
            player().posX = 0;
            ticks(1);
        }
        assertTrue(taps >= 4);
        assertEquals(0, player().params[3]);
        // With the count at zero, a tap on UP must not start a boost.
        placePlayer(128000, 100000);
        ticks(31);
        tap(key(UP));
        ticks(1);
        assertEquals("no boost left", 0, player().params[2]);
    }

    @Test
    public void brakeSlowsAndEndsBoost() {
        ticks(40);
        // Twenty ticks of braking after 40 must leave the kart slower than 60 ticks of plain
        // driving.
        hold(key(Canvas.DOWN), 20);
        int braked = player().speed;
        newRace();
        ticks(60);
        assertTrue(braked < player().speed);
        tap(key(FIRE));
        ticks(2);
        assertTrue(player().params[2] > 0);
        // A single tick of key 8 during a boost clears params[2] at once.
        hold(Canvas.KEY_NUM8, 1);
        assertEquals(0, player().params[2]);
    }

    @Test
    public void driftChargesSlidesFurtherWithDust() {
        ticks(40);
        // Both runs steer for 5 ticks (1 + 4 for the drift), so the wider slide and different
        // frame come from the drift alone.
        hold(key(Canvas.LEFT), 5);
        int steered = player().posX;
        int steeredFrame = player().animation;
        newRace();
        ticks(40);
        canvas.keyPressed(Canvas.KEY_NUM1);
        ticks(1);
        assertTrue("charge", (player().flags & 524288) != 0);
        assertTrue("dust", sparkAlive(-1));
        ticks(4);
        // After five ticks held, the charge (flag 524288) has become a full drift (flag 1048576).
        assertTrue("full drift", (player().flags & 1048576) != 0);
        assertTrue(player().posX > steered);
        assertNotEquals(steeredFrame, player().animation);
        canvas.keyReleased(Canvas.KEY_NUM1);
        ticks(1);
        assertEquals("letting go ends the charge", 0, player().flags & 524288);
    }

    @Test
    public void edgeHeatsDamagesAndCrashes() {
        ticks(30);
        int heat = player().heat;
        int health = Kart.health;
        int speed = player().speed;
        // posX equal to roadHalfWidth is off the road: surface 0 here, while one unit inside gives
        // -1 as gearAndSurfaceRules shows.
        player().posX = TrackRenderer.roadHalfWidth;
        ticks(1);
        assertEquals(0, GameCanvas.surface);
        assertTrue(player().heat > heat && Kart.health < health && player().speed < speed);
        // With health at 2, one more edge tick crashes the kart: flag 67108864 is set, the message
        // is text 28 and the player shows frame 10, the crashed tile.
        Kart.health = 2;
        player().posX = TrackRenderer.roadHalfWidth;
        ticks(1);
        assertTrue((player().flags & 67108864) != 0);
        assertSame(GameCanvas.messages[28], GameCanvas.message);
        assertEquals("crash frame", 10, player().animation);
        // posX 40 moves the kart off the edge while the crash runs out, allowing up to 100 ticks;
        // afterwards the kart blinks (stunTimer), sits at posX 0 and restarts at speed 256.
        player().posX = 40;
        int ticksCrashed = 0;
        while ((player().flags & 67108864) != 0 && ticksCrashed++ < 100) {
            ticks(1);
        }
        assertTrue("blinking", Kart.stunTimer > 0);
        assertEquals(0, player().posX);
        assertEquals(256, player().speed);
    }

    @Test
    public void boostKeyWhileCrashedRecoversQuickly() {
        ticks(30);
        Kart.health = 2;
        player().posX = TrackRenderer.roadHalfWidth;
        ticks(1);
        player().posX = 40;
        tap(key(FIRE));
        ticks(1);
        // A boost key during a crash only sets boostPending.
        assertTrue(GameCanvas.boostPending);
        int speed = 0;
        // speed keeps the value from the last crashed tick, so recovery must give two thirds of
        // it, e.g. 900 becomes 600.
        while ((player().flags & 67108864) != 0) {
            speed = player().speed;
            ticks(1);
        }
        assertFalse(GameCanvas.boostPending);
        assertEquals("keeps two thirds of its speed", speed * 2 / 3, player().speed);
    }

    @Test
    public void lapMarkerThenWrap() {
        // trackDistances ends at the lap length in stage units; shifting left by 8 gives trackPos
        // units.
        int lapEnd = TrackRenderer.trackDistances[TrackRenderer.trackDistances.length - 1] << 8;
        placePlayer(0, 100000);
        // This puts trackPos 10 short of the reach viewScale << 11 at which objects ahead are
        // built, as in spawnReachAndListEnd; one tick at speed 100000 crosses it, so the lap
        // marker, animation 4 of the object sheet, appears.
        player().trackPos = lapEnd - (TrackRenderer.viewScale << 11) - 10;
        ticks(1);
        assertTrue(listed(GameCanvas.lapMarker));
        assertEquals(4, GameCanvas.lapMarker.animation);
        while (!GameCanvas.lapped) {
            ticks(1);
        }
        // After the wrap trackPos is no more than one tick's travel past the start and the section
        // index is back at 0.
        assertTrue(player().trackPos <= player().speed);
        assertEquals(0, TrackRenderer.trackIndex);
        ticks(12);
        assertFalse("the marker goes once passed", listed(GameCanvas.lapMarker));
        ticks(20);
        assertTrue("the race goes on", player().trackPos > 1000000);
        newRace();
        // A stage whose last slope ends before the lap end: that slope runs on to the lap end.
        int slopes = TrackRenderer.slopeDistances.length - 1;
        // Dropping the final point leaves slopes entries, so slopes - 1 is the last index; 1000
        // units before the lap end the index must rest there.
        TrackRenderer.slopeDistances = java.util.Arrays.copyOf(TrackRenderer.slopeDistances, slopes);
        TrackRenderer.slopeValues = java.util.Arrays.copyOf(TrackRenderer.slopeValues, slopes);
        placePlayer((lapEnd >> 8) - 1000, 100000);
        ticks(1);
        assertEquals(slopes - 1, TrackRenderer.slopeIndex);
    }

    @Test
    public void speedAwards() {
        placePlayer(130000, 110000);
        ticks(26);
        // At speed 110000 for 26 ticks the first award brings 100 points, 15 coins and text 37; at
        // 160000 the higher award lifts the score to 300 with text 39, and 12 more ticks end the
        // message.
        assertEquals(100, GameCanvas.score);
        assertEquals(15, GameCanvas.coins);
        assertSame(GameCanvas.messages[37], GameCanvas.message);
        assertTrue("the message in the top HUD", shows(0xFFFF00, 28, 46));
        placePlayer(134000, 160000);
        ticks(26);
        assertEquals(300, GameCanvas.score);
        assertSame(GameCanvas.messages[39], GameCanvas.message);
        ticks(12);
        assertNull("the message ends", GameCanvas.message);
    }

    @Test
    public void gearAndSurfaceRules() {
        // levelData[4] is the top gear index and byte 6 is gear 0's top speed, scaled by << 10;
        // with the data MakeData writes these are 4 and 40 << 10 = 40960.
        int top = GameCanvas.levelData[4];
        int firstTop = (GameCanvas.levelData[5 + 1] & 255) << 10;
        placePlayer(130000, 0);
        ticks(1);
        // With the race over nothing moves, so the rules see the speed and place set here.
        GameCanvas.phase = 19;
        player().speed = firstTop;
        ticks(1);
        // A speed equal to a gear's top keeps that gear and one more moves up, so each gear's
        // limit is inclusive.
        assertEquals("a gear's own top speed", 0, GameCanvas.gear);
        player().speed = firstTop + 1;
        ticks(1);
        assertEquals(1, GameCanvas.gear);
        player().speed = 1 << 20;
        ticks(1);
        assertEquals("at most the top gear", top, GameCanvas.gear);
        // Surface -1 means on the road just inside the edge; exactly -roadHalfWidth is already 0,
        // matching the right edge.
        player().posX = -(TrackRenderer.roadHalfWidth - 1);
        ticks(1);
        assertEquals(-1, GameCanvas.surface);
        player().posX = -TrackRenderer.roadHalfWidth;
        ticks(1);
        assertEquals(0, GameCanvas.surface);
    }
}
