// State handlers for actors, plus the helpers that spawn, link and clear their child actors.
public class Actor extends Entity {
    int kind;
    int action;
    int flags;
    int timer;
    private Component component;
    int[] bounds = new int[4];
    static int cameraX2;
    private static int scratchValue;
    private static short[] bobOffsets = {11, 12, 13, 14, 15, 15, 15, 15, 15, 14, 13, 12, 11, 10, 9, 8, 7, 7, 7, 7, 7, 8, 9, 10,
            11};
    static int sharedIndex;
    static Actor primary;
    static Actor followerRef;

    /**
     * Dispatches on phase: -2 and -1 set up, 0 runs one tick, 2 draws, 4 enters the current
     * action, and 5 sets the hit box.
     */
    final void applyStateDefaults(int phase, int offsetX, int offsetY) {
        switch (phase) {
            case -2:
                clearVelocityX();
                // links[0] is looked up from the id in params[8]; state 1 needs a linked Actor
                // that is present, not removed and not dead, otherwise state 0.
                this.links[0] = Entity.findById(this.params[8]);
                if (this.links[0] != null && !this.links[0].isRemoved() && !((Actor) this.links[0]).isDead()) {
                    setState(1);
                    return;
                }
                setState(0);
                return;
            case -1:
                clearVelocityX();
                resetTimers();
                setPhase(0);
                addFlags(2097152);
                setState(1);
                this.links[0] = Entity.findById(this.params[8]);
                return;
            case 0: {
                if (this.velX != 0) {
                    // look ahead at head height
                    int aheadY = this.y + (this.velX > 0 ? 5120 : -5120);
                    int aheadZ = this.z - 5120;
                    // A trace value of 9 or more at head height counts as blocked. Both look-ahead
                    // checks run on the same tick, and each picks state 0 only when the low 16
                    // bits of flags are zero and action is not 6.
                    if (Engine.tracegrd(aheadY, aheadZ) >= 9) {
                        if ((this.flags & 0xffff) == 0 && this.action != 6) {
                            setState(0);
                        } else {
                            setState(3);
                        }
                    }
                    // look ahead below the feet
                    int belowY = this.y + (this.velX > 0 ? 2560 : -2560);
                    int belowZ = this.z + 2560;
                    // Below the feet the test is reversed: a value under 9 means no footing ahead.
                    if (Engine.tracegrd(belowY, belowZ) < 9) {
                        if ((this.flags & 0xffff) == 0 && this.action != 6) {
                            setState(0);
                        } else {
                            setState(3);
                        }
                    }
                }
                this.updatePhysics();
                this.runAiStep(0);

                // From here on, links[0] must hold an Actor, because it is dereferenced with no
                // null check.
                Actor enemy = (Actor) this.links[0];

                if (enemy.isDead() && this.action != 0 && this.action != 5) {
                    setState(0);
                }

                int dx;
                // when the two drift too far apart, put both back on their spawn points
                if (OpcodeRewriter.instance2.kind != 14 && !enemy.isDead() && enemy.kind == 0 && Math.abs(dx = enemy.y - this.y) > 15360) {
                    enemy.y = enemy.params[2] << 8;
                    enemy.z = enemy.params[3] << 8;
                    enemy.attributes = enemy.params[6] | 0x20000;
                    this.y = this.params[2] << 8;
                    this.z = this.params[3] << 8;
                    this.attributes = this.params[6] | 0x20000;
                    setState(1);
                }

                switch (this.action) {
                    case 0:
                        if (enemy.isDead()) {
                            // When the event is not handled, state 5 is entered unless the low 16
                            // bits of flags already equal 5. In that case the flag is toggled and
                            // 5 is re-entered only once timer reaches 1000.
                            if (!this.tryHandleEvent(1)) {
                                if ((this.flags & 0xffff) != 5) {
                                    setState(5);
                                    break;
                                }
                                if (this.timer >= 1000) {
                                    this.toggleFlag();
                                    setState(5);
                                }
                            }
                            break;
                        }
                        if (enemy.kind == 1) {
                            setState(6);
                            this.toggleFlag();
                            break;
                        }
                        if (this.timer >= 1000) {
                            if (enemy.typeId == 3) {
                                // The check at 111 runs on the same tick, after this branch may
                                // have changed enemy.action.
                                if (enemy.action != 7 && enemy.kind == 5) {
                                    if (Engine.randomRange(0, 2) <= 0) {
                                        enemy.setPosition(5, 7);
                                    } else {
                                        setState(1);
                                    }
                                }

                                if (enemy.action == 7 && enemy.kind == 5) {
                                    enemy.collectNear(Entity.sharedBuffer, 1);
                                    if (!Entity.hasHit(Entity.sharedBuffer)) {
                                        setState(2);
                                    }
                                }
                                break;
                            }
                            // Draws below 50 pick state 2 and all others pick state 1.
                            if (Engine.randomRange(0, 100) < 50) {
                                setState(2);
                                break;
                            }
                            setState(1);
                        }
                        break;
                    case 1:
                        if (enemy.typeId != 26 && enemy.kind == 5) {
                            this.collectNear(Entity.sharedBuffer, 1);
                            if (!Entity.hasHit(Entity.sharedBuffer)) {
                                ((Actor) this.links[0]).setPosition(5, 18);
                            }
                        }

                        this.flushPending();
                        break;
                    case 2:
                    case 7:
                        this.flushPending();
                        break;
                    case 4:
                        // Case 4 deliberately falls through so that flushPending runs in both
                        // actions 4 and 3.
                        if (Math.abs(dx = enemy.y - this.y) < 20480) {
                            setState(6);
                            this.toggleFlag();
                        }
                        // falls through
                    case 3:
                        this.flushPending();
                        break;
                    case 5:
                        if (this.timer >= 3000) {
                            setState(0);
                        }
                        break;
                    case 6:
                        // State 6 is entered under 20480 apart and left only beyond 35840. The gap
                        // keeps it from flipping on every tick.
                        if (Math.abs(dx = enemy.y - this.y) > 35840) {
                            setState(3);
                        }
                        break;
                    default:
                        break;
                }

                // A hit with bit 0x40000 or 0x80000 set forces action 7. The action test stops it
                // from re-entering every tick.
                if (this.action != 7 && (findInArea(1048592, this.bounds, (Entity) null) & 0xc0000) != 0) {
                    setState(7);
                }

                this.tick();
                return;
            }
            case 2:
                this.updatePosition(this.screenX, this.screenY);
                // Draw mode is turned off only for this draw and is always set back to true
                // afterwards.
                this.setDrawMode(false);
                this.draw();
                this.setDrawMode(true);
                return;
            case 4:
                // entering a new action
                switch (this.action) {
                    case 0:
                        clearVelocityX();
                        if (this.links[0] != null && !this.links[0].isRemoved() && !((Actor) this.links[0]).isDead()) {
                            this.startAnimation(25, -1);
                            break;
                        }
                        this.startAnimation(23, -1);
                        break;
                    case 1:
                        clearVelocityX();
                        this.setTarget(this.params[5], 0);
                        break;
                    case 2:
                        clearVelocityX();
                        this.setTarget(26, 0);
                        break;
                    case 3:
                        clearVelocityX();
                        this.resolveCollision((Actor) this.links[0]);
                        this.setTarget(9, 4);
                        // Each entry into action 3 costs the target 32 health, and the target is
                        // sent to state 20 once its health is at or below zero.
                        this.links[0].addHealth(-32);
                        if (this.links[0].getHealth() <= 0) {
                            ((Actor) this.links[0]).setState(20);
                        }
                        break;
                    case 4:
                        this.setTarget(14, 3);
                        break;
                    case 5:
                        this.startAnimation(1, -1);
                        this.moveByOffset(1024, 0);
                        break;
                    case 6:
                        this.startAnimation(2, -1);
                        this.moveByOffset(-1536, 0);
                        break;
                    case 7:
                        this.clearAllMotion();
                        this.setTarget(17, 8);
                        break;
                    case 8:
                        this.deactivate();
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                Entity.clearBox(this.bounds);
                // The box spans -9..9 horizontally, 18 wide, and 58 tall with its bottom edge at
                // the origin.
                this.bounds[0] = -9;
                this.bounds[1] = -58;
                this.bounds[2] = 9;
                this.bounds[3] = 0;
                this.setBox(this.bounds);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes ent's hit box first. Depths must differ by less than 1024 (exclusive), and the
     * boxes must overlap.
     */
    private boolean overlapsBox(int[] area, int unusedFlag, Entity ent) {
        ent.updateHitBox();
        return Math.abs(this.depth - ent.depth) < 1024 && Entity.boxesOverlap(area, ent.hitBox);
    }

    /**
     * Unlike overlapsBox, the depth test here is inclusive (<= 1024), while x must lie strictly
     * between hitBox[0] and hitBox[2].
     */
    private static boolean insideBounds(int x, int z, Entity ent) {
        ent.updateHitBox();
        return Math.abs(ent.depth - z) <= 1024 && x > ent.hitBox[0] && x < ent.hitBox[2];
    }

    /**
     * Builds a 21-entry parameter array with untouched entries left at zero. spawnZ is stored
     * unscaled, so 51200 becomes 203's neighbour entry value 200.
     */
    public static Actor createShip(int spawnX, int spawnY, int spawnZ,
                                   int extra1, int extra2, int extra3) {
        short[] data = new short[21];
        data[0] = 32;
        data[1] = -1;
        data[2] = 203;
        data[3] = (short) (spawnZ >> 8);
        data[4] = 33;
        data[5] = 0;
        data[6] = 1;
        data[7] = 4;
        data[8] = 50;
        data[9] = 100;
        data[10] = 1;
        data[11] = 0;
        data[12] = 0;
        Actor act = (Actor) Entity.create(32,
                data);
        act.activate(-1, -1, -1);
        return act;
    }

    public final void stepBehavior(int behaviorKind, int offsetX, int offsetY) {
        switch (behaviorKind) {
            case -2:
            case -1:
                // Setup copies params[12], [3] and [11] into z, depth and elevation, each shifted
                // left by 8.
                this.animId = this.params[5];
                this.stepState(this.params[9]);
                this.z = this.params[12] << 8;
                this.depth = this.params[3] << 8;
                this.elevation = this.params[11] << 8;
                this.setState(1);
                return;
            case 0:
                switch (this.action) {
                    case 1:
                        // params[10] picks the variant: 0 pushes carried items and
                        // OpcodeRewriter.instance2 away, 2 and 3 home in on a fixed point, and 1
                        // only offsets elevation.
                        if (this.params[10] == 0) {
                            for (int i = 0; i < OpcodeRewriter.carriedItems.length; ++i) {
                                Entity e = OpcodeRewriter.carriedItems[i];
                                if (e != null && this.overlapsBox(this.updateHitBox(), 0, e)) {
                                    e.sendEvent(2005, -1, (Entity) null);
                                }
                            }

                            if (this.overlapsBox(this.updateHitBox(), 0, OpcodeRewriter.instance2)) {
                                if (OpcodeRewriter.instance2.screenX >= this.screenX && !OpcodeRewriter.paused2) {
                                    OpcodeRewriter.instance2.velX = OpcodeRewriter.instance2.stats[53];
                                }

                                // Both comparisons are inclusive. At equal screenX both run, and
                                // the negative push set second wins.
                                if (OpcodeRewriter.instance2.screenX <= this.screenX && !OpcodeRewriter.paused2) {
                                    OpcodeRewriter.instance2.velX = -OpcodeRewriter.instance2.stats[53];
                                }
                                // The event is sent on every overlap, even while paused2.
                                OpcodeRewriter.instance2.sendEvent(2047, 64, this);
                            }

                            this.separateFrom(this);
                        }

                        if ((this.params[10] == 2 || this.params[10] == 3) && this.overlapsBox(this.updateHitBox(), 0, OpcodeRewriter.instance2)) {
                            this.setState(2);
                        }
                        break;
                    case 2:
                        if (this.params[10] == 2 || this.params[10] == 3) {
                            this.elevation = 0;
                            this.depth = cameraX2 + 5120;
                            // home in on the fixed target point
                            int angle = Engine.angle(76800 - this.y, 48128 - this.z);
                            this.velX = Engine.sin(angle) * 7680 >> 8;
                            this.velY = Engine.sin(Engine.quarterTurn - angle) * 7680 >> 8;
                            if (Entity.distance(this.y, this.z, 76800, 48128) <= 30) {
                                this.setState(3);
                            }
                        }
                        break;
                    case 3:
                        // Only variant 2 counts a hit and plays a sound; variant 3 just stops.
                        if (this.params[10] == 2) {
                            countHit(1);
                            Engine.playSound(6);
                        }
                        this.velX = 0;
                        this.velY = 0;
                        this.deactivate();
                        break;
                    default:
                        break;
                }

                // After deactivation the rest of this tick still runs, including moveByVelocity.
                if (this.isOffscreen() || this.tag == -1 && this.depth < cameraX2) {
                    this.deactivate();
                }

                // Variant 1 sits 256 below the other variants' elevation, and followerRef keeps
                // its own elevation.
                if (this.params[10] == 1) {
                    this.elevation = OpcodeRewriter.instance2.elevation - OpcodeRewriter.instance2.stats[54] - 256;
                } else if (this != followerRef) {
                    this.elevation = OpcodeRewriter.instance2.elevation - OpcodeRewriter.instance2.stats[54];
                }

                this.moveByVelocity();
                return;
            case 2: {
                this.stepState(this.currentAnimation());
                int tintValue = this.computeTint();
                // The tint is used only in modes 3 and 6. It is reset to -1 after drawing so it
                // does not carry into the next draw.
                if ((Engine.mode == 3 || Engine.mode == 6) && (tintValue > 0 || tintValue != 100)) {
                    this.tint = tintValue;
                }

                this.draw();
                this.tint = -1;
                break;
            }
            case 4:
                switch (this.action) {
                    case 0:
                        return;
                    case 1:
                        if (this.params[10] == 2 || this.params[10] == 3) {
                            this.velX = 0;
                            this.velY = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                return;
            default:
                break;
        }
    }

    public static void processDrops() {
        // frameIndices holds pairs. computeDrag of a pair, shifted by 8, gives the x tested
        // against each carried item, and the second entry gives the depth.
        for (int i = 0; i < OpcodeRewriter.frameIndices.length; i += 2) {
            for (int i2 = 0; i2 < OpcodeRewriter.carriedItems.length; i2++) {
                if (OpcodeRewriter.carriedItems[i2] != null
                        && insideBounds(computeDrag(OpcodeRewriter.frameIndices[i], OpcodeRewriter.frameIndices[i + 1]) << 8, OpcodeRewriter.frameIndices[i + 1], OpcodeRewriter.carriedItems[i2])
                        && !OpcodeRewriter.paused2) {
                    // Only items with params[14] of 0 or 2 get event 2004, but the slot is
                    // released for every overlapping item.
                    if (OpcodeRewriter.carriedItems[i2].params[14] == 0 || OpcodeRewriter.carriedItems[i2].params[14] == 2) {
                        OpcodeRewriter.carriedItems[i2].sendEvent(2004, -1, (Entity) null);
                    }

                    releaseProjectileSlot(OpcodeRewriter.frameIndices[i]);
                }
            }
        }

        for (int i = 0; i < OpcodeRewriter.frameIndices.length; i++) {
            // Any pair with both entries still nonzero spawns scaled entity 4/33 there, plays
            // sound 21 and releases the slot.
            if (OpcodeRewriter.frameIndices[i] != 0 && OpcodeRewriter.frameIndices[i + 1] != 0) {
                Entity ln = OpcodeRewriter.instance2.spawn(4, 33, 0);
                ln.activate(-1, 0, 0);
                ln.moveTo(OpcodeRewriter.frameIndices[i], 0, OpcodeRewriter.frameIndices[i + 1]);
                ln.setScale(65536);
                Engine.playSound(21);
                releaseProjectileSlot(OpcodeRewriter.frameIndices[i]);
            }
        }
    }

    /**
     * Works on parent's slots, not this. It creates links[5] only when empty, placing it at
     * links[4] when present, and returns whether a new child was made.
     */
    private boolean spawnChild(Actor parent) {
        if (parent.links[5] == null) {
            parent.links[5] = spawnLinked(parent.links[6], (Entity) null, 5, 15, 30, false);
            parent.links[5].setScale(262144);
            if (parent.links[4] != null) {
                parent.links[5].moveTo(parent.links[4].y, parent.links[4].z, parent.links[4].depth);
            }

            return true;
        } else {
            return false;
        }
    }

    private void clearChild2() {
        // The slot is nulled after deactivation, so repeated calls do nothing.
        if (this.links[5] != null) {
            this.links[5].deactivate();
            this.links[5] = null;
        }
    }

    private void clearPrimary() {
        if (this.links[4] != null) {
            this.links[4].deactivate();
            this.links[4] = null;
        }
    }

    private void fadeChildren() {
        // Sets flag 16 on each child that exists; empty slots are skipped.
        if (this.links[4] != null) {
            this.links[4].addFlags(16);
        }

        if (this.links[5] != null) {
            this.links[5].addFlags(16);
        }
    }

    public static boolean clampToLeft(Actor actor) {
        if (actor.y <= OpcodeRewriter.cameraMinX) {
            // The edge plus the current velX is applied before velX is zeroed. Swapping the two
            // lines would drop the offset.
            actor.y = OpcodeRewriter.cameraMinX + actor.velX;
            actor.velX = 0;
            return true;
        } else {
            return false;
        }
    }

    public static boolean clampToRight(Actor actor) {
        if (actor.y >= OpcodeRewriter.cameraMaxX) {
            actor.y = OpcodeRewriter.cameraMaxX + actor.velX;
            actor.velX = 0;
            return true;
        } else {
            return false;
        }
    }
}
