// Stand-in for the Auto-Organotypic pipeline, which checks a TIFF time-lapse stack and sends the OPEN/OPEN2
// payload to StackViewer and ComparisonViewer; that program is not part of this project. JDK only, run as
//   java stubs/Pipeline.java STACK.tif [CHANNELS [MASK.tif]]
// It reads the stack's TIFF directories and prints one line: base64 of a java.util.Properties text with the
// keys that VirtualTiff and SavedOutline read. Directories are taken in file order, channel fastest.
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public final class Pipeline {
    public static void main(String[] args) {
        try {
            if (args.length < 1 || args.length > 3) throw new IllegalArgumentException("usage: java stubs/Pipeline.java STACK.tif [CHANNELS [MASK.tif]]");
            System.out.println(payload(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1, args.length > 2 ? Path.of(args[2]) : null));
        } catch (Exception e) { System.err.println("Pipeline: " + e.getMessage()); System.exit(1); }
    }

    static String payload(Path stack, int channels, Path mask) throws Exception {
        Path path = stack.toAbsolutePath();
        ByteBuffer b; try (FileChannel channel = FileChannel.open(path)) { b = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()); }
        if (b.get(0) == 'I' && b.get(1) == 'I') b.order(ByteOrder.LITTLE_ENDIAN);
        else if (b.get(0) != 'M' || b.get(1) != 'M') throw new IllegalArgumentException("not a TIFF file");
        if (b.getShort(2) != 42) throw new IllegalArgumentException("not a classic TIFF file");
        List<Map<Integer, Object>> directories = new ArrayList<>();
        for (long at = Integer.toUnsignedLong(b.getInt(4)); at != 0; ) {
            int count = Short.toUnsignedInt(b.getShort((int) at)); Map<Integer, Object> tags = new HashMap<>();
            for (int e = 0; e < count; e++) {
                int entry = (int) at + 2 + e * 12, type = Short.toUnsignedInt(b.getShort(entry + 2)), n = b.getInt(entry + 4);
                int size = type == 3 ? 2 : type == 4 ? 4 : 1, value = size * n <= 4 ? entry + 8 : b.getInt(entry + 8);
                if (type == 2) {
                    byte[] text = new byte[n]; b.get(value, text);
                    tags.put(Short.toUnsignedInt(b.getShort(entry)), new String(text, StandardCharsets.ISO_8859_1).replaceAll("\0+$", ""));
                } else {
                    long[] values = new long[n];
                    for (int i = 0; i < n; i++) values[i] = type == 3 ? Short.toUnsignedLong(b.getShort(value + 2 * i))
                        : type == 4 ? Integer.toUnsignedLong(b.getInt(value + 4 * i)) : Byte.toUnsignedLong(b.get(value + i));
                    tags.put(Short.toUnsignedInt(b.getShort(entry)), values);
                }
            }
            directories.add(tags); at = Integer.toUnsignedLong(b.getInt((int) at + 2 + count * 12));
        }
        if (channels < 1 || directories.size() % channels != 0)
            throw new IllegalArgumentException(directories.size() + " directories do not divide into " + channels + " channels");
        int frames = directories.size() / channels;
        long width = number(directories.get(0), 256, -1), height = number(directories.get(0), 257, -1);
        String dtype = dtype(directories.get(0));
        ByteArrayOutputStream planes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(planes)) {
            out.write(record(directories.size()));
            for (Map<Integer, Object> d : directories) {
                if (number(d, 256, -1) != width || number(d, 257, -1) != height || !dtype(d).equals(dtype))
                    throw new IllegalArgumentException("directories differ in size or sample type");
                long[] offsets = (long[]) d.get(273), lengths = (long[]) d.get(279);
                if (offsets == null || lengths == null || offsets.length != lengths.length) throw new IllegalArgumentException("invalid strip layout");
                out.write(record(number(d, 259, 1), number(d, 317, 1), Math.min(number(d, 278, height), height),
                    number(d, 262, 1) == 0 ? 1 : 0, offsets.length));
                for (int s = 0; s < offsets.length; s++)
                    out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(offsets[s]).putInt((int) lengths[s]).array());
            }
        }
        StringJoiner pages = new StringJoiner(","), times = new StringJoiner(","), names = new StringJoiner(",");
        for (int i = 0; i < directories.size(); i++) pages.add(String.valueOf(i));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");
        LocalDateTime first = null;
        for (int f = 0; f < frames; f++) {
            String text = (String) directories.get(f * channels).get(306);
            if (text == null) { times.add("NaN"); continue; }
            LocalDateTime time = LocalDateTime.parse(text.trim(), format); if (first == null) first = time;
            times.add(String.valueOf(Duration.between(first, time).getSeconds() / 3600.0));
        }
        for (int c = 0; c < channels; c++)
            names.add(base64(((String) directories.get(c).getOrDefault(285, "")).getBytes(StandardCharsets.UTF_8)));
        Properties p = new Properties();
        p.setProperty("path64", base64(path.toString().getBytes(StandardCharsets.UTF_8)));
        p.setProperty("frames", String.valueOf(frames)); p.setProperty("channels", String.valueOf(channels));
        p.setProperty("width", String.valueOf(width)); p.setProperty("height", String.valueOf(height));
        p.setProperty("dtype", dtype); p.setProperty("little_endian", String.valueOf(b.order() == ByteOrder.LITTLE_ENDIAN));
        p.setProperty("file_size", String.valueOf(Files.size(path)));
        p.setProperty("modified_ns", String.valueOf(Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS)));
        p.setProperty("pages", pages.toString()); p.setProperty("times", times.toString()); p.setProperty("names64", names.toString());
        p.setProperty("planes64", base64(planes.toByteArray()));
        if (mask != null) p.setProperty("outline64", base64(outline(mask, width, height).getBytes(StandardCharsets.UTF_8)));
        StringWriter text = new StringWriter(); p.store(text, null);
        return base64(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Each run of nonzero mask pixels in a row becomes "x,y,length"; rows are joined by ";".
    static String outline(Path mask, long width, long height) throws Exception {
        var image = ImageIO.read(mask.toFile());
        if (image == null || image.getWidth() != width || image.getHeight() != height)
            throw new IllegalArgumentException("the mask is not an image of the stack's size");
        Raster raster = image.getRaster(); StringJoiner runs = new StringJoiner(";");
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int start = x; while (x < width && raster.getSample(x, y, 0) != 0) x++;
                if (x > start) runs.add(start + "," + y + "," + (x - start));
            }
        return runs.toString();
    }

    static String dtype(Map<Integer, Object> d) {
        long bits = number(d, 258, 1), format = number(d, 339, 1);
        if (number(d, 277, 1) != 1) throw new IllegalArgumentException("only one sample per pixel is supported");
        if (bits == 8 && format == 1) return "uint8";
        if (bits == 16 && format == 1) return "uint16";
        if (bits == 32 && format == 3) return "float32";
        throw new IllegalArgumentException("unsupported sample type: " + bits + " bits, format " + format);
    }
    static long number(Map<Integer, Object> d, int tag, long fallback) {
        long[] values = (long[]) d.get(tag);
        if (values != null) return values[0];
        if (fallback < 0) throw new IllegalArgumentException("TIFF tag " + tag + " missing");
        return fallback;
    }
    static byte[] record(long... values) {
        ByteBuffer out = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) out.putInt((int) value);
        return out.array();
    }
    static String base64(byte[] data) { return Base64.getEncoder().encodeToString(data); }
}
