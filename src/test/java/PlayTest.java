import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The play jobs, each from the main menu's Start through the game's own loading, with keys held. */
@RunWith(InGame.class)
public class PlayTest {
    interface Until {
        boolean done();
    }

    static Sprite me() {
        return GameCanvas.focusSprite;
    }

    static int x() {
        // Positions are 8.8 fixed point, so >> 8 gives pixels: posX 0x2000 is x 32.
        return me().posX >> 8;
    }

    static int y() {
        return me().posY >> 8;
    }

    /**
     * Holds a key (0: none) until the game reaches a state, as a player keeps a key down: holds it
     * again when the game let it go (a stop point, a screen that took no keys) and closes the
     * dialogs on the way with a key that does nothing in play.
     */
    static void play(int key, Until until) throws Exception {
        // Gives up after 400 game frames.
        int end = GameCanvas.frameCount + 400;
        int held = GameCanvas.frameCount;
        if (key != 0) {
            Game.hold(key);
        }
        while (!until.done()) {
            if (GameCanvas.frameCount > end) {
                fail("not reached; at screen " + GameCanvas.screen + " x " + x() + " y " + y() + " state " + me().state + " anim " + me().animId);
            }
            // Play takes keys only on screen 0 and while inputLock is 0.
            boolean taking = GameCanvas.screen == 0 && GameCanvas.inputLock == 0;
            // Dialog screens 18 and 20 are closed with # once they have been up for more than 12
            // frames.
            if ((GameCanvas.screen == 18 || GameCanvas.screen == 20) && GameCanvas.dialogCounter > 12) {
                Game.press(Canvas.KEY_POUND);
            } else if (key != 0 && taking && (GameCanvas.heldKeys == 0 || me().state == 0 && GameCanvas.frameCount > held + 5)) {
                // the key again, as a player presses it again when nothing happens
                Game.release(key);
                Game.hold(key);
                held = GameCanvas.frameCount;
            } else {
                Game.frames(1);
            }
        }
        if (key != 0) {
            Game.release(key);
        }
    }

    /** Starts a chapter from the main menu (Start, the chapter choice) and plays past its intro. */
    static void start(int chapter) throws Exception {
        Game.toMainMenu();
        // Opens the chapter so that the chapter choice offers it.
        if (GameCanvas.maxChapter < chapter) {
            GameCanvas.maxChapter = chapter;
        }
        Game.menuTo("Start");
        Game.press(Game.FIRE);
        while (GameCanvas.chapter != chapter) {
            Game.press(Game.RIGHT);
        }
        // With only chapter 1 open, the first FIRE starts it; otherwise this FIRE confirms the
        // chosen chapter.
        if (GameCanvas.maxChapter > 1) {
            Game.press(Game.FIRE);
        }
        // Screen 9 is the chapter intro, and FIRE leaves it for play on screen 0.
        Game.waitForScreen(9);
        Game.press(Game.FIRE);
        Game.waitForScreen(0);
    }

    /** Puts the player down at a place of the map while the game stands paused, then plays on. */
    static void placePlayer(int px, int py) throws Exception {
        Game.pause();
        // Pixels to 8.8 fixed point.
        me().placeAt(px << 8, py << 8, false);
        Game.press(Game.FIRE);
    }

    /** Reached x. */
    static Until atX(final int px) {
        return new Until() {
            public boolean done() {
                return x() >= px;
            }
        };
    }

    /** Stopped, standing, at x. */
    static Until stopsAt(final int px) {
        return new Until() {
            public boolean done() {
                return x() == px && me().state == 0 && me().animId == 0;
            }
        };
    }

    /** In a state, playing an animation (Sprite: 2 walk, 9 ledge climb, 10 jump, 11 turn, 14 ladder, 17 dead). */
    static Until state(final int state, final int anim) {
        return new Until() {
            public boolean done() {
                return me().state == state && me().animId == anim;
            }
        };
    }

