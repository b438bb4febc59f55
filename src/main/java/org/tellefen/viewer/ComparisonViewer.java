/*
 * Shows one frame from each of two stacks side by side, linking them so that the right frame
 * number is always the left frame number plus an integer offset. Tab-separated commands arrive on
 * standard input: OPEN2 opens both sides, and each side then reports through loaded. Once both are
 * ready, requestFrom handles slider, spinner, play-timer and open events. It bumps a shared
 * generation counter, takes cached or asynchronously read processors for both sides, and publishes
 * them together on the Swing thread only if no newer request has started. Probe mode builds no
 * window and reports per-frame digests instead.
 */
package org.tellefen.viewer;

import ij.IJ;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public final class ComparisonViewer {
    /**
     * Index 0 is the left side and index 1 the right; the constructor gives each a back-reference
     * and its side index.
     */
    final StackViewer[] views;
    /**
     * Incremented by every request, by failure and by shutdown; read tasks and completion
     * callbacks compare it with the value they captured, so superseded results are dropped.
     */
    final AtomicLong generation = new AtomicLong();
    final boolean probe;
    /**
     * Set per side by loaded; requests and timer ticks do nothing until both entries are true.
     */
    final boolean[] ready = {false, false};
    /**
     * Volatile because fail can be reached from the stdin thread and from future callbacks as well
     * as from Swing.
     */
    volatile boolean failed;
    JFrame window;
    JSlider timeline;
    JSpinner offsetControl;
    JLabel state;
    JButton play;
    Timer timer;
    /**
     * Right frame number minus left frame number, which may be negative.
     */
    int offset;
    int wanted = 1;
    /**
     * True while this class sets the slider or spinner itself, so their listeners do not start
     * another request.
     */
    boolean syncing;
    /**
     * True from the start of a paired load until it is published; the timer skips ticks meanwhile,
     * so playback never queues loads faster than they finish.
     */
    boolean pending;

    ComparisonViewer(boolean probe) {
        this.probe = probe;
        // The configured cache size (MiB) is split evenly between both sides.
        long budget = Math.max(1, Math.min(512, Integer.getInteger("tellefen.viewer.cacheMiB", 512))) * 1024L * 1024L / 2;
        views = new StackViewer[] {new StackViewer(probe, budget), new StackViewer(probe, budget)};
        for (int side = 0; side < 2; side++) {views[side].comparison = this; views[side].side = side;}
    }

    void create(String title) {
        StackViewer.theme();
        window = new JFrame(title);
        window.setUndecorated(true);
        // Closing the window does nothing; it is disposed only when main's input loop ends.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel controls = new JPanel(new BorderLayout(5, 5));
        JPanel shared = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        play = new JButton("Play both");
        play.addActionListener(event -> {
            if (timer.isRunning()) {pause();}
            else {play.setText("Pause both"); timer.start();}
        });
        // Stays disabled until loaded sees both sides ready.
        play.setEnabled(false);
        // Every 125 ms the left frame advances by one, and playback pauses at the last overlapping
        // position; requests tagged "play" skip the pause that other inputs trigger.
        timer = new Timer(125, event -> {
            if (!ready[0] || !ready[1] || pending) {return;}
            if (wanted < maximum()) {requestFrom(0, wanted + 1, views[0].wantedChannel, "play");} else {pause();}
        });
        offsetControl = new JSpinner(new SpinnerNumberModel(0, -2000000, 2000000, 1));
        offsetControl.setPreferredSize(new Dimension(90, 28));
        offsetControl.addChangeListener(event -> {
            if (syncing) {return;}
            pause();
            // The new offset can shrink the valid range; requestFrom clamps wanted into it.
            offset = ((Number) offsetControl.getValue()).intValue();
            requestFrom(0, wanted, views[0].wantedChannel, "offset");
        });
        shared.add(play);
        shared.add(new JLabel("Right frame = left frame +"));
        shared.add(offsetControl);
        shared.add(new JLabel("Linked positions · check both timestamps; images are not geometrically aligned"));
        timeline = new JSlider(SwingConstants.HORIZONTAL, 1, 1, 1);
        timeline.addChangeListener(event -> {
            if (syncing) {return;}
            pause();
            requestFrom(0, timeline.getValue(), views[0].wantedChannel, "slider");
        });
        controls.add(shared, BorderLayout.NORTH);
        controls.add(timeline, BorderLayout.CENTER);
        state = new JLabel("Opening both verified stacks…");
        controls.add(state, BorderLayout.SOUTH);
        root.add(controls, BorderLayout.NORTH);
        JPanel comparison = new JPanel(new GridLayout(1, 2, 10, 0));
        for (StackViewer view : views) {comparison.add(view.buildPanel());}
        root.add(comparison, BorderLayout.CENTER);
        views[0].flatButtons(root);
        window.setContentPane(root);
        window.setSize(1320, 630);
        // Creates the native peer without showing the window, which stays hidden until an ATTACH
        // command.
        window.addNotify();
        StackViewer.emit("ready", "title", title, "engine", IJ.getVersion(), "comparison", true);
    }

    /**
     * Example: left has 10 frames and right has 8 with offset 3, so minimum = max(1, -2) = 1 and
     * maximum = min(10, 5) = 5; left 1..5 then pairs with right 4..8.
     */
    int minimum() {return Math.max(1, 1 - offset);}
    int maximum() {return Math.min(views[0].source.frames, views[1].source.frames - offset);}

    void pause() {
        if (timer != null) {timer.stop(); play.setText("Play both");}
    }

    /**
     * One-shot: later calls return at once. Bumping generation discards in-flight loads, and the
     * label update is posted to Swing because callers may be on other threads.
     */
    void fail(Throwable error) {
        if (failed) {return;}
        failed = true;
        generation.incrementAndGet();
        for (StackViewer view : views) {view.fail(error);}
        if (!probe) {
            SwingUtilities.invokeLater(() -> {
                pause();
                state.setText("Comparison unavailable: " + error.getMessage());
            });
        }
    }

    /**
     * The offset read from OPEN2 is pushed into the spinner under syncing, so its listener does
     * not issue a duplicate request before the "open" one.
     */
    void loaded(int side) {
        ready[side] = true;
        if (!ready[0] || !ready[1]) {return;}
        syncing = true;
        offsetControl.setValue(offset);
        syncing = false;
        play.setEnabled(true);
        requestFrom(0, wanted, views[0].wantedChannel, "open");
    }

    /**
     * Fields 1..3 describe the left stack and 4..6 the right; each side's first number sets the
     * pairing. For example, 5 and 9 give wanted 5 and offset 4.
     */
    void open(String[] fields) throws Exception {
        wanted = Integer.parseInt(fields[2]);
        offset = Integer.parseInt(fields[5]) - wanted;
        for (int side = 0; side < 2; side++) {
            int index = 1 + side * 3;
            views[side].open(fields[index], Integer.parseInt(fields[index + 1]), Integer.parseInt(fields[index + 2]));
        }
        if (probe) {
            // Waits until a no-op task has run on each side's executor, so probe commands that
            // follow see opened sources.
            for (StackViewer view : views) {view.io.submit(() -> {}).get();}
        }
    }

    /**
     * frame is given in the numbering of side; a right-side frame is converted to the left frame
     * by subtracting the offset.
     */
    void requestFrom(int side, int frame, int wantedChannel, String input) {
        if (failed || views[0].source == null || views[1].source == null
                || !ready[0] || !ready[1]) {return;}
        if (!input.equals("play")) {pause();}
        long current = generation.incrementAndGet();
        long started = System.nanoTime();
        // For example, offset 20 against an 8-frame right stack leaves no overlap; both canvases
        // are hidden, and per-view generations are bumped so pending single-side work is ignored.
        if (minimum() > maximum()) {
            pending = false;
            state.setText("No overlapping frame positions at this offset; adjust the offset.");
            for (StackViewer view : views) {
                view.generation.incrementAndGet();
                if (view.canvas != null) {view.canvas.setVisible(false);}
            }
            return;
        }
        // Example: side 1, frame 7, offset 3 gives left 4, which is then clamped to the
        // overlapping range.
        wanted = Math.max(minimum(), Math.min(maximum(), frame - (side == 1 ? offset : 0)));
        int left = wanted;
        int right = wanted + offset;
        // Only the requesting side's channel changes, clamped to 1..channels of that source.
        views[side].wantedChannel = Math.max(1, Math.min(wantedChannel, views[side].source.channels));
        int[] frames = {left, right};
        int[] channels = {views[0].wantedChannel, views[1].wantedChannel};
        long[] taskIds = new long[2];
        boolean[] cached = new boolean[2];
        syncing = true;
        timeline.setMinimum(minimum());
        timeline.setMaximum(maximum());
        timeline.setValue(left);
        syncing = false;
        pending = true;
        state.setText("Loading paired frames " + left + " / " + right + " · both previous images remain until both are ready");
        CompletableFuture<ImageProcessor>[] futures = new CompletableFuture[2];
        for (int index = 0; index < 2; index++) {
            StackViewer view = views[index];
            int targetFrame = frames[index];
            int targetChannel = channels[index];
            // The per-view generation is passed to show, alongside the shared one checked here.
            taskIds[index] = view.generation.incrementAndGet();
            view.wantedFrame = targetFrame;
            // Suppresses the view's own control listeners while its frame and channel widgets are
            // moved to match.
            view.syncing = true;
            view.number.setValue(targetFrame);
            view.channel.setSelectedIndex(targetChannel - 1);
            view.syncing = false;
            // A non-null result is served from cache, with no read on the executor.
            ImageProcessor immediate = view.source.ready(targetFrame, targetChannel);
            cached[index] = immediate != null;
            futures[index] = immediate != null ? CompletableFuture.completedFuture(immediate)
                : CompletableFuture.supplyAsync(() -> {
                    // Checked when the task starts, so reads still queued for a superseded request
                    // are skipped instead of decoded.
                    if (generation.get() != current) {throw new CancellationException();}
                    return view.source.read(targetFrame, targetChannel);
                }, view.io);
        }
        // Both sides are shown in the same Swing pass, so the previous pair stays on screen until
        // both new images exist; join cannot block here because every future has completed.
        Runnable publish = () -> {
            if (current != generation.get() || failed) {return;}
            for (int index = 0; index < 2; index++) {
                views[index].show(views[index].source, futures[index].join(), frames[index], channels[index], taskIds[index], started, input, cached[index]);
            }
            pending = false;
            state.setText("Showing left " + left + " / right " + right + " · offset " + offset + " · display-only frame-position link");
            StackViewer.emit("pair-display", "left", left, "right", right, "offset", offset,
                "input", input, "cached", cached[0] && cached[1], "updateMs", (System.nanoTime() - started) / 1_000_000.0);
        };
        // When both frames are cached, publishing runs synchronously on the calling thread.
        if (cached[0] && cached[1]) {publish.run();}
        else {
            CompletableFuture.allOf(futures).whenComplete((ignored, error) -> SwingUtilities.invokeLater(() -> {
                // The staleness check comes before the error check, so a cancellation thrown by an
                // outdated request never triggers fail.
                if (current != generation.get()) {return;}
                if (error != null) {fail(error);} else {publish.run();}
            }));
        }
    }

    /**
     * Blocks on each side's executor to read channel 1 of the given frames, then emits their
     * digests, widths and the combined cache bytes of both sources.
     */
    void probePair(int left, int right) throws Exception {
        ImageProcessor[] processors = new ImageProcessor[2];
        for (int index = 0; index < 2; index++) {
            int side = index;
            int frame = index == 0 ? left : right;
            processors[index] = views[index].io.submit(() -> views[side].source.read(frame, 1)).get();
        }
        StackViewer.emit("pair-probe", "left", left, "right", right,
            "leftSha256", VirtualTiff.digest(processors[0]), "rightSha256", VirtualTiff.digest(processors[1]),
            "leftWidth", processors[0].getWidth(), "rightWidth", processors[1].getWidth(),
            "cacheBytes", views[0].source.bytes + views[1].source.bytes);
    }

    public static void main(String[] args) throws Exception {
        boolean probe = args.length > 0 && args[0].equals("--probe");
        IJ.redirectErrorMessages(true);
        ComparisonViewer viewer = new ComparisonViewer(probe);
        if (probe) {StackViewer.emit("ready", "probe", true, "comparison", true);}
        else {
            SwingUtilities.invokeAndWait(() -> viewer.create("Auto-Organotypic ImageJ " + args[0]));
        }
        try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so field positions stay fixed.
                String[] fields = line.split("\t", -1);
                try {
                    switch (fields[0]) {
                        case "OPEN2" -> viewer.open(fields);
                        case "PAIRFRAME" -> {if (probe) {viewer.probePair(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));}}
                        case "ATTACH" -> {if (!probe) {SwingUtilities.invokeLater(() -> viewer.window.setVisible(true));}}
                        case "INVALID" -> viewer.fail(new IOException(VirtualTiff.decode(fields[1])));
                        // Returning leaves the loop, and the finally block still runs the
                        // shutdown.
                        case "QUIT" -> { return; }
                        default -> throw new IOException("Unknown comparison command");
                    }
                } catch (Throwable error) {
                    // Any failure, including bad numbers or unknown commands, goes to the one-shot
                    // fail, and the loop keeps reading.
                    viewer.fail(error);
                }
            }
        } finally {
            // Bumping the generations makes any callback still pending drop its result before the
            // executors stop and the sources close; disposal is posted to the Swing thread.
            viewer.generation.incrementAndGet();
            for (StackViewer view : viewer.views) {
                view.generation.incrementAndGet();
                view.io.shutdownNow();
                if (view.source != null) {view.source.close();}
            }
            if (viewer.window != null) {SwingUtilities.invokeLater(() -> {viewer.pause(); viewer.window.dispose();});}
        }
    }
}
