import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Items, level objects, dialogs and the partner, played in the chapters; then the rules they rest on. */
@RunWith(InGame.class)
public class LevelObjectsTest {
    /**
     * A barrier switches between these two types as it closes and opens.
     */
    static final int BARRIER_CLOSED = 0x120005, BARRIER_OPEN = 0x100005, SOLDIER = 0x70002;

    @Test
    public void itemsOnTheFloorAndOnTopOfTheBlockGiveAmmoAndFullHealth() throws InterruptedException {
        Game.startChapter(5, false);
        Sprite player = GameCanvas.playerOne;
        Game.walkTo(player, 310);
        assertTrue(GameCanvas.weaponUnlocked[3]);
        assertEquals(3, GameCanvas.ammo[3]);
        Game.walkTo(player, 340);
        assertEquals(6, GameCanvas.ammo[3]);
        // up the ladder onto the block, where the full health kit lies
        Game.walkTo(player, 376);
        // Lowered so that the full health kit shows as a timer of 5 after it.
        player.timer = 2;
        Game.hold(Game.UP);
        long end = Game.deadline(20);
        while (player.posY >> 8 != 79 || player.state != 0) {
            Game.frames(1);
            Game.within(end, "not on top of the block: " + (player.posX >> 8) + "," + (player.posY >> 8) + " state " + player.state);
        }
        Game.release(Game.UP);
        Game.walkTo(player, 420);
        assertEquals(5, player.timer);
    }

    @Test
    public void aCameraHoldOpensTheGateByItsEventAndAZoneClosesTheOtherBehindThePlayer() throws InterruptedException {
        Game.startChapter(4, false);
        Sprite player = GameCanvas.playerOne, gate = Game.find(BARRIER_CLOSED, 224), trap = Game.find(BARRIER_OPEN, 304);
        Game.walkTo(player, 180);
        // zone 160 turned the camera hold on: the view goes to the gate, whose event 2010 opens it
        assertTrue(GameCanvas.followingCamera);
        // Targets are fixed point like posX: 224 << 8 = 57344.
        assertEquals(224 << 8, GameCanvas.cameraTarget[0]);
        assertEquals(BARRIER_OPEN, gate.type);
        Game.walkTo(player, 250);
        long end = Game.deadline(10);
        while (GameCanvas.followingCamera) {
            Game.frames(1);
            Game.within(end, "the camera hold did not end");
        }
        // zone 336 closes the barrier at 304 behind the player, which then stops a walk back
        Game.walkTo(player, 344);
        assertEquals(BARRIER_CLOSED, trap.type);
        Game.hold(Game.LEFT);
        // Twenty frames walking left must leave the player right of the closed barrier at 304.
        Game.frames(20);
        Game.release(Game.LEFT);
        assertTrue(player.posX >> 8 > 304);
    }

    @Test
    public void aZoneTogglesThePropsAnimationAndTheBlinkingTrapCyclesItsFrames() throws InterruptedException {
        Game.startChapter(5, false);
        Sprite player = GameCanvas.playerOne, prop = Game.find(12, 176), other = Game.find(12, 208), trap = Game.find(0x100008, 256);
        assertEquals(0, prop.animId);
        assertEquals(1, other.animId);
        Game.walkTo(player, 150);
        assertEquals(1, prop.animId);
        assertEquals(0, other.animId);
        boolean[] seen = new boolean[4];
        long end = Game.deadline(20);
        while (!(seen[0] && seen[1] && seen[2] && seen[3])) {
            Game.frames(1);
            // frameIndex is used as an index, so a trap frame outside 0..3 ends the test with an
            // exception.
            seen[trap.frameIndex] = true;
            Game.within(end, "trap frames seen: " + seen[0] + seen[1] + seen[2] + seen[3]);
        }
    }

    @Test
    public void anExplosiveGoesOffAfterThePlayerStepsOverItAndAHazardHurtsAndThrowsBack() throws InterruptedException {
        Game.startChapter(7, false);
        Sprite player = GameCanvas.playerOne;
        // placed as the script's steps 6 and 50 place them
        Game.pause();
        // Created while paused, between updates of the game thread.
        Sprite explosive = new Sprite(6, 1, GameCanvas.cameraSprite, 60, 143, 0, 3, new int[] { 20 });
        Sprite hazard = new Sprite(0x100017, 15, GameCanvas.cameraSprite, 140, 143, 31, 0, new int[] { 40, 0, 0 });
        Game.resume();
        Game.walkTo(player, 110);
        assertTrue(explosive.active);
        Game.waitFor(explosive, 11, "the explosive did not go off");
        assertSame(SpriteSheet.getInstance(0), explosive.sheet);
        // The blast left the player's health untouched.
        assertEquals(5, player.timer);
        Game.hold(Game.RIGHT);
        int reached = 0;
        long end = Game.deadline(10);
        // Walks into the hazard until its hit lowers the timer from 5.
        while (player.timer == 5) {
            reached = Math.max(reached, player.posX >> 8);
            Game.frames(1);
            Game.within(end, "the hazard did not hurt");
        }
        Game.release(Game.RIGHT);
        Game.frames(8);
        assertEquals(4, player.timer);
        // Thrown back: the x now is left of the furthest x reached.
        assertTrue(player.posX >> 8 < reached);
        // off by its kind's event, it lets the player pass
        Game.pause();
        // Run while paused, like the sprites above, so no frame runs in the middle of it.
        GameCanvas.runEvent(2040);
        Game.resume();
        Game.walkTo(player, 180);
        assertEquals(4, player.timer);
        assertFalse(hazard.active);
    }

