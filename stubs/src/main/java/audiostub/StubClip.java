/*
 * A stand-in audio device for machines without one; not a sound driver: nothing is heard.
 * The Clip WAV sounds are played through: it takes the whole sound, plays it through (and its
 * loops) at the format's frame rate once started, and at its end stops and sends STOP, as a
 * real clip does.
 */
package audiostub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

final class StubClip extends StubLine implements Clip {
    private long frames;
    private int loopStart;
    /** The last frame of the loop, inclusive; -1 for the clip's end. */
    private int loopEnd = -1;
    private int loops;
    /** Counts the starts, so that only the latest start's end check ends the clip. */
    private int starts;

    StubClip(DataLine.Info info, AudioFormat format) {
        super(info, format);
    }

    @Override
    long end() {
        return frames;
    }

    @Override
    double wrap(double from, double to) {
        long loopAfter = loopEnd < 0 ? frames : loopEnd + 1L;
        while (loops != 0 && from < loopAfter && to >= loopAfter && loopAfter > loopStart) {
            to -= loopAfter - loopStart;
            if (loops > 0) {
                loops--;
            }
        }
        return to;
    }

    @Override
    public void open() {
        throw new IllegalArgumentException("a clip opens with its data");
    }

    @Override
    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        open(stream.getFormat(), data.toByteArray(), 0, data.size());
    }

    @Override
    public synchronized void open(AudioFormat format, byte[] data, int offset, int length) throws LineUnavailableException {
        if (!open) {
            frames = format.getFrameSize() > 0 ? length / format.getFrameSize() : 0;
            loopStart = 0;
            loopEnd = -1;
            loops = 0;
        }
        open(format, length);
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            super.start();
            endCheck(++starts);
        }
    }

    /** At the time the clip reaches its end, stops it (STOP); checks again if loops or a new position put that off. */
    private synchronized void endCheck(int start) {
        if (start != starts || !running) {
            return;
        }
        update();
        if (pos >= frames) {
            stop();
        } else {
            long micros = (long) ((frames - pos) * 1e6 / format.getFrameRate()) + 1;
            EVENTS.schedule(() -> endCheck(start), micros, TimeUnit.MICROSECONDS);
        }
    }

    @Override
    public synchronized void loop(int count) {
        if (open) {
            update();
            loops = count;
            start();
        }
    }

    @Override
    public synchronized void setLoopPoints(int start, int end) {
        if (start < 0 || start >= frames || end >= frames || (end != -1 && end < start)) {
            throw new IllegalArgumentException("loop points " + start + ", " + end + " outside " + frames + " frames");
        }
        loopStart = start;
        loopEnd = end;
    }

    @Override
    public synchronized void setFramePosition(int frame) {
        update();
        pos = Math.max(0, Math.min(frame, frames));
    }

    @Override
    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
    }

    @Override
    public synchronized int getFrameLength() {
        return open ? (int) frames : NOT_SPECIFIED;
    }

    @Override
    public synchronized long getMicrosecondLength() {
        return open ? (long) (frames * 1e6 / format.getFrameRate()) : NOT_SPECIFIED;
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public void flush() {
    }
}
