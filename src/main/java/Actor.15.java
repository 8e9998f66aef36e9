/**
 * Handlers dispatch on event: -2 and -1 initialise, 0 ticks, 2 draws, 4 runs setup for the current
 * action, 5 rebuilds bounds, and 2001 and above handle messages. Positions and speeds are fixed
 * point with 8 fractional bits.
 */
public class Actor extends Entity {
    int kind;
    int action;
    int flags;
    static Actor activeActor;
    private Animation game;
    /**
     * [0] and [2] hold the X range and [1] and [3] the Z range, rebuilt by event 5.
     */
    int[] bounds = new int[4];
    static Actor partnerActor;
    static int[] sharedTable;
    static int cameraX;
    static int cameraY;
    static int cameraX2;
    static int frameIndex = 0;
    static Actor cursor;
    static int sharedCount;
    static Actor reserveActor;
    static Actor followerRef;
    static Actor lead;

    public final void handleAction(int event, int param, int extra) {
        switch (event) {
        case -2:
        case -1:
            // initialise from the spawn parameters
            this.handleAction(5, -1, -1);
            this.setTimer(-1);
            this.vars[2] = -1;
            this.variant = this.params[5];
            this.setFrame(this.params[9]);
            // Spawn parameters are whole units, while positions and speeds keep 8 fractional bits,
            // so a params[3] of 10 gives a posZ of 2560.
            this.posY = this.params[18] << 8;
            this.posZ = this.params[3] << 8;
            this.velocityZ = this.params[17] << 8;
            this.velocityX = 0;
            this.setHealth(this.params[19]);
            this.setMaxHealth(this.params[19]);
            this.setState(0);
            // Later ticks dereference links[6] without a null check, so it starts at
            // OpcodeRewriter.instance2.
            this.links[6] = OpcodeRewriter.instance2;
            return;
        case 0:
            switch (this.action) {
            case 0:
                // params[11] is divided before the shift, so the remainder is lost: a params[11]
                // of 12 gives 2 << 8 = 512.
                if ((this.params[14] == 0 || this.params[14] == 2) && this.posZ + ((this.params[11] / 5) << 8) < this.links[6].posZ)
                {
                    this.setState(1);
                    this.velocityX = (this.params[15]) << 8;
                }
                if (this.params[14] == 1) {
                    if (this.hasFlag(8))
                    {
                        this.velocityZ = OpcodeRewriter.instance2.velocityZ - OpcodeRewriter.instance2.vars[54];
                    } else {
                        if (this.posZ + (((this.params[11]) / 5) << 8) < this.links[6].posZ)
                        {
                            this.velocityZ = this.params[16] << 8;
                            this.velocityX = this.params[15] << 8;
                        }
                    }
                }
                break;
            case 1:
                // State 1 speeds up by a twentieth of instance2's velocityZ until it is within 64
                // of the target's speed. It is forced to -64 when the target is not moving
                // forward, and it switches to state 3 once it is more than 512 behind.
                if (this.velocityZ < this.links[6].velocityZ - 64)
                {
                    this.velocityZ += OpcodeRewriter.instance2.velocityZ / 20;
                }
                if (this.links[6].velocityZ <= 0)
                {
                    this.velocityZ = -64;
                }
                if (this.posZ < this.links[6].posZ - 512)
                {
                    this.velocityZ = 0;
                    this.setState(3);
                }
                break;
            case 2:
                this.links[0].getBox(Entity.scratchBox, 1);
                // A shot is resolved only on ticks where links[0] reports a box of nonzero width.
                if (Entity.scratchBox[0] - Entity.scratchBox[2] != 0)
                {
                    int targetX = this.links[5].posX;

                    if (this.links[6] == lead && this.links[6].hasFlag(65536))
                    {
                        this.links[6] = OpcodeRewriter.instance2;
                        targetX = OpcodeRewriter.instance2.posX;
                        this.links[5].setPosX(targetX);
                    }
                    for (int k = 0; k < OpcodeRewriter.carriedItems.length; k++)
                    {
                        // The actor retargets to a carried item only while its current target is
                        // more than 512 away in Z. Once a chosen item is close enough, later items
                        // in the array are not taken.
                        if (OpcodeRewriter.carriedItems[k] != null && OpcodeRewriter.carriedItems[k] != this && Math.abs(this.posZ - this.links[6].posZ) > 512)
                        {
                            this.links[6] = OpcodeRewriter.carriedItems[k];
                            targetX = this.links[6].posX;
                            this.links[5].setPosX(targetX);
                        }
                    }
                    // Each shot lands further back along Z by params[10] << 6 for every earlier
                    // shot. With posZ 5120, params[9] 4, params[10] 2 and vars[1] 3: 5120 + 256 -
                    // 3 * 128 = 4992.
                    int shotZ = (this.posZ + (OpcodeRewriter.instance2.links[6].params[9] << 6)) - this.vars[1] * (OpcodeRewriter.instance2.links[6].params[10] << 6);
                    if (Math.abs(this.posZ - this.links[6].posZ) <= 512 && insideBounds(toPixelX(targetX, shotZ) << 8, shotZ, this.links[6]))
                    {
                        if (this.links[6] == OpcodeRewriter.instance2)
                        {
                            this.links[6].sendMessage(2046, 64, this);
                        } else if (this.links[6].type == 33)
                        {
                            this.links[6].sendMessage(2004, -1, this);
                        } else if (this.links[6].type == 37)
                        {
                            this.links[6].sendMessage(2001, 64, this);
                        }
                    } else {
                        Entity effect = this.spawnAt(4, 33, 0);
                        effect.sendEvent(-1, 0, 0);
                        effect.setPosition(targetX, 0, shotZ);
                        effect.setFlag(65536);

                        Engine.playSound(21);
                    }
                    // This is incremented after use, so the first shot of a burst uses the offset
                    // for zero earlier shots. Event 4 for action 2 resets it to 0.
                    ++this.vars[1];
                }
                if (this.links[0].isFinished())
                {
                    this.setState(3);
                    this.clearChild2();
                    this.clearPrimary();
                }
                break;
            case 3:
                // Below cameraX2 + 8448 the Z speed is zeroed, though the branches below may set
                // it again this tick.
                if (this.posZ < cameraX2 + 8448)
                {
                    this.velocityZ = 0;
                }
                if (this.posZ < this.links[6].posZ - 256)
                {
                    // vars[4] counts ticks spent more than 256 from the target in Z. Up to 15, the
                    // actor engages when the count equals vars[5], which is drawn at random on
                    // state 1 setup. Beyond 15, it drifts toward the target at 64 per tick.
                    if (this.vars[4] > 15) {
                        this.velocityZ = 64;
                    } else {
                        if (this.vars[4] == this.vars[5] && !OpcodeRewriter.paused2) {
                            // Flag 131072 is set on state 1 setup and cleared only once the actor
                            // is in range with no links[4], so until then it does not engage from
                            // here.
                            if (!this.hasFlag(131072)) {
                                this.setState(2);
                                ((Actor) this.links[6]).engage(this);
                            }
                        }
                        this.fadeChildren();
                        ++this.vars[4];
                    }
                } else if (this.posZ > this.links[6].posZ + 256) {
                    if (this.vars[4] > 15) {
                        this.velocityZ = -64;
                    } else {
                        if (this.vars[4] == this.vars[5] && !OpcodeRewriter.paused2) {
                            if (!this.hasFlag(131072)) {
                                this.setState(2);
                                ((Actor) this.links[6]).engage(this);
                            }
                        }
                        this.fadeChildren();
                        ++this.vars[4];
                    }
                } else {
                    this.velocityZ = 0;
                    this.vars[4] = 0;
                    if (this.links[4] == null)
                    {
                        Actor target = (Actor) this.links[6];
                        if (this.action == 3)
                        {
                            if (Math.abs(this.posZ - this.links[6].posZ) > 256 || OpcodeRewriter.paused2)
                            {
                                this.clearPrimary();
                            } else if (this.links[4] == null) {
                                this.links[4] = target.spawnLinked(this, target, 4, 15, 29, false);
                                this.links[4].setFlag(262144);
                            }
                        }
                        this.clearFlag(131072);
                    }
                }
                if (Math.abs(this.posZ - this.links[6].posZ) <= 256)
                {
                    if (OpcodeRewriter.paused2)
                    {
                        this.setState(7);
                    }
                    if (this.links[4] != null && this.links[4].isFinished())
                    {
                        if (((Actor) this.links[6]).engage(this) && this.links[6] == lead)
                        {
                            Engine.random(0, 1000);
                        }

                        // Only these two exact Z offsets of instance2 from cameraX2 set a cursor
                        // target; any other Z hides the cursor.
                        if (OpcodeRewriter.instance2.posZ == cameraX2 + 10240) {
                            this.setTarget(Constants2.centerX << 8, Constants2.centerX << 8, 7);
                            cursor.setPosZ(this.posZ);
                        } else if (OpcodeRewriter.instance2.posZ == cameraX2 + 8448) {
                            this.setTarget(Constants2.centerX << 8, Constants2.centerX << 8, 1);
                            cursor.setPosZ(this.posZ);
                        } else {
                            this.hideCursor();
                        }
                    }
                    // vars[0] counts in-range ticks while links[5] is present. More than 20 of
                    // them switches the actor to state 2 to fire, and leaving the range resets the
                    // count.
                    if (this.vars[0] > 20) {
                        this.setState(2);
                        this.vars[0] = 0;
                        this.fadeChildren();
                    }
                    if (this.links[5] != null)
                    {
                        ++this.vars[0];
                    }
                } else {
                    this.vars[0] = 0;
                }
                break;
            case 4:
                this.links[1].setPosition(this.posX, this.posY, this.posZ + 768);
                break;
            case 5:
                this.velocityZ = OpcodeRewriter.instance2.velocityZ - 64;
                this.setLayer(4);
                if (this.posZ < cameraX2 && this.params[14] != 1) {
                    this.finishTurn();
                }
                break;
            case 7:
                if (this.pixelX > OpcodeRewriter.instance2.pixelX && Math.abs(OpcodeRewriter.instance2.posX - this.posX) >= 10240) {
                    this.velocityX = -256;
                } else if (this.pixelX < OpcodeRewriter.instance2.pixelX && Math.abs(OpcodeRewriter.instance2.posX - this.posX) >= 10240) {
                    this.velocityX = 256;
                }
                if (Math.abs(OpcodeRewriter.instance2.posX - this.posX) < 10240)
                {
                    this.velocityX = 0;
                    this.setState(4);
                }
                break;
            case 8:
            case 9:
                this.velocityZ = OpcodeRewriter.instance2.velocityZ >> 1;
                break;
            default:
                break;
            }
            // The contact push is skipped while paused, while instance2 has kind 14 or action 251
            // or 252, and while this actor is in state 5.
            if (touches(this.getHitbox(), 0, OpcodeRewriter.instance2) && !OpcodeRewriter.paused2 && OpcodeRewriter.instance2.kind != 14 && OpcodeRewriter.instance2.action != 252 && OpcodeRewriter.instance2.action != 251 && this.action != 5)
            {
                // When both pixelX values are equal, both branches run and the negative push wins.
                if (OpcodeRewriter.instance2.pixelX >= this.pixelX)
                {
                    OpcodeRewriter.instance2.velocityX = OpcodeRewriter.instance2.vars[53];
                }
                if (OpcodeRewriter.instance2.pixelX <= this.pixelX)
                {
                    OpcodeRewriter.instance2.velocityX = -OpcodeRewriter.instance2.vars[53];
                }
                // An actor with params[14] of 1 sends 192 instead of 64 with the contact message.
                if (this.params[14] == 1)
                {
                    OpcodeRewriter.instance2.sendMessage(2047, 192, this);
                } else {
                    OpcodeRewriter.instance2.sendMessage(2047, 64, this);
                }

                this.sendMessage(2005, -1, (Entity) null);
            }
            this.separateFrom(this);
            this.moveByVelocity();
            this.flushPending();
            // Only top-level actors, with parentId -1, are removed once they fall behind cameraX2.
            if (this.posZ < cameraX2 && this.parentId == -1)
            {
                this.remove();
            }
            // links[2] and links[3] are created on the first tick they are missing. Flag 1
            // suppresses links[2], and params[14] of 1 suppresses links[3].
            if (this.links[2] == null && !this.hasFlag(1))
            {
                int slot = this.params[14] != 1 ? 2 : 16;
                this.links[2] = this.spawnFrom(this, 5, 33, slot, false);
                this.links[2].setFlag(524288);
            }
            if (this.links[3] == null && this.params[14] != 1)
            {
                this.links[3] = this.spawnFrom(this, 5, 33, 3, false);
                this.links[3].setFlag(524288);
            }
            // The companions follow this actor only while they are not paused.
            if (this.links != null && this.links[2] != null && !this.links[2].isPaused())
            {
                this.links[2].setPosition(this.posX, this.posY, this.posZ);
            }
            if (this.links != null && this.links[3] != null && !this.links[3].isPaused())
            {
                this.links[3].setPosition(this.posX, this.posY, this.posZ);
            }
            // vars[6] of zero moves the actor to state 5 only once, because the decrement below
            // keeps it falling past zero while health stays at or under zero. With vars[6] set to
            // 5 by the killing hit, state 5 starts on the sixth tick.
            if (this.getHealth() <= 0 && this.vars[6] == 0) {
                this.setState(5);
            }
            if (this.getHealth() <= 0)
            {
                --this.vars[6];
            }
            // At half health or less, palette 0 is used for drawing. The value -1 means no palette
            // override.
            if (this.getHealth() << 1 <= this.getMaxHealth() && this.params[14] != 1)
            {
                this.vars[2] = 0;
            }
            if (this.vars[3] > 0)
            {
                --this.vars[3];
            }

            this.tick();
            return;
        case 2: {
            this.setFrame(this.computeSlope());
            int frame;
            if (((frame = this.animate()) > 0 || frame != 100) && (Engine.mode == 3 || Engine.mode == 6))
            {
                this.frameOverride = frame;
            }
            if (this.vars[2] != -1)
            {
                this.palette.select(this.vars[2]);
            }
            this.draw();

            // The palette and frameOverride are reset after drawing so the next drawn entity does
            // not inherit them.
            this.palette.select(-1);
            this.frameOverride = -1;
            // The health bar is drawn only while the actor is damaged and still alive.
            if (this.getHealth() < this.getMaxHealth() && this.getHealth() > 0)
            {
                this.drawHealthBar();
                return;
            }
            break;
        }
        case 4:
            switch (this.action) {
            case 0:
            case 6:
                break;
            case 1:
                OpcodeRewriter.instance2.sendMessage(2048, this.pixelX, this);
                this.vars[5] = Engine.random(7, 15);
                this.setFlag(131072);
                break;
            case 2:
                this.links[0] = this.spawnFrom(OpcodeRewriter.instance2, 4, 31, 4, false);
                this.vars[1] = 0;
                Engine.playSound(28);
                this.hideCursor();
                break;
            case 3:
                this.links[6] = OpcodeRewriter.instance2;
                if (this.params[14] != 0 && this.params[14] != 2) {
                    break;
                }
                // Only the low 16 bits of flags are compared.
                if ((this.flags & 0xffff) != 2) {
                    this.velocityZ = -64;
                }
                OpcodeRewriter.patrolHorizontally();
                this.vars[0] = 0;
                break;
            case 4:
                OpcodeRewriter.instance2.setState(255);
                if (this.links[1] == null)
                {
                    this.links[1] = this.spawnAt(150, 31, 9);
                    this.links[1].setLayer(12);
                }
                if (this.pixelX < OpcodeRewriter.instance2.pixelX) {
                    ((Actor) this.links[1]).setDirection(10);
                } else {
                    ((Actor) this.links[1]).setDirection(9);
                }
                Engine.playSound(25);
                break;
            case 5:
                this.hideCursor();
                if (OpcodeRewriter.paused2)
                {
                    OpcodeRewriter.paused2 = false;
                }
                if (this.params[14] != 1)
                {
                    this.spawnFrom(OpcodeRewriter.instance2, 5, 26, 7, false);
                    OpcodeRewriter.removeLockedTarget(this);
                }
                if (this.params[14] == 1) {
                    this.spawnLinked(OpcodeRewriter.instance2, null, 4, 15, 4, false);
                    for (int k = 0; k < 75; k++) {
                        // This is a chain reaction: every other type 33 actor with params[14] of 1
                        // and flag 2, whose bounds overlap this one and which is not already in
                        // state 5, receives a 2005 hit. Only the first 75 entity slots are
                        // scanned.
                        if (Entity.entities[k] != null && Entity.entities[k].type == 33 && Entity.entities[k] != this
                                && Entity.entities[k].params[14] == 1 && Entity.entities[k].hasFlag(2)
                                && Entity.boxesOverlap(this.bounds, ((Actor) Entity.entities[k]).bounds)
                                && ((Actor) Entity.entities[k]).action != 5)
                        {
                            Entity.entities[k].sendMessage(2005, -1, this);
                        }
                    }
                    // links[2] is spawned only while flag 1 is clear, so the same test guards its
                    // removal.
                    if (!this.hasFlag(1))
                    {
                        this.links[2].remove();
                    }
                    this.remove();
                }
                if (this.links[1] != null)
                {
                    this.links[1].remove();
                }
                this.clearPrimary();
                this.clearChild2();
                break;
            case 7:
                this.velocityZ = OpcodeRewriter.instance2.velocityZ;
                break;
            case 8:
                this.playAnimation(18, 8);
                Engine.playSound(21);
                this.velocityZ = OpcodeRewriter.instance2.velocityZ >> 1;
                break;
            case 9:
                this.setAnimation(19, -1);
                break;
            default:
                break;
            }
            return;
        case 5:
            // rebuild the collision box from the spawn parameters
            Entity.clearBox(this.bounds);
            // Offsets and sizes come from params[10] to params[13] in whole units. With posX 5120,
            // params[10] -2 and params[12] 4, the X range is 4608 to 5632.
            this.bounds[0] = this.posX + (this.params[10] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[12] << 8);
            this.bounds[1] = this.posZ + (this.params[11] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[13] << 8);
            this.applyBounds(this.bounds, this.animate());
            return;
        case 2001:
            this.velocityX = Entity.messageValue;
            return;
        case 2002:
            this.velocityZ = Entity.messageValue;
            return;
        case 2003:
            return;
        case 2004:
        case 2005:
            // Hits are ignored while vars[3] is above zero; each tick counts it down by one.
            if (this.vars[3] > 0)
            {
                return;
            }
            if (event == 2004) {
                if (this.getHealth() <= this.getMaxHealth() >> 1)
                {
                    this.spawnFrom(OpcodeRewriter.instance2, 5, 26, 1, true);
                }
                this.spawnFrom(OpcodeRewriter.instance2, 4, 15, 4, false);
            } else if (this.params[14] != 1) {
                this.spawnFrom(OpcodeRewriter.instance2, 4, 15, Engine.random(0, 10) % 2 != 0 ? 26 : 27, false);
            }
            Engine.playSound(29);
            // An actor with params[14] of 1 dies to any single hit. Others lose
            // instance2.links[6].params[11] health.
            if (this.params[14] == 1)
            {
                this.addHealth(-this.getHealth());
            } else {
                this.addHealth(-OpcodeRewriter.instance2.links[6].params[11]);
            }
            // With flag 4, the move to state 5 waits for the vars[6] countdown.
            if (this.getHealth() <= 0 && this.hasFlag(4))
            {
                this.vars[6] = 5;
            }
            break;
        default:
            break;
        }
    }

