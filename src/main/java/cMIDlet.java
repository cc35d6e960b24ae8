/*
 * Entry point: the constructor records itself and creates the `GameCanvas`. `startApp` and
 * `pauseApp` forward to `resumeFromPause` and `hideNotify`, and `destroyApp` only calls
 * `notifyDestroyed`.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static long seed = 0x12345678L;
    static cMIDlet midlet;
    static GameCanvas engine;

    public cMIDlet() {
        midlet = this;
        engine = new GameCanvas();
    }

    public void startApp() {
        engine.resumeFromPause();
    }

    public void pauseApp() {
        // pauseApp pauses the engine as hiding its canvas does.
        engine.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
