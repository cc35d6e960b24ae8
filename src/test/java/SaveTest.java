/*
 * Checks that settings survive a save and a reload. The test starts with no save data, sets the
 * chapter, maxChapter and a carnage flag, and toggles Sound in Options, which writes the "XIII"
 * record store. It reads back the first record, resets the fields, and reloads through
 * persistProgress(false). It then checks that the fields are restored and that Continue now sits
 * left of Start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class SaveTest {
    @Test
    public void settingsAreSavedAndReadAtTheNextStartWhereContinueIsOffered() throws Exception {
        Game.waitForScreen(4);
        assertFalse(GameCanvas.hasSaveData);
        GameCanvas.chapter = 3;
        GameCanvas.maxChapter = 4;
        GameCanvas.carnageFlags[1] = true;
        Game.menuTo("Options");
        Game.press(Game.FIRE);
        // choosing Sound Off saves
        Game.press(Game.FIRE);

        // Byte 0 holds the chapter, byte 1 maxChapter, byte 2 the sound setting (0 once it is off)
        // and byte 3 carnageFlags[1] (1 when set).
        RecordStore store = RecordStore.openRecordStore("XIII", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(3, saved[0]);
        assertEquals(4, saved[1]);
        assertEquals(0, saved[2]);
        assertEquals(1, saved[3]);

        // the next start reads it
        GameCanvas.chapter = 1;
        GameCanvas.maxChapter = 1;
        GameCanvas.soundEnabled = true;
        GameCanvas.carnageFlags[1] = false;
        // Called reflectively with false: the load direction, which restores the fields and sets
        // hasSaveData.
        Game.call("persistProgress", new Class<?>[] { boolean.class }, new Object[] { Boolean.FALSE });
        assertEquals(3, GameCanvas.chapter);
        assertEquals(4, GameCanvas.maxChapter);
        assertFalse(GameCanvas.soundEnabled);
        assertTrue(GameCanvas.carnageFlags[1]);
        assertTrue(GameCanvas.hasSaveData);

        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.menuTo("Start");
        // With a save, one LEFT from Start lands on Continue.
        Game.press(Game.LEFT);
        assertEquals("Continue", GameCanvas.mainMenuItems[GameCanvas.menuIndex]);
    }
}
