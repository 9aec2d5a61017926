/*
 * Checks objects other than rivals: traffic built from the stage's spawn list (objDistances and
 * objKinds, walked by objCursor) and kind 12 scenery tracked in objSpawned. Objects come either
 * from ticking until spawn builds them or straight from spawnAhead, and are followed until they
 * leave the sprite list; ticksUntilGone keeps the player centred so the road edge never
 * interferes. The tests cover each kind's motion, removal once passed or out of range, the reach
 * at which spawn builds the next entry, and how the list and once-per-race scenery behave across a
 * lap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Traffic and scenery built from the stage's spawn list and kind 12 objects. */
public class TrafficTest extends RaceHarness {
    /**
     * Gives the first object of that type in sprite list order, or null.
     */
    static Kart ofType(int type) {
        for (Kart k = GameCanvas.firstSprite; k != null; k = k.nextSprite) {
            if (k.type == type) {
                return k;
            }
        }
        return null;
    }

    /** Runs ticks with the player held on the road's centre until the object has gone. */
    static int ticksUntilGone(Kart k) {
        int t = 0;
        while (listed(k) && t++ < 400) {
            player().posX = 0;
            ticks(1);
        }
        // Returns the ticks used, 401 if the object never left.
        return t;
    }

    /** Puts an object of a spawn kind on the track, distance units ahead of the player. */
    static Kart spawnAhead(int kind, int distance) {
        Kart k = new Kart(GameCanvas.sheets[2], kind, null, true);
        // distance is in stage units; << 8 turns it into trackPos units.
        k.trackPos = player().trackPos + (distance << 8);
        return k;
    }

    @Test
    public void sameWayTrafficIsOvertaken() {
        while (ofType(2) == null) {
            player().posX = 0;
            ticks(1);
        }
        Kart car = ofType(2);
        // The first spawn entry is kind 2, built at its distance give or take two ticks of travel;
        // its posX is a lane code shifted left by 2, so a multiple of 4.
        assertEquals(TrackRenderer.objDistances[0] << 8, car.trackPos, 2 * player().speed);
        assertEquals(0, car.posX % 4);
        assertSame(GameCanvas.sheets[2], car.sheet);
        int start = car.trackPos;
        ticks(1);
        assertTrue("moves ahead", car.trackPos > start);
        ticksUntilGone(car);
        assertFalse(listed(car));
        assertTrue(car.trackPos < player().trackPos);
    }

    @Test
    public void backwardObjectsAreMetHeadOn() {
        placePlayer(129000, 100000);
        // Kind 3 moves backward and must be gone within 40 ticks of being met 3000 ahead.
        Kart k = spawnAhead(3, 3000);
        int start = k.trackPos;
        ticks(1);
        assertTrue(k.trackPos < start);
        assertTrue(ticksUntilGone(k) < 40);
    }

    @Test
    public void debrisSlidesFarWhenHit() {
        placePlayer(129000, 30000);
        // Debris and car both sit 12800 + 80000 ahead, inside the player's contact band, 5 units
        // either side of centre; after five ticks the debris must have slid over 80 units while
        // the car moved under 50.
        Kart debris = spawnAhead(6, 0);
        debris.trackPos += 12800 + 80000;
        debris.posX = 5;
        Kart car = spawnAhead(2, 0);
        car.trackPos = debris.trackPos;
        car.posX = -5;
        ticks(5);
        assertTrue(listed(debris) && listed(car));
        assertTrue("debris slides far", debris.posX - 5 > 80);
        assertTrue(car.posX + 5 > -50);
    }

    @Test
    public void standingObjectsStayAndGoOncePassed() {
        placePlayer(129000, 100000);
        Kart post = spawnAhead(8, 2000);
        Kart sign = spawnAhead(9, 2500);
        int postAt = post.trackPos;
        int signAt = sign.trackPos;
        ticks(3);
        // Kinds 8 and 9 keep their trackPos while the player closes in.
        assertEquals(postAt, post.trackPos);
        assertEquals(signAt, sign.trackPos);
        ticksUntilGone(sign);
        // Once the sign, 500 further on, has gone, the post is either still listed or already
        // passed.
        assertTrue(listed(post) || player().trackPos > postAt);
        assertTrue(signAt < player().trackPos);
        ticksUntilGone(post);
        assertTrue(postAt < player().trackPos);
    }

