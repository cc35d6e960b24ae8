/*
 * Turns a pair of packed resources into a table of drawable frames and draws them. `load` reads
 * frame sizes, anchors and animation sequences from resource `i`. It then reads the packed sheet
 * from resource `i + baseOffset` and finds each frame's record. For every frame and palette slice
 * it asks `buildFrame` to assemble a standalone PNG for `Image.createImage`. `buildFrame` depends
 * on `sheetData` and `frameOffsets`, which `load` nulls at its end, so it only works during
 * `load`. `draw` then picks an image by frame and palette slice and blits it, flipped as the flags
 * ask, clipped to a 128×128 area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    /**
     * Number of frames; also the stride between palette slices in `images`.
     */
    int frameCount;
    /**
     * Byte offset of each frame's record in `sheetData`; set only while `load` runs.
     */
    int[] frameOffsets;
    byte[] sheetData;
    /**
     * Six bytes per frame: width, height, x anchor, y anchor, then a big-endian running total of
     * earlier widths.
     */
    byte[] frameInfo;
    /**
     * PNG `PLTE` chunk length, read big-endian from bytes 33 to 36 of the sheet: the 8-byte
     * signature plus the 25-byte `IHDR` chunk end there.
     */
    int paletteLength;
    /**
     * Pairs per sequence: entry count, then the index of its first entry in `sequenceFrames`.
     */
    short[] sequenceCounts;
    byte[] sequenceFrames;
    Image[] images;
    // IEND chunk (12 bytes: length=0, type="IEND", CRC)
    static byte[] iendChunk = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, (byte) 0x42, 0x60, (byte) 0x82 };
    // IDAT chunk header (7 bytes: type="IDAT", zlib header)
    static byte[] idatHeader = { 'I', 'D', 'A', 'T', (byte) 0x78, (byte) 0x9C, 0x01 };
    int type;
    int paletteIndex;
    static SpriteSheet[] instances;

    SpriteSheet(int i) {
        type = i;
    }

    void load(int i, int baseOffset) {
        byte[] data = GameCanvas.readResource(i);

        int pos = 0;
        // Little-endian 16-bit count; for example, bytes 0x2C, 0x01 give 44 + 256 = 300.
        int frameCount = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
        this.frameCount = frameCount;

        frameInfo = new byte[frameCount * 6];
        int idx = 0;
        for (int k = 0; k < frameCount * 6; k += 6) {
            frameInfo[k + 0] = data[pos++]; // width
            frameInfo[k + 1] = data[pos++]; // height
            frameInfo[k + 2] = data[pos++]; // xOffset
            frameInfo[k + 3] = data[pos++]; // yOffset
            frameInfo[k + 4] = (byte) ((idx & 0xFF00) >> 8); // high byte of cumulative width
            // Running total example: widths 10 and 20 store 0 and 10.
            frameInfo[k + 5] = (byte) (idx & 0xFF); // low byte of cumulative width
            idx += frameInfo[k + 0];
        }

        int numSequences = data[pos++] & 0xFF;
        sequenceCounts = new short[numSequences * 2];
        // The second byte is the total entry count over all sequences, at four bytes per entry.
        sequenceFrames = new byte[(data[pos++] & 0xFF) * 4];
        int frameIdx = 0;
        try {
            for (int s = 0; s < numSequences; s++) {
                sequenceCounts[s * 2 + 0] = (short) (data[pos++] & 0xFF);
                sequenceCounts[s * 2 + 1] = (short) frameIdx;

                for (short t = 0; t < sequenceCounts[s * 2]; t++) {
                    // Each source entry is 5 bytes: byte `pos + 1` is skipped and the other four
                    // are kept.
                    sequenceFrames[frameIdx * 4 + 0] = data[pos];
                    sequenceFrames[frameIdx * 4 + 1] = data[pos + 2];
                    sequenceFrames[frameIdx * 4 + 2] = data[pos + 3];
                    sequenceFrames[frameIdx * 4 + 3] = data[pos + 4];
                    pos += 5;
                    int v = sequenceFrames[frameIdx * 4 + 1] & 0xFF;
                    // Divides by 6, rounding up: 12 gives 2, 13 gives 3, 0 gives 0.
                    sequenceFrames[frameIdx * 4 + 1] = (byte) ((v + 5) / 6);
                    frameIdx++;
                }
            }
        } catch (Exception e) {
            // A truncated table is reported and loading goes on, since later reads use the second
            // resource.
            System.out.println("error anim");
        }

        sheetData = GameCanvas.readResource(i + baseOffset);
        paletteLength = ((sheetData[33] & 0xFF) << 24) | ((sheetData[34] & 0xFF) << 16)
                | ((sheetData[35] & 0xFF) << 8) | (sheetData[36] & 0xFF);
        // Count of alternate palettes stored after the header block.
        byte paletteCount = sheetData[paletteLength + 58];
        // Local frameCount is reused here as the offset of the first frame record: header block,
        // one count byte, then paletteCount alternate palettes of paletteLength + 4 bytes each.
        frameCount = (paletteLength + 58) + paletteCount * (paletteLength + 4) + 1;

        frameOffsets = new int[this.frameCount];
        int frameOffset = frameCount;
        for (int k = 0; k < this.frameCount; k++) {
            frameOffsets[k] = frameOffset;
            int w = frameInfo[k * 6 + 0] & 0xFF;
            int h = frameInfo[k * 6 + 1] & 0xFF;
            // Rows hold `w + 1` nibbles (a filter value and then the pixels), packed two per byte
            // after a 12-byte record header. Example: w=4, h=3 gives 15 nibbles, rounded to 16, so
            // 8 bytes and a 20-byte record.
            int nibbleCount = (w + 1) * h;
            if ((nibbleCount & 1) != 0) nibbleCount++;
            frameOffset += 12 + (nibbleCount >> 1);
        }
        this.type = i;
        boolean chapterPalettes = false;
        boolean carnagePalette = false;
        int imageCount;
        // Sets how many palette slices of `frameCount` images to build: 4 here, 1 next, or
        // `paletteCount + 1` by default (10 frames and 2 alternates give 30 images).
        if (GameCanvas.archiveName == "/SPAD") {
            imageCount = this.frameCount * 4;
            chapterPalettes = true;
        } else if (GameCanvas.archiveName == "/XIII" || GameCanvas.archiveName == "/jones") {
            imageCount = this.frameCount;
            carnagePalette = true;
        } else {
            imageCount = this.frameCount * (paletteCount + 1);
        }
        images = new Image[imageCount];
        int palette = 0;
        for (int k = 0; k < imageCount; k++) {
            if (chapterPalettes) {
                int base = this.frameCount;
                // The slice number `k / base` selects column 0 to 3 of this chapter's row.
                if (k < base) {
                    // frameTable rows are indexed by chapter - 1, so chapter must be at least 1.
                    palette = GameCanvas.frameTable[GameCanvas.chapter - 1][0];
                } else if (k >= base && k < 2 * base) {
                    palette = GameCanvas.frameTable[GameCanvas.chapter - 1][1];
                } else if (k >= 2 * base && k < 3 * base) {
                    palette = GameCanvas.frameTable[GameCanvas.chapter - 1][2];
                } else {
                    palette = GameCanvas.frameTable[GameCanvas.chapter - 1][3];
                }
            } else if (carnagePalette) {
                // One slice whose palette is 1 or 0 depending on `GameCanvas.carnageFlags[0]`.
                if (GameCanvas.carnageFlags[0]) {
                    palette = 1;
                } else {
                    palette = 0;
                }
            } else if (k == this.frameCount * (palette + 1)) {
                palette++;
            }

            byte[] rendered = buildFrame(k % this.frameCount, palette);
            if (rendered != null) {
                try {
                    // A failed decode leaves the slot null, and `draw` then skips it.
                    images[k] = Image.createImage(rendered, 0, rendered.length);
                } catch (Exception e2) {
                }
            }
        }
        // Frees the sheet buffers; `buildFrame` returns null from now on.
        sheetData = null;
        frameOffsets = null;
    }

    // Assembles a standalone PNG for one frame, using the given palette (0 = the sheet's own)
    private byte[] buildFrame(int frameIndex, int palette) {
        if (sheetData == null)
            return null;
        if (frameOffsets == null)
            return null;

        int width = frameInfo[frameIndex * 6 + 0] & 0xFF;
        int height = frameInfo[frameIndex * 6 + 1] & 0xFF;
        if (width <= 0 || height <= 0)
            return null;

        // `IDAT` data length is the raw byte count plus 11: 2 zlib header bytes, 1 stored-block
        // byte, 4 length bytes and a 4-byte checksum.
        int dataSize = (width + 1) * height + 11;
        int baseOffset = paletteLength + 58;
        int srcOffset = frameOffsets[frameIndex];
        // Header block, 12 bytes of `IDAT` length, type and CRC around the data, then 12 bytes of
        // `IEND`.
        byte[] frame = new byte[baseOffset + 12 + dataSize + 12];

        try {
            if (palette != 0) {
                // Bytes 0 to 0x28 cover the signature, `IHDR`, and the `PLTE` length and type
                // fields. Example: `paletteLength` 48 and palette 2 read the alternate at 106 + 1
                // + 52 = 159.
                System.arraycopy(sheetData, 0, frame, 0, 0x29);
                // Palette chunk (palette - 1) replaces the one at 0x29; palette must not exceed
                // the sheet's count of alternate palettes.
                System.arraycopy(sheetData, baseOffset + 1 + (paletteLength + 4) * (palette - 1), frame, 0x29, paletteLength + 4);
                // Copies the 13 bytes after the palette chunk unchanged, so the header stays
                // `paletteLength + 58` long for either branch.
                System.arraycopy(sheetData, 0x29 + paletteLength + 4, frame, 0x29 + paletteLength + 4, 13);
            } else {
                System.arraycopy(sheetData, 0, frame, 0, paletteLength + 58);
            }

            // IHDR width and height
            frame[0x10] = 0;
            frame[0x11] = 0;
            frame[0x12] = 0;
            // Only the low bytes are set, so widths and heights above 255 cannot be expressed.
            frame[0x13] = (byte) width;
            frame[0x14] = 0;
            frame[0x15] = 0;
            frame[0x16] = 0;
            frame[0x17] = (byte) height;
            // IHDR CRC
            frame[0x1d] = sheetData[srcOffset + 0];
            frame[0x1e] = sheetData[srcOffset + 1];
            frame[0x1f] = sheetData[srcOffset + 2];
            frame[0x20] = sheetData[srcOffset + 3];

            // Big-endian chunk length, as PNG requires.
            frame[baseOffset + 0] = (byte) ((dataSize & 0xFF000000) >> 24);
            frame[baseOffset + 1] = (byte) ((dataSize & 0xFF0000) >> 16);
            frame[baseOffset + 2] = (byte) ((dataSize & 0xFF00) >> 8);
            frame[baseOffset + 3] = (byte) (dataSize & 0xFF);

            System.arraycopy(idatHeader, 0, frame, baseOffset + 4, 7);

            // stored deflate block length and its complement
            int t = (width + 1) * height;
            // Deflate stores LEN and NLEN little-endian; t = 18 gives 0x12 0x00 and 0xED 0xFF.
            frame[baseOffset + 11] = (byte) (t & 0xFF);
            frame[baseOffset + 12] = (byte) ((t & 0xFF00) >> 8);
            frame[baseOffset + 13] = (byte) (~t & 0xFF);
            frame[baseOffset + 14] = (byte) ((~t & 0xFF00) >> 8);

            // unpack two 4-bit pixels per source byte
            if ((t & 1) != 0)
                t++;
            // With an odd count, the last nibble writes one byte past the raw data onto the
            // checksum's first byte. The copy after the loop overwrites it, so that copy must stay
            // after the loop.
            int end = srcOffset + 12 + (t >> 1);
            int j = baseOffset + 15;
            int k = srcOffset + 12;
            while (k < end) {
                // The high nibble comes first, and each nibble becomes a full byte.
                frame[j++] = (byte) ((sheetData[k] & 0xF0) >> 4);
                frame[j++] = (byte) (sheetData[k] & 0xF);
                k++;
            }

            // Record bytes 4 to 11 are the zlib checksum and the `IDAT` CRC, placed at the end of
            // the data.
            System.arraycopy(sheetData, srcOffset + 4, frame, dataSize + (baseOffset + 8) - 4, 8);
            System.arraycopy(iendChunk, 0, frame, dataSize + baseOffset + 12, 12);
        } catch (Exception e) {
        }
        return frame;
    }

    void draw(Graphics g, int frameInfoOffset, int x, int y, int flags) {
        if (images == null)
            return;
        // frameInfoOffset is a byte offset into frameInfo, a multiple of 6; dividing by 6 below
        // gives the frame index.
        int width = frameInfo[frameInfoOffset + 0] & 0xFF;
        int height = frameInfo[frameInfoOffset + 1] & 0xFF;
        if (width <= 0 || height <= 0)
            return;

        if ((flags & 0x8000) == 0) {
            // Mirroring measures the anchor from the right edge: width 20 with x anchor 5 shifts
            // left by 15 instead of 5.
            int drawX = (flags & 0x1000000) != 0 ? width - frameInfo[frameInfoOffset + 2] : frameInfo[frameInfoOffset + 2];
            x -= drawX;
            y -= frameInfo[frameInfoOffset + 3];
        }

        // Rejection uses the caller's clip for the left, top and width, but a fixed 128 for the
        // bottom.
        if (x + width < g.getClipX() || y + height < g.getClipY() || x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + 128)
            return;

        // Trims at the 128 edge: x=120 with width 20 gives a clip width of 8.
        int clipW = x + width >= 128 ? width - (x + width - 128) : width;
        int clipH = y + height >= 128 ? height - (y + height - 128) : height;
        g.setClip(x, y, clipW, clipH);

        Image img = null;
        if (images != null) {
            if (type == 21) {
                // Type 21 maps `paletteIndex` through `GameCanvas.frameSpans` for the current
                // chapter to get the slice.
                int palette = GameCanvas.frameSpans[GameCanvas.chapter - 1][paletteIndex];
                // Types 21, 19 and 20 pick the palette differently; others use paletteIndex as the
                // palette slice.
                img = images[frameInfoOffset / 6 + frameCount * palette];
            } else if (type == 20 || type == 19) {
                img = images[frameInfoOffset / 6];
            } else {
                img = images[frameInfoOffset / 6 + frameCount * paletteIndex];
            }
        }

        if (img == null)
            return;
        if ((flags & 0x1000000) == 0) {
            // 0x1000000 flips horizontally and 0x2000000 vertically: neither gives `TRANS_NONE`,
            // vertical alone gives `TRANS_MIRROR_ROT180`, horizontal alone gives `TRANS_MIRROR`,
            // and both give `TRANS_ROT180`.
            if ((flags & 0x2000000) == 0)
                g.drawRegion(img, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
            else
                g.drawRegion(img, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        } else if ((flags & 0x2000000) == 0) {
            g.drawRegion(img, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
        } else {
            g.drawRegion(img, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
        }
        // Restores a full 128×128 clip rather than whatever clip the caller had set.
        g.setClip(0, 0, 128, 128);
    }

    static SpriteSheet getInstance(int index) {
        // Valid indices are 0 to 21; any other index returns null.
        if (index >= 0 && index < 22) {
            return instances[index];
        }
        return null;
    }
}
