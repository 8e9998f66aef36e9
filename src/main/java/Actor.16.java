/**
 * Each handler dispatches on an event code. -1 initialises, 0 runs once per tick, 2 draws, 4 does
 * setup for the current action, 5 sets bounds, and codes from 2000 come from other actors.
 * Positions are fixed point with 8 fraction bits (<< 8), so 256 is one unit.
 */
public class Actor extends Entity {
    int action;
    int flags;
    int phase;
    int stateTimer;
    private Animation game;
    int[] bounds = new int[4];
    static Actor sharedActor;
    static int cameraX2;
    static Actor cursor;
    static Actor lead;
    static int eventCounter = 0;
    static boolean debugFlag;

    final void onStep(int event, int slot, int param) {
        switch (event) {
            case -2:
                // The break leaves the outer switch, so event -2 runs only the pose reset at the
                // end of the method. Event -1 reaches that reset too, after its own setup.
                break;
            case -1:
                this.posX = this.stats[3] << 8;
                this.targetX = this.stats[16] << 8;
                initPose(this.stats[18]);
                heal(this.stats[18]);
                this.timers[5] = -1;
                break;
            case 0:
                switch (action) {
                    case 0:
                        // The / binds before <<, so stats[11] = 50 adds 10 << 8 = 2560. 10240 is
                        // 40 units past cameraX2.
                        if (this.posX + (this.stats[11] / 5 << 8) < cameraX2 + 10240) {
                            velX = this.stats[14] << 8;
                            // 1280 + 10240 is 45 units past cameraX2.
                            if (this.posX < cameraX2 + 1280 + 10240 && !hasState(1)) {
                                setState(1);
                            }
                        }
                        break;
                    case 1:
                        this.targetX = World.instance2.targetX;
                        // 512 is 2 units.
                        if (Math.abs(this.posX - World.instance2.posX) < 512) {
                            addFlags(65536);
                            for (int i = 0; i < World.carriedItems.length; i++) {
                                if (World.carriedItems[i] != null && World.carriedItems[i].posY < World.instance2.posY) {
                                    addPower(65536);
                                }
                            }
                            if (Math.abs(this.posY - World.instance2.posY) < 10240 && World.muted) {
                                showCursor(Screen.TILE_W << 8, Screen.TILE_W << 8, 40);
                                cursor.bounceOffWall(this.posX);
                                // This break skips the muted check below and also the
                                // unconditional addPower at the end of this case. Within 2 units,
                                // power is added only once per carried item above the player.
                                break;
                            }
                            if (World.muted) {
                                showCursor(Screen.TILE_W << 8, Screen.TILE_W << 8, 53);
                                cursor.bounceOffWall(this.posX);
                            }
                            break;
                        }
                        if (this.posX > World.instance2.posX && World.muted) {
                            showCursor(Screen.TILE_W << 8, Screen.TILE_W << 8, 47);
                            cursor.bounceOffWall(this.posX);
                        } else if (this.posX < World.instance2.posX && World.muted) {
                            showCursor(Screen.TILE_W << 8, Screen.TILE_W << 8, 65);
                            cursor.bounceOffWall(this.posX);
                        } else {
                            hideCursor();
                        }
                        addPower(65536);
                        break;
                    case 3:
                        setTargetY(this.timers[2] - this.timers[1] + World.instance2.posY);
                        break;
                    case 4:
                        // 64 is a quarter unit behind the target of World.instance2.
                        this.targetX = World.instance2.targetX - 64;
                        if (this.posX < cameraX2) {
                            despawn();
                        }
                        break;
                    case 5:
                        // 8448 is 33 units.
                        if (this.posX < cameraX2 + 8448) {
                            setState(6);
                        }
                        break;
                    case 6:
                        // 10240 - 768 is 37 units.
                        if (this.posX > cameraX2 + 10240 - 768) {
                            setState(1);
                        }
                        break;
                    case 7:
                    case 8:
                        this.targetX = World.instance2.targetX;
                        this.children[2].moveToward(this.posY, this.posZ, this.posX);
                        // When it arrives, the child is despawned and its slot nulled, so the next
                        // entry into state 7 or 8 spawns a fresh one.
                        if (this.children[2].hasArrived()) {
                            this.children[2].despawn();
                            this.children[2] = null;
                            setState(0);
                        }
                        break;
                    default:
                        break;
                }
                moveByVelocity();
                if (this.timers[0] > 0) {
                    this.timers[0]--;
                }
                // The low 16 bits of flags are compared with 4, so setState(4) is not repeated
                // every tick while they already hold 4.
                if (getHealth() <= 0 && (this.flags & 0xffff) != 4) {
                    setState(4);
                }
                // The two child slots are refilled whenever they are null. Both children get bit
                // 19 (524288), which falls inside the 0xc0000 mask tested in onUpdate.
                if (this.children[0] == null) {
                    this.children[0] = spawnFrom(this, 5, 33, 2, false);
                    this.children[0].addFlags(524288);
                }
                if (this.children[1] == null) {
                    this.children[1] = spawnFrom(this, 5, 33, 3, false);
                    this.children[1].addFlags(524288);
                }
                if (!this.children[0].isDone()) {
                    this.children[0].moveToward(this.posY, this.posZ, this.posX);
                }
                if (!this.children[1].isDone()) {
                    this.children[1].moveToward(this.posY, this.posZ, this.posX);
                }
                // (health << 1) <= max means health is at or below half. For example, with max 200
                // and health 100, 200 <= 200 holds. Setting timers[5] to 0 makes event 2 play
                // sound 0 on every draw from then on. Event -1 sets it to -1, which keeps it
                // silent.
                if ((getHealth() << 1) <= getMaxHealth()) {
                    this.timers[5] = 0;
                }
                tick();
                return;
            case 2:
                stepState(computeSlope());
                int health2 = readStatus();
                if (health2 > 0 || health2 != 100) {
                    this.status = health2;
                }
                if (this.timers[5] != -1) {
                    this.sound.play(this.timers[5]);
                }
                drawLayer();
                // The sound and status overrides are reset after each draw, so they apply only to
                // the frame in which they were set.
                this.sound.play(-1);
                this.status = -1;
                if (getHealth() < getMaxHealth() && getHealth() > 0) {
                    drawHealthBar();
                    return;
                }
                return;
            case 4:
                switch (action) {
                    case 0:
                        break;
                    case 1:
                        // lead is static, so it holds the last Actor of any kind that ran this
                        // setup for state 1.
                        lead = this;
                        break;
                    case 3:
                        // These snapshots fix the vertical offset between this actor and
                        // World.instance2. State 3 then keeps that offset as the player moves. For
                        // example, with own posY 5000 and player 3000, the offset is 2000; if the
                        // player moves to 4000, the target becomes 6000.
                        hideCursor();
                        this.timers[2] = this.posY;
                        this.timers[1] = World.instance2.posY;
                        this.timers[4] = this.posX;
                        this.timers[3] = World.instance2.posX;
                        break;
                    case 4:
                        spawnFrom(World.instance2, 5, 26, 7, false);
                        break;
                    case 5:
                        this.targetX = World.instance2.targetX - 64;
                        break;
                    case 6:
                        this.targetX = World.instance2.targetX + 64;
                        break;
                    case 7:
                        this.children[2] = spawnAt(150, 31, 4);
                        ((Actor) this.children[2]).startLoop(3);
                        Engine.playSfx(28);
                        break;
                    case 8:
                        this.children[2] = spawnAt(150, 31, 4);
                        ((Actor) this.children[2]).startLoop(4);
                        Engine.playSfx(28);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                Entity.clearBox(this.bounds);
                // The bounds are world-space, fixed point, and built from the spawn point plus
                // stats offsets. For example, spawnX 100, stats[10] -8 and stats[12] 16 give a
                // left edge of 92 << 8 = 23552 and a right edge of 23552 + 4096 = 27648.
                this.bounds[0] = (this.spawnX + this.stats[10]) << 8;
                this.bounds[2] = this.bounds[0] + (this.stats[12] << 8);
                this.bounds[1] = (this.spawnY + this.stats[11]) << 8;
                this.bounds[3] = this.bounds[1] + (this.stats[13] << 8);
                updateBounds(this.bounds, readStatus());
                return;
            case 2001:
            case 2002:
                // While timers[0] is positive, hits are ignored. Only event 2002 sets it, to 16,
                // and the tick at event 0 counts it down, so a 2002 hit gives 16 ticks of
                // immunity.
                if (this.timers[0] > 0) {
                    return;
                }
                if (event == 2001) {
                    // The extra spawn needs both a random value divisible by 3 and health at or
                    // below half of max.
                    if (Engine.randomRange(0, 100) % 3 == 0 && getHealth() <= getMaxHealth() >> 1) {
                        spawnFrom((Actor) Entity.player, 5, 26, 1, true);
                    }
                    spawnFrom((Actor) Entity.player, 4, 15, 4, false);
                } else {
                    spawnFrom((Actor) Entity.player, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 26 : 27, false);
                    this.timers[0] = 16;
                }
                Engine.playSfx(29);
                adjustHealth(-Entity.hitDamage);
                return;
            case 2003:
                setState(3);
                return;
            case 2004:
                setState(5);
                return;
            case 2005:
                setState(7);
                return;
            case 2006:
                setState(8);
                return;
            case 2007:
                spawnFrom((Actor) Entity.player, 4, 15, 4, false);
                return;
            default:
                return;
        }
        // back to the initial pose
        setStance(-1);
        this.jumpHeight = this.stats[5];
        stepState(this.stats[9]);
        this.posZ = this.stats[17] << 8;
        this.velX = 0;
        setState(0);
    }

    final void resetState() {
        this.action = 0;
        setState(1);
    }

    final void onUpdate(int event, int slot, int param) {
        switch (event) {
            case -2:
                debugFlag = false;
                setState(0);
                return;
            case -1:
                eventCounter = 0;
                initPose(this.stats[9]);
                heal(this.stats[9]);
                debugFlag = false;
                setState(0);
                return;
            case 0:
                setStance(0);
                switch (action) {
                    case 0:
                        setState(1);
                        break;
                    case 1:
                        if (this.stateTimer > this.stats[8]) {
                            setState(2);
                        }
                        // eventCounter is static and shared by every Actor. Event -1 zeroes it.
                        if (eventCounter == 1 && this.stateTimer > this.stats[8] / 3) {
                            setAnimation(26, -1);
                        }
                        break;
                    case 2:
                    case 3:
                        advanceFrame();
                        break;
                    case 4:
                        scanArea(Entity.probeBox, 1);
                        if (!Entity.isEmptyBox(Entity.probeBox)) {
                            // The + binds before >>, so this is the midpoint of the probe box: for
                            // example, (10 + 30) >> 1 = 20.
                            createSprite(Entity.probeBox[0] + Entity.probeBox[2] >> 1, Entity.probeBox[1] + Entity.probeBox[3] >> 1, 0, 1280, 256, 6, this.renderFlags & 1, 3, true, this);
                        }
                        if (hasArrived()) {
                            Engine.playSfx(25);
                        }
                        advanceFrame();
                        break;
                    case 5:
                        advanceFrame();
                        break;
                    default:
                        break;
                }
                // The mask 0xc0000 covers bits 18 and 19. The check on the low 16 bits of flags
                // keeps setState(5) from being reissued while they hold 5.
                if ((findInArea(64, this.bounds, null) & 0xc0000) != 0 && (this.flags & 0xffff) != 5) {
                    setState(5);
                }
                tick();
                return;
            case 2:
                drawLayer();
                return;
            case 4:
                switch (action) {
                    case 0:
                        setAnimation(0, -1);
                        return;
                    case 1:
                        // 5*4096 is 80 units. The actor steps up while it is more than 80 units
                        // below stats[2] and steps down otherwise.
                        if (this.posY < (this.stats[2] << 8) - 5*4096) {
                            stepUp();
                        } else {
                            stepDown();
                        }
                        if (Math.abs(this.posY - (this.stats[2] << 8)) < 5*4096) {
                            setAnimation(12, -1);
                            return;
                        } else {
                            setAnimation(38, -1);
                            return;
                        }
                    case 2:
                        if (this.posY < (this.stats[2] << 8) - 5*4096) {
                            stepUp();
                        } else {
                            stepDown();
                        }
                        if (eventCounter == 1) {
                            // A random stats slot from 10 to 13 supplies the destination
                            // coordinate.
                            Coord coord = Entity.coordOf(this.stats[Engine.randomRange(10, 13)]);
                            if (Math.abs(coord.x - (this.stats[2] << 8)) < 5*4096) {
                                setTarget(13, 3);
                            } else {
                                setTarget(33, 3);
                            }
                            setGoal(coord.x, coord.y);
                            return;
                        }
                        setTarget(13, 3);
                        return;
                    case 3:
                        if (Math.abs(this.posY - (this.stats[2] << 8)) < 5*4096) {
                            setTarget(4, 4);
                            return;
                        } else {
                            setTarget(35, 4);
                            return;
                        }
                    case 4:
                        if (Math.abs(this.posY - (this.stats[2] << 8)) < 5*4096) {
                            setTarget(5, 1);
                            return;
                        } else {
                            setTarget(34, 1);
                            return;
                        }
                    case 5:
                        // This heal path runs only when health is above a tenth of max and an 80
                        // hit would take it to a tenth or below. For example, with max 1000 and
                        // health 150: 150 > 100 and 70 <= 100, so heal(100) is called instead. At
                        // or below a tenth, the 80 damage is always applied.
                        if (this.getHealth() > this.getMaxHealth() / 10 && this.getHealth() - 80 <= this.getMaxHealth() / 10) {
                            this.heal(this.getMaxHealth() / 10);
                        } else {
                            this.adjustHealth(-80);
                        }
                        if (Math.abs(this.posY - (this.stats[2] << 8)) < 5*4096) {
                            setTarget(6, 1);
                        } else {
                            setTarget(36, 1);
                        }
                        this.createUnit(6, 15, 0, this.posY - 512, this.posZ - 7680, 0);
                        Engine.playSfx(28);
                        return;
                    default:
                        return;
                }
            case 5:
                Entity.clearBox(this.bounds);
                // These bounds are relative to the actor and not shifted: 18 wide and 28 tall,
                // ending at its base.
                this.bounds[0] = -9;
                this.bounds[1] = -28;
                this.bounds[2] = 9;
                this.bounds[3] = 0;
                applyBounds(this.bounds);
                return;
            case 5001:
                setState(5);
                return;
            default:
                return;
        }
    }

    final void onMove(int event, int slot, int param) {
        switch (event) {
            case -2:
            case -1:
                initPose(this.stats[8]);
                heal(this.stats[8]);
                setState(0);
                // timers[0] counts hits toward the breakaway at event 2001, so it starts at zero.
                this.timers[0] = 0;
                return;
            case 0:
                World.instance2.applyEffect(16);
                stepPhysics();
                // The + binds tighter than <<, so the limit is (stats[2] + stats[10]) << 8.
                // stats[10] gives the limit used when velX >= 0, and stats[9] the one used when
                // velX <= 0.
                if (this.velX >= 0 && this.posY > this.stats[2] + this.stats[10] << 8) {
                    setTargetY(this.stats[2] + this.stats[10] << 8);
                } else if (this.velX <= 0 && this.posY < this.stats[2] + this.stats[9] << 8) {
                    setTargetY(this.stats[2] + this.stats[9] << 8);
                }
                setStance(0);
                if (World.instance2.aimSector()) {
                    pushFromHitBox(true);
                } else {
                    pushFromHitBox(false);
                }
                switch (action) {
                    case 0:
                        // 20480 is 80 units. For example, with max 100, health must exceed 30 for
                        // state 5.
                        if (Math.abs(this.posY - World.instance2.posY) > 20480 && getHealth() > (getMaxHealth() * 3) / 10) {
                            setState(5);
                            break;
                        } else {
                            setState(1);
                            break;
                        }
                    case 1:
                        // 60*256 is 60 units.
                        if (Math.abs(this.posY - World.instance2.posY) <= 60*256) {
                            setState(2);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        scanArea(Entity.probeBox, 1);
                        if (!Entity.isEmptyBox(Entity.probeBox) && Entity.intersects(Entity.probeBox, World.instance2.bounds)) {
                            // Only when World.instance2 is in action 94 or 96 and reportOutcome
                            // succeeds is the hit sent as 2012. Otherwise it goes out as 2001 with
                            // 32.
                            if ((World.instance2.action == 94 || World.instance2.action == 96) && reportOutcome(World.instance2)) {
                                World.instance2.sendEvent(2012, 0, this);
                            } else {
                                World.instance2.sendEvent(2001, 32, this);
                            }
                        }
                        advanceFrame();
                        break;
                    case 5:
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                    case 19:
                    case 22:
                        advanceFrame();
                        break;
                    case 6:
                    case 8:
                        scanArea(Entity.probeBox, 1);
                        if (!Entity.isEmptyBox(Entity.probeBox)) {
                            createSprite(this.centerX(), centerYOf(Entity.probeBox), 7680, 0, 0, 2, this.renderFlags & 1, 1, true, this);
                            Engine.playSfx(15);
                        }
                        advanceFrame();
                        break;
                    case 12:
                        if ((canGoUp() && this.posY >= this.stats[2] + this.stats[10] << 8) || (canGoDown() && this.posY <= this.stats[2] + this.stats[9] << 8)) {
                            clearAllMotion();
                        }
                        advanceFrame();
                        break;
                    case 14:
                        if (Math.abs(this.posY - World.instance2.posY) >= 160*64 && !reportOutcome(World.instance2)) {
                            setState(15);
                        }
                        break;
                    case 16:
                        if (this.phase == 2) {
                            World.instance2.setPosition(1, 112);
                        }
                        advanceFrame();
                        // falls through
                    case 17:
                        // 160*64 is 40 units and 60*256 is 60 units. Within 40 units the actor
                        // goes to state 18, beyond 60 it goes back to state 0, and in between the
                        // state is kept.
                        if (Math.abs(this.posY - World.instance2.posY) <= 160*64) {
                            setState(18);
                            break;
                        } else if (Math.abs(this.posY - World.instance2.posY) > 60*256) {
                            setState(0);
                            break;
                        } else {
                            break;
                        }
                    case 18:
                        scanArea(Entity.probeBox, 1);
                        if (!Entity.isEmptyBox(Entity.probeBox) && Entity.intersects(Entity.probeBox, World.instance2.bounds)) {
                            World.instance2.sendEvent(2001, 64, this);
                        }
                        advanceFrame();
                        break;
                    case 21:
                        if (World.instance2.action != 114) {
                            setState(17);
                        }
                        break;
                    default:
                        break;
                }
                if (this.timers[1] > 0) {
                    this.timers[1]--;
                }
                // timers[1] is a 16-tick cooldown between area hits. The mask 1048640 is 64 plus
                // bit 20, and only bits 18 and 19 of the result count.
                if (getHealth() > 0 && this.timers[1] <= 0 && (findInArea(1048640, this.bounds, null) & 0xc0000) != 0) {
                    adjustHealth(-100);
                    if (getHealth() <= 0) {
                        setState(20);
                    } else {
                        Engine.playSfx(12);
                        setState(10);
                    }
                    this.timers[1] = 16;
                }
                tick();
                return;
            case 2:
                drawLayer();
                // States 19 and 20 end in death or despawn, so they draw no bar.
                if (action == 19 || action == 20) {
                    return;
                }
                int maxHealth = getMaxHealth();
                int health = getHealth();
                int x = (posY >> 8) - 15 - Animation.offsets[2][13];
                int y = (bounds[1] >> 8) - 50 - Animation.heightOf(2);
                int i = 16711680;
                // The bar is red (0xFF0000). Below half health it flashes white (0xFFFFFF) on even
                // frames, but only when paletteIndex is 15.
                if ((health << 1) < maxHealth && ((Engine.frameCounter & 1) == 0) && Engine.paletteIndex == 15) {
                    i = 16777215;
                }
                // The width scales to 30 pixels. For example, health 10 of max 200 gives 1, which
                // is raised to 2 so a living actor never shows an empty bar.
                int w = (health * 30) / maxHealth;
                if (w < 2 && health > 0) {
                    w = 2;
                }
                Engine.graphics.setColor(i);
                Engine.fillBox(Engine.graphics, x, y, w, 5);
                Engine.graphics.setColor(0);
                Engine.drawBox(Engine.graphics, x, y, 30, 5);
                return;
            case 4:
                switch (action) {
                    case 0:
                        clearAllMotion();
                        setAnimation(0, -1);
                        handleEvent5(World.instance2);
                        return;
                    case 1:
                        clearAllMotion();
                        handleEvent5(World.instance2);
                        if (Math.abs(this.posY - World.instance2.posY) <= 60*256) {
                            setState(2);
                            return;
                        }
                        setAnimation(8, -1);
                        setSpeed(1280*2, 0);
                        return;
                    case 2:
                        clearAllMotion();
                        setTarget(4, 3);
                        handleEvent5(World.instance2);
                        return;
                    case 3:
                        if (this.getHealth() > (this.getMaxHealth() * 3) / 10) {
                            setTarget(5, 12);
                            return;
                        } else {
                            setTarget(5, 4);
                            return;
                        }
                    case 4:
                        setTarget(4, 1);
                        return;
                    case 5:
                        clearAllMotion();
                        handleEvent5(World.instance2);
                        // The low 16 bits of flags select the longer follow-up, 8, when they equal
                        // 12.
                        if ((this.flags & 0xffff) == 12) {
                            setTarget(6, 8);
                            return;
                        }
                        setTarget(6, 6);
                        return;
                    case 6:
                        setTarget(7, 1);
                        return;
                    case 8:
                        clearAllMotion();
                        setTarget(7, 0);
                        return;
                    case 10:
                        clearAllMotion();
                        setTarget(17, 0);
                        return;
                    case 11:
                        clearAllMotion();
                        if ((canGoUp() && Math.abs(World.instance2.posY - ((this.stats[2] + this.stats[9]) << 8)) <= 160*64)
                                || (canGoDown() && Math.abs(World.instance2.posY - ((this.stats[2] + this.stats[10]) << 8)) <= 160*64)) {
                            setTarget(12, 12);
                            return;
                        } else {
                            setTarget(12, 13);
                            return;
                        }
                    case 12:
                        clearAllMotion();
                        if ((this.flags & 0xffff) == 22) {
                            toggleFlag();
                        }
                        setTarget(10, 5);
                        setSpeed(1280*-2, 0);
                        return;
                    case 13:
                        clearAllMotion();
                        setTarget(14, 14);
                        return;
                    case 14:
                        setHold(15);
                        setSpeed(4608, 0);
                        return;
                    case 15:
                        clearAllMotion();
                        setTarget(16, 16);
                        return;
                    case 16:
                        clearAllMotion();
                        setTarget(1, 17);
                        toggleFlag();
                        return;
                    case 17:
                        clearAllMotion();
                        if (Math.abs(this.posY - World.instance2.posY) <= 160*64) {
                            setState(18);
                            return;
                        }
                        setHold(1);
                        setSpeed(4608, 0);
                        return;
                    case 18:
                        clearAllMotion();
                        // The random value falls below 3 about three times in ten when the range
                        // is 0 to 9.
                        if (Engine.randomRange(0, 10) < 3) {
                            setTarget(3, 12);
                            return;
                        }
                        setTarget(3, 0);
                        return;
                    case 19:
                        clearAllMotion();
                        setTarget(19, 20);
                        return;
                    case 20:
                        despawn();
                        return;
                    case 21:
                        clearAllMotion();
                        // The target is 40 units from the player's posY, with the sign chosen by
                        // canGoUp.
                        setTargetY(World.instance2.posY + (canGoUp() ? 40*256 : -40*256));
                        return;
                    case 22:
                        clearAllMotion();
                        adjustHealth(-200);
                        if (getHealth() <= 0) {
                            Engine.playSfx(10);
                            setState(19);
                            return;
                        }
                        setTarget(18, 12);
                        return;
                    default:
                        return;
                }
            case 5:
                Entity.clearBox(this.bounds);
                this.bounds[0] = -14;
                this.bounds[1] = -58;
                this.bounds[2] = 14;
                this.bounds[3] = 0;
                applyBounds(this.bounds);
                return;
            default:
                // Event codes below 2000 that are not listed above are ignored.
                if (event >= 2000) {
                    switch (event) {
                        case 2001:
                            // Hits are ignored in states 11, 13 through 19, and also when 22 is
                            // absent from this list. Each counted hit costs 40 health.
                            if (this.action != 13 && this.action != 14 && this.action != 15 && this.action != 11
                                    && this.action != 19 && this.action != 16 && this.action != 17 && this.action != 18) {
                                this.timers[0]++;
                                adjustHealth(-40);
                                if (getHealth() <= 0) {
                                    Engine.playSfx(10);
                                    setState(19);
                                    return;
                                } else if (this.timers[0] >= Engine.randomRange(2, 4)) {
                                    this.timers[0] = 0;
                                    if ((canGoUp() && Math.abs(this.posY - ((this.stats[2] + this.stats[10]) << 8)) <= 160*64)
                                            || (canGoDown() && Math.abs(this.posY - ((this.stats[2] + this.stats[9]) << 8)) <= 160*64)) {
                                        setState(11);
                                        return;
                                    } else if (Engine.randomRange(0, 2) == 0) {
                                        setState(12);
                                        return;
                                    } else {
                                        setState(11);
                                        return;
                                    }
                                } else {
                                    Engine.playSfx(12);
                                    setState(10);
                                    return;
                                }
                            }
                            return;
                        case 2002:
                            Engine.playSfx(12);
                            setState(22);
                            return;
                        case 2003:
                            setState(21);
                            return;
                        case 5001:
                            // Event 5001 costs 50 health only while the actor is alive. Death here
                            // goes to state 20 without the sound that event 2001 plays.
                            if (getHealth() > 0) {
                                adjustHealth(-50);
                                if (getHealth() <= 0) {
                                    setState(20);
                                }
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
        }
    }
}
