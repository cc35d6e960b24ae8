/*
 * A stand-in audio device for machines without one; not a sound driver: nothing is heard.
 * The SourceDataLine the MIDI synthesizer renders into: write() takes the data into a buffer of
 * the line's size and blocks while it is full, and the buffer empties at the format's frame
 * rate while the line runs, as a sound card's would.
 */
package audiostub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

final class StubSourceDataLine extends StubLine implements SourceDataLine {
    /** Frames written since the line opened. */
    private long written;

    StubSourceDataLine(DataLine.Info info, AudioFormat format) {
        super(info, format);
    }

    @Override
    long end() {
        return written;
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, NOT_SPECIFIED);
    }

    /** The buffer holds half a second unless asked otherwise. */
    @Override
    public synchronized void open(AudioFormat format, int bytes) throws LineUnavailableException {
        if (!open) {
            written = 0;
        }
        super.open(format, bytes > 0 ? bytes : (int) (format.getFrameRate() / 2) * format.getFrameSize());
    }

    @Override
    public synchronized int write(byte[] data, int offset, int length) {
        int frameSize = format.getFrameSize();
        if (length % frameSize != 0) {
            throw new IllegalArgumentException("not a whole number of frames: " + length + " bytes");
        }
        int done = 0;
        int flushed = flushes;
        for (update(); open && flushes == flushed && done < length; update()) {
            int free = available();
            if (free > 0) {
                int taken = Math.min(free, length - done);
                written += taken / frameSize;
                done += taken;
            } else if (!waitFrames(Math.min(length - done, bufferSize) / frameSize)) {
                break;
            }
        }
        return done;
    }

    @Override
    public synchronized int available() {
        update();
        return bufferSize - (int) (written - (long) pos) * format.getFrameSize();
    }

    @Override
    public synchronized void flush() {
        update();
        written = (long) pos;
        pos = written;
        flushes++;
        notifyAll();
    }
}
