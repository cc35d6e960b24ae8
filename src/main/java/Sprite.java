/*
 * Models one object of the game world and drives it each tick: key-driven and scripted figures,
 * patrolling and shooting hostiles, a hovering shooter, shots, pickups, trigger zones and
 * short-lived effects share this class and are told apart by type. Positions and speeds are fixed
 * point with eight fraction bits, so 256 units are one pixel and 2048 units one 8-pixel map tile.
 * The constructor registers the sprite with GameCanvas and lays out the per-type params array;
 * update dispatches on type to an update routine, which moves the sprite against map tiles read
 * through GameCanvas and collides it with other sprites through getBounds and rectsOverlap. Range
 * tests read rangeMask as updateRange last wrote it, and paint with drawFrame both draws the frame
 * and advances the animation, so frame timing follows painting. getBounds hands out one reused
 * array per sprite, and the static scan fields carry results from scanForSurface to
 * resolveTileCollision.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

final class Sprite {

    /**
     * Horizontal position in 1/256 pixel: the constructor shifts its pixel argument left by 8, so
     * pixel 10 is stored as 2560, posX >> 8 is the pixel and posX >> 11 the 8-pixel tile column.
     * Drawing and range tests add the positions of every sprite up the parent chain.
     */
    int posX;
    int posY;
    /**
     * Per-tick speed in the same units, so 1024 moves four pixels a tick. Type 6 keeps its
     * detonation threshold here instead, and type 15 derives its lifetime from it in the
     * constructor.
     */
    int velX;
    int velY;
    /**
     * Kind of sprite, matched exactly by the constructor, update and paint. Scans over other
     * sprites also test bit groups: 0x10000, 0x20000, 0x40000 and 0x200000 decide which sprites
     * they consider. 458754 is 0x70002 and carries the first three bits, 2555908 is 0x270004 and
     * 2293785 is 0x230019.
     */
    int type;
    /**
     * Behaviour bits: 0x1000000, the mirror bit, swaps the side getBounds puts the frame offset on
     * and for most types sends walking and shots toward smaller x; 0x2000000 flips the box
     * vertically; 0x4000000 hides the frame in drawFrame; 0x8000000 stops drawFrame advancing the
     * animation; 0x10000000 lets it advance while the canvas is hidden or a dialog shows;
     * 0x20000000 makes updateRange report every channel; 0x40000000 marks shots that hit the focus
     * sprite and makes the hovering type fire.
     */
    int flags;
    /**
     * Reward selector read by updateItem, values 1 to 9; other types keep one constructor argument
     * here.
     */
    int pickupKind;
    /**
     * Bit 1 answers isInRange(1), bit 2 isInRange(2) and bit 4 any other channel. updateRange
     * rewrites it; the constructor starts it at 7, so a fresh sprite counts as in range on every
     * channel until updateRange first runs.
     */
    int rangeMask;
    int state;
    /**
     * Bit 0x10 means off the ground: stepMovement and stepFall set it when no solid tile lies
     * under the feet and clear it on landing. Bit 1 selects the alternative stance animations (3,
     * 4, 10) and the faster speed in startMoving; bit 2 is set by applyHit and bit 4 at random for
     * the 0x70002 type.
     */
    int statusFlags;
    /**
     * Hit points for types that take damage, where applyDamage, onHit and applyHit subtract from
     * it and zero or less counts as dead; for other types a lifetime countdown or a tick counter.
     */
    int timer;
    /**
     * Key mask of the last horizontal direction updatePlayerInput acted on, or 0 when no direction
     * key was down, so a held key keeps its meaning from one tick to the next.
     */
    int lastDirKeys;
    SpriteSheet sheet;
    /**
     * Current sequence in sheet: sequenceCounts holds two ints per sequence, frame count then
     * first row, and each row of sequenceFrames is four bytes, image index, duration, event tick
     * and event value.
     */
    int animId;
    int frameIndex;
    /**
     * Paints spent on the current frame; drawFrame moves to the next frame once it reaches the
     * duration byte. A negative start delays the first step, as updateLaunch uses to stagger its
     * explosions.
     */
    int frameTick;
    int group;
    /**
     * Left, top, right and bottom in 1/256 pixel, refilled by every getBounds call and returned
     * directly, so a caller that changes entries changes this array until the next getBounds on
     * this sprite.
     */
    int[] boundsCache;
    /**
     * On/off switch for trigger-like types; updateEventZone, updateHazard, updateTeleportPad,
     * updateTrigger and the timed types do nothing, or idle, while it is false.
     */
    boolean active = false;
    /**
     * Per-type state whose length and slot meaning the constructor sets; types 3, 6, 18 and
     * 1179653 leave it null, so code reading params must only run for types that allocate it.
     */
    int[] params;
    /**
     * Sprite whose position offsets this one; drawFrame and updateRange sum posX and posY over the
     * whole chain, and placeAt moves the parent to bring the focus sprite into view.
     */
    Sprite parent;
    int initialTimer;
    /**
     * Copy of flags taken at the hovering type's last drop; a new pair is dropped only once the
     * mirror bit differs from this copy.
     */
    int lastFlags;

    /**
     * Results of scanForSurface, shared by every sprite and read by resolveTileCollision straight
     * after the scan; scanDistance 0 means no free spot within 15 pixels.
     */
    static int scanDistance;
    static int scanDirX;
    static int scanDirY;

    /**
     * Leaves every field at its default and, unlike the other constructor, neither registers the
     * sprite nor creates a sheet or bounds array.
     */
    Sprite() {
    }

    /**
     * Builds a sprite at pixel (posX, posY) and copies what it needs from the caller's params into
     * fields and a fresh this.params laid out for the type. The argument array is only read, so
     * callers reuse one array for several spawns, as updateFlyer does after changing pos[5].
     * overrideSheetId picks the SpriteSheet and initialState becomes state.
     */
    Sprite(int type, int overrideSheetId, Sprite parent, int posX, int posY, int initialState, int group, int[] params) {
        lastDirKeys = 0;
        // Pixel coordinates become fixed point here; every other position in the class stays in
        // 1/256-pixel units.
        this.posX = posX << 8;
        this.posY = posY << 8;
        this.type = type;
        rangeMask = 7;
        state = initialState;
        this.parent = parent;
        sheet = SpriteSheet.getInstance(overrideSheetId);
        boundsCache = new int[4];
        this.group = group;
        // Registration comes before the type switch, so even a type with no case below sits in the
        // canvas list.
        GameCanvas.addSprite(this);
        switch (this.type) {
            case 1:
                // Type 1 gets an empty six-slot array: placeAt fills slots 0 to 3, onHit uses slot
                // 0 as a hit cooldown and slot 2 as a death mode, updateGround reads slot 5 as the
                // control mode (0 for key input) and slot 4 counts ticks in animation 16.
                this.params = new int[6];
                return;
            case 3:
                // Type 3 is mirrored when params[1] is nonzero and takes its palette from
                // params[3].
                if (params[1] != 0) {
                    flags |= 0x1000000;
                }
                setAnim(0);
                sheet.paletteIndex = params[3];
                return;
            case 6:
                // Type 6 keeps its detonation threshold in velX and updateExplosive fires once
                // timer passes it. A zero threshold leaves it active; any other value marks it
                // inactive and sets 0x8000000 so drawFrame holds its frame.
                velX = params[0];
                active = velX == 0;
                if (!active) {
                    flags |= 0x8000000;
                }
                return;
            case 11:
                // Type 11 plays its sequence once: update sets this.params[0] to 1 on the last
                // frame and removes the sprite on the following tick.
                this.params = new int[1];
                this.params[0] = 0;
                sheet.paletteIndex = params[2];
                if (params != null) {
                    setAnim(params[0]);
                    flags |= params[1];
                }
                return;
            case 12:
                // Type 12 starts on frame params[1] with timer 1, keeps params[4] in
                // this.params[0] and its reward in pickupKind; paint hides it whenever frameIndex
                // is 1.
                this.params = new int[1];
                // Sheet 16 picks its first animation from GameCanvas.scriptFlag instead of from
                // params[0].
                if (overrideSheetId == 16) {
                    if (GameCanvas.scriptFlag) {
                        setAnim(1);
                    } else {
                        setAnim(0);
                    }
                } else {
                    setAnim(params[0]);
                }
                frameIndex = params[1];
                timer = 1;
                pickupKind = params[3];
                this.params[0] = params[4];
                return;
            case 15:
                // Type 15 layout: this.params[0] is the weapon or shot kind (also the animation),
                // [1] gravity added to velY each tick, [2] a paint counter, [4] set to 1 on
                // hitting certain targets, [6] a skip-first-paint switch and [7] the spawn x.
                this.params = new int[8];
                setAnim(params[1]);
                this.params[0] = params[1];
                velX = params[2];
                velY = params[3];
                this.params[1] = params[4];
                this.params[2] = 0;
                flags |= 0x20000000;
                flags |= params[5];
                // A nonzero subtype sets 0x40000000: updateLaunch then tests the shot against the
                // focus sprite and skips sprites with type bit 0x10000, paint blinks it with
                // palette 2, and the explosion spares those sprites.
                if (params[0] != 0) {
                    flags |= 0x40000000;
                }
                // The spawn x lets updateLaunch clip the box of a shot without 0x40000000 so it
                // never reaches back past where it started.
                this.params[7] = this.posX;
                if (params.length >= 7) {
                    // paint clears this switch on its first call and draws nothing that time, so
                    // the shot is first seen after one move.
                    this.params[6] = params[6];
                } else {
                    this.params[6] = 0;
                }
                // Each living 0x40000 sprite without 0x200000 that is in channel-0 range, is not
                // walking at speed 768 and is not in state 1 is put into state 19, with its
                // counter params[5] reset, the state updateSoldier uses to turn toward and attack
                // the focus sprite.
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    Sprite other = GameCanvas.sprites[i];
                    if (other == null || (other.type & 0x40000) == 0 || (other.type & 0x200000) != 0 || other.timer <= 0 || !other.isInRange(0) || other.params[8] == 768 || other.state == 1) {
                        continue;
                    }
                    other.params[5] = 0;
                    other.state = 19;
                }
                this.params[5] = this.posX;
                // Stepping back by one velocity means the first updateLaunch move lands the shot
                // exactly on the spawn point.
                this.posX -= velX;
                this.posY -= velY;
                if (params[1] == 2) {
                    timer = 6;
                    return;
                } else if (velX >> 8 != 0) {
                    // Lifetime covers about 128 pixels: velX 2048 is 8 pixels a tick, so timer is
                    // 128 / 8 = 16; the sign is dropped by Math.abs. Shots slower than one pixel a
                    // tick live 15 ticks and kind 2 lives 6.
                    timer = Math.abs(128 / (velX >> 8));
                    return;
                } else {
                    timer = 15;
                    return;
                }
            case 18:
                // Pickup: it starts with timer 0 because updateItem reuses timer to count the rise
                // and blink steps after collection.
                pickupKind = params[0];
                setAnim(0);
                timer = 0;
                return;
            case 22:
                // Short effect: this.params[0..1] hold its unjittered position, advanced by velX
                // and velY each tick, and timer is its lifetime in ticks.
                this.params = new int[2];
                this.params[0] = this.posX;
                this.params[1] = this.posY;
                setAnim(params[0]);
                timer = params[1];
                velX = params[2];
                velY = params[3];
                flags |= 0x20000000;
                return;
            case 458754:
                int attempts = 0;
                // Snaps the feet to a 16-pixel row: (y + 8) is rounded down to a multiple of 16,
                // then one pixel is taken off. Pixel 37 gives 45, rounded to 32, ending at 31.
                this.posY = (this.posY + 0x800 & 0xfffff000) - 256;
                // 0x70002 layout: [0] and [1] left and right patrol limits in pixels, [2] and [3]
                // pause lengths (constructor arguments 3 and 2, swapped), [5] a shared counter,
                // [6] patrol phase, [7] spawn y, [8] walking speed, [10] palette, [11] a limit
                // mode and [12] a cooldown.
                this.params = new int[13];
                this.params[0] = params[0];
                this.params[1] = params[1];
                this.params[3] = params[2];
                this.params[2] = params[3];
                // With params[8] zero the sprite is dropped onto the floor now; otherwise it keeps
                // its height and gets an upward speed of params[8] pixels a tick.
                if (params[8] == 0) {
                    // let the sprite fall onto the ground, at most 100 steps
                    do {
                        // stepFall returns false once the sprite rests on ground, and the 100-step
                        // cap stops an endless drop where there is no floor.
                        if (!stepFall() || ++attempts >= 100) {
                            break;
                        }
                    } while (true);
                } else {
                    // The unary minus binds first, so params[8] of 1 gives -1 << 8, an upward
                    // speed of -256.
                    velY = -params[8] << 8;
                }
                // Lifts the sprite out of any solid tile the snap or the drop left it in.
                escapeWall();
                // Only a value whose two low bits are both set passes, one chance in four.
                if ((GameCanvas.random.nextInt() & 3) > 2) {
                    statusFlags |= 4;
                }
                // Movement mode: 0 walks at 256 (one pixel a tick), 1 at 768, 2 stands with speed
                // 0 (updatePatrol parks it in state 30), and 4 stays in low stance (bit 1,
                // animation 10) in the stationary state 1.
                switch (params[4]) {
                    case 0:
                        this.params[8] = 256;
                        break;
                    case 1:
                        this.params[8] = 768;
                        break;
                    case 2:
                        this.params[8] = 0;
                        setAnim(0);
                        break;
                    case 4:
                        this.params[8] = 0;
                        statusFlags |= 1;
                        setAnim(10);
                        state = 1;
                        break;
                }
                // These starting phases are not patrol cases yet: the first paint subtracts 3,
                // turning 6 into phase 3 (walk toward smaller x) and 4 into phase 1 (walk toward
                // larger x).
                if (params[5] != 0) {
                    flags |= 0x1000000;
                    this.params[6] = 6;
                } else {
                    this.params[6] = 4;
                }
                // Hit points come from params[6], default 1; carnageFlags[0] adds 3, so params[6]
                // of 2 gives 5, while 255 always ends as 1.
                if (params[6] != 0) {
                    timer = params[6];
                } else {
                    timer = 1;
                }
                if (GameCanvas.carnageFlags[0]) {
                    timer += 3;
                }
                if (params[6] == 255) {
                    timer = 1;
                }
                this.params[11] = params[7];
                this.params[7] = this.posY;
                // Palette by chapter, one higher for sprites with more than one hit point; chapter
                // 3 with timer 4 gives palette 3. Chapters with no case keep 0.
                switch (GameCanvas.chapter) {
                    case 1:
                    case 4:
                        this.params[10] = 0;
                        break;
                    case 2:
                    case 3:
                        this.params[10] = 2;
                        break;
                    case 7:
                        this.params[10] = 6;
                        break;
                    case 5:
                    case 6:
                        this.params[10] = 4;
                        break;
                }
                if (timer > 1) {
                    this.params[10]++;
                }
                return;
            case 1048584:
                // Cycling trigger: this.params[0..2] are frame lengths used by updateTrigger, [3]
                // its tick counter and [4] the extra reach below the box that updateRange adds; it
                // starts inactive when params[5] is nonzero, and 0x8000000 keeps drawFrame from
                // changing frames that updateTrigger sets.
                this.params = new int[6];
                this.params[0] = params[0];
                this.params[1] = params[1];
                this.params[2] = params[2];
                this.params[4] = params[3];
                pickupKind = params[4];
                if (params[5] != 0) {
                    active = false;
                } else {
                    active = true;
                }
                // A zero params[4] falls back to 48; updateRange adds it to the bottom edge of
                // the box when testing range.
                if (this.params[4] == 0) {
                    this.params[4] = 48;
                }
                this.params[3] = 0;
                flags |= 0x8000000;
                setAnim(0);
                return;
            case 1048590:
                // Event zone: this.params[0..1] are the far corner in fixed point, [2] and [3] the
                // event and dialog (or spawn) arguments, [4] nonzero makes it fire once, [5] is a
                // fired latch; params[7] set makes it count as in range everywhere.
                this.params = new int[6];
                this.params[0] = params[0] << 8;
                this.params[1] = params[1] << 8;
                this.params[2] = params[2];
                this.params[3] = params[3];
                this.params[4] = params[4];
                active = params[6] == 0;
                this.params[5] = 0;
                pickupKind = params[5];
                if (params[7] != 0) {
                    flags |= 0x20000000;
                }
                return;
            case 1048595:
                // Teleport pad: this.params[0..1] hold the destination in fixed point, used by
                // updateTeleportPad.
                this.params = new int[2];
                this.params[0] = params[0] << 8;
                this.params[1] = params[1] << 8;
                pickupKind = params[2];
                active = params[3] == 0;
                // Inactive shows animation 0 and active shows 1; updateTeleportPad sets these again
                // every tick.
                setAnim(!active ? 0 : 1);
                return;
            case 1048596:
                // Timed event: posX and posY here are the constructor's pixel arguments, not the
                // shifted fields, so the delay in ticks is the spawn x and the event id the spawn
                // y. this.params[2] is the dialog number plus one and [4] the repeat mode read by
                // update.
                this.params = new int[5];
                this.params[0] = posX;
                this.params[1] = posY;
                this.params[2] = params[0];
                active = params[2] != 0;
                this.params[4] = params[3];
                pickupKind = params[1];
                if (active) {
                    flags |= 0x20000000;
                }
                timer = 0;
                return;
            case 1048597:
                // Camera hold: this.params[0] is how many ticks the camera stays, [1] an event run
                // on the first tick and [2] the camera mode.
                this.params = new int[3];
                active = false;
                this.params[0] = params[0];
                this.params[1] = params[2];
                this.params[2] = params[3];
                pickupKind = params[1];
                timer = 0;
                return;
            case 1048599:
                // Hazard: starts active with timer as its phase; a nonzero this.params[1] makes
                // updateHazard switch it on and off.
                this.params = new int[3];
                active = true;
                pickupKind = params[0];
                this.params[1] = params[1];
                timer = params[2];
                return;
            case 1179653:
                timer = 9999;
                setAnim(0);
                // A zero first argument turns the barrier into type 1048581, which update has no
                // case for, shown on frame 1 and inactive; otherwise it stays a pushing barrier.
                if (params[0] == 0) {
                    frameIndex = 1;
                    this.type = 1048581;
                    active = false;
                } else {
                    active = true;
                }
                pickupKind = params[1];
                return;
            case 2293785:
                // Hovering type: this.params[2..3] are its base position, [4] and [1] x and y
                // offsets, [0] a tick counter, [5] the state after settling, [6] an event run on
                // death, [7] drops left and [8] a hit flash counter.
                this.params = new int[9];
                setAnim(0);
                flags |= 0x20000000;
                timer = 9999;
                initialTimer = params[1];
                this.params[6] = params[2];
                this.params[2] = this.posX;
                this.params[3] = this.posY;
                this.params[5] = 30;
                return;
            case 2555908:
                // 0x270004 layout: timer is hit points, this.params[0] the shot kind it fires, [2]
                // ticks until the next decision, [3] the next planned state, [4] an event run on
                // death, [5..6] the allowed x range in fixed point and [8] a hit flash counter.
                this.params = new int[9];
                setAnim(0);
                timer = params[0];
                this.params[0] = params[1];
                this.params[4] = params[2];
                this.params[5] = params[3] << 8;
                this.params[6] = params[4] << 8;
                this.params[3] = 4;
                this.params[2] = 60;
                flags |= 0x1000000;
                return;
            default:
                return;
        }
    }

    /**
     * Switches to a sequence and restarts it at frame 0, tick 0. Asking for the current sequence
     * keeps its progress, so callers may call this every tick; to force a restart, callers set
     * animId to -1 first. Indexes greater than sequenceCounts.length / 2 are ignored.
     */
    void setAnim(int animIndex) {
        if (animIndex > sheet.sequenceCounts.length / 2) {
            return;
        }
        if (animIndex == animId) {
            return;
        } else {
            animId = animIndex;
            frameIndex = 0;
            frameTick = 0;
            return;
        }
    }

    /**
     * True on the last frame of the sequence when that frame has zero duration or frameTick has
     * reached duration minus one. A last frame lasting 4 paints reports true once frameTick is 3;
     * the & 0xff reads the signed byte as 0 to 255.
     */
    boolean isFrameEnd() {
        if (frameIndex != sheet.sequenceCounts[animId * 2] - 1) {
            return false;
        }
        if (sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4 + 1] == 0) {
            return true;
        }
        if (frameTick != ((sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4 + 1] - 1) & 0xff)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the row's event value only on the paint whose frameTick equals the row's event tick,
     * otherwise 255; an event tick of 255 means the frame has none. Callers use a non-255 result
     * to fire, step or spawn once per frame.
     */
    short getFrameValue() {
        if (sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4 + 2] == 255) {
            return 255;
        }
        if (sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4 + 2] != frameTick) {
            return 255;
        } else {
            return (short) (sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4 + 3] & 0xff);
        }
    }

    /**
     * Fills boundsCache from the current frame's size and offset in frameInfo (width, height,
     * offsetX, offsetY at frame * 6) relative to the position, all in 1/256 pixel, and returns
     * that same array.
     */
    int[] getBounds() {
        if (boundsCache == null) {
            boundsCache = new int[4];
        }
        if (sheet != null) {
            int frame = (sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4] & 0xff) * 6 & 0xfff;
            int widthFull = sheet.frameInfo[frame] << 8;
            int heightFull = sheet.frameInfo[frame + 1] << 8;
            int offsetX = sheet.frameInfo[frame + 2] << 8;
            int offsetY = sheet.frameInfo[frame + 3] << 8;
            // With the mirror bit the offset is applied from the other side: posX at pixel 100,
            // width 16 and offsetX 4 give 96..112 unmirrored and 88..104 mirrored.
            if ((flags & 0x1000000) != 0) {
                boundsCache[0] = posX + offsetX - widthFull;
                boundsCache[2] = posX + offsetX;
            } else {
                boundsCache[0] = posX - offsetX;
                boundsCache[2] = posX - offsetX + widthFull;
            }
            if ((flags & 0x2000000) != 0) {
                boundsCache[1] = posY + offsetY - heightFull;
                boundsCache[3] = posY + offsetY;
            } else {
                boundsCache[1] = posY - offsetY;
                boundsCache[3] = posY - offsetY + heightFull;
            }
            // The pad type spans twice its frame width because paint draws it twice, mirrored and
            // not; 2293785 reaches 21 pixels (5376) lower than its frame.
            if (type == 1048595) {
                boundsCache[2] += sheet.frameInfo[frame] << 8;
            } else if (type == 2293785) {
                boundsCache[3] += 5376;
            }
        } else {
            // Without a sheet the box collapses to the position, except the event zone type, whose
            // far corner comes from params[0..1].
            boundsCache[0] = posX;
            boundsCache[1] = posY;
            if (type == 1048590) {
                boundsCache[2] = params[0];
                boundsCache[3] = params[1];
            } else {
                boundsCache[2] = posX;
                boundsCache[3] = posY;
            }
        }
        return boundsCache;
    }

    /**
     * Edges are inclusive, so boxes that only touch along one edge still count as overlapping.
     */
    private static final boolean rectsOverlap(int[] rectA, int[] rectB) {
        if (rectA[0] > rectB[2]) {
            return false;
        }
        if (rectA[2] < rectB[0]) {
            return false;
        }
        if (rectA[1] > rectB[3]) {
            return false;
        }
        if (rectA[3] < rectB[1]) {
            return false;
        }
        return true;
    }

    /**
     * Works out which screen areas the sprite's box touches and stores them as bits in rangeMask,
     * using the box in pixels shifted by every parent's position.
     */
    void updateRange() {
        // Sprites flagged 0x20000000, apart from 0x70002, and a 0x70002 sprite still playing its
        // dying sequence in state 30 count as in range everywhere without a box test.
        if ((flags & 0x20000000) != 0 && type != 458754 || type == 458754 && state == 30 && !isFrameEnd()) {
            rangeMask = 7;
            return;
        }
        int ox = 0;
        int oy = 0;
        // The parent chain's pixel offsets turn the sprite's own box into the same space the fixed
        // windows below use.
        for (Sprite p = parent; p != null; p = p.parent) {
            ox += p.posX >> 8;
            oy += p.posY >> 8;
        }
        int[] box = getBounds();
        // Subtracting 128 from the left and top edges turns "box overlaps the 128-by-128 square at
        // (0,0)" into "left <= 0 and right >= 0", and the same for y.
        box[0] = ox + (box[0] >> 8) - 128;
        box[1] = oy + (box[1] >> 8) - 128;
        box[2] = ox + (box[2] >> 8);
        box[3] = oy + (box[3] >> 8);
        // The trigger type counts as in range 36 pixels farther to each side and params[4] pixels
        // farther down.
        if (type == 1048584) {
            box[0] -= 36;
            box[2] += 36;
            box[3] += params[4];
        }
        rangeMask = 0;
        // All three bits are set when the box overlaps the 128-by-128 square from (0,0), before
        // any type test.
        if (box[0] <= 0 && box[2] >= 0 && box[1] <= 0 && box[3] >= 0) {
            rangeMask = 7;
        }
        // Channel 1, for sprites with type bit 0x40000, uses a window widened by 48 pixels left
        // and right and 16 above and below.
        if ((type & 0x40000) != 0 && box[0] <= 48 && box[2] >= -48 && box[1] <= 16 && box[3] >= -16) {
            rangeMask |= 1;
        }
        // Channel 2, for sprites with type bit 0x10000, needs the box to overlap only x 8 to 120,
        // a window narrowed by 8 pixels on each side.
        if ((type & 0x10000) != 0 && box[0] <= -8 && box[2] >= 8 && box[1] <= 0 && box[3] >= 0) {
            rangeMask |= 2;
        }
    }

    /**
     * Reads one bit of rangeMask: channel 1 and 2 have their own bits, and any other number, 0 in
     * most callers, reads bit 4.
     */
    boolean isInRange(int channel) {
        if (channel == 1) {
            return (rangeMask & 1) != 0;
        }
        if (channel == 2) {
            return (rangeMask & 2) != 0;
        } else {
            return (rangeMask & 4) != 0;
        }
    }

    /**
     * Resets a type-1 sprite at fixed-point (x, y), which are not shifted here, then lets
     * stepMovement drop it until it rests on the ground. It needs the six-slot params array and a
     * parent. When the sprite is the focus, the parent is moved so the sprite shows at screen
     * pixel x 32 (unflipped) or 96 (flipped) and y 80.
     */
    void placeAt(int x, int y, boolean flipped) {
        type = 1;
        timer = 5;
        state = 0;
        statusFlags = 0;
        params[2] = -1;
        params[0] = 0;
        params[1] = 0;
        setAnim(0);
        velX = 0;
        velY = 0;
        posX = x;
        posY = y;
        // params[3] is the height stepMovement measures falls from.
        params[3] = parent.posY;
        flags = !flipped ? 0 : 0x1000000;
        flags |= 0x20000000;
        // stepMovement returns false only once the sprite stands on a solid tile, so this loop
        // ends on the ground.
        do {
            if (!stepMovement()) {
                break;
            }
        } while (true);
        if (GameCanvas.focusSprite == this) {
            parent.posX = -posX + (!flipped ? 8192 : 24576);
            parent.posY = -posY + 0x5000;
        }
    }

    /**
     * Only while the sprite is in channel-0 range does it ask the focus sprite whether the way
     * from this sprite's x at height y to it is open, looking in the direction of the mirror bit.
     */
    private boolean seesPlayerAt(int y) {
        if (!isInRange(0)) {
            return false;
        } else {
            return GameCanvas.focusSprite.isPathClear(posX, y, (flags & 0x1000000) != 0);
        }
    }

    /**
     * Runs on the target: y must fall within the target's box, the looker at x must be on the
     * correct side (left means the looker is at larger x) and less than 96 pixels away, and no
     * solid tile may lie in the tiles between.
     */
    boolean isPathClear(int x, int y, boolean left) {
        int[] box = getBounds();
        if (box[1] > y || box[3] < y) {
            return false;
        }
        // A looker on the wrong side of the target, or at exactly the same x, never sees it.
        if (left && x > posX || !left && x < posX) {
            if (Math.abs(x - posX) >> 8 >= 96) {
                return false;
            }
            // Tiles to test, rounded up: a looker at pixel 200 facing a box whose left edge is 150
            // is 50 pixels away, (50 + 7) >> 3 gives 7 tiles, tested from the looker's column 25
            // down to 19.
            int radius = ((left ? x - box[0] : box[2] - x) >> 8) + 7 >> 3;
            int tileX = x >> 11;
            int tileY = y >> 11;
            int i;
            if (left) {
                for (i = 0; i < radius; i++) {
                    if (isSolidTile(GameCanvas.getTileAt(tileX - i, tileY))) {
                        return false;
                    }
                }

            } else {
                for (i = 0; i < radius; i++) {
                    if (isSolidTile(GameCanvas.getTileAt(tileX + i, tileY))) {
                        return false;
                    }
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Routes damage by type and reports whether the hit counted: type 1 goes to onHit, 0x70002 to
     * applyHit, the hovering type and 0x270004 share the tail below, and any other type ignores it
     * but returns true.
     */
    boolean applyDamage(int damage) {
        switch (type) {
            case 1:
                onHit(damage);
                return true;

            case 458754:
                applyHit(damage);
                return true;

            case 2293785:
                break;

            // 0x270004 ignores zero damage and hits while dying (state 30). In animation 9 it
            // loses hit points but reports false; otherwise, unless airborne, it switches to
            // shooting (state 4, animation 3).
            case 0x270004:
                if (damage > 0 && state != 30) {
                    if (animId == 9) {
                        if (params[8] == 0) {
                            timer -= damage;
                            params[8] = 2;
                        }
                        return false;
                    }
                    if ((statusFlags & 0x10) == 0) {
                        setAnim(3);
                        state = 4;
                    }
                    // Three times in four the next action planned is a hop (10), otherwise a run
                    // (1).
                    params[3] = (GameCanvas.random.nextInt() & 3) != 0 ? 10 : 1;
                    break;
                }
                return false;

            default:
                return true;
        }
        // Zero or negative damage counts as no hit here, so callers such as bumpOthers can probe
        // contact with 0 or -1.
        if (damage <= 0) {
            return false;
        }
        // The hit sound is left out while weapon 2 or 3 is selected.
        if (GameCanvas.weaponIndex != 3 && GameCanvas.weaponIndex != 2) {
            GameCanvas.instance.queueTrack(9);
        }
        // Two ticks of hit flash: paint counts params[8] down with a flash palette, and no damage
        // lands until it reaches 0 again.
        if (params[8] == 0) {
            timer -= damage;
            params[8] = 2;
        }
        return true;
    }

    /**
     * Damage for type 1; returns true when the sprite survives or the hit was ignored. After a hit
     * params[0] is set to 5 and updateGround counts it down, so further hits under 500 are ignored
     * for five ticks; params[2] below zero chooses the death handling and the hurt sound.
     */
    boolean onHit(int damage) {
        if (GameCanvas.focusSprite.animId == 16) {
            return true;
        }
        // Damage of 500 or more gets through even during the cooldown, which updateExplosive
        // relies on with 1000.
        if (params[0] != 0 && damage < 500) {
            return true;
        }
        params[0] = 5;
        timer -= damage;
        velX = 0;
        GameCanvas.hudDrawn = 0;
        if (params[2] < 0) {
            GameCanvas.instance.queueTrack(7);
        }
        // Animation 6 takes the damage but keeps its state and reports false.
        if (animId == 6) {
            return false;
        }
        // On death with params[2] below zero the sprite is unfrozen and sent to state 0, where
        // updateGround moves it on to state 17; otherwise it enters state 17 at once with
        // animation 9 frozen.
        if (timer <= 0) {
            if (params[2] < 0) {
                flags &= 0xf7ffffff;
                state = 0;
            } else {
                setAnim(9);
                flags |= 0x8000000;
                state = 17;
            }
            return false;
        } else {
            setAnim(9);
            flags &= 0xf7ffffff;
            state = 11;
            return true;
        }
    }

    /**
     * Damage for 0x70002. The sprite is forced to count as in range and its animation unfrozen; a
     * survivor gets status bit 2 and, unless stationary in state 1, animation 5 in state 11; a
     * killed one counts toward stats[1], lowers spawnCount and plays its dying sequence in state
     * 30, which paint removes at the end.
     */
    private void applyHit(int damage) {
        flags |= 0x20000000;
        flags &= 0xf7ffffff;
        timer -= damage;
        if (timer > 0) {
            statusFlags |= 2;
            if (state != 1) {
                setAnim(5);
                state = 11;
            }
        } else {
            if (GameCanvas.weaponIndex != 3 && GameCanvas.weaponIndex != 2) {
                GameCanvas.instance.queueTrack(8);
            }
            GameCanvas.stats[1]++;
            setAnim(6);
            GameCanvas.spawnCount--;
            state = 30;
        }
    }

    /**
     * Contact check for a type-1 sprite: both boxes are narrowed to 6 pixels either side of posX,
     * and the first living 0x40000 or 0x80000 sprite in channel-0 range that overlaps is hit with
     * the given damage. Returns true when contact happened.
     */
    protected boolean bumpOthers(int damage) {
        int[] srcBox;
        // Dead sprites and those knocked back in animation 5 cause no contact.
        if (timer <= 0 || animId == 5) {
            return false;
        }
        srcBox = getBounds();
        srcBox[0] = posX - 1536;
        srcBox[2] = posX + 1536;
        Sprite other;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            other = GameCanvas.sprites[i];
            // A sprite in state 10 passes over stationary targets in state 1.
            if (other != null && other.isInRange(0) && (other.type & 0xc0000) != 0 && (state != 10 || other.state != 1) && other.timer > 0) {
                int[] destBox = other.getBounds();
                destBox[0] = other.posX - 1536;
                destBox[2] = other.posX + 1536;
                if (rectsOverlap(srcBox, destBox)) {
                    // Touching 0x270004 in its animation 9 hurts this sprite instead: one damage
                    // and a knock away at 6 pixels a tick and 7 upward, unless this sprite is
                    // airborne, which reports false.
                    if (other.type == 0x270004) {
                        if (other.animId == 9) {
                            if ((statusFlags & 0x10) != 0) {
                                return false;
                            }
                            applyDamage(1);
                            velX = (srcBox[0] <= destBox[0] ? -6 : 6) << 8;
                            velY = -1792;
                            return true;
                        }
                        other.applyDamage(damage);
                        return true;
                    }
                    if (animId != 11) {
                        other.params[12] = 30;
                        if (other.params[12] > 0) {
                            other.params[12]--;
                            continue;
                        }
                    }
                    // Animation 11 hitting a target that faces the same way deals a fixed 3;
                    // anything else passes the damage through.
                    if (animId == 11 && (flags & 0x1000000) == (other.flags & 0x1000000)) {
                        other.applyDamage(3);
                    } else {
                        other.applyDamage(damage);
                    }
                    if (other.timer <= 0) {
                        return true;
                    }
                    // On the ground this sprite stops and recoils in state 11; in the air, landing
                    // at least 16 pixels to the right of the target adds 3 more damage.
                    if ((statusFlags & 0x10) == 0) {
                        velX = 0;
                        if (animId == 11) {
                            setAnim(3);
                        }
                        state = 11;
                    } else if (posX - 4096 >= other.posX) {
                        other.applyDamage(3);
                    }
                    GameCanvas.instance.queueTrack(9);
                    // The target is knocked 6 pixels a tick away from this sprite and 4 upward,
                    // and enters state 26 unless it is 0x270004 or stationary in state 1.
                    other.velX = (srcBox[0] >= destBox[0] ? -6 : 6) << 8;
                    other.velY = -1024;
                    other.flags |= 0x10;
                    if (other.type != 0x270004 && other.state != 1) {
                        other.state = 26;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One tick of behaviour for the sprite, chosen by exact type; types without a case do nothing
     * here.
     */
    void update() {
        switch (type) {
            case 1:
                updateGround();
                break;

            case 6:
                updateExplosive();
                break;

            case 11:
                if (params[0] == 0) {
                    if (isFrameEnd()) {
                        params[0] = 1;
                    }
                } else {
                    GameCanvas.removeSprite(this);
                }
                break;

            case 1048596:
                // Timed event: while active, off screen 18 and with the focus sprite alive, timer
                // counts up to the delay in params[0].
                if (active && GameCanvas.screen != 18 && GameCanvas.focusSprite.timer > 0) {
                    timer++;
                    if (timer >= params[0]) {
                        // Mode 2 fires only when no 0x70002 sprite is in channel-0 range;
                        // otherwise it waits again.
                        if (params[4] == 2) {
                            boolean found = false;
                            for (int i = 0; i < GameCanvas.spriteCount && !found; i++) {
                                Sprite other = GameCanvas.sprites[i];
                                if (other != null && other.isInRange(0) && other.type == 458754) {
                                    found = true;
                                }
                            }

                            if (found) {
                                // A busy wait retries after 30 ticks: a delay of 100 restarts at
                                // 70; delays of 30 or less restart at the delay itself and retry
                                // on the next tick.
                                timer = params[0] <= 30 ? params[0] : params[0] - 30;
                                break;
                            }
                            GameCanvas.runEvent(params[1]);
                            if (params[2] > 0) {
                                GameCanvas.startDialog(params[2] - 1);
                            }
                            GameCanvas.removeSprite(this);
                            break;
                        }
                        GameCanvas.runEvent(params[1]);
                        if (params[2] > 0) {
                            GameCanvas.startDialog(params[2] - 1);
                        }
                        // Mode 0 fires once and removes the sprite; any other mode disarms it with
                        // timer 0 for something else to set active again.
                        if (params[4] == 0) {
                            GameCanvas.removeSprite(this);
                        } else {
                            active = false;
                            timer = 0;
                        }
                    }
                }
                break;

            case 1048597:
                // Holds the camera on this point for params[0] ticks while the focus sprite is
                // alive, running the event params[1] on the first tick only.
                if (active && GameCanvas.focusSprite.timer > 0) {
                    GameCanvas.cameraTarget[0] = posX;
                    GameCanvas.cameraTarget[1] = posY;
                    GameCanvas.followingCamera = true;
                    // Camera mode 1, and any other nonzero mode, set cameraFlags 0x10000000; only
                    // mode 1 clamps the camera back on the focus sprite when the hold ends.
                    GameCanvas.cameraFlags = params[2] != 0 ? 0x10000000 : 0;
                    if (timer == 0 && params[1] != 0) {
                        GameCanvas.runEvent(params[1]);
                    }
                    timer++;
                    if (timer < params[0]) {
                        break;
                    }
                    if (params[2] == 1) {
                        GameCanvas.clampCamera(GameCanvas.focusSprite.posX, GameCanvas.focusSprite.posY);
                    }
                    GameCanvas.followingCamera = false;
                    GameCanvas.removeSprite(this);
                }
                break;

            case 1048584:
                updateTrigger();
                break;

            case 1048590:
                updateEventZone();
                break;

            case 1048595:
                updateTeleportPad();
                break;

            case 15:
                updateLaunch();
                break;

            case 22:
                timer--;
                if (timer <= 0) {
                    GameCanvas.removeSprite(this);
                    break;
                }
                // The drift is kept in params so the jitter below, added to posX and posY only,
                // never builds up.
                posX = params[0] += velX;
                posY = params[1] += velY;
                switch (state) {
                    case 31:
                        // Java's % keeps the sign, so the jitter is -5 to 5 pixels on each axis.
                        posX += ((GameCanvas.random.nextInt() % 6) << 8);
                        posY += ((GameCanvas.random.nextInt() % 6) << 8);
                        break;

                    case 32:
                        // blink: hidden on even ticks
                        if ((timer & 1) == 0) {
                            flags |= 0x4000000;
                        } else {
                            flags &= 0xfbffffff;
                        }
                        break;
                }
                break;

            case 2555908:
                updateTurret();
                break;

            case 1179653:
                updateBarrier();
                break;

            case 2293785:
                updateFlyer();
                break;

            case 18:
                updateItem();
                break;

            case 1048599:
                updateHazard();
                break;

            case 458754:
                updateSoldier();
                break;

            default:
                break;
        }
    }

    /**
     * Adds one step of a triangle wave to diff, so repeated calls make diff rise and fall
     * smoothly. p = phase & period (period is 2^k - 1) and p = 0 resets diff. For period 15 and
     * amp 24, p = 1..4 add 24 to 96, p = 5..12 add 72 down to -96 and p = 13..15 add -72 to -24;
     * over a full cycle the steps sum to 0.
     */
    int computeOffset(int diff, int phase, int period, int amp) {
        int step = period + 1;
        if ((phase & period) == 0) {
            diff = 0;
        }
        if ((phase & period) <= (step >> 2)) {
            diff = diff + (phase & period) * amp;
        } else if ((phase & period) <= (step * 3 >> 2)) {
            diff = diff + ((step >> 1) - (phase & period)) * amp;
        } else {
            diff = diff + ((phase & period) - step) * amp;
        }
        return diff;
    }

    /**
     * Behaviour of 0x270004: while alive and grounded it counts params[2] down and then acts on
     * the plan in params[3] (run, shoot or hop), staying inside the x range params[5..6]; when
     * dead it falls and plays its death once.
     */
    void updateTurret() {
        if (state == 30 || state == 17) {
            return;
        }
        // The death event runs once because params[4] is cleared after it; landing then sets state
        // 17, which the top of this method skips for good.
        if (timer <= 0) {
            if (params[4] != 0) {
                GameCanvas.runEvent(params[4]);
                params[4] = 0;
            }
            if (stepFall()) {
                setAnim(5);
            } else {
                setAnim(6);
                state = 17;
                GameCanvas.stats[1]++;
            }
            return;
        }
        // Decisions are made only on the ground, so a hop finishes before the next one.
        if (!stepFall()) {
            params[2]--;
            if (params[2] < 0) {
                if (GameCanvas.focusSprite.posX > posX) {
                    flags &= 0xfeffffff;
                } else {
                    flags |= 0x1000000;
                }
                // Each new plan faces the focus sprite, sets 3 pixels a tick in that direction and
                // a 96-tick budget before the next choice.
                params[2] = 96;
                velX = ((flags & 0x1000000) == 0 ? 768 : -768);
                state = params[3];
                switch (state) {
                    case 1:
                        setAnim(9);
                        break;

                    case 4:
                        velX = 0;
                        params[2] = 10 + (GameCanvas.random.nextInt() & 7);
                        setAnim(3);
                        break;

                    case 10:
                        velY = -1536;
                        statusFlags |= 0x10;
                        setAnim(7);
                        break;
                }
                // nextInt() % 6 lies in -5..5, so rand lies in 0..6: 0 to 3 plan shooting (4), 4
                // and 5 a hop (10) and 6 a run (1).
                int rand = Math.abs(1 + GameCanvas.random.nextInt() % 6);
                if (rand <= 3) {
                    params[3] = 4;
                } else if (rand <= 5) {
                    params[3] = 10;
                } else {
                    params[3] = 1;
                }
            }
        }
        switch (state) {
            case 1:
                posX += velX;
                // Running checks a wall tile 8 pixels ahead (9 when mirrored), 4 pixels above the
                // feet; a wall or zero speed stops it in state 0 with params[2] 0, so it decides
                // again next tick.
                int dx = (flags & 0x1000000) == 0 ? 8 : -9;
                if (!isWallTile(GameCanvas.getTileAtPixel((posX >> 8) + dx, (posY >> 8) - 4)) && velX != 0) {
                    if (frameTick != 0) {
                        int args[] = new int[4];
                        args[0] = 3;
                        args[1] = 6;
                        args[2] = 0;
                        args[3] = -1 - ((GameCanvas.random.nextInt() & 3) << 7);
                        new Sprite(22, 8, parent, (posX >> 8) + (((flags & 0x1000000) == 0) ? -16 : 16), (posY >> 8) - (GameCanvas.random.nextInt() & 3), 30, 3, args);
                    }
                } else {
                    velX = 0;
                    params[2] = 0;
                    setAnim(0);
                    state = 0;
                    return;
                }
                break;

            case 4:
                if (GameCanvas.focusSprite.posX > posX) {
                    flags &= 0xfeffffff;
                } else {
                    flags |= 0x1000000;
                }
                // While shooting it fires each time the countdown's three low bits are 0, every
                // eighth tick, restarting the animation and firing a hostile shot (subtype 1) at
                // 1024.
                if ((params[2] & 7) == 0) {
                    frameIndex = 0;
                    frameTick = 0;
                    spawnProjectile(params[0], 1, 1024, false);
                }
                break;

            case 10:
                posX += velX;
                break;
        }
        // Leaving the x range undoes this tick's step and sets params[2] to -10, so the next
        // grounded tick already picks a new plan.
        if (posX < params[5] || posX > params[6]) {
            posX -= velX;
            velX = 0;
            params[2] = -10;
            setAnim(0);
            state = 0;
        }
        // Airborne shows animation 7; the first grounded tick after that resets the countdown to 0
        // so a new plan follows at once.
        if ((statusFlags & 0x10) != 0) {
            setAnim(7);
        } else if (animId == 7) {
            params[2] = 0;
            setAnim(0);
        }
    }

    /**
     * Behaviour of the hovering type: the drawn position is its base (params[2], params[3]) plus
     * offsets (params[4], params[1]), and the state picks how base and offsets change. Low hit
     * points add smoke, death starts a fly-off, and 0x40000000 makes it fire a shot each tick.
     */
    void updateFlyer() {
        posX = params[2] + params[4];
        posY = params[3] + params[1];
        if (state != 0) {
            // Outside state 0 a smoke puff comes every fourth tick of the counter, or every second
            // tick once timer is 3 or less.
            if ((params[0]++ & (timer <= 3 ? 1 : 3)) == 0) {
                int pos[] = new int[4];
                pos[0] = 3;
                pos[1] = 6;
                pos[2] = (((flags & 0x1000000) != 0) ? -1 : 1) * (GameCanvas.random.nextInt() & 3) << 8;
                pos[3] = -(GameCanvas.random.nextInt() & 3) << 8;
                new Sprite(22, 8, parent, (posX >> 8) + (((flags & 0x1000000) == 0) ? 16 : -16), (posY >> 8) - 12, 30, 3, pos);
            }
        }
        // On death the offsets are folded into the base, rounded down to whole pixels, firing
        // stops, the death event runs once and state 35 takes over.
        if (timer <= 0) {
            flags &= 0xbfffffff;
            state = 35;
            params[0] = 0;
            params[2] += params[4] & 0xffffff00;
            params[3] += params[1] & 0xffffff00;
            params[1] = 0;
            params[4] = 0;
            if (params[6] != 0) {
                GameCanvas.runEvent(params[6]);
                params[6] = 0;
            }
        }
        // Three or fewer hit points also puff extra smoke at a random spot each tick.
        if (timer <= 3) {
            int pos[] = new int[4];
            pos[0] = 3;
            pos[1] = 6;
            pos[2] = 0;
            pos[3] = -(GameCanvas.random.nextInt() & 3) << 8;
            new Sprite(22, 8, parent, (posX >> 8) + GameCanvas.random.nextInt() % 16, ((posY >> 8) + GameCanvas.random.nextInt() % 8) - 8, 30, 3, pos);
        }
        switch (state) {
            case 2:
                // Settling halves both offsets every tick, and after 10 ticks the rest is cut to
                // whole pixels and the state in params[5] takes over.
                params[1] >>= 1;
                params[4] >>= 1;
                if (params[0] > 10) {
                    params[1] &= 0xffffff00;
                    params[4] &= 0xffffff00;
                    velX = 0;
                    velY = 0;
                    params[0] = 0;
                    state = params[5];
                }
                break;

            case 4:
                // In chapter 2 a pair is dropped only while the pixel x is between 551 and 565,
                // with drops left and the mirror bit changed since the last pair.
                if (GameCanvas.chapter == 2 && (posX >> 8) - 24 > 526 && (posX >> 8) + 48 < 614 && params[7] > 0 && (lastFlags & 0x1000000) != (flags & 0x1000000)) {
                    params[7]--;
                    int pos[] = new int[9];
                    pos[0] = 0;
                    pos[1] = 9999;
                    pos[2] = 30;
                    pos[3] = 30;
                    pos[4] = 0;
                    pos[5] = 0;
                    pos[6] = 0;
                    pos[7] = 1;
                    pos[8] = 1;
                    // Each dropped sprite is a 0x70002 walker with limits 0 and 9999, pauses of
                    // 30, speed 256, one hit point and an upward start of -256; the second copy is
                    // mirrored.
                    new Sprite(0x70002, 21, parent, (posX >> 8) - 24, posY >> 8, 18, 1, pos);
                    pos[5] = 1;
                    new Sprite(0x70002, 21, parent, (posX >> 8) + 48, posY >> 8, 18, 1, pos);
                    // After a drop the base jumps three velocities ahead and the flags are
                    // remembered, so the next pair waits for the mirror bit to change.
                    params[2] += velX * 3;
                    lastFlags = flags;
                } else if (Math.abs(GameCanvas.focusSprite.posX - posX) < Math.abs(velX) << 1 && params[7] > 0 && (lastFlags & 0x1000000) != (flags & 0x1000000) && (posX >> 8) - 24 > 0) {
                    params[7]--;
                    int pos[] = new int[9];
                    pos[0] = 0;
                    pos[1] = 9999;
                    pos[2] = 30;
                    pos[3] = 30;
                    pos[4] = 0;
                    pos[5] = 0;
                    pos[6] = 0;
                    pos[7] = 1;
                    pos[8] = 1;
                    new Sprite(0x70002, 21, parent, (posX >> 8) - 24 >= 24 ? (posX >> 8) - 24 : (posX >> 8) + 4, posY >> 8, 18, 1, pos);
                    pos[5] = 1;
                    new Sprite(0x70002, 21, parent, (posX >> 8) + 48 >= 24 ? (posX >> 8) + 48 : posX >> 8, posY >> 8, 18, 1, pos);
                    params[2] += velX * 3;
                    lastFlags = flags;
                }
                // Bobbing offset with a 16-tick cycle; after tick 40 speed grows by one pixel a
                // tick per tick up to 6, and after tick 80 the counter resets and params[5]
                // becomes the state.
                params[1] = computeOffset(params[1], params[0], 15, 24);
                if (params[0] > 40) {
                    velX += 256;
                }
                if (params[0] > 80) {
                    params[0] = 0;
                    state = params[5];
                }
                params[2] += velX;
                if (velX > 1536) {
                    velX = 1536;
                }
                if (velX > 0) {
                    flags |= 0x1000000;
                } else {
                    flags &= 0xfeffffff;
                }
                break;

            case 31:
                params[1] = computeOffset(params[1], params[0], 15, 24);
                if (params[0] > 40) {
                    velX += 256;
                }
                if (params[0] > 80) {
                    params[0] = 0;
                    state = params[5];
                }
                params[2] += velX;
                if (velX > 1536) {
                    velX = 1536;
                }
                if (velX > 0) {
                    flags |= 0x1000000;
                } else {
                    flags &= 0xfeffffff;
                }
                break;

            case 32:
                params[1] = computeOffset(params[1], params[0], 31, 160);
                // Above an offset of 32 pixels the firing bit flips every tick, so shots come
                // every other tick.
                if (params[1] > 8192) {
                    flags ^= 0x40000000;
                }
                break;

            // Sweep: every fourth tick dust is spawned on the first solid tile below, then the
            // sprite moves toward smaller x at 4 pixels a tick up to tick 96 and back the other
            // way until tick 191, when the cycle restarts.
            case 33:
                if ((params[0] & 3) == 0) {
                    int tileX = posX >> 11;
                    int groundY = posY;
                    int tile = GameCanvas.getTileAt(tileX, groundY >> 11);
                    // find the ground below
                    for (int i = 0; i < 128 && !isSolidTile(tile); i++) {
                        tile = GameCanvas.getTileAt(tileX, (groundY += 256) >> 11);
                    }

                    int spawnX = (posX >> 8) + GameCanvas.random.nextInt() % 16;
                    int pos[] = new int[4];
                    pos[0] = 3;
                    pos[1] = 10;
                    pos[2] = (((flags & 0x1000000) != 0) ? -1 : 1) * (GameCanvas.random.nextInt() & 3) << 8;
                    pos[3] = 0;
                    new Sprite(22, 8, parent, spawnX, groundY >> 8, 30, 3, pos);
                }
                // On each leg the first 48 ticks dip through a negated wave; near the end the
                // firing bit toggles each tick until three ticks before the turn, then firing
                // stops.
                if (params[0] <= 96) {
                    flags &= 0xfeffffff;
                    velX = -1024;
                    if (params[0] > 48) {
                        params[1] = -computeOffset(-params[1], params[0] - 48, 31, 160);
                    } else {
                        params[1] = 0;
                        if (params[0] < 45) {
                            flags ^= 0x40000000;
                        } else {
                            flags &= 0xbfffffff;
                        }
                    }
                } else {
                    flags |= 0x1000000;
                    velX = 1024;
                    if (params[0] > 144) {
                        params[1] = -computeOffset(-params[1], params[0] - 144, 31, 160);
                    } else {
                        params[1] = 0;
                        if (params[0] < 141) {
                            flags ^= 0x40000000;
                        } else {
                            flags &= 0xbfffffff;
                        }
                    }
                    if (params[0] > 191) {
                        params[0] = 0;
                    }
                }
                params[2] += velX;
                break;

            // Fly-off: speed to the right grows to 8 pixels a tick and climbing speed grows each
            // tick; after 100 ticks state 0 follows.
            case 35:
                params[1] = computeOffset(params[1], params[0], 15, 24);
                if (params[0] > 100) {
                    posY = -100;
                    state = 0;
                }
                velX += 256;
                if (velX > 2048) {
                    velX = 2048;
                }
                // Upward speed grows by half its size plus 16: 0 becomes -16, then -16 - (8 + 16)
                // = -40, and so on until the -2048 cap.
                velY -= (-velY >> 1) + 16;
                if (velY < -2048) {
                    velY = -2048;
                }
                params[2] += velX;
                params[3] += velY;
                break;

            default:
                params[1] = computeOffset(params[1], params[0], 15, 24);
                break;
        }
        // The shot is hostile (subtype 1), kind 4, aimed downward at 8 pixels a tick and sideways
        // at 16 pixels a tick, or 8 in state 33, and leaves 22 pixels to the side.
        if ((flags & 0x40000000) != 0) {
            int pos[] = new int[6];
            pos[0] = 1;
            pos[1] = 4;
            pos[2] = (((flags & 0x1000000) != 0) ? 1024 : -1024) << (state == 33 ? 1 : 2);
            pos[3] = 2048;
            pos[4] = 0;
            pos[5] = 0;
            new Sprite(15, 6, parent, (posX >> 8) + (((flags & 0x1000000) != 0) ? 22 : -22), posY >> 8, 31, 3, pos);
        }
    }

    /**
     * Behaviour of a pickup: it falls, is collected when the focus sprite touches it, then rises
     * and blinks before removal; nothing happens while playerTwo is the focus.
     */
    void updateItem() {
        if (GameCanvas.focusSprite == GameCanvas.playerTwo) {
            return;
        }
        switch (state) {
            case 31:
                if (stepFall()) {
                    return;
                }
                int[] box = getBounds();
                int[] playerBox = GameCanvas.focusSprite.getBounds();
                playerBox[0] = GameCanvas.focusSprite.posX - 1024;
                playerBox[2] = GameCanvas.focusSprite.posX + 1024;
                // Collection needs the item's box to overlap the focus sprite narrowed to 4 pixels
                // either side of its posX, checked on every grounded tick.
                if (rectsOverlap(box, playerBox)) {
                    GameCanvas.hudDrawn = 0;
                    GameCanvas.instance.queueTrack(0);
                    state = 32;
                    // Kinds 1 to 3 unlock, stock and select a weapon; 4 to 6 only add ammo; 7 adds
                    // two hit points up to 5, 8 refills to 5 and 9 adds a life.
                    switch (pickupKind) {
                        case 1:
                            GameCanvas.weaponUnlocked[1] = true;
                            GameCanvas.ammo[1] += 32;
                            GameCanvas.weaponIndex = 1;
                            break;

                        case 2:
                            GameCanvas.weaponUnlocked[2] = true;
                            GameCanvas.ammo[2] += 6;
                            GameCanvas.weaponIndex = 2;
                            break;

                        case 3:
                            GameCanvas.weaponUnlocked[3] = true;
                            GameCanvas.ammo[3] += 3;
                            GameCanvas.weaponIndex = 3;
                            break;

                        case 4:
                            GameCanvas.ammo[1] += 32;
                            break;

                        case 5:
                            GameCanvas.ammo[2] += 6;
                            break;

                        case 6:
                            GameCanvas.ammo[3] += 3;
                            break;

                        case 7:
                            GameCanvas.focusSprite.timer += 2;
                            if (GameCanvas.focusSprite.timer > 5) {
                                GameCanvas.focusSprite.timer = 5;
                            }
                            break;

                        case 8:
                            GameCanvas.focusSprite.timer = 5;
                            break;

                        case 9:
                            GameCanvas.lives++;
                            break;
                    }
                }
                // A grounded item counts as in range everywhere, so it keeps updating even off
                // screen.
                flags |= 0x20000000;
                break;

            case 32:
                setAnim(pickupKind);
                posY -= 768;
                // The item rises 3 pixels a tick for 11 ticks (timer 0 to 10), then timer restarts
                // for state 33, which removes it after 10 more ticks while paint blinks it.
                if (timer++ > 9) {
                    state = 33;
                    timer = 0;
                }
                break;

            case 33:
                if (timer++ > 8) {
                    GameCanvas.removeSprite(this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Per-tick update of type 1: contact with hostiles, countdowns, falling off the map and the
     * weapon key run first, then the state decides between walking, shooting, jumping, climbing,
     * recoil, dying, ledge pull-up and idle input.
     */
    void updateGround() {
        flags |= 0x20000000;
        // Contact while moving vertically, outside climbing states and mode low nibble 6, throws
        // the sprite into the air in state 0.
        if (state != 14 && state != 15 && state != 9 && (params[5] & 0xf) != 6 && bumpOthers(0) && velY != 0) {
            statusFlags |= 0x10;
            statusFlags &= -2;
            state = 0;
        }
        params[1]--;
        if (params[1] < 0) {
            params[1] = 0;
        }
        // params[1] and params[0] are countdowns that stop at 0; params[0] is the hit cooldown
        // onHit sets to 5.
        params[0]--;
        if (params[0] < 0) {
            params[0] = 0;
        }
        GameCanvas.timeFrozen = true;
        // posY >> 12 counts 16-pixel rows; with mapHeight 20 the sprite dies once that row reaches
        // 23, at pixel 368.
        if (state != 17 && (posY >> 12) - 3 >= GameCanvas.mapHeight) {
            timer = 0;
            setAnim(10);
            state = 17;
        }
        if (this == GameCanvas.playerOne && (GameCanvas.pressedKeys & 0x800) != 0) {
            cycleWeapon(1);
        }
        switch (state) {
            case 2:
                stepWalk();
                break;

            case 4:
                updateShooting();
                break;

            case 10:
                if (params[5] == 0) {
                    updateJump();
                }
                break;

            case 14:
                if (params[5] == 0) {
                    updateLadder();
                }
                break;

            // At the end of the climb-down sequence the sprite moves 28 pixels down and goes to
            // the state-14 climbing pose with its animation frozen.
            case 15:
                if (isFrameEnd()) {
                    posY += 7168;
                    setAnim(13);
                    flags |= 0x8000000;
                    state = 14;
                }
                break;

            // In animation 16 this state only counts params[4], which updateTeleportPad waits on;
            // otherwise it keeps moving until the sequence ends.
            case 11:
                if (animId == 16) {
                    params[4]++;
                } else {
                    stepMovement();
                    if (isFrameEnd()) {
                        state = 0;
                    }
                }
                break;

            // params[2] above zero is a knockback flight that counts down while airborne; landing
            // or falling off the map ends it with -1. Once it is zero or below, the sprite stops
            // and handleGameOverTimer runs each tick.
            case 17:
                if (params[2] > 0) {
                    params[2]--;
                    statusFlags |= 0x10;
                    stepMovement();
                    if ((statusFlags & 0x10) == 0 || (posY >> 12) - 3 > GameCanvas.mapHeight) {
                        params[2] = -1;
                        setAnim(10);
                    }
                } else {
                    if (params[2] < 0) {
                        flags &= 0xf7ffffff;
                    }
                    GameCanvas.handleGameOverTimer();
                    velX = 0;
                    velY = 0;
                }
                break;

            case 9:
                GameCanvas.cameraBaseY = 4096;
                if (isFrameEnd()) {
                    // Pull-up end: 12 pixels back or 9 forward, snapped to the tile's centre, 32
                    // pixels up; a blocked or off-map tile two rows above leaves it in low stance.
                    posX += (flags & 0x1000000) != 0 ? -3072 : 2304;
                    posX &= 0xfffff800;
                    posX += 1024;
                    posY -= 8192;
                    int headTile = GameCanvas.getTileAt(posX >> 11, (posY >> 11) - 2);
                    if (headTile == -1 || isSolidTile(headTile)) {
                        statusFlags |= 1;
                        setAnim(3);
                    } else {
                        setAnim(0);
                    }
                    state = 0;
                }
                break;

            // Idle: a dead sprite with params[2] below zero moves to state 17, a living one takes
            // key input in mode 0 and the follow logic in any other mode.
            case 0:
                if (timer <= 0) {
                    if (params[2] < 0) {
                        flags &= 0xf7ffffff;
                        state = 17;
                    }
                } else if (params[5] == 0) {
                    updatePlayerInput();
                } else {
                    updateFollower();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tests for a ledge the sprite can grab at (tileX, tileY): a wall tile with open space
     * beside it and above, in the facing direction. When the ledge is one tile behind, posX is
     * moved by one tile.
     */
    private boolean isLedgeAt(int tileX, int tileY) {
        int tile = GameCanvas.getTileAt(tileX, tileY);
        int tileLeft = GameCanvas.getTileAt(tileX - 1, tileY);
        int tileRight = GameCanvas.getTileAt(tileX + 1, tileY);
        int tileUp = GameCanvas.getTileAt(tileX, tileY - 1);
        // With the mirror bit set a tile 254 or 255 on the right rules out a ledge at once; the
        // other branch checks the left side the same way.
        if ((flags & 0x1000000) != 0) {
            if (tileRight == 254 || tileRight == 255) {
                return false;
            }
            if (isWallTile(tile) && !isWallTile(tileRight) && !isWallTile(tileUp)) {
                return true;
            }
            int tileUpLeft = GameCanvas.getTileAt(tileX - 1, tileY - 1);
            if (isWallTile(tileLeft) && !isWallTile(tile) && !isWallTile(tileUpLeft)) {
                posX -= 2048;
                return true;
            }
        } else {
            if (tileLeft == 254 || tileLeft == 255) {
                return false;
            }
            if (isWallTile(tile) && !isWallTile(tileLeft) && !isWallTile(tileUp)) {
                return true;
            }
            int tileUpRight = GameCanvas.getTileAt(tileX + 1, tileY - 1);
            if (isWallTile(tileRight) && !isWallTile(tile) && !isWallTile(tileUpRight)) {
                posX += 2048;
                return true;
            }
        }
        return false;
    }

    /**
     * One physics step for type 1. On the ground it applies velX and stays unless both pixels
     * under the feet are free, in which case it becomes airborne. In the air it applies gravity,
     * lands through escapeWall, blocks walls and can grab ledges. Returns false only while
     * standing on solid ground.
     */
    private boolean stepMovement() {
        if ((statusFlags & 0x10) == 0) {
            posX += velX;
            // The last grounded height is kept in params[3] so a fall's depth can be measured
            // later.
            params[3] = posY;
            int tileBack = GameCanvas.getTileAtPixel((posX >> 8) - 1, (posY >> 8) + 1);
            int tileFront = GameCanvas.getTileAtPixel(posX >> 8, (posY >> 8) + 1);
            if (isSolidTile(tileBack) || isSolidTile(tileFront)) {
                // A recoil in state 11 ends on landing once its sequence is done or it shows
                // animation 8.
                if (state == 11 && (animId == 8 || isFrameEnd())) {
                    state = 0;
                }
                escapeWall();
                return false;
            }
            statusFlags |= 0x10;
            statusFlags &= -2;
            setAnim(8);
            return true;
        }
        // Gravity is 3 pixels a tick per tick, capped at 15 pixels a tick.
        velY += 768;
        if (velY > 3840) {
            velY = 3840;
        }
        posY += velY;
        // Above 8 pixels a tick, a solid tile 8 pixels above the feet lifts the sprite 7 pixels so
        // escapeWall can finish putting it on the surface.
        if (velY > 2048) {
            int tileBack = GameCanvas.getTileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
            int tileFront = GameCanvas.getTileAtPixel(posX >> 8, (posY >> 8) - 8);
            if (isSolidTile(tileBack) || isSolidTile(tileFront)) {
                posY -= 1792;
            }
        }
        // Landing stops the fall and unfreezes the animation; a landing marked by params[3] == -1
        // plays animation 12 as a recoil.
        if (escapeWall() > 0 && (statusFlags & 0x10) != 0) {
            velY = 0;
            statusFlags &= -17;
            flags &= 0xf7ffffff;
            if (params[3] == -1) {
                setAnim(12);
                state = 11;
            }
            return true;
        }
        // Sideways motion is applied only inside the map; a wall tile 7 pixels ahead on the feet
        // row pushes the sprite back a pixel at a time and zeroes velX.
        if (velX != 0 && (posY >> 8) < GameCanvas.mapHeight * 16) {
            posX += velX;
            int px = (flags & 0x1000000) != 0 ? -7 : 7;
            int i = velX <= 0 ? 256 : -256;
            int y = posY >> 11;
            for (int tx = (posX >> 8) + px >> 3; isWallTile(GameCanvas.getTileAt(tx, y)); tx = (posX >> 8) + px >> 3) {
                posX += i;
                velX = 0;
            }

        }
        // Within 80 pixels of the last ground and early in the animation, the sprite probes for a
        // ledge one or two rows above a tile-snapped point ahead and restores its position if none
        // is found.
        if (posY - params[3] < 20480 && frameIndex < 4) {
            int x = posX;
            int y = posY;
            posX += (flags & 0x1000000) != 0 ? -1024 : 1024;
            posX &= 0xfffff800;
            posY &= 0xfffff800;
            posY -= 256;
            boolean blockedA = isLedgeAt(posX >> 11, (posY >> 11) - 2);
            boolean blockedB = isLedgeAt(posX >> 11, (posY >> 11) - 1);
            if (!blockedA && !blockedB) {
                posX = x;
                posY = y;
            } else {
                if (!blockedB) {
                    posY -= 2048;
                }
                setAnim(8);
                state = 0;
                // A grabbed ledge sets the sprite 13 pixels forward when mirrored or 5 back
                // otherwise, and 16 pixels lower, on a new ground height.
                posX += (flags & 0x1000000) != 0 ? 3328 : -1280;
                posY += 4096;
                params[3] = posY;
            }
        }
        // A fall of 16 pixels or more that ends on a hostile marks params[3] with -1, so the
        // landing above plays the recoil.
        if (posY - params[3] < 4096 || !bumpOthers(-1)) {
            return true;
        } else {
            params[3] = -1;
            return true;
        }
    }

    /**
     * Starts climbing, a ledge pull-up or a jump from the keys, returning true when the input was
     * used. Key 0x5000 with a free tile two rows above, or 0x2002 outside low stance, lets it
     * continue.
     */
    boolean tryClimbOrJump() {
        int headTile = GameCanvas.getTileAt(posX >> 11, (posY >> 11) - 2);
        if ((GameCanvas.pressedKeys & 0x5000) == 0 || isSolidTile(headTile)) {
            if ((statusFlags & 1) != 0 || (GameCanvas.pressedKeys & 0x2002) == 0) {
                return false;
            }
        }
        GameCanvas.cameraBaseY = 0;
        statusFlags &= -2;
        if ((GameCanvas.pressedKeys & 0x1000) != 0) {
            flags |= 0x1000000;
        } else if ((GameCanvas.pressedKeys & 0x4000) != 0) {
            flags &= 0xfeffffff;
        }
        int tileL = GameCanvas.getTileAt((posX >> 11) - 1, posY >> 11);
        int tileC = GameCanvas.getTileAt(posX >> 11, posY >> 11);
        int tileR = GameCanvas.getTileAt((posX >> 11) + 1, posY >> 11);
        // Next to the map edge the input counts as used but nothing happens.
        if (tileL == -1 || tileC == -1 || tileR == -1) {
            return true;
        }
        // Standing on tile 254 starts climbing, moving half a tile toward a neighbouring 254.
        if (tileC == 254) {
            if (tileL == 254) {
                posX -= 1024;
            } else if (tileR == 254) {
                posX += 1024;
            }
            setAnim(13);
            flags |= 0x8000000;
            state = 14;
        } else {
            // Without a ledge one or three rows up, a wall tile ahead in any of three rows uses up
            // the input without a jump.
            boolean blockA = isLedgeAt(posX >> 11, (posY >> 11) - 1);
            boolean blockB = isLedgeAt(posX >> 11, (posY >> 11) - 3);
            if (!blockA && !blockB) {
                if ((flags & 0x1000000) != 0) {
                    if (isWallTile(tileL)) {
                        return true;
                    }
                    if (isWallTile(GameCanvas.getTileAt((posX >> 11) - 1, (posY >> 11) - 1))) {
                        return true;
                    }
                    if (isWallTile(GameCanvas.getTileAt((posX >> 11) - 1, (posY >> 11) - 2))) {
                        return true;
                    }
                } else {
                    if (isWallTile(tileR)) {
                        return true;
                    }
                    if (isWallTile(GameCanvas.getTileAt((posX >> 11) + 1, (posY >> 11) - 1))) {
                        return true;
                    }
                    if (isWallTile(GameCanvas.getTileAt((posX >> 11) + 1, (posY >> 11) - 2))) {
                        return true;
                    }
                }
                // The jump marks the sprite airborne, plays animation 5 in state 10 (from frame 1
                // when params[1] is nonzero); playerTwo as focus with 0x2002 stops after only
                // going airborne.
                statusFlags |= 0x10;
                if (GameCanvas.focusSprite == GameCanvas.playerTwo && (GameCanvas.pressedKeys & 0x2002) != 0) {
                    return true;
                }
                setAnim(5);
                if (params[1] != 0) {
                    frameIndex = 1;
                }
                state = 10;
            } else {
                // A ledge snaps x to the tile then 10 pixels forward when mirrored or 1 back
                // otherwise; only the lower ledge starts the pull-up (state 9) 16 pixels lower.
                posX &= 0xfffff800;
                posX += (flags & 0x1000000) != 0 ? 2560 : -256;
                if (!blockB) {
                    setAnim(6);
                    state = 9;
                    posY += 4096;
                }
            }
        }
        return true;
    }

    /**
     * Steps weaponIndex by dir, wrapping within 0..3, until it lands on an unlocked weapon whose
     * ammo is not 0. Java's % keeps the sign, so 0 - 1 gives -1, which is mapped to 3. At least
     * one unlocked weapon with ammo other than 0 must exist or the loop does not end; negative
     * ammo counts as available.
     */
    void cycleWeapon(int dir) {
        GameCanvas.instance.queueTrack(2);
        GameCanvas.hudDrawn = 0;
        do {
            GameCanvas.weaponIndex = (GameCanvas.weaponIndex + dir) % 4;
            if (GameCanvas.weaponIndex < 0) {
                GameCanvas.weaponIndex = 3;
            }
        } while (!GameCanvas.weaponUnlocked[GameCanvas.weaponIndex] || GameCanvas.ammo[GameCanvas.weaponIndex] == 0);
    }

    /**
     * Key handling for a grounded type-1 sprite in mode 0, in priority order: catching tile 254
     * while falling, physics, death, stance changes, jump or climb, shooting, then walking or
     * turning.
     */
    private void updatePlayerInput() {
        // Falling at 6 pixels a tick or more into tile 254 grabs it, centred and moved half a tile
        // toward a neighbouring 254.
        if (velY >= 1536 && (statusFlags & 0x10) != 0) {
            int tileLeft = GameCanvas.getTileAt((posX >> 11) - 1, posY >> 11);
            int tileHere = GameCanvas.getTileAt(posX >> 11, posY >> 11);
            int tileRight = GameCanvas.getTileAt((posX >> 11) + 1, posY >> 11);
            if (tileHere == 254) {
                if (timer <= 0) {
                    setAnim(10);
                    state = 17;
                    return;
                }
                posX &= 0xfffff800;
                posX += 1024;
                if (tileLeft == 254) {
                    posX -= 1024;
                } else if (tileRight == 254) {
                    posX += 1024;
                }
                setAnim(13);
                flags |= 0x8000000;
                statusFlags &= -17;
                state = 14;
                return;
            }
        }
        // Still airborne: nothing else this tick.
        if (stepMovement()) {
            return;
        }
        if (timer <= 0) {
            setAnim(10);
            state = 17;
            return;
        }
        // On the ground the sprite stops and snaps to the middle of its tile, 4 pixels in.
        velX = 0;
        posX = posX & 0xfffff800;
        posX += 1024;
        int headTile = GameCanvas.getTileAt(posX >> 11, (posY >> 11) - 2);
        if (headTile == -1 || isSolidTile(headTile)) {
            statusFlags |= 0x1;
        }
        // During a fade the keys are cleared so no input is read.
        if ((GameCanvas.fadeAmount + GameCanvas.fadeDirection) > 0) {
            GameCanvas.prevKeys = 0;
            GameCanvas.pressedKeys = 0;
        }
        // Input is ignored until GameCanvas.animTick has counted 15 grounded ticks.
        GameCanvas.animTick++;
        if (GameCanvas.animTick < 15) {
            return;
        }
        // In low stance the camera sits 8 pixels lower; 0x2002 with a free tile two rows above
        // stands the sprite up, and 0x80004 adds the direction bit matching the facing to both key
        // masks.
        if ((statusFlags & 0x1) != 0) {
            GameCanvas.cameraBaseY = -2048;
            if (headTile != -1 && !isSolidTile(headTile) && (GameCanvas.prevKeys & 0x2002) != 0) {
                statusFlags &= 0xfffffffe;
                setAnim(0);
                return;
            }
            if ((GameCanvas.pressedKeys & 0x80004) != 0) {
                GameCanvas.pressedKeys |= (flags & 0x1000000) == 0 ? 0x100000 : 0x40000;
                GameCanvas.prevKeys |= (flags & 0x1000000) == 0 ? 0x100000 : 0x40000;
            }
        } else {
            GameCanvas.cameraBaseY = 0;
            // Standing with 0x80004 over tile 255 starts the climb-down (state 15), moving half a
            // tile toward a neighbouring 255; over anything else it drops into low stance.
            if ((GameCanvas.prevKeys & 0x80004) != 0) {
                int tileBelow = GameCanvas.getTileAt(posX >> 11, (posY >> 11) + 1);
                if (tileBelow == 0xff || tileBelow == 0xff) {
                    int tileDL = GameCanvas.getTileAt((posX >> 11) - 1, (posY >> 11) + 1);
                    int tileDR = GameCanvas.getTileAt((posX >> 11) + 1, (posY >> 11) + 1);
                    if (tileDL == 255) {
                        posX -= 1024;
                    } else if (tileDR == 255) {
                        posX += 1024;
                    }
                    setAnim(15);
                    statusFlags &= 0xfffffffe;
                    state = 15;
                    return;
                }
                setAnim(3);
                statusFlags |= 0x1;
                return;
            }
        }
        // Jump or climb comes before shooting and walking.
        if (tryClimbOrJump()) {
            return;
        }
        // Shooting needs the fire keys held this tick and last tick, or only held last tick when
        // weapon 1 is selected.
        if ((GameCanvas.prevKeys & 0x10001) != 0 && state != 14 && ((GameCanvas.pressedKeys & 0x10001) != 0 || GameCanvas.weaponIndex == 1)) {
            state = 4;
            frameIndex = 0;
            frameTick = 0;
            updateShooting();
            return;
        }
        // Key group 0x48008 ends in startMoving(true); 0x40000 alone forces low stance and the
        // mirror bit.
        if ((GameCanvas.prevKeys & 0x48008) != 0) {
            if ((GameCanvas.pressedKeys & 0x40000) == 0 && (lastDirKeys != 0x8008 && lastDirKeys != 0x20010 || (GameCanvas.prevKeys & 0x40000) == 0)) {
                if ((GameCanvas.pressedKeys & 0x8008) != 0 || lastDirKeys == 0x40000 && (GameCanvas.prevKeys & 0x8008) != 0) {
                    int tileUp = GameCanvas.getTileAt(posX >> 11, (posY >> 11) - 2);
                    if ((flags &= 0x1000000) != 0 && tileUp != -1 && !isSolidTile(tileUp)) {
                        statusFlags &= -2;
                    }
                    lastDirKeys = 0x8008;
                }
            } else {
                statusFlags |= 1;
                flags |= 0x1000000;
                lastDirKeys = 0x40000;
            }
            // Clears the bits for the key bit of the other direction from lastDirKeys.
            lastDirKeys &= -1179665;
            if ((GameCanvas.prevKeys & 0x40000) != 0) {
                statusFlags |= 1;
            }
            // If the sprite is not yet mirrored, this tick only turns it: animId -1 forces the
            // stance animation to restart, and state 11 plays the turn before walking.
            if ((flags & 0x1000000) == 0) {
                // turn around first
                flags |= 0x1000000;
                animId = -1;
                setAnim((statusFlags & 1) != 0 ? 3 : 0);
                state = 11;
                if ((statusFlags & 1) == 0) {
                    frameIndex = 1;
                }
                return;
            }
            startMoving(true);
            return;
        }
        if ((GameCanvas.prevKeys & 0x120010) != 0) {
            if ((GameCanvas.pressedKeys & 0x100000) == 0 && (lastDirKeys != 0x8008 && lastDirKeys != 0x20010 || (GameCanvas.prevKeys & 0x100000) == 0)) {
                if ((GameCanvas.pressedKeys & 0x20010) != 0 || lastDirKeys == 0x100000 && (GameCanvas.prevKeys & 0x20010) != 0) {
                    int tileUp = GameCanvas.getTileAt(posX >> 11, (posY >> 11) - 2);
                    if ((flags &= 0x1000000) == 0 && tileUp != -1 && !isSolidTile(tileUp)) {
                        statusFlags &= -2;
                    }
                    lastDirKeys = 0x20010;
                }
            } else {
                statusFlags |= 1;
                flags &= 0xfeffffff;
                lastDirKeys = 0x100000;
            }
            // Mirror of the step above: -294921 is ~0x48008.
            lastDirKeys &= -294921;
            if ((GameCanvas.prevKeys & 0x100000) != 0) {
                statusFlags |= 1;
            }
            if ((flags & 0x1000000) != 0) {
                // turn around first
                flags &= 0xfeffffff;
                animId = -1;
                setAnim((statusFlags & 1) != 0 ? 3 : 0);
                state = 11;
                if ((statusFlags & 1) == 0) {
                    frameIndex = 1;
                }
                return;
            }
            startMoving(false);
            return;
        }
        // No direction key: the remembered key is dropped and the stance animation is shown.
        lastDirKeys = 0;
        if ((statusFlags & 0x1) != 0) {
            setAnim(3);
        } else {
            setAnim(0);
        }
    }

    /**
     * Returns the x distance, in fixed point, to the first living 0x10000 sprite in channel-0
     * range within 48 pixels vertically and 96 horizontally, only ahead of the mirror bit's facing
     * unless facingAnySide; 0 when none, or when that sprite stands at the same x.
     */
    private int findNearbyDistance(boolean facingAnySide) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite other = GameCanvas.sprites[i];
            if (other != null && (other.type & 0x10000) != 0 && other.isInRange(0) && other.timer > 0 && Math.abs(other.posY - posY) <= 12288) {
                int diffX = other.posX - posX;
                if (facingAnySide || ((flags & 0x1000000) != 0 ? diffX <= 0 : diffX >= 0)) {
                    if (Math.abs(diffX) <= 24576) {
                        return diffX;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Behaviour for type 1 in modes other than 0, chosen by params[5] bits: a teleport pose (774),
     * a mode copying the fire and crouch keys (261), automatic shooting at nearby hostiles unless
     * 0x200, and following the focus sprite unless 0x100.
     */
    private void updateFollower() {
        // Mode 774 with or without 0x400 holds animation 16; with 0x400 it rises 2 pixels a tick
        // until the sequence ends, after which playerTwo in range puffs an effect every fourth
        // tick.
        if ((params[5] & 0xfffffbff) == 774) {
            setAnim(16);
            velX = 0;
            velY = 0;
            if (!isFrameEnd()) {
                if ((params[5] & 0x400) != 0) {
                    posY -= 512;
                }
            } else if (this == GameCanvas.playerTwo && isInRange(0)) {
                params[4]++;
                if ((params[4] & 3) == 0) {
                    int pos[] = new int[4];
                    pos[0] = 2;
                    pos[1] = 6;
                    pos[2] = 0;
                    pos[3] = -512;
                    new Sprite(22, 8, parent, (posX >> 8) - (GameCanvas.random.nextInt() & 7), (posY >> 8) - 24, 30, 3, pos);
                }
            }
            return;
        }
        if ((statusFlags & 0x10) != 0) {
            setAnim(0);
        }
        // Mode 261 copies only the fire and crouch keys, and only while no fade is running.
        if (params[5] == 261 && (GameCanvas.fadeAmount + GameCanvas.fadeDirection) <= 0) {
            if ((GameCanvas.prevKeys & 0x80004) != 0) {
                statusFlags |= 1;
            }
            if ((GameCanvas.prevKeys & 0x10001) != 0) {
                if ((GameCanvas.pressedKeys & 0x10001) != 0) {
                    state = 4;
                    frameIndex = 0;
                    frameTick = 0;
                    updateShooting();
                    return;
                }
                if (animId == 16) {
                    state = 11;
                    return;
                }
            }
            if ((statusFlags & 1) != 0) {
                setAnim(3);
            } else {
                setAnim(0);
            }
            return;
        }
        // With 0x800 the sprite does not shoot as focus unless a hostile is ahead.
        if ((params[5] & 0x200) == 0 && ((params[5] & 0x800) == 0 || this != GameCanvas.focusSprite || findNearbyDistance(false) != 0)) {
            int nearbyDist = findNearbyDistance(true);
            // Mode 2049 fires only while bit 16 of the millisecond clock is set, so 16 ms of every
            // 32.
            if (nearbyDist != 0 && (params[5] != 2049 || (System.currentTimeMillis() & 16) != 0)) {
                if (nearbyDist > 0) {
                    flags &= 0xfeffffff;
                } else {
                    flags |= 0x1000000;
                }
                state = 4;
                frameIndex = 0;
                frameTick = 0;
                // The automatic shot always uses weapon 0; the selected weapon is restored
                // afterwards.
                int weaponIndex = GameCanvas.weaponIndex;
                GameCanvas.weaponIndex = 0;
                updateShooting();
                GameCanvas.weaponIndex = weaponIndex;
                return;
            }
        }
        // Modes 2051 and 2052 walk toward larger or smaller x regardless; the rest follow the
        // focus sprite when more than 24 pixels away.
        if ((params[5] & 0x100) == 0) {
            int diff = 0;
            if (params[5] == 2051) {
                diff = 0x10000;
            } else if (params[5] == 2052) {
                diff = 0xffff0000;
            } else {
                diff = GameCanvas.focusSprite.posX - posX;
            }
            if (Math.abs(diff) > 6144) {
                if (diff > 0) {
                    flags &= 0xfeffffff;
                } else {
                    flags |= 0x1000000;
                }
                startMoving(diff < 0);
                return;
            }
        }
        if ((statusFlags & 1) != 0) {
            setAnim(3);
        } else {
            setAnim(0);
        }
    }

    /**
     * Starts a walk toward smaller x (moveLeft) or larger x unless the way is shut: low stance
     * checks 4 pixels above the feet, standing checks 8 and 16 pixels, 5 pixels to the left or 4
     * to the right. Low stance moves 6 pixels a tick, standing 4.
     */
    private void startMoving(boolean moveLeft) {
        int sx = moveLeft ? -5 : 4;
        if ((statusFlags & 1) != 0) {
            int tileAhead = GameCanvas.getTileAtPixel((posX >> 8) + sx, (posY >> 8) - 4);
            if (isWallTile(tileAhead) || tileAhead == -1) {
                setAnim(3);
                return;
            }
        } else {
            int tileLow = GameCanvas.getTileAtPixel((posX >> 8) + sx, (posY >> 8) - 8);
            int tileHigh = GameCanvas.getTileAtPixel((posX >> 8) + sx, (posY >> 8) - 16);
            if (isWallTile(tileLow) || isWallTile(tileHigh) || tileLow == -1) {
                setAnim(0);
                return;
            }
        }
        // A neighbouring tile off the map in the walking direction stops the walk before it
        // starts.
        int tileLeftWall = GameCanvas.getTileAt((posX >> 11) - 1, posY >> 11);
        int tileRightWall = GameCanvas.getTileAt((posX >> 11) + 1, posY >> 11);
        if ((tileLeftWall == -1 && sx < 0) || (tileRightWall == -1 && sx > 0)) {
            return;
        }
        if ((statusFlags & 1) != 0) {
            velX = moveLeft ? -1536 : 1536;
            state = 2;
            stepWalk();
        } else {
            velX = moveLeft ? -1024 : 1024;
            state = 2;
            stepWalk();
        }
    }

    /**
     * One walking step: moves by the speed, then lets stepMovement test for ground with zero
     * sideways speed, and turns into a fall, a stop at a wall, or a walking frame.
     */
    private void stepWalk() {
        int velX = this.velX;
        posX += velX;
        this.velX = 0;
        // Runs at most once: if the step left the ground the sprite falls in state 0 keeping half
        // its speed.
        for (; stepMovement(); ) {
            state = 0;
            this.velX = velX / 2;
            return;
        }

        this.velX = velX;
        if ((statusFlags & 1) != 0) {
            int px = (flags & 0x1000000) != 0 ? -9 : 8;
            int tileAhead = GameCanvas.getTileAtPixel((posX >> 8) + px, (posY >> 8) - 4);
            if (isWallTile(tileAhead) || tileAhead == -1) {
                this.velX = 0;
                statusFlags &= -2;
                setAnim(0);
                state = 0;
                return;
            }
            setAnim(11);
            // Low-stance walking puffs dust behind the sprite on each paint after the first of a
            // frame.
            if (frameTick != 0) {
                int args[] = new int[4];
                args[0] = 3;
                args[1] = 6;
                args[2] = 0;
                args[3] = -1 - ((GameCanvas.random.nextInt() & 3) << 7);
                new Sprite(22, 8, parent, (posX >> 8) + (((flags & 0x1000000) == 0) ? -16 : 16), (posY >> 8) - (GameCanvas.random.nextInt() & 3), 30, 3, args);
            }
        } else {
            int px = (flags & 0x1000000) != 0 ? -5 : 4;
            int tileLow = GameCanvas.getTileAtPixel((posX >> 8) + px, (posY >> 8) - 8);
            int tileHigh = GameCanvas.getTileAtPixel((posX >> 8) + px, (posY >> 8) - 16);
            if (isWallTile(tileLow) || isWallTile(tileHigh) || tileLow == -1) {
                this.velX = 0;
                setAnim(0);
                state = 0;
                return;
            }
            setAnim(1);
        }
        // The stop test runs only on frames with an event value, so walking is broken into steps.
        if (getFrameValue() != 255) {
            // Low stance always stops at a step; mode 0 stops when the key for the facing is
            // released; other modes stop when not focus and not bound to keep walking by 0x800
            // with nothing ahead, or in mode 2049 when within 24 pixels of the focus sprite.
            if ((statusFlags & 1) != 0 || (params[5] == 0 && ((GameCanvas.prevKeys & 0x8008) == 0 && (flags & 0x1000000) != 0 || (GameCanvas.prevKeys & 0x20010) == 0 && (flags & 0x1000000) == 0) || (GameCanvas.focusSprite != this && params[5] != 0 && ((params[5] & 0x800) == 0 || findNearbyDistance(true) != 0 || params[5] == 2049 && Math.abs(GameCanvas.focusSprite.posX - posX) < 6144)))) {
                posX -= this.velX;
                this.velX = 0;
                state = 0;
                int headTile = GameCanvas.getTileAt(posX >> 11, (posY >> 11) - 2);
                if ((statusFlags & 1) != 0) {
                    // Low stance clears all keys at each step, so every step needs a fresh press.
                    GameCanvas.heldKeys = 0;
                    GameCanvas.prevKeys = 0;
                    GameCanvas.pressedKeys = 0;
                }
                if (!isSolidTile(headTile)) {
                    statusFlags &= -2;
                }
                // A mode-0 sprite with no status bits left and 0x2002 held goes straight into a
                // jump.
                if (params[5] == 0) {
                    if ((GameCanvas.prevKeys & 0x2002) != 0 && statusFlags == 0) {
                        state = 10;
                        setAnim(5);
                        frameIndex = 1;
                    }
                }
            }
        }
    }

    /**
     * Fires the selected weapon once per shooting sequence and returns to idle at its end; an
     * empty weapon is swapped instead of firing.
     */
    private void updateShooting() {
        // An empty weapon moves forward to the next usable one and, if that is 0, backward
        // instead: from 2 with weapons 0 and 1 usable, forward stops at 0 and backward goes 3, 2,
        // 1.
        if (GameCanvas.ammo[GameCanvas.weaponIndex] == 0) {
            cycleWeapon(1);
            if (GameCanvas.weaponIndex == 0) {
                cycleWeapon(-1);
            }
            return;
        }
        if (GameCanvas.weaponIndex == 3 || GameCanvas.weaponIndex == 2) {
            // Shooting is skipped while audio track 11 is playing.
            if (-1 != GameCanvas.currentTrack && null != GameCanvas.players[GameCanvas.currentTrack] && Player.STARTED == GameCanvas.players[GameCanvas.currentTrack].getState() && GameCanvas.currentTrack == 11) {
                return;
            }
            // Weapons 2 and 3 wait while a shot of the same kind is still flying.
            int i = 0;
            do {
                if (i >= GameCanvas.spriteCount) {
                    break;
                }
                Sprite sprite = GameCanvas.sprites[i];
                if (sprite != null && sprite.type == 15 && sprite.params[0] == GameCanvas.weaponIndex) {
                    state = 0;
                    return;
                }
                i++;
            } while (true);
        }
        if (-1 != GameCanvas.currentTrack && null != GameCanvas.players[GameCanvas.currentTrack] && Player.STARTED == GameCanvas.players[GameCanvas.currentTrack].getState() && GameCanvas.currentTrack == 10) {
            return;
        }
        if ((statusFlags & 1) != 0) {
            setAnim(4);
        } else {
            setAnim(2);
        }
        // The shot leaves on the sequence's first paint; ammo drops only when positive, and the
        // focus sprite's shots count in stats[0].
        if (frameIndex == 0 && frameTick == 0) {
            if (GameCanvas.ammo[GameCanvas.weaponIndex] > 0) {
                GameCanvas.ammo[GameCanvas.weaponIndex]--;
            }
            spawnProjectile(GameCanvas.weaponIndex, 0, 2048, (statusFlags & 1) != 0);
            if (GameCanvas.focusSprite == this) {
                GameCanvas.stats[0]++;
            }
        }
        if (isFrameEnd()) {
            state = 0;
        }
    }

    /**
     * Creates a type-15 shot of the given kind from the hand: 18 pixels ahead and 19 up standing,
     * 16 and 13 in low stance. args carries subtype, kind, speeds, gravity, the mirror bit and the
     * skip-first-paint switch in the order the constructor reads them.
     */
    void spawnProjectile(int type, int subtype, int speed, boolean crouching) {
        int offX;
        int offY;
        if (crouching) {
            offX = 16;
            offY = 13;
        } else {
            offX = 18;
            offY = 19;
        }
        // When mirrored the offset is measured from the other side: 18 becomes 5 - 18 = -13
        // pixels.
        if ((flags & 0x1000000) != 0) {
            offX = 5 - offX;
        }
        int args[] = new int[7];
        args[0] = subtype;
        args[1] = type;
        args[5] = flags & 0x1000000;
        args[6] = 1;
        switch (type) {
            case 0:
                if (-1 != GameCanvas.currentTrack && null != GameCanvas.players[GameCanvas.currentTrack] && Player.STARTED == GameCanvas.players[GameCanvas.currentTrack].getState() && GameCanvas.currentTrack == 10) {
                    return;
                }
                GameCanvas.instance.queueTrack(10);
                args[2] = (flags & 0x1000000) != 0 ? -speed : speed;
                break;

            case 1:
                GameCanvas.instance.queueTrack(12);
                args[2] = ((flags & 0x1000000) != 0 ? -speed : speed) << 1;
                // Kind 1 travels at twice the speed from a spot 0 to 15 pixels back and -2 to 2
                // pixels lower.
                offX -= (GameCanvas.random.nextInt() >> 4) & 0xf;
                offY += (GameCanvas.random.nextInt() >> 4) % 3;
                break;

            case 2:
                if (-1 != GameCanvas.currentTrack && null != GameCanvas.players[GameCanvas.currentTrack] && Player.STARTED == GameCanvas.players[GameCanvas.currentTrack].getState() && GameCanvas.currentTrack == 11) {
                    return;
                }
                GameCanvas.instance.queueTrack(11);
                // Kind 2 spawns a second shot here, and the one created below gets 0x2000000, so
                // the box of one of the pair is flipped vertically.
                new Sprite(15, 6, parent, (posX >> 8) + offX, (posY >> 8) - offY, 31, 3, args);
                args[5] |= 0x2000000;
                break;

            case 3:
                // Kind 3 arcs under gravity 384: speed 2048 in low stance gives 1365 sideways and
                // -2048 upward; standing gives 2048 sideways and -682 upward.
                if (crouching) {
                    args[2] = (((flags & 0x1000000) != 0 ? -speed : speed) << 1) / 3;
                    args[3] = -speed;
                    args[4] = 384;
                } else {
                    args[2] = (flags & 0x1000000) != 0 ? -speed : speed;
                    args[3] = -speed / 3;
                    args[4] = 384;
                }
                break;
        }
        int x = (posX >> 8) + offX;
        int y = (posY >> 8) - offY;
        int tile = GameCanvas.getTileAt(x >> 3, y >> 3);
        // Kinds 0 and 1 spawned inside tile 8, 248, 255 or 241 start in state 32, so they burst at
        // once instead of flying.
        if ((type == 0 || type == 1) && (tile == 8 || tile == 248 || tile == 255 || tile == 241)) {
            new Sprite(15, 6, parent, x, y, 32, 3, args);
        } else {
            new Sprite(15, 6, parent, x, y, 31, 3, args);
        }
    }

    /**
     * Airborne jump in state 10: catches tile 254, grabs ledges on event frames, stops at walls,
     * and follows the sequence's event values to move, rise, descend or land.
     */
    private void updateJump() {
        int ladderX = posX & 0xfffff800;
        ladderX += 1024;
        // Tile 254 at the tile-centred x turns the jump into climbing state 14.
        if (GameCanvas.getTileAt(ladderX >> 11, posY >> 11) == 254) {
            int tileL = GameCanvas.getTileAt((ladderX >> 11) - 1, posY >> 11);
            int tileR = GameCanvas.getTileAt((ladderX >> 11) + 1, posY >> 11);
            if (tileL == 254) {
                ladderX -= 1024;
            } else if (tileR == 254) {
                ladderX += 1024;
            }
            posX = ladderX;
            setAnim(13);
            flags |= 0x8000000;
            state = 14;
            statusFlags &= -17;
            return;
        }
        if (getFrameValue() != 255) {
            posX += velX;
            int x = posX;
            int y = posY;
            posX += (flags & 0x1000000) != 0 ? 0 : 768;
            posX &= 0xfffff800;
            posY &= 0xfffff800;
            posY -= 256;
            int row;
            // Ledge probes run from two rows up down to level, taking the highest ledge found.
            for (row = 2; row >= 0; row--) {
                if (isLedgeAt(posX >> 11, (posY >> 11) - row)) {
                    break;
                }
            }

            if (row < 0) {
                posX = x;
                posY = y;
            } else {
                velX = 0;
                int i = (flags & 0x1000000) != 0 ? 1 : -1;
                if (isWallTile(GameCanvas.getTileAt((posX >> 11) + i, (posY >> 11) - row + 2)) && frameIndex < 6) {
                    setAnim(6);
                    state = 9;
                } else if (row == 0) {
                    setAnim(6);
                    state = 9;
                }
                posX &= 0xfffff800;
                posX += (flags & 0x1000000) != 0 ? 3328 : -256;
                // The vertical correction is 24 pixels less 8 per row, so row 2 moves the sprite 8
                // pixels down and row 0 moves it 24.
                posY += 6144 - (8 * row << 8);
                return;
            }
        }
        // Walls are tested 8 pixels ahead at 16 and 8 pixels above the feet and at the feet.
        int px = posX >> 8;
        int py = posY >> 8;
        int i = (flags & 0x1000000) != 0 ? -8 : 8;
        int tileTop = GameCanvas.getTileAtPixel(px + i, py - 16);
        int tileMid = GameCanvas.getTileAtPixel(px + i, py - 8);
        // At or below the take-off height the foot probe reuses the top result.
        int tileFoot = params[3] <= posY ? tileTop : GameCanvas.getTileAtPixel(px + i, py);
        if (isWallTile(tileTop) || isWallTile(tileMid) || isWallTile(tileFoot) && tileFoot != 8 || tileTop == -1 || tileMid == -1 || tileFoot == -1) {
            // On a wall the sprite is backed out against its speed a pixel at a time, centred on
            // its tile and made to fall in state 0.
            if (velX != 0) {
                do {
                    if (velX > 0) {
                        px--;
                    } else {
                        px++;
                    }
                    tileTop = GameCanvas.getTileAtPixel(px + i, py - 16);
                    tileMid = GameCanvas.getTileAtPixel(px + i, py - 8);
                    tileFoot = params[3] <= posY ? tileTop : GameCanvas.getTileAtPixel(px + i, py);
                } while (isWallTile(tileTop) || isWallTile(tileMid) || isWallTile(tileFoot) || tileTop == -1 || tileMid == -1 || tileFoot == -1);
                posX = px << 8;
            }
            posX &= 0xfffff800;
            posX += 1024;
            velX = 0;
            state = 0;
            statusFlags |= 0x10;
            setAnim(8);
            return;
        }
        // Event 10 marks the landing moment: ground under the feet lifts the sprite clear and
        // stops it; otherwise it drops 5 pixels at half speed with a fall speed of 8 and the
        // camera set lower.
        if (getFrameValue() == 10) {
            px = posX >> 11;
            if (isSolidTile(GameCanvas.getTileAt(px, ((posY >> 8) + 1) >> 3))) {
                tileMid = GameCanvas.getTileAt(px, posY >> 11);
                while (isSolidTile(tileMid)) {
                    posY -= 256;
                    tileMid = GameCanvas.getTileAt(px, posY >> 11);
                }
                velX = 0;
                return;
            }
            velX /= 2;
            posY += 1280;
            GameCanvas.cameraBaseY = 2048;
            velY = 2048;
            setAnim(8);
            state = 0;
        } else if (getFrameValue() != 255) {
            velX = (flags & 0x1000000) != 0 ? -2048 : 2048;
            switch (getFrameValue()) {
                case 1:
                    posY -= 768;
                    break;

                case 2:
                case 3:
                    posY += 256;
                    px = posX >> 11;
                    tileMid = GameCanvas.getTileAt(px, posY >> 11);
                    if (isSolidTile(tileMid)) {
                        while (isSolidTile(tileMid)) {
                            posY -= 256;
                            tileMid = GameCanvas.getTileAt(px, posY >> 11);
                        }
                        velX = 0;
                        state = 0;
                        updatePlayerInput();
                        return;
                    }
                    break;
            }
        }
        // Reaching the end of the jump sequence without falling resets it to standing.
        if (isFrameEnd() && animId != 8) {
            velX = 0;
            state = 0;
            setAnim(0);
        }
    }

    /**
     * Climbing in state 14: up and down move 4 pixels per press and step the frozen animation by
     * hand; left and right first turn, then leave when no wall tile is two columns over in the
     * three rows above the feet.
     */
    private void updateLadder() {
        velX = 0;
        velY = 0;
        if ((GameCanvas.prevKeys & 0x2002) != 0) {
            // The column tested is 7 pixels to the left of posX; tile 255 two rows above tops out
            // the climb if the tile above that is free.
            if (GameCanvas.getTileAt(posX - 1024 - 768 >> 11, (posY >> 11) - 2) == 255) {
                int tileAbove = GameCanvas.getTileAt(posX - 1024 - 768 >> 11, (posY >> 11) - 3);
                if (tileAbove == -1 || isSolidTile(tileAbove)) {
                    return;
                }
                if ((flags & 0x1000000) == 0) {
                    posX -= 512;
                }
                posY -= 5120;
                setAnim(14);
                flags &= 0xf7ffffff;
                state = 11;
            }
            // Frames are stepped here because 0x8000000 keeps drawFrame from advancing them while
            // climbing.
            frameIndex++;
            if (frameIndex >= sheet.sequenceCounts[animId * 2]) {
                frameIndex = 0;
            }
            posY -= 1024;
        } else if ((GameCanvas.prevKeys & 0x80004) != 0) {
            int tileBelow = GameCanvas.getTileAt(posX - 1024 - 768 >> 11, posY >> 11);
            // Climbing down ends on a solid tile, or on any tile other than 254, 255, 14 and 15.
            if (isSolidTile(tileBelow) || tileBelow != 254 && tileBelow != 0xff && tileBelow != 14 && tileBelow != 15) {
                if ((flags & 0x1000000) == 0) {
                    posX -= 512;
                }
                flags &= 0xf7ffffff;
                state = 0;
            }
            frameIndex--;
            if (frameIndex < 0) {
                frameIndex = sheet.sequenceCounts[animId * 2] - 1;
            }
            posY += 1024;
        } else if ((GameCanvas.prevKeys & 0x49008) != 0) {
            if ((flags & 0x1000000) == 0) {
                flags |= 0x1000000;
                return;
            }
            for (int row = 2; row >= 0; row--) {
                if (isWallTile(GameCanvas.getTileAt((posX >> 11) - 2, (posY >> 11) - row))) {
                    return;
                }
            }

            posX -= 1536;
            velX = -512;
            flags &= 0xf7ffffff;
            state = 0;
        } else if ((GameCanvas.prevKeys & 0x124010) != 0) {
            if ((flags & 0x1000000) != 0) {
                flags &= 0xfeffffff;
                return;
            }
            for (int row = 2; row >= 0; row--) {
                if (isWallTile(GameCanvas.getTileAt((posX >> 11) + 2, (posY >> 11) - row))) {
                    return;
                }
            }

            posX += 1536;
            velX = 512;
            flags &= 0xf7ffffff;
            state = 0;
        }
    }

    /**
     * Behaviour of 0x70002: falls with stepFall, patrols in state 18, grows alert in 19, attacks
     * in 20, reacts to hits in 11 and 26, and plays its death in 30.
     */
    private void updateSoldier() {
        // While falling in patrol, phase 1 steps back one speed and pins the right limit to the
        // new pixel x; phase 3 steps three speeds and pins the left limit.
        if (stepFall() && (params[11] == 0 || params[8] == 256) && state == 18) {
            if (params[6] == 1) {
                posX -= params[8];
                params[1] = posX >> 8;
            } else if (params[6] == 3) {
                posX += params[8] * 3;
                params[0] = posX >> 8;
            }
        }
        // A fast walker with params[11] set keeps limits 256 pixels either side of where it
        // stands.
        if (params[8] == 768 && params[11] != 0) {
            params[0] = (posX >> 8) - 256;
            params[1] = (posX >> 8) + 256;
        }
        switch (state) {
            case 1:
                if (animId == 5) {
                    setAnim(0);
                }
                // In animation 3 the stationary sprite counts past params[2], then returns to low
                // stance.
                if (animId == 3) {
                    params[5]++;
                    if (params[5] > params[2]) {
                        statusFlags |= 1;
                        setAnim(10);
                        params[5] = 0;
                    }
                    return;
                }
                // It tries the other facing first and keeps it only if the focus sprite is seen
                // that way.
                if ((flags & 0x1000000) == 0) {
                    flags |= 0x1000000;
                    if (!seesPlayerAt(posY - 4096)) {
                        flags &= 0xfeffffff;
                    }
                } else {
                    flags &= 0xfeffffff;
                    if (!seesPlayerAt(posY - 4096)) {
                        flags |= 0x1000000;
                    }
                }
                params[5]++;
                if (params[5] > params[3]) {
                    if (seesPlayerAt(posY - 4096)) {
                        params[5] = 0;
                        setAnim(3);
                        statusFlags &= -2;
                        updateSwing();
                    }
                }
                break;

            default:
                break;

            case 18:
                updatePatrol();
                break;

            case 26:
                int hitFlags;
                setAnim(5);
                posX += velX;
                // Knockback: speed loses a quarter each tick (1536, 1152, 864), gravity adds 2
                // pixels a tick up to 8, and resolveTileCollision bounces it off tiles.
                velX = velX * 3 / 4;
                posY += velY;
                velY += 512;
                if (velY > 2048) {
                    velY = 2048;
                }
                // Landing (bit 8) kills a sprite without hit points or sends a living one to
                // attack; bumping a wall (bits 1 and 2) sets the facing.
                if (((hitFlags = resolveTileCollision()) & 8) != 0) {
                    if (timer <= 0) {
                        flags &= 0xf7ffffff;
                        setAnim(6);
                        state = 30;
                    } else {
                        beginAttack();
                    }
                } else if ((hitFlags & 1) != 0) {
                    flags &= 0xfeffffff;
                } else if ((hitFlags & 2) != 0) {
                    flags |= 0x1000000;
                }
                return;

            case 19:
                if ((statusFlags & 1) != 0) {
                    setAnim(10);
                } else {
                    setAnim(0);
                }
                // The alert counter rises by 1 on each tick the focus sprite is seen at 16 or 8
                // pixels above the feet and falls by 2 otherwise.
                if (!seesPlayerAt(posY - 4096) && !seesPlayerAt(posY - 2048)) {
                    params[5] -= 2;
                } else {
                    params[5]++;
                }
                if (params[5] >= 15) {
                    if ((GameCanvas.random.nextInt() & 3) > 2) {
                        statusFlags |= 5;
                    } else {
                        statusFlags &= -6;
                    }
                    beginAttack();
                } else if (params[5] <= 0) {
                    statusFlags &= -6;
                    state = 18;
                }
                break;

            case 20:
                updateSwing();
                break;

            case 11:
                if (isFrameEnd()) {
                    flags &= 0xdfffffff;
                    beginAttack();
                }
                break;

            case 30:
                if (isFrameEnd()) {
                    flags &= 0xdfffffff;
                }
                return;
        }
        if ((statusFlags & 0x10) != 0) {
            setAnim(7);
        }
    }

    /**
     * Simpler fall for hostile types: gravity of half a pixel a tick per tick up to 15 pixels, and
     * ground only when both pixels under the feet are solid. Returns false while grounded or on
     * the landing tick.
     */
    private boolean stepFall() {
        if ((statusFlags & 0x10) == 0) {
            int tileBack = GameCanvas.getTileAtPixel((posX >> 8) - 1, (posY >> 8) + 1);
            int tileFront = GameCanvas.getTileAtPixel(posX >> 8, (posY >> 8) + 1);
            if (isSolidTile(tileBack) && isSolidTile(tileFront)) {
                return false;
            }
            statusFlags |= 0x10;
            return true;
        }
        velY += 128;
        if (velY > 3840) {
            velY = 3840;
        }
        posY += velY;
        if (velY > 2048) {
            int tileBack = GameCanvas.getTileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
            int tileFront = GameCanvas.getTileAtPixel(posX >> 8, (posY >> 8) - 8);
            if (isSolidTile(tileBack) || isSolidTile(tileFront)) {
                posY -= 1792;
            }
        }
        if (escapeWall() > 0) {
            statusFlags &= 0xffffffef;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Patrol cycle in params[6]: phase 0 pauses, phase 1 walks toward larger x, phase 2 pauses,
     * phase 3 walks back; walls and the limits in params[0..1] end each walk.
     */
    private void updatePatrol() {
        switch (params[6]) {
            case 0:
                setAnim(0);
                // A pause counts params[5] past params[3] with the old facing, idles 2 ticks,
                // faces the new way for 2 ticks, then moves to the next phase.
                params[5]++;
                int i = params[5] - params[3];
                if (i < 0) {
                    flags |= 0x1000000;
                } else if (i < 2) {
                    setAnim(0);
                } else if (i < 4) {
                    flags &= 0xfeffffff;
                } else {
                    params[6] = 1;
                }
                break;

            case 1:
                // A walker with speed 0 is parked in state 30 with animation 0.
                if (params[8] == 0) {
                    setAnim(0);
                    state = 30;
                    return;
                }
                params[5] = 0;
                int tileA = GameCanvas.getTileAtPixel((posX >> 8) + 8, (posY >> 8) - 8);
                int tileB = GameCanvas.getTileAtPixel((posX >> 8) + 8, (posY >> 8) - 16);
                // A wall 8 pixels ahead at 8 or 16 pixels above the feet, or the right limit, ends
                // the walk.
                if (isWallTile(tileA) || isWallTile(tileB) || posX >= params[1] << 8) {
                    params[6] = 2;
                } else {
                    if (params[8] == 256) {
                        setAnim(1);
                    } else {
                        setAnim(2);
                    }
                    flags &= 0xfeffffff;
                    posX += params[8];
                    escapeWall();
                }
                break;

            case 2:
                setAnim(0);
                params[5]++;
                i = params[5] - params[2];
                if (i < 0) {
                    flags &= 0xfeffffff;
                } else if (i < 2) {
                    setAnim(0);
                } else if (i < 4) {
                    flags |= 0x1000000;
                } else {
                    params[6] = 3;
                }
                break;

            case 3:
                if (params[8] == 0) {
                    setAnim(0);
                    state = 30;
                    return;
                }
                params[5] = 0;
                tileA = GameCanvas.getTileAtPixel((posX >> 8) - 8, (posY >> 8) - 8);
                tileB = GameCanvas.getTileAtPixel((posX >> 8) - 8, (posY >> 8) - 16);
                if (isWallTile(tileA) || isWallTile(tileB) || posX <= params[0] << 8) {
                    params[6] = 0;
                } else {
                    if (params[8] == 256) {
                        setAnim(1);
                    } else {
                        setAnim(2);
                    }
                    flags |= 0x1000000;
                    posX -= params[8];
                    escapeWall();
                }
                break;
        }
        // A slow walker that sees the focus sprite speeds up to 768 and shows an effect 32 pixels
        // above its head.
        if (params[8] == 256 && seesPlayerAt(posY)) {
            params[8] = 768;
            int args[] = new int[4];
            args[0] = 6;
            args[1] = 7;
            args[2] = 0;
            args[3] = -64;
            new Sprite(22, 8, parent, posX >> 8, (posY >> 8) - 32, 31, 3, args);
        }
        if ((statusFlags & 0x10) == 0) {
            if (GameCanvas.focusSprite.posY >= posY - 6144 && GameCanvas.focusSprite.posY <= posY + 6144) {
                // The reach is (7 + r) tiles with r random 0..3, so 56 to 80 pixels, and the focus
                // sprite must be within 24 pixels vertically.
                if (GameCanvas.focusSprite.posX >= posX - (7 + (GameCanvas.random.nextInt() & 3) << 11) && GameCanvas.focusSprite.posX <= posX + (7 + (GameCanvas.random.nextInt() & 3) << 11)) {
                    flags &= 0xf7ffffff;
                    if (seesPlayerAt(posY - 4096) || seesPlayerAt(posY - 2048)) {
                        // The alert counter starts at twice the chapter, so in chapter 3 it begins
                        // at 6 toward the 15 that triggers an attack.
                        params[5] = GameCanvas.chapter << 1;
                        state = 19;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Starts an attack toward the focus sprite, only while in channel-2 range and alive.
     */
    private void beginAttack() {
        if (!isInRange(2)) {
            return;
        }
        if (timer > 0) {
            if (posX > GameCanvas.focusSprite.posX) {
                flags |= 0x1000000;
            } else {
                flags &= 0xfeffffff;
            }
            state = 20;
            flags &= 0xf7ffffff;
            // A sprite still knocked back in animation 5 stands up with a random frame and goes
            // back to alert.
            if (animId == 5) {
                setAnim(0);
                frameIndex = GameCanvas.random.nextInt() & 0xf;
                state = 19;
                statusFlags &= -2;
            } else if (animId != 3) {
                // Low stance, or status bit 4 after chapter 3, waits in low stance back in alert;
                // otherwise animation 3 plays the swing.
                if ((statusFlags & 1) != 0 || GameCanvas.chapter > 3 && (statusFlags & 4) != 0) {
                    statusFlags |= 1;
                    setAnim(10);
                    state = 19;
                    params[5] = 0;
                } else {
                    setAnim(3);
                }
                frameIndex = 1;
                frameTick = 0;
            }
            return;
        }
    }

    /**
     * Attack sequence: event frames in channel-2 range fire a hostile shot of kind 5 at 4 pixels a
     * tick from 18 pixels ahead and 20 up; at the end it repeats or returns to alert.
     */
    private void updateSwing() {
        if (getFrameValue() != 255) {
            if (isInRange(2)) {
                int pos[] = new int[6];
                pos[0] = 1;
                pos[1] = 5;
                pos[2] = (flags & 0x1000000) != 0 ? -1024 : 1024;
                pos[3] = 0;
                pos[4] = 0;
                pos[5] = flags & 0x1000000;
                new Sprite(15, 6, parent, (posX >> 8) + ((flags & 0x1000000) != 0 ? -18 : 18), (posY >> 8) - 20, 31, 3, pos);
            }
        }
        if (isFrameEnd()) {
            if (isInRange(2)) {
                int turns = 0;
                int[] playerBox = GameCanvas.focusSprite.getBounds();
                // The facing may flip at most twice looking for a clear view at 16 or 8 pixels
                // above the feet.
                while (turns < 2) {
                    if (!GameCanvas.focusSprite.isPathClear(posX, posY - 4096, (flags & 0x1000000) != 0) && !GameCanvas.focusSprite.isPathClear(posX, posY - 2048, (flags & 0x1000000) != 0)) {
                        flags ^= 0x1000000;
                        turns++;
                        continue;
                    }
                    // The swing repeats only while the top of the focus sprite is at least 18
                    // pixels above this sprite's feet.
                    if (playerBox[1] > posY - 4608) {
                        break;
                    }
                    setAnim(3);
                    frameIndex = 0;
                    frameTick = 0;
                    return;
                }
            }
            // After an attack the sprite returns to alert with a fresh counter and a patrol phase
            // matching its facing.
            if (state != 1) {
                params[5] = GameCanvas.chapter << 1;
                state = 19;
                params[6] = (flags & 0x1000000) != 0 ? 3 : 1;
            }
        }
    }

    /**
     * Behaviour of type 6: the first touch arms it, its timer then counts every tick (twice while
     * touched) until it passes the threshold in velX, then it switches to its blast sheet, throws
     * the focus sprite and kills touching hostiles.
     */
    private void updateExplosive() {
        switch (state) {
            case 0: {
                int[] box = getBounds();
                int[] playerBox = GameCanvas.focusSprite.getBounds();
                // Its own test box is reduced to 2 pixels either side of posX and one pixel high
                // at the bottom; the focus sprite's is 4 pixels either side.
                box[0] = posX - 512;
                box[1] = box[3] - 256;
                box[2] = posX + 512;
                playerBox[0] = GameCanvas.focusSprite.posX - 1024;
                playerBox[2] = GameCanvas.focusSprite.posX + 1024;
                boolean touched = rectsOverlap(box, playerBox);
                // A focus sprite in state 10 or 9 never counts as touching.
                if (GameCanvas.focusSprite.state == 10 || GameCanvas.focusSprite.state == 9) {
                    touched = false;
                }
                // Threshold 0 fires on the first touching tick; threshold 30 fires about 30 ticks
                // after the first touch, sooner while touched.
                if (timer > 0) {
                    flags |= 0x20000000;
                    flags &= 0xf7ffffff;
                    active = true;
                    timer++;
                }
                if (touched) {
                    timer++;
                }
                // velX holds the trigger threshold for this sprite type
                if (timer > velX) {
                    sheet = SpriteSheet.getInstance(0);
                    setAnim(0);
                    state = 11;
                    GameCanvas.instance.queueTrack(1);
                    int[] args = {1, 5, GameCanvas.random.nextInt() % 8 << 8, -1536};
                    new Sprite(22, 8, parent, posX >> 8, (posY >> 8) - 4, 30, 3, args);
                    // A touched focus sprite is thrown 6 pixels a tick away and 8 upward with a
                    // 100-tick flight; damage 1000 gets past onHit's cooldown.
                    if (touched && GameCanvas.focusSprite.state != 17) {
                        GameCanvas.focusSprite.velX = GameCanvas.focusSprite.posX > posX ? 1536 : -1536;
                        GameCanvas.focusSprite.velY = -2048;
                        GameCanvas.focusSprite.params[2] = 100;
                        GameCanvas.focusSprite.applyDamage(1000);
                        GameCanvas.focusSprite.setAnim(10);
                        GameCanvas.focusSprite.state = 17;
                    }
                }
                // Overlapping 0x10000 sprites raise the timer too, and once it is past the
                // threshold they lose all hit points and enter state 26.
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    Sprite other = GameCanvas.sprites[i];
                    if (other != null && (other.type & 0x10000) != 0) {
                        boolean hit = rectsOverlap(box, other.getBounds());
                        if (hit) {
                            timer++;
                        }
                        if (timer > velX && hit) {
                            other.timer = 0;
                            other.state = 26;
                        }
                    }
                }
                break;
            }

            // After the blast the sprite stays in range until its sequence ends, then removes
            // itself.
            case 11:
                flags |= 0x20000000;
                if (isFrameEnd()) {
                    GameCanvas.removeSprite(this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps sprites out of the barrier: the focus sprite is pushed 4 pixels away each overlapping
     * tick and stopped, and patrolling sprites turn back.
     */
    private void updateBarrier() {
        int[] box = getBounds();
        if (rectsOverlap(box, GameCanvas.focusSprite.getBounds())) {
            GameCanvas.focusSprite.posX += box[0] > GameCanvas.focusSprite.posX ? -1024 : 1024;
            GameCanvas.focusSprite.velX = 0;
        }
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite other = GameCanvas.sprites[i];
            if (other != null && (other.type & 0x10000) != 0 && other.isInRange(0) && rectsOverlap(box, other.getBounds())) {
                if (other.state == 18) {
                    // a patrolling sprite turns back instead of being pushed
                    if ((other.flags & 0x1000000) == 0) {
                        if (other.params[6] == 1) {
                            other.params[6] = 2;
                        }
                    } else if (other.params[6] == 3) {
                        other.params[6] = 0;
                    }
                } else {
                    // A sprite whose posX is left of the barrier's left edge moves 4 pixels
                    // further left; all others move 4 pixels right.
                    other.posX += box[0] > other.posX ? -1024 : 1024;
                    other.velX = 0;
                }
            }
        }
    }

    /**
     * Cycles frames 0 to 3 while active, frame 0 lasting params[0] + 1 ticks, frame 2 params[2] +
     * 1 and frames 1 and 3 params[1] + 1; lengths 10, 5, 20 give 11, 6, 21, 6 ticks. Frame 2 is
     * drawn mirrored.
     */
    private void updateTrigger() {
        if (!active) {
            flags |= 0x1000000;
            frameIndex = 0;
            return;
        }
        params[3]++;
        int frameTime = frameIndex != 0 ? frameIndex != 2 ? params[1] : params[2] : params[0];
        if (params[3] > frameTime) {
            params[3] = 0;
            frameIndex++;
            if (frameIndex == 2) {
                flags |= 0x1000000;
            }
            if (frameIndex == 1) {
                flags &= 0xfeffffff;
            }
            if (frameIndex > 3) {
                frameIndex = 0;
            }
        }
    }

    /**
     * Fires once when the focus sprite, or the other player when the focus has mode bit 0x100,
     * overlaps the area from (posX, posY) to (params[0], params[1]).
     */
    private void updateEventZone() {
        int[] targetBox;
        if (active && GameCanvas.screen != 18 && GameCanvas.focusSprite.timer > 0) {
            if ((GameCanvas.focusSprite.params[5] & 0x100) != 0) {
                if (GameCanvas.focusSprite == GameCanvas.playerOne) {
                    targetBox = GameCanvas.playerTwo.getBounds();
                } else {
                    targetBox = GameCanvas.playerOne.getBounds();
                }
            } else {
                targetBox = GameCanvas.focusSprite.getBounds();
            }
            int lx = params[0];
            int ly = params[1];
            // Once fired, the latch params[5] holds while the target stays within the area grown
            // by 16 pixels each side, and is cleared when it leaves, so the zone can fire again.
            if (params[5] != 0) {
                if (targetBox[0] > lx + 4096 || targetBox[2] < posX - 4096 || targetBox[1] > ly + 4096 || targetBox[3] < posY - 4096) {
                    params[5] = 0;
                    return;
                }
            } else if (targetBox[0] > lx || targetBox[2] < posX || targetBox[1] > ly || targetBox[3] < posY) {
                return;
            }
            if (params[5] != 0) {
                return;
            }
            params[5] = 1;
            // State 1 runs event params[2] and dialog params[3] - 1 when params[3] is positive;
            // state 2 passes both to setSpawnTarget with the focus facing and whether the partner
            // is in mode 2049.
            switch (state) {
                case 1:
                    GameCanvas.runEvent(params[2]);
                    if (params[3] > 0) {
                        GameCanvas.startDialog(params[3] - 1);
                    }
                    break;

                case 2:
                    GameCanvas.setSpawnTarget(params[2], params[3], (GameCanvas.focusSprite.flags & 0x1000000) != 0, (GameCanvas.focusSprite == GameCanvas.playerOne ? GameCanvas.playerTwo.params[5] : GameCanvas.playerOne.params[5]) == 2049);
                    break;
            }
            // A nonzero params[4] makes the zone single-use.
            if (params[4] != 0) {
                GameCanvas.removeSprite(this);
            }
        } else {
            params[5] = 0;
        }
    }

    /**
     * Behaviour of the hazard: on or off per active, switched every 31 ticks when params[1] is
     * nonzero; while on and in range it damages and throws the focus sprite and knocks 0x10000
     * sprites away.
     */
    private void updateHazard() {
        if (params[1] == 0) {
            if (!active) {
                setAnim(1);
            } else {
                setAnim(0);
            }
        } else {
            timer++;
            if (!active) {
                if (timer > 30) {
                    active = true;
                    timer = 0;
                    setAnim(0);
                }
            } else if (timer > 30) {
                active = false;
                timer = 0;
                setAnim(1);
            }
        }
        if (!isInRange(0) || !active) {
            return;
        }
        if (GameCanvas.screen == 18) {
            return;
        }
        if (GameCanvas.focusSprite.timer <= 0) {
            return;
        }
        int[] boxA = getBounds();
        int[] boxB = GameCanvas.focusSprite.getBounds();
        // The damage strip starts 8 pixels right of the frame's left edge, is 4 pixels wide and
        // begins 4 pixels lower.
        boxA[0] += 2048;
        boxA[2] = boxA[0] + 1024;
        boxA[1] += 1024;
        boxB[0] = GameCanvas.focusSprite.posX - 1024;
        boxB[2] = GameCanvas.focusSprite.posX + 1024;
        if (GameCanvas.focusSprite.animId == 5) {
            boxB[1] += 2048;
        }
        if (rectsOverlap(boxA, boxB)) {
            GameCanvas.focusSprite.applyDamage(1);
            GameCanvas.focusSprite.statusFlags |= 0x10;
            GameCanvas.focusSprite.statusFlags &= -2;
            GameCanvas.focusSprite.setAnim(9);
            GameCanvas.focusSprite.state = 0;
            // The focus sprite is thrown 4 pixels a tick against its facing and 6 upward, and put
            // airborne in state 0.
            GameCanvas.focusSprite.velX = (GameCanvas.focusSprite.flags & 0x1000000) != 0 ? 1024 : -1024;
            GameCanvas.focusSprite.velY = -1536;
        }
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite != null && (sprite.type & 0x10000) != 0 && sprite.timer > 0 && sprite.isInRange(0)) {
                int[] bnds = sprite.getBounds();
                bnds[0] += 1024;
                bnds[2] -= 1024;
                if (rectsOverlap(boxA, bnds)) {
                    sprite.statusFlags |= 0x10;
                    sprite.setAnim(5);
                    sprite.state = 26;
                    sprite.velX = (boxA[0] <= sprite.posX ? 6 : -6) << 8;
                    sprite.velY = -1024;
                }
            }
        }

    }

    /**
     * Teleport pad: when active and the focus sprite stands on it (7 pixels in from each side),
     * 0x2002 starts the teleport pose, and after params[4] passes 2 the focus sprite moves to the
     * destination.
     */
    private void updateTeleportPad() {
        setAnim(0);
        if (!active) {
            return;
        }
        setAnim(1);
        int[] playerBox = GameCanvas.focusSprite.getBounds();
        int[] bnds = getBounds();
        bnds[0] += 1792;
        bnds[2] -= 1792;
        if (!rectsOverlap(playerBox, bnds)) {
            return;
        }
        // params[4] is counted in updateGround state 11 while animation 16 plays, so the move
        // follows a short pose.
        if (GameCanvas.focusSprite.animId == 16 && GameCanvas.focusSprite.params[4] > 2) {
            Sprite partner = GameCanvas.focusSprite == GameCanvas.playerOne ? GameCanvas.playerTwo : GameCanvas.playerOne;
            GameCanvas.focusSprite.posX = params[0];
            GameCanvas.focusSprite.posY = params[1];
            // cameraSprite is set to minus the destination plus 64 pixels across and 80 down.
            GameCanvas.cameraSprite.posX = -params[0] + 16384;
            GameCanvas.cameraSprite.posY = -params[1] + 20480;
            if (GameCanvas.secondaryActive && partner.params[5] == 2049) {
                partner.posX = params[0];
                partner.posY = params[1];
            }
            GameCanvas.focusSprite.setAnim(0);
            GameCanvas.focusSprite.state = 0;
            GameCanvas.hudDrawn = 0;
            return;
        }
        // Starting the pose snaps the sprite onto the pad when more than 8 pixels off and clears
        // low stance.
        if (GameCanvas.focusSprite.timer > 0 && (GameCanvas.pressedKeys & 0x2002) != 0 && GameCanvas.focusSprite.animId != 16) {
            if (Math.abs(GameCanvas.focusSprite.posX - posX) >> 8 > 8) {
                GameCanvas.focusSprite.posX = posX;
            }
            GameCanvas.focusSprite.statusFlags &= -2;
            GameCanvas.focusSprite.params[4] = 0;
            GameCanvas.focusSprite.setAnim(16);
            GameCanvas.focusSprite.state = 11;
            return;
        }
    }

    /**
     * Flight and impact of a type-15 shot: state 31 moves it, tests hits on the focus sprite,
     * walls and hostiles, and state 32 removes it with the matching hit effect.
     */
    private void updateLaunch() {
        int args[];
        switch (state) {
            case 31:
                if (params[0] == 3) {
                    args = new int[4];
                    args[0] = 3;
                    args[1] = 4;
                    args[2] = 0;
                    args[3] = -256;
                    new Sprite(22, 8, parent, posX >> 8, (posY >> 8) + 4, 30, 3, args);
                }
                // Timer is the lifetime set by the constructor; an expired shot disappears without
                // any effect.
                timer--;
                if (timer <= 0) {
                    GameCanvas.removeSprite(this);
                    return;
                }
                posX += velX;
                posY += velY;
                velY += params[1];
                int[] box = getBounds();
                // A hostile shot hits the focus sprite's box narrowed to 4 pixels either side and
                // 8 pixels lower on top, unless the focus sprite shows animation 11; kind 2 flies
                // on after hitting.
                if ((flags & 0x40000000) != 0 && GameCanvas.focusSprite.animId != 11) {
                    int[] playerBox = GameCanvas.focusSprite.getBounds();
                    playerBox[0] = GameCanvas.focusSprite.posX - 1024;
                    playerBox[1] += 2048;
                    playerBox[2] = GameCanvas.focusSprite.posX + 1024;
                    if (rectsOverlap(box, playerBox)) {
                        GameCanvas.focusSprite.applyDamage(1);
                        if (params[0] != 2) {
                            posX = playerBox[0] + playerBox[2] >> 1;
                            state = 32;
                            params[4] = 1;
                            return;
                        }
                    }
                }
                // Shots without 0x40000000 never reach back past their spawn x.
                if ((flags & 0x40000000) == 0) {
                    if ((flags & 0x1000000) != 0) {
                        if (box[2] > params[7]) {
                            box[2] = params[7];
                        }
                    } else if (box[0] < params[7]) {
                        box[0] = params[7];
                    }
                }
                int i;
                // Kind 2 checks wall tiles every 16 pixels from 16 pixels ahead to the far edge of
                // its box and stops at the first.
                if (params[0] == 2) {
                    int probeX;
                    if ((flags & 0x1000000) != 0) {
                        probeX = posX - 4096;
                        do {
                            if (probeX <= box[0]) {
                                break;
                            }
                            if (isWallTile(GameCanvas.getTileAt(probeX >> 11, posY >> 11))) {
                                state = 32;
                                return;
                            }
                            probeX -= 4096;
                        } while (true);
                    } else {
                        probeX = posX + 4096;
                        do {
                            if (probeX >= box[2]) {
                                break;
                            }
                            if (isWallTile(GameCanvas.getTileAt(probeX >> 11, posY >> 11))) {
                                state = 32;
                                return;
                            }
                            probeX += 4096;
                        } while (true);
                    }
                }
                // The first living 0x20000 sprite in channel-0 range that overlaps takes the hit,
                // so at most one sprite is hit per tick.
                for (i = 0; i < GameCanvas.spriteCount; i++) {
                    Sprite sprite = GameCanvas.sprites[i];
                    if (sprite == null || !sprite.isInRange(0) || (sprite.type & 0x20000) == 0 || sprite.timer <= 0 || ((sprite.type & 0x10000) != 0 && (flags & 0x40000000) != 0)) {
                        continue;
                    }
                    int[] bnds = sprite.getBounds();
                    // A 0x50000 sprite in animation 10 is harder to hit: its box top moves 8
                    // pixels lower.
                    if ((sprite.type & 0x50000) == 327680 && sprite.animId == 10) {
                        bnds[1] += 2048;
                    }
                    if (sprite.type == 1179653) {
                        bnds[0] = sprite.posX;
                        bnds[2] = sprite.posX + 4096;
                    }
                    if (rectsOverlap(box, bnds)) {
                        // The body is empty, but isPathClear rebuilds the target's bounds in bnds
                        // through getBounds.
                        if (params[0] == 1 && GameCanvas.chapter != 2 && GameCanvas.chapter != 5 && !sprite.isPathClear(posX - velX, posY, velX < 0)) {
                        }
                        // 0x50000 targets are turned to face the shot and mark params[4] so the
                        // hit effect uses palette 1.
                        if ((sprite.type & 0x50000) == 327680) {
                            params[4] = 1;
                            if ((flags & 0x1000000) == 0) {
                                sprite.flags |= 0x1000000;
                            } else {
                                sprite.flags &= 0xfeffffff;
                            }
                        }
                        // Kinds other than 2 deal 1, or 5 for kind 3, stop at the target's centre
                        // and end in state 32.
                        if (params[0] != 2) {
                            sprite.applyDamage(params[0] != 3 ? 1 : 5);
                            posX = bnds[0] + bnds[2] >> 1;
                            state = 32;
                            break;
                        }
                        // Kind 2 pierces: 0x50000 targets without 0x200000 that are not already in
                        // animation 5 take 3 damage and are knocked 8 pixels a tick with the shot;
                        // others take 3.
                        if ((sprite.type & 0x250000) == 327680) {
                            if (sprite.animId != 5) {
                                sprite.applyDamage(3);
                                sprite.velX = ((flags & 0x1000000) == 0 ? 8 : -8) << 8;
                                sprite.velY = -1024;
                                sprite.flags |= 0x10;
                                if (timer > 0) {
                                    sprite.setAnim(5);
                                    sprite.state = 26;
                                }
                            }
                            break;
                        }
                        sprite.applyDamage(3);
                        break;
                    }
                }

                if (state == 32) {
                    return;
                }
                if (params[0] == 2) {
                    break;
                }
                // Free tiles let the shot fly on; kind 1, at twice the speed, also checks its
                // half-step point so a thin wall is not skipped.
                int tile = GameCanvas.getTileAt(posX >> 11, posY >> 11);
                if (tile != 8 && tile != 248 && tile != 255 && tile != 241) {
                    if (params[0] == 1) {
                        int midX = posX - (velX / 2);
                        int midTile = GameCanvas.getTileAt(midX >> 11, posY >> 11);
                        if (midTile == 8 || midTile == 248 || midTile == 255 || midTile == 241) {
                            posX = midX;
                            do {
                                posX -= velX >> 2;
                                posY -= velY >> 2;
                                tile = GameCanvas.getTileAt(posX >> 11, posY >> 11);
                            } while (tile == 8 || tile == 248 || tile == 255 || tile == 241);
                            state = 32;
                        }
                    }
                    break;
                }
                // Inside a tile the shot backs out in quarter steps until it is clear; kind 3
                // backs out only one quarter step.
                if (params[0] != 3) {
                    do {
                        posX -= velX >> 2;
                        posY -= velY >> 2;
                        tile = GameCanvas.getTileAt(posX >> 11, posY >> 11);
                    } while (tile == 8 || tile == 248 || tile == 255 || tile == 241);
                } else {
                    posX -= velX >> 2;
                    posY -= velY >> 2;
                }
                state = 32;
                return;

            // Removal happens first, but the rest of this tick still spawns the impact from the
            // current position.
            case 32:
                GameCanvas.removeSprite(this);
                if (params[0] == 3) {
                    GameCanvas.instance.queueTrack(1);
                    args = new int[4];
                    args[0] = 0;
                    args[1] = 0;
                    args[2] = 0;
                    args[3] = 0;
                    // Kind 3 explodes: three blasts within 15 pixels, two ticks apart through
                    // negative frameTick, debris, and 5 damage to every living 0x20000 sprite
                    // within 32 pixels, sparing 0x10000 sprites when the shot is hostile.
                    for (int n = 0; n < 3; n++) {
                        Sprite sprite = new Sprite(11, 0, parent, (posX >> 8) + GameCanvas.random.nextInt() % 16, (posY >> 8) + GameCanvas.random.nextInt() % 16, 30, 3, args);
                        sprite.flags |= 0x20000000;
                        sprite.frameTick -= n << 1;
                    }

                    args[0] = 1;
                    args[1] = 5;
                    args[3] = -1536;
                    args[2] = (GameCanvas.random.nextInt() % 8) << 8;
                    new Sprite(22, 8, parent, posX >> 8, (posY >> 8) - 4, 30, 3, args);
                    // The blast area reuses this sprite's own bounds array, grown by 32 pixels on
                    // each side.
                    args = getBounds();
                    args[0] -= 8192;
                    args[1] -= 8192;
                    args[2] += 8192;
                    args[3] += 8192;
                    for (i = 0; i < GameCanvas.spriteCount; i++) {
                        Sprite sprite = GameCanvas.sprites[i];
                        if (sprite != null && (sprite.type & 0x20000) != 0 && sprite.timer > 0 && ((sprite.type & 0x10000) == 0 || (flags & 0x40000000) == 0) && rectsOverlap(args, sprite.getBounds())) {
                            if ((sprite.type & 0x50000) == 327680) {
                                params[4] = 1;
                                if ((flags & 0x1000000) == 0) {
                                    sprite.flags |= 0x1000000;
                                } else {
                                    sprite.flags &= 0xfeffffff;
                                }
                            }
                            sprite.applyDamage(5);
                        }
                    }

                } else {
                    // Other kinds leave one spark attached to cameraSprite, carrying the shot's
                    // mirror bit, always in range, and palette 1 when params[4] was marked.
                    args = new int[3];
                    args[0] = 0;
                    args[1] = flags & 0x1000000 | 0x20000000;
                    args[2] = params[4] != 0 ? 1 : 0;
                    new Sprite(11, 2, GameCanvas.cameraSprite, posX >> 8, posY >> 8, 30, 3, args);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets per-type look (palette, visibility, mirroring) and then draws through drawFrame, which
     * also moves the animation on; some types draw extra frames or return without drawing.
     */
    void paint(Graphics g) {
        switch (type) {
            case 1:
                // In animation 13 from frame 4 onward the mirror bit is flipped only for drawing
                // and restored afterwards.
                if (animId == 13 && frameIndex >= 4) {
                    flags ^= 0x1000000;
                }
                if (animId == 13 && frameIndex >= 4) {
                    drawFrame(g);
                    flags ^= 0x1000000;
                    return;
                }
                if (GameCanvas.carnageFlags[0]) {
                    sheet.paletteIndex = 1;
                }
                break;

            case 6:
                if (active) {
                    sheet.paletteIndex = 0;
                } else {
                    sheet.paletteIndex = 1;
                }
                break;

            case 12:
                if (frameIndex == 1) {
                    flags |= 0x4000000;
                } else {
                    flags &= 0xfbffffff;
                }
                break;

            case 15:
                // Kinds 0 and 1 are hidden for their first two paints.
                if ((params[0] == 1 || params[0] == 0) && params[2]++ < 2) {
                    flags |= 0x4000000;
                } else {
                    flags &= 0xfbffffff;
                }
                if ((flags & 0x40000000) != 0 && (timer & 1) == 0) {
                    sheet.paletteIndex = 2;
                } else if (params[0] == 1) {
                    sheet.paletteIndex = 1;
                } else {
                    sheet.paletteIndex = 0;
                }
                // The first paint of a shot with params[6] set returns without drawing or
                // advancing its animation.
                if (params[6] != 0) {
                    params[6] = 0;
                    return;
                }
                break;

            case 2555908:
                if (params[8] > 0) {
                    params[8]--;
                    sheet.paletteIndex = 9;
                } else {
                    sheet.paletteIndex = 8;
                }
                break;

            case 2293785:
                if (params[8] > 0) {
                    params[8]--;
                    sheet.paletteIndex = 1;
                } else if (timer <= 3) {
                    sheet.paletteIndex = sheet.paletteIndex == 0 ? 2 : 0;
                } else {
                    sheet.paletteIndex = 0;
                }
                // Three fixed frames (12, then 18 or 24 by the firing bit, then 30) are drawn at
                // the same spot before the normal frame.
                int dx = ((posX >> 8) + (parent.posX >> 8));
                int dy = ((posY >> 8) + (parent.posY + GameCanvas.drawOffsetY >> 8));
                sheet.draw(g, 12, dx, dy, flags);
                sheet.draw(g, ((flags & 0x40000000) != 0 ? 4 : 3) * 6, dx, dy, flags);
                sheet.draw(g, 30, dx, dy, flags);
                break;

            case 458754:
                sheet.paletteIndex = params[10];
                // The constructor's starting phases 6 and 4 become 3 and 1 here on the first
                // paint.
                if (params[6] >= 4) {
                    params[6] -= 3;
                }
                // During the death sequence: an effect on its first paint, palette 9 on frame 2,
                // hidden on event frames, and removal without drawing at the end.
                if (animId == 6) {
                    if (frameIndex == 0 && frameTick == 0) {
                        int pos[] = new int[4];
                        pos[0] = 0;
                        pos[1] = 10;
                        pos[2] = GameCanvas.random.nextInt() % 2 << 8;
                        pos[3] = -512;
                        new Sprite(22, 8, parent, posX >> 8, (posY >> 8) - 20, 31, 3, pos);
                    }
                    if (frameIndex == 2) {
                        sheet.paletteIndex = 9;
                    }
                    if (getFrameValue() != 255) {
                        flags |= 0x4000000;
                    } else {
                        flags &= 0xfbffffff;
                    }
                    if (isFrameEnd()) {
                        GameCanvas.removeSprite(this);
                        return;
                    }
                }
                break;

            // The item blinks on event frames in state 33 from timer 4 on; paletteIndex is reset
            // to 0 after drawing.
            case 18:
                if (getFrameValue() != 255) {
                    if (state == 33 && timer >= 4) {
                        flags |= 0x4000000;
                    } else {
                        flags &= 0xfbffffff;
                    }
                } else {
                    flags &= 0xfbffffff;
                }
                drawFrame(g);
                sheet.paletteIndex = 0;
                return;

            // The pad is drawn mirrored here and plainly by the final drawFrame, which is why
            // getBounds doubles its width.
            case 1048595:
                flags |= 0x1000000;
                drawFrame(g);
                flags &= 0xfeffffff;
                break;

            case 22:
                if (animId == 7 && (flags & 0x4000000) == 0) {
                    sheet.draw(g, 60, posX >> 8, posY >> 8, flags);
                }
                break;

            default:
                break;
        }
        drawFrame(g);
    }

    /**
     * Draws the current frame at the position plus every parent's offset and drawOffsetY, then
     * advances the animation. Advancing is skipped on screen 18, while the canvas is hidden or a
     * dialog shows (unless 0x10000000), for animation 3 during a dialog, and with 0x8000000.
     */
    void drawFrame(Graphics g) {
        if (sheet == null) {
            return;
        }
        if ((flags & 0x4000000) == 0) {
            int x = posX >> 8;
            int y = posY >> 8;
            for (Sprite p = parent; p != null; p = p.parent) {
                x += p.posX >> 8;
                y += p.posY >> 8;
            }

            int frame = (sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4] & 0xff) * 6 & 0xfff;
            sheet.draw(g, frame, x, y + GameCanvas.drawOffsetY, flags);
        }
        if (GameCanvas.screen == 18) {
            return;
        }
        // advance the animation
        if (!GameCanvas.hidden && !GameCanvas.dialogShown || (flags & 0x10000000) != 0) {
            if (animId == 3 && GameCanvas.dialogActive) {
                return;
            }
            if ((flags & 0x8000000) != 0) {
                return;
            }
            // A duration of 0 holds the frame; a duration of 3 keeps it for 3 paints, frameTick
            // running 1, 2, 3 before the next frame, and the last frame wraps to 0.
            byte animLen = sheet.sequenceFrames[(sheet.sequenceCounts[animId * 2 + 1] + frameIndex) * 4 + 1];
            if (animLen == 0) {
                return;
            }
            frameTick++;
            if (animLen > frameTick) {
                return;
            }
            frameTick = 0;
            frameIndex++;
            if (sheet.sequenceCounts[animId * 2] > frameIndex) {
                return;
            }
            frameIndex = 0;
        }
    }

    /**
     * Looks for a free spot up to 15 pixels back against the velocity from (x, y); a spot is free
     * when neither it nor the pixel 16 above lies in tile 8, 248, 241, 255 or -1. Results go to
     * the static scan fields.
     */
    private void scanForSurface(int x, int y) {
        if (velX > 0) {
            scanDirX = -1;
        } else if (velX < 0) {
            scanDirX = 1;
        } else {
            scanDirX = 0;
        }
        if (velY > 0) {
            scanDirY = -1;
        } else if (velY < 0) {
            scanDirY = 1;
        } else {
            scanDirY = 0;
        }
        scanDistance = 1;
        while (scanDistance < 16) {
            // Moving diagonally it first tries a purely vertical, then a purely horizontal, move
            // of the same length and zeroes the other direction when one is free.
            if (scanDirX != 0 && scanDirY != 0) {
                int v = GameCanvas.getTileAtPixel(x, y + scanDistance * scanDirY);
                int v2 = GameCanvas.getTileAtPixel(x, y + scanDistance * scanDirY - 16);
                if ((v == 0 || v != 8 && v != 248 && v != 241 && v != -1 && v != 255) && (v2 == 0 || v2 != 8 && v2 != 248 && v2 != 241 && v2 != -1 && v2 != 255)) {
                    scanDirX = 0;
                    return;
                }
                v = GameCanvas.getTileAtPixel(x + scanDistance * scanDirX, y);
                v2 = GameCanvas.getTileAtPixel(x + scanDistance * scanDirX, y - 16);
                if ((v == 0 || v != 8 && v != 248 && v != 241 && v != -1 && v != 255) && (v2 == 0 || v2 != 8 && v2 != 248 && v2 != 241 && v2 != -1 && v2 != 255)) {
                    scanDirY = 0;
                    return;
                }
            }
            int cx = GameCanvas.getTileAtPixel(x + scanDistance * scanDirX, y + scanDistance * scanDirY);
            int cy = GameCanvas.getTileAtPixel(x + scanDistance * scanDirX, (y + scanDistance * scanDirY) - 16);
            if ((cx == 0 || cx != 8 && cx != 248 && cx != 241 && cx != -1 && cx != 255) && (cy == 0 || cy != 8 && cy != 248 && cy != 241 && cy != -1 && cy != 255)) {
                return;
            }
            scanDistance++;
        }
        // Nothing free within 15 pixels leaves scanDistance at 0.
        scanDistance = 0;
    }

    /**
     * Moves a knocked-back sprite out of tiles met 4 pixels ahead at the feet or 16 pixels above
     * and bounces it. Result bits: 1 pushed to larger x, 2 to smaller x, 4 pushed down, 8 pushed
     * up onto ground. A falling sprite at 1024 whose first free spot is 3 pixels up moves up 768,
     * stops and returns 8.
     */
    protected int resolveTileCollision() {
        int px = (posX >> 8) + (velX < 0 ? -4 : 4);
        int py = posY >> 8;
        int v = GameCanvas.getTileAtPixel(px, py);
        int v2 = GameCanvas.getTileAtPixel(px, py - 16);
        if (v == 0 && v2 == 0) {
            return 0;
        }
        if ((v != 8 && v != 248 && v != 241 && v != -1 && v != 255) && (v2 != 8 && v2 != 248 && v2 != 241 && v2 != -1 && v2 != 255)) {
            return 0;
        }
        scanForSurface(px, py);
        if (scanDistance == 0) {
            return 0;
        }
        int result = 0;
        if (scanDirX == 1) {
            velX = -velX;
            posX += scanDistance << 8;
            result |= 1;
        } else if (scanDirX == -1) {
            velX = -velX;
            posX -= scanDistance << 8;
            result |= 2;
        }
        // Hitting a ceiling reverses half the upward speed; landing stops the fall.
        if (scanDirY == 1) {
            velY = -velY / 2;
            posY += scanDistance << 8;
            result |= 4;
        } else if (scanDirY == -1) {
            velY = 0;
            posY -= scanDistance << 8;
            result |= 8;
        }
        return result;
    }

    /**
     * Solid means 241, 255, 248 or any value whose low nibble is 8 and whose bits above 7 are
     * clear, so 0x38 is solid and 0x35 is not. -1 is neither solid nor a wall.
     */
    static boolean isSolidTile(int tile) {
        if (tile == 241) {
            return true;
        }
        if (tile == 255) {
            return true;
        }
        if (tile == 248) {
            return true;
        }
        int idx = tile & 0xffffff0f;
        if (idx == 0) {
            return false;
        }
        if (idx == 8) {
            return true;
        }
        return false;
    }

    /**
     * Same as isSolidTile except that 255 counts only as solid, not as a wall.
     */
    static boolean isWallTile(int tile) {
        if (tile == 241) {
            return true;
        }
        if (tile == 248) {
            return true;
        }
        int idx = tile & 0xffffff0f;
        if (idx == 0) {
            return false;
        }
        if (idx == 8) {
            return true;
        }
        if (idx == -1) {
            return true;
        }
        return false;
    }

    /**
     * Lifts the sprite one pixel at a time while the pixel at its foot, or the one to its left,
     * lies in a solid tile, at most 128 pixels. Returns the pixels moved: 0 when already clear, 3
     * for a sprite sunk 3 pixels into the floor.
     */
    private int escapeWall() {
        int x = posX >> 8;
        int y = posY >> 8;
        int count = 0;
        int v = GameCanvas.getTileAtPixel(x - 1, y);
        int v2 = GameCanvas.getTileAtPixel(x, y);
        if (isSolidTile(v) || isSolidTile(v2)) {
            do {
                count++;
                posY -= 256;
                y--;
                v = GameCanvas.getTileAtPixel(x - 1, y);
                v2 = GameCanvas.getTileAtPixel(x, y);
            } while ((isSolidTile(v) || isSolidTile(v2)) && count < 128);
        }
        return count;
    }
}
