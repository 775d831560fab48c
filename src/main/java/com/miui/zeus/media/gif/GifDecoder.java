/*
 * Reads a whole GIF stream into memory and walks its blocks in file order. It expands each image's
 * LZW data into colour indices, draws them onto one full-size ARGB canvas and saves that canvas as
 * the next numbered PNG. The fields data and pos form a single cursor that readShort,
 * readColorTable and readSubBlocks all advance, so decode's steps must keep file order.
 * frameDelays and ready are set only once the trailer is reached.
 */
package com.miui.zeus.media.gif;

import android.graphics.Bitmap;

import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Decodes a GIF file into one PNG a frame, composited as GIF viewers do, in a folder of its own under CACHE_DIR.
public class GifDecoder {
    /**
     * Computed when the class first loads, so GlobalHolder.setApplicationContext must already have
     * run by then.
     */
    public static final String CACHE_DIR = new File(GlobalHolder.getApplicationContext().getCacheDir(), "gif").getAbsolutePath();
    private static final Map<String, GifDecoder> DECODERS = new HashMap<String, GifDecoder>();
    private final File folder;
    /**
     * Volatile and written last in decode, so a thread that reads true here also sees the
     * frameDelays assigned just before it.
     */
    private volatile boolean ready;
    private int[] frameDelays;
    private byte[] data;
    private int pos;

    private GifDecoder(String path) {
        // The folder is named by the hexadecimal hash of the path, so the same path gets the same
        // folder on every run.
        this.folder = new File(CACHE_DIR, Integer.toHexString(String.valueOf(path).hashCode()));
    }

    // One decoder per path, shared by every drawable of that path.
    public static synchronized GifDecoder forPath(String path) {
        GifDecoder decoder = DECODERS.get(path);
        if (decoder == null) {
            decoder = new GifDecoder(path);
            DECODERS.put(path, decoder);
        }
        return decoder;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getFrameCount() {
        return this.frameDelays == null ? 0 : this.frameDelays.length;
    }

    // The delay of each frame, in milliseconds.
    public int[] getFrameDelays() {
        return this.frameDelays;
    }

    public File getFrameFile(int index) {
        return new File(this.folder, index + ".png");
    }

    /**
     * Reads the stream to its end, then decodes on the calling thread. A bad header or an unknown
     * block throws IOException, leaving ready false.
     */
    public void decode(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        this.data = bytes.toByteArray();
        // A GIF starts with the 6-byte signature GIF87a or GIF89a and a 7-byte screen descriptor,
        // so anything shorter than 13 bytes fails here.
        if (this.data.length < 13 || !new String(this.data, 0, 6, "US-ASCII").matches("GIF8[79]a")) {
            throw new IOException("Not a GIF file.");
        }
        // Canvas width and height are little-endian at offsets 6 and 8, and byte 10 holds the
        // global-table flags.
        int width = readShort(6);
        int height = readShort(8);
        this.pos = 13;
        int[] globalTable = readColorTable(this.data[10]);
        // Starts all zero, which is fully transparent, and carries over between images, so each
        // PNG shows the composite so far.
        int[] screen = new int[width * height];
        int[] delays = new int[0];
        int delay = 0, transparent = -1, disposal = 0;
        this.folder.mkdirs();
        for (int block; (block = this.data[this.pos++] & 0xff) != 0x3B; ) {
            if (block == 0x21) {
                // Extensions: only the graphic control extension is read, the others are skipped.
                if ((this.data[this.pos++] & 0xff) == 0xF9) {
                    // pos is at the extension's size byte, so the packed flags are at pos+1, the
                    // delay at pos+2 and the transparent index at pos+4. readSubBlocks then skips
                    // the whole extension from that size byte on.
                    int packed = this.data[this.pos + 1];
                    disposal = (packed >> 2) & 7;
                    // The stored delay is in hundredths of a second, so a stored 10 becomes 100
                    // ms.
                    delay = readShort(this.pos + 2) * 10;
                    transparent = (packed & 1) != 0 ? this.data[this.pos + 4] & 0xff : -1;
                }
                readSubBlocks();
            } else if (block == 0x2C) {
                // The flags byte's 0x80 bit announces a local table, its 0x40 bit interlacing, and
                // its low three bits the table size.
                int x = readShort(this.pos), y = readShort(this.pos + 2), w = readShort(this.pos + 4), h = readShort(this.pos + 6);
                int flags = this.data[this.pos + 8];
                this.pos += 9;
                int[] table = readColorTable(flags);
                table = table != null ? table : globalTable;
                int minCodeSize = this.data[this.pos++];
                // The result always holds w*h indices, and a short code stream leaves the rest as
                // index 0.
                byte[] pixels = decodeLzw(readSubBlocks(), minCodeSize, w * h);
                // Disposal 3 needs the canvas as it was before this image, so it is copied before
                // drawing.
                int[] before = disposal == 3 ? screen.clone() : null;
                for (int i = 0; i < w * h; i++) {
                    // Pixel i sits at column i%w of stored row i/w. For an interlaced image, that
                    // stored row is mapped to its real row. With w=4, i=9 is stored row 2, column
                    // 1.
                    int index = pixels[i] & 0xff, sx = x + i % w, sy = y + ((flags & 0x40) != 0 ? interlacedRow(i / w, h) : i / w);
                    // A transparent index leaves the canvas pixel as it was, and indices past the
                    // table or pixels outside the canvas are dropped.
                    if (index != transparent && index < table.length && sx < width && sy < height) {
                        screen[sy * width + sx] = table[index];
                    }
                }
                // The frame number is the count of frames before it, matching its index in the
                // delay array.
                writeFrame(screen, width, height, delays.length);
                delays = Arrays.copyOf(delays, delays.length + 1);
                delays[delays.length - 1] = delay;
                // Once shown, disposal 2 clears the image's rectangle and 3 restores what was there before it.
                for (int i = 0; disposal == 2 && i < w * h; i++) {
                    if (x + i % w < width && y + i / w < height) {
                        screen[(y + i / w) * width + x + i % w] = 0;
                    }
                }
                screen = before != null ? before : screen;
                // Graphic control values apply only to the image that follows them.
                delay = 0;
                transparent = -1;
                disposal = 0;
            } else {
                throw new IOException("Unknown block " + block + " at " + (this.pos - 1) + ".");
            }
        }
        this.data = null;
        this.frameDelays = delays;
        this.ready = true;
    }

    private int readShort(int at) {
        // Little-endian 16-bit value: bytes 0x08, 0x00 give 8.
        return (this.data[at] & 0xff) | (this.data[at + 1] & 0xff) << 8;
    }

    // The colour table that the flags announce, as opaque colours, or null where there is none.
    private int[] readColorTable(int flags) {
        if ((flags & 0x80) == 0) {
            return null;
        }
        // The table holds 2 to the power of (low bits + 1) colours, so low bits 1 give 4 colours
        // in 12 bytes. Every colour gets alpha 0xff.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++, this.pos += 3) {
            table[i] = 0xff000000 | (this.data[this.pos] & 0xff) << 16 | (this.data[this.pos + 1] & 0xff) << 8 | (this.data[this.pos + 2] & 0xff);
        }
        return table;
    }

