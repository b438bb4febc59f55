/*
 * Runs a read-only stack inspector that takes tab-separated commands on standard input and reports
 * every event as one JSON line on standard output. main either builds a Swing window or, in probe
 * mode, skips the interface and only times reads on the single background I/O thread. Opens, frame
 * requests, prefetches and deferred displays each capture a token from the shared generation
 * counter, and any newer action increments it, so stale work sees a mismatch and stops. A frame
 * comes either straight from the source's cache on the event thread or from a read on the I/O
 * thread, then passes to show, which updates the ImageJ canvas and labels and starts neighbour
 * prefetching. When a ComparisonViewer is attached, requests and the first failure are forwarded
 * to it instead.
 */
package org.tellefen.viewer;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Interface fields are changed from event-thread callbacks, while source and savedOutline are
 * volatile because the I/O thread replaces them.
 */
public final class StackViewer {
    /**
     * When true, no window is built and every Swing field stays null, so the shared code paths
     * check probe before touching the interface.
     */
    final boolean probe;
    /**
     * Byte limit passed to each VirtualTiff, and also used by warm to size the prefetch radius.
     */
    final long budget;
    /**
     * A single worker runs opens, reads and prefetches one at a time in submission order. It is a
     * daemon thread so it cannot keep the JVM alive after main returns.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "imagej-stack-read");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Incremented by open, request, a quality change, fail and shutdown; each asynchronous task
     * compares the value it captured with the current one and gives up when they differ.
     */
    final AtomicLong generation = new AtomicLong();
    volatile VirtualTiff source;
    JFrame window; JPanel center; JLabel status, clock, identity; JSlider slider;
    JSpinner number, low, high;
    JComboBox<String> channel, colour, quality; JButton play; Timer playback;
    /**
     * The wanted values are the latest 1-based request, and the shown values are what the canvas
     * displays; 0 means nothing has been shown yet.
     */
    ImagePlus image; Canvas canvas; int wantedFrame = 1, wantedChannel = 1, shownFrame = 0, shownChannel = 0;
    /**
     * syncing suppresses listener reactions while code sets controls itself, and fitted means
     * fit() runs again whenever the panel resizes. paintSerial and paintedSerial make paint report
     * one event per displayed image.
     */
    boolean syncing, fitted = false; long paintSerial, paintedSerial, inputNanos;
    /**
     * When rangeReady is false, the next appearance call recomputes the black and white levels
     * from the pixels.
     */
    String inputKind = "open"; double displayLow, displayHigh; boolean rangeReady;
    /**
     * pairedUpdate lets request run locally while a comparison is attached; otherwise requests go
     * back through comparison.requestFrom.
     */
    ComparisonViewer comparison; int side; boolean pairedUpdate;
    volatile SavedOutline savedOutline; JCheckBox outline;
    /**
     * The budget is taken in MiB from a system property and clamped to 1–512: unset or unparsable
     * gives 512 MiB (536,870,912 bytes), and a value of 0 gives 1 MiB.
     */
    StackViewer(boolean probe) { this(probe, Math.max(1, Math.min(512,
            Integer.getInteger("tellefen.viewer.cacheMiB", 512))) * 1024L * 1024L); }
    StackViewer(boolean probe, long budget) { this.probe = probe; this.budget = budget; }
    // Writes one JSON object per line to stdout; fields are alternating key/value pairs.
    static synchronized void emit(String event, Object... fields) {
        // Synchronized so that lines from the I/O and event threads never interleave. Numbers and
        // Booleans are written bare, and everything else is quoted; emit("x", "a", 1, "b", "y")
        // prints {"event":"x","a":1,"b":"y"}.
        StringBuilder json = new StringBuilder("{\"event\":").append(quote(event));
        for (int i = 0; i < fields.length; i += 2) {
            json.append(',').append(quote(String.valueOf(fields[i]))).append(':');
            Object value = fields[i + 1];
            if (value instanceof Number || value instanceof Boolean) json.append(value);
            else json.append(quote(String.valueOf(value)));
        }
        System.out.println(json.append('}')); System.out.flush();
    }
    static String quote(String text) {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t") + '"';
    }
    void fail(Throwable thrown) {
        // The comparison handles the first failure. Once its failed flag is set, this viewer
        // reports further failures itself.
        if (comparison != null && !comparison.failed) { comparison.fail(thrown); return; }
        // Marking the source closed and bumping the generation makes pending reads and prefetches
        // abandon their work.
        if (source != null) source.closed = true; generation.incrementAndGet();
        String message = thrown.getMessage() == null ? thrown.toString() : thrown.getMessage();
        emit("error", "message", message);
        // Interface changes are posted to the event thread because fail is also called from the
        // I/O thread.
        if (!probe) SwingUtilities.invokeLater(() -> {
            pause(); status.setText("Cannot inspect: " + message);
            if (canvas != null) canvas.setVisible(false);
        });
    }
    /**
     * Sets a dark flat Metal look through UIManager defaults, which components read when they are
     * built, so this runs before buildPanel. Panel and Slider get the darker background, and the
     * other listed components get the panel shade.
     */
    static void theme() {
        try { UIManager.setLookAndFeel(new MetalLookAndFeel()); }
        catch (UnsupportedLookAndFeelException e) { throw new IllegalStateException("Could not initialise the inspector controls", e); }
        ColorUIResource bg = new ColorUIResource(20, 31, 29), panel = new ColorUIResource(38, 56, 49),
                fg = new ColorUIResource(222, 234, 229), accent = new ColorUIResource(77, 139, 108);
        FontUIResource font = new FontUIResource("Segoe UI", Font.PLAIN, 14);
        for (String component : new String[]{"Panel", "Label", "Button", "Spinner", "FormattedTextField",
                "ComboBox", "List", "Slider"}) {
            UIManager.put(component + ".font", font);
            UIManager.put(component + ".background", component.equals("Panel") || component.equals("Slider") ? bg : panel);
            UIManager.put(component + ".foreground", fg);
        }
        // Removing the gradients makes Metal paint buttons and sliders with flat fills.
        UIManager.put("Button.gradient", null); UIManager.put("Slider.gradient", null);
        UIManager.put("ComboBox.selectionBackground", accent); UIManager.put("ComboBox.selectionForeground", fg);
        UIManager.put("List.selectionBackground", accent); UIManager.put("List.selectionForeground", fg);
        UIManager.put("FormattedTextField.caretForeground", fg); UIManager.put("Button.select", accent);
    }
    void create(String title) {
        // With no decorations and DO_NOTHING_ON_CLOSE, the window can only be closed by main, when
        // QUIT arrives or input ends.
        theme(); window = new JFrame(title); window.setUndecorated(true);
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // addNotify makes the frame displayable without showing it, so a later ATTACH command only
        // has to make it visible.
        window.setContentPane(buildPanel()); window.setSize(1100, 490); window.addNotify();
        emit("ready", "title", title, "engine", IJ.getVersion());
    }
    JPanel buildPanel() {
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JPanel top = new JPanel(new BorderLayout(4, 4));
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 5));
        identity = new JLabel("Selected stack"); panel.add(identity);
        play = new JButton("Play");
        // The button toggles the playback timer and shows Pause while it runs.
        play.addActionListener(e -> { if (playback.isRunning()) pause(); else { play.setText("Pause"); playback.start(); } });
        // Every 125 ms the timer asks for the next frame, and it pauses at the last frame or when
        // no source is open. Ticks can outrun slow reads, but each request supersedes the last
        // through the generation token.
        playback = new Timer(125, e -> {
            if (source != null && wantedFrame < source.frames) request(wantedFrame + 1, wantedChannel, "play");
            else pause();
        });
        // A 1..1 placeholder until open installs a model that spans the real frame count.
        number = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
        number.setPreferredSize(new Dimension(90, 27));
        // The syncing guard stops the setValue call inside request from feeding back into another
        // request.
        number.addChangeListener(e -> { if (!syncing) { pause(); request(((Number) number.getValue()).intValue(), wantedChannel, "number"); } });
        channel = new JComboBox<>(); channel.setPreferredSize(new Dimension(165, 27));
        // A different channel can have a different intensity range, so the levels are recomputed.
        // Combo indices are 0-based while channels are 1-based.
        channel.addActionListener(e -> { if (!syncing) { pause(); rangeReady = false; request(wantedFrame, channel.getSelectedIndex() + 1, "channel"); } });
        JButton fit = new JButton("Fit");
        fit.addActionListener(e -> fit());
        quality = new JComboBox<>(new String[]{"Full resolution", "Half size · less memory", "Quarter size · low memory"});
        quality.addActionListener(e -> {
            if (syncing || source == null) return;
            // The generation is bumped first so that reads still in flight at the old size are
            // discarded. The index maps to divisor 1, 2 or 4 through 1 << index.
            pause(); generation.incrementAndGet();
            source.setDivisor(1 << quality.getSelectedIndex()); fitted = true;
            request(wantedFrame, wantedChannel, "resolution");
        });
        colour = new JComboBox<>(new String[]{"Gray", "Red", "Green", "Blue"});
        colour.addActionListener(e -> appearance());
        JButton auto = new JButton("Auto contrast");
        auto.addActionListener(e -> { if (image != null) { rangeReady = false; appearance(); } });
        low = new JSpinner(new SpinnerNumberModel(0.0, -1e30, 1e30, 1));
        high = new JSpinner(new SpinnerNumberModel(65535.0, -1e30, 1e30, 1));
        low.setPreferredSize(new Dimension(88, 27)); high.setPreferredSize(new Dimension(88, 27));
        // Non-finite or inverted levels are ignored: low 100 with high 50 leaves the display
        // unchanged until the pair is valid again.
        ChangeListener range = e -> {
            if (syncing) return;
            double nextLow = ((Number) low.getValue()).doubleValue(), nextHigh = ((Number) high.getValue()).doubleValue();
            if (!Double.isFinite(nextLow) || !Double.isFinite(nextHigh) || nextHigh <= nextLow) return;
            displayLow = nextLow; displayHigh = nextHigh; rangeReady = true; appearance();
        };
        low.addChangeListener(range); high.addChangeListener(range);
        for (Component component : new Component[]{play, new JLabel("Frame"), number, channel, fit}) controls.add(component);
        JPanel appearance = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        for (Component component : new Component[]{colour, auto, new JLabel("Black"), low, new JLabel("White"), high}) appearance.add(component);
        // A 1..1 placeholder; open sets the maximum to the frame count.
        slider = new JSlider(1, 1, 1);
        slider.addChangeListener(e -> { if (!syncing) { pause(); request(slider.getValue(), wantedChannel, "slider"); } });
        top.add(controls, BorderLayout.NORTH); top.add(slider, BorderLayout.CENTER);
        JLabel hint = new JLabel("ImageJ virtual stack · Scroll: frames · Shift-scroll: 10 · Ctrl-scroll: zoom · Drag: pan · Appearance is display-only");
        top.add(hint, BorderLayout.SOUTH); root.add(top, BorderLayout.NORTH);
        center = new JPanel(new GridBagLayout()); center.setBackground(Color.BLACK); root.add(center, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new GridLayout(2, 1));
        status = new JLabel("Opening the selected stack…");
        clock = new JLabel("Recorded time is shown only when available");
        bottom.add(status); bottom.add(clock); root.add(bottom, BorderLayout.SOUTH);
        center.addComponentListener(new ComponentAdapter() {
            // Only fitted views follow a resize; a manual zoom clears fitted so its magnification
            // survives.
            @Override public void componentResized(ComponentEvent event) { if (fitted) fit(); }
        });
        // The controls row moves out of top into the stacked grid, giving rows for identity,
        // controls, appearance and resolution.
        top.remove(controls); panel.add(controls); panel.add(appearance);
        JPanel resolution = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        resolution.add(quality);
        // Disabled until open finds saved outline runs for this image.
        outline = new JCheckBox("Show saved outline", true); outline.setEnabled(false);
        outline.setToolTipText("Cyan: saved computed boundary and lobe division; display only");
        outline.addActionListener(e -> { if (canvas != null) canvas.repaint(); });
        resolution.add(outline);
        resolution.add(new JLabel("Preview only · use Full to inspect fine detail"));
        panel.add(resolution); top.add(panel, BorderLayout.NORTH);
        // Runs after every button exists, so the recursive walk restyles all of them.
        flatButtons(root);
        // When a comparison was attached before the panel was built, playback and the slider are
        // hidden and the hint describes shared scrolling.
        if (comparison != null) { play.setVisible(false); slider.setVisible(false);
            hint.setText("Scroll either image: shared frames · Ctrl-scroll: zoom · Drag: pan"); }
        return root;
    }
    void flatButtons(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton button) {
                button.setContentAreaFilled(false); button.setOpaque(true);
                button.setBackground(new Color(38, 56, 49)); button.setForeground(new Color(222, 234, 229));
            }
            // Recurses into nested containers so that buttons inside sub-panels are restyled too.
            if (component instanceof Container child) flatButtons(child);
        }
    }
    /**
     * The null check covers calls made before buildPanel has created the timer.
     */
    void pause() { if (playback != null) { playback.stop(); play.setText("Play"); } }
    void open(String encodedPath, int frame, int selectedChannel) {
        // The token is taken on the calling thread, so any request issued later cancels this open.
        long token = generation.incrementAndGet();
        io.execute(() -> {
            try {
                Properties properties = new Properties(); properties.load(new StringReader(VirtualTiff.decode(encodedPath)));
                long start = System.nanoTime();
                VirtualTiff next = new VirtualTiff(properties, budget);
                SavedOutline savedMask;
                // If reading the outline fails, the freshly opened source is closed before the
                // failure is rethrown, so it is not left open.
                try { savedMask = new SavedOutline(properties, next.width, next.height); }
                catch (Throwable failure) { next.close(); throw failure; }
                // A newer open or request has happened since this task was queued, so the new
                // source is closed and dropped.
                if (token != generation.get()) { next.close(); return; }
                // source is replaced before the old one is closed, so readers that check source !=
                // target stop using the closed one.
                VirtualTiff previous = source; source = next;
                if (previous != null) previous.close();
                savedOutline = savedMask;
                emit("outline", "available", savedMask.runs > 0, "runs", savedMask.runs,
                        "boundaryPixels", savedMask.pixels);
                emit("opened", "frames", next.frames, "channels", next.channels, "width", next.width,
                        "height", next.height, "openMs", (System.nanoTime() - start) / 1_000_000d,
                        "virtual", true);
                // Probe mode needs only the two events, not any interface updates.
                if (probe) return;
                SwingUtilities.invokeLater(() -> {
                    // Skips the update if yet another open has replaced the source by the time
                    // this runs.
                    if (source != next) return;
                    // syncing stays set while the controls are repopulated, so their listeners do
                    // not fire requests.
                    syncing = true; channel.removeAllItems();
                    String label = next.path.getFileName().toString();
                    // Names longer than 115 characters are cut to 112 plus an ellipsis; a
                    // 200-character name shows 113 characters, and the tooltip holds the full
                    // path.
                    identity.setText(label.length() > 115 ? label.substring(0, 112) + "…" : label);
                    identity.setToolTipText(next.path.toString());
                    for (int c = 0; c < next.channels; c++)
                        channel.addItem((c + 1) + " · " + (c < next.names.length ? next.names[c] : "unnamed"));
                    slider.setMaximum(next.frames);
                    // The spinner start is clamped into range: frame 0 becomes 1, and frame 500 in
                    // a 120-frame stack becomes 120.
                    number.setModel(new SpinnerNumberModel(Math.max(1, Math.min(frame, next.frames)), 1, next.frames, 1));
                    // Reverses the quality listener's 1 << index mapping, so the combo reflects
                    // the divisor the source chose.
                    quality.setSelectedIndex(next.divisor == 4 ? 2 : next.divisor == 2 ? 1 : 0);
                    outline.setEnabled(savedMask.runs > 0); outline.setSelected(savedMask.runs > 0);
                    outline.setText(savedMask.runs > 0 ? "Show saved outline · cyan" : "No outline bound to this image");
                    // wantedFrame keeps the raw value, because request clamps it later.
                    wantedFrame = frame; wantedChannel = selectedChannel; syncing = false;
                    rangeReady = false; fitted = true;
                    // With a comparison attached, that viewer is told this side is loaded and
                    // issues the first request itself.
                    if (comparison != null) comparison.loaded(side);
                    else request(frame, selectedChannel, "open");
                });
            } catch (Throwable failure) { fail(failure); }
        });
    }
    void request(int nextFrame, int nextChannel, String kind) {
        // Unless the comparison is driving this call through pairedUpdate, the request goes
        // through the comparison so both sides stay on shared frames.
        if (comparison != null && !pairedUpdate) { comparison.requestFrom(side, nextFrame, nextChannel, kind); return; }
        VirtualTiff target = source;
        if (target == null || target.closed) return;
        // Clamps to valid ranges: in a 120-frame stack, 125 becomes 120 and 0 becomes 1.
        nextFrame = Math.max(1, Math.min(target.frames, nextFrame));
        nextChannel = Math.max(1, Math.min(target.channels, nextChannel));
        wantedFrame = nextFrame; wantedChannel = nextChannel; int frame = nextFrame, selected = nextChannel;
        // A new token cancels every older load and prefetch still queued.
        long token = generation.incrementAndGet(); long start = System.nanoTime(); syncing = true;
        slider.setValue(frame); number.setValue(frame); channel.setSelectedIndex(selected - 1); syncing = false;
        // A cached plane is shown at once on the calling thread, and no I/O task is queued.
        ImageProcessor cached = target.ready(frame, selected);
        if (cached != null) { show(target, cached, frame, selected, token, start, kind, true); return; }
        status.setText("Loading frame " + frame + " / " + target.frames + " · the previous image remains until ready");
        io.execute(() -> {
            try {
                // Checked again on the I/O thread because many requests can queue during fast
                // scrolling; superseded ones return without reading.
                if (token != generation.get() || source != target) return;
                ImageProcessor processor = target.read(frame, selected);
                // The pixels are handed back to the event thread, where show checks the token
                // again.
                SwingUtilities.invokeLater(() -> show(target, processor, frame, selected, token, start, kind, false));
            } catch (Throwable failure) {
                // Failures of superseded requests are dropped silently.
                if (token == generation.get()) fail(failure);
            }
        });
    }
    void show(VirtualTiff target, ImageProcessor processor, int frame, int selected, long token,
            long start, String kind, boolean cached) {
        // Discards results that a later request or a newer source has overtaken.
        if (token != generation.get() || source != target) return;
        // The ImagePlus is reused when the size is unchanged. A new size, such as after a divisor
        // change, rebuilds the canvas and refits it.
        if (image == null || image.getWidth() != processor.getWidth() || image.getHeight() != processor.getHeight()) {
            image = new ImagePlus("Read-only stack inspection", processor);
            canvas = new Canvas(image); center.removeAll(); center.add(canvas); center.revalidate(); fitted = true;
        } else image.setProcessor(processor);
        // Bumping paintSerial makes the next paint report latency measured from this input's start
        // time.
        shownFrame = frame; shownChannel = selected; inputNanos = start; inputKind = kind; paintSerial++;
        // The levels and colour table are applied before fitting, so the first paint already shows
        // the final appearance.
        appearance(); canvas.setVisible(true); if (fitted) fit(); else canvas.repaint();
        status.setText("Frame " + frame + " / " + target.frames + " · channel " + selected
                + " · " + processor.getWidth() + " × " + processor.getHeight() + " preview · "
                + target.bytes / (1024 * 1024) + " MiB buffered");
        // The times array is 0-based while frames are 1-based. A non-finite entry is reported as
        // missing rather than estimated.
        double instant = target.times[frame - 1];
        clock.setText(Double.isFinite(instant)
                ? String.format(Locale.ROOT, "%.4f h since first recorded frame · original timing preserved", instant)
                : "Timestamp missing for this frame · not inferred from cadence");
        emit("display", "frame", frame, "channel", selected, "cached", cached, "input", kind,
                "updateMs", (System.nanoTime() - start) / 1_000_000d, "cacheBytes", target.bytes);
        // Prefetching starts at step 1, the frame just after this one.
        warm(target, frame, selected, token, 1);
    }
    // Prefetches neighbouring frames one at a time, alternating after and before the centre frame.
    void warm(VirtualTiff target, int centre, int selected, long token, int depth) {
        if (source != target || generation.get() != token || target.closed) return;
        // If every frame fits in the budget, the radius is the whole stack: 100 frames of 4 MiB is
        // 400 MiB, under 512. Otherwise half the planes that fit, minus 2, kept between 1 and 64;
        // 512 MiB over 16 MiB planes is 32, giving 14.
        boolean complete = target.frames * target.bufferedPlaneBytes() <= target.budget;
        int radius = complete ? target.frames : Math.min(64,
                Math.max(1, (int) (target.budget / target.bufferedPlaneBytes()) / 2 - 2));
        for (int step = depth; step <= radius * 2; step++) {
            // Odd steps go after the centre and even steps go before it: steps 1, 2, 3, 4 give
            // centre+1, centre−1, centre+2, centre−2.
            int offset = (step + 1) / 2; int frame = centre + (step % 2 == 1 ? offset : -offset);
            // Frames outside the stack or already cached are skipped without using the I/O thread.
            if (frame < 1 || frame > target.frames || target.ready(frame, selected) != null) continue;
            int nextDepth = step + 1;
            io.execute(() -> {
                if (source != target || generation.get() != token) return;
                try { target.read(frame, selected); warm(target, centre, selected, token, nextDepth); }
                catch (Throwable failure) { if (generation.get() == token) fail(failure); }
            });
            // Only one prefetch is queued at a time, and each one queues the next when it
            // finishes. A user request queued in between therefore runs before the next prefetch.
            return;
        }
    }
    void appearance() {
        if (image == null) return;
        ImageProcessor processor = image.getProcessor();
        if (!rangeReady) {
            // Automatic levels come from the plane's own range. A flat plane is widened by one, so
            // an all-200 plane gets 200..201.
            processor.resetMinAndMax(); displayLow = processor.getMin(); displayHigh = processor.getMax();
            if (displayHigh <= displayLow) displayHigh = displayLow + 1; rangeReady = true;
        }
        // syncing stops these spinner updates from re-entering the range listener.
        syncing = true; low.setValue(displayLow); high.setValue(displayHigh); syncing = false;
        processor.setMinAndMax(displayLow, displayHigh);
        // Builds a linear 256-entry colour table. Gray ramps all three colour components, and Red,
        // Green or Blue ramps only its own component, leaving the others at zero.
        byte[] red = new byte[256], green = new byte[256], blue = new byte[256];
        int selected = colour.getSelectedIndex();
        for (int i = 0; i < 256; i++) {
            red[i] = (byte) ((selected == 0 || selected == 1) ? i : 0);
            green[i] = (byte) ((selected == 0 || selected == 2) ? i : 0);
            blue[i] = (byte) ((selected == 0 || selected == 3) ? i : 0);
        }
        // Only the colour model and display range change; the pixel values themselves stay as
        // read.
        processor.setColorModel(new IndexColorModel(8, 256, red, green, blue));
        // setImageUpdated makes the canvas rebuild its cached rendering instead of repainting the
        // stale one.
        image.updateImage(); canvas.setImageUpdated(); canvas.repaint();
    }
    void fit() {
        if (canvas == null || source == null) return;
        fitted = true;
        // Takes the smaller of the width and height ratios so the whole image fits, with the panel
        // floored at 1 pixel and the scale at 0.01. A 1000×500 panel and a 2000×2000 image give
        // 0.25, drawn at 500×500.
        double magnification = Math.max(0.01, Math.min(Math.max(1, center.getWidth()) / (double) image.getWidth(),
                Math.max(1, center.getHeight()) / (double) image.getHeight()));
        canvas.setSourceRect(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        canvas.setMagnification(magnification);
        canvas.setDrawingSize(Math.max(1, (int) (image.getWidth() * magnification)),
                Math.max(1, (int) (image.getHeight() * magnification)));
        center.revalidate(); canvas.repaint();
    }
    class Canvas extends ImageCanvas {
        Point anchor; Rectangle startRect;
        Canvas(ImagePlus image) {
            super(image);
            // ImageCanvas's own mouse and motion listeners are removed, and the pan handlers below
            // replace them.
            for (MouseListener listener : getMouseListeners()) removeMouseListener(listener);
            for (MouseMotionListener listener : getMouseMotionListeners()) removeMouseMotionListener(listener);
            addMouseWheelListener(event -> {
                pause(); requestFocusInWindow();
                if (event.isControlDown()) {
                    // A manual zoom clears fitted so that later resizes do not undo it.
                    fitted = false;
                    if (event.getWheelRotation() < 0) zoomIn(event.getX(), event.getY());
                    else zoomOut(event.getX(), event.getY());
                    return;
                }
                // Positive wheel rotation moves forward, and Shift multiplies the step by ten; a
                // rotation of 2 with Shift asks for 20 frames ahead.
                request(wantedFrame + event.getWheelRotation() * (event.isShiftDown() ? 10 : 1),
                        wantedChannel, "wheel");
            });
            addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) {
                    pause(); int step = event.isShiftDown() ? 10 : 1;
                    switch (event.getKeyCode()) {
                        case KeyEvent.VK_LEFT, KeyEvent.VK_UP -> request(wantedFrame - step, wantedChannel, "key");
                        case KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN -> request(wantedFrame + step, wantedChannel, "key");
                        case KeyEvent.VK_PAGE_UP -> request(wantedFrame - 10, wantedChannel, "key");
                        case KeyEvent.VK_PAGE_DOWN -> request(wantedFrame + 10, wantedChannel, "key");
                        case KeyEvent.VK_HOME -> request(1, wantedChannel, "key");
                        // END relies on request clamping to reach the last frame.
                        case KeyEvent.VK_END -> request(source.frames, wantedChannel, "key");
                        // Unhandled keys return unconsumed so other listeners still receive them.
                        default -> { return; }
                    }
                    event.consume();
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent event) {
                    // The source rectangle is copied at press time, so each drag offset is
                    // measured from where the pan started.
                    requestFocusInWindow(); anchor = event.getPoint(); startRect = new Rectangle(getSrcRect());
                }
                @Override public void mouseReleased(MouseEvent event) { anchor = null; }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override public void mouseDragged(MouseEvent event) {
                    if (anchor == null) return;
                    Rectangle rectangle = new Rectangle(startRect);
                    // Screen movement is divided by the magnification to get image pixels and then
                    // clamped so the view stays inside the image; dragging 100 pixels left at 0.5
                    // moves the view 200 pixels right.
                    rectangle.x = Math.max(0, Math.min(image.getWidth() - rectangle.width,
                            rectangle.x + (int) ((anchor.x - event.getX()) / getMagnification())));
                    rectangle.y = Math.max(0, Math.min(image.getHeight() - rectangle.height,
                            rectangle.y + (int) ((anchor.y - event.getY()) / getMagnification())));
                    setSourceRect(rectangle); repaint();
                }
            });
        }
        @Override public void paint(Graphics graphics) {
            super.paint(graphics);
            // The volatile field is read once, so the I/O thread cannot swap the outline between
            // the check and the draw.
            SavedOutline mask = savedOutline;
            if (mask != null && source != null && outline.isSelected())
                mask.paint(graphics, getSrcRect(), getMagnification(), source.divisor);
            // Reports latency only once for each image that show displays.
            if (paintedSerial == paintSerial) return;
            paintedSerial = paintSerial;
            emit("paint", "frame", shownFrame, "channel", shownChannel, "input", inputKind,
                    "paintMs", (System.nanoTime() - inputNanos) / 1_000_000d);
        }
    }
    /**
     * Runs the read on the I/O thread and blocks until it finishes, so probe output keeps command
     * order. Cache status is checked before the read, which may fill the cache.
     */
    void probeFrame(int frame, int selected) throws Exception {
        io.submit(() -> {
            try {
                long start = System.nanoTime(); boolean cached = source.ready(frame, selected) != null;
                ImageProcessor processor = source.read(frame, selected);
                double milliseconds = (System.nanoTime() - start) / 1_000_000d;
                emit("probe", "frame", frame, "channel", selected, "cached", cached, "readMs", milliseconds,
                        "sha256", VirtualTiff.digest(processor), "cacheBytes", source.bytes,
                        "width", processor.getWidth(), "height", processor.getHeight());
            } catch (Throwable failure) { fail(failure); }
        }).get();
    }
    public static void main(String[] arguments) throws Exception {
        boolean probe = arguments.length > 0 && arguments[0].equals("--probe");
        IJ.redirectErrorMessages(true);
        StackViewer app = new StackViewer(probe);
        if (!probe) {
            // The first argument, or a random UUID when there is none, makes the window title
            // distinct.
            String title = "Auto-Organotypic ImageJ " + (arguments.length > 0 ? arguments[0] : UUID.randomUUID());
            // invokeAndWait ensures the window exists before any command is read.
            SwingUtilities.invokeAndWait(() -> app.create(title));
        } else emit("ready", "engine", IJ.getVersion(), "probe", true);
        // Tab-separated commands arrive one per line on stdin.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String input;
            while ((input = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a blank last argument still counts
                // as a field.
                String[] parts = input.split("\t", -1);
                // A malformed command, such as a missing field or a bad number, is reported
                // through fail and the loop keeps reading.
                try {
                    switch (parts[0]) {
                        case "OPEN" -> {
                            app.open(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                            // Submitting an empty task to the single worker and waiting for it
                            // makes the open finish before the next command reaches source.
                            if (probe) app.io.submit(() -> {}).get();
                        }
                        case "FRAME" -> {
                            if (probe) app.probeFrame(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                            else { int frame = Integer.parseInt(parts[1]), selected = Integer.parseInt(parts[2]);
                                SwingUtilities.invokeLater(() -> app.request(frame, selected, "command")); }
                        }
                        // Only probe mode handles QUALITY; interactive mode changes it through the
                        // combo box.
                        case "QUALITY" -> { if (probe) app.io.submit(() -> { app.source.setDivisor(Integer.parseInt(parts[1])); }).get(); }
                        case "ATTACH" -> { if (!probe) SwingUtilities.invokeLater(() -> { app.window.setVisible(true); app.fit(); }); }
                        case "INVALID" -> app.fail(new IOException(VirtualTiff.decode(parts[1])));
                        case "QUIT" -> { return; }
                        default -> throw new IOException("Unknown inspector command");
                    }
                } catch (Throwable failure) { app.fail(failure); }
            }
        } finally {
            // Bumping the generation stops any queued work, shutdownNow interrupts the worker, and
            // the window is disposed on the event thread.
            app.generation.incrementAndGet(); app.io.shutdownNow();
            if (app.source != null) app.source.close();
            if (app.window != null) SwingUtilities.invokeLater(app.window::dispose);
        }
    }
}