    @Test
    public void moveWalkTurnCrouchCrawlJumpClimbALedgeAndLaddersWithTheViewFollowing() throws Exception {
        start(1);
        // a jump: up, forward and down again
        play(Game.UP, state(10, 5));
        play(0, new Until() {
            public boolean done() {
                return y() < 135;
            }
        });
        play(0, state(0, 0));
        assertEquals(143, y());
        assertTrue(x() > 40);
        // walk east to the crates: the view follows
        play(Game.RIGHT, state(2, 1));
        play(Game.RIGHT, stopsAt(124));
        // cameraSprite.posX is a negative offset, so player x plus camera x gives the player's
        // place on screen.
        int onScreen = x() + (GameCanvas.cameraSprite.posX >> 8);
        // The view has scrolled more than 60 px, and the player stays between 16 and 112 on
        // screen.
        assertTrue(GameCanvas.cameraSprite.posX < -(60 << 8) && onScreen > 16 && onScreen < 112);
        // grab the crates' edge and climb onto them
        play(Game.UP, state(9, 6));
        play(0, state(0, 0));
        assertEquals(127, y());
        // turn
        play(Game.LEFT, state(11, 0));
        // Flag 0x1000000 is set once the player faces west.
        assertTrue((me().flags & 0x1000000) != 0);
        // off the crates, and down
        play(Game.RIGHT, new Until() {
            public boolean done() {
                return x() >= 184 && y() == 143;
            }
        });
        // crouch
        play(Game.DOWN, state(0, 3));
        // Bit 1 of statusFlags is set while crouching.
        assertEquals(1, me().statusFlags & 1);
        // crawl under the wall at x 256 .. 320
        play(Canvas.KEY_NUM9, state(2, 11));
        play(Canvas.KEY_NUM9, atX(330));
        assertEquals(143, y());
        // a ladder up onto the block at x 368 .. 448 (its top at y 80), and the one down on its far side
        play(Game.RIGHT, stopsAt(364));
        play(Game.UP, state(14, 13));
        play(Game.UP, state(11, 14));
        play(0, state(0, 0));
        assertEquals(79, y());
        play(Game.RIGHT, atX(450));
        play(0, state(0, 0));
        play(Game.DOWN, state(14, 13));
        play(Game.DOWN, new Until() {
            public boolean done() {
                return me().state == 0 && y() == 143;
            }
        });

        // the HUD shows the five points of health
        int lit = 0;
        int[] pixel = new int[1];
        for (int i = 0; i < 5; i++) {
            // One pixel per health point, 6 px apart on row 23, x 26..50; the mask drops alpha
            // before the colour compare.
            GameCanvas.hudImage.getRGB(pixel, 0, 1, 26 + 6 * i, 23, 1, 1);
            lit += (pixel[0] & 0xFFFFFF) == 0x40E040 ? 1 : 0;
        }
        assertEquals(5, lit);
    }

