/*
 * Drives StackViewer and ComparisonViewer objects directly under a real display rather than
 * through main. Their windows are created and changed on the Swing event thread, while open runs
 * on the test thread. A capture-only Session collects the display and pair-display events, whose
 * input field names the control behind each change. The tests also read labels, controls and the
 * ImageJ processor on the event thread. The quit helpers stop each viewer's background work and
 * dispose its window, so no test leaves work running into the next.
 */
package org.tellefen.viewer;

import static java.awt.image.DataBuffer.TYPE_BYTE;
import static java.awt.image.DataBuffer.TYPE_USHORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tellefen.viewer.Harness.payload;
import static org.tellefen.viewer.Harness.tiff;
import static org.tellefen.viewer.Harness.planes;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.tellefen.viewer.Harness.Session;

/** Window mode, under a display: the objects and calls that each program's main makes for OPEN, ATTACH and FRAME. */
class WindowTest {
    @TempDir Path dir;

    static <T> T edt(Callable<T> task) throws Exception {
        // invokeAndWait runs the task on the event thread and waits for it. The array carries the
        // result back, and an exception from the task surfaces wrapped in
        // InvocationTargetException.
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> { try { result[0] = task.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        @SuppressWarnings("unchecked") T value = (T) result[0]; return value;
    }

    /** Waits up to 5 s for a condition read on the event thread. */
    static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 20 ms sleep, so a condition that is already true
        // returns at once.
        for (long end = System.nanoTime() + 5_000_000_000L; !edt(condition); Thread.sleep(20))
            assertTrue(System.nanoTime() < end, "condition not met within 5 s");
    }

    static StackViewer attach(String payload, int frame, int channel) throws Exception {
        StackViewer app = new StackViewer(false);
        SwingUtilities.invokeAndWait(() -> app.create("test"));
        app.open(payload, frame, channel);
        SwingUtilities.invokeAndWait(() -> { app.window.setVisible(true); app.fit(); });
        return app;
    }

    static void quit(StackViewer app) throws Exception {
        // Bumping generation and stopping io come before the source is closed and the window
        // disposed. source may be null, so it is closed only when set.
        app.generation.incrementAndGet(); app.io.shutdownNow();
        if (app.source != null) app.source.close();
        SwingUtilities.invokeAndWait(app.window::dispose);
    }

    static void wheel(StackViewer app, int modifiers, int rotation) throws Exception {
        // Dispatches one unit notch at (30, 30). Rotation −1 is a notch up, which in these tests
        // steps back a frame without modifiers and zooms in with Ctrl.
        SwingUtilities.invokeAndWait(() -> app.canvas.dispatchEvent(new MouseWheelEvent(app.canvas, MouseEvent.MOUSE_WHEEL,
            System.currentTimeMillis(), modifiers, 30, 30, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    @Test void showsRequestedFrameChannelTimeAndOutline() throws Exception {
        BufferedImage mask = new BufferedImage(70, 150, BufferedImage.TYPE_BYTE_GRAY);
        // One nonzero pixel is enough for an outline, and the outline box must start selected.
        mask.getRaster().setSample(5, 5, 0, 1);
        // 6 planes in 2 channels make 3 frames. Only frames 1 and 2 are dated, 90 minutes apart,
        // so frame 2 reads 1.5000 h and frame 3 reads Timestamp missing.
        Path stack = tiff(dir.resolve("stack.tif"), "LZW", ByteOrder.LITTLE_ENDIAN, false, planes(TYPE_BYTE, 70, 150, 6), 2,
            new String[] {"2026:03:01 08:00:00", "2026:03:01 09:30:00", null}, new String[] {"DAPI", "GFP"});
        String payload = payload(stack, 2, tiff(dir.resolve("mask.tif"), null, List.of(mask)));
        try (Session events = new Session()) {
            // Opening at frame 2, channel 2 must set the label, channel list, number field and
            // slider to match.
            StackViewer app = attach(payload, 2, 2);
            try {
                events.await("opened", "frames", 3, "channels", 2);
                events.await("display", "frame", 2, "channel", 2, "input", "open");
                assertTrue(edt(() -> app.status.getText()).startsWith("Frame 2 / 3 · channel 2"));
                assertTrue(edt(() -> app.clock.getText()).startsWith("1.5000 h since first recorded frame"));
                assertEquals(List.of("1 · DAPI", "2 · GFP", "2 · GFP", 2, 2, true), edt(() -> List.of(app.channel.getItemAt(0),
                    app.channel.getItemAt(1), app.channel.getSelectedItem(), app.number.getValue(), app.slider.getValue(), app.outline.isSelected())));
                // invokeLater does not wait; the display event with input command marks when the
                // request took effect.
                SwingUtilities.invokeLater(() -> app.request(3, 1, "command"));
                events.await("display", "frame", 3, "channel", 1, "input", "command");
                assertTrue(edt(() -> app.clock.getText()).startsWith("Timestamp missing"));
                // From frame 3, one notch up moves to frame 2 and keeps channel 1.
                wheel(app, 0, -1);
                events.await("display", "frame", 2, "channel", 1, "input", "wheel");
                SwingUtilities.invokeAndWait(() -> app.channel.setSelectedIndex(1));
                events.await("display", "frame", 2, "channel", 2, "input", "channel");
            } finally { quit(app); }
        }
    }

    @Test void playRunsToTheLastFrame() throws Exception {
        Path stack = tiff(dir.resolve("stack.tif"), null, planes(TYPE_BYTE, 70, 150, 3));
        try (Session events = new Session()) {
            StackViewer app = attach(payload(stack, 1, null), 1, 1);
            try {
                events.await("display", "frame", 1, "input", "open");
                // Play must step through frames 2 and 3, then stop by itself at the last frame.
                SwingUtilities.invokeAndWait(app.play::doClick);
                events.await("display", "frame", 2, "input", "play");
                events.await("display", "frame", 3, "input", "play");
                until(() -> !app.playback.isRunning());
                assertEquals("Play", edt(app.play::getText));
            } finally { quit(app); }
        }
    }

    @Test void appearanceAndViewLeavePixelsAlone() throws Exception {
        List<BufferedImage> planes = planes(TYPE_USHORT, 70, 150, 1);
        Path stack = tiff(dir.resolve("stack.tif"), "Deflate", planes);
        try (Session events = new Session()) {
            StackViewer app = attach(payload(stack, 1, null), 1, 1);
            try {
                events.await("display", "frame", 1);
                // Colour entry 1 turns table entry 255 pure red. The low and high spinners become
                // the processor's display range of 1000 to 2000.
                SwingUtilities.invokeAndWait(() -> { app.colour.setSelectedIndex(1); app.low.setValue(1000.0); app.high.setValue(2000.0); });
                IndexColorModel lut = edt(() -> (IndexColorModel) app.image.getProcessor().getColorModel());
                assertEquals(List.of(255, 0, 0), List.of(lut.getRed(255), lut.getGreen(255), lut.getBlue(255)));
                assertEquals(List.of(1000.0, 2000.0), edt(() -> List.of(app.image.getProcessor().getMin(), app.image.getProcessor().getMax())));
                double fitted = edt(app.canvas::getMagnification);
                // Ctrl with a notch up must zoom in. A button-1 press at (60, 60) followed by a
                // drag to (20, 20) must then pan the source rectangle.
                wheel(app, InputEvent.CTRL_DOWN_MASK, -1);
                assertTrue(edt(app.canvas::getMagnification) > fitted);
                // Copied so the comparison holds even if getSrcRect hands out the canvas's own
                // rectangle.
                Rectangle before = edt(() -> new Rectangle(app.canvas.getSrcRect()));
                SwingUtilities.invokeAndWait(() -> {
                    app.canvas.dispatchEvent(new MouseEvent(app.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 60, 1, false, MouseEvent.BUTTON1));
                    app.canvas.dispatchEvent(new MouseEvent(app.canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 20, 20, 1, false));
                });
                assertNotEquals(before, edt(app.canvas::getSrcRect));
                // fit must restore the first fitted magnification exactly, and the pixels must
                // still digest to the written plane. Together these show that colour, range, zoom
                // and pan left the data alone.
                SwingUtilities.invokeAndWait(app::fit);
                assertEquals(fitted, edt(app.canvas::getMagnification));
                assertEquals(Harness.sha256(planes.get(0)), edt(() -> VirtualTiff.digest(app.image.getProcessor())));
            } finally { quit(app); }
        }
    }

    static ComparisonViewer compare(String left, int leftFrame, String right, int rightFrame) throws Exception {
        ComparisonViewer viewer = new ComparisonViewer(false);
        SwingUtilities.invokeAndWait(() -> viewer.create("Auto-Organotypic ImageJ test"));
        // Limit −1 keeps trailing empty fields. Element 0 is OPEN2, followed by payload, frame and
        // channel for each side.
        viewer.open(("OPEN2\t" + left + "\t" + leftFrame + "\t1\t" + right + "\t" + rightFrame + "\t1").split("\t", -1));
        SwingUtilities.invokeLater(() -> viewer.window.setVisible(true));
        return viewer;
    }

    static void quit(ComparisonViewer viewer) throws Exception {
        viewer.generation.incrementAndGet();
        // Each inner view is stopped as in the single quit, before playback is paused and the
        // window is disposed on the event thread.
        for (StackViewer view : viewer.views) { view.generation.incrementAndGet(); view.io.shutdownNow(); if (view.source != null) view.source.close(); }
        SwingUtilities.invokeAndWait(() -> { viewer.pause(); viewer.window.dispose(); });
    }

    @Test void comparisonLinksFramesThroughTheOffset() throws Exception {
        String left = payload(tiff(dir.resolve("left.tif"), null, planes(TYPE_BYTE, 70, 150, 4)), 1, null);
        String right = payload(tiff(dir.resolve("right.tif"), "LZW", planes(TYPE_USHORT, 50, 40, 4)), 1, null);
        try (Session events = new Session()) {
            ComparisonViewer viewer = compare(left, 1, right, 2);
            try {
                // Left 1 with right 2 gives offset 1, so left frame n shows right frame n + 1.
                events.await("pair-display", "left", 1, "right", 2, "offset", 1, "input", "open");
                // Left 3 moves right to 4, its last frame, and right 2 moves left back to 1, so
                // the link holds from either side.
                SwingUtilities.invokeAndWait(() -> viewer.views[0].number.setValue(3));
                events.await("pair-display", "left", 3, "right", 4, "input", "number");
                assertTrue(edt(() -> viewer.views[1].status.getText()).startsWith("Frame 4 / 4"));
                SwingUtilities.invokeAndWait(() -> viewer.views[1].number.setValue(2));
                events.await("pair-display", "left", 1, "right", 2, "input", "number");
                // Play moves both sides together: left 2 with right 3, then left 3 with right 4.
                SwingUtilities.invokeAndWait(viewer.play::doClick);
                events.await("pair-display", "left", 2, "right", 3, "input", "play");
                events.await("pair-display", "left", 3, "right", 4, "input", "play");
                // Offset 5 would pair left frames 1 to 4 with right frames 6 to 9, which lie past
                // the right stack's 4 frames.
                SwingUtilities.invokeAndWait(() -> viewer.offsetControl.setValue(5));
                assertTrue(edt(viewer.state::getText).startsWith("No overlapping frame positions"));
            } finally { quit(viewer); }
        }
    }

    @Test void failureOnOneSideStopsTheComparison() throws Exception {
        String left = payload(tiff(dir.resolve("left.tif"), null, planes(TYPE_BYTE, 70, 150, 2)), 1, null);
        Path rightFile = tiff(dir.resolve("right.tif"), null, planes(TYPE_BYTE, 70, 150, 2));
        String right = payload(rightFile, 1, null);
        // Only the right file changes after its payload was made. Even so, the test expects the
        // error twice, the comparison unavailable and both views showing Cannot inspect, including
        // the intact left one, with no pair-display.
        Files.setLastModifiedTime(rightFile, FileTime.fromMillis(Files.getLastModifiedTime(rightFile).toMillis() + 5000));
        try (Session events = new Session()) {
            ComparisonViewer viewer = compare(left, 1, right, 1);
            try {
                events.awaitError("changed after its metadata was checked");
                events.awaitError("changed after its metadata was checked");
                until(() -> viewer.state.getText().startsWith("Comparison unavailable"));
                for (StackViewer view : viewer.views) assertTrue(edt(view.status::getText).startsWith("Cannot inspect"));
                assertFalse(events.has("pair-display"));
            } finally { quit(viewer); }
        }
    }
}
