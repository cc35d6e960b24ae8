/*
 * Chooses Exit from the main menu, answers Yes and checks that the game stops: its screen is -1,
 * its MIDlet is no longer current, every player is cleared and the saved record holds the chapter
 * set here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(InGame.class)
public class ExitTest {
    @Test
    public void yesSavesAndEndsTheMidlet() throws Exception {
        Game.waitForScreen(4);
        GameCanvas.maxChapter = 5;
        Game.menuTo("Exit");
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        assertEquals("Yes", GameCanvas.yesNoItems[GameCanvas.menuIndex]);
        // Sent straight to the display: Game.press waits for frames with no time limit, and frames
        // stop once the MIDlet ends.
        Game.display().keyPressed(Game.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == cMIDlet.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(-1, GameCanvas.screen);
        assertNotSame(cMIDlet.midlet, MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < GameCanvas.players.length; i++) {
            assertNull("player " + i, GameCanvas.players[i]);
        }
        RecordStore store = RecordStore.openRecordStore("XIII", false);
        // Byte 1 of the first saved record holds maxChapter, 5 as set above.
        assertEquals(5, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[1]);
    }
}
