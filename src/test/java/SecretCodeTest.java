/*
 * Drives the running game through its menu to test the secret code: the soft key leaves code
 * entry, a wrong code changes nothing, and 1984 sets carnageFlags[1] and raises maxChapter from 1
 * to 7. Start then offers a mode choice that sets carnageFlags[0] and leads to a chapter menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class SecretCodeTest {
    /**
     * Opens code entry (screen 19) from the menu screen (4) and presses one number key per digit.
     * The MIDP codes KEY_NUM0 to KEY_NUM9 are consecutive, so '7' maps to KEY_NUM7. It waits for
     * screen 4 again, so the caller's checks run after the game has handled the last digit.
     */
    private static void enter(String digits) throws InterruptedException {
        Game.waitForScreen(4);
        Game.menuTo("Secret Code");
        Game.press(Game.FIRE);
        assertEquals(19, GameCanvas.screen);
        for (int i = 0; i < digits.length(); i++) {
            Game.press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
        Game.waitForScreen(4);
    }

    @Test
    public void theSoftKeyGoesBackAWrongCodeOpensNothingAnd1984OpensCarnageModeAndAllChapters() throws InterruptedException {
        Game.waitForScreen(4);
        Game.menuTo("Secret Code");
        Game.press(Game.FIRE);
        // One digit and then the right soft key leave code entry with no code, back to screen 4 in
        // menu mode 0.
        Game.press(Canvas.KEY_NUM1);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screen);
        assertEquals(0, GameCanvas.menuMode);

        enter("1234");
        // secretInput keeps the typed digits even when the code opens nothing.
        assertEquals("1234", GameCanvas.secretInput);
        assertFalse(GameCanvas.carnageFlags[1]);
        assertEquals(1, GameCanvas.maxChapter);

        enter("1984");
        assertTrue(GameCanvas.carnageFlags[1]);
        assertEquals(7, GameCanvas.maxChapter);

        Game.menuTo("Start");
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.menuMode);
        assertEquals("Normal mode", GameCanvas.modeMenuItems[GameCanvas.menuIndex]);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.carnageFlags[0]);
        assertEquals(2, GameCanvas.menuMode);
        Game.press(Game.RIGHT);
        assertEquals(2, GameCanvas.chapter);
    }
}
