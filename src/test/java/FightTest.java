import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Fight and carnage mode, played in the chapters as a user plays them. */
@RunWith(InGame.class)
public class FightTest {
    /**
     * SOLDIER and SHOT are compared with Sprite.type; ENEMY_SHOT is a bit of a shot's flags.
     */
    static final int SOLDIER = 0x70002, SHOT = 15, ENEMY_SHOT = 0x40000000;

    @Test
    public void aWeaponItemUnlocksItsWeaponKeyZeroCyclesAndSoldiersPatrolSpotShootBackAndDie() throws InterruptedException {
        Game.startChapter(4, false);
        assertFalse(GameCanvas.weaponUnlocked[1]);
        // find matches the exact pixel x, so the soldiers are looked up before anything moves; a
        // miss gives null and a NullPointerException later.
        Sprite player = GameCanvas.playerOne, near = Game.find(SOLDIER, 420), tough = Game.find(SOLDIER, 456);
        Game.walkTo(player, 296);
        assertTrue(GameCanvas.weaponUnlocked[1]);
        assertEquals(32, GameCanvas.ammo[1]);
        assertEquals(1, GameCanvas.weaponIndex);
        // key 0 skips the locked weapons 2 and 3
        Game.press(Canvas.KEY_NUM0);
        assertEquals(0, GameCanvas.weaponIndex);
        // Three more presses at most bring the choice back to weapon 1, and no press may land on
        // the locked 2 or 3.
        for (int i = 0; i < 3 && GameCanvas.weaponIndex != 1; i++) {
            Game.press(Canvas.KEY_NUM0);
            assertTrue(GameCanvas.weaponIndex < 2);
        }
        assertEquals(1, GameCanvas.weaponIndex);

        // the soldiers come into view, patrol, spot the player and shoot
        Game.walkTo(player, 320);
        boolean patrolled = false, spotted = false, shotBack = false;
        long end = Game.deadline(40);
        while (!shotBack) {
            Game.frames(1);
            // posX has 8 fraction bits, so >> 8 is the pixel x: a soldier patrols when in state 18
            // away from its start x.
            patrolled |= near.state == 18 && near.posX >> 8 != 420 || tough.state == 18 && tough.posX >> 8 != 456;
            spotted |= near.state == 19 || near.state == 20 || tough.state == 19 || tough.state == 20;
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite s = GameCanvas.sprites[i];
                shotBack |= s != null && s.type == SHOT && (s.flags & ENEMY_SHOT) != 0;
            }
            Game.within(end, "no soldier shot back");
        }
        assertTrue(patrolled);
        assertTrue(spotted);

