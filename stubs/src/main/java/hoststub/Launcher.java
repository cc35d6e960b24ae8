/*
 * Starts MicroEmulator's window (org.microemu.app.Main, same arguments) and works around one of
 * its deviations from MIDP; not part of the game. MicroEmulator queues every Display.setCurrent
 * call, and when the displayable asked for is already current it hides it right after showing it
 * again (on a phone, showing the current screen again changes nothing). The game asks for its
 * canvas in its constructor and again in startApp while it has not been shown yet, so MicroEmulator
 * often leaves it hidden at the start, and again when the minimized window is restored (startApp
 * after pauseApp). Switching to another screen and back shows it, as a phone does after a call.
 */
package hoststub;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws InterruptedException {
        org.microemu.app.Main.main(args);
        for (Frame frame : Frame.getFrames()) {
            frame.addWindowListener(new WindowAdapter() {
                public void windowDeiconified(WindowEvent e) {
                    new Thread(Launcher::showAgain).start();
                }
            });
        }
        showCurrentAgain();
    }

    private static void showAgain() {
        try {
            showCurrentAgain();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Once the MIDlet has asked for its first screen, shows another screen and then that one again. */
    public static void showCurrentAgain() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || Display.getDisplay(midlet).getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(10);
        }
        Thread.sleep(1000);
        Display display = Display.getDisplay(midlet);
        Displayable shown = display.getCurrent();
        Form other = new Form("");
        display.setCurrent(other);
        while (display.getCurrent() != other) {
            Thread.sleep(10);
        }
        display.setCurrent(shown);
    }
}
