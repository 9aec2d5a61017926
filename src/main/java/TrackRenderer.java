/*
 * Draws a pseudo-3D road view from level data read out of a pak file, and moves the camera and one
 * kart along the track's height profile. loadLevel fills the static track, slope, roadside-block,
 * object and segment tables. loadFrames is called once per sheet cell, starting at 0, and prepares
 * 40 scaled road-row images per cell. Each render call casts rays against the height polyline in
 * buildSlots to fill up to 53 screen rows, places karts with updateObjects, then paints ground,
 * sky, road rows, blocks and karts from far to near. updateVehicle advances trackIndex, slopeIndex
 * and spriteCursor and handles bounce and airborne state, which the next render reads. Most state
 * is static and shared, and scratchA, tempH, endY and lineEndY are overwritten by nearly every
 * method, so their values only hold between adjacent steps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the images and the intersection scratch fields belong to an instance; everything else is
 * static, so two instances share one track.
 */
public final class TrackRenderer {
    /**
     * In render and drawSpriteBlock, scratchA holds the screen slot being drawn, so
     * drawSpriteBlock only works when called from inside render's slot loop.
     */
    public static int scratchA;
    public static int tempH;
    public static int endY;
    public static int lineEndY;
    /**
     * Used two ways: loadLevel reads its parity to alternate block colours and increments it once
     * per block, while render starts it at spriteCursor and counts it down as blocks are drawn.
     */
    public static int spriteIndex;
    public static byte[] scratchBytes;
    /**
     * Set from GameCanvas.tables[2] by buildSlots and updateObjects; every index is masked with &
     * 1023, so the table is read as 1024 steps per turn, and an offset of 256 picks the
     * quarter-turn partner entry.
     */
    public static short[] sinTable;
    public static int[] scratchInts;
    public static int viewHeight;
    /**
     * Per-slot results of buildSlots, 53 entries each, allocated once by loadLevel: road image
     * index (or -1 for none), left x on the 128-pixel-wide view, and the track distance the ray
     * hit.
     */
    public static int[] slotSprite;
    public static int[] slotX;
    public static int[] slotDist;
    public static int laneOffset;
    /**
     * Track positions here and in Kart are 8.8 fixed point; >> 8 gives whole track units.
     */
    public static int cameraPos;
    public static int angle;
    /**
     * Track height polyline: trackDistances holds cumulative distances and trackHeights the
     * matching heights, both the same length. Indexes past the end wrap to the start with the last
     * distance added, so one extra lap can be read.
     */
    public static int[] trackHeights;
    public static int[] trackDistances;
    /**
     * Segment that contains the ray origin baseY; only updateVehicle moves it, and only forward.
     */
    public static int trackIndex;
    /**
     * Slot at which buildSlots ran out of track within range; render draws the even slots below
     * it. It is written only on that early exit.
     */
    public static int stopIndex;
    public static int prevStopIndex;
    /**
     * Slope profile: signed values that apply from each cumulative distance; they drive the
     * sideways curve offset turnAccum and the sky scrolling.
     */
    public static int[] slopeValues;
    public static int[] slopeDistances;
    public static int slopeIndex;
    public static byte[] objData;
    public static int speedAccum;
    public static int[] objParams;
    public static int[] objPositions;
    public static boolean[] objSpawned;
    public static SpriteSheet skyline;
    public static int frameCount;
    /**
     * Camera height in 8.8; while the kart is on the ground it is the ground height at baseY plus
     * cameraHeight << 8.
     */
    public static int cameraY;
    /**
     * Ray origin distance, 50 units behind cameraPos >> 8, set by updateVehicle.
     */
    public static int baseY;
    /**
     * Sky scroll, kept in 0..127 by updateVehicle.
     */
    public static int scrollOffset;
    public static int lastScroll;
    public static int roadHalfWidth;
    public static int timeLimit;
    /**
     * Ray length for buildSlots; viewScale << 3 (4000) is the far cutoff for rays and block redraw
     * flags, and viewScale << 4 (8000) is the look-ahead for roadside blocks.
     */
    public static int viewScale = 500;
    /**
     * Perspective numerator: a row at depth d uses image 40 * focalLength / d, and lateral offsets
     * are scaled by focalLength / d.
     */
    public static int focalLength = 264;
    /**
     * Added as cameraHeight << 8 above the ground height to give cameraY.
     */
    public static int cameraHeight = 85;
    public static int hitX;
    public static int hitY;
    public static int patternCount;
    /**
     * 8 bytes per pattern; loadLevel copies them into tileData.
     */
    public static byte[] patterns;
    public static byte[] tileCodes;
    public static int[] defOffsets; // definition offsets
    public static byte[] defData; // definition data
    public static int stateValue;
    public static int[] objDistances;
    public static byte[] objKinds;
    public static int objCursor;
    public static int[] itemDistances;
    public static byte[] itemKinds;
    public static int itemCursor;
    public static byte[] segmentKind;
    public static byte[] segmentTone;
    public static byte[] segmentLayer;
    public static short[] segmentLength;
    public static byte[] segmentTurn;
    public static byte skylineId;
    public static int levelSeed;
    public static int groundColor;
    public static int skyColor;
    public static byte weatherMode;
    public static byte tileCount; // number of tile definitions
    public static byte[][] tileData;
    public static int[] tileParams; // three ints per tile, range bounds at +1 and +2
    /**
     * Extra left shift for the tileParams bounds; it is not set here, so whatever value it holds
     * when loadLevel runs applies.
     */
    public static int shiftBase;
    public static byte[] speedFactors = new byte[5];
    public static int[] thresholds = new int[7];
    /**
     * Block colours read from the level: colorA blocks get a ground-coloured band under them, and
     * colorB and colorC alternate between consecutive blocks.
     */
    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static int spriteCursor;
    public static boolean spritesDirty;
    /**
     * Roadside blocks, 6 ints per record: outer half-width, top height, inner half-width, bottom
     * height, colour, track distance. loadLevel fills them in distance order, and a zero distance
     * ends the look-ahead scan in updateVehicle.
     */
    public static int[] spriteData;
    /**
     * Two skyline copies side by side, built lazily in render; loadFrames sets it to null so the
     * next render rebuilds it.
     */
    public static Image skyBuffer = null;
    public short[] scaleFactors;
    /**
     * Per sheet cell, 40 road-row images indexed by nearness: index 39 is the widest and index 0
     * the narrowest. The even indexes 20 to 38 stay null.
     */
    public Image[][] spriteImages;
    public Image[] frontImages;
    public Image[] sideImages;
    public Image[] currentFrames;
    /**
     * Scratch for intersectSegment; crossProduct is also reused as a depth in buildSlots and
     * updateObjects and as the base height in loadLevel.
     */
    public int edgeDx;
    public int edgeDy;
    public int relX;
    public int relY;
    public int edge2Dx;
    public int edge2Dy;
    public int crossProduct;
    public int paramT;
    public int slopeTemp;
    /**
     * Signed curve offset summed along the slope profile from the camera to the current ray or
     * kart; screen x uses turnAccum >> 4.
     */
    public int turnAccum;
    /**
     * Distance up to which the slope walk has already added to turnAccum.
     */
    public int lastPosY;

