/*
 * Decodes TIFF LZW strips for the ImageJ reader, checking each strip's output against the bytes
 * its rows should hold. The constructor fixes the row size and strip height and seeds the 256
 * single-byte codes. Each lzwUncompress call then takes the next strip in order, because a counter
 * advanced per call decides how many rows that strip covers.
 */
package org.tellefen.viewer;

import ij.io.FileInfo;
import ij.io.ImageReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class StripReader extends ImageReader {
    private final byte[][] symbols = new byte[4096][];
    private final int rowBytes;
    private final int rows;
    private final int height;
    private int strip;

    public StripReader(FileInfo file) {
        super(file);
        rowBytes = Math.multiplyExact(file.width, file.getBytesPerPixel());
        rows = file.rowsPerStrip;
        height = file.height;
        for (int value = 0; value < 256; value++) {symbols[value] = new byte[] {(byte) value};}
    }

    public byte[] lzwUncompress(byte[] data) {
        // The last strip may be short: with height 10 and four rows per strip, successive calls
        // expect 4, 4, then 2 rows of rowBytes each.
        int required = Math.multiplyExact(rowBytes, Math.min(rows, height - strip * rows));
        strip++;
        if (required < 1) {throw new IllegalArgumentException("Unexpected compressed TIFF strip");}
        ByteArrayOutputStream result = new ByteArrayOutputStream(required);
        int position = 0;
        int bits = 9;
        int nextCode = 258;
        int previous = -1;
        while (position + bits <= data.length * 8) {
            int code = 0;
            for (int index = 0; index < bits; index++, position++) {
                // Codes are read most significant bit first across byte boundaries; position
                // counts bits, not bytes.
                code = (code << 1) | ((data[position >>> 3] >>> (7 - (position & 7))) & 1);
            }
            if (code == 257) {
                if (result.size() != required) {throw new IllegalArgumentException("Incomplete TIFF LZW pixels");}
                return result.toByteArray();
            }
            if (code == 256) {
                bits = 9; nextCode = 258; previous = -1; continue;
            }
            byte[] value;
            // Codes 256 and 257 have no table entry, so they act only as the markers handled
            // above.
            if (code < nextCode && symbols[code] != null) {value = symbols[code];}
            else if (code == nextCode && previous >= 0) {
                byte[] before = symbols[previous];
                value = Arrays.copyOf(before, before.length + 1);
                value[before.length] = before[0];
            } else {throw new IllegalArgumentException("Invalid TIFF LZW code");}
            // Reject malformed compressed data before the output grows past
            // the size expected for this strip.
            if (result.size() + value.length > required) {
                throw new IllegalArgumentException("TIFF LZW pixels exceed the strip dimensions");
            }
            result.write(value, 0, value.length);
            // Entries stop being added once all 4096 slots are filled, until a clear code resets
            // nextCode.
            if (previous >= 0 && nextCode < symbols.length) {
                byte[] before = symbols[previous];
                byte[] added = Arrays.copyOf(before, before.length + 1);
                added[before.length] = value[0];
                symbols[nextCode++] = added;
                // The code width grows one code before each power of two, at 511, 1023 and 2047.
                if (nextCode == 511) {bits = 10;}
                else if (nextCode == 1023) {bits = 11;}
                else if (nextCode == 2047) {bits = 12;}
            }
            previous = code;
        }
        throw new IllegalArgumentException("TIFF LZW strip ended before its end marker");
    }
}
