/*
 * Checks the loaded data through GameCanvas's statics after RaceHarness has booted the game and
 * started a race. Pak entries must be found by skipping stored lengths, and the shipped sheets
 * must hold the expected frames and scaled copies. A hand-built sheet must draw, and generated
 * PNGs must carry correct CRCs and Adler-32 and decode with colour 0 transparent. The road's
 * per-distance images and slot rows must be ordered by distance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** What the race rests on: the paks, the sheets and their PNGs, and the road's images and rows. */
public class DataTest extends RaceHarness {
    @Test
    public void pakEntriesAreFoundByIndex() throws Exception {
        // Opening at index 1 skips entry 0 by its length; reading from index 0 must then give
        // entry 1's bytes again as the next entry.
        GameCanvas.openPak("/DATA.pak", 1);
        byte[] texts = GameCanvas.readPak(null, 1);
        GameCanvas.openPak("/DATA.pak", 0);
        byte[] levels = GameCanvas.readPak(null, 0);
        byte[] next = GameCanvas.readPak(null, 1);
        // The test closes the pak itself, as the constructor does, so no stream is left open.
        GameCanvas.resource.close();
        GameCanvas.resource = null;
        assertEquals(0, levels.length % 65);
        // The texts entry starts with its count byte.
        assertEquals(GameCanvas.messages.length, texts[0]);
        assertTrue("entries follow one another", java.util.Arrays.equals(texts, next));
    }

    @Test
    public void sheetsLoadTheirFramesAndAnimations() {
        SpriteSheet player = GameCanvas.sheets[1];
        assertEquals(11, player.frameCount);
        assertEquals(11, player.cellStart.length);
        assertEquals(24, player.frameWidths[2]);
        assertEquals(14, player.frameHeights[2]);
        assertNotNull(player.frameImages[0][2][0]);
        SpriteSheet markers = GameCanvas.sheets[3];
        assertEquals(3, markers.cellValue(9, 3));
        assertEquals(5, markers.cellValue(10, 0));
        assertEquals("each frame is the bounding box of its records", 128, TrackRenderer.skyline.frameWidths[0] & 255);
        assertEquals(22, TrackRenderer.skyline.frameHeights[0]);
        SpriteSheet distant = GameCanvas.sheets[2];
        assertEquals("scaled copies for distance", 3, distant.levels.length);
        assertTrue(distant.levels[2].frameWidths[0] < distant.levels[0].frameWidths[0]);
        assertTrue(distant.levels[0].frameWidths[0] < distant.frameWidths[0]);
    }

    @Test
    public void untiledSheetDrawsItsOneImageWhateverTheFlipBits() {
        // Flags 1040: one 4 x 2 size for every frame, per-frame pixel offsets. One frame of colour 1.
        byte[] data = {16, 4, 0, 0, 4, 2, 1, 4, 1, 0, 1, 2, 0, 0, 0x0F, (byte) 0xF0, 0x71, 0, 0};
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data, true);
        SpriteSheet.setGraphics(GameCanvas.screen);
        // The full-screen clip lets row 151, which lies in the bottom HUD, be drawn.
        GameCanvas.screen.setClip(0, 0, 128, 160);
        sheet.drawFrame(0, 10, 150, 128, 0);
        assertEquals(0x0000FF, pixel(13, 151));
    }

    @Test
    public void pngsAreValidWithTransparentColourZero() throws Exception {
        SpriteSheet sheet = GameCanvas.sheets[4];
        byte[] pixels = {0, 1, 2, 3, 1, 0};
        sheet.encodePng(new short[] {0x0F00, (short) 0xF00F, (short) 0xFF00, (short) 0xF0F0}, false, pixels, 3, 2, 128);
        byte[] png = java.util.Arrays.copyOf(SpriteSheet.pngBuffer, SpriteSheet.pngLength);
        // PNG chunks follow an 8-byte signature; each has a length, then 4 type bytes and the
        // data, both covered by the CRC that follows.
        ByteBuffer chunks = ByteBuffer.wrap(png, 8, png.length - 8);
        while (chunks.hasRemaining()) {
            int length = chunks.getInt();
            int start = chunks.position();
            CRC32 crc = new CRC32();
            crc.update(png, start, length + 4);
            chunks.position(start + length + 4);
            assertEquals("chunk CRC", (int) crc.getValue(), chunks.getInt());
            // Only IDAT starts with 'I' and 'D'. Skipping 11 bytes (4 type bytes, a 2-byte zlib
            // header, a 5-byte stored-block header) reads the data as one uncompressed deflate
            // block, whose Adler-32 ends the chunk data.
            if (png[start] == 'I' && png[start + 1] == 'D') {
                Adler32 adler = new Adler32();
                adler.update(png, start + 11, length - 11);
                assertEquals((int) adler.getValue(), ByteBuffer.wrap(png, start + length, 4).getInt());
            }
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(3, image.getWidth());
        // The palette is ARGB 4444: entry 2, 0xFF00, expands to opaque red 0xFFFF0000, and entry
        // 1, 0xF00F, expands to opaque blue.
        assertEquals("mirrored: row 0 reads 2, 1, 0", 0xFFFF0000, image.getRGB(0, 0));
        assertEquals(0xFF0000FF, image.getRGB(1, 0));
        assertEquals("colour 0 is transparent", 0, image.getRGB(2, 0) >>> 24);
    }

    @Test
    public void roadImagesNarrowWithDistanceAndRowsGoFarther() {
        ticks(2);
        TrackRenderer road = GameCanvas.renderer;
        assertEquals(2, road.spriteImages.length);
        assertNull("odd near frames are empty", road.spriteImages[0][38]);
        assertTrue(road.spriteImages[0][39].getWidth() > road.spriteImages[0][37].getWidth());
        assertTrue(road.spriteImages[0][37].getWidth() > road.spriteImages[0][5].getWidth());
        int[] dark = new int[1];
        int[] light = new int[1];
        javax.microedition.lcdui.Image tile0 = road.spriteImages[0][15];
        // Samples one pixel from the middle of each tile's top row; only the blue channel is
        // compared.
        tile0.getRGB(dark, 0, 1, tile0.getWidth() / 2, 0, 1, 1);
        road.spriteImages[1][15].getRGB(light, 0, 1, road.spriteImages[1][15].getWidth() / 2, 0, 1, 1);
        assertTrue("tile 0 is mixed toward black, tile 1 toward white", (dark[0] & 255) < (light[0] & 255));
        assertTrue(TrackRenderer.stopIndex > 20);
        // Slots are read in steps of 2 up to stopIndex: each must lie farther than the one before
        // and use a sprite index no larger.
        for (int slot = 2; slot < TrackRenderer.stopIndex; slot += 2) {
            assertTrue(TrackRenderer.slotDist[slot] > TrackRenderer.slotDist[slot - 2]);
            assertTrue(TrackRenderer.slotSprite[slot] <= TrackRenderer.slotSprite[slot - 2]);
        }
    }
}