    @Test
    public void upOnTheLiftPadRidesItToItsTarget() throws InterruptedException {
        Game.startChapter(2, false);
        Sprite player = GameCanvas.playerOne;
        // zone 480 starts the timed scene in which the player is not in control, event 700 ends it
        long end = Game.deadline(40);
        while (player.params[5] != 0x302) {
            // The key is sent again whenever the game has let go of it and takes keys.
            if ((GameCanvas.heldKeys & 16) == 0 && GameCanvas.inputLock == 0) {
                Game.display().keyPressed(Game.RIGHT);
            }
            Game.frames(1);
            Game.closeDialog();
            Game.within(end, "the scene did not start");
        }
        Game.release(Game.RIGHT);
        end = Game.deadline(40);
        // The scene is over once control is back with the player and it has mode 0 and state 0.
        while (GameCanvas.focusSprite != player || player.params[5] != 0 || player.state != 0) {
            Game.frames(1);
            Game.closeDialog();
            Game.within(end, "the scene did not end");
        }
        Game.walkTo(player, 586);
        Game.press(Game.UP);
        end = Game.deadline(10);
        while (player.posX >> 8 != 640) {
            Game.frames(1);
            Game.within(end, "the lift did not go: " + (player.posX >> 8) + "," + (player.posY >> 8));
        }
        assertTrue(player.posY >> 8 < 80);
    }

    @Test
    public void aZoneOpensABubbleWithItsTextAndAKeyClosesIt() throws InterruptedException {
        Game.startChapter(2, false);
        Sprite player = GameCanvas.playerOne;
        Game.hold(Game.RIGHT);
        long end = Game.deadline(20);
        while (GameCanvas.screen != 18) {
            Game.frames(1);
            Game.within(end, "no bubble");
        }
        Game.release(Game.RIGHT);
        assertEquals("Wait here.", GameCanvas.textPages[GameCanvas.dialogIndex]);
        assertEquals(0, GameCanvas.dialogFlags[GameCanvas.dialogIndex]);
        // play stops while it is open; without a key it would close after twice its length in frames
        int x = player.posX;
        // Thirteen frames: past the 12 after which the bubble takes a key, and play has not moved
        // the player.
        Game.frames(13);
        assertEquals(18, GameCanvas.screen);
        assertEquals(x, player.posX);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(0, GameCanvas.dialogPhase);
        // Under 2 × 10 = 20 frames, so the key closed it, not its time.
        assertTrue(GameCanvas.dialogCounter < 2 * "Wait here.".length());
        end = Game.deadline(5);
        while (GameCanvas.screen != 0) {
            Game.frames(1);
            Game.within(end, "the bubble did not close");
        }
        assertFalse(GameCanvas.dialogShown);
    }

    @Test
    public void thePartnerFollowsWaitsAndTakesOverByTheZonesEvents() throws InterruptedException {
        Game.startChapter(2, false);
        Sprite player = GameCanvas.playerOne, partner = GameCanvas.playerTwo;
        assertEquals(0x801, partner.params[5]);
        Game.walkTo(player, 120);
        assertTrue(partner.posX >> 8 > 60);
        // zone 96: event 701, the partner waits
        assertEquals(0x302, partner.params[5]);
        int waited = partner.posX;
        Game.walkTo(player, 250);
        // The waiting partner does not move while the player walks on.
        assertEquals(waited, partner.posX);
        // zone 272: event 700, it follows again
        Game.walkTo(player, 320);
        assertEquals(0x801, partner.params[5]);
        assertTrue(partner.posX > waited);
        // zone 336: event 750, the keys move the partner and the player follows it
        Game.walkTo(player, 330);
        Game.closeDialog();
        assertSame(partner, GameCanvas.focusSprite);
        assertEquals(0x801, player.params[5]);
        int from = player.posX;
        Game.walkTo(partner, 420);
        assertTrue(player.posX > from);
        // zone 432: event 700, back to the player
        Game.walkTo(partner, 424);
        long end = Game.deadline(10);
        while (GameCanvas.focusSprite != player) {
            Game.frames(1);
            Game.within(end, "control did not come back");
        }
        assertEquals(0, player.params[5]);
    }

