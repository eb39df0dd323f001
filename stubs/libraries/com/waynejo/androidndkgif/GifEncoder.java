/*
 * Stand-in for com.waynejo.androidndkgif.GifEncoder (androidndkgif, native in the original): a
 * pure-Java animated GIF89a writer. The file starts with the header, the logical screen descriptor
 * with a 256-colour global table (a 6x6x6 colour cube, index 255 transparent) and then the
 * NETSCAPE2.0 loop extension (loop count 0, forever), so the loop count's low byte sits at byte
 * 6 + 7 + 768 + 16 = 797, where Editor.tryChangeLoopCountOfGifFile rewrites it.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    private static final int TRANSPARENT_INDEX = 255;
    private static final int CLEAR_CODE = 256;
    private static final int END_CODE = 257;
    private static final int TABLE_SIZE = 8191;

    private FileOutputStream out;

    // LZW bit packing state
    private ByteArrayOutputStream codeBytes;
    private long bitBuffer;
    private int bitCount;

    /** Opens the file and writes everything up to the first frame. */
    public boolean init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        // encodingType is ignored here; the native encoder chooses its method by it.
        out = new FileOutputStream(path);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeAscii(b, "GIF89a");
        writeShort(b, width);
        writeShort(b, height);
        b.write(0xF7); // global colour table of 256 entries, 8 bits per primary
        b.write(TRANSPARENT_INDEX); // background
        b.write(0); // no aspect ratio
        for (int i = 0; i < 256; i++) {
            boolean inCube = i < 216;
            b.write(inCube ? i / 36 * 51 : 0);
            b.write(inCube ? i / 6 % 6 * 51 : 0);
            b.write(inCube ? i % 6 * 51 : 0);
        }
        b.write(0x21);
        b.write(0xFF);
        b.write(11);
        writeAscii(b, "NETSCAPE2.0");
        b.write(3);
        b.write(1);
        writeShort(b, 0); // loop count: 0 = forever
        b.write(0);
        return writeOut(b);
    }

    /** Appends the bitmap as one frame shown for delayMs (GIF keeps hundredths of a second). */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] indexes = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            indexes[i] = (byte) ((c >>> 24) < 128 ? TRANSPARENT_INDEX
                    : level(c >> 16) * 36 + level(c >> 8) * 6 + level(c));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Graphic control extension: restore to background after the frame, transparency on
        b.write(0x21);
        b.write(0xF9);
        b.write(4);
        b.write((2 << 2) | 1);
        writeShort(b, delayMs / 10);
        b.write(TRANSPARENT_INDEX);
        b.write(0);
        // Image descriptor: the whole frame at 0,0, no local colour table
        b.write(0x2C);
        writeShort(b, 0);
        writeShort(b, 0);
        writeShort(b, w);
        writeShort(b, h);
        b.write(0);
        b.write(8); // LZW minimum code size
        byte[] data = compress(indexes);
        for (int off = 0; off < data.length; off += 255) {
            int len = Math.min(255, data.length - off);
            b.write(len);
            b.write(data, off, len);
        }
        b.write(0);
        return writeOut(b);
    }

    /** Writes the trailer and closes the file. */
    public void close() {
        try {
            out.write(0x3B);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int level(int value) {
        return ((value & 0xff) * 5 + 127) / 255;
    }

    /** GIF LZW with 8-bit pixels: codes grow from 9 to 12 bits, the table is cleared when full. */
    private byte[] compress(byte[] pixels) {
        codeBytes = new ByteArrayOutputStream();
        bitBuffer = 0;
        bitCount = 0;
        if (pixels.length == 0) {
            return new byte[0];
        }
        int[] keys = new int[TABLE_SIZE];
        int[] codes = new int[TABLE_SIZE];
        int next = END_CODE + 1;
        int size = 9;
        writeCode(CLEAR_CODE, size);
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int pixel = pixels[i] & 0xff;
            int key = (prefix << 8) | pixel;
            int slot = key % TABLE_SIZE;
            while (keys[slot] != 0 && keys[slot] != key + 1) {
                slot = (slot + 1) % TABLE_SIZE;
            }
            if (keys[slot] != 0) {
                prefix = codes[slot];
                continue;
            }
            writeCode(prefix, size);
            // The decoder adds its table entries one code later, so the width grows after writing
            if (next > (size == 12 ? 4096 : (1 << size) - 1)) {
                size++;
            }
            if (next < 4096) {
                keys[slot] = key + 1;
                codes[slot] = next++;
            } else {
                writeCode(CLEAR_CODE, size);
                Arrays.fill(keys, 0);
                next = END_CODE + 1;
                size = 9;
            }
            prefix = pixel;
        }
        writeCode(prefix, size);
        if (next > (size == 12 ? 4096 : (1 << size) - 1)) {
            size++;
        }
        writeCode(END_CODE, size);
        if (bitCount > 0) {
            codeBytes.write((int) bitBuffer);
        }
        return codeBytes.toByteArray();
    }

    private void writeCode(int code, int size) {
        bitBuffer |= (long) code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            codeBytes.write((int) (bitBuffer & 0xff));
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private boolean writeOut(ByteArrayOutputStream b) {
        try {
            b.writeTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void writeShort(ByteArrayOutputStream b, int value) {
        b.write(value & 0xff);
        b.write((value >> 8) & 0xff);
    }

    private static void writeAscii(ByteArrayOutputStream b, String s) {
        for (int i = 0; i < s.length(); i++) {
            b.write(s.charAt(i));
        }
    }
}
