/*
 * Presents a multi-frame, multi-channel TIFF as a lazily loaded ImageJ virtual stack, built from a
 * Properties description that carries the path, dimensions, sample type, a page mapping and a
 * compressed table of strip layouts. The constructor checks that the file still matches the
 * recorded size and modification time and validates every strip against the file before any pixels
 * are read. getProcessor then decodes one plane on demand, optionally subsamples it for preview,
 * and keeps it in a byte-budgeted least-recently-used cache. Each read rechecks the file's
 * attributes before and after decoding, and close makes later reads fail.
 */
package org.tellefen.viewer;

import ij.VirtualStack;
import ij.io.FileInfo;
import ij.io.ImageReader;
import ij.io.RandomAccessStream;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

/** Ordered ImageJ stack over verified TIFF planes streamed from disk. */
public final class VirtualTiff extends VirtualStack implements AutoCloseable {
    /**
     * pages maps each 1-based stack index minus one to an entry of info, so several stack
     * positions may share one directory.
     */
    final Path path; final int frames, channels, width, height; final int[] pages;
    final double[] times; final String[] names; final FileInfo[] info;
    final long budget, planeBytes, fileSize; final Object fileKey; final FileTime modified;
    /**
     * The third constructor argument makes iteration follow access order, so the first key is
     * always the least recently used plane.
     */
    final LinkedHashMap<Integer, ImageProcessor> cache = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * bytes is the total size of cached planes and is only changed under the instance lock; closed
     * and divisor are volatile so unsynchronized readers see updates.
     */
    long bytes; volatile boolean closed;
    volatile int divisor = 1;

