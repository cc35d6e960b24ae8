// Writes the game's placeholder resources, shaped by what the code reads (GameCanvas: loadImage,
// loadFonts, loadTextPages, initSprites, loadLevelSlot, loadSounds, loadChapterAssets,
// loadChapterMap, runScriptStep; SpriteSheet.load and
// buildFrame; Sprite for the animations and frame events; see ../shared/resources.md).
// Art is flat colour, sounds are silent, texts are short plain lines of our own.
// Run by the Maven build: java src/generator/ResourceGenerator.java OUTPUT_DIRECTORY
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

public class ResourceGenerator {
    static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
    /**
     * Each image in /i is padded to exactly its entry here, so these must equal
     * GameCanvas.imageSizes; image 2 then starts at 388 + 865 = 1253. padPng stops the build if a
     * PNG outgrows its size.
     */
    static final int[] IMAGE_SIZES = { 388, 865, 1403, 446, 651, 681, 551 }; // GameCanvas.imageSizes

    public static void main(String[] args) throws IOException {
        // Without an argument, files go to target/classes.
        File out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        writeImages(out);
        writeTexts(out);
        writeSprites(out);
        writeSounds(out);
        writeLevels(out);
    }

    // ---- /i: seven PNGs back to back, each padded to its fixed size ----
    static void writeImages(File out) throws IOException {
        // 0: arrows, seen through 9x11 clips: left one at x 69..77, right one at 78..86
        byte[] px = new byte[87 * 11];
        // Row y is lit when |y - 5| <= x * 5 / 8. Column 0 lights only row 5, column 4 rows 3..7
        // and column 8 all 11 rows. Mirroring gives a left arrow tipped at x 69 and a right arrow
        // tipped at 86.
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 11; y++)
                if (Math.abs(y - 5) <= x * 5 / 8)
                    px[y * 87 + 69 + x] = px[y * 87 + 86 - x] = 1;
        ByteArrayOutputStream i = new ByteArrayOutputStream();
        i.write(padPng(png(87, 11, new int[] { 0, 0xFFDC00 }, px), IMAGE_SIZES[0]));
        // 1 splash picture, 2 portrait, 3 title picture, 4 left, 5 top and 6 right menu panel
        int[][] flat = { { 98, 28, 0x405080 }, { 52, 111, 0x3A2A40 }, { 80, 24, 0xF0C200 }, { 30, 47, 0x8F3010 },
                { 33, 12, 0xFFB000 }, { 33, 47, 0x8F3010 } };
        for (int k = 1; k < 7; k++)
            i.write(padPng(flatPng(flat[k - 1][0], flat[k - 1][1], flat[k - 1][2]), IMAGE_SIZES[k]));
        write(out, "i", i.toByteArray());
    }

    // ---- /d: font table, six font images, texts 7..11 ----
    static void writeTexts(File out) throws IOException {
        // 768 palette bytes (unused by the code), then widths and heights of chars 32..127;
        // space has no glyph (drawText advances 3 px), char 127 neither.
        byte[] font = new byte[768 + 192];
        // Widths sit at 768..863 and heights at 864..959. Chars 32 and 127 keep 0 for both.
        for (int c = 33; c < 127; c++) {
            font[768 + c - 32] = (byte) ("il1.,:;!'|".indexOf(c) >= 0 ? 2 : "MWmw".indexOf(c) >= 0 ? 5 : 4);
            font[864 + c - 32] = 6;
        }
        List<byte[]> d = new ArrayList<>();
        d.add(font);
        // textColor 0..5: white, black (dialog bubbles), orange, dark red (outlines), yellow, light grey (HUD)
        for (int colour : new int[] { 0xFFFFFF, 0x000000, 0xFF8000, 0x6A0007, 0xFFDC00, 0xF0F0F0 }) {
            byte[] px = new byte[128 * 48];
            // Character c (code c + 32) fills a solid box of its width and height in the 8x8 cell
            // at column c % 16, row c / 16. 'A' (c 33) lands at x 8, y 16. Space and char 127 have
            // size 0 and stay empty.
            for (int c = 0; c < 96; c++)
                for (int y = 0; y < font[864 + c]; y++)
                    for (int x = 0; x < font[768 + c]; x++)
                        px[(c / 16 * 8 + y) * 128 + c % 16 * 8 + x] = 1;
            d.add(png(128, 48, new int[] { 0, colour }, px));
        }
        d.add(text("SHOOTER TEAM PRESENTS")); // 7: splash line
        d.add(text("SHOOTER", "RUN, JUMP", "AND SHOOT YOUR WAY", "THROUGH SEVEN", "CHAPTERS", "placeholder build")); // 8
        d.add(text("CONTROLS\n4 and 6: walk\n2: jump, climb up\n8: crouch, climb down\n5: fire\n0: next weapon\nRight soft key: pause", // 9: Help
                "WEAPONS\nGun: endless ammo\nMachine gun: hold 5\nShotgun: wide blast\nGrenades: thrown\nin an arc",
                "ITEMS\nA weapon box gives\na weapon and ammo.\nA small kit heals 2,\na big kit heals all.\nA star: extra life.",
                "TIPS\nCrouch under shots.\nWalk into a ledge\nand press 2 to\nclimb onto it."));
        d.add(text("SHOOTER\nVersion ~", "A side-scrolling\nshooter for\nMIDP 2.0 phones.", "Art, sound and\ntexts here are\nplaceholders.")); // 10: About
        d.add(text("THE END\nTHANKS FOR PLAYING")); // 11: ending
        write(out, "d", archive(d));
    }

    // ---- /s (sheets 0..18), /XIII (19 player), /jones (20 partner), /SPAD (21 soldiers, boss) ----
    // Frames: "w,h,xAnchor,yAnchor,colour" flat boxes. Animations: "frame:ticks[:event[:eventTick]]",
    // ticks 0 holds the frame; an event fires on one tick of its frame (tick 0 unless given).
    static void writeSprites(File out) throws IOException {
        String[] one = { "0:0" };
        byte[][][] s = {
                /* 0 blast */ sheet("16,16,8,12,1 24,24,12,18,2 32,32,16,24,3", new String[] { "0:1 1:1 2:2 1:1" },
                        pal(0xFF8000, 0xFFD000, 0xE03000)),
                /* 1 barrel: active, idle */ sheet("12,16,6,16,1", one, pal(0xD05010), pal(0x806040)),
                /* 2 hit spark: wall, body */ sheet("6,6,3,3,1 4,4,2,2,1", new String[] { "0:1 1:1" }, pal(0xFFFF80), pal(0xFF4040)),
                /* 3 barrier: closed, open */ sheet("16,48,0,48,1 16,4,0,4,1", new String[] { "0:0 1:0", "0:0 1:0" }, pal(0x708090)),
                /* 4 lift pad half */ sheet("12,6,0,6,1 12,6,0,6,2", new String[] { "0:0", "1:0" }, pal(0x606060, 0x40C040)),
                /* 5 trap (frames set by code), prop */ sheet("8,4,4,0,1 8,32,4,0,2 16,16,8,16,3",
                        new String[] { "0:0 1:0 1:0 1:0", "2:0 2:0" }, pal(0x505050, 0xFF3030, 0x8080A0)),
                /* 6 shots: weapons 0..3, flyer, soldier */ sheet("4,2,2,1,1 6,2,3,1,1 24,6,0,3,2 4,4,2,2,3 4,4,2,2,1 4,2,2,1,1",
                        new String[] { "0:0", "1:0", "2:0", "3:0", "4:0", "5:0" },
                        pal(0xFFFF00, 0xFF8000, 0x404040), pal(0xFFFFFF, 0xFFC080, 0x808080), pal(0xFF2020)),
                /* 7 items 0..9, HUD weapon icons 4, 6, 8, 13 */ sheet("12,12,6,12,1 ".repeat(4) + "12,12,6,12,2 ".repeat(5)
                        + "12,12,6,12,3 ".repeat(5), itemAnims(), pal(0xA08040, 0x40A0FF, 0x40FF40)),
                /* 8 effects */ sheet("8,8,4,8,1 6,6,3,6,1 3,3,1,1,2 2,2,1,1,2 4,3,2,3,3 3,2,1,2,3 4,10,2,10,2 12,8,0,4,2 12,8,0,4,3 2,2,1,1,1 4,8,-12,4,2",
                        new String[] { "0:2 1:2", "2:1 3:1", "1:2 0:2", "4:2 5:2", "0:0", "1:0", "6:0", "7:2 8:2" },
                        pal(0xA0A0A0, 0xFFD000, 0xC0A080)),
                /* 9 HUD: health 0..4, marks 5, 6, 11, weapon labels 7..10 */ sheet("5,6,0,9,1 5,6,-6,9,1 5,6,-12,9,1 5,6,-18,9,1 5,6,-24,9,1 "
                        + "2,6,0,6,2 2,6,0,6,2 12,4,0,4,3 12,4,0,4,3 12,4,0,4,3 12,4,0,4,3 2,6,0,6,2", one,
                        pal(0x40E040, 0x5E1012, 0xFFD000), pal(0x303030, 0x5E1012, 0xFFD000)),
                /* 10 player face, partner face, lives */ sheet("10,12,0,14,1 16,16,0,16,2 8,8,0,0,3", one, pal(0x3060D0, 0x40A060, 0xFFFFFF)),
                /* 11 dialog faces */ sheet("16,16,0,16,1 16,16,0,16,2 16,16,0,16,3", one, pal(0x808080, 0xC08040, 0x4080C0)),
                /* 12 prop */ sheet("16,16,8,16,1", one, pal(0x806040)),
                /* 13 power-up icons */ sheet("8,8,0,0,1 8,8,0,0,2 8,8,0,0,3", one, pal(0xFFD000, 0x40C0FF, 0xFF6060)),
                /* 14 flyer: rotor 0/1, body 2, gun 3/4, tail 5 */ sheet("40,3,20,24,1 40,3,20,24,2 40,20,20,20,3 8,4,-20,8,2 8,4,-20,8,1 12,4,32,16,3",
                        new String[] { "0:1 1:1" }, pal(0x404040, 0x808080, 0x506040), pal(0xFFFFFF), pal(0x404040, 0x808080, 0xA03020)),
                /* 15 hazard: on, off */ sheet("16,8,0,8,1 16,8,0,8,2", new String[] { "0:0", "1:0" }, pal(0xFF6000, 0x604030)),
                /* 16 prop */ sheet("16,16,8,16,1 16,16,8,16,2", new String[] { "0:0 0:0", "1:0 1:0" }, pal(0x707070, 0x9090B0)),
                // 17, 18: lives icons, drawn at y 145; SpriteSheet.draw skips frames whose top is at y 128 or lower
                /* 17 */ sheet("12,18,0,18,1", one, pal(0x3060D0), pal(0xC02020)),
                /* 18 */ sheet("12,18,0,18,1", one, pal(0x40A060), pal(0x901818)) };
        // All 19 tables come first, then all 19 images, so sheet k's table is entry k and its
        // image is entry k + 19.
        List<byte[]> archive = new ArrayList<>();
        for (byte[][] sheet : s)
            archive.add(sheet[0]);
        for (byte[][] sheet : s)
            archive.add(sheet[1]);
        write(out, "s", archive(archive));
        // player and partner: palette 1 is carnage mode
        write(out, "XIII", archive(Arrays.asList(playerSheet(shades(0x3060D0), shades(0xC02020)))));
        write(out, "jones", archive(Arrays.asList(playerSheet(shades(0x40A060), shades(0x901818)))));
        // soldiers: chapter frameTable palettes 0..7 (normal, tough), boss 4 and 8, hit flash 9
        int[] c = { 0x607030, 0x405020, 0x8080A0, 0x505070, 0xA07040, 0x704820, 0x303030, 0x101010, 0x9030A0, 0xFFFFFF };
        int[][] p = new int[10][];
        for (int k = 0; k < 10; k++)
            p[k] = shades(c[k]);
        write(out, "SPAD", archive(Arrays.asList(sheet("16,32,8,32,1 16,31,8,31,1 16,32,8,32,2 22,32,8,32,1 16,20,8,20,1 "
                + "22,20,8,20,1 16,30,8,30,3 32,8,16,8,3 16,28,8,32,2",
                new String[] { "0:2 ".repeat(16), // 0 stand: 16 frames, attackers start on a random one of 0..15
                        "1:2 2:2", "1:1 2:1", // 1 walk, 2 run
                        "3:2 3:3:1:1 3:2", // 3 shoot: fires on frame 1 (where beginAttack starts it), on its 2nd tick
                        "0:0", "6:2 6:2", // 5 hurt
                        "6:2 7:2 7:2 7:2:1 7:2 7:2:1 7:2 7:2:1 7:0", // 6 death: flash on frame 2, blinks on events
                        "8:0", "0:0", "1:2 2:2", // 7 in the air, 9 boss charge
                        "4:2 5:3:1:1 4:2" }, // 10 crouch and shoot
                p))));
    }

    /** Player and partner (sheets 19, 20): animations 0..16 as Sprite plays them. */
    static byte[][] playerSheet(int[] normal, int[] carnage) throws IOException {
        return sheet("16,32,8,32,1 16,31,8,31,1 16,32,8,32,2 22,32,8,32,1 16,20,8,20,1 22,20,8,20,1 16,28,8,32,2 "
                + "16,32,8,32,3 16,32,8,32,3 32,8,16,8,3 16,32,8,32,2 16,24,8,24,1",
                new String[] { "0:2 0:2", // 0 stand (a turn starts on frame 1)
                        "1:1 2:1:1", // 1 walk: 4 px a tick, may stop on the event frame
                        "3:3", "4:2 4:2", "5:3", // 2 shoot, 3 crouch, 4 crouch shot
                        "4:1 6:1:1 6:1:1 6:1:1 6:1:1 6:1:2 6:1:2 6:2:10", // 5 jump: take-off, rise, drop, land
                        "7:3 7:3", "0:0", "6:2 6:2 6:2 6:2 6:0", // 6 ledge climb, 7 unused, 8 fall
                        "8:3 8:3", "9:0", "4:2 4:2:1", "4:2 0:2", // 9 hit, 10 dead, 11 crouch walk, 12 landing
                        "10:0 ".repeat(8), // 13 ladder: stepped by the code, frames 4..7 drawn mirrored
                        "10:2 4:2 0:2", "4:2 10:2", "11:3 11:0" }, // 14 ladder top, 15 onto ladder, 16 sit
                normal, carnage);
    }

    /** Sheet 7: animation 0 lies on the ground, k (pickup kind 1..9) floats up and blinks. */
    static String[] itemAnims() {
        // Item frame shown for each pickup kind. Frames 0..3 use colour 1, 4..8 colour 2 and 9..13
        // colour 3.
        int[] frame = { 0, 4, 6, 8, 5, 7, 9, 10, 11, 12 };
        String[] a = new String[10];
        a[0] = "0:0";
        for (int k = 1; k < 10; k++)
            a[k] = frame[k] + ":1 " + frame[k] + ":1:1";
        return a;
    }

    /**
     * One sprite sheet as SpriteSheet.load reads it: {table, packed image}. Palettes all have the
     * same length; index 0 is transparent.
     */
    static byte[][] sheet(String frames, String[] anims, int[]... palettes) throws IOException {
        String[] fr = frames.trim().split(" +");
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Frame count as u16 little-endian.
        t.write(fr.length);
        t.write(fr.length >> 8);
        int[][] f = new int[fr.length][];
        for (int k = 0; k < fr.length; k++) {
            f[k] = ints(fr[k], ",");
            // Only w, h and the two anchors go into the table, one byte each, so they must fit in
            // a byte. A negative anchor such as -12 is stored as its low 8 bits. The colour is
            // used only for the pixels.
            for (int j = 0; j < 4; j++)
                t.write(f[k][j]);
        }
        // The animation count and the total entry count are single bytes, so a sheet holds at most
        // 255 of each.
        t.write(anims.length);
        int total = 0;
        for (String a : anims)
            total += a.trim().split(" +").length;
        t.write(total);
        for (String a : anims) {
            String[] e = a.trim().split(" +");
            t.write(e.length);
            for (String x : e) {
                int[] v = ints(x, ":"); // frame, (unused), duration x6, event tick, event value
                // An entry is 5 bytes: frame, 0, ticks times 6, event tick, event value. "0:2"
                // gives 0 0 12 255 0, "2:1:1" gives 2 0 6 0 1, and "3:3:1:1" gives 3 0 18 1 1. 255
                // marks an entry without an event.
                t.write(new byte[] { (byte) v[0], 0, (byte) (v[1] * 6), (byte) (v.length > 2 ? v.length > 3 ? v[3] : 0 : 255),
                        (byte) (v.length > 2 ? v[2] : 0) });
            }
        }
        // the packed image: a palette PNG's head, the alternate palettes, then each frame's record and rows
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(PNG_SIGNATURE);
        p.write(chunk("IHDR", ihdr(1, 1)));
        p.write(chunk("PLTE", plte(palettes[0])));
        // This is the PNG header only, with no IDAT or IEND. The one-byte tRNS makes index 0 fully
        // transparent and leaves the other entries opaque.
        p.write(chunk("tRNS", new byte[1]));
        // The alternate palettes follow as bare PLTE data, each followed by the CRC a PLTE chunk
        // with that data would have. All palettes must be as long as palette 0, which pal() and
        // shades() ensure with four entries each.
        p.write(palettes.length - 1);
        for (int k = 1; k < palettes.length; k++) {
            byte[] d = plte(palettes[k]);
            p.write(d);
            p.write(be32(crc(ascii("PLTE"), d)));
        }
        // buildFrame rebuilds each frame's IHDR and IDAT, so their CRCs and the Adler-32 are
        // stored ready-made. They only match if storedZlib and ihdr keep producing exactly the
        // bytes it builds.
        for (int[] v : f) {
            int w = v[0], h = v[1];
            // Row y starts at y * (w + 1). The fill starts one byte in, so every row's filter byte
            // stays 0 (None).
            byte[] raw = new byte[(w + 1) * h]; // per row: filter byte 0, then one palette index a pixel
            for (int y = 0; y < h; y++)
                Arrays.fill(raw, y * (w + 1) + 1, (y + 1) * (w + 1), (byte) v[4]);
            p.write(be32(crc(ascii("IHDR"), ihdr(w, h))));
            p.write(be32(adler(raw)));
            p.write(be32(crc(ascii("IDAT"), storedZlib(raw))));
            // Two palette indices a byte, high nibble first, filter bytes included, so indices
            // must stay below 16. A 16x16 frame has 272 raw bytes and packs into 136. An odd
            // length pads the last low nibble with 0.
            for (int k = 0; k < raw.length; k += 2)
                p.write(raw[k] << 4 | (k + 1 < raw.length ? raw[k + 1] : 0));
        }
        return new byte[][] { t.toByteArray(), p.toByteArray() };
    }

    /** Four-entry palette: transparent, then the colours given (the first repeats for missing ones). */
    static int[] pal(int... c) {
        // Always four entries, so every palette of a sheet has the same length.
        return new int[] { 0, c[0], c[c.length > 1 ? 1 : 0], c[c.length > 2 ? 2 : 0] };
    }

    /** Palette of a colour, a lighter and a darker shade. */
    static int[] shades(int c) {
        int light = 0, dark = 0;
        for (int s = 0; s < 24; s += 8) {
            int v = c >> s & 255;
            // The lighter shade moves each channel two fifths of the way to 255, and the darker
            // one keeps three fifths. 0x3060D0 gives 0x829FE2 and 0x1C397C. Neither can exceed
            // 255, so channels never spill into each other.
            light |= (v + (255 - v) * 2 / 5) << s;
            dark |= v * 3 / 5 << s;
        }
        return new int[] { 0, c, light, dark };
    }

    // ---- sounds: silent placeholders ----
    static void writeSounds(File out) throws IOException {
        // MIDI format 0, one track, 96 ticks a quarter: tempo 120 bpm, a note-off after 0.5 s, end of track
        byte[] track = { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0 };
        // Header: 6-byte body, format 0, one track, 96 ticks a quarter. The tempo is 0x07A120 =
        // 500000 µs a quarter, so the 96-tick delta before the note-off lasts 0.5 s.
        byte[] mid = cat(ascii("MThd"), be32(6), new byte[] { 0, 0, 0, 1, 0, 96 }, ascii("MTrk"), be32(track.length), track);
        // WAV: 0.2 s of 8 kHz 8-bit mono PCM silence (unsigned samples, 128 is zero)
        byte[] samples = new byte[1600];
        Arrays.fill(samples, (byte) 128);
        // The RIFF size is the file length minus 8, which is 36 header bytes plus the data. The
        // fmt chunk says PCM, 1 channel, 8000 Hz, 8000 bytes/s, block align 1, 8 bits. 1600
        // samples at 8000 Hz last 0.2 s.
        byte[] wav = cat(ascii("RIFF"), le32(36 + samples.length), ascii("WAVEfmt "), le32(16), new byte[] { 1, 0, 1, 0 },
                le32(8000), le32(8000), new byte[] { 1, 0, 8, 0 }, ascii("data"), le32(samples.length), samples);
        // Sounds 0..12 are written as "k.mid", except 7 and 8, which are written as "k.wav".
        for (int k = 0; k < 13; k++)
            write(out, k + (k == 7 || k == 8 ? ".wav" : ".mid"), k == 7 || k == 8 ? wav : mid);
    }

    // ---- reusable writers ----

    /** Archive (/s, /d, /t, /l ...): u16 LE count N = entries + 1, N u32 LE offsets from the header's end, entries. */
    static byte[] archive(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // One offset more than entries, so the last offset is the total data length and entry k
        // spans offset k to k + 1. Entries of 10 and 5 bytes give offsets 0, 10, 15 after a
        // 14-byte header.
        int n = entries.size() + 1, offset = 0;
        // Only the low 16 bits of the count are written.
        o.write(n);
        o.write(n >> 8);
        for (int k = 0; k < n; k++) {
            o.write(le32(offset));
            if (k < entries.size())
                offset += entries.get(k).length;
        }
        for (byte[] e : entries)
            o.write(e);
        return o.toByteArray();
    }

    /**
     * Text resource as loadTextPages reads it: each page's lines ('\n' between them) end with '\r',
     * and an empty line closes the page. "#d" before a page sets its dialog style, '~' is the version.
     */
    static byte[] text(String... pages) {
        StringBuilder s = new StringBuilder();
        for (String page : pages)
            s.append(page.replace('\n', '\r')).append("\r\r");
        for (char c : s.toString().toCharArray())
            if (c != '\r' && (c < 32 || c > 127))
                throw new IllegalArgumentException("drawText prints chars 32..127 only: " + (int) c);
        return ascii(s.toString());
    }

    /** Palette PNG: 8-bit indices w x h, PLTE from 0xRRGGBB colours, index 0 transparent (1-byte tRNS). */
    static byte[] png(int w, int h, int[] palette, byte[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which finishes the zlib stream, before z is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
            raw.writeTo(d);
        }
        return cat(PNG_SIGNATURE, chunk("IHDR", ihdr(w, h)), chunk("PLTE", plte(palette)), chunk("tRNS", new byte[1]),
                chunk("IDAT", z.toByteArray()), chunk("IEND", new byte[0]));
    }

    /** One flat colour w x h. */
    static byte[] flatPng(int w, int h, int colour) throws IOException {
        byte[] px = new byte[w * h];
        Arrays.fill(px, (byte) 1);
        return png(w, h, new int[] { 0, colour }, px);
    }

    /** Pads a PNG to exactly size bytes with an ancillary tEXt chunk put before IEND. */
    static byte[] padPng(byte[] png, int size) {
        // The 12 bytes are the tEXt chunk's length, type and CRC. Its data needs at least 8 bytes
        // for the "Comment" keyword and its terminator. A 300-byte PNG padded to 388 gets 76 data
        // bytes.
        int n = size - png.length - 12;
        if (n < 8)
            throw new IllegalStateException("PNG of " + png.length + " bytes does not fit in " + size);
        byte[] data = new byte[n];
        Arrays.fill(data, (byte) ' ');
        System.arraycopy(ascii("Comment\0"), 0, data, 0, 8);
        // IEND is always the last 12 bytes (zero-length data), so the padding goes in front of it.
        int end = png.length - 12;
        return cat(Arrays.copyOf(png, end), chunk("tEXt", data), Arrays.copyOfRange(png, end, png.length));
    }

    /** PNG chunk: length, type, data, CRC over type and data. */
    static byte[] chunk(String type, byte[] data) {
        return cat(be32(data.length), ascii(type), data, be32(crc(ascii(type), data)));
    }

    static byte[] ihdr(int w, int h) {
        // Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
        return cat(be32(w), be32(h), new byte[] { 8, 3, 0, 0, 0 });
    }

    static byte[] plte(int[] palette) {
        byte[] b = new byte[palette.length * 3];
        for (int k = 0; k < palette.length; k++) {
            b[3 * k] = (byte) (palette[k] >> 16);
            b[3 * k + 1] = (byte) (palette[k] >> 8);
            b[3 * k + 2] = (byte) palette[k];
        }
        return b;
    }

    /** IDAT data as buildFrame makes it: zlib header 78 9C, one stored block of raw, Adler-32. */
    static byte[] storedZlib(byte[] raw) {
        int n = raw.length;
        // Stored deflate block: byte 1 means final block, no compression, followed by LEN and its
        // complement NLEN as 16-bit little-endian values. raw must therefore stay at or below
        // 65535 bytes. The Adler-32 comes last, big-endian, as zlib requires.
        return cat(new byte[] { 0x78, (byte) 0x9C, 1, (byte) n, (byte) (n >> 8), (byte) ~n, (byte) (~n >> 8) }, raw, be32(adler(raw)));
    }

    static int crc(byte[]... parts) {
        CRC32 c = new CRC32();
        for (byte[] b : parts)
            c.update(b);
        return (int) c.getValue();
    }

    static int adler(byte[] b) {
        Adler32 a = new Adler32();
        a.update(b);
        return (int) a.getValue();
    }

    static byte[] be32(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    static byte[] le32(int v) {
        return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }

    static byte[] ascii(String s) {
        // ISO-8859-1 maps chars 0..255 to one byte each, so chunk types stay 4 bytes and text
        // stays one byte a character.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int[] ints(String s, String separator) {
        // The separator is a regex. Empty or non-numeric parts throw NumberFormatException, which
        // fails the build.
        return Arrays.stream(s.split(separator)).mapToInt(Integer::parseInt).toArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] b : parts)
            o.write(b, 0, b.length);
        return o.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    // ---- tile sets and levels ----
    // Tile sets (GameCanvas: frameWidths x frameHeights in 16 px tiles, paletteSize colours, the
    // alternate palette's data at paletteSource). A tile's role is the same number in every set:
    // base sets 0, 2, 3: 0 wall behind (open), 1 ground, 2 grass, 3 brick, 4 crate, 5 window (open),
    // 6 metal, 7 dark (open), 8 door (open), 9.. decor (open); overlay sets 1, 4: 0 ladder,
    // 1 ladder top, 2 thin platform, 3 block, 4.. decor (open).
    static final int[] TILE_COLS = { 3, 3, 5, 4, 3 }, TILE_ROWS = { 3, 3, 4, 4, 3 }, TILE_COLOURS = { 16, 14, 32, 17, 16 },
            PALETTE_SOURCE = { 101, 41, 149, 104, 41 };
    static final String[] TILE_RGB = { "6B6B80 7A5230 3C9A3C A04030 C09040 9FC8E0 8090A0 303040 604020",
            "C09050 E0B060 909090 606070 B03030 30A030 3050C0 C0C030 A0A0A0",
            "B0A080 A07040 D0B060 906050 B08030 80C0D0 707880 504030 503020 C0B090 A09070 B8A888 988868",
            "404858 505050 607060 704040 806040 E0E080 6080A0 202028 403020 485060 384050",
            "A08050 C0A060 808080 505060 C04040 40C040 4060E0 E0E040 B0B0B0" };
    // Map legend: base tile, overlay tile (-1 none) of each character.
    static final String LEGEND = ".w#=BCoMdDHT-X";
    static final int[] LEGEND_BASE = { -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -1, -1, -1 }, LEGEND_OVERLAY = { -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 0, 1, 2, 3 };

    /** Writes the tile sets /t and the levels /l. */
    static void writeLevels(File outDir) throws IOException {
        // /t: 0..4 attribute entries (id, width, height, count, sky colour 0xRGB), 5..9 tile images,
        // 10..14 collision codes, 15..17 the overrides chapters 4, 7 and 2 apply (with the palette swap)
        List<byte[]> head = new ArrayList<>(), image = new ArrayList<>(), codes = new ArrayList<>(), t = new ArrayList<>();
        int[] sky = { 0x8BF, 0, 0xFC8, 0x113, 0 };
        for (int set = 0; set < 5; set++) {
            int cols = TILE_COLS[set], rows = TILE_ROWS[set], w = cols * 16, h = rows * 16;
            // The fields are u16 little-endian with the high bytes written as 0, so width and
            // height must fit in one byte (at most 15 tiles across). The tile count is always 1.
            head.add(new byte[] { (byte) set, 0, (byte) w, 0, (byte) h, 0, 1, 0, (byte) sky[set], (byte) (sky[set] >> 8) });
            String[] rgb = TILE_RGB[set].split(" ");
            int[] pal = new int[TILE_COLOURS[set]];
            // Indices past the colours in TILE_RGB are filled with grey, so each set has exactly
            // TILE_COLOURS[set] entries.
            pal[1] = 0x202020; // index 0 is transparent, 1 the outline
            for (int k = 2; k < pal.length; k++)
                pal[k] = k - 2 < rgb.length ? Integer.parseInt(rgb[k - 2], 16) : 0x808080;
            byte[] px = new byte[w * h], code = new byte[cols * rows * 4];
            boolean overlay = set == 1 || set == 4;
            for (int tile = 0; tile < cols * rows; tile++) {
                // Tiles cycle through palette indices 2 onwards, so tile 1 always gets index 3,
                // which grass (tile 2) reuses below its top rows.
                int c = 2 + tile % (pal.length - 2), ground = 3; // tile 1's colour
                // collision codes of the tile's 8x8 quarters: top left, top right, bottom left, bottom right
                int q = overlay ? (tile < 4 ? new int[] { 0xEEEE, 0xFFEE, 0x1100, 0x8888 }[tile] : 0)
                        : tile < 7 && tile != 0 && tile != 5 ? 0x8888 : 0;
                for (int k = 0; k < 4; k++)
                    code[(tile / cols * 2 + k / 2) * cols * 2 + tile % cols * 2 + k % 2] = (byte) (q >> 12 - 4 * k & 15);
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++) {
                        boolean edge = x == 0 || y == 0 || x == 15 || y == 15;
                        int v = c;
                        if (overlay)
                            v = tile == 0 || tile == 1 ? (x % 10 / 2 == 1 || y % 4 == 1 && x > 3 && x < 12 || tile == 1 && y < 4 ? c : 0)
                                    : tile == 2 ? (y < 4 ? (y == 3 ? 1 : c) : 0) : tile == 3 ? (edge ? 1 : c)
                                            : (Math.abs(x - 8) < 3 && Math.abs(y - 8) < 3 ? c : 0);
                        else if (tile == 2)
                            v = y < 5 ? c : ground;
                        else if (tile == 3)
                            v = y % 8 == 7 || (x + (y / 8) * 8) % 16 == 7 ? 1 : c;
                        else if (tile == 1 || tile == 4 || tile == 6 || tile == 5 || tile == 8)
                            v = edge || tile == 4 && x == y ? 1 : tile == 5 && (x == 8 || y == 8) ? 1 : c;
                        px[(tile / cols * 16 + y) * w + tile % cols * 16 + x] = (byte) v;
                    }
            }
            byte[] png = png(w, h, pal, px);
            if (!overlay) {
                // the alternate palette (chapters 2, 4, 7): PLTE data and its CRC in an ancillary chunk
                // right after PLTE, which loadChapterAssets copies over PLTE's data and CRC
                int[] alt = pal.clone();
                // Starting at 1 keeps index 0 transparent in the alternate palette too.
                for (int k = 1; k < alt.length; k++) {
                    int r = alt[k] >> 16 & 255, g = alt[k] >> 8 & 255, b = alt[k] & 255;
                    // Each channel stays within 0..255 (night blue at most 255 * 3 / 5 + 40 =
                    // 193), so nothing carries into the next channel. The outline 0x202020 at
                    // night becomes 0x0C103B.
                    alt[k] = set == 0 ? (r * 2 / 5 << 16 | g / 2 << 8 | b * 3 / 5 + 40) // night
                            : set == 2 ? (r * 3 / 4 + 30 << 16 | g / 2 << 8 | b * 3 / 4 + 40) // dusk
                                    : (Math.min(255, r + 70) << 16 | g / 2 << 8 | b / 3); // fire
                }
                byte[] data = plte(alt);
                // PNG signature (8) plus the IHDR chunk (25) plus PLTE (12 + 3 bytes a colour) end
                // at 45 + 3n, so the inserted chunk's data starts 8 bytes later. For set 0, 16
                // colours give at 93 and data at 101, which equals PALETTE_SOURCE[0].
                int at = 45 + 3 * pal.length;
                // The chunk type starts with a lower-case letter, so it is ancillary and PNG
                // decoders skip it. Its data is the same length as PLTE's data plus CRC, so it can
                // be copied over them byte for byte.
                png = cat(Arrays.copyOf(png, at), chunk("alPl", cat(data, be32(crc(ascii("PLTE"), data)))),
                        Arrays.copyOfRange(png, at, png.length));
                // A change to TILE_COLOURS or to the chunks before PLTE moves this offset, and the
                // build stops here instead of shipping a wrong PALETTE_SOURCE.
                if (PALETTE_SOURCE[set] != at + 8)
                    throw new IllegalStateException("alternate palette of set " + set + " at " + (at + 8));
            }
            image.add(png);
            codes.add(code);
        }
        t.addAll(head);
        t.addAll(image);
        t.addAll(codes);
        // Entries 15..17, appended after the 15 per-set entries, in the order chapter 4, 7, 2.
        for (int v : new int[] { 0x324, 0x421, 0x225 }) // 15: chapter 4's sky, 16: chapter 7, 17: chapter 2's sky
            t.add(new byte[] { 0, 2, (byte) v, (byte) (v >> 8) });
        write(outDir, "t", archive(t));

        // /l: 0..6 maps, 7..13 overlay maps, 14..20 scripts, 21..27 chapter texts
        List<byte[]> maps = new ArrayList<>(), overlays = new ArrayList<>(), scripts = new ArrayList<>(), texts = new ArrayList<>();
        for (String[] chapter : CHAPTERS) {
            // String.split drops the trailing empty string left by the final '/' from rows().
            // Every row must be as wide as row 0.
            String[] rows = chapter[0].split("/");
            int w = rows[0].length(), h = rows.length;
            // Each map is one width byte, one height byte, then w * h cells row by row.
            byte[] base = new byte[2 + w * h], over = new byte[2 + w * h];
            base[0] = over[0] = (byte) w;
            base[1] = over[1] = (byte) h;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Characters outside LEGEND give -1 and stop the build. -1 cells ("none") are
                    // written as byte 0xFF.
                    int k = LEGEND.indexOf(rows[y].charAt(x));
                    if (k < 0 || rows[y].length() != w)
                        throw new IllegalArgumentException("map row " + y + ": " + rows[y]);
                    base[2 + y * w + x] = (byte) LEGEND_BASE[k];
                    over[2 + y * w + x] = (byte) LEGEND_OVERLAY[k];
                }
            maps.add(base);
            overlays.add(over);
            // script steps: u8 word count, then u16 big-endian words: type, x, y, params
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            for (String step : chapter[1].split(";")) {
                // Each step is a byte with its word count, then each word as u16 big-endian. "100
                // 1 0" becomes 03 00 64 00 01 00 00. Words outside 0..65535 keep only their low 16
                // bits.
                int[] v = ints(step.trim(), " +");
                s.write(v.length);
                for (int word : v) {
                    s.write(word >> 8);
                    s.write(word);
                }
            }
            scripts.add(s.toByteArray());
            texts.add(text(Arrays.copyOfRange(chapter, 2, chapter.length)));
        }
        // Maps, overlays, scripts and texts in blocks of seven, so chapter c's script is entry 14
        // + c. This holds only while CHAPTERS has seven entries.
        List<byte[]> l = new ArrayList<>(maps);
        l.addAll(overlays);
        l.addAll(scripts);
        l.addAll(texts);
        write(outDir, "l", archive(l));
    }

    /*
     * The seven chapters: map (rows split by '/', 16 px cells, LEGEND), script, then the text's
     * pages: page 0 the intro (step 100), then the dialogs (page p is opened by dialog number p + 1;
     * "#d" sets the dialog style). Script steps, ';' between them (GameCanvas.runScriptStep, Sprite):
     *   0 player x y flip mode(0 controlled)   2 partner x y flip mode(2049 follows)
     *   1 soldier x y left right waitR waitL speed(0 walks) facing hp - -   3 flyer x y state hp deathEvent
     *   5 prop x y - mirror - palette   6 explosive x y fuse   7 boss x y hp shot deathEvent xMin xMax
     *  10 zone x y x2 y2 event dialog once kind off   13 checkpoint x y x2 y2 spawnX spawnY once
     *  11 timer delay event dialog kind on mode(0 once)   12 camera hold x y ticks kind event snapBack (on by 1000+kind)
     *  20 barrier x y closed kind   21 blink trap x y t0 t1 t2 reach kind   22, 23 props x y anim frame - kind
     *  40 item x y kind(1..3 weapon, 4..6 ammo, 7 health, 8 full health, 9 life)   50 hazard x y kind blinking phase
     *  100 intro page+1   1000 lift pad x y toX toY kind off   (x, y in pixels; dialog = page + 1, 0 none)
     * Events: 500 exit, 600..606 waves, 620 go sign, 650/651 fades, 700..711 and 750..761 control,
     * 1000+k / 2000+k objects of kind k on / off, 4000+k toggles kind k's animation, 3011 player sits,
     * 3012 boss wakes, 3015 partner sits, 3018/3019 crouch / stand, 3023 HUD icon, 3500..3506 flyer
     * moves, 3551 flyer comes back killable (at 145, 125).
     */
    static final String[][] CHAPTERS = {
            { // 1: training: ledge, crawl, ladders, first soldiers, explosive
                    rows(50, "", "", "16.4B", "16.4B", "16.4B", "16.4B2.T5BT17.3w", "16.4B2.H5BH17.3w", "16.4B2.H5BH17.wDw",
                            "8.3C11.H5BH17.wDw", "50="),
                    "0 24 128 0 0; 100 1 0; 11 3 0 2 0 1 0; 22 72 143 0 0 0 30 0; 10 80 0 112 160 0 3 1 0 0 0;"
                            + "10 232 0 248 160 3018 4 1 0 0 0; 10 328 0 344 160 3019 0 1 0 0 0; 10 336 0 352 160 0 5 1 0 0 0;"
                            + "10 424 0 456 88 0 6 1 0 0 0; 13 464 0 480 160 472 128 1 0 0 0; 10 496 0 512 160 0 7 1 0 0 0;"
                            + "40 400 40 1; 1 600 144 500 660 20 20 0 1 1 0 0; 6 560 143 20; 40 640 130 7;"
                            + "1 720 144 680 744 15 15 0 1 2 0 0; 10 752 0 800 160 500 0 0 0 0 0",
                    "CHAPTER 1\nTRAINING DAY\n \nClimb, crawl and\nshoot your way to\nthe door in the\neast.",
                    "#2HQ: Reach the\ndoor at the far\neast end.", "#7UP at a step\nclimbs onto it.",
                    "#0Too low. DOWN\ncrawls on.", "#1A ladder. UP\nclimbs it.", "#7DOWN on a ladder\ntop climbs down.",
                    "#3Soldiers ahead.\n5 fires, 0 swaps\nthe weapons." },
            { // 2: the partner follows, waits and takes over; a cutscene; the lift
                    rows(50, "", "", "", "46.wDw", "46.wDw", "10.T3M24.12M", "10.H27.12M", "10.H27.12M", "10.H27.12M", "50="),
                    "0 32 128 0 0; 2 56 128 0 2049; 100 1 0; 11 3 0 2 0 1 0; 10 96 0 112 160 701 3 1 0 0 0;"
                            + "10 272 0 288 160 700 4 1 0 0 0; 10 336 0 352 160 750 5 1 0 0 0; 10 432 0 448 160 700 6 1 0 0 0;"
                            + "10 480 0 496 160 1001 0 1 0 0 0; 11 1 711 7 1 0 0; 11 10 702 0 1 0 0; 11 18 703 0 1 0 0;"
                            + "11 26 704 0 1 0 0; 11 34 705 0 1 0 0; 11 42 706 0 1 0 0; 11 50 707 0 1 0 0; 11 58 708 0 1 0 0;"
                            + "11 62 3015 0 1 0 0; 11 70 709 0 1 0 0; 11 78 710 0 1 0 0; 11 86 3011 0 1 0 0; 11 100 700 8 1 0 0;"
                            + "13 528 0 544 160 536 128 1 0 0 0; 40 552 130 8; 10 560 0 576 160 0 9 1 0 0 0;"
                            + "1000 584 143 640 60 0 0; 40 200 60 9; 1 720 80 640 776 20 20 0 1 1 0 0; 10 736 0 800 80 500 0 0 0 0 0",
                    "CHAPTER 2\nNIGHT PATROL\n \nYour partner\ncomes along.\nTake the lift up\nto the roof.",
                    "#3Right behind\nyou. Go on.", "#0Wait here.", "#0Come on, follow\nme.", "#7You lead the\npartner now.",
                    "#7Back to you.", "#4Halt! Who goes\nthere?", "#0All clear. On\nwe go.", "#7UP on the pad\nrides the lift." },
            { // 3: the gunship, waves from both sides, a fade
                    rows(60, "", "", "", "", "", "26.6w", "26.wo2wow", "26.6w24.wDw", "26.6w24.wDw", "60="),
                    "0 24 128 0 0; 100 1 0; 11 3 0 2 0 1 0; 3 145 100 0 4 2030; 20 256 143 1 30; 10 0 0 64 160 1003 0 1 0 0 0;"
                            + "11 1 3501 0 3 0 0; 11 20 3506 0 3 0 0; 11 40 3502 0 3 0 0; 11 70 3504 0 3 0 0; 11 95 3505 0 3 0 0;"
                            + "11 120 3500 0 3 0 0; 11 140 3503 0 3 0 0; 11 160 3551 3 3 0 0; 40 96 130 2; 40 180 130 7;"
                            + "13 272 0 288 160 280 128 1 0 0 0; 10 352 0 368 160 601 4 1 0 0 0; 10 400 0 416 160 602 0 1 0 0 0;"
                            + "10 448 0 464 160 603 0 1 0 0 0; 10 496 0 512 160 604 0 1 0 0 0; 10 544 0 560 160 605 0 1 0 0 0;"
                            + "10 592 0 608 160 606 0 1 0 0 0; 10 784 0 800 160 600 5 1 0 0 0; 40 480 130 5; 40 560 130 7; 1 700 144 660 760 20 20 0 1 1 0 0; 10 640 0 656 160 1005 0 1 0 0 0;"
                            + "11 1 650 6 5 0 0; 11 30 651 0 5 0 0; 11 35 620 7 5 0 0; 10 896 0 960 160 500 0 0 0 0 0",
                    "CHAPTER 3\nTHE GUNSHIP\n \nA gunship guards\nthe road. Bring\nit down, then\nhold on.",
                    "#2HQ: The gunship\nblocks the road.", "#2HQ: It is in\nrange now. Fire!", "#7Troops from\nthe sides!",
                    "#7The troops stop\ncoming.", "#5Quiet here...\ntoo quiet.", "#0The road is\nclear. Go!" },
            { // 4: gates, a trap, power and alarm switches, camera holds
                    rows(60, "", "", "", "", "", "20.11w", "20.wo2wo2wo3w", "20.11w25.wDw", "20.11w25.wDw", "60#"),
                    "0 24 128 0 0; 100 1 0; 11 3 0 2 0 1 0; 11 600 604 6 16 1 0; 20 224 143 1 10;"
                            + "10 160 0 176 160 1011 3 1 0 0 0; 12 224 128 40 11 2010 1; 13 256 0 272 160 264 128 1 0 0 0;"
                            + "40 288 130 1; 20 304 143 0 12; 10 336 0 352 160 1012 4 1 0 0 0; 1 420 144 360 470 20 20 0 1 1 0 0;"
                            + "1 456 144 380 480 10 10 0 1 2 0 0; 10 496 0 512 160 2013 5 1 0 0 0; 50 544 143 13 0 0;"
                            + "10 592 0 608 160 1013 0 1 0 0 0; 50 640 143 14 1 0; 40 600 130 7; 10 688 0 704 160 2016 7 1 0 0 0;"
                            + "40 720 130 4; 10 736 0 752 160 1015 0 1 0 0 0; 11 20 620 8 15 0 0; 10 768 0 784 160 1017 0 1 0 0 0;"
                            + "12 880 128 200 17 0 0; 11 25 2017 9 17 0 0; 1 840 144 800 880 15 15 0 1 1 0 0;"
                            + "10 912 0 960 160 500 0 0 0 0 0",
                    "CHAPTER 4\nTHE BASE\n \nGates, traps and\nalarms. Keep\nmoving east.",
                    "#2HQ: Get through\nthe base before\nthe alarm.", "#7The gate is\nopening.", "#4You walked into\nour trap!",
                    "#0Power is off.\nThe floor is safe.", "#7Alarm! Troops\nincoming!", "#1Alarm switched\noff.", "#6Go, go, go!",
                    "#7The exit is\nright there." },
            { // 5: lights, props and grenades
                    rows(50, "", "", "", "", "", "23.T5MT16.3w", "23.H5MH16.3w", "23.H5MH16.wDw", "23.H5MH16.wDw", "50="),
                    "0 24 128 0 0; 100 1 0; 11 3 0 2 0 1 0; 5 96 143 0 0 0 0; 22 176 143 0 0 0 20 0; 23 208 143 1 0 0 20 0;"
                            + "21 256 111 10 10 10 0 21 0; 10 144 0 160 160 4020 3 1 0 0 0; 10 320 0 336 160 3023 4 1 0 0 0;"
                            + "40 304 130 3; 40 336 130 6; 40 416 40 8; 13 480 0 496 160 488 128 1 0 0 0;"
                            + "1 600 144 520 660 20 20 0 1 1 0 0; 6 580 143 20; 1 700 144 660 740 15 15 0 1 2 0 0;"
                            + "10 752 0 800 160 500 0 0 0 0 0",
                    "CHAPTER 5\nLIGHTS OUT\n \nThe yard by\nnight. Grenades\nwait for you.",
                    "#1Night falls.\nStay sharp.", "#5Who turned off\nthe lights?", "#7New gear shown\non the HUD." },
            { // 6: the partner takes the lead
                    rows(50, "", "", "", "", "", "34.T3M", "34.H", "34.H11.wDw", "34.H11.wDw", "50="),
                    "0 32 128 0 0; 2 56 128 0 2049; 100 1 0; 11 3 0 2 0 1 0; 10 128 0 144 160 1002 0 1 0 0 0;"
                            + "11 1 751 3 2 0 0; 11 8 752 0 2 0 0; 11 16 753 0 2 0 0; 11 24 754 0 2 0 0; 11 32 755 0 2 0 0;"
                            + "11 40 756 0 2 0 0; 11 48 757 0 2 0 0; 11 56 758 0 2 0 0; 11 64 759 0 2 0 0; 11 72 760 0 2 0 0;"
                            + "11 80 761 0 2 0 0; 11 90 750 4 2 0 0; 10 416 0 432 160 700 5 1 0 0 0;"
                            + "13 448 0 464 160 456 128 1 0 0 0; 40 480 130 8; 1 620 144 560 680 20 20 0 1 1 0 0;"
                            + "1 700 144 640 740 15 15 0 1 2 0 0; 40 584 60 9; 10 752 0 800 160 500 0 0 0 0 0",
                    "CHAPTER 6\nSIDE BY SIDE\n \nYour partner\ntakes the lead\nfor a while.",
                    "#3Together again.\nI follow you.", "#3Let me take\nthe lead.", "#7You control the\npartner now.",
                    "#0My turn again." },
            { // 7: the boss
                    rows(40, "", "", "", "", "", "7.T2M", "7.H", "7.H29.wDw", "7.H29.wDw", "40="),
                    "0 24 128 0 0; 100 1 0; 11 3 0 2 0 1 0; 40 136 40 1; 40 200 130 8; 13 176 0 192 160 184 128 1 0 0 0;"
                            + "10 240 0 256 160 3012 3 1 0 0 0; 7 448 143 10 0 2031 288 544; 40 320 130 7; 40 496 130 7; 20 560 143 1 31;"
                            + "10 576 0 592 160 0 4 1 0 0 0; 10 592 0 640 160 500 0 0 0 0 0",
                    "CHAPTER 7\nTHE CHIEF\n \nTheir chief waits\nin the yard. End\nthis.",
                    "#2HQ: Their chief\nwaits in the\nyard.", "#4So you made it.\nNow you die!", "#0It is over.\nTime to go home." } };

    /** Map rows w cells wide, run-length: "<count><char>" (count 1 when left out); the rest of a row is sky. */
    static String rows(int w, String... rows) {
        StringBuilder map = new StringBuilder();
        for (String row : rows) {
            StringBuilder r = new StringBuilder();
            // Each non-digit is preceded by an optional count, so "16.4B" expands to 16 '.' and 4
            // 'B'. An empty row is all sky. A row longer than w makes String.repeat throw on the
            // negative count.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d*)(\\D)").matcher(row);
            while (m.find())
                r.append(m.group(2).repeat(m.group(1).isEmpty() ? 1 : Integer.parseInt(m.group(1))));
            map.append(r).append(".".repeat(w - r.length())).append('/');
        }
        return map.toString();
    }
}
