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
    /**
     * The game key codes MicroEmulator sends; seen() indexes its bit table by their negation.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * An empty canvas for show(): while it is current, the game counts as hidden.
     */
    static final Canvas blank = new Canvas() {
        protected void paint(Graphics g) {
        }
    };

    private Game() {
    }

    static void waitForScreen(int screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // stateTimer of 2 or more means the screen has run a couple of its own ticks, not just
        // been set.
        while (GameCanvas.screen != screen || GameCanvas.stateTimer < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; at " + GameCanvas.screen);
            }
            Thread.sleep(10);
        }
        frames(2); // the frame that set the screen may still be drawing: one whole frame of it has run
    }

    /** Waits for the game's own thread to draw this many frames. */
    static void frames(int count) throws InterruptedException {
        // No deadline: it waits as long as the game thread keeps drawing.
        int target = GameCanvas.frameCount + count;
        while (GameCanvas.frameCount < target) {
            Thread.sleep(5);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, once the game takes keys again, each seen by a frame. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode);
        seen(keyCode, true);
        release(keyCode);
        seen(keyCode, false);
    }

    static void hold(int keyCode) throws InterruptedException {
        // A key sent while inputLock is above zero would be lost, so this waits, without a limit.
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

    /**
     * Waits (a second at most) until a frame has taken the key's press or release, so that a press
     * of the same key right after is not taken for the same one.
     */
    private static void seen(int keyCode, boolean down) throws InterruptedException {
        // the game's key bits (keyToMask): UP 2, DOWN 4, LEFT 8, RIGHT 16, FIRE 1, soft keys 128 and 256, digits from 2048, '#'
        int mask = keyCode == Canvas.KEY_POUND ? 0x400000 : keyCode >= Canvas.KEY_NUM0 ? 2048 << keyCode - Canvas.KEY_NUM0
                : new int[] { 0, 2, 4, 8, 16, 1, 128, 256 }[-keyCode];
        long end = System.currentTimeMillis() + 1000;
        // After a second it gives up without failing; the caller goes on.
        while (((GameCanvas.prevKeys & mask) != 0) != down && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }

    /** Moves through the main menu to the named item. */
    static void menuTo(String item) throws InterruptedException {
        // Six presses at most, so a missing item ends in the error below rather than an endless
        // loop.
        for (int i = 0; i < 6 && !GameCanvas.mainMenuItems[GameCanvas.menuIndex].equals(item); i++) {
            press(RIGHT);
            frames(1); // without a save, the frame after a wrap moves past Continue
        }
        if (!GameCanvas.mainMenuItems[GameCanvas.menuIndex].equals(item)) {
            throw new AssertionError(item + " not in the main menu");
        }
    }

    /** Shows another canvas in the game's place, as a phone does on a call, or the game's again. */
    static void show(Canvas canvas) throws InterruptedException {
        Display.getDisplay(cMIDlet.midlet).setCurrent(canvas);
        // Both must agree: the display's current canvas, and the game's hidden flag, which it sets
        // itself.
        while (Display.getDisplay(cMIDlet.midlet).getCurrent() != canvas || GameCanvas.hidden != (canvas == blank)) {
            Thread.sleep(5);
        }
    }

    /** Fails once the deadline (from {@link #deadline}) has passed. */
    static void within(long end, String what) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError(what + " (screen " + GameCanvas.screen + ")");
        }
    }

    static long deadline(int seconds) {
        // 1000L keeps the product in long arithmetic.
        return System.currentTimeMillis() + seconds * 1000L;
    }

    /** Back to the main menu from play (through the pause menu's Menu item) or About, as a user goes. */
    static void toMainMenu() throws InterruptedException {
        long end = deadline(60);
        while (GameCanvas.screen != 4 || GameCanvas.menuMode != 0) {
            // Screens 18 and 20 are dialogs; on screen 5 DOWN is pressed until index 2, the Menu
            // item, then FIRE.
            if (GameCanvas.screen == 18 || GameCanvas.screen == 20) {
                closeDialog();
            } else if (GameCanvas.screen == 0) {
                press(SOFT_RIGHT);
            } else if (GameCanvas.screen == 5) {
                press(GameCanvas.menuIndex == 2 ? FIRE : DOWN);
            } else if (GameCanvas.screen == 6) {
                press(FIRE);
            } else {
                frames(1);
            }
            within(end, "main menu not reached");
        }
        waitForScreen(4);
    }

    /**
     * Starts a chapter from the main menu as a user does: Start, Normal or Carnage where it is
     * offered, the chapter, the loading screens 3 and 21, the intro page (a key leaves it) and the
     * chapter's first dialog, closed with a key.
     */
    static void startChapter(int chapter, boolean carnage) throws InterruptedException {
        toMainMenu();
        // Makes every chapter up to 7 selectable in the chapter menu.
        GameCanvas.maxChapter = 7;
        menuTo("Start");
        press(FIRE);
        // Menu mode 4 is the mode choice, shown only where the game offers it.
        if (GameCanvas.menuMode == 4) {
            String mode = carnage ? "Carnage mode" : "Normal mode";
            for (int i = 0; i < 3 && !GameCanvas.modeMenuItems[GameCanvas.menuIndex].equals(mode); i++) {
                press(RIGHT);
            }
            press(FIRE);
        }
        // Eight presses at most to reach the chapter before the check below fails.
        for (int i = 0; i < 8 && GameCanvas.menuMode == 2 && GameCanvas.chapter != chapter; i++) {
            press(RIGHT);
        }
        if (GameCanvas.menuMode != 2 || GameCanvas.chapter != chapter) {
            throw new AssertionError("chapter " + chapter + " not chosen: menu " + GameCanvas.menuMode + ", chapter " + GameCanvas.chapter);
        }
        press(FIRE);
        waitForScreen(9);
        // A key leaves the intro page.
        press(SOFT_LEFT);
        long end = deadline(10);
        while (GameCanvas.screen != 18) {
            frames(1);
            within(end, "the chapter's first dialog did not open");
        }
        closeDialog();
    }

    /** Closes the open dialog bubble with a key (it takes keys after 12 frames). */
    static void closeDialog() throws InterruptedException {
        long end = deadline(10);
        while (GameCanvas.screen == 18 || GameCanvas.screen == 20) {
            // A press before 12 frames or outside phase 1 is not taken, so it would be wasted.
            if (GameCanvas.dialogCounter > 12 && GameCanvas.dialogPhase == 1) {
                press(SOFT_LEFT);
            } else {
                frames(1);
            }
            within(end, "dialog not closed");
        }
    }

    /** Holds left or right until the sprite's x (in pixels) has passed x, closing dialogs on the way. */
    static void walkTo(Sprite sprite, int x) throws InterruptedException {
        // The direction is fixed once: the walk ends as soon as x is passed, so the sprite may
        // overshoot.
        int key = (sprite.posX >> 8) < x ? RIGHT : LEFT;
        long end = deadline(40);
        while (key == RIGHT ? (sprite.posX >> 8) < x : (sprite.posX >> 8) > x) {
            if (GameCanvas.screen == 18 || GameCanvas.screen == 20) {
                closeDialog();
            } else if ((GameCanvas.heldKeys & (key == RIGHT ? 16 : 8)) == 0 && GameCanvas.inputLock == 0) {
                display().keyPressed(key);
            }
            frames(1);
            within(end, "x " + x + " not reached; at " + (sprite.posX >> 8));
        }
        release(key);
    }

    /** Opens the pause menu during play: the game updates nothing until resume(). */
    static void pause() throws InterruptedException {
        long end = deadline(30);
        // Dialogs are closed until play (screen 0) or the pause menu (5) is showing.
        while (GameCanvas.screen != 0 && GameCanvas.screen != 5) {
            closeDialog();
            frames(1);
            within(end, "play not reached");
        }
        while (GameCanvas.screen != 5) {
            press(SOFT_RIGHT);
            within(end, "pause menu not opened");
        }
    }

    static void resume() throws InterruptedException {
        // Index 0 of the pause menu is the resume item.
        while (GameCanvas.menuIndex != 0) {
            press(UP);
        }
        press(FIRE);
    }

    /** The first sprite of the type (at pixel x, unless x is negative). */
    static Sprite find(int type, int x) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s != null && s.type == type && (x < 0 || s.posX >> 8 == x)) {
                return s;
            }
        }
        return null;
    }

    static void waitFor(Sprite sprite, int state, String what) throws InterruptedException {
        long end = deadline(20);
        while (sprite.state != state) {
            frames(1);
            within(end, what);
        }
    }

    /** Calls one of the game's private static methods. */
    static Object call(String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        // Needed to invoke a private method through reflection.
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
