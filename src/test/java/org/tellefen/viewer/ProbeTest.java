/*
 * Runs each program's main with --probe on a piped stdin, sends the host commands the pipeline
 * would send and checks the JSON events printed in reply. Stacks come from Harness. Some payloads
 * are edited, or the file's modified time is moved, so that the program must refuse them. System
 * properties that change the programs' behaviour are set only around the cases that need them and
 * cleared in finally, because the programs run in this JVM.
 */
package org.tellefen.viewer;

import static java.awt.image.DataBuffer.TYPE_BYTE;
import static java.awt.image.DataBuffer.TYPE_FLOAT;
import static java.awt.image.DataBuffer.TYPE_USHORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tellefen.viewer.Harness.base64;
import static org.tellefen.viewer.Harness.edit;
import static org.tellefen.viewer.Harness.field;
import static org.tellefen.viewer.Harness.payload;
import static org.tellefen.viewer.Harness.plane;
import static org.tellefen.viewer.Harness.planes;
import static org.tellefen.viewer.Harness.sha256;
import static org.tellefen.viewer.Harness.tiff;

import java.awt.image.BufferedImage;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.tellefen.viewer.Harness.Session;

/** Both programs run headless with --probe, fed on stdin as the pipeline feeds them. */
class ProbeTest {
    /**
     * Each test gets a fresh directory, so names such as stack.tif do not exist yet at its start.
     */
    @TempDir Path dir;

    static Session open(String payload) throws Exception {
        Session session = new Session(StackViewer::main, "--probe");
        // The two trailing fields open the stack at frame 1, channel 1.
        session.send("OPEN\t" + payload + "\t1\t1");
        return session;
    }

    /** Every plane of a 2-frame, 2-channel stack, read through FRAME, must be the plane written. */
    void assertPixels(Path file, List<BufferedImage> planes, String label) throws Exception {
        // Four directories in 2 channels make 2 frames. Planes are stored channel-fastest, so
        // frame 2, channel 1 is planes[(2 − 1) × 2 + 1 − 1] = planes[2].
        try (Session session = open(payload(file, 2, null))) {
            session.await("opened", "frames", 2, "channels", 2);
            for (int frame = 1; frame <= 2; frame++) for (int channel = 1; channel <= 2; channel++) {
                session.send("FRAME\t" + frame + "\t" + channel);
                // Awaiting with frame and channel ties each probe to its own FRAME request.
                String probe = session.await("probe", "frame", frame, "channel", channel);
                assertEquals(sha256(planes.get((frame - 1) * 2 + channel - 1)), field(probe, "sha256"), label + " " + probe);
            }
        }
    }

