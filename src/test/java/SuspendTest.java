/*
 * Checks that the game stops drawing while it is not on screen, using stateTimer as the sign of
 * drawn frames: it stays put while the game is hidden or paused and grows once shown again. One
 * test hides the canvas behind Game.blank, then shows it and moves the menu. The other pauses a
 * chapter through MicroEmulator's MIDlet access, expects screen 5, and resumes to screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(InGame.class)
public class SuspendTest {
    @Test
    public void aHiddenGameStopsDrawingAndTakesKeysWhenShownAgain() throws InterruptedException {
        Game.toMainMenu();
        Game.show(Game.blank);
        int drawn = GameCanvas.stateTimer;
        Game.frames(5);
        assertEquals(drawn, GameCanvas.stateTimer);

        Game.show(GameCanvas.instance);
        Game.frames(2);
        assertTrue(GameCanvas.stateTimer > drawn);
        // Reaching About shows the game takes keys again after being shown.
        Game.menuTo("About");
    }

    @Test
    public void aPausedGameWaitsInThePauseMenuUntilStartedAgain() throws Exception {
        Game.startChapter(1, false);
        // MicroEmulator pauses the MIDlet when its window is minimized, and starts it when restored
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.frames(2);
        assertEquals(5, GameCanvas.screen);
        int drawn = GameCanvas.stateTimer;
        Game.frames(5);
        assertEquals(drawn, GameCanvas.stateTimer);

        MIDletBridge.getMIDletAccess().startApp();
        // showCurrentAgain switches the display to an empty Form and back to the current screen,
        // so the canvas is shown after startApp.
        Class.forName("hoststub.Launcher").getMethod("showCurrentAgain").invoke(null); // as the start command does then
        Game.frames(2);
        assertTrue(GameCanvas.stateTimer > drawn);
        Game.resume();
        assertEquals(0, GameCanvas.screen);
    }
}
