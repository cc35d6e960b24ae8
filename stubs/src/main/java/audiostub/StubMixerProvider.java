/*
 * A stand-in audio device for machines without one; not a sound driver: nothing is heard.
 * Registered through META-INF/services, it gives Java Sound a mixer whose lines (a
 * SourceDataLine for the MIDI synthesizer, a Clip for WAV) take the sound data and consume it
 * at the pace its format sets, so that the players run to the end of their media as on a phone.
 */
package audiostub;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

/** Offers the one stand-in mixer. */
public class StubMixerProvider extends MixerProvider {
    private static final Mixer MIXER = new StubMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** The stand-in mixer: any number of PCM SourceDataLines and Clips; no target lines, no controls. */
    static final class StubMixer implements Mixer {
        private static final Mixer.Info INFO = new Mixer.Info("Audio stub", "audiostub",
                "stand-in audio device for machines without one; plays nothing", "1") { };
        private static final Line.Info[] SOURCES = { info(SourceDataLine.class), info(Clip.class) };
        private boolean open;

        /** PCM of any rate, size and channels, signed or not, either byte order. */
        private static DataLine.Info info(Class<?> lineClass) {
            AudioFormat[] formats = new AudioFormat[4];
            for (int i = 0; i < 4; i++) {
                formats[i] = new AudioFormat(i < 2 ? AudioFormat.Encoding.PCM_SIGNED : AudioFormat.Encoding.PCM_UNSIGNED,
                        NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, i % 2 == 1);
            }
            return new DataLine.Info(lineClass, formats, NOT_SPECIFIED, NOT_SPECIFIED);
        }

        @Override
        public Line getLine(Line.Info info) {
            for (Line.Info source : SOURCES) {
                if (info.matches(source)) {
                    AudioFormat[] asked = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
                    AudioFormat format = asked.length > 0 ? asked[0] : null;
                    return source.getLineClass() == Clip.class ? new StubClip((DataLine.Info) source, format)
                            : new StubSourceDataLine((DataLine.Info) source, format);
                }
            }
            throw new IllegalArgumentException("not supported: " + info);
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            List<Line.Info> matching = new ArrayList<>();
            for (Line.Info source : SOURCES) {
                if (info.matches(source)) {
                    matching.add(source);
                }
            }
            return matching.toArray(new Line.Info[0]);
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return getSourceLineInfo(info).length > 0;
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? NOT_SPECIFIED : 0;
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return SOURCES.clone();
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        /**
         * Always empty in this stub, even while lines it handed out are open, whereas a Java Sound
         * mixer lists its open source lines here.
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        @Override
        public void unsynchronize(Line[] lines) {
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public synchronized void open() {
            open = true;
        }

        @Override
        public synchronized void close() {
            open = false;
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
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
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }
}