    @Test
    public void newGameStartsTheChosenChapterWithItsLoadingBarAndIntroThenPlays() throws Exception {
        Game.toMainMenu();
        GameCanvas.maxChapter = 2;
        Game.menuTo("Start");
        Game.press(Game.FIRE);
        assertEquals(2, GameCanvas.menuMode);
        assertEquals(1, GameCanvas.chapter);
        Game.press(Game.RIGHT);
        assertEquals(2, GameCanvas.chapter);
        // FIRE is held through the loading, so the loading screens can't be skipped by a held key.
        Game.hold(Game.FIRE);
        String screens = "";
        int bars = 0, bar = 0;
        long end = System.currentTimeMillis() + 30000;
        // Polls every 1 ms, for up to 30 s, noting each screen change and each rise of the loading
        // bar on screen 21.
        for (int now; (now = GameCanvas.screen) != 9 && System.currentTimeMillis() < end;) {
            if (!screens.endsWith(" " + now)) {
                screens += " " + now;
            }
            if (now == 21 && GameCanvas.loadPercent > bar) {
                bar = GameCanvas.loadPercent;
                bars++;
            }
            Thread.sleep(1);
        }
        Game.release(Game.FIRE);
        // The last screens before the intro are 3 and then 21.
        assertTrue(screens, screens.endsWith(" 3 21"));
        // The bar must rise in more than 5 steps and pass 9000.
        assertTrue("loading bar steps " + bars + " to " + bar, bars > 5 && bar > 9000);
        Game.waitForScreen(9);
        assertTrue(GameCanvas.textPages[GameCanvas.introPage].startsWith("CHAPTER 2\n"));
        // the player stands on the floor at the script's start, the partner beside
        assertEquals(GameCanvas.playerOne, me());
        assertEquals(32, x());
        assertEquals(143, y());
        assertTrue(GameCanvas.secondaryActive);
        Game.press(Game.FIRE);
        Game.waitForScreen(0);
        play(Game.RIGHT, atX(64));
    }

    @Test
    public void deathTakesALifeAndPlayGoesOnFromTheLastCheckpointUntilNoLivesAreLeft() throws Exception {
        start(1);
        // HQ's dialog, then the checkpoint at x 464 .. 480, reached facing west: where play goes on
        play(0, new Until() {
            public boolean done() {
                return GameCanvas.dialogStates[1] == 1;
            }
        });
        Game.pause();
        // Put down at the checkpoint facing west (flag 0x1000000), as the test later expects on
        // the respawn.
        me().placeAt(472 << 8, 128 << 8, true);
        Game.press(Game.FIRE);
        play(0, new Until() {
            public boolean done() {
                // spawnTargetX is 8.8 fixed point as well, and changes once the checkpoint is
                // taken.
                return GameCanvas.spawnTargetX == 472 << 8;
            }
        });
        assertEquals(2, GameCanvas.dialogStates[1]);
        // on past the "Soldiers ahead" dialog to the mine at x 560, to stand on it until it blows
        final int lives = GameCanvas.lives;
        play(Game.RIGHT, atX(554));
        assertEquals(1, GameCanvas.dialogStates[6]);
        play(0, new Until() {
            public boolean done() {
                return me().state == 17;
            }
        });
        // "DON'T GET YOURSELF KILLED !!" shows while the game over timer runs, lives left
        boolean shown = false;
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.screen != 9 && System.currentTimeMillis() < end) {
            // The game over timer runs before the life is taken.
            shown |= GameCanvas.gameOverTimer > 0 && GameCanvas.lives == lives;
            Thread.sleep(1);
        }
        assertTrue(shown);
        Game.waitForScreen(9);
        // Exactly one life is taken, and the player is back on the floor at the checkpoint, facing
        // west, with timer 5.
        assertEquals(lives - 1, GameCanvas.lives);
        assertEquals(472, x());
        assertEquals(143, y());
        assertTrue((me().flags & 0x1000000) != 0);
        assertEquals(5, me().timer);
        // dialogs seen before the checkpoint stay seen, those after it come again
        assertEquals(2, GameCanvas.dialogStates[1]);
        assertEquals(0, GameCanvas.dialogStates[6]);
        Game.press(Game.FIRE);

