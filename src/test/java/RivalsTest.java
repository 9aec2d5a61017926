/*
 * Checks rivals and contacts with the tick-driven harness: rival finds a rival by walking the
 * sprite list from GameCanvas.firstSprite for type 4 and a car index, and besidePlayer sets up a
 * side contact on the flat straight. The tests cover start positions and which rival holds the
 * focus, the markers drawn for rivals far ahead, the pushes, dust and awards that contacts
 * produce, the width and distance band GameCanvas.touches accepts, and the order of the nearby and
 * drawn lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rivals, their markers, and contacts between the player and the objects. */
public class RivalsTest extends RaceHarness {
    /**
     * Gives null when no rival with that car index is in the list.
     */
    static Kart rival(int carIndex) {
        for (Kart k = GameCanvas.firstSprite; k != null; k = k.nextSprite) {
            if (k.type == 4 && k.carIndex == carIndex) {
                return k;
            }
        }
        return null;
    }

    /** Puts rival 4 level with the player, a few units to one side, on the straight. */
    static Kart besidePlayer(int side) {
        placePlayer(130000, 100000);
        player().posX = 40;
        Kart r = rival(4);
        // 12800 + 80000 past the player's trackPos lies inside the band touches accepts (up to
        // 12800 + 94720 ahead), so the next tick is a hit.
        r.trackPos = player().trackPos + 12800 + 80000;
        r.posX = player().posX + side * 5;
        return r;
    }

    @Test
    public void rivalsStartAheadRaceAndAreCaught() {
        for (int c = 0; c < 5; c++) {
            // Shift binds looser than minus, so this reads 68340 << (9 - c): rival 0 starts 68340
            // << 9 = 34990080 ahead and rival 4 nearest at 68340 << 5 = 2186880.
            assertEquals(68340 << 9 - c, rival(c).trackPos);
            assertSame(GameCanvas.sheets[2], rival(c).sheet);
        }
        ticks(1);
        assertSame(rival(4), GameCanvas.focus);
        boolean slower = false;
        boolean changedLane = false;
        // Runs until rival 4 falls behind, at most 400 ticks, with the player centred; each
        // rival's lane params[2] must stay within the tile count and leave its starting lane at
        // least once, and rival 3 must be slower than the player at some point.
        for (int t = 0; t < 400 && rival(4).trackPos > player().trackPos; t++) {
            player().posX = 0;
            ticks(1);
            for (int c = 0; c < 5; c++) {
                changedLane |= rival(c).params[2] != TrackRenderer.objData[c * 7 + 2];
                assertTrue(rival(c).params[2] >= 0 && rival(c).params[2] < TrackRenderer.tileCount);
            }
            slower |= rival(3).speed < player().speed;
        }
        assertTrue("caught up", rival(4).trackPos < player().trackPos);
        assertTrue(slower && changedLane);
        // With rival 4 passed, the focus moves to rival 3, the next one ahead.
        ticks(1);
        assertSame(rival(3), GameCanvas.focus);
    }

    @Test
    public void markersShowForRivalsFarAhead() {
        ticks(5);
        assertTrue("the focused rival's marker", shows(0xFFFF00, 46, 134));
        assertTrue("the others' markers", shows(0xFFFFFF, 46, 134));
        Kart focus = GameCanvas.focus;
        // 40000 ahead lies within 61200, so this rival keeps the focus but loses its marker.
        focus.trackPos = player().trackPos + 40000;
        ticks(1);
        assertSame(focus, GameCanvas.focus);
        assertFalse("no marker within 61200", shows(0xFFFF00, 46, 134));
    }

