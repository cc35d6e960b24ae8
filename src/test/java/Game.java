import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Plays the running game from a test as a user does: keys go in through MicroEmulator's display
 * (its event thread delivers them between frames), and the game's own thread draws the frames.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final Canvas blank = new Canvas() {
        protected void paint(Graphics g) {
        }
    };

    private Game() {
    }

    static void waitForScreen(int screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screen != screen || GameCanvas.stateTimer < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; at " + GameCanvas.screen);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the game's own thread to draw this many frames. */
    static void frames(int count) throws InterruptedException {
        int target = GameCanvas.frameCount + count;
        while (GameCanvas.frameCount < target) {
            Thread.sleep(5);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, a frame each, once the game takes keys again. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode);
        release(keyCode);
    }

    static void hold(int keyCode) throws InterruptedException {
        while (GameCanvas.inputLock > 0) {
            Thread.sleep(5);
        }
        display().keyPressed(keyCode);
        frames(1);
    }

    static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        frames(1);
    }

    /** Moves through the main menu to the named item. */
    static void menuTo(String item) throws InterruptedException {
        for (int i = 0; i < 6 && !GameCanvas.mainMenuItems[GameCanvas.menuIndex].equals(item); i++) {
            press(RIGHT);
        }
        if (!GameCanvas.mainMenuItems[GameCanvas.menuIndex].equals(item)) {
            throw new AssertionError(item + " not in the main menu");
        }
    }

    /** Shows another canvas in the game's place, as a phone does on a call, or the game's again. */
    static void show(Canvas canvas) throws InterruptedException {
        Display.getDisplay(cMIDlet.midlet).setCurrent(canvas);
        while (Display.getDisplay(cMIDlet.midlet).getCurrent() != canvas || GameCanvas.hidden != (canvas == blank)) {
            Thread.sleep(5);
        }
    }

    /** Calls one of the game's private static methods. */
    static Object call(String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