    private byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sub-block is a length byte followed by that many bytes. A zero length ends the run
        // and leaves pos just past it.
        for (int size; (size = this.data[this.pos++] & 0xff) != 0; this.pos += size) {
            out.write(this.data, this.pos, size);
        }
        return out.toByteArray();
    }

    // The image row of the n-th stored row of an interlaced image: every 8th row from 0, every 8th from 4, every 4th from 2, then every 2nd from 1.
    private static int interlacedRow(int n, int height) {
        // With height 6, the first three passes hold one row each and the last holds three, so
        // stored rows 0 to 5 map to 0, 4, 2, 1, 3, 5.
        int pass1 = (height + 7) / 8, pass2 = (height + 3) / 8, pass3 = (height + 1) / 4;
        return n < pass1 ? n * 8 : (n -= pass1) < pass2 ? n * 8 + 4 : (n -= pass2) < pass3 ? n * 4 + 2 : (n - pass3) * 2 + 1;
    }

    private static byte[] decodeLzw(byte[] codes, int minCodeSize, int pixelCount) {
        // With minCodeSize 2, clear is 4, the end code is 5, new entries start at 6 and codes
        // begin 3 bits wide.
        int clear = 1 << minCodeSize;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] first = new byte[4096];
        int[] length = new int[4096];
        for (int i = 0; i < clear; i++) {
            suffix[i] = first[i] = (byte) i;
            length[i] = 1;
        }
        byte[] pixels = new byte[pixelCount];
        int codeSize = minCodeSize + 1, next = clear + 2, previous = -1, bits = 0, buffer = 0, out = 0;
        for (int i = 0; i < codes.length && out < pixelCount; ) {
            // Codes are packed from the low bit of each byte upward, so each new byte goes above
            // the bits already held.
            buffer |= (codes[i++] & 0xff) << bits;
            bits += 8;
            while (bits >= codeSize && out < pixelCount) {
                int code = buffer & ((1 << codeSize) - 1);
                buffer >>>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    next = clear + 2;
                    previous = -1;
                    continue;
                }
                // Decoding stops and returns the pixels so far on the end code, on a code beyond
                // the next free one, or on the next free one right after a clear.
                if (code == clear + 1 || code > next || (code == next && previous < 0)) {
                    return pixels;
                }
                if (previous >= 0 && next < 4096) {
                    // The new entry is the previous string and the first byte of this one, which
                    // is the previous string's own first byte when this code is the new entry.
                    prefix[next] = (short) previous;
                    suffix[next] = first[code < next ? code : previous];
                    first[next] = first[previous];
                    length[next] = length[previous] + 1;
                    // The code width grows by one bit when the next free code no longer fits, up
                    // to 12 bits. At 4096 entries the dictionary stops growing until a clear.
                    if (++next == 1 << codeSize && codeSize < 12) {
                        codeSize++;
                    }
                }
                // The string is written backwards from its last byte along the prefix chain. Bytes
                // past pixelCount are skipped, yet out still advances.
                for (int k = code, p = out + length[code] - 1; p >= out; k = prefix[k], p--) {
                    if (p < pixelCount) {
                        pixels[p] = suffix[k];
                    }
                }
                out += length[code];
                previous = code;
            }
        }
        return pixels;
    }

    private void writeFrame(int[] screen, int width, int height, int index) throws IOException {
        // The bitmap is recycled and the file closed even when compression throws.
        Bitmap bitmap = Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(getFrameFile(index));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            StreamUtils.closeQuietly(out);
            bitmap.recycle();
        }
    }
}