    public final void handleCommand3(int event, int param, int extra) {
        switch (event) {
        case -2:
        case -1:
            this.posY = 0;
            this.velocityZ = 0;
            this.posZ = this.params[3] << 8;
            this.setState(0);
            this.vars[0] = 0;
            return;

        case 0:
            switch (this.action) {
            case 1:
                // vars[0] counts ticks in state 1 from the 0 set at initialisation. The shot
                // resolves once the count exceeds params[8], so a params[8] of 10 resolves on the
                // twelfth tick.
                if (this.vars[0] > this.params[8]) {
                    // instance2 is checked first, then lead; a miss spawns the ground effect
                    // instead.
                    if (insideBounds(this.pixelX << 8, this.posZ, OpcodeRewriter.instance2)) {
                        OpcodeRewriter.instance2.sendMessage(2046, 64, this);
                    } else if (lead != null && insideBounds(this.pixelX << 8, this.posZ, lead)) {
                        lead.sendMessage(2001, 64, this);
                    } else {
                        Entity effect = this.spawnAt(4, 33, 0);
                        effect.sendEvent(-1, 0, 0);
                        effect.setPosition(this.posX, 0, this.posZ);
                        effect.setFlag(65536);
                        Engine.playSound(21);
                    }
                    this.remove();
                    if (this.links[0] != null)
                    {
                        this.links[0].remove();
                    }
                } else {
                    this.velocityZ = OpcodeRewriter.instance2.velocityZ;
                    this.links[0].setPosition(this.posX, this.posY, this.posZ);
                }
                ++this.vars[0];
                break;
            default:
                break;
            }
            this.moveByVelocity();
            return;

        case 2:
            if (this.action == 1) {
                this.computeSlope();
                return;
            }
            break;

        case 4:
            switch (this.action) {
            case 1:
                this.links[0] = this.spawnAt(150, 15, 33);
                this.links[0].setLayer(12);
                this.links[0].setFlag(262144);
                break;
            default:
                break;
            }
            return;

        case 5:
            return;

        case 2001:
            // The 2001 message starts the countdown and takes velocityZ from frameIndex, not from
            // the message value.
            this.velocityZ = Actor.frameIndex;
            this.setState(1);
            break;

        default:
            break;
        }
    }

