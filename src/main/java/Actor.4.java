/**
 * Actor drives one creature through numbered events. Each tick's behaviour is picked first by kind
 * and then by action.
 */
public class Actor extends Entity {
    static Actor blockingMob;
    /**
     * Rows are indexed by action - 10, so actions 10, 11, 12, 14 and 15 use rows 0, 1, 2, 4 and 5.
     * Row 3 is never read here. Each entry is a per-frame horizontal speed before the << 8 shift.
     */
    private static byte[][] comboDamage = {new byte[]{2, 8, 3}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}};
    private Animation game;
    int kind;
    int action;
    int flags;
    int phase;
    int timer;
    int accelX;
    int anchorX;
    int anchorY;

    /**
     * Height is always taken as bounds[3] - bounds[1]. Indexes 1 and 3 must stay the vertical
     * edges.
     */
    int[] bounds = new int[4];

    static Actor instance;
    static int[] scratchA;
    static int[] scratchB;
    static int[] scratchC;
    static int cameraX;

    // Event 0 runs one update tick, 2 draws, 4 chooses the follow-up state; ids from 2000 up go to handleEvent.
    public final void handleEvent3(int eventId, int eventData, int extra) {
        switch (eventId) {
            // Both negative ids are passed to initState unchanged.
            case -2:
            case -1:
                initState(eventId);
                break;
            case 0:
                tick();
                // Every break update below lands after this switch, so postUpdate runs once at the
                // end of each update tick, whatever the kind or action.
                update:
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                        // The anchor records the position before this tick's movement. Action 6
                        // compares it with the moved posX to see whether this tick crossed the
                        // 40960 distance mark.
                        anchorX = posX;
                        anchorY = posY;
                        setMode(0);
                        patrolHorizontally();
                        updatePhysics();
                        clampToBounds();
                        // The push is skipped for dead actors, during action 35, for kind 2, and
                        // whenever the player's clearAccel returns true. The player's isHeavy
                        // result picks which push variant is used.
                        if (!isDead() && action != 35 && kind != 2 && !World.player.clearAccel()) {
                            if (World.player.isHeavy()) {
                                pushFromHitBox(true);
                            } else {
                                pushFromHitBox(false);
                            }
                        }
                        // For kind 1 this runs every tick: collision is resolved and the player is
                        // put into state 16 unless the player's action is 97.
                        if (kind == 1 && !isDead() && World.player.action != 97) {
                            resolveCollision(World.player);
                            World.player.initState(16);
                        }
                        // Touching a kind 0 actor ends the tick at once through setPosition(1, 2).
                        // The action switch is skipped for that tick.
                        if (kind == 0
                                && action != 20
                                && !isDead()
                                && World.player.kind != 14
                                && World.player.kind == 1
                                && !World.player.clearAccel()
                                && Entity.intersects(bounds, World.player.bounds)) {
                            setPosition(1, 2);
                            break update;
                        }
                        switch (action) {
                            case 0:
                                if (kind == 1) {
                                    if (World.player.kind == 14) {
                                        setPosition(0, 0);
                                    } else if (isPlayerAbove()) {
                                        setState(46);
                                    } else if (isPlayerReachable()) {
                                        setState(4);
                                    } else if (timer >= 1000
                                            || Math.abs(posX - World.player.posX) > 24832) {
                                        setState(6);
                                    }
                                    break update;
                                }
                                if (canAttackPlayer()) {
                                    setPosition(1, 2);
                                    break update;
                                }
                                // The idle wait is params[16] when facing right and params[17]
                                // when facing left. Bits 1024 and 2048 hold the actor idle
                                // regardless of the timer.
                                if (timer >= (facingRight() ? params[16] : params[17])
                                        && !hasFlag(1024) && !hasFlag(2048)) {
                                    // The low 16 bits of flags name a follow-up state (see action
                                    // 1). Toggling is only done when one is set.
                                    if ((flags & 0xFFFF) != 0) {
                                        toggleFlag();
                                    }
                                    setState(1);
                                    break update;
                                }
                                // Bit 2048 defers the start until the actor is on screen. It is
                                // then swapped for 1024 so this branch fires only once.
                                if (hasFlag(2048) && Entity.isOnScreen(bounds)) {
                                    setState(1);
                                    setFlag(1024);
                                    clearFlag(2048);
                                    break update;
                                }
                                if ((flags & 0xFFFF) == 1
                                        && timer >= (facingRight() ? params[16] : params[17])
                                        && hasFlag(8192) && Entity.isOnScreen(bounds)) {
                                    toggleFlag();
                                    clearFlag(8192);
                                }
                                break update;
                            case 1:
                                // With a follow-up state of 50, the fixed wide range is used or
                                // the check passes after 2000 timer units. Otherwise the range is
                                // (params[2] + params[9]) << 8 to (params[2] + params[10]) << 8.
                                // For example, params 10, -5 and 30 give 1280 to 10240.
                                boolean flag = ((flags & 0xFFFF) == 50)
                                        ? (isTargetInRange(-86065491, 86065491) || timer > 2000)
                                        : isTargetInRange((params[2] + params[9]) << 8, (params[2] + params[10]) << 8);
                                if (canAttackPlayer()) {
                                    setPosition(1, 2);
                                    break update;
                                }
                                if (flag) {
                                    clearAllMotion();
                                    // vars[11] accumulates time spent in this state. Action 50
                                    // adds to the same total and acts on it once it passes 10000.
                                    vars[11] += timer;
                                    // The low 16 bits of flags are used directly as the next state
                                    // id.
                                    setState(flags & 0xFFFF);
                                    break update;
                                }
                                break update;
                            case 2:
                            case 4:
                            case 9:
                            case 18:
                            case 20:
                            case 21:
                            case 24:
                            case 29:
                            case 33:
                            case 34:
                                flushPending();
                                break update;
                            case 3:
                                fillAttackBox(Entity.tempRect, 1);
                                // For subType 9 the shot is fired only while the player's
                                // bounds[1] is at or above the attack box's centre line. Other
                                // subTypes always fire.
                                if (subType != 9 || World.player.bounds[1] <= centerYOf(Entity.tempRect)) {
                                    if (!Entity.isEmpty(Entity.tempRect)) {
                                        Engine.playSound(15);
                                        // dist holds the atan2 result of the horizontal gap and
                                        // the vertical gap plus 1280.
                                        int dist = Engine.atan2(
                                                Math.abs(World.player.getCenterX() - getCenterX()),
                                                1280 + World.player.bounds[1] - centerYOf(Entity.tempRect));
                                        // The y component uses sin(rightAngle - dist), the cosine,
                                        // so the two components split one speed of 7680 along the
                                        // aimed direction. Both are shifted right by 8 after
                                        // scaling.
                                        createUnit(getCenterX(),
                                                centerYOf(Entity.tempRect),
                                                (7680 * Engine.sin(dist)) >> 8,
                                                (7680 * Engine.sin(Engine.rightAngle - dist)) >> 8,
                                                0,
                                                2,
                                                orientation & 1,
                                                1,
                                                true,
                                                this);
                                    }
                                }
                                flushPending();
                                break update;
                            case 5:
                                if (isPlayerReachable() || isPlayerAbove()) {
                                    if (isPlayerAbove()) {
                                        setState(46);
                                    }
                                } else {
                                    setState(6);
                                }
                                flushPending();
                                break update;
                            case 6:
                                if (isPlayerOutOfSight()) {
                                    setPosition(0, 0);
                                    break update;
                                }
                                if ((facingRight() && speedX > 0) || (facingLeft() && speedX < 0)) {
                                    action = -86065491;
                                    setState(6);
                                    break update;
                                }
                                // This is true only for a follow-up state of 2 when the pre-move
                                // gap was over 40960 and the post-move gap is 40960 or less,
                                // meaning this tick's move just closed in.
                                if ((flags & 0xFFFF) == 2
                                        && Math.abs(anchorX - World.player.posX) > 40960
                                        && Math.abs(posX - World.player.posX) <= 40960) {
                                    if (isPlayerAbove()) {
                                        setState(46);
                                        break update;
                                    } else {
                                        if (Engine.randomRange(0, 100) < 50
                                                && !isPlayerReachable()) {
                                            setState(47);
                                            break update;
                                        } else {
                                            setState(4);
                                            break update;
                                        }
                                    }
                                }
                                if (isPlayerAbove()) {
                                    setState(46);
                                    break update;
                                }
                                if (isPlayerReachable()) {
                                    setState(4);
                                    break update;
                                }
                                if (isPlayerInRangeFar()) {
                                    setState(7);
                                    break update;
                                }
                                break update;
                            case 7:
                                fillAttackBox(Entity.tempRect, 1);
                                if (!Entity.isEmpty(Entity.tempRect)
                                        && Entity.intersects(World.player.bounds, Entity.tempRect)) {
                                    // If the player is in action 94 and this actor faces them, the
                                    // player receives hit 2012 with no push. Frame 11 of that
                                    // exchange sends the actor to state 9. Any other contact is
                                    // hit 2001 with 64.
                                    if (World.player.action == 94 && isFacing(World.player)) {
                                        World.player.takeHit(2012, 0, this);
                                        if (frame == 11) {
                                            setState(9);
                                        }
                                    } else {
                                        World.player.takeHit(2001, 64, this);
                                    }
                                }
                                // A plain break only leaves the action switch. Action 7 therefore
                                // reaches the shared flushPending below, while every other action
                                // calls it itself or skips it.
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                            case 15:
                                if (action == 14) {
                                    if (phase == 2) {
                                        Engine.playSound(10);
                                    }
                                } else if (action == 15 && phase == 10) {
                                    Engine.playSound(10);
                                }
                                int dmgIdx = frame;
                                int dmgRow = action - 10;
                                int dmg = 0;
                                // Frames past the end of the row give zero speed. Only row 0 has
                                // non-zero entries, so only action 10 actually moves.
                                if (dmgIdx < comboDamage[dmgRow].length) {
                                    dmg = comboDamage[dmgRow][dmgIdx];
                                }
                                if (facingLeft()) {
                                    dmg = -dmg;
                                }
                                // For row 0, frame 1 gives 8 << 8 = 2048, which becomes -2048 when
                                // facing left.
                                this.speedX = dmg << 8;
                                flushPending();
                                break update;
                            case 19:
                                if (hasFlag(32768)) {
                                    // With bit 32768 set, sounds are tied to frames 8, 16 and 23,
                                    // and the view is applied once the animation ends. Without it,
                                    // one sound plays at the end.
                                    if (frame == 8 || frame == 16) {
                                        Engine.playSound(12);
                                    } else if (frame == 23) {
                                        Engine.playSound(10);
                                    }
                                    if (animationFinished()) {
                                        applyView(true, false);
                                    }
                                } else if (animationFinished()) {
                                    Engine.playSound(10);
                                }
                                flushPending();
                                break update;
                            case 23:
                                // The player is kept on top of this actor, one actor height above
                                // posY.
                                World.player.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                break update;
                            case 25:
                                if (phase > 16) {
                                    // After phase 16 the actor slides 1600 per tick in the
                                    // direction the player faces.
                                    setPosX(posX + (World.player.facingRight() ? 1600 : -1600));
                                    checkGroundFall();
                                }
                                break update;
                            case 26:
                            case 43:
                                if (World.player.hasFlag(4)) {
                                    // The player's vars[18] and vars[19] are shifted by 8 into
                                    // position units. The actor is placed one height below that
                                    // point.
                                    moveTo(World.player.vars[18] << 8,
                                            (World.player.vars[19] << 8) + (bounds[3] - bounds[1]));
                                }
                                flushPending();
                                break update;
                            case 28:
                                // Kind 1 players in action 11 send this actor to setPosition(1,
                                // 18) when the animation ends. Nearby mobs are woken on that same
                                // tick in every case.
                                if (animationFinished()
                                        && World.player.action == 11
                                        && World.player.kind == 1) {
                                    setPosition(1, 18);
                                }
                                if (animationFinished()) {
                                    wakeNearbyMobs();
                                }
                                break update;
                            case 31:
                                if (frame == 13) {
                                    clearVelocityX();
                                }
                                flushPending();
                                break update;
                            case 32:
                                fillAttackBox(Entity.tempRect, 2);
                                if (!Entity.isEmpty(Entity.tempRect)) {
                                    setDepth(World.player.depth - 1);
                                }
                                flushPending();
                                break update;
                            case 35:
                                checkGroundFall();
                                if (isOnGround() || !Entity.isOnScreen(bounds)) {
                                    finishTurn();
                                }
                                break update;
                            case 44:
                                // The wait before state 22 is 7000 timer units in slow mode and
                                // 1000 otherwise.
                                if (timer
                                        >= (Engine.slowMode
                                                ? 7000
                                                : 1000)) {
                                    setState(22);
                                    break update;
                                }
                                break update;
                            case 45:
                                Engine.globalTick();
                                break update;
                            case 46:
                                if (!isPlayerAbove()) {
                                    setState(6);
                                }
                                flushPending();
                                break update;
                            case 47:
                                fillAttackBox(Entity.tempRect, 1);
                                if (!Entity.isEmpty(Entity.tempRect)) {
                                    // Lob a projectile from the attack box toward the player
                                    int count = Math.abs(World.player.getCenterX() - centerXOf(Entity.tempRect)) / 2560;
                                    if (count == 0) {
                                        count = 1;
                                    }
                                    createUnit((Entity.tempRect[0] + Entity.tempRect[2]) >> 1,
                                            (Entity.tempRect[1] + Entity.tempRect[3]) >> 1,
                                            1280 * 2,
                                            (Math.abs(World.player.getCenterY() - centerYOf(Entity.tempRect)) - (count * (count - 1) / 2 << 8)) / count,
                                            256,
                                            3,
                                            orientation & 1,
                                            1,
                                            true,
                                            this);
                                }
                                flushPending();
                                break update;
                            case 48:
                                if (World.player.kind != 14) {
                                    // The child with flag 131072 is only ensured on kind 1 players
                                    // outside actions 97 and 98. The hit check still runs for any
                                    // player kind other than 14.
                                    if (World.player.kind == 1
                                            && World.player.action != 98
                                            && World.player.action != 97) {
                                        World.player.ensureChild(131072);
                                    }
                                    fillAttackBox(Entity.tempRect, 1);
                                    if (!Entity.isEmpty(Entity.tempRect)
                                            && Entity.intersects(World.player.bounds, Entity.tempRect)) {
                                        World.player.takeHit(2039, 128, this);
                                    }
                                }
                                flushPending();
                                break update;
                            case 49:
                                alertNeighbors(this);
                                flushPending();
                                break update;
                            case 50:
                                if (canAttackPlayer()) {
                                    setPosition(1, 2);
                                    break update;
                                }
                                if (animationFinished()) {
                                    vars[11] += timer;
                                    // Once the summed time passes 10000, sprite 72 appears 25600
                                    // above posY (20480 + 5120) and the actor goes to
                                    // setPosition(1, 2). Below that, it returns to setPosition(0,
                                    // 1).
                                    if (vars[11] > 10000) {
                                        spawnSprite(posX, posY - 20480 - 5120, 72);
                                        setPosition(1, 2);
                                    } else {
                                        if ((flags & 0xFFFF) == 1) {
                                            toggleFlag();
                                        }
                                        setPosition(0, 1);
                                    }
                                }
                                break update;
                            default:
                                break update;
                        }
                        flushPending();
                        break update;
                    case 4:
                        tickTargeting();
                        break update;
                    default:
                        break update;
                }
                postUpdate();
                return;
            case 2:
                // Blending is switched off only for this draw and restored afterwards. The begin
                // and end calls for action 44 likewise wrap the whole draw, so their order must be
                // kept.
                if (hasStatus(1048576)) {
                    setBlend(false);
                }
                if (action == 44) {
                    beginSpecialDraw();
                }
                // In action 19 with bit 32768 set, the sprite is drawn at the centre of drawBox
                // instead of drawX.
                if (action == 19 && hasFlag(32768)) {
                    drawAt(Entity.toDrawX(centerXOf(drawBox)), sprite);
                } else {
                    drawAt(drawX, sprite);
                }
                drawOverlay();
                if (hasStatus(1048576)) {
                    setBlend(true);
                }
                if (action == 44) {
                    endSpecialDraw();
                }
                // The status display is drawn only for living kind 1 actors.
                if (kind == 1 && !isDead()) {
                    drawStatus();
                }
                return;
            case 3:
                handleMessage(eventData, extra);
                return;
            case 4:
                // Every action branch below returns. A new branch that does not return would fall
                // into kind 4's handleTargetingEvent.
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                        switch (action) {
                            case 0:
                                if (kind == 1) {
                                    playAnimation(27, -1);
                                    setVelocity(-512, 0);
                                } else {
                                    // Bit 65536 sends a non-kind-1 actor straight to
                                    // setPosition(4, 52) instead of idling.
                                    if (hasFlag(65536)) {
                                        setPosition(4, 52);
                                        return;
                                    }
                                    clearAllMotion();
                                    playAnimation(params[5], -1);
                                }
                                return;
                            case 1:
                                setVelocity(1024, 0);
                                playAnimation(2, -1);
                                return;
                            case 2:
                                clearAllMotion();
                                // Every branch ends with collision against the player resolved.
                                if (isPlayerAbove()) {
                                    setTarget(1, 47);
                                } else if (!isPlayerReachable()) {
                                    if (isPlayerInRangeFar()) {
                                        setState(7);
                                    } else if (Math.abs(posX - World.player.posX) > 30720
                                            && Math.abs(posX - World.player.posX) < 40960) {
                                        if (Engine.randomRange(0, 100) < 100) {
                                            setTarget(1, 47);
                                        } else {
                                            setTarget(1, 4);
                                        }
                                    } else {
                                        setState(6);
                                    }
                                } else {
                                    setTarget(1, 4);
                                }
                                resolveCollision(World.player);
                                return;
                            case 3:
                                if (isPlayerReachable()) {
                                    // vars[12] holds the aimSector result chosen in action 4. It
                                    // offsets the animation here, then is cleared so it is used
                                    // only once.
                                    setTarget(9 + vars[12], 5);
                                    vars[12] = 0;
                                } else {
                                    setTarget(9, 6);
                                }
                                return;
                            case 4:
                                clearAllMotion();
                                if (isPlayerAbove()) {
                                    setState(46);
                                    return;
                                } else {
                                    // The aimSector index selects one of the animations counted
                                    // from 4. It is kept in vars[12] for action 3.
                                    int idx = aimSector();
                                    vars[12] = idx;
                                    setTarget(4 + idx, 3);
                                    return;
                                }
                            case 5:
                                clearAllMotion();
                                if (isPlayerOutOfSight()) {
                                    setPosition(0, 0);
                                    return;
                                }
                                if (isPlayerAbove()) {
                                    setState(46);
                                    return;
                                }
                                if (isPlayerReachable()) {
                                    setTarget(46, 4);
                                    return;
                                } else {
                                    setState(6);
                                    return;
                                }
                            case 6:
                                if (isPlayerOutOfSight()) {
                                    setPosition(0, 0);
                                    return;
                                }
                                if (isPlayerAbove()) {
                                    setState(46);
                                    return;
                                }
                                if (isPlayerReachable()) {
                                    setState(4);
                                    return;
                                }
                                if (isPlayerInRangeFar()) {
                                    setState(7);
                                    return;
                                }
                                // At a gap of 24320 or more, the chase uses animation 3 at speed
                                // 1536. Closer in, it uses animation 2 at speed 1024.
                                if (Math.abs(posX - World.player.posX) >= 24320) {
                                    resolveCollision(World.player);
                                    playAnimation(3, -1);
                                    setVelocity(1536, 0);
                                } else {
                                    resolveCollision(World.player);
                                    playAnimation(2, -1);
                                    setVelocity(1024, 0);
                                }
                                return;
                            case 7:
                                clearAllMotion();
                                // The grab (state 48) needs all of these: facing the player,
                                // health at or below half of the maximum, a false result from the
                                // player's tickTargeting, and a 40 percent roll. Otherwise
                                // setTarget(14, 0) is used.
                                if (isFacing(World.player)
                                        && getHealth() <= getMaxHealth() / 2
                                        && !World.player.tickTargeting()
                                        && Engine.randomRange(0, 100) < 40) {
                                    setState(48);
                                    return;
                                }
                                setTarget(14, 0);
                                return;
                            case 9:
                                clearAllMotion();
                                setTarget(26, 0);
                                return;
                            case 10:
                            case 11:
                            case 12:
                                clearAllMotion();
                                setTarget(15, 6);
                                return;
                            case 14:
                                clearAllMotion();
                                setTarget(50, 22);
                                setDepth(World.player.depth - 1);
                                return;
                            case 15:
                                clearAllMotion();
                                // The actor is placed 10240 ahead of the player on the side it
                                // faces, and drawn just in front of the player's depth.
                                setPosX(facingRight() ? (World.player.posX + 10240) : (World.player.posX - 10240));
                                setTarget(56, 22);
                                setDepth(World.player.depth - 1);
                                return;
                            case 18:
                                clearAllMotion();
                                setTarget(25, 7);
                                return;
                            case 19:
                                if (hasFlag(32768)) {
                                    setTarget(57, 20);
                                    return;
                                } else {
                                    setTarget(48, 20);
                                    return;
                                }
                            case 20:
                                clearAllMotion();
                                setStatus(2097152);
                                setCounter(0);
                                // The follow-up state in the low 16 bits picks the reaction
                                // animation. State 19 further splits on bit 32768.
                                if ((flags & 0xFFFF) == 19) {
                                    if (hasFlag(32768)) {
                                        setTarget(58, 22);
                                    } else {
                                        setTarget(49, 22);
                                    }
                                } else if ((flags & 0xFFFF) == 24) {
                                    setTarget(17, 22);
                                } else {
                                    setTarget(16, 22);
                                }
                                // The particle count is random in the Engine.randomRange(3, 5)
                                // range. The similar calls below use (4, 7).
                                spawnParticles(Engine.randomRange(3, 5), this);
                                return;
                            case 21:
                                clearAllMotion();
                                setStatus(2097152);
                                setCounter(0);
                                if (facingRight()) {
                                    setTarget(60, 22);
                                } else {
                                    setTarget(59, 22);
                                }
                                spawnParticles(Engine.randomRange(3, 5), this);
                                return;
                            case 22:
                                finishTurn();
                                return;
                            case 23:
                                clearAllMotion();
                                playAnimation(28, -1);
                                World.player.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                return;
                            case 24:
                                clearAllMotion();
                                // The actor is placed 10240 on the side opposite the player's
                                // facing, then the player resolves collision against it.
                                setPosX(World.player.posX + (World.player.facingRight() ? -10240 : 10240));
                                setTarget(53, 20);
                                ((Actor) World.player).resolveCollision(this);
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 26:
                                setTarget(35, 43);
                                return;
                            case 28:
                                clearAllMotion();
                                setStatus(2097152);
                                // If both face the same way, the actor turns around. It then
                                // stands 10240 from the player on the side it now faces.
                                if (World.player.facingLeft() && facingLeft()) {
                                    faceRight();
                                } else if (World.player.facingRight() && facingRight()) {
                                    faceLeft();
                                }
                                setPosX(World.player.posX + (facingRight() ? 10240 : -10240));
                                setHold(32);
                                return;
                            case 29:
                                spawnParticles(Engine.randomRange(4, 7), this);
                                setTarget(33, 22);
                                return;
                            case 31:
                                clearAllMotion();
                                // The actor is pushed 1280 away from the player's side.
                                speedX = isLeftOf(World.player) ? -1280 : 1280;
                                setTarget(34, 22);
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 32:
                                clearAllMotion();
                                setCounter(0);
                                if (facingRight()) {
                                    setTarget(40, 22);
                                } else {
                                    setTarget(63, 22);
                                }
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 33:
                                clearAllMotion();
                                if (World.player.isFacing(this)) {
                                    setTarget(55, 22);
                                } else {
                                    setTarget(62, 22);
                                }
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 34:
                                clearAllMotion();
                                if (World.player.isFacing(this)) {
                                    setTarget(54, 22);
                                } else {
                                    setTarget(61, 22);
                                }
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 42:
                                clearAllMotion();
                                playAnimation(0, -1);
                                return;
                            case 43:
                                playAnimation(36, -1);
                                return;
                            case 44:
                                setHold(37);
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 46:
                                clearAllMotion();
                                setTarget(1, 47);
                                return;
                            case 47:
                                clearAllMotion();
                                setTarget(38, 6);
                                return;
                            case 48:
                                setTarget(39, 6);
                                // vars[0] stores the duration of animation 39 for the grab. The
                                // player is moved 15360 to the side opposite this actor's facing.
                                vars[0] = animationDuration(39, 2);
                                World.player.setPosX(facingRight() ? (posX - 15360) : (posX + 15360));
                                return;
                            case 49:
                                clearAllMotion();
                                int s = 43;
                                if (isFacing(World.player)) {
                                    s = 44;
                                }
                                setTarget(s, 22);
                                Engine.playSound(12);
                                setCounter(0);
                                return;
                            case 50:
                                clearAllMotion();
                                playAnimation(52, Engine.randomRange(4, 6));
                                return;
                            case 51:
                                // Action 51 reuses state 50.
                                setState(50);
                                return;
                            case 57:
                                clearAllMotion();
                                setStatus(131072);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        handleTargetingEvent();
                        return;
                    default:
                        return;
                }
            case 5:
                initHitBox();
                return;
            default:
                // Ids from 6 to 1999 and ids below -2 are ignored.
                if (eventId >= 2000) {
                    handleEvent(eventId);
                    return;
                }
                return;
        }
    }
}
