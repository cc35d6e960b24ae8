/*
 * Loads the test archive "/pages" and checks GameCanvas's entry table and its text-page parser.
 * The table has two entries, of 50 and 0 bytes. The private loadTextPages is called through
 * Game.call, and its pages and dialog flags are compared with the expected split. The expected
 * first page is built from the MIDlet-Version property at test time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The archive table and the text pages, over a small archive of the tests' own (test resource "pages"). */
@RunWith(InGame.class)
public class TextPagesTest {
    @Test
    public void theLastOffsetOnlyMarksTheEndOfTheLastEntry() {
        GameCanvas.loadResourceTable("/pages");
        // Only two entries: as the test's name says, the table's last offset only marks where the
        // last entry ends.
        assertEquals(2, GameCanvas.resourceCount);
        assertEquals(50, GameCanvas.readResource(0).length);
        // A zero-length entry gives an empty array; null is only for indexes outside 0 to
        // resourceCount - 1.
        assertEquals(0, GameCanvas.readResource(1).length);
        assertNull(GameCanvas.readResource(2));
        assertNull(GameCanvas.readResource(-1));
    }

    @Test
    public void anEmptyLineClosesAPageAndHashSetsItsDialogStyle() throws Exception {
        GameCanvas.loadResourceTable("/pages");
        Game.call("loadTextPages", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(0) });
        String version = cMIDlet.midlet.getAppProperty("MIDlet-Version");
        assertArrayEquals(new String[] { "First line\nsecond " + version, "Page two" }, GameCanvas.textPages);
        // One flag per page, in page order: 3 for the first page and 0 for the second.
        assertArrayEquals(new int[] { 3, 0 }, GameCanvas.dialogFlags);
    }
}
