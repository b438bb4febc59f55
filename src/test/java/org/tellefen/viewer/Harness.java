/*
 * Supplies the inputs and the stdin and stdout plumbing for the viewer tests. Grey planes of byte,
 * unsigned short or float samples are written with javax.imageio as one TIFF directory per plane,
 * with an optional predictor, per-frame DateTime tags and per-channel PageName tags. payload
 * describes such a file by calling Pipeline.payload, which is compiled once at run time. edit and
 * truncateFirstStrip decode a payload's Properties text, change it and encode it again. Session
 * redirects System.out, and for a program also System.in, and collects the JSON event lines that
 * await matches in order.
 */
package org.tellefen.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.tools.ToolProvider;

/** Test TIFFs written by javax.imageio, payloads from stubs/Pipeline.java, and programs run on piped stdin. */
final class Harness {
    /**
     * Null until the first payload call compiles and loads Pipeline. payload is synchronized, so
     * that compile happens once and later calls reuse this handle.
     */
    static Method pipeline;

    /** A grey plane of the given DataBuffer type, filled with a gradient and some seeded noise. */
    static BufferedImage plane(int type, int width, int height, int seed) {
        ComponentColorModel grey = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, type);
        BufferedImage image = new BufferedImage(grey, grey.createCompatibleWritableRaster(width, height), false, null);
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            // The value rises by 1 per column, 3 per row and 17 per seed, plus noise of 0 to 3.
            // For example, x 2, y 1, seed 1 and noise 0 give 22. That is stored as 22 in bytes and
            // as 22 × 0.37 − 5 = 3.14 in floats. In unsigned shorts it becomes 6600 plus a second
            // noise draw of up to 255.
            int value = x + 3 * y + 17 * seed + random.nextInt(4);
            if (type == DataBuffer.TYPE_FLOAT) image.getRaster().setSample(x, y, 0, value * 0.37f - 5);
            else image.getRaster().setSample(x, y, 0, type == DataBuffer.TYPE_USHORT ? value * 300 + random.nextInt(256) : value & 0xff);
        }
        return image;
    }

    /**
     * Plane i gets seed i + 1, so seed 0 is never used and every list is reproducible; count 0
     * gives an empty list.
     */
    static List<BufferedImage> planes(int type, int width, int height, int count) {
        List<BufferedImage> planes = new ArrayList<>();
        for (int i = 0; i < count; i++) planes.add(plane(type, width, height, i + 1));
        return planes;
    }

    static Path tiff(Path file, String compression, List<BufferedImage> planes) throws Exception {
        return tiff(file, compression, ByteOrder.BIG_ENDIAN, false, planes, 1, null, null);
    }

    /** Writes the planes, frame by frame with channels fastest; dates[frame] and names[channel] may be null. */
    static Path tiff(Path file, String compression, ByteOrder order, boolean predictor, List<BufferedImage> planes,
            int channels, String[] dates, String[] names) throws Exception {
        // The image output stream opens an existing file without cutting it. Deleting first keeps
        // a longer earlier file at the same path, as in ProbeTest's loop, from leaving trailing
        // bytes.
        Files.deleteIfExists(file);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (compression != null) { param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); param.setCompressionType(compression); }
            IIOMetadata stream = writer.getDefaultStreamMetadata(param);
            // Byte order can only be set through the stream metadata tree. Its ByteOrder node
            // takes BIG_ENDIAN or LITTLE_ENDIAN, which is exactly what ByteOrder.toString gives.
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_tiff_stream_1.0"), byteOrder = new IIOMetadataNode("ByteOrder");
            byteOrder.setAttribute("value", order.toString()); root.appendChild(byteOrder);
            stream.mergeTree("javax_imageio_tiff_stream_1.0", root);
            writer.prepareWriteSequence(stream);
            BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
            for (int i = 0; i < planes.size(); i++) {
                TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                    writer.getDefaultImageMetadata(new ImageTypeSpecifier(planes.get(i)), param));
                if (predictor) directory.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_PREDICTOR), 2));
                // Only the first directory of each frame is dated, from dates[i / channels]. With
                // 2 channels, i 4 uses dates[2] and i 5 gets no date, so dates needs one entry per
                // frame.
                String date = dates == null || i % channels != 0 ? null : dates[i / channels];
                if (date != null) directory.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_DATE_TIME), TIFFTag.TIFF_ASCII, 1, new String[] {date}));
                // Every directory is named after its channel, names[i % channels], so names needs
                // one entry per channel.
                if (names != null) directory.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_PAGE_NAME), TIFFTag.TIFF_ASCII, 1, new String[] {names[i % channels]}));
                writer.writeToSequence(new IIOImage(planes.get(i), null, directory.getAsMetadata()), param);
            }
            writer.endWriteSequence();
        } finally { writer.dispose(); }
        return file;
    }

    /** The OPEN payload that the pipeline stand-in in stubs/ makes for this stack. */
    static synchronized String payload(Path stack, int channels, Path mask) throws Exception {
        // Compiling needs a JDK, since getSystemJavaCompiler gives null without one.
        // stubs/Pipeline.java is found relative to the working directory, and a compile failure
        // stops at the assertEquals on run's exit code.
        if (pipeline == null) {
            Path classes = Path.of("target", "stub-classes");
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "stubs/Pipeline.java"));
            // Pipeline sits in the unnamed package, which test code cannot import. It is therefore
            // loaded by a new class loader, and its package-private payload method is made
            // accessible.
            pipeline = new URLClassLoader(new URL[] {classes.toUri().toURL()}).loadClass("Pipeline")
                .getDeclaredMethod("payload", Path.class, int.class, Path.class);
            pipeline.setAccessible(true);
        }
        return (String) pipeline.invoke(null, stack, channels, mask);
    }

    /** The payload with one key set to another value, as a faulty pipeline would send it. */
    static String edit(String payload, String key, String value) throws Exception {
        Properties properties = new Properties(); properties.load(new StringReader(VirtualTiff.decode(payload)));
        properties.setProperty(key, value);
        StringWriter text = new StringWriter(); properties.store(text, null);
        return base64(text.toString());
    }

    /** The payload with the first strip of the first directory cut to half its length. */
    static String truncateFirstStrip(String payload) throws Exception {
        Properties properties = new Properties(); properties.load(new StringReader(VirtualTiff.decode(payload)));
        // Once inflated, planes64 is Pipeline's little-endian record block. It starts with a
        // 4-byte directory count, then holds five ints (20 bytes) per directory and 12 bytes per
        // strip: an 8-byte offset followed by a 4-byte length.
        byte[] raw = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(properties.getProperty("planes64")))).readAllBytes();
        ByteBuffer records = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 32 = 4 for the count + 20 for the header + 8 for the offset, so it holds the first
        // strip's length; 3000 would become 1500.
        records.putInt(32, records.getInt(32) / 2);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) { out.write(raw); }
        return edit(payload, "planes64", Base64.getEncoder().encodeToString(packed.toByteArray()));
    }

    static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    /** SHA-256 of a plane's samples, digested by VirtualTiff as the probe event reports it. */
    static String sha256(BufferedImage image) throws Exception {
        int width = image.getWidth(), height = image.getHeight();
        // Read over the whole raster, getDataElements returns byte[], short[] or float[] according
        // to the transfer type chosen in plane. That array type picks the matching ImageJ
        // processor below.
        Object data = image.getRaster().getDataElements(0, 0, width, height, null);
        return VirtualTiff.digest(data instanceof byte[] b ? new ByteProcessor(width, height, b)
            : data instanceof short[] s ? new ShortProcessor(width, height, s, null) : new FloatProcessor(width, height, (float[]) data));
    }

    static String field(String event, String key) {
        // Group 2 is a quoted value with its escapes left as written; group 1 is any other value,
        // up to the next comma or brace. In {"event":"probe","frame":2}, frame gives 2 and event
        // gives probe. A missing key gives null.
        Matcher m = Pattern.compile("\"" + key + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)").matcher(event);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    interface Program { void main(String[] arguments) throws Exception; }

    /** Captures the JSON events on stdout; with a program, runs its main on a piped stdin. */
    static final class Session implements AutoCloseable {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        PipedOutputStream in; Thread main; int seen;

        Session() { System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8)); }
        Session(Program program, String... arguments) throws Exception {
            // Output is captured before stdin is replaced and main starts, so an early event such
            // as ready is not missed. The 1 MiB pipe lets send write long payload lines before the
            // program reads them.
            this();
            in = new PipedOutputStream(); System.setIn(new PipedInputStream(in, 1 << 20));
            main = new Thread(() -> { try { program.main(arguments); } catch (Exception e) { throw new RuntimeException(e); } });
            main.start();
        }

        void send(String... commands) throws Exception {
            for (String command : commands) in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }

        List<String> events() { return out.toString(StandardCharsets.UTF_8).lines().filter(l -> l.startsWith("{\"event\"")).toList(); }

        /** The next event after the last one awaited with this name and these key/value pairs. */
        String await(String event, Object... fields) throws Exception {
            // Polls every 10 ms for up to 20 s, looking only past seen. An event that was returned
            // is never matched twice, and unmatched events stay available to later calls.
            for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
                List<String> events = events();
                for (int i = seen; i < events.size(); i++) {
                    String line = events.get(i); boolean match = event.equals(field(line, "event"));
                    // Keys and values alternate, and values are compared as text, so 2 matches
                    // "frame":2. Moving seen past a match means that awaiting a later event first
                    // skips the earlier ones.
                    for (int f = 0; f < fields.length; f += 2) match &= String.valueOf(fields[f + 1]).equals(field(line, (String) fields[f]));
                    if (match) { seen = i + 1; return line; }
                }
            }
            throw new AssertionError("no " + event + " event in\n" + String.join("\n", events()));
        }

        /**
         * Ignores seen and searches every event, so it can check that an event never occurred.
         */
        boolean has(String event) { return events().stream().anyMatch(line -> event.equals(field(line, "event"))); }

        void awaitError(String part) throws Exception {
            String error = await("error"); assertTrue(error.contains(part), error);
        }

        /** Sends QUIT, which must end the program though its stdin stays open. */
        @Override public void close() throws Exception {
            try {
                // A capture-only Session has no main and just restores stdout, which also happens
                // when the 10 s wait fails.
                if (main != null) { send("QUIT"); main.join(10_000); assertFalse(main.isAlive(), "QUIT did not end the program"); }
            } finally { System.setOut(stdout); }
        }
    }
}
