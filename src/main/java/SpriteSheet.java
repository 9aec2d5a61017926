/*
 * Turns a packed binary sprite format into drawable MIDP images and draws frames from them. load
 * reads a little-endian header whose flag bits decide which tables follow. decodeRow then expands
 * run-length pixels into palette indices in the shared rowBuffer. encodePng wraps them in an
 * indexed PNG in the shared pngBuffer, with checksums computed or read from an open resource
 * stream, and buildImages turns each PNG into an Image per frame, or per tile and flip. drawFrame
 * places whole-frame images, or a frame's tile records with their offsets and flips, through the
 * static Graphics set by setGraphics, and can hand off to downscaled copies made by buildLevels.
 * The no-arg constructor must run first, since it allocates the static buffers and CRC table that
 * every instance shares.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    /**
     * Standard CRC-32 lookup table, built once by the first no-arg constructor and shared by all
     * instances for PNG chunk checksums.
     */
    public static int[] crcTable;
    /**
     * Adds size bytes of buf from nIx to a running zlib Adler-32 value, which must start at 1. s1
     * sums the bytes and s2 sums the successive s1 values, both mod 65521; for bytes 0 and 5
     * starting from 1, s1 goes 1, 1, 6 and s2 goes 0, 1, 7, giving (7 << 16) | 6.
     */
    public long adler32(long adler32, byte[] buf, int nIx, int size) {
        long s1 = adler32 & 65535L;
        long s2 = (adler32 >> 16) & 65535L;

        while (size-- > 0) {
           s1 = (s1 + (buf[nIx++] & 0xFF)) % 65521L;
           s2 = (s1 + s2) % 65521L;
        }
        return (s2 << 16) | s1;
    }

    /**
     * Fixed PNG pieces written verbatim: the signature, the four-byte chunk types, and the last
     * five bytes of IHDR.
     */
    public static final byte pngSignature[] = {(byte) 0x89,(byte) 'P',(byte) 'N',(byte) 'G',(byte) 0x0D,(byte) 0x0A,(byte) 0x1A,(byte) 0x0A};
    public static final byte ihdrType[] = {(byte) 'I',(byte) 'H',(byte) 'D',(byte) 'R'};
    public static final byte plteType[] = {(byte) 'P',(byte) 'L',(byte) 'T',(byte) 'E'};
    public static final byte trnsType[] = {(byte) 't',(byte) 'R',(byte) 'N',(byte) 'S'};
    public static final byte idatType[] = {(byte) 'I',(byte) 'D',(byte) 'A',(byte) 'T'};
    public static final byte iendType[] = {(byte) 'I',(byte) 'E',(byte) 'N',(byte) 'D'};
    public static final byte ihdrColorInfo[] = {(byte) 8,(byte) 6,0,0,0};
    /**
     * IHDR tail for 8-bit indexed colour (type 3) with default compression, filter and interlace;
     * encodePng writes this one.
     */
    public static final byte paletteColorInfo[] = {(byte) 8,(byte) 3,0,0,0};
    /**
     * Complete one-byte tRNS chunk, with length, type, data and CRC, so it is written without
     * computing a checksum; its data byte 0 gives palette entry 0 an alpha of zero.
     */
    public static final byte trnsChunkA[] = {0,0,0,1,(byte) 't',(byte) 'R',(byte) 'N',(byte) 'S',0,(byte) 0x40,(byte) 0xe6,(byte) 0xd8,(byte) 'f'};
    public static final byte trnsChunkB[] = {0,0,0,1,(byte) 't',(byte) 'R',(byte) 'N',(byte) 'S',(byte) 255,(byte) 0x40,(byte) 0xe6,(byte) 0xd8,(byte) 'f'};
    /**
     * Complete empty IEND chunk with its fixed CRC, closing every PNG that encodePng writes in
     * full.
     */
    public static final byte iendTrailer[] = {0,0,0,0,(byte) 'I',(byte) 'E',(byte) 'N',(byte) 'D',(byte) 0xae,(byte) 'B',(byte) 0x60,(byte) 0x82};

    /**
     * Downscaled copies made by buildLevels, or null; drawFrame picks one by comparing its scale
     * argument with each copy's rangeMin and rangeMax.
     */
    public SpriteSheet[] levels;
    public int rangeMin;
    public int rangeMax;
    /**
     * Run-length pixel stream for every frame or tile; decodeRow starts at dataOffsets[index],
     * read as unsigned 16-bit.
     */
    public byte[] packedPixels;
    public short[] dataOffsets;
    /**
     * Colour tables holding 12-bit RGB in the low bits of each entry; the top four bits of entry 0
     * decide whether encodePng adds transparency.
     */
    public short[][] palettes;
    public short[] currentPalette;
    /**
     * Shared 5500-byte scratch buffers: rowBuffer holds one decoded frame or tile as one palette
     * index per pixel, and pngBuffer holds the last encoded PNG up to pngLength. Each decode or
     * encode overwrites the previous one.
     */
    public static byte[] rowBuffer;
    public static byte[] pngBuffer;
    /**
     * Indexed by palette, then by frame (one slot) or by tile (four slots: 0 plain, 1 vertical, 2
     * horizontal, 3 both); currentImages is the palette row chosen by selectPalette.
     */
    public Image[][][] frameImages;
    public Image[][] currentImages;
    /**
     * Four-bit values, one per frame, filled only when load finds marker byte 24 under flag
     * 524288.
     */
    public byte[] nibbles;
    /**
     * Format bits read from the first four data bytes; load replaces the value with 512 after
     * parsing tile data.
     */
    public long flags;
    /**
     * Per tile, the OR of flip bits 64 and 128 from the records that use it and of the high bits
     * of cells that use it; bits 6 and 7 choose which flipped image, besides the plain one, gets
     * built.
     */
    public int[] tileAttrs;
    public int baseWidth;
    public int baseHeight;
    public int dataLength;
    /**
     * pixelShift splits each packed byte into a run count above it and a palette index below,
     * which pixelMask keeps.
     */
    public int pixelShift;
    public int pixelMask;
    /**
     * A width byte and a height byte per tile, read unsigned when drawing.
     */
    public byte[] tileDims;
    public int tileCount;
    /**
     * Four bytes per record, recordCount records; each frame owns the contiguous slice given by
     * firstRecord and frameSpans.
     */
    public byte[] tileRecords;
    public int recordCount;
    public short[] firstRecord;
    public byte[] frameSpans;
    /**
     * Per-frame size read by setCurrentSize; with tile data it is the bounding box computed in
     * load.
     */
    public byte[] frameWidths;
    public byte[] frameHeights;
    /**
     * Five bytes per cell, grouped into columns whose lengths are in cellSpans and whose starts
     * cellStart holds as running sums; only the first two bytes of a cell are read here.
     */
    public byte[] cellData;
    public int cellCount;
    public short[] cellStart;
    public byte[] cellSpans;
    public int frameCount;
    /**
     * Target for all drawing, set through setGraphics; currentWidth and currentHeight hold the
     * size of the frame last passed to setCurrentSize, shared by all instances.
     */
    public static Graphics graphics;
    public static int currentWidth = 0;
    public static int currentHeight = 0;

    /**
     * Draws frame ix with its top-left at (x, y), using the scaled level whose inclusive
     * [rangeMin, rangeMax] holds scale. In the tile path, bit 128 of trns mirrors horizontally, bit
     * 64 flips vertically, and other bits are ignored.
     */
    public void drawFrame(int ix, int x, int y, int trns, int scale) {
        // The sheet itself is tested first, so a scale equal to a shared boundary draws at the
        // larger size.
        if (this.levels != null && (scale < this.rangeMin || scale > this.rangeMax)) {
            // The search reuses the static counters, but the method returns right after the nested
            // call, so they are not read again here.
            scratchIndex = this.levels.length;
            loopIndex = 0;

            while (loopIndex < scratchIndex) {
                if (scale >= this.levels[loopIndex].rangeMin && scale <= this.levels[loopIndex].rangeMax) {
                    this.levels[loopIndex].drawFrame(ix, x, y, trns, scale);
                    return;
                }

                ++loopIndex;
            }

            // No level matched: a scale below this sheet's range falls to the last level, which
            // has the lowest range, while a scale above rangeMax draws with this sheet.
            if (scale < this.rangeMin) {
                this.levels[this.levels.length - 1].drawFrame(ix, x, y, trns, scale);
                return;
            }
        }

        // Without tile data each frame is one pre-built image, indexed by frame; the flip bits
        // are not applied.
        if (this.tileDims == null) {
            this.setCurrentSize(ix);
            if (this.currentImages != null) {
                if (this.currentImages[ix][0] == null) {
                    return;
                } else {
                    graphics.drawImage(this.currentImages[ix][0], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }

        // A frame index at or past frameCount draws nothing.
        if (ix >= this.frameCount) {
            return;
        }

        this.setCurrentSize(ix);

        // A frame's records are contiguous: frameSpans[ix] of them starting at firstRecord[ix].
        // Each record is 4 bytes: a 13-bit tile index (byte 0 plus the low 5 bits of byte 1), flip
        // bits in the top 3 bits of byte 1, then signed x and y offsets.
        scratchIndex = this.firstRecord[ix];
        loopIndex = 0;

        while (loopIndex < this.frameSpans[ix]) {
            tileIndex = (this.tileRecords[scratchIndex * 4 + 0] & 255) + ((this.tileRecords[scratchIndex * 4 + 1] & 31) << 8);
            // adjustedTrns takes the caller's flips, then toggles again for the record's own flip
            // bits, so two flips on one axis cancel.
            int adjustedTrns = 0;
            int drawX = x + this.tileRecords[scratchIndex * 4 + 2];
            int drawY = y + this.tileRecords[scratchIndex * 4 + 3];
            // Mirroring puts the tile on the other side of x: a tile 16 wide at offset 4 lands at
            // x - 20 instead of x + 4, so the frame mirrors around its origin.
            if ((trns & 128) != 0) {
                drawX = x - this.tileRecords[scratchIndex * 4 + 2] - (this.tileDims[tileIndex * 2 + 0] & 255);
                adjustedTrns ^= 128;
            }

            if ((trns & 64) != 0) {
                drawY = y - this.tileRecords[scratchIndex * 4 + 3] - (this.tileDims[tileIndex * 2 + 1] & 255);
                adjustedTrns ^= 64;
            }

            // Record bit 32 means horizontal and bit 64 vertical; they change only which image is
            // picked, never the position computed above.
            if ((this.tileRecords[scratchIndex * 4 + 1] & 32) != 0) {
                adjustedTrns ^= 128;
            }

            if ((this.tileRecords[scratchIndex * 4 + 1] & 64) != 0) {
                adjustedTrns ^= 64;
            }

            // adjustedTrns >> 6 gives the same slot layout that buildImages fills; a missing image
            // ends the whole frame, not just this record, while a null currentImages skips drawing
            // but keeps looping.
            if (this.currentImages != null) {
                if (this.currentImages[tileIndex] == null || this.currentImages[tileIndex][adjustedTrns >> 6 & 3] == null) {
                    return;
                }

                graphics.drawImage(this.currentImages[tileIndex][adjustedTrns >> 6 & 3], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }

            ++scratchIndex;
            ++loopIndex;
        }
    }

    /**
     * Reads cell y of column x through cellStart and returns the cell's first byte plus the low
     * five bits of its second, a value from 0 to 8191.
     */
    public int cellValue(int x, int y) {
        int i = this.cellStart[x] + y;
        return (this.cellData[i * 5 + 0] & 255) | (this.cellData[i * 5 + 1] & 31) << 8;
    }

    // Creates scaled copies of this sheet, each one used for its own range of the draw offset
    public void buildLevels(int i, int reserved, int maxRange, int sampleScale, int reservedExtra) {
        // Needs i > 1 and a loaded tile sheet whose palettes are still present. Each level's
        // scale, out of 256, equals its rangeMax, and its rangeMax equals the rangeMin of the
        // range above it. For i = 3, 255 / 3 * 4 = 340: this sheet covers 119 to maxRange, level 0
        // is built at 119/256 and covers 38 to 119, and level 1 at 38/256 covers -16 to 38. Every
        // level gets the same sampleScale.
        if (i > 1) {
            this.rangeMin = 459 - 255 / i * 4;
            this.rangeMax = maxRange;
            this.levels = new SpriteSheet[i - 1];

            for (int j = 1; j < i; ++j) {
                this.levels[j - 1] = new SpriteSheet(this, 255 / (j + 4) * 9 - 255 / i * 4, sampleScale);
                this.levels[j - 1].rangeMax = 255 / (j + 4) * 9 - 255 / i * 4;
                this.levels[j - 1].rangeMin = 255 / (j + 1 + 4) * 9 - 255 / i * 4;
            }

        }
    }

    /**
     * Flag 1024 gives every frame the base size; otherwise the per-frame tables are used. An index
     * at or past frameCount leaves the previous size in place.
     */
    public final void setCurrentSize(int index) {
        if (index < this.frameCount) {
            if ((this.flags & 1024L) != 0L) {
                currentWidth = this.baseWidth;
                currentHeight = this.baseHeight;
            } else {
                currentWidth = this.frameWidths[index] & 255;
                currentHeight = this.frameHeights[index] & 255;
            }

        }
    }

    /**
     * Maps a record's flip bits to drawFrame's layout: bit 32 moves up to 128, bit 64 stays, and
     * bit 128 also lands on 128. For byte 1 equal to 0x60, k is 96, k | k << 2 is 480, and the
     * mask leaves 192, both flips.
     */
    public int getTileFlags(int val) {
        int k = this.tileRecords[val * 4 + 1] & 224;
        return (k | k << 2) & 192;
    }

    /**
     * Parses a sheet in place; flag says whether images are built right away. Multi-byte values
     * are little-endian. Every failure is caught and ignored, so short or malformed data leaves
     * later fields unset instead of throwing.
     */
    public void load(byte[] data, boolean flag) {
        try {
            int j = 0;

            this.flags = ((data[j++] & 0xFF) << 0 ) | ((data[j++] & 0xFF) << 8 ) | ((data[j++] & 0xFF) << 16 ) | ((data[j++] & 0xFF) << 24 );

            try {
                // 264704 is 262144 | 2048 | 512; the three bytes for base width, base height and
                // frame count follow only when none of these bits is set.
                if ((this.flags & 264704L) == 0L) {
                    this.baseWidth = data[j++] & 255;
                    this.baseHeight = data[j++] & 255;
                    this.frameCount = data[j++] & 255;
                }

                // 262168 is 262144 | 16 | 8; any of these bits adds a pixelShift byte, and
                // otherwise the shift stays 0.
                if ((this.flags & 262168L) != 0L) {
                    this.pixelShift = data[j++] & 255;
                }

                this.dataLength = ((data[j++] & 0xFF) << 0) | ((data[j++] & 0xFF) << 8);
                // Keeps the low pixelShift bits: a shift of 4 gives 255 >> 4 = 15, so each byte
                // holds a 4-bit run count and a 4-bit palette index.
                this.pixelMask = 255 >> 8 - this.pixelShift;
                // One byte gives the palette count and one gives the entries per palette, shared
                // by all palettes; tileIndex is borrowed to hold the entry count.
                this.palettes = new short[data[j++] & 255][];
                tileIndex = data[j++] & 255;

                for (loopIndex = 0; loopIndex < this.palettes.length; ++loopIndex) {
                    this.palettes[loopIndex] = new short[tileIndex];
                    scratchIndex = 0;

                    while (scratchIndex < tileIndex) {
                        int value = (data[j++] & 255) | ((data[j++] & 255) << 8);
                        this.palettes[loopIndex][scratchIndex] = (short) value;
                        ++scratchIndex;
                    }
                }

                // Flag 4 means no pixel stream is stored, which leaves packedPixels null.
                if ((this.flags & 4L) == 0L) {
                    this.packedPixels = new byte[this.dataLength];
                    System.arraycopy(data, j, this.packedPixels, 0, this.dataLength);
                    j += this.dataLength;
                }
            } catch (Exception e) {
            }

            // 2560 is 2048 | 512: a 16-bit frame count, then a width byte and a height byte for
            // each frame. firstRecord and frameSpans are sized here but stay zero.
            if ((this.flags & 2560L) != 0L) {
                loopIndex = (data[j++] & 255) | ((data[j++] & 255) << 8);
                this.frameWidths = new byte[loopIndex];
                this.frameHeights = new byte[loopIndex];
                this.firstRecord = new short[loopIndex];
                this.frameSpans = new byte[loopIndex];
                tempBytes = new byte[loopIndex * 2];
                System.arraycopy(data, j, tempBytes, 0, loopIndex * 2);
                j += loopIndex * 2;

                for (scratchIndex = 0; scratchIndex < loopIndex; ++scratchIndex) {
                    this.frameWidths[scratchIndex] = tempBytes[scratchIndex * 2];
                    this.frameHeights[scratchIndex] = tempBytes[scratchIndex * 2 + 1];
                }

                tempBytes = null;
                this.frameCount = this.frameWidths.length;
            }

            // Flag 16 is the one-image-per-frame layout: a 16-bit pixel offset per frame and a
            // single image slot for each.
            if ((this.flags & 16L) != 0L) {
                this.dataOffsets = new short[this.frameCount];

                for (loopIndex = 0; loopIndex < this.frameCount; ++loopIndex) {
                    this.dataOffsets[loopIndex] = (short) (data[j++] & 255 | (data[j++] & 255) << 8);
                }

                this.frameImages = new Image[this.palettes.length][this.frameCount][1];
                if (flag) {
                    this.buildImages(16);
                }
            }

            // recordIndex is the running sum of frameSpans, so each frame's first record follows
            // the previous frame's last one.
            short recordIndex = 0;
            if ((this.flags & 262144L) != 0L) {
                try {
                    // In the tile layout these offsets locate each tile's pixels; frameCount is
                    // set again below, once the frame table is read.
                    this.frameCount = data[j++] & 255 | (data[j++] & 255) << 8;
                    this.dataOffsets = new short[this.frameCount];

                    for (loopIndex = 0; loopIndex < this.frameCount; ++loopIndex) {
                        this.dataOffsets[loopIndex] = (short) (data[j++] & 255 | (data[j++] & 255) << 8);
                    }
                } catch (Exception e) {
                }

                try {
                    loopIndex = (short) ((data[j++] & 255) | ((data[j++] & 255) << 8));
                    this.tileDims = new byte[loopIndex * 2];
                    this.tileCount = loopIndex;
                    System.arraycopy(data, j, this.tileDims, 0, loopIndex * 2);
                    j += loopIndex * 2;
                    this.frameImages = new Image[this.palettes.length][this.tileCount][4];
                    this.tileAttrs = new int[this.tileCount];

                    scratchIndex = (short) ((data[j++] & 255) | ((data[j++] & 255) << 8));
                    this.tileRecords = new byte[scratchIndex * 4];
                    this.recordCount = scratchIndex;
                    System.arraycopy(data, j, this.tileRecords, 0, scratchIndex * 4);
                    j += scratchIndex * 4;
                    scratchIndex = data[j++] & 255 | (data[j++] & 255) << 8;
                    this.frameCount = scratchIndex;
                    this.frameWidths = new byte[scratchIndex];
                    this.frameHeights = new byte[scratchIndex];
                    this.firstRecord = new short[scratchIndex];
                    this.frameSpans = new byte[scratchIndex];
                    System.arraycopy(data, j, this.frameSpans, 0, scratchIndex);
                    j += scratchIndex;

                    // Each frame's size is the bounding box of all its tile records
                    for (loopIndex = 0; loopIndex < scratchIndex; ++loopIndex) {
                        // Worked example: a 16x16 tile at (-8, -16) and an 8x8 tile at (4, -4)
                        // give minX -8, minY -16, maxX 12 and maxY 4, so the frame is 20 by 20.
                        byte span = this.frameSpans[loopIndex];
                        this.firstRecord[loopIndex] = recordIndex;
                        if (span > 0) {
                            tileIndex = (this.tileRecords[recordIndex * 4 + 0] & 255) + ((this.tileRecords[recordIndex * 4 + 1] & 31) << 8);
                            byte minX = this.tileRecords[recordIndex * 4 + 2];
                            byte minY = this.tileRecords[recordIndex * 4 + 3];
                            int maxX = minX + (this.tileDims[tileIndex * 2 + 0] & 255);
                            int maxY = minY + (this.tileDims[tileIndex * 2 + 1] & 255);
                            // Each tile used by any frame collects that record's flip bits, so
                            // buildImages knows which flipped image to make.
                            this.tileAttrs[tileIndex] |= this.getTileFlags(recordIndex);

                            for (int part = 1; part < span; ++part) {
                                tileIndex = (this.tileRecords[(recordIndex + part) * 4 + 0] & 255) + ((this.tileRecords[(recordIndex + part) * 4 + 1] & 31) << 8);
                                byte partX = this.tileRecords[(recordIndex + part) * 4 + 2];
                                byte partY = this.tileRecords[(recordIndex + part) * 4 + 3];
                                if (partX < minX) {
                                    minX = partX;
                                }

                                if (partY < minY) {
                                    minY = partY;
                                }

                                int right = partX + (this.tileDims[tileIndex * 2 + 0] & 255);
                                int bottom = partY + (this.tileDims[tileIndex * 2 + 1] & 255);
                                if (right > maxX) {
                                    maxX = right;
                                }

                                if (bottom > maxY) {
                                    maxY = bottom;
                                }

                                this.tileAttrs[tileIndex] |= this.getTileFlags(recordIndex + part);
                            }

                            recordIndex += span;
                            // Sizes are stored in a byte and read back with & 255, so boxes up to
                            // 255 pixels keep their value.
                            this.frameWidths[loopIndex] = (byte) (maxX - minX);
                            this.frameHeights[loopIndex] = (byte) (maxY - minY);
                        } else {
                            this.frameWidths[loopIndex] = 0;
                            this.frameHeights[loopIndex] = 0;
                        }
                    }

                    // Cell table: a 16-bit count of 5-byte cells, then a 16-bit count of columns
                    // with one span byte per column.
                    scratchIndex = (short) ((data[j++] & 255) | ((data[j++] & 255) << 8));
                    this.cellData = new byte[scratchIndex * 5];
                    this.cellCount = scratchIndex;
                    System.arraycopy(data, j, this.cellData, 0, scratchIndex * 5);
                    j += scratchIndex * 5;
                    scratchIndex = (short) ((data[j++] & 255) | ((data[j++] & 255) << 8));
                    this.cellStart = new short[scratchIndex];
                    this.cellSpans = new byte[scratchIndex];
                    System.arraycopy(data, j, this.cellSpans, 0, scratchIndex);
                    j += scratchIndex;
                    short cellOffset = 0;

                    for (loopIndex = 0; loopIndex < scratchIndex; ++loopIndex) {
                        this.cellStart[loopIndex] = cellOffset;
                        cellOffset += this.cellSpans[loopIndex];
                    }

                    // A cell names a frame with its first byte plus the low three bits of its
                    // second byte. The second byte's upper five bits, including flip bits 64 and
                    // 128, are ORed into every tile of that frame, so its flipped images get
                    // built.
                    for (int cell = 0; cell < this.cellCount; ++cell) {
                        for (int part = 0; part < this.frameSpans[(this.cellData[cell * 5 + 0] & 255) + ((this.cellData[cell * 5 + 1] & 7) << 8)]; ++part) {
                            this.tileAttrs[(this.tileRecords[(this.firstRecord[(this.cellData[cell * 5 + 0] & 255) + ((this.cellData[cell * 5 + 1] & 7) << 8)] + part) * 4 + 0] & 255) + ((this.tileRecords[(this.firstRecord[(this.cellData[cell * 5 + 0] & 255) + ((this.cellData[cell * 5 + 1] & 7) << 8)] + part) * 4 + 1] & 31) << 8)] |= this.cellData[cell * 5 + 1] & 248;
                        }
                    }

                    // Images are built only after tileAttrs is complete, because it decides which
                    // flipped images are made.
                    if (flag) {
                        this.buildImages(262144);
                    }

                    // From here on flags is just 512, so setCurrentSize uses per-frame sizes and
                    // the 524288 block below is skipped.
                    this.flags = 512L;
                } catch (Exception e) {
                }
            }

            // Optional four-bit table: one marker byte, and only 24 makes the values follow, two
            // per byte with the low nibble first; 5 frames round up to 6 values in 3 bytes.
            if ((this.flags & 524288L) != 0L) {
                loopIndex = data[j++];
                if (loopIndex == 24) {
                    scratchIndex = this.frameCount;
                    scratchIndex += this.frameCount & 1;
                    this.nibbles = new byte[scratchIndex];

                    tileIndex = 0;
                    while (tileIndex < scratchIndex) {
                        loopIndex = data[j++];
                        this.nibbles[tileIndex++] = (byte) (loopIndex & 15);
                        this.nibbles[tileIndex++] = (byte) (loopIndex >> 4 & 15);
                    }
                }
            }

            // Leaves palette 0 and its images current; this needs frameImages to have been
            // allocated by one of the layouts above.
            this.selectPalette(0);
        } catch (Exception e) {
        }

    }

    // Run-length packed: the bits above pixelShift hold the repeat count, the rest the palette index
    public void decodeRow(int indx, int len) {
        // Writes at least len indices into rowBuffer. A nonzero run count n writes n + 1 copies,
        // so with pixelShift 4 the byte 0x35 gives four pixels of index 5 and 0x05 gives one; the
        // last run may go past len, within rowBuffer's 5500 bytes.
        int i = 0;
        int j = this.dataOffsets[indx] & 65535;

        while (i < len) {
            int runCount = (this.packedPixels[j] & 255) >> this.pixelShift;
            byte palIndex;
            if (runCount == 0) {
                palIndex = (byte) (this.packedPixels[j++] & this.pixelMask);
                rowBuffer[i++] = palIndex;
            } else {
                palIndex = (byte) (this.packedPixels[j++] & this.pixelMask);
                int end = runCount + i;

                while (end >= i) {
                    rowBuffer[i++] = palIndex;
                }
            }
        }

    }

    /**
     * Appends all of bs at pngLength and moves pngLength past them.
     */
    public void writeBytes(byte[] bs) {
        for(int i = 0; i < bs.length; ++i) {
            pngBuffer[pngLength++] = bs[i];
        }
    }

    /**
     * Big-endian, the byte order PNG uses for lengths, sizes and checksums.
     */
    public void writeInt(int h) {
        pngBuffer[pngLength++] = (byte)(h >> 24 & 255);
        pngBuffer[pngLength++] = (byte)(h >> 16 & 255);
        pngBuffer[pngLength++] = (byte)(h >> 8 & 255);
        pngBuffer[pngLength++] = (byte)(h & 255);
    }

    /**
     * Writes a chunk's length and type; dataStart marks the type's first byte, because a PNG chunk
     * CRC covers the type and data but not the length.
     */
    public void writeChunk(byte[] type, int len) {
        writeInt(len);
        dataStart = pngLength;
        writeBytes(type);
    }

    /**
     * Builds a complete indexed PNG of len by len2 pixels from buf into pngBuffer, leaving
     * pngLength as its size; flip bit 64 reverses the rows and bit 128 reverses each row. While a
     * resource stream is open, each checksum is read from it instead of computed, in this order:
     * IHDR CRC, PLTE CRC, Adler-32, IDAT CRC. The stream must therefore hold four ints per full
     * image and one per palette-only call.
     */
    public void encodePng(short[] pal, boolean paletteOnly, byte[] buf, int len, int len2, int flip) {
        long adlerStart = 1L;
        // pos keeps the current length for the palette-only case, which writes into the middle of
        // an existing PNG.
        int pos = pngLength;
        pngLength = 0;
        boolean fromResource = isResourceOpen();
        int i;
        // With paletteOnly set, only PLTE is rewritten over a PNG already in pngBuffer. 33 skips
        // the 8-byte signature and the 25-byte IHDR chunk, and pngLength is restored afterwards,
        // so pal must match the replaced palette's length.
        if (paletteOnly) {
            pngLength = 33;
        } else {
            writeBytes(pngSignature);
            // IHDR data is the width, the height and the five-byte tail, 13 bytes in all.
            writeChunk(ihdrType, 13);
            writeInt(len);
            writeInt(len2);
            writeBytes(paletteColorInfo);
            if (fromResource) {
                writeInt(readInt());
            } else {
                writeInt(crc32(pngBuffer, dataStart, pngLength - dataStart, 0));
            }
        }

        // Palette entries are 12-bit RGB; each 4-bit channel is scaled up to 0..255
        writeChunk(plteType, pal.length * 3);
        for(i = 0; i < pal.length; ++i) {
            short k = pal[i];
            // For 0x0F80, red is 15 * 17 = 255, green 8 * 17 = 136 and blue 0; bits above 11 are
            // ignored here.
            pngBuffer[pngLength++] = (byte)(((k & 3840) >>> 8) * 17);
            pngBuffer[pngLength++] = (byte)(((k & 240) >>> 4) * 17);
            pngBuffer[pngLength++] = (byte)((k & 15) * 17);
        }

        if (fromResource) {
            writeInt(readInt());
        } else {
            writeInt(crc32(pngBuffer, dataStart, pngLength - dataStart, 0));
        }

        if (paletteOnly) {
            pngLength = pos;
        } else {
            // A zero top nibble in palette entry 0 makes that entry fully transparent through the
            // fixed tRNS chunk: 0x0F0F becomes transparent, while 0xF000 stays opaque black.
            if ((pal[0] & '\uf000') == 0) {
                writeBytes(trnsChunkA);
            }

            // zlib header followed by a single stored (uncompressed) deflate block
            i = len * len2 + len2;
            // i is the raw image size, one filter byte plus len pixels per row. The 11 extra bytes
            // are the 2-byte zlib header, the block header byte, LEN, NLEN and the 4-byte
            // Adler-32, so a 10 by 8 tile gives i = 88 and a chunk length of 99.
            writeChunk(idatType, i + 11);
            pngBuffer[pngLength++] = (byte)120;
            pngBuffer[pngLength++] = (byte) 218;
            // Block header 1 marks the last block with no compression; LEN and its ones'
            // complement NLEN follow, low byte first as deflate requires, so one stored block
            // holds at most 65535 bytes.
            pngBuffer[pngLength++] = (byte) 1;
            pngBuffer[pngLength++] = (byte) i;
            pngBuffer[pngLength++] = (byte)(i >>> 8);
            pngBuffer[pngLength++] = (byte) ~i;
            pngBuffer[pngLength++] = (byte)(~i >>> 8);
            // dataPos marks the first filter byte; the Adler-32 below covers exactly the i bytes
            // from here.
            int dataPos = pngLength;

            int row;
            int col;
            // Each row starts with filter type 0, so its bytes are taken as they are; case 64
            // copies rows bottom to top, 128 copies each row right to left, and 192 does both.
            switch(flip & 192) {
                case 0:
                    for(row = 0; row < len2; ++row) {
                        pngBuffer[pngLength++] = 0;
                        System.arraycopy(buf, row * len, pngBuffer, pngLength, len);
                        pngLength += len;
                    }
                    break;
                case 64:
                    for(row = 0; row < len2; ++row) {
                        pngBuffer[pngLength++] = 0;
                        System.arraycopy(buf, (len2 - row - 1) * len, pngBuffer, pngLength, len);
                        pngLength += len;
                    }
                    break;
                case 128:
                    for(row = 0; row < len2; ++row) {
                        // col starts one past the row's end and is decremented before each read,
                        // so the row's last pixel is written first.
                        col = (row + 1) * len;
                        pngBuffer[pngLength++] = 0;

                        for(int i2 = 0; i2 < len; ++i2) {
                            pngBuffer[pngLength++] = buf[--col];
                        }
                    }
                    break;
                case 192:
                    for(row = 0; row < len2; ++row) {
                        col = (len2 - row) * len;
                        pngBuffer[pngLength++] = 0;

                        for(int i3 = 0; i3 < len; ++i3) {
                            pngBuffer[pngLength++] = buf[--col];
                        }
                    }
                    break;
                default:
                    break;
            }

            // The Adler-32 of the uncompressed data follows the block big-endian, and the IDAT CRC
            // then covers the type, the zlib stream and that Adler value together.
            long adler;
            if (fromResource) {
                adler = readInt();
            } else {
                adler = adler32(adlerStart, pngBuffer, dataPos, i);
            }

            writeInt((int)adler);
            if (fromResource) {
                writeInt(readInt());
            } else {
                writeInt(crc32(pngBuffer, dataStart, pngLength - dataStart, 0));
            }

            writeBytes(iendTrailer);
        }

    }

    /**
     * Length of the data in pngBuffer; dataStart is the position of the current chunk's type,
     * where its CRC starts.
     */
    public static int pngLength;
    public static int dataStart;

    /**
     * When non-null, encodePng takes precomputed checksums from here, in order, instead of
     * computing them.
     */
    public static DataInputStream resourceStream;

    /**
     * Loads the resource through the class of a String literal; an open stream is closed first, so
     * only one is open at a time.
     */
    public static void openResource(String url) {
        if (resourceStream != null) {
            closeResource();
        }

        resourceStream = new DataInputStream("a".getClass().getResourceAsStream(url));
    }

    /**
     * Reads the next big-endian int; an IOException, such as reading past the end, yields 0, which
     * encodePng then writes as a checksum.
     */
    public static int readInt() {
        try {
            return resourceStream.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * After this, encodePng computes every checksum itself again.
     */
    public static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
            }

            resourceStream = null;
        }

    }

    private static boolean isResourceOpen() {
        return resourceStream != null;
    }

    /**
     * Frees images, palettes and pixel data; selectPalette, buildImages and buildLevels need
     * palettes, so they fail on this sheet afterwards. levels is not touched.
     */
    public final void release() {
        this.releaseImages();
        this.packedPixels = null;
        this.palettes = null;
        this.currentPalette = null;
        this.dataOffsets = null;
    }

    /**
     * Clears each entry before dropping the arrays, so anything else holding the same arrays sees
     * them emptied too; palettes are dropped here along with the images.
     */
    public final void releaseImages() {
        int i;
        if (this.frameImages != null) {
            for (i = 0; i < this.frameImages.length; ++i) {
                if (this.frameImages[i] != null) {
                    this.frameImages[i] = null;
                }
            }
        }

        if (this.palettes != null) {
            for (i = 0; i < this.palettes.length; ++i) {
                if (this.palettes[i] != null) {
                    this.palettes[i] = null;
                }
            }

            this.palettes = null;
        }

        this.frameImages = null;
        this.currentImages = null;
    }

    /**
     * f selects the layout: 16 makes one image per frame and 262144 one per tile. Every image is
     * encoded with palettes[0], and the same Image is stored under every palette, so changing
     * palette later picks the same pictures.
     */
    public void buildImages(int f) {
        int i;
        int len;
        int len2;
        int trns;
        if ((f & 16) != 0) {
            for (i = 0; i < this.frameCount; ++i) {
                // With no frame size table, every frame uses the base size.
                len = this.frameWidths == null ? this.baseWidth : this.frameWidths[i] & 255;
                len2 = this.frameWidths == null ? this.baseHeight : this.frameHeights[i] & 255;
                this.decodeRow(i, len * len2);
                this.encodePng(this.palettes[0], false, rowBuffer, len, len2, 0);
                this.frameImages[0][i][0] = Image.createImage(pngBuffer, 0, pngLength);

                for (trns = 1; trns < this.palettes.length; ++trns) {
                    this.frameImages[trns][i][0] = this.frameImages[0][i][0];
                }
            }
        } else if ((f & 262144) != 0) {
            for (i = 0; i < this.tileCount; ++i) {
                this.decodeRow(i, (this.tileDims[i * 2 + 0] & 255) * (this.tileDims[i * 2 + 1] & 255));

                // rowBuffer is decoded once per tile and reused for each slot, since encodePng
                // only reads it. Slot 0 is always built, plus the slot named by bits 6 and 7 of
                // tileAttrs, or all four slots when GameCanvas.buildAllTransforms is set.
                for (len = 0; len < 4; ++len) {
                    if (GameCanvas.buildAllTransforms || len == 0 || (this.tileAttrs[i] >> 6 & 3) == len) {
                        this.encodePng(this.palettes[0], false, rowBuffer, this.tileDims[i * 2 + 0] & 255, this.tileDims[i * 2 + 1] & 255, len << 6);
                        this.frameImages[0][i][len] = Image.createImage(pngBuffer, 0, pngLength);

                        for (trns = 1; trns < this.palettes.length; ++trns) {
                            this.frameImages[trns][i][len] = this.frameImages[0][i][len];
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds a level at scale/256 of source's size from a tile-layout source that still has its
     * palettes, pixels and tileAttrs. It borrows those, scales frame sizes, tile sizes and record
     * offsets, resamples each tile, encodes its images, then drops the borrowed references and
     * keeps only geometry and images. It does not run the no-arg constructor, so the shared
     * buffers and CRC table must already exist.
     */
    public SpriteSheet(SpriteSheet source, int scale, int sampleScale) {
        this.flags = source.flags;
        this.frameCount = source.frameCount;
        this.dataOffsets = source.dataOffsets;
        this.packedPixels = source.packedPixels;
        this.palettes = source.palettes;
        this.tileAttrs = source.tileAttrs;
        this.frameWidths = new byte[source.frameWidths.length];
        this.frameHeights = new byte[source.frameWidths.length];
        this.firstRecord = new short[source.frameWidths.length];
        this.frameSpans = new byte[source.frameWidths.length];
        System.arraycopy(source.firstRecord, 0, this.firstRecord, 0, this.frameWidths.length);
        System.arraycopy(source.frameSpans, 0, this.frameSpans, 0, this.frameWidths.length);

        for (loopIndex = 0; loopIndex < this.frameWidths.length; ++loopIndex) {
            // Scaling multiplies, then shifts right by 8: width 40 at scale 119 gives 4760 >> 8 =
            // 18; a size that rounds to 0 is raised to 1.
            this.frameWidths[loopIndex] = (byte) ((source.frameWidths[loopIndex] & 255) * scale >> 8);
            this.frameHeights[loopIndex] = (byte) ((source.frameHeights[loopIndex] & 255) * scale >> 8);
            if ((this.frameWidths[loopIndex] & 255) < 1) {
                this.frameWidths[loopIndex] = 1;
            }

            if ((this.frameHeights[loopIndex] & 255) < 1) {
                this.frameHeights[loopIndex] = 1;
            }
        }

        this.tileDims = new byte[source.tileCount * 2];
        this.tileCount = source.tileCount;

        for (loopIndex = 0; loopIndex < this.tileCount; ++loopIndex) {
            for (scratchIndex = 0; scratchIndex < 2; ++scratchIndex) {
                // Tile sizes are read as signed bytes here; the minimum of 1 is applied later,
                // after sourceSize has been taken from the unscaled source.
                this.tileDims[loopIndex * 2 + scratchIndex] = (byte) (source.tileDims[loopIndex * 2 + scratchIndex] * scale >> 8);
            }
        }

        this.tileRecords = new byte[source.recordCount * 4];
        this.recordCount = source.recordCount;
        System.arraycopy(source.tileRecords, 0, this.tileRecords, 0, this.tileRecords.length);

        for (loopIndex = 0; loopIndex < this.recordCount; ++loopIndex) {
            // Offsets keep their sign, and the shift rounds down: -16 at scale 119 gives -1904 >>
            // 8 = -8.
            this.tileRecords[loopIndex * 4 + 2] = (byte) (this.tileRecords[loopIndex * 4 + 2] * scale >> 8);
            this.tileRecords[loopIndex * 4 + 3] = (byte) (this.tileRecords[loopIndex * 4 + 3] * scale >> 8);
        }

        // Keeps the source's number of image slots per tile.
        this.frameImages = new Image[this.palettes.length][this.tileCount][source.frameImages[0][0].length];

        for (loopIndex = 0; loopIndex < this.tileCount; ++loopIndex) {
            // The source decodes its full-size tile into the shared rowBuffer, which is then
            // shrunk in place.
            int sourceSize = source.tileDims[loopIndex * 2 + 0] * source.tileDims[loopIndex * 2 + 1];
            source.decodeRow(loopIndex, sourceSize);
            if (this.tileDims[loopIndex * 2 + 0] < 1) {
                this.tileDims[loopIndex * 2 + 0] = 1;
            }

            if (this.tileDims[loopIndex * 2 + 1] < 1) {
                this.tileDims[loopIndex * 2 + 1] = 1;
            }

            // Nearest-neighbour resampling of the decoded tile in place
            for (scratchIndex = 0; scratchIndex < this.tileDims[loopIndex * 2 + 1]; ++scratchIndex) {
                for (tileIndex = 0; tileIndex < this.tileDims[loopIndex * 2 + 0]; ++tileIndex) {
                    // Destination row r and column c read source row (r << 8) / sampleScale and
                    // column (c << 8) / sampleScale, so with sampleScale 128, (1, 2) reads (2, 4).
                    // When sampleScale is at most 256 and the scaled width is at most the source
                    // width, each read is at or past the write position, so pixels are read before
                    // they are overwritten. A position past sourceSize stops only the current row.
                    int sourcePos = (scratchIndex << 8) / sampleScale * source.tileDims[loopIndex * 2 + 0] + (tileIndex << 8) / sampleScale;
                    if (sourcePos > sourceSize) {
                        break;
                    }

                    rowBuffer[scratchIndex * this.tileDims[loopIndex * 2 + 0] + tileIndex] = rowBuffer[sourcePos];
                }
            }

            for (int transform = 0; transform < 4; ++transform) {
                // Only the plain image and the one flip slot recorded in tileAttrs are built;
                // GameCanvas.buildAllTransforms is not read here.
                if (transform == 0 || transform == (this.tileAttrs[loopIndex] >> 6 & 3)) {
                    this.encodePng(this.palettes[0], false, rowBuffer, this.tileDims[loopIndex * 2 + 0], this.tileDims[loopIndex * 2 + 1], transform << 6);
                    this.frameImages[0][loopIndex][transform] = Image.createImage(pngBuffer, 0, pngLength);

                    for (int copy = 1; copy < this.palettes.length; ++copy) {
                        this.frameImages[copy][loopIndex][transform] = this.frameImages[0][loopIndex][transform];
                    }
                }
            }
        }

        // Must run before palettes is cleared, because selectPalette reads it.
        this.selectPalette(0);
        // The level keeps no pixel data or palettes, so it cannot be rebuilt, and selectPalette on
        // it finds no palettes.
        this.dataOffsets = null;
        this.packedPixels = null;
        this.palettes = null;
        this.tileAttrs = null;
    }

    /**
     * Allocates the shared CRC table and the 5500-byte buffers on first use; later instances reuse
     * them.
     */
    public SpriteSheet() {
        if (crcTable == null) {
            this.buildCrcTable();
        }

        if (rowBuffer == null) {
            rowBuffer = new byte[5500];
        }

        if (pngBuffer == null) {
            pngBuffer = new byte[5500];
        }
    }

    /**
     * Builds the standard reflected CRC-32 table; -306674912 is 0xEDB88320 as a signed int.
     */
    private void buildCrcTable() {
        crcTable = new int[256];

        for (int index = 0; index < 256; ++index) {
            int value = index;

            for (byte bit = 8; bit > 0; --bit) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ -306674912;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[index] = value;
        }

    }

    /**
     * Table-driven CRC-32 over length bytes from offset, inverting the value before and after;
     * pass 0 to start, or a previous result to continue over more bytes. crcTable must already be
     * built.
     */
    public int crc32(byte[] buf, int offset, int length, int crc) {
        int value = ~crc;

        while (length-- != 0) {
            value = value >>> 8 ^ crcTable[(value ^ buf[offset++]) & 255];
        }

        return ~value;
    }

    /**
     * An index past the last palette changes nothing; palettes and frameImages must both be
     * present.
     */
    public final void selectPalette(int ix) {
        if (ix >= this.palettes.length) {
            return;
        }

        this.currentPalette = this.palettes != null ? this.palettes[ix] : null;
        this.currentImages = this.frameImages[ix];
    }

    /**
     * Must be set before drawFrame, which draws only through this shared Graphics.
     */
    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Clearing first means an out-of-range ix leaves currentPalette null rather than stale.
     */
    public final void resetPalette(int ix, int d, short next) {
        this.currentPalette = null;
        this.selectPalette(ix);
    }

    /**
     * Scratch counters and a buffer shared by every instance and method; they carry no value
     * between calls, and a method using one must finish its loop before calling code that reuses
     * it.
     */
    public static int loopIndex;
    public static int scratchIndex;
    public static int tileIndex;
    public static byte[] tempBytes;
}