    public final void applyEffects(int event) {
        switch (event) {
        case -2:
        case -1:
            this.posY = 0;
            this.velocityZ = 0;
            this.posZ = this.params[3] << 8;
            if (this.params[9] != -1)
            {
                this.links[0] = Entity.findById(this.params[9]);
                return;
            }
            break;
        case 0:
            // The trigger fires when instance2 passes it in Z and then removes itself. Modes 0, 1
            // and 3 return early without removal while links[0] is null, so they retry every tick.
            if (this.posZ < OpcodeRewriter.instance2.posZ)
            {
                if (this.params[5] == 2) {
                    // Mode 2 sends 2001 to every id in params[9] to params[13], and links[0] is
                    // left holding the last lookup.
                    for (int k = 9; k <= 13; k++) {
                        this.links[0] = Entity.findById(this.params[k]);
                        if (this.links[0] != null) {
                            this.links[0].sendMessage(2001, -1, this);
                        }
                    }
                }
                if (this.params[5] == 0) {
                    if (this.links[0] == null) {
                        return;
                    }
                    this.links[0].sendMessage(2001, this.params[8] << 8, this);
                }
                if (this.params[5] == 1) {
                    if (this.links[0] == null) {
                        return;
                    }
                    this.links[0].sendMessage(2002, this.params[8] << 8, this);
                }
                if (this.params[5] == 3) {
                    if (this.links[0] == null) {
                        return;
                    }
                    int targetX = this.links[0].posX;
                    int targetZ = this.links[0].posZ;
                    short[] spawnSpec = new short[21];
                    spawnSpec[0] = 33;
                    spawnSpec[1] = -1;
                    // The spec holds whole units, so fixed-point positions are shifted back down
                    // by 8.
                    spawnSpec[2] = (short) (targetX >> 8);
                    spawnSpec[3] = (short) (targetZ >> 8);
                    spawnSpec[4] = 33;
                    spawnSpec[6] = 17;
                    spawnSpec[7] = 4;
                    spawnSpec[8] = 199;
                    spawnSpec[9] = 100;
                    spawnSpec[10] = -50;
                    spawnSpec[11] = -50;
                    spawnSpec[12] = 100;
                    spawnSpec[13] = 100;
                    spawnSpec[14] = 1;
                    spawnSpec[15] = 0;
                    spawnSpec[16] = 0;
                    spawnSpec[17] = 0;
                    spawnSpec[18] = 0;
                    spawnSpec[19] = 100;
                    Actor spawned = (Actor) Entity.spawn(33, spawnSpec);
                    spawned.sendEvent(-1, -1, -1);
                    spawned.playAnimation(17, 8);
                    spawned.setFlag(1);
                    spawned.velocityZ = OpcodeRewriter.instance2.velocityZ;
                }
                if (this.params[5] == 4)
                {
                    OpcodeRewriter.paused2 = true;
                    followerRef = (Actor) Entity.findById(this.params[10]);
                    Entity.findById(this.params[11]).setKind(32);
                }
                if (this.params[5] == 5)
                {
                    OpcodeRewriter.muted = true;
                }
                if (this.params[5] == 6)
                {
                    OpcodeRewriter.instance2.setFlag(134217728);
                }
                if (this.params[5] == 7)
                {
                    OpcodeRewriter.instance2.clearFlag(134217728);
                }
                Entity linked;
                if (this.params[5] == 6 && (linked = Entity.findById(this.params[10])) != null)
                {
                    linked.clearFlag(1);
                }

                this.remove();
            }
            break;
        default:
            break;
        }
    }