    @Test
    public void theFollowingPartnerShootsAtSoldiersNearItAfterTheTimedHandOvers() throws InterruptedException {
        Game.startChapter(6, false);
        Sprite player = GameCanvas.playerOne, partner = GameCanvas.playerTwo;
        // zone 128 starts the timed events 751..761 and 750: the partner takes over, the player runs by its modes
        Game.walkTo(player, 130);
        boolean partnerLed = false, ranRight = false, ranLeft = false;
        long end = Game.deadline(40);
        // The hand-overs end with the partner in control, the player following (0x801) and the
        // partner in mode 0.
        while (!(GameCanvas.focusSprite == partner && player.params[5] == 0x801 && partner.params[5] == 0)) {
            // Taken before the frame to tell which way the player ran in it.
            int x = player.posX;
            Game.frames(1);
            Game.closeDialog();
            partnerLed |= GameCanvas.focusSprite == partner;
            ranRight |= player.params[5] == 0x803 && player.posX > x;
            ranLeft |= player.params[5] == 0x804 && player.posX < x;
            Game.within(end, "the hand-overs did not end with the partner in control");
        }
        assertTrue(partnerLed && ranRight && ranLeft);
        Game.walkTo(partner, 430);
        assertSame(player, GameCanvas.focusSprite);
        // the partner follows (mode 0x801) and fires at the soldiers ahead on its own; their fire would
        // at times kill the player, who would start again at the checkpoint, away from them, so the
        // player walks on in steps and its health is kept up
        int shots = GameCanvas.stats[0];
        end = Game.deadline(40);
        // Ends when the partner reaches state 4; every 40th frame the player also steps nearer
        // past 540.
        for (int frame = 1; partner.state != 4; frame++) {
            player.timer = 5;
            // past 540, a soldier that spots the player 56 to 80 px away stops there to fire, at
            // times beyond the partner's 96 px reach: the player goes nearer
            if (player.posX >> 8 < 540 || frame % 40 == 0) {
                Game.walkTo(player, (player.posX >> 8) + 16);
            }
            Game.frames(1);
            Game.within(end, "the partner did not shoot; at " + (partner.posX >> 8) + ", mode " + partner.params[5] + ", player at " + (player.posX >> 8));
        }
        // The partner's shots are not counted with the player's.
        assertEquals(shots, GameCanvas.stats[0]);
    }

    @Test
    public void itemsArePickedUpOnTheGroundHealthUpToFiveALifeAndAWeaponWithItsAmmo() throws InterruptedException {
        Game.startChapter(7, false);
        Sprite player = GameCanvas.playerOne;
        // One below full, so the health item's raise to 5 shows.
        player.timer = 4;
        int lives = GameCanvas.lives;
        for (int kind : new int[] { 7, 9, 1 }) {
            Game.pause();
            Sprite item = new Sprite(18, 7, GameCanvas.cameraSprite, player.posX >> 8, 100, 31, 3, new int[] { kind });
            Game.resume();
            // State 32 marks an item picked up.
            Game.waitFor(item, 32, "item " + kind + " not picked up");
        }
        assertEquals(5, player.timer);
        assertEquals(lives + 1, GameCanvas.lives);
        assertTrue(GameCanvas.weaponUnlocked[1]);
        assertEquals(32, GameCanvas.ammo[1]);
        assertEquals(1, GameCanvas.weaponIndex);
    }

    @Test
    public void eventsSwitchObjectsByKindStartAndStopWavesAndFadeWhileControlNeedsAPartner() throws InterruptedException {
        Game.startChapter(7, false);
        Sprite player = GameCanvas.playerOne, barrier = Game.find(BARRIER_CLOSED, 560);
        Game.pause();
        // While paused: 2030 leaves the barrier at 560 closed, 2031 opens it and 1031 closes it
        // again.
        GameCanvas.runEvent(2030);
        assertEquals(BARRIER_CLOSED, barrier.type);
        GameCanvas.runEvent(2031);
        assertEquals(BARRIER_OPEN, barrier.type);
        assertFalse(barrier.active);
        GameCanvas.runEvent(1031);
        assertEquals(BARRIER_CLOSED, barrier.type);
        assertTrue(barrier.active);
        GameCanvas.runEvent(4031);
        assertEquals(0, barrier.animId);
        // no partner in this chapter: the 750s change nothing
        GameCanvas.runEvent(751);
        assertSame(player, GameCanvas.focusSprite);
        assertEquals(0, player.params[5]);
        GameCanvas.runEvent(602);
        assertEquals(2, GameCanvas.spawnSide);
        GameCanvas.runEvent(650);
        Game.resume();
        // soldiers come in from the right edge of the view while the view fades in from the edges
        long end = Game.deadline(20);
        Sprite soldier = null;
        // The soldier is found in the condition itself and kept for the flag check below.
        while ((soldier = Game.find(SOLDIER, -1)) == null || GameCanvas.fadeAmount < 18) {
            Game.frames(1);
            Game.within(end, "no wave soldier, or no fade: " + GameCanvas.fadeAmount);
        }
        assertTrue((soldier.flags & 0x20000000) != 0);
        Game.pause();
        GameCanvas.runEvent(600);
        GameCanvas.runEvent(651);
        Game.resume();
        end = Game.deadline(10);
        // Stops once the next step would reach 0 or less: amount 2 and direction -2 end it.
        while (GameCanvas.fadeAmount + GameCanvas.fadeDirection > 0) {
            Game.frames(1);
            Game.within(end, "no fade back");
        }
        // Event 600 set the spawn side back to 0.
        assertEquals(0, GameCanvas.spawnSide);
    }
}