        // the last life
        GameCanvas.lives = 0;
        play(Game.RIGHT, atX(554));
        play(0, new Until() {
            public boolean done() {
                return me().state == 17;
            }
        });
        Game.waitForScreen(4);
        assertEquals(0, GameCanvas.menuMode);
        // a new game starts at the chapter's start, not at the checkpoint
        start(1);
        assertTrue(x() < 100);
    }

    /** Drops the player from (px, py) while the game stands paused, as the chapter's start does; returns where it stands. */
    static int landing(int px, int py) {
        // Read straight after placeAt, while paused: the drop to the first solid top happens
        // within the call.
        me().placeAt(px << 8, py << 8, false);
        return y();
    }

    @Test
    public void aFallEndsOnTheFirstSolidTopUnderEitherFootALadderTopHoldsItsRungsDoNot() throws Exception {
        start(1);
        Game.pause();
        assertEquals(143, landing(40, 0));
        // the crates at x 128 .. 176, 16 px high: one foot over them is enough
        assertEquals(127, landing(150, 0));
        // The crates' edges at 128 and 176 count, while one px beyond them, at 127 and 177, does
        // not.
        assertEquals(127, landing(128, 0));
        assertEquals(127, landing(176, 0));
        assertEquals(143, landing(127, 0));
        assertEquals(143, landing(177, 0));
        // the ladder at x 352 .. 368 tops out at y 80, level with the block beside it
        assertEquals(79, landing(400, 0));
        assertEquals(79, landing(360, 0));
        // Started below the ladder's top, the fall passes its rungs down to the floor.
        assertEquals(143, landing(360, 100));
        Game.press(Game.FIRE);
    }

    @Test
    public void theExitEndsTheChapterWithADebriefingOpensAndSavesTheNextAndChapterSevenEndsTheGame() throws Exception {
        start(1);
        // Placed just short of the chapter's exit.
        placePlayer(736, 128);
        play(Game.RIGHT, new Until() {
            public boolean done() {
                return GameCanvas.screen == 10;
            }
        });
        assertEquals(2, GameCanvas.chapter);
        assertEquals(2, GameCanvas.maxChapter);
        assertTrue(GameCanvas.stats[5] > 0);
        // The right soft key leaves the debriefing (screen 10) for the next chapter's intro.
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(9);
        assertTrue(GameCanvas.textPages[GameCanvas.introPage].startsWith("CHAPTER 2\n"));
        RecordStore store = RecordStore.openRecordStore("XIII", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // Record bytes 0 and 1 hold chapter and maxChapter.
        assertEquals(2, saved[0]);
        assertEquals(2, saved[1]);

        start(7);
        placePlayer(600, 128);
        play(0, new Until() {
            public boolean done() {
                return GameCanvas.screen == 17;
            }
        });
        // Chapter 7's exit shows the end text on screen 17 rather than a debriefing.
        assertEquals("THE END\nTHANKS FOR PLAYING", GameCanvas.textPages[0]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(6);
        // The end goes on to the About pages (screen 6), with the chapter back at 1.
        assertEquals(1, GameCanvas.chapter);
        assertTrue(GameCanvas.textPages[0].startsWith("SHOOTER\nVersion"));
    }

    @Test
    public void theRightSoftKeyOrHidingTheGamePausesItsMenuResumesTogglesSoundAsksToExitAndLeaves() throws Exception {
        start(1);
        Game.pause();
        assertEquals("Resume", GameCanvas.pauseMenuItems[0]);
        assertEquals("Menu", GameCanvas.pauseMenuItems[2]);
        assertEquals("Exit", GameCanvas.pauseMenuItems[3]);
        // the game stands still
        int tick = me().frameTick, at = me().posX;
        Game.frames(5);
        assertEquals(tick, me().frameTick);
        assertEquals(at, me().posX);
        // Sound
        boolean sound = GameCanvas.soundEnabled;
        // Sound is the second pause item.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(!sound, GameCanvas.soundEnabled);
        // Exit asks; No comes back
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(23, GameCanvas.screen);
        // The exit question opens on No, and No returns to the pause screen (5).
        Game.press(Game.FIRE);
        assertEquals(5, GameCanvas.screen);
        // Resume
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.screen);
        // a call hides the game: paused when it comes back
        Game.show(Game.blank);
        assertEquals(5, GameCanvas.screen);
        Game.show(GameCanvas.instance);
        Game.frames(3);
        assertEquals(5, GameCanvas.screen);
        // Menu
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(4);
        assertEquals(0, GameCanvas.menuMode);
    }
}