    /**
     * Tests segment p1-p2 against p3-p4 with 8-bit fixed-point parameters. The first paramT is the
     * position along p3-p4 and the second the position along p1-p2; each must lie in 0..255, so a
     * touch exactly at p2 or p4 does not count. On success hitX and hitY get p1 plus the second
     * parameter times p1-p2; on failure they keep their old values. Example: (0,0)-(10,0) against
     * (5,-5)-(5,5) gives cross 100, both parameters 128 and hit (5,0).
     */
    public final boolean intersectSegment(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y) {
        this.edgeDx = p2x - p1x;
        this.edgeDy = p2y - p1y;
        this.relX = p1x - p3x;
        this.relY = p1y - p3y;
        this.edge2Dx = p4x - p3x;
        this.edge2Dy = p4y - p3y;
        this.crossProduct = this.edge2Dy * this.edgeDx - this.edge2Dx * this.edgeDy;
        // Parallel or zero-length segments give zero here, and the divisions below would then
        // divide by zero.
        if (this.crossProduct == 0) {
            return false;
        }
        this.paramT = (this.edgeDx * this.relY - this.edgeDy * this.relX << 8) / this.crossProduct;
        if (this.paramT < 0 || this.paramT >= 256) {
            return false;
        }
        this.paramT = (this.edge2Dx * this.relY - this.edge2Dy * this.relX << 8) / this.crossProduct;
        if (this.paramT < 0 || this.paramT >= 256) {
            return false;
        }
        hitX = p1x + (this.paramT * this.edgeDx >> 8);
        hitY = p1y + (this.paramT * this.edgeDy >> 8);
        return true;
    }