    public final void handleRender(int event, int param, int extra) {
        switch (event) {
        case -2:
        case -1:
            if (this.params[10] == 2) {
                this.vars[0] = 0;
                // The actor faces left when params[2] exceeds Stage.level and right otherwise.
                if (this.params[2] > Stage.level) {
                    this.turnLeft();
                } else {
                    this.turnRight();
                }
                this.setState(0);
                this.setFrame(this.params[11]);
                return;
            }
            break;

        case 0:
            switch (this.action) {
            case 0:
                if (this.params[10] == 1) {
                    this.posY -= 64;
                    // Rising actors move up 64 per tick and wrap to topY plus 10 units once they
                    // pass 10 units (2560) above cameraY.
                    if (this.posY < cameraY - 2560) {
                        this.setBox(Entity.scratchBox, 2);
                        this.posY = (Constants2.topY << 8) + 2560;
                    }
                }
                if (this.params[10] == 2) {
                    // The switch happens on the tick where vars[0] first exceeds params[13], so a
                    // params[13] of 3 switches on the fifth tick.
                    if (this.vars[0] > this.params[13]) {
                        this.setState(1);
                    }
                    ++this.vars[0];
                    return;
                }
                break;
            case 1:
                this.flushPending();
                return;
            case 2:
                if (this.facesRight()) {
                    this.posX += 256;
                } else {
                    this.posX -= 256;
                }
                if (Math.abs(this.posX - cameraX) > Constants2.viewWidth + Constants2.viewMargin)
                {
                    this.remove();
                }
                break;
            default:
                break;
            }
            return;

        case 2:
        case 5:
            if (this.params[10] == 1) {
                // The clip narrows to 320x155 for params[10] of 1 and is restored to the full
                // 320x240 after every draw.
                Engine.setClip(Engine.graphics, 0, 0, 320, 155);
            }
            if (this.params[10] == 2) {
                this.animate();
            }
            this.draw();

            Engine.setClip(Engine.graphics, 0, 0, 320, 240);
            break;

        case 4:
            switch (this.action) {
            case 0:
                this.vars[0] = 0;
                return;
            case 1:
                this.playAnimation(this.params[6] + 1, 2);
                return;
            case 2:
                this.setAnimation(this.params[6] + 2, -1);
                break;
            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    public final void separateFrom(Actor other) {
        // This is skipped when lead is in action 3 and the other actor is instance2.
        if (lead != null && (lead.action != 3 || other != OpcodeRewriter.instance2)) {
            if (touches(other.getHitbox(), 0, lead)) {
                if (lead.pixelX >= other.pixelX && other.type != 32) {
                    other.velocityX = -OpcodeRewriter.instance2.vars[53];
                }
                // When pixelX values are equal, both branches run and the positive push wins.
                if (lead.pixelX <= other.pixelX && other.type != 32) {
                    other.velocityX = OpcodeRewriter.instance2.vars[53];
                }
                // Type 32 is never pushed, but it still triggers the messages below. Others move
                // 56 away from lead in Z.
                if (lead.posZ < other.posZ && other.type != 32) {
                    other.posZ += 56;
                }
                if (lead.posZ > other.posZ && other.type != 32) {
                    other.posZ -= 56;
                }
                lead.sendMessage(2002, 64, this);
                if (other == OpcodeRewriter.instance2) {
                    OpcodeRewriter.instance2.sendMessage(2047, 64, this);
                    return;
                }
                if (other.type == 33) {
                    other.sendMessage(2005, -1, (Entity) null);
                }
            }
        }
    }

}