    @Test
    public void hittingARivalPushesBothApartWithDust() {
        besidePlayer(1);
        ticks(1);
        int speedAfterHit = player().speed;
        Kart r = rival(4);
        // With the rival 5 units to the right it gets a push of 24 and flag 262144, and the player
        // -12 with dust on spark 1; from the left the player's push becomes 12 with spark 3.
        assertEquals(24, r.params[0]);
        assertTrue((r.flags & 262144) != 0);
        assertEquals(-12, player().params[0]);
        assertTrue("dust on the left", sparkAlive(1));
        newRace();
        placePlayer(130000, 100000);
        player().posX = 40;
        ticks(1);
        // The same placement without a rival must end faster, so the hit costs speed.
        assertTrue(speedAfterHit < player().speed);
        newRace();
        besidePlayer(-1);
        ticks(1);
        assertEquals(12, player().params[0]);
        assertTrue("dust on the right", sparkAlive(3));
    }

    @Test
    public void rivalKnockedToTheEdgeGivesTheAward() {
        // Up to 10 ticks run until stats[1] records the rival pushed within 50 of the edge, worth
        // 5000 points and text 29.
        GameCanvas.hard = true;
        Kart r = besidePlayer(1);
        for (int t = 0; t < 10 && GameCanvas.stats[1] == 0; t++) {
            ticks(1);
        }
        assertTrue(Math.abs(r.posX) >= TrackRenderer.roadHalfWidth - 50);
        assertEquals(1, GameCanvas.stats[1]);
        assertEquals(5000, GameCanvas.score);
        assertSame(GameCanvas.messages[29], GameCanvas.message);
    }

    @Test
    public void contactNeedsWidthAndBand() {
        placePlayer(130000, 20000);
        Kart k = new Kart(GameCanvas.sheets[2], 2, null, false);
        // Contact needs the posX gap strictly below the sum of half widths: widths - 1 touches,
        // widths does not.
        int widths = k.halfWidth + player().halfWidth;
        k.posX = widths - 1;
        // The band ahead ends at 12800 + 94720 past the player's trackPos; one unit more fails.
        k.trackPos = player().trackPos + 12800 + 94720;
        assertTrue(GameCanvas.touches(k));
        k.posX = widths;
        assertFalse(GameCanvas.touches(k));
        k.posX = -(widths - 1);
        k.trackPos++;
        assertFalse("past the band", GameCanvas.touches(k));
        // The band behind starts at 12800 + 64000 minus the player's speed, here 12800 + 44000;
        // one unit less fails.
        k.trackPos = player().trackPos + 12800 + 64000 - 20000;
        assertTrue("widened backward by the speed", GameCanvas.touches(k));
        k.trackPos--;
        assertFalse(GameCanvas.touches(k));
    }

    @Test
    public void listsAreOrderedWithoutThePlayer() {
        // Rival 2 becomes the nearest rival ahead and rival 0 drops behind the player.
        rival(2).trackPos = player().trackPos + 100000;
        rival(0).trackPos = player().trackPos - 100000;
        ticks(1);
        int count = 0;
        // The nearby list holds the five rivals but not the player, in rising trackPos.
        for (Kart k = GameCanvas.kartHead; k != null; k = k.nextNearby, count++) {
            assertNotSame(player(), k);
            assertTrue(k.nextNearby == null || k.nextNearby.trackPos >= k.trackPos);
        }
        assertEquals(5, count);
        // The drawn list runs in falling trackPos; counting 5 down to 1 shows it holds four, with
        // rival 0 behind the player left out.
        for (Kart k = GameCanvas.spriteHead; k != null; k = k.nextNearer, count--) {
            assertTrue(k.nextNearer == null || k.nextNearer.trackPos <= k.trackPos);
        }
        assertEquals("the rival behind is not drawn", 1, count);
        assertSame(rival(2), GameCanvas.focus);
    }

    @Test
    public void modeOneStartsRivalsNearWithHalfTheirHeat() {
        // Mode 1 starts rivals 68340 << (4 - c) ahead, so rival 4 at 68340 and rival 0 at 1093440,
        // and stores heat as value << 3 where the stage record uses value << 4.
        GameCanvas.mode = 1;
        GameCanvas.startRace();
        for (int c = 0; c < 5; c++) {
            assertEquals(68340 << 4 - c, rival(c).trackPos);
            assertEquals((TrackRenderer.objData[c * 7 + 1] & 255) << 3, rival(c).heat);
        }
    }
}
