/*
 * Checks the game's music through GameCanvas.players and its track queue. The title track
 * (players[3]) plays to its end, and a queued track becomes current within two frames. While
 * trackPlaying is true, track 8 is not queued, but track 4 replaces the playing track 5. Once
 * sound is off in Options, nothing is queued. The private trackPlaying flag is reached by
 * reflection, and both waits share one ten-second deadline, so a player that never ends fails an
 * assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class SoundTest {
    @Test
    public void titleMusicPlaysToItsEndThenEffectsPlayUntilSoundIsOff() throws Exception {
        Game.waitForScreen(4);
        Player title = GameCanvas.players[3];
        // Both loops below check this same deadline, so together they take at most ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (title.getState() != Player.STARTED && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertEquals(3, GameCanvas.currentTrack);
        // MicroEmulator's players send no STARTED; a phone's would have set this
        Field playing = GameCanvas.class.getDeclaredField("trackPlaying");
        playing.setAccessible(true);
        // With the flag set by hand, the loop below can see the game clear it when the title track
        // ends.
        playing.setBoolean(GameCanvas.instance, true);
        while (playing.getBoolean(GameCanvas.instance) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("END_OF_MEDIA reaches playerUpdate", playing.getBoolean(GameCanvas.instance));

        GameCanvas.instance.queueTrack(7);
        Game.frames(2);
        assertEquals(7, GameCanvas.currentTrack);
        // A pendingTrack of -1 after two frames shows the queue was emptied when track 7 started.
        assertEquals(-1, GameCanvas.pendingTrack);
        assertFalse(GameCanvas.instance.soundFailed);

        // playing music is not cut by an effect, but by the next music, as at a chapter's start
        GameCanvas.instance.queueTrack(5);
        Game.frames(2);
        assertEquals(5, GameCanvas.currentTrack);
        playing.setBoolean(GameCanvas.instance, true);
        GameCanvas.instance.queueTrack(8);
        // Nothing is left pending, so track 8 is dropped while music plays rather than waiting for
        // it to end.
        assertEquals(-1, GameCanvas.pendingTrack);
        GameCanvas.instance.queueTrack(4);
        Game.frames(2);
        assertEquals(4, GameCanvas.currentTrack);

        Game.menuTo("Options");
        // Two presses of key 5 in Options leave soundEnabled false; after that, queueTrack(8)
        // leaves nothing pending.
        Game.press(Canvas.KEY_NUM5);
        Game.press(Canvas.KEY_NUM5);
        assertFalse(GameCanvas.soundEnabled);
        GameCanvas.instance.queueTrack(8);
        assertEquals(-1, GameCanvas.pendingTrack);
    }
}