        // crouched, the player fires under their shots; the tough one takes two hits
        boolean toughHit = false;
        end = Game.deadline(60);
        while (GameCanvas.stats[1] < 2) {
            // A soldier's timer counts its hit points: the near one is the target until it is
            // down, then the tough one.
            Sprite target = near.timer > 0 ? near : tough;
            if (!target.isInRange(0)) {
                Game.release(Game.DOWN);
                Game.walkTo(player, (player.posX >> 8) + 16);
            }
            Game.hold(Game.DOWN);
            Game.press(Game.FIRE);
            // A timer of 1 on the tough one shows one of its two hits landed.
            toughHit |= tough.timer == 1;
            Game.within(end, "soldiers not killed: " + GameCanvas.stats[1] + "; the tough one at " + (tough.posX >> 8) + " state " + tough.state);
        }
        Game.release(Game.DOWN);
        assertTrue(toughHit);
        assertEquals(30, near.state);
        assertEquals(30, tough.state);
        assertTrue(GameCanvas.ammo[1] < 32);
        // stats[0] counts shots fired, at least the ammo spent: with 20 left, at least 32 - 20 =
        // 12.
        assertTrue(GameCanvas.stats[0] >= 32 - GameCanvas.ammo[1]);
    }

    @Test
    public void theFlyerTakesHitsOnceItComesBackAndItsDeathOpensTheBarrier() throws InterruptedException {
        Game.startChapter(3, false);
        Sprite player = GameCanvas.playerOne, flyer = Game.find(0x230019, -1);
        // its flights over the player, crouched, until it comes back in range (event 3551)
        long end = Game.deadline(60);
        while (flyer.timer > 10) {
            Game.hold(Game.DOWN);
            Game.press(Game.FIRE);
            Game.closeDialog();
            Game.within(end, "the flyer did not come back");
        }
        // It stays in the sky (timer above 10) until it comes back with a timer of 4.
        assertEquals(4, flyer.timer);
        Game.release(Game.DOWN);
        Game.walkTo(player, 150);
        assertTrue(GameCanvas.weaponUnlocked[2]);
        end = Game.deadline(30);
        while (flyer.timer > 0) {
            Game.press(Game.FIRE);
            Game.within(end, "the flyer was not shot down: " + flyer.timer);
        }
        // Two frames let its death state and the barrier's change be applied.
        Game.frames(2);
        assertEquals(35, flyer.state);
        // find gives null while the barrier at 256 keeps its closed type, so this fails then too.
        assertEquals(0x100005, Game.find(0x100005, 256).type);
    }

    @Test
    public void theBossChargeKnocksThePlayerAwayFromIt() throws InterruptedException {
        Game.startChapter(7, false);
        Sprite player = GameCanvas.playerOne, boss = Game.find(0x270004, -1);
        Game.walkTo(player, 300);
        long end = Game.deadline(40);
        int side;
        do {
            // Set every frame, so a drop below 5 after the frame marks a hit in that frame; the
            // loop needs a hit, the charge state 1 and a push.
            player.timer = 5; // its fire would kill the player
            if (boss.state != 1) {
                boss.params[3] = 1; // its next action is a charge (else one in eleven)
            }
            // Taken before the frame, so it is the boss's side at the moment of the hit.
            side = boss.posX - player.posX;
            Game.frames(1);
            Game.within(end, "the charge did not reach the player");
        } while (player.timer == 5 || boss.state != 1 || player.velX == 0); // a shot's hit does not knock back
        // A boss to the right (side > 0) must push the player left (velX < 0), and the other way
        // round.
        assertTrue("knocked back " + player.velX + " with the boss " + side + " away", side > 0 ? player.velX < 0 : player.velX > 0);
    }

    @Test
    public void theBossWakesTakesHitsAndItsDeathOpensTheBarrier() throws InterruptedException {
        Game.startChapter(7, false);
        Sprite player = GameCanvas.playerOne, boss = Game.find(0x270004, -1);
        Game.walkTo(player, 300);
        assertTrue(boss.state != 30);
        Game.hold(Game.DOWN);
        long end = Game.deadline(90);
        while (boss.timer > 0) {
            // the boss's fire and charges would at times kill the player and start the chapter again
            player.timer = 5;
            int toward = boss.posX < player.posX ? Game.LEFT : Game.RIGHT;
            if (!boss.isInRange(0)) {
                // its charge can knock the player back until it is off screen, where no shot reaches it and it
                // stops (sprites update only near the view): the player walks up to it
                Game.release(Game.DOWN);
                Game.walkTo(player, (player.posX >> 8) + (toward == Game.LEFT ? -32 : 32));
                Game.hold(Game.DOWN);
            } else if (((player.flags & 0x1000000) != 0) != (toward == Game.LEFT)) {
                Game.press(toward); // it has run or jumped past the player
            }
            Game.press(Game.FIRE);
            Game.within(end, "the boss was not killed: " + boss.timer);
        }
        Game.release(Game.DOWN);
        // it falls if it was in the air, and its kill is counted where it lands
        end = Game.deadline(10);
        // State 17 is the dead boss on the ground; the kill count is checked only after it.
        while (boss.state != 17) {
            Game.frames(1);
            Game.within(end, "the boss did not land dead");
        }
        assertEquals(1, GameCanvas.stats[1]);
        assertEquals(0x100005, Game.find(0x100005, 560).type);
    }

    @Test
    public void carnageModeGivesEveryWeaponWithAmmoTougherSoldiersAndTheCarnagePalettes() throws InterruptedException {
        Game.toMainMenu();
        Game.menuTo("Secret Code");
        Game.press(Game.FIRE);
        for (char digit : "1984".toCharArray()) {
            // MIDP digit key codes are the characters '0'..'9', so KEY_NUM0 plus the digit's value
            // is its key.
            Game.press(Canvas.KEY_NUM0 + digit - '0');
        }
        Game.waitForScreen(4);
        Game.startChapter(1, true);
        assertTrue(GameCanvas.carnageFlags[0]);
        // From weapon 0, each key 0 press steps to the next weapon, 1, 2 then 3, as all are
        // unlocked here.
        for (int i = 1; i < 4; i++) {
            assertTrue(GameCanvas.weaponUnlocked[i]);
            Game.press(Canvas.KEY_NUM0);
            assertEquals(i, GameCanvas.weaponIndex);
            assertTrue(GameCanvas.ammo[i] > 0);
        }
        // soldiers of one and two hit points get three more, and the tough soldiers' palette
        Sprite soldier = Game.find(SOLDIER, 600), tough = Game.find(SOLDIER, 720);
        assertEquals(4, soldier.timer);
        assertEquals(5, tough.timer);
        assertEquals(1, soldier.params[10]);
        SpriteSheet soldiers = SpriteSheet.getInstance(21);
        assertEquals(0x405020, pixel(soldiers.images[soldiers.frameCount * GameCanvas.frameSpans[0][soldier.params[10]]]));
        // the player's sheet is built with its carnage palette, the lives icon drawn with it
        assertEquals(0xC02020, pixel(SpriteSheet.getInstance(19).images[0]));
        assertEquals(1, SpriteSheet.getInstance(17).paletteIndex);
    }

    static int pixel(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[1];
        // Samples the centre pixel; the mask drops the alpha byte so it compares as plain RGB.
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Fires once and waits until the shot is gone: its x and timer at its last update (a removed sprite is not updated). */
    static int[] fireAndFollow() throws InterruptedException {
        Sprite shot = null;
        long end = Game.deadline(10);
        while (shot == null) {
            Game.press(Game.FIRE);
            shot = Game.find(SHOT, -1);
            Game.within(end, "no shot");
        }
        // No deadline here: it relies on every shot being removed at a wall or at the end of its
        // range.
        while (present(shot)) {
            Game.frames(1);
        }
        // The removed sprite keeps the values of its last update, which are the ones returned.
        return new int[] { shot.posX >> 8, shot.timer };
    }

    static boolean present(Sprite sprite) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aShotStopsAtAWallInItsWayAndFliesItsFullRangeOverIt() throws InterruptedException {
        Game.startChapter(1, false);
        // the crates at x 128..175 fill the row at y 128..143: a standing shot (y 124) passes over them
        int[] standing = fireAndFollow();
        assertTrue(standing[0] > 140);
        assertEquals(0, standing[1]); // it ran out of its range
        Game.hold(Game.DOWN);
        // Two frames so the crouch has taken effect before the shot is fired.
        Game.frames(2);
        int[] crouched = fireAndFollow();
        Game.release(Game.DOWN);
        assertTrue(crouched[0] < 128);
        // A timer still above 1 shows the wall stopped it before its range ran out.
        assertTrue(crouched[1] > 1);
    }
}
