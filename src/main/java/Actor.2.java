public class Actor extends Entity {
    int kind;
    int action;
    int flags;
    int phase;
    int timer;

    int marker;

    int anchorX;
    int anchorY;

    static Actor blockingMob;
    static Actor lastMob;

    private Animation game;

    int[] bounds = new int[4];

    static Actor instance;
    static int[] scratchA;
    static int[] scratchB;
    static int[] scratchC;

    static int cameraX;

    // Dispatches on code: 0 updates, 2 draws, 4 enters the current action; codes from 2000 on are events.
    public final void handleCommand3(int code, int arg1, int arg2) {
        // Negative codes -1 and -2 pass themselves to initState.
        switch (code) {
            case -2:
            case -1:
                initState(code);
                return;

            case 0:
                tick();
                switch (kind) {
                    case 4: {
                        tickTargeting();
                        break;
                    }
                    case 6: {
                        if (action != 0) {
                            OpcodeRewriter.instance2.initState(16);
                        }
                        setDirection(0);
                        switch (action) {
                            case 0: {
                                if (timer > 2000) {
                                    setState(3);
                                }
                                break;
                            }
                            case 10:
                            case 20:
                            case 3:
                            case 5: {
                                flushPending();
                                break;
                            }
                            case 4: {
                                if (phase > 20) {
                                    setState(3);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (action) {
                            case 7:
                            case 18: {
                                flushPending();
                                break;
                            }
                            case 0: {
                                if (canAttackPlayer()) {
                                    setPosition(1, 2);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 0:
                    case 1:
                    case 2: {
                        // The position is recorded before patrolHorizontally and updatePhysics
                        // move the actor, so the moveTo(anchorX, anchorY) in actions 17 and 35
                        // undoes only this tick's movement. Action 6 also compares anchorX with
                        // OpcodeRewriter.instance2.posX.
                        anchorX = posX;
                        anchorY = posY;
                        setDirection(0);
                        patrolHorizontally();
                        updatePhysics();
                        clampToBounds();
                        // The push from the hit box is skipped while dead, in action 35, for kind
                        // 2, when OpcodeRewriter.instance2.clearAccel() holds, or when stats[16]
                        // is 5. Otherwise the stance of OpcodeRewriter.instance2 decides the
                        // argument.
                        if (!isDead() && action != 35 && kind != 2 && !OpcodeRewriter.instance2.clearAccel() && stats[16] != 5) {
                            if (OpcodeRewriter.instance2.isStanceActive()) {
                                pushFromHitBox(true);
                            } else {
                                pushFromHitBox(false);
                            }
                        }
                        // break leaves only the kind switch; updateAction at the end of the tick
                        // still runs.
                        if ((kind == 2 || kind == 1) && stats[16] == 5 && isActive()) {
                            Engine.endFrame();
                            break;
                        }
                        if (kind == 1 && OpcodeRewriter.instance2.action != 97 && getHealth() > 0) {
                            resolveCollision(OpcodeRewriter.instance2);
                            OpcodeRewriter.instance2.initState(16);
                        }
                        // On contact with OpcodeRewriter.instance2 while it is kind 1, a kind-0
                        // actor calls setPosition(1, 2) and skips its per-action logic for this
                        // tick. updateAction still runs.
                        if (kind == 0 && action != 20 && getHealth() > 0 && OpcodeRewriter.instance2.kind != 14 && OpcodeRewriter.instance2.kind == 1 && stats[16] != 5 && !OpcodeRewriter.instance2.clearAccel() && Entity.overlapsBox(bounds, OpcodeRewriter.instance2.bounds)) {
                            setPosition(1, 2);
                            break;
                        }
                        switch (action) {
                            case 0: {
                                if (kind == 1) {
                                    if (OpcodeRewriter.instance2.kind == 14) {
                                        setPosition(0, 0);
                                    } else if (!isPlayerReachable()) {
                                        if (timer >= 1000) {
                                            setState(6);
                                        }
                                    } else {
                                        setState(4);
                                    }
                                } else if (!canAttackPlayer()) {
                                    if (timer >= (isFacingRight() ? stats[17] : stats[18]) && !hasFlag(1024) && !hasFlag(2048)) {
                                        // stats[2] + stats[9] and stats[2] + stats[10] are the
                                        // same limits that are shifted left by 8 for
                                        // bounceOffWall, so here posX is shifted right by 8 to
                                        // compare in their units. For example, stats[2] = 100 and
                                        // stats[9] = -40 compare posX >> 8 against 60.
                                        if (getCellY() != 0 && getCellY() != 48813
                                                || isFacingRight() && posX >> 8 <= stats[2] + stats[9]
                                                || isFacingLeft() && posX >> 8 >= stats[2] + stats[10]) {
                                            toggleFlag();
                                        }
                                        setState(1);
                                    } else if (hasFlag(2048) && Entity.isBoxZero(bounds)) {
                                        setState(1);
                                        clearFlag(1024);
                                        setFlag(2048);
                                    } else if (getCellY() == 1 && timer >= (isFacingRight() ? stats[17] : stats[18]) && hasFlag(8192) && Entity.isBoxZero(bounds)) {
                                        toggleFlag();
                                        setFlag(8192);
                                    }
                                } else if (type == 91) {
                                    setPosition(1, 3);
                                } else {
                                    setPosition(1, 2);
                                }
                                break;
                            }
                            case 1: {
                                boolean hit;
                                if (getCellY() == 50) {
                                    if (bounceOffWall(-86065491, 86065491)) {
                                        hit = true;
                                    } else if (timer > 2000) {
                                        hit = true;
                                    } else {
                                        hit = false;
                                    }
                                } else {
                                    // Shifting by 8 puts the limits in posX units. For example,
                                    // (100 + -40) << 8 = 15360.
                                    hit = bounceOffWall((stats[2] + stats[9]) << 8, (stats[2] + stats[10]) << 8);
                                }
                                if (canAttackPlayer()) {
                                    setPosition(1, 2);
                                } else if (hit) {
                                    clearAllMotion();
                                    // vars[11] accumulates timer values. Action 50 adds to the
                                    // same slot and compares it against 10000.
                                    vars[11] = vars[11] + timer;
                                    // The value of getCellY() becomes the next action directly.
                                    // For example, 50 leads into the action-50 branch.
                                    setState(getCellY());
                                }
                                break;
                            }
                            case 2: {
                                if (getAnimKind() == 2 || getAnimKind() == 1) {
                                    if (isActive()) {
                                        // The outer test already limits the anim kind to 1 or 2,
                                        // so anim kind 2 always leads to state 45. Anim kind 1
                                        // leads there only within 12800 horizontally and 10240
                                        // vertically (50 and 40 after >> 8).
                                        if (Math.abs(posX - OpcodeRewriter.instance2.posX) <= 12800 && Math.abs(posY - OpcodeRewriter.instance2.posY) <= 10240 || getAnimKind() != 1) {
                                            setState(45);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                if (!hasFlag(4096)) {
                                    // vars[0] holds the animation length stored when action 3 was
                                    // entered, so this fires only on the last phase. The phase !=
                                    // 0 test keeps a one-phase animation from firing on its first
                                    // tick.
                                    if (phase == vars[0] - 1 && phase != 0 && Entity.keyPressed(2) && OpcodeRewriter.instance2.kind == 1 && OpcodeRewriter.instance2.overlaps(this)) {
                                        Engine.playEffect(1037, 1037, isFacingLeft() ? 128 : 512);
                                        OpcodeRewriter.instance2.sendEvent(2038, -1, this);
                                    }
                                    // Entity.tmpBox is a shared static scratch box. It must be
                                    // filled by setBox directly before isBoxOutside and centerYOf
                                    // read it, because any other setBox call overwrites it.
                                    setBox(Entity.tmpBox, 1);
                                    if (Engine.menuTimer == 0 && type == 9 && subtype == 2) {
                                        Engine.playSound(15);
                                    }
                                    if ((type != 9 || OpcodeRewriter.instance2.bounds[1] <= centerYOf(Entity.tmpBox)) && !Entity.isBoxOutside(Entity.tmpBox)) {
                                        Engine.playSound(15);
                                        // The horizontal distance is absolute, so the angle is
                                        // taken as if facing right. The facing is passed
                                        // separately to createUnit as dir & 1. The aim point is
                                        // 1280 below the top of OpcodeRewriter.instance2's bounds.
                                        int angle = Engine.angleOf(Math.abs(OpcodeRewriter.instance2.getCenterX() - getCenterX()), (OpcodeRewriter.instance2.bounds[1] + 1280) - centerYOf(Entity.tmpBox));
                                        // Both velocity components are scaled by 7680 and shifted
                                        // right by 8, which multiplies the Engine.sin result by
                                        // 30.
                                        int sin = (Engine.sin(angle) * 7680) >> 8;
                                        int cos = (Engine.sin(Engine.fullCircle - angle) * 7680) >> 8;
                                        int direction = dir & 1;
                                        createUnit(getCenterX(), centerYOf(Entity.tmpBox), sin, cos, 0, 2, direction, 1, true, this);
                                    }
                                } else {
                                    setBox(Entity.tmpBox, 1);
                                    if (!Entity.isBoxOutside(Entity.tmpBox) && (!hasFlag(4096) || Entity.isBoxZero(bounds))) {
                                        Engine.playSound(15);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 4:
                            case 18:
                            case 20:
                            case 21:
                            case 24:
                            case 27:
                            case 29:
                            case 30:
                            case 33:
                            case 34:
                            case 9: {
                                flushPending();
                                break;
                            }
                            case 5: {
                                if (!hasFlag(4096)) {
                                    if (isOutOfSight()) {
                                        setPosition(0, 0);
                                    } else if (!isPlayerReachable()) {
                                        setState(6);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 6: {
                                if (getAnimKind() != 1) {
                                    if (isOutOfSight()) {
                                        setPosition(0, 0);
                                    } else if ((!isFacingRight() || velX <= 0) && (!isFacingLeft() || velX >= 0)) {
                                        // With cell Y 2, when OpcodeRewriter.instance2 is more
                                        // than 40960 from anchorX but within 40960 of posX, the
                                        // actor goes straight to state 4 without the reachability
                                        // test.
                                        if (getCellY() != 2 || Math.abs(anchorX - OpcodeRewriter.instance2.posX) <= 40960 || Math.abs(posX - OpcodeRewriter.instance2.posX) > 40960) {
                                            if (!isPlayerReachable()) {
                                                if (isPlayerInRangeNear()) {
                                                    setState(7);
                                                }
                                            } else {
                                                setState(4);
                                            }
                                        } else {
                                            setState(4);
                                        }
                                    } else {
                                        action = -86065491;
                                        setState(6);
                                    }
                                } else if (Math.abs(posX - OpcodeRewriter.instance2.posX) > 5120 || OpcodeRewriter.instance2.posY <= posY + (stats[12] << 8) || OpcodeRewriter.instance2.posY >= (stats[12] << 8) + posY + (stats[14] << 8)) {
                                    if (Math.abs(posX - OpcodeRewriter.instance2.posX) <= 5120) {
                                        setState(3);
                                    }
                                } else {
                                    setState(45);
                                }
                                break;
                            }
                            case 7: {
                                setBox(Entity.tmpBox, 1);
                                if (!Entity.isBoxOutside(Entity.tmpBox) && Entity.overlapsBox(OpcodeRewriter.instance2.bounds, Entity.tmpBox)) {
                                    if (OpcodeRewriter.instance2.action == 94 && OpcodeRewriter.instance2.overlaps(this)) {
                                        OpcodeRewriter.instance2.sendEvent(2012, 0, this);
                                        setState(9);
                                    } else {
                                        OpcodeRewriter.instance2.sendEvent(2001, 64, this);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                // Actions 13 and 15 play their sound at phase 10, and action 14 at
                                // phase 2. Actions 10 to 12 play none.
                                if (action == 13) {
                                    if (phase == 10) {
                                        Engine.playSound(10);
                                    }
                                } else if (action != 14) {
                                    if (action == 15 && phase == 10) {
                                        Engine.playSound(10);
                                    }
                                } else if (phase == 2) {
                                    Engine.playSound(10);
                                }
                                applyJumpVelocity();
                                flushPending();
                                break;
                            }
                            case 16: {
                                if (phase < 8) {
                                    // For phases 0 to 7 the actor advances 512 per tick along its
                                    // own facing, then checks for a fall.
                                    setPosX(posX + (isFacingRight() ? 512 : -512));
                                }
                                checkGroundFall();
                                flushPending();
                                break;
                            }
                            case 32: {
                                setBox(Entity.tmpBox, 2);
                                if (!Entity.isBoxOutside(Entity.tmpBox)) {
                                    setIdleSlot(OpcodeRewriter.instance2.slot - 1);
                                }
                                flushPending();
                                break;
                            }
                            case 17:
                            case 35: {
                                checkGroundFall();
                                // Landing inside a solid cell, or with a non-empty box, counts as
                                // blocked.
                                if (isSolidAt(posX, posY) || !isBoxEmpty()) {
                                    // This returns the actor to where it was before this tick's
                                    // movement, then goes to state 22. It relies on anchorX and
                                    // anchorY having been set earlier in the same tick.
                                    moveTo(anchorX, anchorY);
                                    setState(22);
                                }
                                break;
                            }
                            case 19: {
                                if (hasFlag(32768)) {
                                    if (subtype == 8) {
                                        Engine.playSound(12);
                                    } else if (subtype == 16) {
                                        Engine.playSound(12);
                                    } else if (subtype == 23) {
                                        Engine.playSound(10);
                                    }
                                    if (isActive()) {
                                        applyView(true, false);
                                    }
                                } else {
                                    setBox(Entity.tmpBox, 2);
                                    if (!Entity.isBoxOutside(Entity.tmpBox)) {
                                        Engine.playSound(10);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 23: {
                                // OpcodeRewriter.instance2 is kept on top of this actor, raised by
                                // the height of the actor's bounds. Entering action 23 does the
                                // same.
                                OpcodeRewriter.instance2.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                break;
                            }
                            case 25: {
                                setBox(Entity.tmpBox, 2);
                                if (phase > 16) {
                                    // After phase 16 the actor slides 1600 per tick in the
                                    // direction OpcodeRewriter.instance2 faces, not its own
                                    // direction.
                                    setPosX(posX + (OpcodeRewriter.instance2.isFacingRight() ? 1600 : -1600));
                                    checkGroundFall();
                                }
                                if (type == 65 && subtype == 10) {
                                    Engine.playSound(16);
                                }
                                flushPending();
                                break;
                            }
                            case 26:
                            case 43: {
                                if (OpcodeRewriter.instance2.hasFlag(4)) {
                                    // The vars of OpcodeRewriter.instance2 are shifted left by 8
                                    // into position units, and the y is offset by this actor's own
                                    // height.
                                    moveTo(OpcodeRewriter.instance2.vars[18] << 8, (OpcodeRewriter.instance2.vars[19] << 8) + (bounds[3] - bounds[1]));
                                }
                                flushPending();
                                break;
                            }
                            case 28: {
                                if (OpcodeRewriter.instance2.action == 11 && OpcodeRewriter.instance2.kind == 1) {
                                    setPosition(1, 18);
                                }
                                if (isActive()) {
                                    wakeNearbyMobs();
                                    break;
                                }
                                break;
                            }
                            case 31: {
                                if (subtype == 13) {
                                    clearVelocityX();
                                }
                                flushPending();
                                break;
                            }
                            case 44: {
                                // Hard mode waits 7000 timer units before state 22 instead of
                                // 1000.
                                if (timer >= (Engine.hardMode ? 7000 : 1000)) {
                                    setState(22);
                                }
                                break;
                            }
                            case 48: {
                                if (OpcodeRewriter.instance2.kind != 14) {
                                    if (OpcodeRewriter.instance2.kind == 1 && OpcodeRewriter.instance2.action != 98 && OpcodeRewriter.instance2.action != 97) {
                                        OpcodeRewriter.instance2.ensureChild(131072);
                                    }
                                    setBox(Entity.tmpBox, 1);
                                    if (!Entity.isBoxOutside(Entity.tmpBox) && Entity.overlapsBox(OpcodeRewriter.instance2.bounds, Entity.tmpBox)) {
                                        OpcodeRewriter.instance2.sendEvent(2001, 64, this);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 49: {
                                lookAt(this);
                                flushPending();
                                break;
                            }
                            case 50: {
                                if (canAttackPlayer()) {
                                    setPosition(1, 2);
                                } else if (isActive()) {
                                    vars[11] = vars[11] + timer;
                                    // Past 10000 accumulated, a sprite is spawned 25600 above posY
                                    // (20480 + 5120, which is 100 after >> 8).
                                    if (vars[11] > 10000) {
                                        spawnSprite(posX, (posY - 20480) - 5120, 72);
                                        setPosition(1, 2);
                                    } else {
                                        if (getCellY() == 1) {
                                            toggleFlag();
                                        }
                                        vars[11] = vars[11] + timer;
                                        setPosition(0, 1);
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        updatePhysics();
                        switch (action) {
                            case 45: {
                                setBox(Entity.tmpBox, 1);
                                if (!Entity.isBoxOutside(Entity.tmpBox)) {
                                    OpcodeRewriter.instance2.setPosition(14, 231);
                                }
                                break;
                            }
                            case 38: {
                                if (phase == 3) {
                                    Engine.playSound(22);
                                }
                                flushPending();
                                break;
                            }
                            case 40: {
                                flushPending();
                                break;
                            }
                        }
                        break;
                    }
                }
                updateAction();
                return;

            case 2:
                // Visibility is turned off for the draw and back on afterwards, so the flag tests
                // here and at the end of the draw step must agree. Otherwise the actor stays
                // hidden.
                if (testFlag(1048576)) {
                    setVisible(false);
                }
                if (action == 44) {
                    drawSecondaryGauge();
                }
                if (action == 19 && hasFlag(32768)) {
                    // In action 19 with flag 32768, the draw x follows the centre of sourceBox
                    // instead of spriteX.
                    updatePosition(Entity.scale(centerXOf(sourceBox)), spriteY);
                } else {
                    updatePosition(spriteX, spriteY);
                }
                if (hasFlag(1048576)) {
                    // dir & 3 limits the frame to 0..3 when the flag selects the Engine.sheet path
                    // instead of render().
                    frameIndex = dir & 3;
                    Engine.drawSprite(Engine.sheet, this, Engine.offsetX, -872415232, Engine.offsetY, Engine.scaleX, Engine.scaleY);
                } else {
                    render();
                }
                if (action == 44) {
                    drawHealthGauge();
                }
                if (testFlag(1048576)) {
                    setVisible(true);
                }
                // The health bar is drawn only for kind 1, or for kind 6 outside actions 0, 20 and
                // 22, and never while dead.
                if ((kind != 1 && (kind != 6 || action == 0 || action == 20 || action == 22)) || isDead()) {
                    break;
                }
                drawHealthBar();
                return;

            case 3:
                onStateChanged(arg1, arg2);
                return;

            case 4: {
                switch (kind) {
                    case 3: {
                        switch (action) {
                            case 45: {
                                Engine.playSound(13);
                                setHold(110);
                                break;
                            }
                            case 38: {
                                clearAllMotion();
                                applyAnimTimer(32, 0, 20);
                                break;
                            }
                            case 39: {
                                clearAllMotion();
                                // The starting speed is never below 3072, even when
                                // OpcodeRewriter.instance2 moves slower.
                                setVelocity(OpcodeRewriter.instance2.velX >= 3072 ? OpcodeRewriter.instance2.velX : 3072, 0);
                                setTarget(33, 37);
                                break;
                            }
                            case 40: {
                                clearAllMotion();
                                setTarget(42, 36);
                                break;
                            }
                            case 37: {
                                clearAllMotion();
                                setAnim(31);
                                addFlag(2097152);
                                break;
                            }
                            case 36: {
                                setAnim(41);
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (action) {
                            case 7: {
                                setTarget(20, 0);
                                break;
                            }
                            case 0: {
                                setAnim(25);
                                break;
                            }
                            case 18: {
                                setTarget(26, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        switch (action) {
                            case 4: {
                                setAnim(115);
                                // The unit falls from a random x within stats[11]..stats[11] +
                                // stats[13] to the bottom of the box, posY + (stats[12] +
                                // stats[14] << 8). vars[0..3] keep its start and end points.
                                int offsetX = Engine.random(stats[11], stats[11] + stats[13]) << 8;
                                Entity unit = createUnit(posX + offsetX, posY + (stats[12] + stats[14] << 8), 0, 15360, 0, 7, dir & 1, 1, true, this);
                                unit.vars[0] = posX + offsetX;
                                unit.vars[1] = bounds[1];
                                unit.vars[2] = posX + offsetX;
                                unit.vars[3] = posY + (stats[12] + stats[14] << 8);
                                // children[0] holds the spawned unit so that entering action 10
                                // can remove it. Entering action 5 drops the reference without
                                // removing the unit.
                                children[0] = unit;
                                break;
                            }
                            case 5: {
                                children[0] = null;
                                setTarget(14, 4);
                                break;
                            }
                            case 3: {
                                setTarget(10, 5);
                                Engine.playSound(15);
                                break;
                            }
                            case 10: {
                                // The reference can be null after action 5, and removal is skipped
                                // for a unit that is already removed.
                                if (children[0] != null && !children[0].isRemoved()) {
                                    children[0].remove();
                                }
                                if (getCellY() == 3) {
                                    // A cell Y of 3 maps to next state 4; any other cell Y is
                                    // passed through as the next state.
                                    setTarget(16, 4);
                                    break;
                                } else {
                                    setTarget(16, getCellY());
                                    break;
                                }
                            }
                            case 20: {
                                addFlag(2097152);
                                setTarget(17, 22);
                                applyEffect(Engine.random(1, 3));
                                break;
                            }
                            case 0: {
                                setAnim(22);
                                break;
                            }
                            case 22: {
                                remove();
                                break;
                            }
                        }
                        break;
                    }
                    case 4:
                        enterTargeting();
                        break;
                    case 0:
                    case 1:
                    case 2: {
                        switch (action) {
                            case 1: {
                                setVelocity(1024, 0);
                                if (getCellY() == 50) {
                                    setAnim(34);
                                    break;
                                } else {
                                    setAnim(1);
                                    break;
                                }
                            }
                            case 0: {
                                if (kind == 1) {
                                    setAnim(35);
                                    setVelocity(-512, 0);
                                    break;
                                } else if (hasFlag(65536)) {
                                    setTarget(4, 52);
                                    break;
                                } else {
                                    clearAllMotion();
                                    // Only 22 and 23 are accepted from stats[5]; any other value
                                    // falls back to 23.
                                    if (stats[5] == 22 || stats[5] == 23) {
                                        setAnim(stats[5]);
                                        break;
                                    } else {
                                        setAnim(23);
                                        break;
                                    }
                                }
                            }
                            case 49: {
                                clearAllMotion();
                                int value = 88;
                                if (OpcodeRewriter.instance2.isFacingTowards(this)) {
                                    value = 87;
                                }
                                Engine.playSound(12);
                                setTarget(value, 22);
                                setSlot(0);
                                break;
                            }
                            case 50: {
                                clearAllMotion();
                                setAnimRange(93, Engine.random(4, 6));
                                break;
                            }
                            case 57: {
                                clearAllMotion();
                                addFlag(131072);
                                break;
                            }
                            case 51: {
                                // Entering 51 forwards to 50, so both share the action-50 entry
                                // and tick.
                                setState(50);
                                break;
                            }
                            case 5: {
                                if (hasFlag(4096)) {
                                    if (canAttackPlayer() && getAnimKind() == 1) {
                                        setPosition(1, 6);
                                        break;
                                    } else {
                                        setTarget(14, 4);
                                        break;
                                    }
                                } else {
                                    clearAllMotion();
                                    if (isOutOfSight()) {
                                        setPosition(0, 0);
                                    } else if (isPlayerReachable()) {
                                        setTarget(14, 4);
                                    } else {
                                        setState(6);
                                    }
                                    break;
                                }
                            }
                            case 2: {
                                clearAllMotion();
                                if (OpcodeRewriter.instance2.hasFlag(131072)) {
                                    spawnSprite(posX, (posY - 20480) - 5120, 112);
                                }
                                if (getAnimKind() == 2) {
                                    setHold(4);
                                } else if (!isPlayerReachable()) {
                                    if (isPlayerInRangeNear()) {
                                        // When OpcodeRewriter.instance2 is not reachable, near
                                        // range gives state 7. A distance of 25600 or less, anim
                                        // kind 1, or a distance of 40960 or more gives state 6.
                                        // Only the band between 25600 and 40960 gives state 4.
                                        setState(7);
                                    } else if (Math.abs(posX - OpcodeRewriter.instance2.posX) <= 25600 || getAnimKind() == 1
                                            || Math.abs(posX - OpcodeRewriter.instance2.posX) >= 40960) {
                                        setState(6);
                                    } else {
                                        setState(4);
                                    }
                                } else {
                                    setState(4);
                                }
                                resolveCollision(OpcodeRewriter.instance2);
                                break;
                            }
                            case 3: {
                                clearAllMotion();
                                if (hasFlag(4096)) {
                                    // vars[12] is used as an offset into the attack animation, 9 +
                                    // vars[12], and reset to 0 once it is used. Action 4 stores
                                    // the sector when it is entered. Action 3 reads it only on the
                                    // reachable path and recomputes it when flag 4096 is set.
                                    vars[12] = aimSector();
                                    setTarget(9 + vars[12], 5);
                                    vars[12] = 0;
                                } else if (getAnimKind() == 2) {
                                    setState(45);
                                    vars[12] = 0;
                                } else if (isPlayerReachable()) {
                                    setTarget(9 + vars[12], 5);
                                    vars[12] = 0;
                                } else {
                                    setTarget(9, 6);
                                    vars[12] = 0;
                                }
                                // The tick branch of action 3 reads this length to find the last
                                // phase. It is stored after setTarget, on every path through this
                                // branch.
                                vars[0] = getAnimLength(type);
                                break;
                            }
                            case 4: {
                                if (hasFlag(4096)) {
                                    if (canAttackPlayer() && getAnimKind() == 1) {
                                        setPosition(1, 6);
                                        break;
                                    } else {
                                        setState(3);
                                        break;
                                    }
                                } else {
                                    clearAllMotion();
                                    // The sector is kept in vars[12] so the action-3 entry that
                                    // follows can reuse it for its 9 + vars[12] animation.
                                    vars[12] = aimSector();
                                    setTarget(4 + vars[12], 3);
                                    break;
                                }
                            }
                            case 6: {
                                if (stats[16] == 1) {
                                    setAnim(2);
                                    setVelocity(1536, 0);
                                    break;
                                } else if (isOutOfSight()) {
                                    setPosition(0, 0);
                                    break;
                                } else if (isPlayerReachable()) {
                                    setState(4);
                                    break;
                                } else if (isPlayerInRangeNear()) {
                                    setState(7);
                                    break;
                                } else if (Math.abs(posX - OpcodeRewriter.instance2.posX) < 23040) {
                                    resolveCollision(OpcodeRewriter.instance2);
                                    setAnim(34);
                                    setVelocity(1024, 0);
                                    break;
                                } else {
                                    resolveCollision(OpcodeRewriter.instance2);
                                    setAnim(2);
                                    setVelocity(1536, 0);
                                    break;
                                }
                            }
                            case 7: {
                                clearAllMotion();
                                // The branch into state 48 needs all four conditions: overlap with
                                // OpcodeRewriter.instance2, health at most getMaxHealth() / 2,
                                // OpcodeRewriter.instance2 not busy, and a roll below 40. The
                                // division is integer, so a max of 7 gives a threshold of 3.
                                if (!OpcodeRewriter.instance2.overlaps(this) || getHealth() > getMaxHealth() / 2 || OpcodeRewriter.instance2.isBusy() || Engine.random(0, 100) >= 40) {
                                    if (OpcodeRewriter.instance2.isBoxEmpty()) {
                                        setState(45);
                                    } else {
                                        setTarget(20, 0);
                                    }
                                    // Both this path and the state-48 path return without further
                                    // steps. Key 1024 only adds event 2068 to
                                    // OpcodeRewriter.instance2.
                                    if (Entity.keyPressed(1024)) {
                                        OpcodeRewriter.instance2.sendEvent(2068, -1, this);
                                        break;
                                    } else {
                                        return;
                                    }
                                } else {
                                    setState(48);
                                    return;
                                }
                            }
                            case 9: {
                                clearAllMotion();
                                setTarget(38, 0);
                                break;
                            }
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                // Target animations by action: 10→68, 11→69, 12→70, 13→71, 14→17,
                                // 15→123. Actions 13 to 15 continue to state 22 and take an idle
                                // slot; the others continue to 6.
                                int value = 68;
                                if (action == 11) {
                                    value = 69;
                                } else if (action == 12) {
                                    value = 70;
                                } else if (action == 13) {
                                    value = 71;
                                } else if (action == 14) {
                                    value = 17;
                                } else if (action == 15) {
                                    // Action 15 first snaps the actor 20480 (80 after >> 8) in
                                    // front of OpcodeRewriter.instance2, on the side given by its
                                    // own facing.
                                    setPosX(isFacingRight() ? OpcodeRewriter.instance2.posX + 20480 : OpcodeRewriter.instance2.posX - 20480);
                                    value = 123;
                                }
                                clearAllMotion();
                                if (action != 13 && action != 14 && action != 15) {
                                    setTarget(value, 6);
                                } else {
                                    setTarget(value, 22);
                                }
                                if (action == 13 || action == 14 || action == 15) {
                                    setIdleSlot(OpcodeRewriter.instance2.slot - 1);
                                }
                                applyJumpVelocity();
                                break;
                            }
                            case 16: {
                                clearAllMotion();
                                setTarget(37, 17);
                                break;
                            }
                            case 17: {
                                applyEffect(Engine.random(1, 3));
                                setAnim(39);
                                break;
                            }
                            case 18: {
                                clearAllMotion();
                                if (stats[16] == 6) {
                                    setTarget(26, 48);
                                    break;
                                } else {
                                    setTarget(26, 7);
                                    break;
                                }
                            }
                            case 19: {
                                clearAllMotion();
                                // The actor is placed 15360 (60 after >> 8) from
                                // OpcodeRewriter.instance2 on the side given by its own facing.
                                // Flag 32768 takes precedence over 16384 in choosing the
                                // animation.
                                setPosX(OpcodeRewriter.instance2.posX + (isFacingRight() ? 15360 : -15360));
                                if (hasFlag(32768)) {
                                    setTarget(122, 20);
                                    break;
                                } else if (hasFlag(16384)) {
                                    setTarget(117, 20);
                                    break;
                                } else {
                                    setTarget(62, 20);
                                    break;
                                }
                            }
                            case 20: {
                                clearAllMotion();
                                addFlag(2097152);
                                setSlot(0);
                                if (getCellY() == 23) {
                                    setTarget(30, 22);
                                } else if (getCellY() == 19) {
                                    if (hasFlag(32768)) {
                                        setTarget(124, 22);
                                    } else if (hasFlag(16384)) {
                                        setTarget(18, 22);
                                    } else {
                                        setTarget(63, 22);
                                    }
                                } else {
                                    setTarget(17, 22);
                                }
                                // Cell Y 38 skips the random effect that every other cell Y
                                // receives.
                                if (getCellY() == 38) {
                                    return;
                                }
                                applyEffect(Engine.random(3, 5));
                                return;
                            }
                            case 21: {
                                clearAllMotion();
                                addFlag(2097152);
                                setSlot(0);
                                if (isFacingRight()) {
                                    setTarget(125, 22);
                                } else {
                                    setTarget(126, 22);
                                }
                                applyEffect(Engine.random(3, 5));
                                break;
                            }
                            case 22: {
                                onDefeated();
                                break;
                            }
                            case 23: {
                                clearAllMotion();
                                setAnim(36);
                                OpcodeRewriter.instance2.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                break;
                            }
                            case 24: {
                                clearAllMotion();
                                // Here the side comes from the facing of OpcodeRewriter.instance2,
                                // not from this actor. The cast requires OpcodeRewriter.instance2
                                // to be an Actor.
                                setPosX(OpcodeRewriter.instance2.posX + (OpcodeRewriter.instance2.isFacingRight() ? -10240 : 10240));
                                setTarget(18, 22);
                                ((Actor) OpcodeRewriter.instance2).resolveCollision(this);
                                applyEffect(Engine.random(4, 7));
                                setSlot(0);
                                break;
                            }
                            case 25: {
                                clearAllMotion();
                                // Opposite facings select animation 65; the same facing selects
                                // 28. Action 35 makes the same choice between 67 and 39.
                                if ((OpcodeRewriter.instance2.isFacingLeft() && isFacingRight()) || (OpcodeRewriter.instance2.isFacingRight() && isFacingLeft())) {
                                    setTarget(65, 35);
                                    break;
                                } else {
                                    setTarget(28, 35);
                                    break;
                                }
                            }
                            case 26: {
                                setTarget(83, 43);
                                break;
                            }
                            case 27: {
                                clearAllMotion();
                                applyEffect(Engine.random(4, 7));
                                setTarget(45, 22);
                                Entity self = this;
                                Actor target;
                                // Every other-group mob whose box covers the player is alerted.
                                for (int i = 0; (target = (Actor) Entity.entities[i]) != null; i++) {
                                    if (target.groupId != self.groupId) {
                                        // Entity.tmpBox is shared scratch and is rebuilt here for
                                        // each target, so nothing may rely on it keeping a value
                                        // across this loop. The box is posX + stats[11] and posY +
                                        // stats[12], sized stats[13] by stats[14], all shifted
                                        // left by 8.
                                        Entity.tmpBox[0] = target.posX + (target.stats[11] << 8);
                                        Entity.tmpBox[1] = target.posY + (target.stats[12] << 8);
                                        Entity.tmpBox[2] = Entity.tmpBox[0] + (target.stats[13] << 8);
                                        Entity.tmpBox[3] = Entity.tmpBox[1] + (target.stats[14] << 8);
                                        if (!target.isDead() && Entity.overlapsBox(OpcodeRewriter.instance2.bounds, Entity.tmpBox) && target.overlaps(OpcodeRewriter.instance2) && !target.isWaiting()) {
                                            target.setPosition(1, 2);
                                        }
                                    }
                                }
                                break;
                            }
                            case 28: {
                                clearAllMotion();
                                addFlag(2097152);
                                // With opposite facings neither call is made; only the position
                                // snap and the hold follow.
                                if (OpcodeRewriter.instance2.isFacingLeft() && isFacingLeft()) {
                                    attackLeft();
                                } else if (OpcodeRewriter.instance2.isFacingRight() && isFacingRight()) {
                                    attackRight();
                                }
                                setPosX(OpcodeRewriter.instance2.posX + (isFacingRight() ? 10240 : -10240));
                                setHold(43);
                                break;
                            }
                            case 29: {
                                applyEffect(Engine.random(4, 7));
                                setTarget(44, 22);
                                break;
                            }
                            case 44: {
                                setHold(85);
                                applyEffect(Engine.random(4, 7));
                                break;
                            }
                            case 30: {
                                setTarget(95, 22);
                                setVelocity(OpcodeRewriter.instance2.velX, OpcodeRewriter.instance2.velY);
                                applyEffect(Engine.random(4, 7));
                                break;
                            }
                            case 31: {
                                clearAllMotion();
                                if (isHazard(OpcodeRewriter.instance2)) {
                                    setSpeedX(-1280);
                                } else {
                                    setSpeedX(1280);
                                }
                                setTarget(96, 22);
                                applyEffect(Engine.random(4, 7));
                                break;
                            }
                            case 32: {
                                clearAllMotion();
                                setSlot(0);
                                if (isFacingRight()) {
                                    setTarget(118, 22);
                                } else {
                                    setTarget(130, 22);
                                }
                                applyEffect(Engine.random(4, 7));
                                break;
                            }
                            case 33: {
                                clearAllMotion();
                                if (overlaps(OpcodeRewriter.instance2)) {
                                    setTarget(120, 22);
                                } else {
                                    setTarget(128, 22);
                                }
                                applyEffect(Engine.random(4, 7));
                                break;
                            }
                            case 34: {
                                clearAllMotion();
                                if (overlaps(OpcodeRewriter.instance2)) {
                                    setTarget(116, 22);
                                } else {
                                    setTarget(127, 22);
                                }
                                applyEffect(Engine.random(4, 7));
                                break;
                            }
                            case 35: {
                                addFlag(2097152);
                                applyEffect(Engine.random(4, 7));
                                if ((OpcodeRewriter.instance2.isFacingLeft() && isFacingRight()) || (OpcodeRewriter.instance2.isFacingRight() && isFacingLeft())) {
                                    setAnim(67);
                                    break;
                                } else {
                                    setAnim(39);
                                    break;
                                }
                            }
                            case 41: {
                                clearAllMotion();
                                setAnim(23);
                                break;
                            }
                            case 42: {
                                clearAllMotion();
                                setAnim(22);
                                break;
                            }
                            case 43: {
                                setAnim(84);
                                break;
                            }
                            case 45: {
                                Engine.endFrame();
                                break;
                            }
                            case 48: {
                                setTarget(114, 0);
                                // vars[0] holds a frame time of animation 114 for use during
                                // action 48.
                                vars[0] = getFrameTime(114, 2);
                                if (OpcodeRewriter.instance2.kind != 3) {
                                    // OpcodeRewriter.instance2 is moved 15360 behind this actor's
                                    // facing side unless its kind is 3.
                                    OpcodeRewriter.instance2.setPosX(isFacingRight() ? posX - 15360 : posX + 15360);
                                }
                                if (Entity.keyPressed(1024)) {
                                    OpcodeRewriter.instance2.sendEvent(2068, -1, this);
                                }
                                break;
                            }
                        }
                        return;
                    }
                }
                return;
            }

            case 5:
                initHitBox();
                return;

            default:
                // Codes from 2000 upward go to handleEvent. Other codes not listed, such as 1 or 6
                // to 1999, are ignored.
                if (code >= 2000) {
                    handleEvent(code);
                    break;
                }
                break;
        }
    }

}
