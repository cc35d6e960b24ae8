/*
 * Exercises the main menu of the running game by key presses. A one-time setup watches the screen
 * from start-up until the main menu (screen 4) and records each screen it passes through. Before
 * each test the game must stand at the main menu with menuMode 0. Each test then walks a menu
 * through the Game helpers, checks the labels, indices, screens and text pages, and ends back at
 * the main menu so that the next test's precondition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class MenuTest {
    /**
     * Static and filled once, by the class setup, before any test runs; only the first test reads
     * it.
     */
    static final List<Integer> screensSeen = new ArrayList<Integer>();

    @BeforeClass
    public static void watchTheStart() throws InterruptedException {
        // A 60-second limit: if screen 4 never comes, the last entry is whatever screen stands
        // then, so the first test fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screen != 4 && System.currentTimeMillis() < end) {
            // Adds a screen only when it differs from the last entry, so each stretch on one
            // screen gives a single entry.
            if (screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != GameCanvas.screen) {
                screensSeen.add(GameCanvas.screen);
            }
            // Polls every 2 ms, so a screen shown for a shorter time may not be recorded.
            Thread.sleep(2);
        }
        // Appends the final screen, so the last entry is 4 when the menu was reached, and the one
        // before it is read as the screen just ahead of the menu.
        screensSeen.add(GameCanvas.screen);
    }

    @Before
    public void atTheMainMenu() throws InterruptedException {
        Game.waitForScreen(4);
        assertEquals(0, GameCanvas.menuMode);
    }

    @Test
    public void startGoesFromSplashThroughLoadingToTheMainMenu() {
        assertEquals(Integer.valueOf(1), screensSeen.get(screensSeen.size() - 2));
        assertEquals(Integer.valueOf(4), screensSeen.get(screensSeen.size() - 1));
        assertNotNull(GameCanvas.arrowImage);
        // The six font images and the 21 sprite sheets must all be loaded by the time the menu
        // shows.
        for (int i = 0; i < 6; i++) {
            assertNotNull(GameCanvas.fontImages[i]);
        }
        for (int i = 0; i < 21; i++) {
            assertNotNull("sheet " + i, SpriteSheet.getInstance(i).images);
        }
    }

    @Test
    public void leftAndRightWalkTheMainMenuWithoutContinueBeforeASave() throws InterruptedException {
        Game.menuTo("Start");
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            Game.press(Game.RIGHT);
            Game.frames(1); // without a save, the frame after a wrap moves past Continue
            seen.add(GameCanvas.mainMenuItems[GameCanvas.menuIndex]);
        }
        assertEquals("[Secret Code, Options, About, Exit, Start]", seen.toString());
        // With no save, one LEFT from Start lands on Exit, so the wrap goes straight to the end of
        // the list.
        Game.press(Game.LEFT);
        assertEquals("Exit", GameCanvas.mainMenuItems[GameCanvas.menuIndex]);
        // Puts the cursor back on Start.
        Game.press(Game.RIGHT);
    }

    @Test
    public void optionsToggleSoundAndPageThroughHelp() throws InterruptedException {
        Game.menuTo("Options");
        // NUM5 opens Options (menuMode 1); pressing it again, and then FIRE, each flip the Sound
        // label.
        Game.press(Canvas.KEY_NUM5);
        assertEquals(1, GameCanvas.menuMode);
        assertEquals("Sound On", GameCanvas.helpMenuItems[GameCanvas.menuIndex]);
        Game.press(Canvas.KEY_NUM5);
        assertEquals("Sound Off", GameCanvas.helpMenuItems[0]);
        Game.press(Game.FIRE);
        assertEquals("Sound On", GameCanvas.helpMenuItems[0]);
        Game.press(Game.RIGHT);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(13, GameCanvas.screen);
        int pages = GameCanvas.textPages.length;
        assertTrue(pages > 1);
        // One press more than there are pages: scrollIndex stays on the last page rather than
        // wrapping.
        for (int i = 0; i < pages + 1; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(pages - 1, GameCanvas.scrollIndex);
        Game.press(Game.LEFT);
        assertEquals(pages - 2, GameCanvas.scrollIndex);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(4, GameCanvas.screen);
        assertEquals("Help", GameCanvas.helpMenuItems[GameCanvas.menuIndex]);
        Game.press(Game.RIGHT);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(0, GameCanvas.menuMode);
        assertEquals("Options", GameCanvas.mainMenuItems[GameCanvas.menuIndex]);
    }

    @Test
    public void aboutPagesShowTheVersionAndFiveLeaves() throws InterruptedException {
        Game.menuTo("About");
        // scrollIndex starts at 0 and rises by one with each RIGHT press.
        Game.press(Game.FIRE);
        assertEquals(6, GameCanvas.screen);
        String pages = "";
        for (int i = 0; i < GameCanvas.textPages.length; i++) {
            assertEquals(i, GameCanvas.scrollIndex);
            pages += GameCanvas.textPages[i];
            Game.press(Game.RIGHT);
        }
        // Checks that the concatenated About pages contain the MIDlet-Version application
        // property.
        assertTrue(pages, pages.contains(cMIDlet.midlet.getAppProperty("MIDlet-Version")));
        Game.press(Canvas.KEY_NUM5);
        assertEquals(4, GameCanvas.screen);
        assertEquals("About", GameCanvas.mainMenuItems[GameCanvas.menuIndex]);
    }

    @Test
    public void exitAsksAndNoGoesBackToTheMenu() throws InterruptedException {
        Game.menuTo("Exit");
        // The confirmation (screen 23) opens on No, so FIRE leaves it and returns to the menu on
        // Exit.
        Game.press(Game.FIRE);
        assertEquals(23, GameCanvas.screen);
        assertEquals("No", GameCanvas.yesNoItems[GameCanvas.menuIndex]);
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.screen);
        assertEquals("Exit", GameCanvas.mainMenuItems[GameCanvas.menuIndex]);
    }
}
