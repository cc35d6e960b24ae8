import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class SuspendTest {
    @Test
    public void aHiddenGameStopsDrawingAndTakesKeysWhenShownAgain() throws InterruptedException {
        Game.waitForScreen(4);
        Game.show(Game.blank);
        int drawn = GameCanvas.stateTimer;
        Game.frames(5);
        assertEquals(drawn, GameCanvas.stateTimer);

        Game.show(GameCanvas.instance);
        Game.frames(2);
        assertTrue(GameCanvas.stateTimer > drawn);
        Game.menuTo("About");
    }
}