    public VirtualTiff(Properties p, long budget) throws Exception {
        this.path = Paths.get(decode(p.getProperty("path64")));
        this.frames = positive(p, "frames"); this.channels = positive(p, "channels");
        this.width = positive(p, "width"); this.height = positive(p, "height"); this.budget = budget;
        BasicFileAttributes a = Files.readAttributes(path, BasicFileAttributes.class);
        fileSize = a.size(); modified = a.lastModifiedTime(); fileKey = a.fileKey();
        // The recorded size and nanosecond timestamp must match the file exactly, or the page and
        // strip metadata may describe different content.
        if (fileSize != Long.parseLong(p.getProperty("file_size"))
            || modified.to(TimeUnit.NANOSECONDS) != Long.parseLong(p.getProperty("modified_ns")))
            throw new IOException("The stack changed after its metadata was checked; reopen its current version");
        pages = Arrays.stream(p.getProperty("pages").split(",")).mapToInt(Integer::parseInt).toArray();
        times = Arrays.stream(p.getProperty("times").split(",")).mapToDouble(Double::parseDouble).toArray();
        // The -1 limit keeps trailing empty names, and a missing key yields one empty name.
        names = Arrays.stream(p.getProperty("names64", "").split(",", -1)).map(VirtualTiff::decode).toArray(String[]::new);
        // multiplyExact throws ArithmeticException rather than letting a huge frames times
        // channels product wrap and pass the check.
        if (pages.length != Math.multiplyExact(frames, channels) || times.length != frames)
            throw new IOException("The verified frame/channel mapping is incomplete");
        // Any dtype other than uint8 or uint16 is treated as 32-bit float.
        int dataType = p.getProperty("dtype").equals("uint8") ? FileInfo.GRAY8
            : p.getProperty("dtype").equals("uint16") ? FileInfo.GRAY16_UNSIGNED : FileInfo.GRAY32_FLOAT;
        // Bytes per full plane, for example 1024 by 1024 uint16 gives 2,097,152.
        planeBytes = Math.multiplyExact((long)width * height, dataType == FileInfo.GRAY8 ? 1 : dataType == FileInfo.GRAY16_UNSIGNED ? 2 : 4);
        if (planeBytes > budget) throw new IOException("One image exceeds the inspector's memory budget");
        byte[] compressed = Base64.getDecoder().decode(p.getProperty("planes64"));
        byte[] raw; try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            // Reading one byte past the 64 MiB limit is how an oversized inflated table is
            // detected without decompressing all of it.
            raw = in.readNBytes(67_108_865);
            if (raw.length > 67_108_864) throw new IOException("TIFF directory exceeds the metadata budget");
        }
        // Little-endian records: count, then per directory compression, predictor, rows per strip,
        // white-is-zero, strip count and (offset, length) pairs.
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Truncated records make ByteBuffer throw BufferUnderflowException here or in the loop
        // below.
        int n = b.getInt(); if (n < 1 || n > pages.length) throw new IOException("Invalid TIFF directory length");
        info = new FileInfo[n];
        for (int i = 0; i < n; i++) {
            FileInfo f = new FileInfo(); f.fileFormat = FileInfo.TIFF; f.fileType = dataType;
            f.width = width; f.height = height; f.directory = path.getParent() + File.separator;
            f.fileName = path.getFileName().toString(); f.nImages = 1;
            f.intelByteOrder = Boolean.parseBoolean(p.getProperty("little_endian"));
            int compression = b.getInt(), predictor = b.getInt();
            f.rowsPerStrip = b.getInt(); f.whiteIsZero = b.getInt() != 0;
            // Unknown compression codes map to -1 and are rejected with the strip checks;
            // predictor 2 selects the differencing variant of LZW or ZIP.
            f.compression = compression == 1 ? FileInfo.COMPRESSION_NONE
                : compression == 5 ? (predictor == 2 ? FileInfo.LZW_WITH_DIFFERENCING : FileInfo.LZW)
                : compression == 32773 ? FileInfo.PACK_BITS
                : compression == 8 || compression == 32946 ? (predictor == 2 ? FileInfo.ZIP_WITH_DIFFERENCING : FileInfo.ZIP) : -1;
            int strips = b.getInt(); if (f.compression < 0 || strips < 1 || strips > height || f.rowsPerStrip < 1)
                throw new IOException("Invalid TIFF strip layout");
            f.stripOffsets = new int[strips]; f.stripLengths = new int[strips];
            for (int s = 0; s < strips; s++) {
                long offset = b.getLong(); int len = b.getInt();
                // Offsets must fit an unsigned 32-bit value and each strip must end within the
                // file measured at open time.
                if (offset < 0 || offset > 4294967295L || len < 1 || offset + len > fileSize)
                    throw new IOException("TIFF strip outside its file");
                f.stripOffsets[s] = (int)offset; f.stripLengths[s] = len;
                // The first strip's full offset is kept as a long because the int array may not
                // hold values above Integer.MAX_VALUE.
                if (s == 0) f.longOffset = offset;
            }
            info[i] = f;
        }
        // Leftover bytes mean the count and the records disagree, so the table is rejected.
        if (b.hasRemaining()) throw new IOException("Unexpected TIFF directory data");
        for (int page : pages) if (page < 0 || page >= info.length)
            throw new IOException("ImageJ cannot address the pipeline's selected TIFF plane");
        // Bytes per sample times eight gives 8, 16 or 32.
        setBitDepth((int)(planeBytes / width / height) * 8);
        setDivisor(Integer.parseInt(p.getProperty("preview_divisor", "1")));
    }

    synchronized void setDivisor(int value) {
        if (value != 1 && value != 2 && value != 4) throw new IllegalArgumentException("Preview resolution must be full, half or quarter");
        // Cached planes were built at the old resolution, so changing the divisor drops them all
        // and resets the byte count.
        if (divisor != value) { divisor = value; cache.clear(); bytes = 0; }
    }
    /**
     * Rounds up so a partial last block still yields a pixel, for example width 1001 at divisor 4
     * gives 251.
     */
    int previewWidth() { return (width + divisor - 1) / divisor; }
    int previewHeight() { return (height + divisor - 1) / divisor; }
    /**
     * Size one cached plane occupies at the current divisor, the value the eviction loop assumes
     * for every entry.
     */
    long bufferedPlaneBytes() { return (long)previewWidth() * previewHeight() * (planeBytes / width / height); }

    static int positive(Properties p, String key) {
        int value = Integer.parseInt(p.getProperty(key));
        if (value < 1) throw new IllegalArgumentException(key); return value;
    }
    static String decode(String value) { return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8); }
    void verify() throws IOException {
        if (closed) throw new IOException("The inspected stack is closed");
        var a = Files.readAttributes(path, BasicFileAttributes.class);
        // Objects.equals tolerates platforms whose fileKey is null.
        if (a.size() != fileSize || !a.lastModifiedTime().equals(modified) || !Objects.equals(a.fileKey(), fileKey))
            throw new IOException("The inspected file changed; reopen its current version");
    }
    int address(int frame, int channel) {
        if (frame < 1 || frame > frames || channel < 1 || channel > channels)
            throw new IllegalArgumentException("Frame/channel outside this stack");
        // Converts 1-based frame and channel to a 1-based stack index, channel varying fastest;
        // frame 2, channel 3 with 4 channels gives 7.
        return (frame - 1) * channels + channel;
    }
    /**
     * Returns a cached plane without decoding; in an access-ordered map get also refreshes
     * recency, which is why it takes the lock.
     */
    synchronized ImageProcessor ready(int frame, int channel) { return cache.get(address(frame, channel)); }
    ImageProcessor read(int frame, int channel) { return getProcessor(address(frame, channel)); }

    @Override public synchronized ImageProcessor getProcessor(int sourceIndex) {
        try {
            verify();
            if (sourceIndex < 1 || sourceIndex > pages.length) throw new IOException("Plane outside this stack");
            ImageProcessor cached = cache.get(sourceIndex); if (cached != null) return cached;
            // The shared directory entry is cloned so the offset changes below do not leak into
            // later reads.
            FileInfo f = (FileInfo)info[pages[sourceIndex - 1]].clone(); f.nImages = 1;
            // The stream is already positioned at the plane's first strip, so the reader is told
            // to start at offset zero.
            long offset = f.getOffset(); f.longOffset = 0; f.offset = 0;
            Object pixels; try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
                raf.seek(offset); try (RandomAccessStream in = new RandomAccessStream(raf)) {
                    // Setting the system property tellefen.viewer.stockLzw to true switches from
                    // StripReader to ImageJ's own ImageReader.
                    pixels = (Boolean.getBoolean("tellefen.viewer.stockLzw")
                        ? new ImageReader(f) : new StripReader(f)).readPixels(in, 0L);
                }
            }
            if (pixels == null) throw new IOException("ImageJ could not decode the requested TIFF pixels");
            ImageProcessor ip = pixels instanceof byte[] ? new ByteProcessor(width, height, (byte[])pixels, null)
                : pixels instanceof short[] ? new ShortProcessor(width, height, (short[])pixels, null)
                : new FloatProcessor(width, height, (float[])pixels, null);
            if (ip == null || ip.getWidth() != width || ip.getHeight() != height)
                throw new IOException("ImageJ failed to read the requested pixels; no substitute frame was generated");
            // Checking again after decoding keeps a plane that may have been read while the file
            // changed out of the cache.
            verify();
            if (divisor > 1) {
            int previewWidth = previewWidth(), previewHeight = previewHeight();
            ImageProcessor preview = ip.createProcessor(previewWidth, previewHeight); Object output = preview.getPixels();
            // Keeps every divisor-th pixel in both directions starting at the origin; width 5 at
            // divisor 2 keeps x 0, 2 and 4, matching previewWidth of 3.
            int out = 0; for (int y = 0; y < height; y += divisor)
                for (int x = 0, row = y * width; x < width; x += divisor, out++) {
                    int sample = row + x;
                    if (pixels instanceof byte[]) ((byte[])output)[out] = ((byte[])pixels)[sample];
                    else if (pixels instanceof short[]) ((short[])output)[out] = ((short[])pixels)[sample];
                    else ((float[])output)[out] = ((float[])pixels)[sample];
                }
            ip = preview; }
            // Subtracting needed per evicted entry is valid because every cached plane has the
            // same size at one divisor; since planeBytes never exceeds the budget, an emptied
            // cache always has room.
            long needed = bufferedPlaneBytes(); while (bytes + needed > budget && !cache.isEmpty()) {
                var first = cache.keySet().iterator().next(); cache.remove(first); bytes -= needed;
            }
            cache.put(sourceIndex, ip); bytes += needed; return ip;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    @Override public int getSize() { return pages.length; } @Override public int size() { return getSize(); }
    @Override public int getWidth() { return width; } @Override public int getHeight() { return height; }
    @Override public Object getPixels(int index) { return getProcessor(index).getPixels(); }
    @Override public boolean isVirtual() { return true; }
    /**
     * Each read opens and closes its own file handle, so closing only needs to block later reads
     * and release cached planes.
     */
    @Override public synchronized void close() { closed = true; cache.clear(); bytes = 0; }

    /**
     * Hashes the processor's current pixels, so a preview plane hashes its subsampled data.
     */
    static String digest(ImageProcessor ip) throws Exception {
        Object p = ip.getPixels(); byte[] data;
        if (p instanceof byte[]) data = (byte[])p;
        else {
            // Multi-byte samples are serialized little-endian so the hash does not depend on
            // platform byte order.
            ByteBuffer buffer = ByteBuffer.allocate(Array.getLength(p) * (p instanceof short[] ? 2 : 4))
                .order(ByteOrder.LITTLE_ENDIAN);
            if (p instanceof short[]) for (short value : (short[])p) buffer.putShort(value);
            else for (float value : (float[])p) buffer.putFloat(value);
            data = buffer.array();
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder result = new StringBuilder();
        // Lowercase hex, two digits per byte, giving 64 characters.
        for (byte value : hash) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }
}
