/*
 * Drives pursuers through GameCanvas.tick. Heat past thresholds[0] brings the rider (type 5, rank
 * 1), and heat past thresholds[3] brings the hoverer (type 10, rank 2). The loops set the player's
 * posX before each tick because the player's own update moves it. heat and chase put a pursuer in
 * a known state; the tests then check the state numbers, holdTicks, colours, phase, score and HUD
 * pixels that the updates produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pursuers brought by heat, and the race that is lost and started again. */
public class PursuersTest extends RaceHarness {
    /** Heat that, after the player's cooling in its own update, is the threshold plus extra. */
    static int heat(int threshold, int extra) {
        return TrackRenderer.thresholds[threshold] + TrackRenderer.thresholds[5] + extra;
    }

    /** Runs the race on the straight, the player held at posX, until the pursuer is in the state or gone. */
    static Kart chase(int heat, int posX, int state) {
        // Each chase begins from the same distance and speed, so the pursuer's path repeats from
        // test to test.
        placePlayer(128100, 80000);
        player().heat = heat;
        ticks(1);
        Kart pursuer = GameCanvas.tracked;
        // Runs at most 60 ticks; the pursuer returned may already have left the list if tracked
        // went null first.
        for (int t = 0; t < 60 && pursuer.state != state && GameCanvas.tracked != null; t++) {
            player().posX = posX;
            ticks(1);
        }
        return pursuer;
    }

    static final int LEFT = javax.microedition.lcdui.Canvas.LEFT;

    @Test
    public void huggingTheEdgeBringsTheRiderThatCatchesTheSlowPlayer() {
        int ticksToPursuer = 0;
        while (GameCanvas.tracked == null && ticksToPursuer++ < 100) {
            // Holding posX at roadHalfWidth keeps surface at 0 every tick; up to 100 ticks are
            // allowed for a pursuer to appear.
            player().posX = TrackRenderer.roadHalfWidth;
            ticks(1);
        }
        Kart pursuer = GameCanvas.tracked;
        assertEquals(5, pursuer.type);
        assertEquals(1, GameCanvas.rank);
        pursuer = chase(heat(0, 1), 40, 2);
        assertEquals("rides beside the player", 2, pursuer.state);
        int gap = pursuer.trackPos - player().trackPos;
        // The gap lies in the band that touches() uses: from 64000 to 12800 + 94720 ahead.
        assertTrue(gap > 64000 && gap < 12800 + 94720);
        int homing = pursuer.posX;
        ticks(3);
        assertTrue("homes on the player", pursuer.posX > homing);
        player().posX = TrackRenderer.roadHalfWidth;
        // At a speed of 20000 on the edge, the rider catches the player and the race ends in phase
        // 19.
        player().speed = player().params[1] = 20000;
        for (int t = 0; t < 30 && GameCanvas.phase == 0; t++) {
            player().posX = TrackRenderer.roadHalfWidth;
            ticks(1);
        }
        assertEquals("caught", 19, GameCanvas.phase);
        // Yellow in rows 28 to 45 is the end text that draw writes at y 30.
        assertTrue(shows(0xFFFF00, 28, 46));
    }

    @Test
    public void boostingOrAKnockToTheEdgeShakesTheRiderOff() {
        Kart pursuer = chase(heat(0, 1), 40, 2);
        // params[2] is the boost bar width that draw shows, and it is set again before every tick.
        player().params[2] = 1;
        for (int t = 0; t < 60 && GameCanvas.tracked != null; t++) {
            player().posX = 40;
            player().params[2] = 1;
            ticks(1);
        }
        assertNull(GameCanvas.tracked);
        assertEquals(0, GameCanvas.rank);
        assertEquals(1, GameCanvas.stats[0]);
        assertEquals(5000 + 100 * GameCanvas.stats[4] + 200 * GameCanvas.stats[5], GameCanvas.score);
        newRace();
        pursuer = chase(heat(0, 1), 40, 2);
        // A pursuer pushed to 20 inside the edge must reach state 98 and show message 35 within
        // one tick.
        pursuer.posX = TrackRenderer.roadHalfWidth - 20;
        ticks(1);
        assertEquals(98, pursuer.state);
        assertSame(GameCanvas.messages[35], GameCanvas.message);
    }