    /**
     * Fills slotSprite, slotX and slotDist for 53 screen rows from the bottom up, one heading step
     * per row. Each even slot casts a ray of length viewScale from (cameraY >> 8, baseY) in
     * (height, distance) space and walks track segments forward until the ray meets the height
     * polyline. The hit distance becomes a depth, the depth picks a road image, and the slope
     * profile walked up to the hit supplies the sideways curve offset.
     */
    public final void buildSlots() {
        int trackZ = cameraY >> 8;
        int segIdx = trackIndex;
        int slopeIdx = slopeIndex;
        // Starts 40 steps below angle and rises one step per slot, odd slots included, reaching
        // angle + 12 (mod 1024) at slot 52.
        int heading = 1024 + angle - 40;
        this.slopeTemp = 0;
        this.turnAccum = 0;
        this.lastPosY = cameraPos >> 8;
        sinTable = GameCanvas.tables[2];
        for (int slot = 0; slot < 53; slot++) {
            // Odd slots reuse the even slot below them, halving the number of rays cast.
            int idx = slot % 2;
            if (idx > 0) {
                slotSprite[slot] = slotSprite[slot - idx];
                if (slotSprite[slot] < this.spriteImages[0].length) {
                    slotX[slot] = slotX[slot - idx];
                    slotDist[slot] = slotDist[slot - idx];
                }
                heading++;
            } else {
                // Lap wrap: past the last point, indexes restart at 0 and distances gain
                // trackDistances[last].
                if (segIdx + 1 >= trackDistances.length) {
                    if (segIdx >= trackDistances.length) {
                        scratchA = trackHeights[segIdx - trackHeights.length];
                        tempH = trackDistances[trackDistances.length - 1] + trackDistances[segIdx - trackDistances.length];
                    } else {
                        scratchA = trackHeights[segIdx];
                        tempH = trackDistances[segIdx];
                    }
                    endY = trackHeights[segIdx + 1 - trackHeights.length];
                    lineEndY = trackDistances[trackDistances.length - 1] + trackDistances[segIdx + 1 - trackDistances.length];
                } else {
                    scratchA = trackHeights[segIdx];
                    tempH = trackDistances[segIdx];
                    endY = trackHeights[segIdx + 1];
                    lineEndY = trackDistances[segIdx + 1];
                }
                // The ray ends at the origin plus viewScale times the two table entries, divided
                // by 4095. On a miss the walk moves to the next segment. Once that segment starts
                // more than viewScale << 3 beyond trackIndex's start, stopIndex records the slot
                // and the method returns with the remaining slots unfilled.
                while (!intersectSegment(trackZ, baseY, trackZ + (viewScale * sinTable[heading - 256 & 1023] / 4095), baseY + (viewScale * sinTable[heading & 1023] / 4095), scratchA, tempH, endY, lineEndY)) {
                    if (tempH - trackDistances[trackIndex] > (viewScale << 3)) {
                        stopIndex = slot;
                        return;
                    }
                    segIdx++;
                    if (segIdx + 1 >= trackDistances.length) {
                        if (segIdx >= trackDistances.length) {
                            scratchA = trackHeights[segIdx - trackHeights.length];
                            tempH = trackDistances[trackDistances.length - 1] + trackDistances[segIdx - trackDistances.length];
                        } else {
                            scratchA = trackHeights[segIdx];
                            tempH = trackDistances[segIdx];
                        }
                        endY = trackHeights[segIdx + 1 - trackHeights.length];
                        lineEndY = trackDistances[trackDistances.length - 1] + trackDistances[segIdx + 1 - trackDistances.length];
                    } else {
                        scratchA = trackHeights[segIdx];
                        tempH = trackDistances[segIdx];
                        endY = trackHeights[segIdx + 1];
                        lineEndY = trackDistances[segIdx + 1];
                    }
                }
                // Turns the hit distance from baseY into a depth using the table entries at
                // 40+heading and at heading; scratchA then becomes the image index 40 *
                // focalLength / depth. Example: depth 528 with focalLength 264 gives 20.
                this.crossProduct = (hitY - baseY) * 32767 / sinTable[Math.abs(40 + heading) & 1023];
                this.crossProduct = (this.crossProduct * sinTable[heading & 1023]) / 32767;
                scratchA = (40 * focalLength) / this.crossProduct;
                // Loads the current slope value and the distance where it ends, with the same lap
                // wrap.
                if (slopeIdx + 1 >= slopeDistances.length) {
                    if (slopeIdx >= slopeDistances.length) {
                        tempH = slopeValues[slopeIdx - slopeValues.length];
                    } else {
                        tempH = slopeValues[slopeIdx];
                    }
                    endY = slopeDistances[slopeDistances.length - 1] + slopeDistances[slopeIdx + 1 - slopeDistances.length];
                } else {
                    tempH = slopeValues[slopeIdx];
                    endY = slopeDistances[slopeIdx + 1];
                }
                // Each slope stretch passed before the hit adds its share: slopeTemp is the slope
                // value times the distance covered, and turnAccum gains 50 times the sign of
                // slopeTemp times a length from the table entries at slopeTemp >> 9, divided by
                // 4095.
                while (hitY > endY) {
                    this.slopeTemp = tempH * (endY - this.lastPosY);
                    this.lastPosY = endY;
                    tempH = 32767 - sinTable[this.slopeTemp >> 9 & 1023];
                    endY = sinTable[(this.slopeTemp >> 9) - 256 & 1023];
                    this.turnAccum += ((50 * (this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0))) * GameCanvas.sqrt((tempH * tempH) + (endY * endY))) / 4095;
                    slopeIdx++;
                    if (slopeIdx + 1 >= slopeDistances.length) {
                        if (slopeIdx >= slopeDistances.length) {
                            tempH = slopeValues[slopeIdx - slopeValues.length];
                        } else {
                            tempH = slopeValues[slopeIdx];
                        }
                        endY = slopeDistances[slopeDistances.length - 1] + slopeDistances[slopeIdx + 1 - slopeDistances.length];
                    } else {
                        tempH = slopeValues[slopeIdx];
                        endY = slopeDistances[slopeIdx + 1];
                    }
                }
                // The partial stretch up to the hit is added the same way; lastPosY stays at hitY,
                // so the next ray continues the walk from here.
                this.slopeTemp = tempH * (hitY - this.lastPosY);
                this.lastPosY = hitY;
                tempH = 32767 - sinTable[this.slopeTemp >> 9 & 1023];
                endY = sinTable[(this.slopeTemp >> 9) - 256 & 1023];
                this.turnAccum += ((50 * (this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0))) * GameCanvas.sqrt((tempH * tempH) + (endY * endY))) / 4095;
                // An index of 40 or more means the hit is nearer than the closest image, and the
                // slot gets -1.
                if (scratchA < this.spriteImages[0].length) {
                    // Null entries are the odd near steps that loadFrames leaves empty; stepping
                    // down one lands on a filled image, so 20 becomes 19.
                    if (this.spriteImages[0][scratchA] == null && scratchA > 0) {
                        scratchA--;
                    }
                    // Centres the image on the 128-pixel view, shifts it by laneOffset in
                    // perspective, then adds the curve offset.
                    slotX[slot] = ((128 - this.spriteImages[0][scratchA].getWidth()) >> 1) + ((laneOffset * focalLength) / this.crossProduct) + (this.turnAccum >> 4);
                    slotSprite[slot] = scratchA;
                    slotDist[slot] = hitY;
                } else {
                    slotSprite[slot] = -1;
                }
                heading++;
            }
        }
    }

    /**
     * Places each kart from GameCanvas.kartHead, following nextNearby: its height comes from the
     * height polyline, and its screen x offset and lean come from the slope profile and
     * perspective. The segment and slope indexes, turnAccum and lastPosY carry over from one kart
     * to the next and only move forward, so each kart's walk starts where the previous kart's
     * ended and assumes it is no nearer.
     */
    public final void updateObjects() {
        int segIdx = trackIndex;
        int slopeIdx = slopeIndex;
        // Unlike in buildSlots, the heading stays the same for every kart.
        int heading = -1024 + angle;
        this.turnAccum = 0;
        this.lastPosY = cameraPos >> 8;
        sinTable = GameCanvas.tables[2];
        for (Kart kart = GameCanvas.kartHead; kart != null; kart = kart.nextNearby) {
            hitY = kart.trackPos >> 8;
            if (segIdx + 1 >= trackDistances.length) {
                lineEndY = trackDistances[trackDistances.length - 1] + trackDistances[(segIdx + 1) - trackDistances.length];
            } else {
                lineEndY = trackDistances[segIdx + 1];
            }
            while (hitY > lineEndY) {
                segIdx++;
                if (segIdx + 1 >= trackDistances.length) {
                    lineEndY = trackDistances[trackDistances.length - 1] + trackDistances[(segIdx + 1) - trackDistances.length];
                } else {
                    lineEndY = trackDistances[segIdx + 1];
                }
            }
            // Ground height at the kart in 8.8, lowered by 10240 (40 << 8) and raised by the
            // kart's own heightOffset.
            kart.posY = (interpolate(trackDistances, trackHeights, segIdx, hitY) << 8) - 10240 + (kart.heightOffset << 8);
            this.crossProduct = ((hitY - baseY) * 32767) / sinTable[Math.abs(heading + 40) & 1023];
            this.crossProduct = (this.crossProduct * sinTable[heading & 1023]) / 32767;
            // Guards the divisions by this depth that follow.
            if (this.crossProduct == 0) {
                this.crossProduct = 1;
            }
            scratchA = (40 * focalLength) / this.crossProduct;
            if (slopeIdx + 1 >= slopeDistances.length) {
                if (slopeIdx >= slopeDistances.length) {
                    tempH = slopeValues[slopeIdx - slopeValues.length];
                } else {
                    tempH = slopeValues[slopeIdx];
                }
                endY = slopeDistances[slopeDistances.length - 1] + slopeDistances[(slopeIdx + 1) - slopeDistances.length];
            } else {
                tempH = slopeValues[slopeIdx];
                endY = slopeDistances[slopeIdx + 1];
            }
            while (hitY > endY) {
                this.slopeTemp = (tempH * (endY - this.lastPosY));
                this.lastPosY = endY;
                // Splits large products into steps of ±131072, which is 256 table steps after >>
                // 9, and adds each step separately; lineEndY holds the remainder. Example: 300000
                // adds 131072 twice and then 37856.
                while (Math.abs(this.slopeTemp >> 7) > 1024) {
                    lineEndY = this.slopeTemp - ((this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0)) * 131072);
                    this.slopeTemp = ((this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0)) * 131072);
                    tempH = 32767 - sinTable[this.slopeTemp >> 9 & 1023];
                    endY = sinTable[(this.slopeTemp >> 9) - 256 & 1023];
                    this.turnAccum += ((50 * (this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0))) * GameCanvas.sqrt((tempH * tempH) + (endY * endY))) / 4095;
                    this.slopeTemp = lineEndY;
                }
                tempH = 32767 - sinTable[this.slopeTemp >> 9 & 1023];
                endY = sinTable[(this.slopeTemp >> 9) - 256 & 1023];
                this.turnAccum += ((50 * (this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0))) * GameCanvas.sqrt((tempH * tempH) + (endY * endY))) / 4095;
                slopeIdx++;
                if (slopeIdx + 1 >= slopeDistances.length) {
                    if (slopeIdx >= slopeDistances.length) {
                        tempH = slopeValues[slopeIdx - slopeValues.length];
                    } else {
                        tempH = slopeValues[slopeIdx];
                    }
                    endY = slopeDistances[slopeDistances.length - 1] + slopeDistances[(slopeIdx + 1) - slopeDistances.length];
                } else {
                    tempH = slopeValues[slopeIdx];
                    endY = slopeDistances[slopeIdx + 1];
                }
            }
            // Flag 65536 is cleared only when the kart's slope stretch has value 0 and
            // GameCanvas.selected is -1; otherwise it is set.
            if (tempH == 0 && GameCanvas.selected == -1) {
                kart.flags &= -65537;
            } else {
                kart.flags |= 65536;
            }
            this.slopeTemp = tempH * (hitY - this.lastPosY);
            this.lastPosY = hitY;
            while (Math.abs(this.slopeTemp >> 7) > 1024) {
                lineEndY = this.slopeTemp - ((this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0)) * 131072);
                this.slopeTemp = ((this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0)) * 131072);
                tempH = 32767 - sinTable[this.slopeTemp >> 9 & 1023];
                endY = sinTable[(this.slopeTemp >> 9) - 256 & 1023];
                this.turnAccum += ((50 * (this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0))) * GameCanvas.sqrt((tempH * tempH) + (endY * endY))) / 4095;
                this.slopeTemp = lineEndY;
            }
            tempH = 32767 - sinTable[this.slopeTemp >> 9 & 1023];
            endY = sinTable[(this.slopeTemp >> 9) - 256 & 1023];
            this.turnAccum += ((50 * (this.slopeTemp > 0 ? 1 : (this.slopeTemp < 0 ? -1 : 0))) * GameCanvas.sqrt((tempH * tempH) + (endY * endY))) / 4095;
            // Screen x offset: the curve offset minus the kart's sideways distance from the
            // player, scaled by perspective.
            kart.heading = (this.turnAccum >> 4) - (((kart.posX - GameCanvas.player.posX) * focalLength) / this.crossProduct);
            kart.lean = this.turnAccum >> 2;
        }
    }


    /**
     * Draws one frame into the 128-pixel-wide area from row 46 to row 133. Slot results and kart
     * placement are rebuilt first. Road rows are then painted from the farthest filled slot down
     * to slot 0, and karts and roadside blocks beyond each row are drawn before that row so the
     * row covers them. It needs a level from loadLevel and spriteImages from loadFrames for cells
     * 0 and 1.
     */
    public void render(Graphics g) {
        buildSlots();
        updateObjects();
        this.skyline.setCurrentSize(0);
        // Top of the ground fill: 84, or 83 when bit 0 of player.params[2] is set, which also
        // shifts the sky by one row.
        tempH = 120 - (GameCanvas.player.params[2] & 1) - 26 - 10;
        g.setColor(groundColor);
        g.setClip(0, tempH, 128, (160 - tempH) - 26);
        g.fillRect(0, tempH, 128, (160 - tempH) - 26);
        g.setClip(0, 46, 128, 88);
        // The scroll at build time is drawn into the buffer; later scroll changes only move the
        // buffer.
        if (skyBuffer == null) {
            skyBuffer = Image.createImage(this.skyline.currentWidth * 2, this.skyline.currentHeight - 1);
            Graphics skyGfx = skyBuffer.getGraphics();
            SpriteSheet.graphics = skyGfx;
            this.skyline.drawFrame(0, scrollOffset % (this.skyline.currentWidth << 1), this.skyline.currentHeight - 1, 0, 0);
            this.skyline.drawFrame(0, (scrollOffset % (this.skyline.currentWidth << 1)) + this.skyline.currentWidth, this.skyline.currentHeight - 1, 0, 0);
            SpriteSheet.graphics = g;
        }
        // x is (scrollOffset % 256) - 128; with scrollOffset in 0..127 it lies in -128..-1.
        g.drawImage(skyBuffer, (scrollOffset % 256) - 128, (120 - (GameCanvas.player.params[2] & 1)) - this.skyline.currentHeight - 26, 0);
        Kart sprite = GameCanvas.spriteHead;
        g.setColor(-5592406);
        spriteIndex = spriteCursor;
        spritesDirty = false;
        // stopIndex is only set at even slots, so this starts at the last filled even slot and
        // steps down two at a time, from far to near.
        scratchA = stopIndex - 2;
        while (scratchA >= 0) {
            // Karts beyond this row's distance are drawn first, walking from spriteHead along
            // nextNearer, so this row is painted over them.
            while (sprite != null) {
                if ((sprite.trackPos >> 8) <= slotDist[scratchA]) {
                    break;
                }
                sprite.drawRelativeTo(GameCanvas.player);
                sprite = sprite.nextNearer;
            }
            // An empty slot ends the road; the rows from it down are filled with ground after the
            // loop.
            if (slotSprite[scratchA] < 0) {
                break;
            }
            int depthOffset = 160 - scratchA - 1 - 26;
            // Blocks beyond this row's distance are drawn from spriteCursor backwards, clipped to
            // end at this row, so the road row drawn next stays in front of them.
            while (spriteIndex >= 0 && spriteData[(spriteIndex * 6) + 5] > slotDist[scratchA]) {
                g.setClip(0, 46, 128, depthOffset - 46);
                drawSpriteBlock(g);
                spriteIndex--;
                spritesDirty = true;
            }
            if (slotSprite[scratchA] >= 0) {
                // Image set 0 or 1 alternates every 1024 units of distance, which gives stripes; y
                // is 132 - slot.
                g.drawImage(this.spriteImages[(slotDist[scratchA] >> 10) & 1][slotSprite[scratchA]], slotX[scratchA], (160 - scratchA) - 2 - 26, Graphics.TOP | Graphics.LEFT);
            }
            scratchA -= 2;
        }
        g.setColor(groundColor);
        // Ground covers the rows from the slot where drawing stopped down to the bottom. After a
        // full loop scratchA is -2, the height is negative and nothing is filled; after a break at
        // slot 10 it fills rows 123 to 133.
        g.fillRect(0, (160 - scratchA) - 1 - 26, 128, scratchA + 1);
        // Remaining karts with a track position above 0.
        while (sprite != null && (sprite.trackPos >> 8) > 0) {
            sprite.drawRelativeTo(GameCanvas.player);
            sprite = sprite.nextNearer;
        }
        // Every kart from spriteHead is then drawn again; type 4 gets one more draw with flag 256
        // set only for that call.
        Kart kart = GameCanvas.spriteHead;
        Kart next = null;
        while (kart != null) {
            next = kart.nextNearer;
            kart.drawRelativeTo(GameCanvas.player);
            if (kart.type == 4) {
                kart.flags |= 256;
                kart.drawRelativeTo(GameCanvas.player);
                kart.flags &= -257;
            }
            kart = next;
        }
        // Kept for the next frame.
        prevStopIndex = stopIndex;
        lastScroll = scrollOffset;
    }

    /**
     * Draws the roadside block at spriteIndex against the road row in slot scratchA, both set by
     * render. Each size is scaled by 160 / its distance ahead of the player and centred on the
     * middle of the road image. A top bar spans the inner width, and side posts fill between the
     * inner and outer widths. Example: sizes 200, 100, 150 and 40 at distance 800 give 40, 20, 30
     * and 8.
     */
    public void drawSpriteBlock(Graphics g) {
        if (slotSprite[scratchA] < 0) {
            return;
        }
        // Any exception, such as a zero distance when the block is level with the player, skips
        // the drawing; the clip is still restored afterwards.
        try {
            int dist = spriteData[(spriteIndex * 6) + 5] - (GameCanvas.player.trackPos >> 8);
            int leftW = (spriteData[(spriteIndex * 6) + 0] * 160) / dist;
            int topH = (spriteData[(spriteIndex * 6) + 1] * 160) / dist;
            int rightW = (spriteData[(spriteIndex * 6) + 2] * 160) / dist;
            int bottomH = (spriteData[(spriteIndex * 6) + 3] * 160) / dist;
            int centerX = slotX[scratchA] + (this.frontImages[slotSprite[scratchA]].getWidth() >> 1);
            // Marks a redraw need when the top and bottom heights differ and the block lies within
            // viewScale << 3.
            if (topH != bottomH && dist < (viewScale << 3)) {
                spritesDirty = true;
            }
            int rowBase = (160 - scratchA) - 1 - 26;
            g.setColor(spriteData[(spriteIndex * 6) + 4]);
            g.fillRect(centerX - rightW, rowBase - topH, rightW << 1, topH - bottomH);
            // colorA blocks get posts only above the row plus a ground-coloured band of the same
            // height below it; other blocks get posts reaching topH below the row.
            if (spriteData[(spriteIndex * 6) + 4] != colorA) {
                g.fillRect(centerX - leftW, rowBase - topH, leftW - rightW, topH << 1);
                g.fillRect(centerX + rightW, rowBase - topH, leftW - rightW, topH << 1);
            } else {
                g.fillRect(centerX - leftW, rowBase - topH, leftW - rightW, topH);
                g.fillRect(centerX + rightW, rowBase - topH, leftW - rightW, topH);
                g.setColor(groundColor);
                g.fillRect(centerX - leftW, rowBase, leftW << 1, topH);
            }
        } catch (Exception e) {
        }
        g.setClip(0, 46, 128, 88);
    }

    /**
     * Linear height at distance x inside segment seg, with the same lap wrap as buildSlots; an x
     * outside the segment extrapolates. Example: a segment from 80 to 160 with heights 800 to 880
     * gives 840 at x = 120.
     */
    public final int interpolate(int[] xs, int[] ys, int seg, int x) {
        int y0, y1;
        int x0, x1;
        if (seg + 1 >= xs.length) {
            if (seg >= xs.length) {
                y0 = ys[seg - ys.length];
                x0 = xs[xs.length - 1] + xs[seg - xs.length];
            } else {
                y0 = ys[seg];
                x0 = xs[seg];
            }
            y1 = ys[(seg + 1) - ys.length];
            x1 = xs[xs.length - 1] + xs[(seg + 1) - xs.length];
        } else {
            y0 = ys[seg];
            x0 = xs[seg];
            y1 = ys[seg + 1];
            x1 = xs[seg + 1];
        }
        return (y0 + ((y1 - y0) * (x - x0)) / (x1 - x0));
    }

    /**
     * Returns the segment's gradient times x rather than a point value: (y1 - y0) * x / (x1 - x0).
     * Equal endpoint distances are nudged apart by one to avoid division by zero. Example: a rise
     * of 16 over 64 with x = 32 gives 8.
     */
    public static final int interpolateRaw(int[] xs, int[] ys, int seg, int x) {
        int y0, y1;
        int x0, x1;
        if (seg + 1 >= xs.length) {
            if (seg >= xs.length) {
                y0 = ys[seg - ys.length];
                x0 = xs[xs.length - 1] + xs[seg - xs.length];
            } else {
                y0 = ys[seg];
                x0 = xs[seg];
            }
            y1 = ys[(seg + 1) - ys.length];
            x1 = xs[xs.length - 1] + xs[(seg + 1) - xs.length];
        } else {
            y0 = ys[seg];
            x0 = xs[seg];
            y1 = ys[seg + 1];
            x1 = xs[seg + 1];
        }
        if (x1 == x0) {
            x1++;
        }
        return ((y1 - y0) * x) / (x1 - x0);
    }

    /**
     * Builds the 40 road-row images for cell idx of GameCanvas.sheets[base]. Call it with idx 0
     * first, which allocates the per-cell arrays, then once for each later cell; it returns true
     * on the last cell. Each image is the cell's decoded row scaled to a width set by nearness and
     * mirrored about its centre. It is coloured by blending the cell's two palettes with the
     * ground colour, encoded by sheet.encodePng and turned into an Image.
     */
    public boolean loadFrames(int base, int idx) {
        // Forces render to rebuild the sky buffer.
        skyBuffer = null;
        SpriteSheet sheet = GameCanvas.sheets[base];
        // Shadows the static frameCount; here it is the number of cells.
        int frameCount = sheet.cellStart.length;
        short[] palette0 = sheet.palettes[0];
        short[] palette1 = sheet.palettes[1];
        if (idx == 0) {
            this.spriteImages = new Image[frameCount][];
            this.scaleFactors = new short[frameCount];
        }
        scratchA = idx;
        sheet.setCurrentSize(scratchA);
        this.scaleFactors[scratchA] = (short) ((sheet.currentWidth * 2) - 1);
        byte[] b = new byte[(sheet.currentWidth * 2) * 2];
        this.spriteImages[scratchA] = new Image[40];
        this.currentFrames = this.spriteImages[scratchA];
        short[] img = new short[sheet.palettes[0].length];
        tempH = 0;
        while (tempH < 40) {
            endY = (sheet.currentWidth * 2) - 1;
            // Clears the first 2 * width bytes, which covers every pixel written into the first
            // row below.
            while (endY >= 0) {
                b[endY] = 0;
                endY--;
            }
            frame: {
                // tempH 0 to 20 mixes ground colour with palette 0 at 5*tempH percent, on even
                // steps only. 21 to 32 mixes palette 0 with palette 1 at (tempH-20)*100/12 percent.
                // 33 to 39 mixes palette 1 with ground colour at (tempH-32)*100/8 percent.
                if (tempH <= 20) {
                    if ((tempH & 1) != 0) {
                        // odd near frames are left empty
                        this.currentFrames[(40 - tempH) - 1] = null;
                        break frame;
                    } else {
                        int luma = (100 * tempH) / 20;
                        if (luma > 100) {
                            luma = 100;
                        }
                        endY = 0;
                        while (endY < img.length) {
                            // The ground colour is squeezed into 16 bits by keeping the top nibble
                            // of each of its four bytes, so 0xFF336699 becomes 0xF369.
                            img[endY] = GameCanvas.mixColor(
                                    (short) (((groundColor >>> 16) & 61440) | ((groundColor >>> 12) & 3840) | ((groundColor >>> 8) & 240) | ((groundColor >>> 4) & 15)),
                                    palette0[endY], luma);
                            endY++;
                        }
                    }
                } else if (tempH <= 32) {
                    int amount = (100 * (tempH - 20)) / 12;
                    if (amount > 100) {
                        amount = 100;
                    }
                    endY = 0;
                    while (endY < img.length) {
                        img[endY] = GameCanvas.mixColor(palette0[endY], palette1[endY], amount);
                        endY++;
                    }
                } else {
                    int luma = (100 * (tempH - 32)) / 8;
                    if (luma > 100) {
                        luma = 100;
                    }
                    endY = 0;
                    while (endY < img.length) {
                        img[endY] = GameCanvas.mixColor(
                                palette1[endY],
                                (short) (((groundColor >>> 16) & 61440) | ((groundColor >>> 12) & 3840)
                                        | ((groundColor >>> 8) & 240) | ((groundColor >>> 4) & 15)),
                                luma);
                        endY++;
                    }
                }

                // Cell 0 is then blended toward 0 and the other cells toward 65535, by
                // theme-dependent amounts from GameCanvas.blendTable[13].
                if (scratchA != 0) {
            	  endY = 0;
                      while (endY < img.length) {
                          img[endY] = GameCanvas.mixColor(img[endY],(short)65535,GameCanvas.blendTable[13][GameCanvas.themeId * 2]);
                        endY++;
                      }
                } else {
            	  endY = 0;
                      while (endY < img.length) {
                          img[endY] = GameCanvas.mixColor(img[endY],(short)0,GameCanvas.blendTable[13][GameCanvas.themeId *2 +1]);
                        endY++;
                      }
                }
                // SpriteSheet.rowBuffer is read after decodeRow for this cell.
                sheet.decodeRow(scratchA, sheet.currentWidth * sheet.currentHeight);
                // Source step in 8.8: 256 * width divided by a width that shrinks from the full
                // width at tempH 0 to about width/40 at 39, then scaled by 100/80. Example: width
                // 64 gives 320 at tempH 0 and 640 at tempH 20.
                endY = (sheet.currentWidth << 8) / ((sheet.currentWidth * (40 - tempH) + tempH) / 40);
                endY = endY * 100 / 80;
                int q = endY * (8 * tempH / 200);
                if (q >= 256) {
                    endY = q;
                }
                int offset = 0;
                int srcX = (sheet.currentWidth - 1) << 8;
                // q is the output half-width; pixels are taken from the source's right end
                // leftward and written mirrored outward from b[q]. Example: width 64 with step 320
                // gives q = 51 and 51 pixels on each side.
                q = (sheet.currentWidth << 8) / endY;
                while (srcX >= 0) {
                    b[q - offset] = SpriteSheet.rowBuffer[srcX >> 8];
                    b[q + offset] = SpriteSheet.rowBuffer[srcX >> 8];
                    srcX -= endY;
                    offset++;
                }
                // Copies the row to form a second identical row, then encodes the 2q-wide rows
                // with the blended palette.
                System.arraycopy(b, 0, b, q * 2, q << 1);
                sheet.encodePng(img, false, b, q << 1, 2, 0);
                this.spriteImages[scratchA][(40 - tempH) - 1] = Image.createImage(SpriteSheet.pngBuffer, 0, SpriteSheet.pngLength);
            }
            tempH++;
        }
        this.frontImages = this.spriteImages[0];
        this.sideImages = this.spriteImages[1];
        if (idx == frameCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Reads level idx from /STAGE.pak in a fixed order, with every multi-byte value little-endian:
     * tile codes and patterns, track polyline, slope profile, block colours and records, objects,
     * object and item marks, segments, level settings and tile definitions. It then loads the
     * skyline from /SKYLINE.pak. Any exception ends loading silently and leaves the tables read so
     * far alongside the earlier ones.
     */
    public void loadLevel(int idx) {
        if (slotSprite == null) {
            slotSprite = new int[53];
            slotX = new int[53];
            slotDist = new int[53];
        }
        try {
            int pos = 0;
            byte[] content = null;
            GameCanvas.openPak("/STAGE.pak", idx);
            content = GameCanvas.readPak(content, idx);
            tileCount = content[pos];
            pos++;
            tileCodes = new byte[tileCount];
            scratchA = 0;
            while (scratchA < tileCount) {
                tileCodes[scratchA] = content[pos];
                scratchA++;
                pos++;
            }
            patternCount = content[pos] & 255;
            pos++;
            patterns = new byte[patternCount * 8];
            System.arraycopy(content, pos, patterns, 0, patternCount * 8);
            pos += patternCount * 8;
            // base height of the track
            this.crossProduct = content[pos] & 255;
            pos++;
            // Point count. Distances are running sums of unsigned byte deltas and heights are
            // running sums of signed deltas over the base, both times 8. Example: base 50 with
            // deltas 2 and -1 gives heights 416 and 408.
            scratchA = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
            pos += 2;
            trackHeights = new int[scratchA];
            trackDistances = new int[scratchA];
            scratchBytes = new byte[scratchA];
            endY = 0;
            System.arraycopy(content, pos, scratchBytes, 0, scratchA);
            pos += scratchA;
            tempH = 0;
            while (tempH < scratchA) {
                endY += scratchBytes[tempH] & 255;
                trackDistances[tempH] = endY << 3;
                tempH++;
            }
            endY = 0;
            System.arraycopy(content, pos, scratchBytes, 0, scratchA);
            pos += scratchA;
            tempH = 0;
            while (tempH < scratchA) {
                endY += scratchBytes[tempH];
                trackHeights[tempH] = (this.crossProduct + endY) << 3;
                tempH++;
            }
            // Slope profile: distances are summed like the track's, but the values are plain
            // signed bytes, not summed.
            scratchA = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
            pos += 2;
            slopeDistances = new int[scratchA];
            slopeValues = new int[scratchA];
            scratchBytes = new byte[scratchA];
            endY = 0;
            System.arraycopy(content, pos, scratchBytes, 0, scratchA);
            pos += scratchA;
            tempH = 0;
            while (tempH < scratchA) {
                endY += scratchBytes[tempH] & 255;
                slopeDistances[tempH] = endY << 3;
                tempH++;
            }
            System.arraycopy(content, pos, scratchBytes, 0, scratchA);
            pos += scratchA;
            tempH = 0;
            while (tempH < scratchA) {
                slopeValues[tempH] = scratchBytes[tempH];
                tempH++;
            }
            int[] body = new int[5];
            int outIdx = 0;
            colorA = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
            pos += 4;
            colorB = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
            pos += 4;
            colorC = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
            pos += 4;
            // Sized at 10 ints per record count while each block uses 6; unused tail entries stay
            // zero and end updateVehicle's scan.
            scratchA = ((content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8)) * 5 * 2;
            pos += 2;
            spriteData = new int[scratchA];
            scratchA = ((content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8));
            pos += 2;
            endY = 0;
            tempH = 0;
            while (tempH < scratchA) {
                // Record kind byte: 0 is a gap, 1 gives the next block colorA, and any other kind
                // keeps the colour already written ahead.
                lineEndY = content[pos];
                pos++;
                if (lineEndY == 0) {
                    // gap: only advances the distance
                    tempH++;
                    endY += ((content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24)) << 3;
                    pos += 4;
                } else {
                    if (lineEndY == 1) {
                        spriteData[outIdx + 4] = colorA;
                    }
                    // Total length, then the spacing and four sizes; the length is filled with
                    // blocks placed spacing apart.
                    lineEndY = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
                    pos += 4;
                    body[0] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                    pos += 2;
                    body[1] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                    pos += 2;
                    body[2] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                    pos += 2;
                    body[3] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                    pos += 2;
                    body[4] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                    pos += 2;
                    // Each pass stores one block at the current distance and writes the next
                    // block's colour ahead, alternating colorB and colorC by spriteIndex parity.
                    // Example: length 100 and spacing 30 give blocks at d, d+240 and d+480, and
                    // the distance ends at d+560.
                    while (true) {
                        spriteData[outIdx + 5] = endY;
                        spriteData[outIdx + 0] = body[1];
                        spriteData[outIdx + 1] = body[2];
                        spriteData[outIdx + 2] = body[3];
                        spriteData[outIdx + 3] = body[4];
                        outIdx += 6;
                        if ((spriteIndex & 1) == 0) {
                            spriteData[outIdx + 4] = colorB;
                        } else {
                            spriteData[outIdx + 4] = colorC;
                        }
                        spriteIndex++;
                        lineEndY -= body[0];
                        if (lineEndY < body[0]) {
                            endY += lineEndY << 3;
                            tempH++;
                            break;
                        }
                        endY += body[0] << 3;
                    }
                }
            }
            // Object data, 7 bytes per object.
            scratchA = content[pos] & 255;
            pos++;
            scratchA *= 7;
            objData = new byte[scratchA];
            System.arraycopy(content, pos, objData, 0, scratchA);
            pos += scratchA;
            // Per object: five params, the fourth signed and the fifth unsigned, both doubled, and
            // a 32-bit position shifted left by 11.
            scratchA = content[pos] & 255;
            pos++;
            objParams = new int[scratchA * 5];
            objPositions = new int[scratchA];
            objSpawned = new boolean[scratchA];
            tempH = 0;
            while (tempH < scratchA) {
                objParams[(tempH * 5) + 0] = content[pos + 0] & 255;
                pos++;
                objParams[(tempH * 5) + 1] = content[pos + 0] & 255;
                pos++;
                objParams[(tempH * 5) + 2] = content[pos + 0] & 255;
                pos++;
                objParams[(tempH * 5) + 3] = content[pos + 0] << 1;
                pos++;
                objParams[(tempH * 5) + 4] = (content[pos + 0] & 255) << 1;
                pos++;
                objPositions[tempH] = ((content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24)) << 11;
                pos += 4;
                tempH++;
            }
            // Object marks: distances are running sums of 16-bit deltas, without the shift by 3
            // used for the track.
            scratchA = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
            pos += 2;
            objDistances = new int[scratchA];
            objKinds = new byte[scratchA];
            endY = 0;
            tempH = 0;
            while (tempH < scratchA) {
                endY += (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                pos += 2;
                objDistances[tempH] = endY;
                tempH++;
            }
            System.arraycopy(content, pos, objKinds, 0, scratchA);
            pos += scratchA;
            objCursor = 0;
            // Item marks, in the same layout.
            scratchA = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
            pos += 2;
            itemDistances = new int[scratchA];
            itemKinds = new byte[scratchA];
            endY = 0;
            tempH = 0;
            while (tempH < scratchA) {
                endY += (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                pos += 2;
                itemDistances[tempH] = endY;
                tempH++;
            }
            System.arraycopy(content, pos, itemKinds, 0, scratchA);
            pos += scratchA;
            itemCursor = 0;
            scratchA = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
            pos += 2;
            // 4 bytes per segment: byte 0 holds the kind in its low 6 bits and the turn in its top
            // 2, byte 1 holds the tone low and the layer high, and bytes 2 and 3 hold the length.
            // With zero segments the previous arrays stay.
            if (scratchA > 0) {
                segmentKind = new byte[scratchA];
                segmentTone = new byte[scratchA];
                segmentLayer = new byte[scratchA];
                segmentLength = new short[scratchA];
                segmentTurn = new byte[scratchA];
                scratchBytes = new byte[scratchA * 4];
                System.arraycopy(content, pos, scratchBytes, 0, scratchA * 4);
                pos += scratchA * 4;
                tempH = 0;
                while (tempH < scratchA) {
                    segmentKind[tempH] = (byte) (scratchBytes[(tempH * 4) + 0] & 63);
                    segmentTone[tempH] = (byte) (scratchBytes[(tempH * 4) + 1] & 15);
                    segmentLayer[tempH] = (byte) ((scratchBytes[(tempH * 4) + 1] & 240) >> 4);
                    segmentLength[tempH] = (short) ((scratchBytes[(tempH * 4) + 2] & 255) + ((scratchBytes[(tempH * 4) + 3] & 255) << 8));
                    segmentTurn[tempH] = (byte) ((scratchBytes[(tempH * 4) + 0] & 192) >> 6);
                    tempH++;
                }
            }
            skylineId = content[pos];
            pos++;
            levelSeed = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
            pos += 4;
            groundColor = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
            pos += 4;
            skyColor = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
            pos += 4;
            weatherMode = content[pos];
            pos++;
            roadHalfWidth = content[pos] & 255;
            pos++;
            // Stored in hundreds.
            timeLimit = (content[pos] & 255) * 100;
            pos++;
            System.arraycopy(content, pos, speedFactors, 0, 5);
            pos += 5;
            scratchA = 0;
            while (scratchA < 7) {
                thresholds[scratchA] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8);
                pos += 2;
                scratchA++;
            }
            tileData = new byte[tileCount][];
            for (scratchA = 0; scratchA < tileCount; scratchA++) {
                tileData[scratchA] = new byte[8];
            }
            tileParams = new int[tileCount * 3];
            tempH = content[pos];
            pos++;
            defOffsets = new int[tempH];
            scratchA = 0;
            while (scratchA < tempH) {
                defOffsets[scratchA] = (content[pos + 0] & 255) | ((content[pos + 1] & 255) << 8) | ((content[pos + 2] & 255) << 16) | ((content[pos + 3] & 255) << 24);
                pos += 4;
                scratchA++;
            }
            // Only the first tileCount bytes choose patterns. A value of -1 marks the tile empty
            // by setting its byte 1 to -1; otherwise the pattern is copied and its byte 0, an
            // index into tileCodes, is replaced by that code.
            defData = new byte[tempH * tileCount];
            System.arraycopy(content, pos, defData, 0, tempH * tileCount);
            pos += tempH * tileCount;
            for (scratchA = 0; scratchA < tileCount; scratchA++) {
                if (defData[scratchA] != -1) {
                    System.arraycopy(patterns, (defData[scratchA] & 255) * 8, tileData[scratchA], 0, 8);
                    tileData[scratchA][0] = tileCodes[tileData[scratchA][0]];
                } else {
                    tileData[scratchA][1] = -1;
                }
            }
            stateValue = 1;
            scratchBytes = null;
            scratchA = 0;
            while (scratchA < tileCount) {
                // Symmetric bounds from tile byte 6: a value of 3 with shiftBase 0 gives +768 and
                // -768.
                tileParams[(scratchA * 3) + 2] = (tileData[scratchA][6] & 255) << (8 + shiftBase);
                tileParams[(scratchA * 3) + 1] = -(tileData[scratchA][6] & 255) << (8 + shiftBase);
                scratchA++;
            }
            content = null;
            try {
                GameCanvas.resource.close();
                GameCanvas.resource = null;
            } catch (Exception e) {
            }
            // The stage resource in GameCanvas.resource has been closed and cleared before the
            // skyline pak is opened.
            GameCanvas.openPak("/SKYLINE.pak", skylineId);
            content = GameCanvas.readPak(content, skylineId);
            this.skyline = new SpriteSheet();
            this.skyline.load(content, true);
            try {
                GameCanvas.resource.close();
                GameCanvas.resource = null;
                return;
            } catch (Exception e2) {
                return;
            }
        } catch (Exception e3) {
        }
    }

    /**
     * Per-update track physics for kart k, which the camera follows. It advances trackIndex,
     * spriteCursor and slopeIndex to the camera position, keeps k on the ground or flying with
     * bounce, and scrolls the sky by the slope. It reads cameraPos, which nothing in this class
     * writes except reset.
     */
    public final void updateVehicle(Kart k) {
        scratchA = (cameraPos >> 8) - 50;
        // Keeps trackIndex+1 a valid index; there is no lap wrap here.
        while (trackIndex + 2 < trackDistances.length && scratchA > trackDistances[trackIndex + 1]) {
            trackIndex++;
        }
        baseY = scratchA;
        // Look-ahead: blocks up to viewScale << 4 (8000) ahead of the kart become drawable.
        while (spriteData[((spriteCursor + 1) * 6) + 5] != 0 && spriteData[((spriteCursor + 1) * 6) + 5] <= (k.trackPos >> 8) + (viewScale << 4)) {
            spriteCursor++;
        }
        tempH = interpolate(trackDistances, trackHeights, trackIndex, k.trackPos >> 8) << 8;
        endY = interpolate(trackDistances, trackHeights, trackIndex, scratchA) << 8;
        // Flag 131072 marks k as airborne. On the ground, bounce takes the previous segment's
        // gradient over speed / 2. If that would lift k more than 1920 (7.5 units) above the
        // ground, k takes off and loses flag 262144; otherwise it stays pinned with the camera
        // cameraHeight above the ground at baseY.
        if ((k.flags & 131072) == 0) {
            if (trackIndex - 1 >= 0) {
                k.bounce = interpolateRaw(trackDistances, trackHeights, trackIndex - 1, k.speed >> 1);
            }
            if (k.posY + k.bounce > tempH + 1920) {
                k.flags |= 131072;
                k.flags &= -262145;
            } else {
                k.posY = tempH;
                cameraY = endY + (cameraHeight << 8);
            }
        }
        // Bounce drops each update by 4*(1+speed)*Kart.gravity/100 >> 8. The camera rises by 3/4
        // of an upward bounce and follows a downward one scaled by 19*Kart.gravity/2000.
        k.bounce -= (4 * (1 + k.speed) * Kart.gravity / 100) >> 8;
        k.posY += k.bounce;
        if (k.bounce > 0) {
            cameraY += (k.bounce * 3) / 4;
        } else {
            cameraY += ((k.bounce * 19) * Kart.gravity) / 2000;
        }
        // In the air, k gains one track unit per update, and the camera never drops below its
        // ground-following height.
        if ((k.flags & 131072) != 0) {
            k.trackPos += 256;
            if (cameraY < endY + (cameraHeight << 8)) {
                cameraY = endY + (cameraHeight << 8);
            }
            if (k.speed == 0) {
                k.posY = tempH;
            }
        }
        // Within 3840 (15 units) of the ground, flag 262144 is set; at or below the ground k
        // lands, and flag 16384 is raised if it had been airborne.
        if (k.posY - tempH < 3840) {
            k.flags |= 262144;
            if (k.posY <= tempH) {
                cameraY = endY + (cameraHeight << 8);
                k.posY = tempH;
                k.bounce = 0;
                if ((k.flags & 131072) != 0) {
                    k.flags |= 16384;
                }
                k.flags &= -131073;
            }
        }
        while (slopeIndex + 1 < slopeDistances.length && scratchA > slopeDistances[slopeIndex + 1]) {
            slopeIndex++;
        }
        // Sky scroll from the slope value and the speed, with slideSpeed widening or narrowing the
        // factor. Example: slope 10, slideSpeed 0 and speed 65536 give -614400 >> 20 = -1, so 0
        // wraps to 127.
        if (slopeValues[slopeIndex] > 0) {
            scrollOffset += ((-slopeValues[slopeIndex] * ((240 + Kart.slideSpeed) * (k.speed >> 8))) >> 20);
        } else {
            scrollOffset += ((slopeValues[slopeIndex] * ((Kart.slideSpeed - 240) * (k.speed >> 8))) >> 20);
        }
        // One wrap each way keeps the value in 0..127 while each step stays under 128.
        if (scrollOffset < 0) {
            scrollOffset += 128;
        }
        if (scrollOffset >= 128) {
            scrollOffset -= 128;
        }
        angle = 0;
        k.lean = angle;
    }

    /**
     * Drops every shared table and zeroes the cursors and positions; all of this is static and
     * outlives the instance, so loadLevel and loadFrames must run again before render.
     */
    public void reset() {
        // clear out references for gc
        scratchBytes = null;
        sinTable = null;
        scratchInts = null;
        spriteImages = null;
        scaleFactors = null;
        segmentKind = null;
        segmentTone = null;
        segmentLayer = null;
        segmentLength = null;
        segmentTurn = null;
        slopeValues = null;
        slopeDistances = null;
        spriteData = null;
        trackDistances = null;
        trackHeights = null;
        slotSprite = null;
        slotX = null;
        slotDist = null;
        skyline = null;
        objData = null;
        patterns = null;
        tileCodes = null;
        defOffsets = null;
        defData = null;
        itemDistances = null;
        itemKinds = null;
        tileData = null;
        tileParams = null;
        objParams = null;
        objPositions = null;
        objSpawned = null;

        speedAccum = laneOffset = cameraPos = angle = trackIndex = stopIndex = prevStopIndex = slopeIndex = frameCount = cameraY = baseY = scrollOffset = lastScroll = roadHalfWidth = hitX = hitY = patternCount = stateValue = objCursor = itemCursor = spriteCursor = 0;
    }

    /**
     * Loads the level only; the road images still need loadFrames before the first render.
     */
    public TrackRenderer(int idx) {
        loadLevel(idx);
    }
}
