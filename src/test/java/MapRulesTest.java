import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class MapRulesTest {
    @Test
    public void tileCodesComeFromTheOverlayFirstThenTheBaseLayer() {
        // The map is 2 tiles by 1, and getTileAt takes quarter coordinates, so x runs 0..3 and y
        // 0..1.
        GameCanvas.mapWidth = 2;
        GameCanvas.mapHeight = 1;
        GameCanvas.tileWidthPx = 32;
        GameCanvas.tileCount = 2;
        GameCanvas.mapCells = new byte[] { 1, 3 };
        // tile 1 of a 2-tile-wide set: its four quarter codes sit in columns 2..3
        GameCanvas.tileIndexData = new byte[] { 0, 0, 8, 0, 0, 0, 8, 8 };
        GameCanvas.overlayWidthPx = 16;
        GameCanvas.overlayTileCount = 1;
        // -1 leaves cell 0 without an overlay; cell 1 takes overlay tile 0.
        GameCanvas.overlayCells = new byte[] { -1, 0 };
        GameCanvas.overlayIndexData = new byte[] { 14, 0, 15, 0 };
        assertEquals(8, GameCanvas.getTileAt(0, 0));
        assertEquals(0, GameCanvas.getTileAt(1, 0));
        assertEquals(8, GameCanvas.getTileAt(1, 1));
        // Overlay codes come back with 0xf0 OR'd in, so 14 reads as 0xfe.
        assertEquals(0xf0 | 14, GameCanvas.getTileAt(2, 0));
        assertEquals(0xf0 | 15, GameCanvas.getTileAt(2, 1));
        // an open overlay quarter falls through to the base tile, which is past the set: solid
        assertEquals(8, GameCanvas.getTileAt(3, 0));
        // Quarter x 4 is past the map's 4 quarters and y -1 is above it; both read -1.
        assertEquals(-1, GameCanvas.getTileAt(4, 0));
        assertEquals(-1, GameCanvas.getTileAt(0, -1));
    }
}