    @Test
    public void hotterBringsTheHovererWhoseMeterStopsThePlayer() {
        Kart pursuer = chase(heat(3, 1), 0, 2);
        assertEquals(10, pursuer.type);
        assertEquals(2, GameCanvas.rank);
        // With the player centred under the hoverer, holdTicks must grow by one each tick.
        for (int meter = 1; meter <= 6; meter++) {
            player().posX = 0;
            ticks(1);
            assertEquals(meter, pursuer.holdTicks);
        }
        player().speed = player().params[1] = 160000;
        // Steering left at 160000 must move the player out from under the hoverer within 8 ticks.
        canvas.keyPressed(key(LEFT));
        for (int t = 0; t < 8 && pursuer.holdTicks > 0; t++) {
            player().posX = 0;
            ticks(1);
        }
        canvas.keyReleased(key(LEFT));
        assertEquals("steering away resets the meter", 0, pursuer.holdTicks);
        player().speed = player().params[1] = 80000;
        for (int t = 0; t < 30 && pursuer.holdTicks == 0; t++) {
            player().posX = 0;
            ticks(1);
        }
        int[] colours = {65280, 16776960, 16744192, 16711680, 16777215};
        for (int meter = pursuer.holdTicks; meter <= 24; meter++) {
            assertEquals(meter, pursuer.holdTicks);
            // The colour changes every 4 ticks of the meter: meters 1 to 4 give 65280, meter 9
            // gives index (9 - 1) / 4 = 2, which is 16744192, and meters from 17 on stay at
            // 16777215.
            assertEquals(colours[Math.min(4, (meter - 1) / 4)], pursuer.color);
            if (meter < 24) {
                player().posX = 0;
                ticks(1);
            }
        }
        player().posX = 0;
        ticks(1);
        // One tick past 24 must set the player's flag 33554432; after that the race must end in
        // phase 18 with speed 0.
        assertTrue((player().flags & 33554432) != 0);
        for (int t = 0; t < 30 && GameCanvas.phase == 0; t++) {
            ticks(1);
        }
        assertEquals("locked on", 18, GameCanvas.phase);
        assertEquals(0, player().speed);
    }

    @Test
    public void theHovererClimbsUnderGatesAndSinksUnderTallOnes() {
        int[] data = TrackRenderer.spriteData;
        int low = -1;
        int tall = -1;
        // spriteData holds six ints per record and ends at a record whose sixth value is 0. Among
        // records whose fields 1 and 3 differ, the first with field 3 under 350 gives the low
        // distance and the first with field 3 of 350 or more gives the tall one.
        for (int i = 0; data[i * 6 + 5] != 0; i++) {
            if (data[i * 6 + 1] != data[i * 6 + 3]) {
                if (data[i * 6 + 3] < 350 && low < 0) {
                    low = data[i * 6 + 5];
                } else if (data[i * 6 + 3] >= 350 && tall < 0) {
                    tall = data[i * 6 + 5];
                }
            }
        }
        int[] gates = {low, tall};
        int[] states = {50, 51};
        for (int g = 0; g < 2; g++) {
            newRace();
            // The player starts 1500 distance units before the gate, with heat past thresholds[3]
            // to bring the hoverer.
            placePlayer(gates[g] - 1500, 60000);
            player().heat = heat(3, 1);
            ticks(1);
            Kart pursuer = GameCanvas.tracked;
            boolean seen = false;
            for (int t = 0; t < 60 && !seen; t++) {
                player().posX = 0;
                ticks(1);
                seen = pursuer.state == states[g];
            }
            assertTrue("state " + states[g], seen);
        }
    }

    @Test
    public void onePursuerAtATime() {
        placePlayer(128500, 100000);
        // heat(0, 0) leaves exactly thresholds[0] after cooling, and tick needs strictly more.
        player().heat = heat(0, 0);
        ticks(1);
        assertNull("heat must pass the threshold", GameCanvas.tracked);
        player().heat = heat(0, 1);
        ticks(1);
        Kart first = GameCanvas.tracked;
        assertEquals(5, first.type);
        // Even heat far past thresholds[3] brings no second pursuer while tracked is set.
        player().heat = 4096;
        ticks(1);
        assertSame(first, GameCanvas.tracked);
        int count = 0;
        for (Kart k = GameCanvas.firstSprite; k != null; k = k.nextSprite) {
            count += k.type == 5 || k.type == 10 ? 1 : 0;
        }
        assertEquals(1, count);
    }

    @Test
    public void aLostRaceStopsAndFireStartsANewOne() {
        placePlayer(128500, 100000);
        ticks(30);
        GameCanvas.phase = 19;
        int score = GameCanvas.score;
        assertTrue(score > 0);
        Kart rival = GameCanvas.focus;
        int at = rival.trackPos;
        int playerAt = player().trackPos;
        // UP (bit 0) is not among the keys that restart the race, so the race stays frozen.
        tap(key(UP));
        ticks(5);
        assertEquals("objects stop", at, rival.trackPos);
        assertEquals(playerAt, player().trackPos);
        assertEquals(19, GameCanvas.phase);
        assertTrue("text 19 in the top HUD", shows(0xFFFF00, 28, 46));
        Kart old = player();
        tap(key(FIRE));
        ticks(1);
        assertEquals(0, GameCanvas.phase);
        assertEquals(0, GameCanvas.score);
        // startRace builds a new player near the start.
        assertTrue(old != player() && player().trackPos < 10000);
        assertEquals(0, TrackRenderer.trackIndex);
    }
}
