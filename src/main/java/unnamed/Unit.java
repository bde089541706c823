/*
 * A game object whose behaviour is chosen by a flags bitmask: the constructor, draw and interact
 * switch on flags with bits 0x2, 0x4 and 0x8 cleared, while updateBehaviour, collide, canCollide
 * and acceptContact test single bits, so each unit runs only the branches of its type. Each tick,
 * updateBehaviour advances animation and type-specific motion, and elapse counts lifetime down,
 * calling onTimeout when it runs out. For collisions, prepareStep and updateBounds build a box
 * from nextPos, canCollide filters partners, collide tests overlap and fills a CollisionInfo,
 * acceptContact wears down lifetimes and spawns effects, and interact applies the effect to the
 * other unit. Positions are fixed point and are shifted right by 10 to get screen pixels. The four
 * static scratch vectors are shared by every Unit, so each value must be used before the same
 * vector is set again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity {

    // === State ===
    public int width, height, radius;
    /**
     * Collision box in fixed point, rebuilt from nextPos by updateBounds and read by other units'
     * collide; left and right straddle the x coordinate, and top to bottom spans height upward
     * from y.
     */
    public int left, right, top, bottom;
    /**
     * age only grows; lifetime counts down in elapse, and 0 means no timer is running.
     * acceptContact also passes hit amounts to elapse, so lifetime also acts as remaining
     * durability.
     */
    public int lifetime, age;
    /**
     * Type bitmask. Bits 0x4 and 0x8 select the eight-frame alternate style, and 0x8 also enables
     * dying frames; the type switches clear bits 0x2, 0x4 and 0x8 before matching.
     */
    private int flags;
    // Frames at which the idle animation stops advancing (forward / backward)
    private int forwardRestFrame1, forwardRestFrame2;
    /**
     * Frames at which updateFrame stops stepping when horizontal speed is small; the forward pair
     * applies when vel.x is zero or positive, the backward pair otherwise.
     */
    private int backwardRestFrame1, backwardRestFrame2;

    // === Sprites & animation ===
    public ImageStrip altSprite;
    /**
     * Fixed-point vertical shift added to camY in draw, so larger values place the sprite lower on
     * screen.
     */
    public int altOffset;
    /**
     * Frame map and count that onTimeout installs for bit 0x8 units when it sets dying.
     */
    public byte[] altFrames;
    public int altFrameCount;
    public boolean dying;
    private ImageStrip movingSprite;
    /**
     * Bit 0x10 and 0x2000 units start idle; the first non-zero velocity sets this, and from then
     * on their animation follows motion.
     */
    private boolean activated;
    /**
     * Amount that a bit 0x100 unit drains from a touching unit's lifetime in acceptContact.
     */
    public int cooldown;
    private Vec2 explodePos;
    private int lastSparkTime;
    /**
     * Bit 0x200000 state: launched starts the climb in updateBehaviour, and exploded makes the
     * camera target be set only once.
     */
    private boolean launched, exploded;
    /**
     * While set, canCollide rejects every partner for bit 0x80 and 0x800 units; a bit 0x80 unit
     * clears it 350 time units after stateStartTime.
     */
    private boolean locked;
    /**
     * Never assigned in this class; bit 0x800 units read it in draw and interact, so it must be
     * set before either runs.
     */
    public Vec2 homePos;
    private int stateStartTime;
    /**
     * Extra vertical velocity that a bit 0x40000 unit adds to the unit it bounces.
     */
    public int bounceBoost;
    private boolean disabled;
    /**
     * Selects the REWARDS entry and the effect path for bit 0x8000 units.
     */
    public int rewardTier;
    /**
     * Cleared when the unit is spent; spent bit 0x8000 units then refuse collisions, and the ember
     * trail stops.
     */
    public boolean active;
    public ImageStrip mainSprite;

    /**
     * The drawn frame is frameMap[frameIndex]; frameCount bounds the wrap in updateFrame, so
     * frameMap must be at least that long.
     */
    public ImageStrip currentSprite;
    public int frameInterval;
    /**
     * Game time of the last frame advance, compared with frameInterval to throttle updateFrame.
     */
    public int lastFrameTime;
    public int frameIndex;
    public int frameCount;
    public byte[] frameMap;

    // === Static sequences ===
    public static final byte[] SEQ_SINGLE = { 0 };
    public static final byte[] SEQ_QUAD = { 0, 1, 2, 3 };
    public static final byte[] SEQ_TRIPLE = { 0, 1, 2 };
    public static final byte[] SEQ_OCTAL = { 0, 1, 2, 3, 4, 5, 6, 7 };
    public static final byte[] SEQ_PAIR = { 8, 9 };

    /**
     * Points awarded per rewardTier by bit 0x8000 units.
     */
    private static final byte[] REWARDS = { 5, 15, 25 };

    // Scratch vectors
    private static Vec2 SCRATCH_A = new Vec2();
    private static Vec2 SCRATCH_B = new Vec2();
    private static Vec2 SCRATCH_C = new Vec2();
    private static Vec2 SCRATCH_D = new Vec2();

    public Unit(int flags, int mass, int width, int height, int radius,
              ImageStrip sprite, ImageStrip altSprite,
              int lifetime, int altOffset,
              byte[] altFrames, int altFrameCount) {
        // Starts as kind 1, the only kind canCollide accepts as a partner; the static types below
        // switch to kind 3 or 4.
        super(1, mass);
        this.radius = radius;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.lifetime = lifetime;
        age = 0;
        active = true;

        mainSprite = sprite;
        frameIndex = 0;
        frameMap = SEQ_SINGLE;
        lastFrameTime = 0;
        frameCount = 1;
        // The main sprite must be non-null; its frames are loaded here, and it becomes the initial
        // currentSprite.
        mainSprite.loadFrames();
        currentSprite = mainSprite;

        forwardRestFrame1 = 0; forwardRestFrame2 = 4;
        backwardRestFrame1 = 0; backwardRestFrame2 = 4;

        // Bit 0x4 or 0x8 selects the eight-frame rolling sequence and an optional alternate
        // sprite, which is used after timeout.
        if ((this.flags & 0xc) != 0) {
            frameMap = SEQ_OCTAL;
            frameCount = 8;
            this.altOffset = altOffset;
            if (altSprite != null) {
                this.altSprite = altSprite;
                this.altSprite.loadFrames();
            }
        }

        if ((this.flags & 8) != 0) {
            this.altFrames = altFrames;
            this.altFrameCount = altFrameCount;
        }

        dying = false;

        // The key ignores bits 0x2, 0x4 and 0x8, so 0x18 matches case 0x10. A key with two type
        // bits, such as 0x30, reaches default and keeps the values set above.
        switch (this.flags & ~0xe) {
            case 0x10:
                frameInterval = 100;
                frameMap = SEQ_QUAD;
                frameCount = 4;
                activated = false;
                break;

            case 0x20:
                frameInterval = 100;
                forwardRestFrame1 = 2;
                forwardRestFrame2 = 6;
                backwardRestFrame1 = 2;
                backwardRestFrame2 = 6;
                break;

            case 0x40:
            case 0x1000:
            case 0x8000:
                frameMap = SEQ_OCTAL;
                frameCount = 1;
                frameInterval = 0;
                // Kind 4 with moving false: syncState leaves these units in place however nextPos
                // changes.
                kind = 4;
                moving = false;
                break;

            case 0x80:
                frameMap = SEQ_OCTAL;
                frameCount = 2;
                frameInterval = 0;
                kind = 4;
                moving = false;
                locked = false;
                stateStartTime = 0;
                break;

            case 0x100:
                frameMap = SEQ_TRIPLE;
                frameCount = 3;
                frameInterval = 150;
                kind = 3;
                moving = false;
                break;

            case 0x200:
            case 0x400:
                frameInterval = 100;
                frameMap = SEQ_QUAD;
                frameCount = 4;
                forwardRestFrame1 = 1;
                forwardRestFrame2 = 3;
                backwardRestFrame1 = 1;
                backwardRestFrame2 = 3;
                break;

            case 0x800:
                frameMap = SEQ_OCTAL;
                frameCount = 2;
                frameInterval = 0;
                kind = 4;
                moving = false;
                locked = false;
                break;

            case 0x2000:
                frameInterval = 100;
                frameMap = SEQ_QUAD;
                frameCount = 1;
                // Bit 0x2000 units switch to this sprite when they first move.
                movingSprite = GameScreen.stripType21Moving;
                movingSprite.loadFrames();
                activated = false;
                break;

            case 0x4000:
                frameInterval = 100;
                break;

            case 0x10000:
                frameInterval = 100;
                forwardRestFrame1 = 2;
                forwardRestFrame2 = 6;
                backwardRestFrame1 = 2;
                backwardRestFrame2 = 6;
                break;

            case 0x20000:
                frameInterval = 100;
                break;

            case 0x40000:
                frameMap = SEQ_OCTAL;
                frameCount = 2;
                frameInterval = 0;
                kind = 4;
                disabled = false;
                moving = false;
                break;

            case 0x80000:
                frameInterval = 100;
                break;

            case 0x100000:
                frameInterval = 100;
                break;

            case 0x200000:
                frameMap = SEQ_OCTAL;
                frameCount = 1;
                frameInterval = 0;
                kind = 4;
                moving = false;
                launched = false;
                explodePos = new Vec2();
                break;

            case 0x400000:
                frameInterval = 100;
                frameMap = SEQ_QUAD;
                frameCount = 1;
                break;

            case 0x800000:
                frameInterval = 100;
                frameMap = SEQ_QUAD;
                frameCount = 1;
                break;

            default:
                break;
        }
    }

    /**
     * Chooses frameIndex from velocity. Bit 0x10 units pick a frame from vertical speed on every
     * call; all other units advance at most once per frameInterval.
     */
    private void updateFrame(Vec2 vel) {
        if ((flags & 0x10) != 0) {
            int absVelX = MathUtil.abs(vel.x);
            int absVelY = MathUtil.abs(vel.y);

            if (!activated) {
                if (absVelX != 0 || absVelY != 0) {
                    activated = true;
                }
                frameIndex = 0;
            }

            if (activated) {
                // Example: a vel.y of 9000 gives frame 2, -9000 gives frame 3, and anything from
                // -7999 to 7999 gives frame 1.
                if (absVelY < 8000) frameIndex = 1;
                else if (vel.y > 0) frameIndex = 2;
                else frameIndex = 3;
            }
            return;
        }

        // With frameInterval 0, this passes whenever game time has moved since the last advance.
        if (GameScreen.gameTime - lastFrameTime > frameInterval) {
            lastFrameTime = GameScreen.gameTime;

            // Bits 0x4, 0x8, 0x200 and 0x400 roll with horizontal speed. Beyond ±17048 the frame
            // steps forward or back once per interval; when slower, it steps in the direction of
            // vel.x until it lands on a rest frame and then stays there. Example with rest frames
            // 0 and 4: from frame 2 at vel.x 0 it goes to 3, then 4, then holds.
            if ((flags & 0x60c) != 0) {
                int newFrame = frameIndex;

                if (vel.x > 17048) newFrame++;
                else if (vel.x < -17048) newFrame--;
                else if ((flags & 0x2000) == 0 && !dying) {
                    if (vel.x >= 0) {
                        if (newFrame != forwardRestFrame1 && newFrame != forwardRestFrame2) newFrame++;
                    } else {
                        if (newFrame != backwardRestFrame1 && newFrame != backwardRestFrame2) newFrame--;
                    }
                }

                // Wraps both ways: with 8 frames, 7+1 becomes 0 and 0-1 becomes 7.
                if (newFrame == frameCount) newFrame = 0;
                if (newFrame == -1) newFrame = frameCount - 1;
                frameIndex = newFrame;
                return;
            }

            // Plain looping for the remaining animated types.
            frameIndex = (frameIndex + 1) % frameCount;
        }
    }

    /**
     * Runs the per-tick logic of the first matching type bit, in the order tested here; each
     * branch returns, and the result is true on every path.
     */
    public final boolean updateBehaviour() {
        if ((flags & 0x80) != 0) {
            if (locked) {
                // The pressed frame shows for 50 time units; after 350 the bumper can collide
                // again.
                if (GameScreen.gameTime - stateStartTime > 50) frameIndex = 0;
                if (GameScreen.gameTime - stateStartTime > 350) {
                    locked = false;
                }
            }
            return true;
        }

        if ((flags & 0x2000) != 0) {
            if (activated) {
                updateFrame(vel);
            } else if (vel.x != 0 || vel.y != 0) {
                activated = true;
                currentSprite = movingSprite;
                frameCount = 4;
                frameIndex = 0;
                frameMap = SEQ_QUAD;
                height = 20480; // 0x5000
                width = 20480;
            }
            return true;
        }

        if ((flags & 0x200000) != 0) {
            if (launched) {
                // Climbs 4096 (4 pixels) per call while below 1945600; a higher y is drawn higher
                // on screen because draw negates y.
                if (super.pos.y < 1945600) {
                    super.pos.y += 4096;

                    // Every 100 time units, emits a puff and a flash 15000 below the body, each
                    // with downward vertical velocity and random sideways drift.
                    if (GameScreen.gameTime - lastSparkTime > 100) {
                        lastSparkTime = GameScreen.gameTime;

                        Vec2 sparkPos = SCRATCH_A.set(super.pos.x, super.pos.y - 15000);
                        Vec2 sparkVel = SCRATCH_B.set(GameScreen.randomOffset() % 32 << 6, -2048);
                        GameScreen.pathPuffs.emit(sparkPos, sparkVel);

                        sparkVel.set(GameScreen.randomOffset() % 32 << 6, -3048);
                        GameScreen.pathFlashes.emit(sparkPos, sparkVel);
                    }
                }

                // Past 921600, the first call copies the position into explodePos and hands it to
                // setTarget, so the target stays where the climb passed this height while pos
                // keeps rising; mode 256 switches to 1024 on every such call.
                if (super.pos.y > 921600) {
                    if (!exploded) {
                        exploded = true;
                        explodePos.set(super.pos);
                        GameState.setTarget(explodePos);
                        GameState.following = false;
                    }

                    if (GameScreen.mode == 256) {
                        GameScreen.mode = 1024;
                    }
                }
            }
            return true;
        }

        // Bit 0x20 also animates; both types leave an ember trail while GameState.armed is set and
        // the unit is active.
        if ((flags & (0x400000 | 0x20)) != 0) {
            if ((flags & 0x20) != 0) updateFrame(vel);
            if (GameState.armed && active) {
                Vec2 sparkVel = SCRATCH_A.set(vel);
                // Embers start at one sixteenth of the unit's velocity, plus a random jitter of (r
                // % 5) << 10 in each position and velocity component.
                sparkVel.x >>= 4;
                sparkVel.y >>= 4;

                // Spawn sparks
                Vec2 sparkPos = SCRATCH_B.set(super.pos);
                sparkPos.x += GameScreen.randomOffset() % 5 << 10; // randomize X
                sparkPos.y += GameScreen.randomOffset() % 5 << 10; // randomize Y
                sparkVel.x += GameScreen.randomOffset() % 5 << 10; // randomize velocity X
                sparkVel.y += GameScreen.randomOffset() % 5 << 10; // randomize velocity Y

                GameScreen.pathEmbers.emit(sparkPos, sparkVel);

                // In mode 2048, a ten-puff burst is spread over the box, and then active is
                // cleared so that the burst and the trail stop.
                if (GameScreen.mode == 2048 && active && GameState.armed) {
                    for (int i = 0; i < 10; i++) {
                        int rx;
                        int ry;

                        // width >> 11 is half the width in pixels and height >> 10 is the height
                        // in pixels. The guard prevents a modulo by zero for boxes under 2048 wide
                        // or 1024 high; for example, width 20480 gives a divisor of 10.
                        if (((width >> 11) != 0) && ((height >> 10) != 0)) {
                            rx = super.pos.x + (GameScreen.randomOffset() % (width >> 11) << 10);
                            ry = super.pos.y + (GameScreen.randomOffset() % (height >> 10) << 10);
                        } else {
                            rx = super.pos.x;
                            ry = super.pos.y;
                        }

                        Vec2 randPos = SCRATCH_B.set(rx, ry);

                        // Generate velocity for spark
                        Vec2 randVel = SCRATCH_A.set(
                                GameScreen.randomOffset() % 10 << 10,
                                GameScreen.randomOffset() % 10 << 10);
                        if (randVel.x == 0) randVel.x = this.vel.x;
                        if (randVel.y == 0) randVel.y = this.vel.x; // y falls back to vel.x as well

                        GameScreen.pathPuffs.emit(randPos, randVel);
                    }

                    active = false;
                }
            }
            return true;
        }

        // Bits 0x4, 0x8, 0x10, 0x100, 0x200 and 0x400 animate through updateFrame.
        if ((flags & 0x71c) != 0) {
            updateFrame(vel);
        }

        return true;
    }

    /**
     * Applies per-type vertical offsets to camY, then culls and draws. Screen y is (camY - pos.y)
     * >> 10, so adding 6144 moves the sprite 6 pixels down.
     */
    public final void draw(Graphics graphics, int camX, int camY) {
        switch (flags & ~0xe) {
            case 0x20 :
                // Near y 0 (below 10240), frames 2 and 6 sit 6 pixels lower and other non-zero
                // frames 4 pixels lower.
                if (super.pos.y < 10240) {
                    if (frameIndex == 2 || frameIndex == 6) {
                        camY += 6144;
                    } else if (frameIndex != 0) {
                        camY += 4096;
                    }
                }
                break;

            case 0x800 : {
                // Drawn once at its position and once at its home position
                drawFrame(graphics, camX, camY);
                // pos is swapped to homePos for the second image and then restored. frameIndex
                // ends at 0 whatever it was before, and the method returns before the shared
                // drawing code below.
                Vec2 savedPos = super.pos;
                super.pos = homePos;
                frameIndex = 1;
                drawFrame(graphics, camX, camY);
                super.pos = savedPos;
                frameIndex = 0;
                return;
            }

            case 0x4000 :
                // Odd frames are shifted down by altOffset.
                if ((frameIndex & 1) != 0) {
                    camY += altOffset;
                }
                break;

            case 0x10000 :
                if (super.pos.y < 10240 && currentSprite == altSprite) {
                    if (frameIndex == 2 || frameIndex == 6) {
                        camY += 6144;
                    } else if (frameIndex != 0) {
                        camY += 4096;
                    }
                }
                break;

            case 0x80000 :
                if ((frameIndex & 1) != 0 && !dying) {
                    camY += altOffset;
                }

                // Dying units drop 5000, and the odd-frame shift is skipped.
                if (dying) {
                    camY += 5000;
                }
                break;

            default :
                break;
        }

        // Alternate-style units shift by altOffset on every frame except 0 and 4, and by a further
        // altOffset while dying.
        if ((flags & 0xc) != 0) { // alt sprite style
            if (dying) {
                camY += altOffset;
            }

            if (frameIndex != 0 && frameIndex != 4) {
                camY += altOffset;
            }
        }

        // Culls in pixels: skips the sprite when it lies a full frame past the left or right edge,
        // more than a frame above the top, or below screenH.
        int sx = (pos.x - camX) >> 10;
        if (sx < -currentSprite.frameWidth) return;
        if (sx > (GameScreen.screenW + currentSprite.frameWidth)) return;
        int sy = (-pos.y + camY) >> 10;
        if (sy < -currentSprite.frameHeight) return;
        if (sy > GameScreen.screenH) return;

        currentSprite.drawCentered(graphics, frameMap[frameIndex], sx, sy);
    }

    /**
     * Applies the same offset, culling and drawing as the tail of draw, without the per-type
     * switch; it draws both images of a bit 0x800 unit.
     */
    private void drawFrame(Graphics graphics, int camX, int camY) {
        if ((flags & 0xc) != 0) {
            if (dying) {
                camY += altOffset;
            }
            if (frameIndex != 0 && frameIndex != 4) {
                camY += altOffset;
            }
        }

        int sx = (pos.x - camX) >> 10;
        if (sx < -currentSprite.frameWidth) return;
        if (sx > (GameScreen.screenW + currentSprite.frameWidth)) return;
        int sy = (-pos.y + camY) >> 10;
        if (sy < -currentSprite.frameHeight) return;
        if (sy > GameScreen.screenH) return;

        currentSprite.drawCentered(graphics, frameMap[frameIndex], sx, sy);
    }

    /**
     * Adds delta to age and, when a timer runs, subtracts it from lifetime. Crossing zero clamps
     * lifetime to 0, so onTimeout fires once and later calls skip the block. Returns true on every
     * path, so callers that test the result always proceed.
     */
    public final boolean elapse(int delta) {
        age += delta;
        if (lifetime != 0) {
            lifetime -= delta;
            // Integer division means any delta below 2000000 adds nothing to elapsed.
            GameState.impactPoints += (delta / 1000000) / 2;
            if (lifetime <= 0) {
                lifetime = 0;
                onTimeout();
            }
        }
        return true;
    }

    /**
     * Bit 0x400000 units burst five puffs, stop and switch the mode to 1024. Bit 0x8 units switch
     * to their dying frames and burst ten puffs. Every unit except 0x400000 then swaps to
     * altSprite if it has one, and elapse ignores the return value.
     */
    private boolean onTimeout() {
        if ((flags & 0x400000) != 0) {
            for (int i = 0; i < 5; i++) {
                Vec2 sparkPos = SCRATCH_A.set(super.pos.x + (width >> 1), super.pos.y + (height >> 1));
                Vec2 sparkVel = SCRATCH_B.set(GameScreen.randomOffset() % 20 << 10,
                        GameScreen.randomOffset() % 20 << 10);
                GameScreen.pathPuffs.emit(sparkPos, sparkVel);
            }

            active = false;
            GameScreen.mode = 1024;
            collidable = false;
            moving = false;
            return true;
        }

        if ((flags & 8) != 0) {
            dying = true;
            frameIndex = 0;
            frameMap = altFrames;
            frameCount = altFrameCount;
            for (int i = 0; i < 10; i++) {
                Vec2 sparkPos = SCRATCH_A.set(super.pos.x + (width >> 1), super.pos.y + (height >> 1));
                Vec2 sparkVel = SCRATCH_B.set(GameScreen.randomOffset() % 10 << 10,
                        GameScreen.randomOffset() % 10 << 10);
                GameScreen.pathPuffs.emit(sparkPos, sparkVel);
            }
        }

        if (altSprite != null) {
            currentSprite = altSprite;
        }

        return true;
    }

    /**
     * Applies the effect of a collision that has been accepted. info.body must be a Unit, because
     * the cast is unchecked.
     */
    public final void interact(CollisionInfo info) {
        // The switch key drops bits 0x2, 0x4 and 0x8, as in the constructor.
        Unit otherUnit = (Unit) info.body;
        switch (flags & ~0xe) {
            case 0x40 :
                otherUnit.active = false;
                otherUnit.collidable = false;
                otherUnit.moving = false;

                GameState.qualified = true;
                SoundPlayer.play(131079);
                GameState.rewardPoints += 1000;
                GameScreen.mode = 1024;
                return;

            case 0x80 : {
                stateStartTime = GameScreen.gameTime;
                locked = true;
                frameIndex = 1;
                SoundPlayer.play(131076);

                elasticity = 1600;

                // forceVec points from the bumper's centre toward the other unit, so a unit moving
                // toward the bumper gives a negative dot product and a negative force, and scaling
                // by -force pushes it outward along forceVec. elasticity 1600 makes the multiplier
                // 50.
                int impact = info.forceVec.dot(otherUnit.vel) >> 5;

                // Force to apply along the push direction
                int force = impact * (elasticity >> 5);
                Vec2 pushVec = SCRATCH_A.set(info.forceVec);

                pushVec.scale(-force);

                otherUnit.nextVel.add(pushVec);
                return;
            }

            case 0x100 :
                if (GameState.hasArmableUnit) {
                    GameState.armed = true;
                }
                return;

            case 0x800 : {
                locked = true;
                SoundPlayer.play(131078);

                // Centre of the home box. Both the current and the next position are set, so
                // syncState does not move the other unit back.
                int homeCenterX = this.homePos.x + (this.width >> 1);
                int homeCenterY = this.homePos.y + (this.height >> 1);

                // Snap the other entity to the home position
                otherUnit.pos.set(homeCenterX, homeCenterY);
                otherUnit.nextPos.set(homeCenterX, homeCenterY);
                return;
            }

            case 0x1000 :
                otherUnit.active = false;
                otherUnit.collidable = false;
                otherUnit.moving = false;
                GameState.rewardPoints += 1000;
                GameState.setTarget(super.pos);
                GameState.following = false;
                // Five puffs appear at the consumed unit's next position.
                for (int i = 0; i < 5; i++) {
                    Vec2 sparkPos = SCRATCH_A.set(otherUnit.nextPos);
                    Vec2 sparkVel = SCRATCH_B.set(GameScreen.randomOffset() % 10 << 10,
                            GameScreen.randomOffset() % 10 << 10);
                    GameScreen.pathPuffs.emit(sparkPos, sparkVel);
                }
                GameScreen.mode = 1024;
                return;

            case 0x8000 :
                SoundPlayer.play(131076);
                active = false;
                // rewardTier indexes REWARDS, so it must be 0, 1 or 2, or an out-of-bounds exception is
                // thrown.
                GameState.rewardPoints += REWARDS[rewardTier];
                for (int i = 0; i < 10; i++) {
                    Vec2 dir = SCRATCH_A;
                    // Ten directions 36 degrees apart, from 0 to 324, each scaled by 7168.
                    MathUtil.setFromAngle(dir, i * 360 / 10 % 360);
                    dir.scale(7168);
                    Path effect;
                    if (rewardTier == 0) {
                        effect = GameScreen.pathRewardSmall;
                    } else if (rewardTier == 1) {
                        effect = GameScreen.pathRewardMedium;
                    } else {
                        if (rewardTier != 2) {
                            continue;
                        }
                        effect = GameScreen.pathRewardLarge;
                    }
                    effect.emit(super.pos, dir);
                }
                return;

            case 0x40000 : {
                SoundPlayer.play(131076);
                // disabled makes collide return 0 from now on, so this unit bounces something only
                // once.
                disabled = true;
                frameIndex = 1;
                int combined = 1024 - (elasticity + otherUnit.elasticity);
                // Shift binds more loosely than +/-, so this is (1024 + elasticity - combined) >>
                // 5. With both limits at 512, combined is 0 and bounce is 48.
                int bounce = 1024 + elasticity - combined >> 5;
                // The new vertical speed is (|vy| >> 5) times bounce, which points upward before
                // bounceBoost is added: a vy of -32000 with bounce 48 gives 48000.
                int speedY = MathUtil.abs(otherUnit.nextVel.y) >> 5;
                otherUnit.nextVel.y = speedY * bounce;
                otherUnit.nextVel.y += bounceBoost;
                // vel is made to share the nextVel object itself, so any later change to one also
                // changes the other.
                otherUnit.vel = otherUnit.nextVel;
                return;
            }

            case 0x200000 :
                otherUnit.active = false;
                otherUnit.collidable = false;
                otherUnit.moving = false;
                // Starts the climb handled in updateBehaviour; setting lastSparkTime delays the
                // first sparks by 100 time units.
                launched = true;
                GameState.rewardPoints += 1000;
                lastSparkTime = GameScreen.gameTime;
                GameState.qualified = true;
                GameState.setTarget(super.pos);
                GameState.following = false;
                GameScreen.mode = 1024;
                SoundPlayer.play(131075);
                return;

            default :
                return;
        }
    }

    /**
     * Returns 2 when the other unit's box overlaps, and fills info. Returns 0 when there is no
     * contact. The other's box comes from updateBounds.
     */
    public final int collide(Entity other, CollisionInfo info) {
        // Bit 0x100 tests its own box, anchored at pos and spanning x to x+width and y to
        // y+height, against the other's centred box, and reports a straight-up force.
        if ((flags & 0x100) != 0) {
            Unit otherUnit = (Unit)other;
            if (otherUnit.left < super.pos.x + width &&
                    otherUnit.right > super.pos.x &&
                    otherUnit.top < super.pos.y + height &&
                    otherUnit.bottom > super.pos.y) {
                info.surface = this;
                info.body = other;
                info.forceVec.set(0, 1024);
                return 2;
            }
            return 0;
        }

        // Bits 0x40, 0x80, 0x800, 0x1000, 0x8000, 0x40000 and 0x200000 widen their box by the
        // other's radius on every side.
        if ((flags & 0x2498c0) != 0) {
            // A bit 0x40000 unit that has already bounced something reports no contact.
            if ((flags & 0x40000) != 0 && disabled) {
                return 0;
            }

            Unit otherUnit = (Unit)other;
            if (otherUnit.left < super.pos.x + width + otherUnit.radius &&
                    otherUnit.right > super.pos.x - otherUnit.radius &&
                    otherUnit.top < super.pos.y + height + otherUnit.radius &&
                    otherUnit.bottom > super.pos.y - otherUnit.radius) {
                info.surface = this;
                info.body = other;

                if ((flags & 0x40000) != 0) {
                    info.forceVec.set(0, 1024);
                }

                if ((flags & 0x80) != 0) {
                    // Direction from this unit's vertical centre to the other's, normalised, which
                    // interact uses for the bumper push.
                    Vec2 dir = SCRATCH_A.set(
                            -super.pos.x + otherUnit.pos.x,
                            -(super.pos.y + (this.height >> 1)) + (otherUnit.pos.y + (otherUnit.height >> 1))
                    );
                    dir.normalize();
                    info.forceVec.set(dir);
                }

                return 2;
            }
            return 0;
        }

        return 0;
    }

    /**
     * Only kind 1 entities can be partners, and only for types in 0x2499c0 (the collide types plus
     * 0x100). Locked 0x80 and 0x800 units and spent 0x8000 units refuse everything.
     */
    public final boolean canCollide(Entity other) {
        if ((flags & 0x2499c0) != 0) {
            if ((flags & 0x880) != 0) {
                if (locked) return false;
            } else if ((flags & 0x8000) != 0 && !active) {
                return false;
            }

            return other.kind == 1;
        }
        return false;
    }

    /**
     * Recomputes the box from the pending position. Kind 2 partners are notified through
     * applyForces.
     */
    public final void prepareStep(Entity other) {
        // Clears the force accumulator and rebuilds the box before the pass; a kind 2 partner then
        // receives applyForces with this unit.
        netForce.zero();
        updateBounds();
        if (other == null) return;
        if (other.kind == 2) {
            other.applyForces(this);
        }
    }

    /**
     * The box is centred on x and extends upward from y by height, and is taken from nextPos
     * rather than pos.
     */
    public final void updateBounds() {
        // Example: width 20480 and nextPos.x 100000 give left 89760 and right 110240.
        int halfWidth = width >> 1;
        left = super.nextPos.x - halfWidth;
        right = super.nextPos.x + halfWidth;
        top = super.nextPos.y;
        bottom = top + height;
    }

    public final boolean acceptContact(CollisionInfo info) {
        // Bits 0x40, 0x800, 0x8000, 0x40000 and 0x200000 accept every contact without side
        // effects.
        if ((flags & 0x248840) != 0) return true;

        // A bumper charges the body's lifetime with (vx>>5)^2 + 2*(vy>>5)^2 of its next velocity;
        // a nextVel of (3200, 1600) costs 10000 + 5000 = 15000.
        if ((flags & 0x80) != 0) {
            Unit body = (Unit)info.body;
            Vec2 hitVel = SCRATCH_A.set(body.nextVel);
            if (body.elapse((hitVel.x >> 5) * (hitVel.x >> 5) + ((hitVel.y >> 5) * (hitVel.y >> 5) << 1))) {
                return true;
            }
            return false;
        }

        // Bit 0x100 drains its cooldown from the touching unit's lifetime.
        if ((flags & 0x100) != 0) {
            Unit otherUnit = (Unit)info.body;
            return otherUnit.elapse(cooldown);
        }

        if ((flags & 0x1000) != 0) {

            Unit body = (Unit)info.body;
            Vec2 hitVel = SCRATCH_A.set(body.nextVel);
            // This unit takes the hit amount plus the body's remaining lifetime.
            if (!this.elapse((hitVel.x >> 5) * (hitVel.x >> 5) + ((hitVel.y >> 5) * (hitVel.y >> 5) << 1) + body.lifetime)) {
                return false;
            }

            SoundPlayer.play(131075);

            if (GameState.armed) {
                active = false;
                GameState.qualified = true;

                // When armed, puffs are reset before the ten-puff burst.
                GameScreen.pathPuffs.reset();

                for (int i = 0; i < 10; i++) {
                    Vec2 pos = SCRATCH_A;
                    if (((width >> 11) != 0) && ((height >> 10) != 0)) {
                        pos.set(super.pos.x + (GameScreen.randomOffset() % (width >> 11) << 10),
                                super.pos.y + (GameScreen.randomOffset() % (height >> 10) << 10));
                    } else {
                        pos.set(super.pos.x, super.pos.y);
                    }

                    Vec2 sparkVel = SCRATCH_B.set(
                            GameScreen.randomOffset() % 10 << 10, // randomize velocity X
                            GameScreen.randomOffset() % 10 << 10 // randomize velocity Y
                    );

                    if (sparkVel.x == 0) {
                        sparkVel.x = info.body.vel.x;
                    }
                    if (sparkVel.y == 0) {
                        sparkVel.y = info.body.vel.x;
                    }

                    GameScreen.pathPuffs.emit(pos, sparkVel);
                }


            }
            return true;
        }

        // When this unit is the moving body striking a kind 2 surface, it pays the hit amount from
        // its own current velocity and then shows effects according to its speed.
        if (info.body == this) {
            if (info.surface.kind == 2) {
                int dirX = -vel.x >> 1;
                int dirY = -vel.y >> 1;
                // Zero components become 2, so the modulo divisors below are never zero.
                if (dirX == 0) dirX = 2;
                if (dirY == 0) dirY = 2;

                int speed = vel.length();
                boolean accepted = this.elapse(
                        (vel.x >> 5) * (vel.x >> 5) +
                                ((vel.y >> 5) * (vel.y >> 5) << 1)
                );
                if (!accepted)
                    return false;

                if (speed > 0x2000) {
                    // Spark components get magnitudes below |dirX| and |dirY| from the remainder
                    // and are multiplied by the signs of dirX and dirY, which are opposite to the
                    // motion.
                    int dirXSigned = dirX < 0 ? -1 : 1;
                    int dirYSigned = dirY < 0 ? -1 : 1;

                    // Generate 3 random sparks
                    for (int i = 0; i < 3; i++) {
                        Vec2 sparkVel = SCRATCH_A.set(
                                dirXSigned * (GameScreen.randomBelow997() % (dirX >= 0 ? dirX : -dirX)),
                                dirYSigned * (GameScreen.randomBelow997() % (dirY >= 0 ? dirY : -dirY))
                        );
                        GameScreen.pathTrail.emit(super.pos, sparkVel);
                    }
                }

                // Above a speed of 1000000, three puff pairs leave the left and right edges of the
                // box, with the left puffs taking the negated x component. Each flash takes the
                // opposite side's velocity, so flashes cross over.
                if (speed > 0xf4240) {
                    // Calc edges of hitbox
                    int posMinX = this.pos.x - (this.width >> 1);
                    int posMaxX = this.pos.x + (this.width >> 1);

                    Vec2 leftSparkPos = SCRATCH_A.set(posMinX, this.pos.y);
                    Vec2 rightSparkPos = SCRATCH_B.set(posMaxX, this.pos.y);

                    for (int i = 0; i < 3; i++) { // Generate 3 pairs of "spark" and "shockwave" particles
                        Vec2 leftSparkVel = SCRATCH_C.set(
                                -(GameScreen.randomBelow997() % 1000),
                                GameScreen.randomBelow997() % 15000
                        );
                        GameScreen.pathPuffs.emit(leftSparkPos, leftSparkVel);

                        Vec2 rightSparkVel = SCRATCH_D.set(
                                GameScreen.randomBelow997() % 1000,
                                GameScreen.randomBelow997() % 15000
                        );
                        GameScreen.pathPuffs.emit(rightSparkPos, rightSparkVel);

                        GameScreen.pathFlashes.emit(leftSparkPos, rightSparkVel);
                        GameScreen.pathFlashes.emit(rightSparkPos, leftSparkVel);
                    }
                }
            }
        }
        return true;
    }

}
