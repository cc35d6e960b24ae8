/*
 * A stand-in audio device for machines without one; not a sound driver: nothing is heard.
 * What its data lines have in common: the position, which moves at the format's frame rate
 * while the line runs, and the LineEvents (OPEN, START, STOP, CLOSE) a real line sends,
 * delivered on one event thread as Java Sound delivers them.
 */
package audiostub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

abstract class StubLine implements DataLine {
    /** Delivers the line events in order, and ends the clips at their time. */
    static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "audio stub events");
        thread.setDaemon(true);
        return thread;
    });

    private final DataLine.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    AudioFormat format;
    int bufferSize;
    boolean open;
    boolean running;
    int flushes;
    /** Frames played since the line opened. */
    double pos;
    private long last;

    StubLine(DataLine.Info info, AudioFormat format) {
        this.info = info;
        boolean given = format != null && format.getFrameRate() > 0 && format.getFrameSize() > 0;
        this.format = given ? format : new AudioFormat(44100, 16, 2, true, false);
    }

    /** How far the position can go: the frames written to the line, or the clip's end. */
    abstract long end();

    /** A clip's loops: the position reached from {@code from} after playing on to {@code to}. */
    double wrap(double from, double to) {
        return to;
    }

    /** Moves the position on by the time passed while running, at the format's frame rate. */
    synchronized void update() {
        long now = System.nanoTime();
        if (running) {
            pos = Math.min(wrap(pos, pos + (now - last) * (double) format.getFrameRate() / 1e9), end());
        }
        last = now;
    }

    /** Waits about as long as {@code frames} take to play, or until woken if stopped; false if interrupted. */
    boolean waitFrames(long frames) {
        try {
            if (running) {
                wait(Math.max(1, (long) (frames * 1000 / format.getFrameRate())));
            } else {
                wait();
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            EVENTS.execute(() -> listener.update(event));
        }
    }

    synchronized void open(AudioFormat format, int bytes) throws LineUnavailableException {
        if (format.getFrameRate() <= 0 || format.getFrameSize() <= 0) {
            throw new IllegalArgumentException("not a PCM format this line can pace: " + format);
        }
        if (!open) {
            this.format = format;
            bufferSize = Math.max(bytes - bytes % format.getFrameSize(), format.getFrameSize());
            pos = 0;
            open = true;
            send(LineEvent.Type.OPEN);
        }
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            update();
            running = true;
            notifyAll();
            send(LineEvent.Type.START);
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            update();
            running = false;
            notifyAll();
            send(LineEvent.Type.STOP);
        }
    }

    @Override
    public synchronized void close() {
        if (open) {
            stop();
            open = false;
            notifyAll();
            send(LineEvent.Type.CLOSE);
        }
    }

    @Override
    public synchronized void drain() {
        int flushed = flushes;
        for (update(); open && flushes == flushed && (long) pos < end(); update()) {
            if (!waitFrames(end() - (long) pos)) {
                return;
            }
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        update();
        return running && pos < end();
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        update();
        return (long) pos;
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        update();
        return (long) (pos * 1e6 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }
}
