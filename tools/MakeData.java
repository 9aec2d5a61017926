/*
 * Builds the four data files as byte arrays and writes each through pak, which prefixes every
 * entry with its big-endian length. Inside an entry numbers are little-endian, written through Le,
 * whose b, s and i keep the low 8, 16 and 32 bits and chain. sheet turns tile, frame and animation
 * tables into one sprite sheet entry, with framesOf supplying one anchored frame per tile; stage,
 * levelData and texts write the stage, the handling records and the message strings. Entries are
 * read back in the order pak writes them, so argument order in main fixes each entry's index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files into src/main/resources: STAGE.pak, SKYLINE.pak, SPRITE.pak and
 * DATA.pak. Run from the project root: java tools/MakeData.java
 *
 * A pak is a sequence of entries, each a 4-byte big-endian length and that many bytes. The art is
 * a blank placeholder: every tile is one plain colour, and colour 0 is transparent.
 *
 * Rival records in the stage (objData, 7 bytes each): speed (value << 10), heat (value << 4),
 * starting lane, levelData profile record, lowest lane, highest lane, unused.
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        pak("STAGE.pak", stage());
        // The skyline: frame 0 is 128 wide, anchored at its bottom-left, buildings before the sky colour.
        pak("SKYLINE.pak", sheet(new short[][] {{0, (short) 0xF567, (short) 0xF678, (short) 0xF456, (short) 0xF789, (short) 0xF6AD}},
            new int[][] {{32, 10, 1}, {32, 18, 2}, {32, 14, 3}, {32, 22, 4}, {64, 22, 5}},
            new int[][][] {{{4, 0, -22}, {4, 64, -22}, {0, 0, -10}, {1, 32, -18}, {2, 64, -14}, {3, 96, -22}}},
            new int[][][] {{{0, 0}}}));
        // This order gives the sheet numbers 0 to 4 named in the builders' comments.
        pak("SPRITE.pak", roadSheet(), playerSheet(), objectSheet(), markerSheet(), sparkSheet());
        pak("DATA.pak", levelData(), texts());
    }

    static void pak(String name, byte[]... entries) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
        for (byte[] e : entries) {
            // writeInt is big-endian, unlike the little-endian contents.
            out.writeInt(e.length);
            out.write(e);
        }
        out.close();
    }

    /** Little-endian writer, as SpriteSheet.load and TrackRenderer.loadLevel read. */
    static class Le extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so s and i pass shifted values unmasked; i(262144)
         * writes 00 00 04 00.
         */
        Le b(int v) { write(v); return this; }
        Le s(int v) { write(v); write(v >> 8); return this; }
        Le i(int v) { s(v); s(v >> 16); return this; }
    }

    /**
     * A tiled sheet (flag 262144). tiles: {width, height, colour index}; frames: records {tile,
     * dx, dy}; animations: cells {frame, duration}.
     */
    static byte[] sheet(short[][] palettes, int[][] tiles, int[][][] frames, int[][][] animations) {
        Le pixels = new Le();
        int[] offsets = new int[tiles.length];
        for (int t = 0; t < tiles.length; t++) {
            // Each tile's start in the pixel stream, written later as its offset.
            offsets[t] = pixels.size();
            // Runs of at most 16 pixels: the top nibble is the repeat count, the low one the colour.
            for (int left = tiles[t][0] * tiles[t][1]; left > 0; left -= 16) {
                pixels.b((Math.min(left, 16) - 1) << 4 | tiles[t][2]);
            }
        }
        Le out = new Le();
        // Header: flag, 4, pixel stream length in 16 bits, palette count, and colours per palette
        // taken from the first, so every palette must be that long.
        out.i(262144).b(4).s(pixels.size()).b(palettes.length).b(palettes[0].length);
        for (short[] p : palettes) {
            for (short c : p) {
                out.s(c);
            }
        }
        out.write(pixels.toByteArray(), 0, pixels.size());
        // The tile count appears twice, before the offsets and before the sizes; sizes are single
        // bytes, so a tile is at most 255 on a side.
        out.s(tiles.length);
        for (int o : offsets) {
            out.s(o);
        }
        out.s(tiles.length);
        for (int[] t : tiles) {
            out.b(t[0]).b(t[1]);
        }
        int records = 0;
        for (int[][] f : frames) {
            records += f.length;
        }
        out.s(records);
        for (int[][] f : frames) {
            for (int[] r : f) {
                // Tile index in two bytes, then dx and dy as one byte each, so -22 is stored as
                // its low byte 0xEA.
                out.b(r[0]).b(r[0] >> 8).b(r[1]).b(r[2]);
            }
        }
        // Records are written back to back; these per-frame counts, one byte each, divide them up.
        out.s(frames.length);
        for (int[][] f : frames) {
            out.b(f.length);
        }
        int cells = 0;
        for (int[][] a : animations) {
            cells += a.length;
        }
        out.s(cells);
        for (int[][] a : animations) {
            for (int[] c : a) {
                // Frame in two bytes, duration, then two zero bytes.
                out.b(c[0]).b(c[0] >> 8).b(c[1]).b(0).b(0);
            }
        }
        out.s(animations.length);
        for (int[][] a : animations) {
            out.b(a.length);
        }
        return out.toByteArray();
    }

    /** One frame per tile, anchored by (ax, ay) in units of the tile size (-1/2 centre, -1 bottom). */
    static int[][][] framesOf(int[][] tiles, int ax2, int ay) {
        int[][][] frames = new int[tiles.length][][];
        for (int t = 0; t < tiles.length; t++) {
            // dx = width * ax2 / 2 and dy = height * ay: a 24 by 14 tile with (-1, -1) gets (-12,
            // -14), putting its bottom centre on the anchor; odd widths truncate toward zero.
            frames[t] = new int[][] {{t, tiles[t][0] * ax2 / 2, tiles[t][1] * ay}};
        }
        return frames;
    }

    /** Sheet 0: two road tiles of one pixel row, half the road's width, two palettes (near, far); colour 0 is the ground's, transparent. */
    static byte[] roadSheet() {
        // Both tiles fill with colour 1 of the palette in use; animation 0 shows tile 0 and
        // animation 1 tile 1.
        int[][] tiles = {{160, 1, 1}, {160, 1, 1}};
        return sheet(new short[][] {{0x383, (short) 0xF777}, {0x383, (short) 0xF999}}, tiles, framesOf(tiles, 0, 0),
            new int[][][] {{{0, 0}}, {{1, 0}}});
    }

    /** Sheet 1: the player, anchored at its bottom centre: 0-4 steering columns, 5-9 the same off the road, 10 crashed. */
    static byte[] playerSheet() {
        int[][] tiles = new int[11][];
        int[][][] anims = new int[11][][];
        for (int i = 0; i < 11; i++) {
            // Width narrows by 2 per column from centre, giving 20, 22, 24, 22, 20; colour 1 for
            // tiles 0-4, 2 for 5-9 and 3 for tile 10.
            tiles[i] = new int[] {24 - Math.abs(i % 5 - 2) * 2, 14, i == 10 ? 3 : 1 + i / 5};
            anims[i] = new int[][] {{i, 0}};
        }
        return sheet(new short[][] {{0, (short) 0xFD22, (short) 0xF922, (short) 0xF333}}, tiles, framesOf(tiles, -1, -1), anims);
    }

    /** Sheet 2, drawn at a distance, anchored at its top centre: 0 object, 1 object leaving, 2 rival, 3 scenery, 4 lap marker. */
    static byte[] objectSheet() {
        int[][] tiles = {{20, 14, 1}, {20, 14, 2}, {20, 12, 3}, {16, 30, 4}, {100, 12, 5}};
        return sheet(new short[][] {{0, (short) 0xF22D, (short) 0xF55F, (short) 0xF2A2, (short) 0xF852, (short) 0xFFFF}},
            tiles, framesOf(tiles, -1, 0), new int[][][] {{{0, 0}}, {{1, 0}}, {{2, 0}}, {{3, 0}}, {{4, 0}}});
    }

    /** Sheet 3, markers: animation 9 holds one frame per rival (the focused one), 10 the others. */
    static byte[] markerSheet() {
        int[][] tiles = new int[6][];
        int[][][] anims = new int[11][][];
        int[][] focused = new int[5][];
        for (int i = 0; i < 6; i++) {
            // Tiles 0-4, the focused rival's frames, use colour 1 and tile 5 colour 2.
            tiles[i] = new int[] {6, 6, i < 5 ? 1 : 2};
        }
        for (int i = 0; i < 5; i++) {
            focused[i] = new int[] {i, 0};
        }
        // Empty animations 0 to 8 place the marker animations at indices 9 and 10.
        for (int i = 0; i < 9; i++) {
            anims[i] = new int[0][];
        }
        anims[9] = focused;
        anims[10] = new int[][] {{5, 0}};
        return sheet(new short[][] {{0, (short) 0xFFF0, (short) 0xFFFF}}, tiles, framesOf(tiles, -1, 0), anims);
    }

    /** Sheet 4, sparks and dust drawn at screen positions, anchored at their bottom centre: 0-3 dust, 4 boost sparks. */
    static byte[] sparkSheet() {
        int[][] tiles = {{6, 8, 1}, {4, 6, 1}, {6, 8, 2}, {4, 6, 2}, {4, 4, 3}, {2, 2, 3}};
        int[][][] anims = new int[5][][];
        for (int a = 0; a < 4; a++) {
            // a & 2 picks tiles 0-1 for animations 0 and 1 and tiles 2-3 for 2 and 3, each frame
            // held 3.
            anims[a] = new int[][] {{a & 2, 3}, {(a & 2) + 1, 3}};
        }
        anims[4] = new int[][] {{4, 3}, {5, 3}};
        return sheet(new short[][] {{0, (short) 0xFBA8, (short) 0xFCCC, (short) 0xFFF4}}, tiles, framesOf(tiles, -1, -1), anims);
    }

    static byte[] stage() {
        Le out = new Le();
        // Five lanes: tileData[lane][0] = tileCodes[pattern byte 0], and posX = that << 2.
        int[] laneCodes = {-15, -8, 0, 8, 15};
        // With posX = code << 2, the lanes sit at -60, -32, 0, 32 and 60.
        out.b(5);
        for (int c : laneCodes) {
            out.b(c);
        }
        out.b(5);
        for (int p = 0; p < 5; p++) {
            // Five patterns of 8 bytes: lane p in byte 0 and 2 in byte 6.
            out.b(p).b(0).b(0).b(0).b(0).b(0).b(2).b(0);
        }
        // The profile: 126 points 1280 apart (a lap of 160000), hills that close on the start.
        int n = 126;
        out.b(100).s(n);
        for (int i = 0; i < n; i++) {
            // One point at 0, then 125 gaps; at 1280 apart that is 125 * 1280 = 160000.
            out.b(i == 0 ? 0 : 160);
        }
        int last = 0;
        for (int i = 0; i < n; i++) {
            // i / 25 is integer division, so hill amplitude steps 12, 24, 36, 48 each 25 points
            // and is 0 from point 100; each height is stored as its change from the last, in one
            // byte.
            int h = (int) Math.round(i < 100 ? 12 * Math.sin(2 * Math.PI * i / 20) * (1 + i / 25) : 0);
            out.b(h - last);
            last = h;
        }
        // Curves: 100 sections of 1600 of sideways slope, the last point at the lap end, and from
        // 128000 on, a flat straight.
        int[] curve = {0, 0, 16, 16, 0, -20, -20, 0, 12, -12, 0, 24, 24, 0, 0, -16};
        out.s(101);
        for (int i = 0; i <= 100; i++) {
            // 101 points make 100 sections of 1600, 160000 in all.
            out.b(i == 0 ? 0 : 200);
        }
        for (int i = 0; i <= 100; i++) {
            // Sections from 80 have slope 0, so 80 * 1600 = 128000 starts the straight where most
            // tests place the player; earlier ones cycle curve by i % 16.
            out.b(i >= 80 ? 0 : curve[i % curve.length]);
        }
        out.i(0x604020).i(0x808890).i(0xB0B0A0);
        // Roadside blocks, runs of {kind, total, step, leftW, topH, rightW, bottomH}: posts
        // (kind 2), gates with a beam (kind 1, the first in colorA), tall gates.
        int[][] runs = {{0, 500}, {2, 400, 50, 270, 40, 230, 40}, {0, 1000}, {1, 120, 40, 260, 220, 220, 150}, {0, 1500},
            {2, 600, 60, 300, 60, 240, 60}, {0, 3000}, {2, 200, 50, 260, 500, 220, 400}, {0, 2000},
            {2, 400, 40, 270, 40, 230, 40}, {0, 4000}, {1, 160, 40, 260, 220, 220, 150}};
        int records = 0;
        for (int[] r : runs) {
            // Only non-gap runs count, total / step each: 8 + 3 + 10 + 4 + 10 + 4 = 39.
            records += r[0] == 0 ? 0 : r[1] / r[2];
        }
        // With 39 records this writes (41 * 6) / 10 + 1 = 25, then the run count 12.
        out.s((records + 2) * 6 / 10 + 1).s(runs.length);
        for (int[] r : runs) {
            // Kind, total in four bytes, then the rest in two bytes each; gap runs write only kind
            // and total.
            out.b(r[0]).i(r[1]);
            for (int k = 2; k < r.length; k++) {
                out.s(r[k]);
            }
        }
        // Rivals: speed, heat, lane, profile, lowest lane, highest lane, unused.
        int[][] rivals = {{40, 120, 2, 1, 0, 4}, {40, 110, 1, 1, 0, 4}, {40, 100, 3, 2, 0, 4}, {40, 90, 0, 2, 0, 4},
            {40, 80, 4, 1, 0, 4}};
        // Six values plus a zero byte make each 7-byte objData record; row order is the car index
        // the tests look up.
        out.b(rivals.length);
        for (int[] r : rivals) {
            for (int v : r) {
                out.b(v);
            }
            out.b(0);
        }
        // Kind 12 scenery: parameter (2 = once a race), unused, animation, posX / 2, unused, trackPos >> 11.
        int[][] scenery = {{0, 0, 3, 50, 0, 1500}, {0, 0, 3, -50, 0, 7000}, {2, 0, 3, 45, 0, 12000}};
        out.b(scenery.length);
        for (int[] s : scenery) {
            // Five single bytes then the position in four bytes.
            out.b(s[0]).b(s[1]).b(s[2]).b(s[3]).b(s[4]).i(s[5]);
        }
        // The spawn list: distance steps and object kinds.
        int[][] spawns = {{6000, 2}, {5000, 3}, {6000, 6}, {4000, 8}, {6000, 9}, {5000, 11}, {8000, 2}, {6000, 3},
            {10000, 6}, {12000, 2}, {16000, 9}, {20000, 3}, {24000, 2}};
        // The steps add up to 128000; all distances are written before all kinds.
        out.s(spawns.length);
        for (int[] s : spawns) {
            out.s(s[0]);
        }
        for (int[] s : spawns) {
            out.b(s[1]);
        }
        out.s(0).s(0);
        // skyline, seed, ground and sky colours, weather, roadHalfWidth, time limit.
        out.b(0).i(20061).i(0xFF3C8C3C).i(0x66AADD).b(0).b(120).b(0);
        // speedFactors: while the player boosts, player hotter and rival behind, heat between
        // half and all of the rival's, heat at most half of the rival's.
        for (int f : new int[] {-40, 30, -60, -100, 0}) {
            out.b(f);
        }
        // thresholds: type 5, heat at the edge, near the edge, type 10, crash, cooling, unused.
        for (int t : new int[] {600, 40, 16, 1500, 800, 8, 0}) {
            out.s(t);
        }
        out.b(1).i(0);
        for (int p = 0; p < 5; p++) {
            out.b(p);
        }
        return out.toByteArray();
    }

    /** Handling records of 65 bytes: 0 the player, 1 and 2 rival profiles. */
    static byte[] levelData() {
        // Three records of 65 bytes; byte 4 of each is the top gear index, 4.
        byte[] data = new byte[65 * 3];
        int[][] gears = {{64, 40, 8}, {48, 80, 5}, {40, 110, 4}, {32, 140, 3}, {24, 160, 3}};
        for (int r = 0; r < 3; r++) {
            int o = r * 65;
            data[o + 4] = 4;
            for (int g = 0; g < gears.length; g++) {
                // Five bytes per gear from byte 5: a first value, the top speed (read as << 10)
                // and byte 4; each later profile lowers the first two by 4 and 6, so profile 2's
                // gear 0 gets 56 and 28.
                data[o + 5 + g * 5] = (byte) (gears[g][0] - r * 4);
                data[o + 5 + g * 5 + 1] = (byte) (gears[g][1] - r * 6);
                data[o + 5 + g * 5 + 4] = (byte) gears[g][2];
            }
            // Bytes 40 to 52: speed loss, two unused, steer rate, recentring, drift build, decay,
            // cap, slide, gravity, full health, regeneration, regeneration while crashed.
            int[] handling = {2, 0, 0, 40, 30, 3, 1, 12, 32, 50, 120, 1, 4};
            for (int k = 0; k < handling.length; k++) {
                data[o + 40 + k] = (byte) handling[k];
            }
        }
        return data;
    }

    static byte[] texts() throws IOException {
        // Texts are found by index, so empty strings fill the unused slots to keep 28, 29, 37 and
        // 39 at their indices.
        String[] t = new String[40];
        java.util.Arrays.fill(t, "");
        t[18] = "Locked on! Game over";
        t[19] = "Caught! Game over";
        t[28] = "Crash!";
        t[29] = "Rival off the road";
        t[35] = "Pursuer shaken off";
        t[37] = "Speed bonus";
        t[39] = "Top speed bonus";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One count byte, then each string as writeUTF's two-byte length and modified UTF-8.
        out.writeByte(t.length);
        for (String s : t) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }
}