    @Test
    public void sceneryRunsAheadAtFourFifths() {
        placePlayer(129000, 100000);
        Kart k = spawnAhead(11, 3000);
        int start = k.trackPos;
        ticks(1);
        // Kind 11 advances 80% of the player's speed each tick, e.g. 80000 at speed 100000.
        assertEquals(player().speed * 80 / 100, k.trackPos - start);
        ticksUntilGone(k);
        assertTrue(k.trackPos < player().trackPos);
        GameCanvas.startRace();
        // After a restart, ticks run until the first kind 12 entry is built; it takes posX from
        // objParams[3] and its animation from objParams[2].
        while (TrackRenderer.objSpawned[0] == false) {
            player().posX = 0;
            ticks(1);
        }
        Kart scenery = ofType(12);
        assertEquals(TrackRenderer.objParams[3], scenery.posX);
        assertEquals(TrackRenderer.objParams[2], scenery.animation);
        ticksUntilGone(scenery);
        assertTrue(scenery.trackPos < player().trackPos);
    }

    @Test
    public void objectsOutOfRangeLeave() {
        placePlayer(129000, 0);
        Kart k = new Kart(GameCanvas.sheets[2], 2, null, true);
        // 1100000 ahead with the player stopped is out of range, so the object is dropped on the
        // first tick.
        k.trackPos = player().trackPos + 1100000;
        ticks(1);
        assertFalse(listed(k));
    }

    @Test
    public void spawnReachAndListEnd() {
        int next = TrackRenderer.objDistances[0] << 8;
        placePlayer(0, 0);
        // The reach is viewScale << 11: at exactly that distance before the first entry spawn
        // builds nothing, and one unit closer it builds it and moves objCursor on.
        player().trackPos = next - (TrackRenderer.viewScale << 11);
        GameCanvas.spawn();
        assertEquals("not yet within reach", 0, TrackRenderer.objCursor);
        player().trackPos++;
        GameCanvas.spawn();
        assertEquals(1, TrackRenderer.objCursor);
        // Past the last entry the whole list is consumed and further calls leave objCursor at its
        // length.
        player().trackPos = (TrackRenderer.objDistances[TrackRenderer.objDistances.length - 1] << 8) + 1;
        GameCanvas.spawn();
        assertEquals(TrackRenderer.objDistances.length, TrackRenderer.objCursor);
        GameCanvas.spawn();
        assertEquals(TrackRenderer.objDistances.length, TrackRenderer.objCursor);
    }

    @Test
    public void everythingComesAgainNextLapButOncePerRaceObjects() {
        int lapEnd = TrackRenderer.trackDistances[TrackRenderer.trackDistances.length - 1] << 8;
        int oncePerRace = -1;
        for (int i = 0; i < TrackRenderer.objSpawned.length; i++) {
            // objParams holds five values per kind 12 entry; a first value of 2 marks once-a-race
            // scenery, and the loop keeps the last such index.
            if (TrackRenderer.objParams[i * 5] == 2) {
                oncePerRace = i;
            }
        }
        placePlayer(0, 100000);
        // 300000 before the lap end every entry has been reached; then, 1000 before it, one tick
        // crosses the end.
        player().trackPos = lapEnd - 300000;
        ticks(1);
        assertTrue(TrackRenderer.objSpawned[0] && TrackRenderer.objSpawned[oncePerRace]);
        assertEquals(TrackRenderer.objDistances.length, TrackRenderer.objCursor);
        player().trackPos = lapEnd - 1000;
        ticks(1);
        assertTrue(GameCanvas.lapped);
        // The wrap resets objCursor and clears objSpawned except for once-per-race entries.
        assertEquals("the list starts again", 0, TrackRenderer.objCursor);
        assertFalse(TrackRenderer.objSpawned[0]);
        assertTrue("once per race", TrackRenderer.objSpawned[oncePerRace]);
        while (TrackRenderer.objCursor == 0) {
            player().posX = 0;
            ticks(1);
        }
        assertTrue("built again", ofType(TrackRenderer.objKinds[0]) != null);
    }

    @Test
    public void modeOneLeavesOncePerRaceObjectsOut() {
        GameCanvas.mode = 1;
        GameCanvas.startRace();
        placePlayer(0, 0);
        int count = 0;
        // Each kind 12 position is visited and marked spawned, yet in mode 1 no scenery with
        // parameter 2 must turn up.
        for (int i = 0; i < TrackRenderer.objPositions.length; i++) {
            player().trackPos = TrackRenderer.objPositions[i];
            GameCanvas.spawn();
            assertTrue(TrackRenderer.objSpawned[i]);
            count += ofType(12) != null && ofType(12).params[0] == 2 ? 1 : 0;
        }
        assertEquals(0, count);
    }
}