    @Test void decodesEveryCompressionSampleTypeAndByteOrder() throws Exception {
        // 3 types × 2 byte orders × 5 cases, less the 4 predictor cases on non-byte planes, writes
        // 26 stacks in turn to one path.
        for (int type : new int[] {TYPE_BYTE, TYPE_USHORT, TYPE_FLOAT})
            for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN})
                for (String compression : new String[] {null, "LZW", "LZW predictor", "PackBits", "Deflate"}) {
                    // LZW predictor is not a writer compression name. It means LZW with predictor
                    // tag 2, and is used on byte planes only.
                    boolean predictor = "LZW predictor".equals(compression);
                    if (predictor && type != TYPE_BYTE) continue;
                    List<BufferedImage> planes = planes(type, 70, 150, 4);
                    String label = type + " " + order + " " + compression;
                    Path file = tiff(dir.resolve("stack.tif"), predictor ? "LZW" : compression, order, predictor, planes, 2, null, null);
                    assertPixels(file, planes, label);
                    // LZW stacks are read again with the stockLzw property set to true and must
                    // give the same digests. Clearing the property in finally keeps it away from
                    // later cases.
                    if (compression == null || !compression.startsWith("LZW")) continue;
                    System.setProperty("tellefen.viewer.stockLzw", "true");
                    try { assertPixels(file, planes, label + " stock"); }
                    finally { System.clearProperty("tellefen.viewer.stockLzw"); }
                }
    }

    @Test void refusesTruncatedLzwStrip() throws Exception {
        // The halved strip does not stop opening. It must fail only when FRAME decodes it, giving
        // an LZW error and no probe at all.
        Path file = tiff(dir.resolve("lzw.tif"), "LZW", planes(TYPE_BYTE, 70, 150, 1));
        try (Session session = open(Harness.truncateFirstStrip(payload(file, 1, null)))) {
            session.await("opened");
            session.send("FRAME\t1\t1");
            session.awaitError("LZW");
            assertFalse(session.has("probe"));
        }
    }

    @Test void previewIsHalfOrQuarterSizeOnly() throws Exception {
        // The expected quarter preview keeps every fourth pixel from the origin. A 70 × 150 plane
        // gives 18 × 38, with sample x 17 reading column 68, so the digest requires sampling
        // rather than averaging.
        BufferedImage plane = plane(TYPE_BYTE, 70, 150, 1), expected = new BufferedImage(18, 38, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 38; y++) for (int x = 0; x < 18; x++) expected.getRaster().setSample(x, y, 0, plane.getRaster().getSample(4 * x, 4 * y, 0));
        Path file = tiff(dir.resolve("stack.tif"), null, List.of(plane));
        try (Session session = open(payload(file, 1, null))) {
            // QUALITY is sent before FRAME so the probe uses it: 2 gives 35 × 75, and 4 rounds up
            // to 18 × 38.
            session.send("QUALITY\t2", "FRAME\t1\t1");
            String half = session.await("probe");
            assertEquals(List.of("35", "75"), List.of(field(half, "width"), field(half, "height")));
            session.send("QUALITY\t4", "FRAME\t1\t1");
            String quarter = session.await("probe");
            assertEquals(List.of("18", "38"), List.of(field(quarter, "width"), field(quarter, "height")));
            assertEquals(sha256(expected), field(quarter, "sha256"));
            session.send("QUALITY\t3");
            session.awaitError("full, half or quarter");
        }
    }

    @Test void changedFileGivesErrorNotFrame() throws Exception {
        Path file = tiff(dir.resolve("stack.tif"), null, planes(TYPE_BYTE, 70, 150, 2));
        // The payload records the file's modified time, so moving that time 5 s on makes the
        // payload stale before it is sent.
        String stale = payload(file, 1, null);
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000));
        try (Session session = open(stale)) {
            session.awaitError("changed after its metadata was checked");
        }
        try (Session session = open(payload(file, 1, null))) {
            session.await("opened");
            // Here the file changes after opened, so reading frame 2 must detect the change and
            // give no probe.
            Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000));
            session.send("FRAME\t2\t1");
            session.awaitError("changed; reopen");
            assertFalse(session.has("probe"));
        }
    }

    @Test void refusesIncompleteMappingAndPlanesOverBudget() throws Exception {
        Path file = tiff(dir.resolve("stack.tif"), null, planes(TYPE_BYTE, 70, 150, 4));
        // 2 channels over 4 directories need 4 page indices, but the edit leaves only 3.
        try (Session session = open(edit(payload(file, 2, null), "pages", "0,1,2"))) {
            session.awaitError("mapping is incomplete");
        }
        // 1 MiB is 1,048,576 bytes. One 1100 × 1000 uint8 plane of 1,100,000 bytes is refused at
        // open. Planes of 600 × 600 take 360,000 bytes and fit singly but not all four together
        // (1,440,000), yet cacheBytes must stay within budget as each is read.
        System.setProperty("tellefen.viewer.cacheMiB", "1");
        try {
            Path large = tiff(dir.resolve("large.tif"), "Deflate", planes(TYPE_BYTE, 1100, 1000, 1));
            try (Session session = open(payload(large, 1, null))) {
                session.awaitError("exceeds the inspector's memory budget");
            }
            Path fitting = tiff(dir.resolve("fitting.tif"), "Deflate", planes(TYPE_BYTE, 600, 600, 4));
            try (Session session = open(payload(fitting, 1, null))) {
                for (int frame = 1; frame <= 4; frame++) {
                    session.send("FRAME\t" + frame + "\t1");
                    assertTrue(Long.parseLong(field(session.await("probe", "frame", frame), "cacheBytes")) <= 1 << 20);
                }
            }
        } finally { System.clearProperty("tellefen.viewer.cacheMiB"); }
    }

    @Test void savedOutlineReportsRunsAndRefusesBadRows() throws Exception {
        Path file = tiff(dir.resolve("stack.tif"), null, planes(TYPE_BYTE, 70, 150, 1));
        BufferedImage mask = new BufferedImage(70, 150, BufferedImage.TYPE_BYTE_GRAY);
        // The 20 × 5 block gives 5 runs of 20 pixels, and row 22 adds a run of 5. That makes 6
        // runs covering 105 pixels, which the outline event must report.
        for (int y = 20; y < 25; y++) for (int x = 10; x < 30; x++) mask.getRaster().setSample(x, y, 0, 255);
        for (int x = 40; x < 45; x++) mask.getRaster().setSample(x, 22, 0, 255);
        Path maskFile = tiff(dir.resolve("mask.tif"), null, List.of(mask));
        String payload = payload(file, 1, maskFile);
        try (Session session = open(payload)) {
            session.await("outline", "available", true, "runs", 6, "boundaryPixels", 105);
        }
        // Each bad outline must stop opening. In the first, x 60 + 20 goes past the width of 70;
        // in the second, x is not a number; in the third, the row has two fields instead of three.
        for (String[] bad : new String[][] {{"60,0,20", "outside the image canvas"}, {"1,x,2", "Invalid outline boundary coordinates"},
                {"1,2", "Invalid outline boundary row"}})
            try (Session session = open(edit(payload, "outline64", base64(bad[0])))) {
                session.awaitError(bad[1]);
                assertFalse(session.has("opened"));
            }
    }

    @Test void hostCommandsInvalidUnknownAndQuit() throws Exception {
        try (Session session = new Session(StackViewer::main, "--probe")) {
            // Before any OPEN a ready event arrives. INVALID's base64 message comes back decoded
            // as an error, and BOGUS gives the unknown-command error.
            session.await("ready", "probe", true);
            session.send("INVALID\t" + base64("The pipeline could not verify the stack"), "BOGUS");
            session.await("error", "message", "The pipeline could not verify the stack");
            session.await("error", "message", "Unknown inspector command");
        }
        try (Session session = new Session(ComparisonViewer::main, "--probe")) {
            // seen moves past the first match, so ComparisonViewer must print two separate errors
            // with this message.
            session.send("INVALID\t" + base64("Stacks differ"));
            session.await("error", "message", "Stacks differ");
            session.await("error", "message", "Stacks differ");
        }
    }

    @Test void pairProbeDigestsBothRequestedPlanes() throws Exception {
        // The two sides differ in sample type, size and compression. PAIRFRAME 2 3 asks for left
        // frame 2 and right frame 3, which are zero-based planes 1 and 2.
        List<BufferedImage> left = planes(TYPE_BYTE, 70, 150, 3), right = planes(TYPE_USHORT, 60, 40, 3);
        Path leftFile = tiff(dir.resolve("left.tif"), "LZW", left);
        Path rightFile = tiff(dir.resolve("right.tif"), "Deflate", right);
        try (Session session = new Session(ComparisonViewer::main, "--probe")) {
            session.send("OPEN2\t" + payload(leftFile, 1, null) + "\t1\t1\t" + payload(rightFile, 1, null) + "\t2\t1", "PAIRFRAME\t2\t3");
            String pair = session.await("pair-probe", "left", 2, "right", 3);
            assertEquals(sha256(left.get(1)), field(pair, "leftSha256"));
            assertEquals(sha256(right.get(2)), field(pair, "rightSha256"));
        }
    }
}
