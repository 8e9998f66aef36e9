public class Actor extends Entity {

    // ─── Dados da entidade ───────────────────────────────────────────────────
    int    kind;
    int    action;
    int    flags;
    int    phase;
    int    timer;
    int    tag;
    int    anchorX;
    int    anchorY;
    static Actor currentActor;
    static Actor blockingMob;
    private Animation game;

    int[] bounds = new int[4];
    // deslocamento horizontal por quadro, indexado por action - 10
    private static byte[][] driftOffsets = {{0, 1}, {0}, {0}, {0}, {0}, {0}};
    static Actor instance;
    static int[]   workBuffer;
    static int[]   lookupTable;
    static int[]   offsetTable;
    static int[]   valueTable;
    static int cameraX;

    /**
     * Single entry point for actor events. -2 and -1 initialise, 0 is the per-tick update, 2
     * draws, 3 reports a state change, 4 runs setup for the current action, 5 builds the hit box,
     * and 2000 or above goes to handleEvent. Other codes do nothing.
     */
    final void runEvent(int event, int arg1, int arg2) {
        int dx;
        boolean blocked;

        switch (event) {
            case -2:
            case -1:
                initState(event);
                break;
            case 0: // tick normal
                tick();
                // The anchor takes the position before this tick's patrol and physics move it, so
                // this order must stay ahead of patrolHorizontally and updatePhysics.
                anchorX = posX;
                anchorY = posY;
                setVelocityY(0);
                patrolHorizontally();
                updatePhysics();
                clampToBounds();
                // The push is skipped for dead actors, action 35, kind 2, and while the player's
                // clearAccel is true. aimSector chooses the push mode.
                if (!isDead()
                        && action != 35
                        && kind != 2
                        && !OpcodeRewriter.instance2.clearAccel()) {
                    if (OpcodeRewriter.instance2.aimSector()) {
                        pushFromHitBox(true);
                    } else {
                        pushFromHitBox(false);
                    }
                }
                // A kind-1 actor re-resolves collision with the player and puts the player into
                // state 16 on every tick, unless the player is in action 97.
                if (kind == 1
                        && !isDead()
                        && OpcodeRewriter.instance2.action != 97) {
                    resolveCollision(OpcodeRewriter.instance2);
                    OpcodeRewriter.instance2.initState(16);
                }
                // Contact with a kind-1 target while overlapping forces position (1, 2) and skips
                // the per-action switch for this tick; updateAction still runs below.
                if (kind == 0 && action != 20
                        && !isDead()
                        && OpcodeRewriter.instance2.kind != 14
                        && OpcodeRewriter.instance2.kind == 1
                        && !OpcodeRewriter.instance2.clearAccel()
                        && Entity.intersects(bounds, OpcodeRewriter.instance2.bounds)) {
                    setPosition(1, 2);
                } else {
                    switch (action) {
                        case 0:
                            if (kind == 1) {
                                if (OpcodeRewriter.instance2.kind == 14) {
                                    setPosition(0, 0);
                                } else if (!(timer >= 1000 || Math.abs(dx = posX - OpcodeRewriter.instance2.posX) > 24832)) {
                                    break;
                                } else {
                                    setState(6);
                                }
                                break;
                            }
                            if (canBePushedByPlayer()) {
                                setPosition(0, 55);
                            } else if (canAttackPlayer()) {
                                setPosition(1, 2);
                                break;
                            }
                            // Only the low 16 bits of flags are compared. The timer limit is
                            // params[16] when facing right and params[17] when facing left.
                            if (((flags & 0xFFFF) == 1 && timer < (isFacingRight() ? params[16] : params[17]) || hasFlag(1024) || hasFlag(2048))) {
                                if (hasFlag(2048) && Entity.isOnScreen(bounds)) {
                                    setState(1);
                                    setFlag(1024);
                                    clearFlag(2048);
                                } else if ((flags & 0xFFFF) == 1 && timer >= (isFacingRight() ? params[16] : params[17]) && hasFlag(8192) && Entity.isOnScreen(bounds)) {
                                    toggleFlag();
                                    clearFlag(8192);
                                }
                            } else {
                                if ((flags & 0xFFFF) != 0) {
                                    toggleFlag();
                                }
                                setState(1);
                            }
                            break;
                        case 1:
                            // Shift binds looser than addition, so each bound is (params[2] +
                            // params[9]) << 8. For example 3 + 2 becomes 5 << 8 = 1280, in the
                            // same 256-scaled units as posX.
                            blocked = isBlocked(params[2] + params[9] << 8, params[2] + params[10] << 8);
                            if (canBePushedByPlayer()) {
                                setPosition(0, 55);
                                break;
                            }
                            if (canAttackPlayer()) {
                                setPosition(1, 2);
                                break;
                            }
                            // blocked is computed before the push and attack checks but acts only
                            // if neither of them took over.
                            if (blocked) {
                                clearAllMotion();
                                setState(0);
                            }
                            break;
                        case 6:
                            if (isPlayerOutOfSight()) {
                                setPosition(0, 0);
                            } else if (isFacingRight() && velocityX > 0 || isFacingLeft() && velocityX < 0) {
                                action = -86065491;
                                setState(6);
                            } else if (isPlayerInRangeWide()) {
                                setState(7);
                            }
                            break;
                        case 7:
                        case 8:
                        case 48:
                            if (OpcodeRewriter.instance2.kind != 14) {
                                if (action == 48 && OpcodeRewriter.instance2.kind == 1 && OpcodeRewriter.instance2.action != 98 && OpcodeRewriter.instance2.action != 97) {
                                    // This runs before the hit-box test, so the player receives
                                    // child 131072 on every tick of action 48 whatever the
                                    // overlap.
                                    OpcodeRewriter.instance2.ensureChild(131072);
                                }
                                fillHitBox(Entity.attackBox, 1);
                                if (!Entity.isEmptyBox(Entity.attackBox)) {
                                    if (Entity.intersects(OpcodeRewriter.instance2.bounds, Entity.attackBox)) {
                                        // A player in action 94 that this actor is facing gets
                                        // event 2012 instead of damage.
                                        if (OpcodeRewriter.instance2.action == 94 && isInFrontOf(OpcodeRewriter.instance2)) {
                                            OpcodeRewriter.instance2.sendEvent(2012, 0, this);
                                        } else {
                                            // Base damage is 64; action 48 deals 8.
                                            int damage = 64; // dano base
                                            if (action == 48) damage = 8;
                                            OpcodeRewriter.instance2.sendEvent(2001, damage, this);
                                        }
                                    }
                                }
                            }
                            flushPending();
                            break;
                        case 10: case 11: case 12:
                        case 14: case 15:
                            if (action == 14) {
                                if (phase == 2) {
                                    Engine.playSound(10);
                                }
                            } else if (action == 15) {
                                if (phase == 10) {
                                    Engine.playSound(10);
                                }
                            }
                            int offset = 0;
                            // The row is chosen by action - 10, so only actions 10 to 15 may reach
                            // here. Frames past the end of a row drift by 0. Action 10 at frame 1
                            // gives 1 << 8 = 256, or -256 when facing left.
                            if (frameIndex < driftOffsets[action - 10].length) {
                                offset = driftOffsets[action - 10][frameIndex] << 8;
                            }
                            if (isFacingLeft()) {
                                offset = -offset;
                            }
                            velocityX = offset;
                            flushPending();
                            break;
                        case 19:
                            if (!hasFlag(16384)) {
                                // Frames 8 and 16 play sound 12 and frame 23 plays sound 10; the
                                // attack is released when the animation ends.
                                if (frameIndex == 8 || frameIndex == 16) {
                                    Engine.playSound(12);
                                } else if (frameIndex == 23) {
                                    Engine.playSound(10);
                                }
                                if (isAnimationDone()) {
                                    releaseAttack(true, false);
                                }
                            } else if (isAnimationDone()) Engine.playSound(12);
                            flushPending();
                            break;
                        case 25:
                            if (phase > 16) {
                                // After phase 16 the actor slides 1600 per tick in the direction
                                // the player faces.
                                setPosX(posX + (OpcodeRewriter.instance2.isFacingRight() ? 1600 : -1600));
                                checkGroundFall();
                            }
                            break;
                        case 26:
                        case 43:
                            if (OpcodeRewriter.instance2.hasFlag(4)) {
                                // Attaches to the point held in the player's vars[18] and
                                // vars[19], scaled by 256 and lowered by this actor's own height.
                                moveTo(OpcodeRewriter.instance2.vars[18] << 8, (OpcodeRewriter.instance2.vars[19] << 8) + (bounds[3] - bounds[1]));
                            }
                            flushPending();
                            break;
                        case 2:
                        case 20:
                        case 21:
                        case 24:
                        case 29:
                        case 33:
                        case 34:
                        case 54:
                            flushPending();
                            break;
                        case 31:
                            if (frameIndex == 13) {
                                clearVelocityX();
                            }
                            flushPending();
                            break;
                        case 32:
                            fillHitBox(Entity.attackBox, 2);
                            if (!Entity.isEmptyBox(Entity.attackBox)) {
                                // Keeps the actor drawn one layer behind the player while the grab
                                // box is active.
                                setDepth(OpcodeRewriter.instance2.depth - 1);
                            }
                            flushPending();
                            break;
                        case 49:
                            alertNeighbors(this);
                            flushPending();
                            break;
                        case 23: // segue o jogador
                            // Keeps the player stacked on top of this actor, raised by the actor's
                            // box height.
                            OpcodeRewriter.instance2.moveTo(posX, posY - (bounds[3] - bounds[1]));
                            break;
                        case 45:
                            Engine.triggerSceneEvent();
                            break;
                        case 44:
                            // In hard mode the wait before state 22 is 7000 instead of 1000.
                            if (timer >= (Engine.hardMode ? 7000 : 1000)) {
                                setState(22);
                            }
                            break;
                        case 56:
                            if (isAnimationDone() && OpcodeRewriter.instance2.kind == 8) {
                                OpcodeRewriter.instance2.setState(202);
                            }
                            flushPending();
                            break;
                        case 28:
                            if (OpcodeRewriter.instance2.action == 11 && OpcodeRewriter.instance2.kind == 1) {
                                setPosition(1, 0);
                            }
                            if (isAnimationDone()) wakeNearbyMobs();
                            break;
                        case 35:
                            checkGroundFall();
                            // The fall ends once the actor lands or leaves the screen, and
                            // finishTurn then removes it.
                            if (isOnGround() || !Entity.isOnScreen(bounds)) {
                                finishTurn();
                            }
                            break;
                        case 55: // espera o jogador na faixa → 56, senão 0
                            if (canAttackPlayer()) {
                                setPosition(1, 2);
                                break;
                            }
                            // The zone is params[11..14] scaled by 256 and relative to the actor,
                            // with params[13] and params[14] as width and height. It is written
                            // into the shared Entity.attackBox, so any earlier contents are
                            // overwritten.
                            Entity.attackBox[0] = posX + (params[11] << 8);
                            Entity.attackBox[1] = posY + (params[12] << 8);
                            Entity.attackBox[2] = Entity.attackBox[0] + (params[13] << 8);
                            Entity.attackBox[3] = Entity.attackBox[1] + (params[14] << 8);
                            // The player must be inside the zone and also in front of this actor;
                            // otherwise it falls back to position (0, 0).
                            if (!(Entity.intersects(OpcodeRewriter.instance2.bounds, Entity.attackBox) && OpcodeRewriter.instance2.isInFrontOf(this))) {
                                setPosition(0, 0);
                            } else if (Entity.distance(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, posX, posY) < 40) {
                                setPosition(0, 56);
                            }
                            break;
                    }
                }
                updateAction();
                break;
            case 2: // desenha
                // The highlight is switched off for the sprite and overlay and restored
                // afterwards. The back effect is drawn before the sprite and the front effect
                // after it.
                if (hasStatus(1048576)) {
                    setHighlight(false);
                }
                if (action == 44) {
                    drawBackEffect();
                }
                if (action == 19 && !hasFlag(16384)) {
                    // With flag 16384 unset, action 19 draws the frame taken from animationTime
                    // instead of spriteId.
                    drawSprite(Entity.toSpriteId(frameFor(animationTime)), drawFlags);
                } else {
                    drawSprite(spriteId, drawFlags);
                }
                drawOverlay();
                if (hasStatus(1048576)) {
                    setHighlight(true);
                }
                if (action == 44) {
                    drawFrontEffect();
                }
                if (kind == 1 && !isDead()) {
                    drawHealthBar();
                }
                break;
            case 3:
                onStateChanged(arg1, arg2);
                break;
            case 4:
                switch (action) {
                    case 0:
                        if (kind == 1) {
                            setAnimation(22, -1);
                            moveByOffset(-512, 0);
                            break;
                        }
                        clearAllMotion();
                        setAnimation(params[5], -1);
                        break;
                    case 1:
                        moveByOffset(1024, 0);
                        setAnimation(6, -1);
                        break;
                    case 2:
                        clearAllMotion();
                        // Within 14080 (55 << 8) of the player it takes target (1, 7); farther
                        // away it takes (1, 6).
                        if (Math.abs(posX - OpcodeRewriter.instance2.posX) < 14080) {
                            setTarget(1, 7);
                        } else {
                            setTarget(1, 6);
                        }
                        break;
                    case 6:
                        if (isPlayerOutOfSight()) {
                            setPosition(0, 0);
                            break;
                        }

                        if (isPlayerInRangeWide()) {
                            setState(7);
                            break;
                        }

                        // At 24320 (95 << 8) or more it uses the fast chase, animation 24 with
                        // offset 1536; closer in it uses animation 0 with offset 1024.
                        if (Math.abs(posX - OpcodeRewriter.instance2.posX) >= 24320) {
                            resolveCollision(OpcodeRewriter.instance2);
                            setAnimation(24, -1);
                            moveByOffset(1536, 0);
                        } else {
                            resolveCollision(OpcodeRewriter.instance2);
                            setAnimation(0, -1);
                            moveByOffset(1024, 0);
                        }
                        break;
                    case 7:
                        clearAllMotion();
                        setTarget(4, 8);
                        break;
                    case 8:
                        setTarget(5, 0);
                        break;
                    case 10: case 11: case 12:
                        moveByOffset(-512, 0);
                        // State 48 is chosen only when all four hold: the actor is in front of the
                        // player, health is at most half, the player is not targeting, and the
                        // roll is below 40. Otherwise it recovers through target (8, 6).
                        if (!isInFrontOf(OpcodeRewriter.instance2) || getHealth() > getMaxHealth() / 2
                                || OpcodeRewriter.instance2.tickTargeting() || Engine.randomRange(0, 100) >= 40) {
                            setTarget(8, 6);
                        } else {
                            setState(48);
                        }
                        break;
                    case 14:
                        clearAllMotion();
                        setTarget(9, 22);
                        setDepth(OpcodeRewriter.instance2.depth - 1);
                        break;
                    case 15:
                        clearAllMotion();
                        // Placed 20480 (80 << 8) from the player, on the side this actor faces.
                        setPosX(isFacingRight() ? OpcodeRewriter.instance2.posX + 20480 : OpcodeRewriter.instance2.posX - 20480);
                        setTarget(38, 22);
                        setDepth(OpcodeRewriter.instance2.depth - 1);
                        break;
                    case 19:
                        clearAllMotion();
                        if (hasFlag(16384)) {
                            setTarget(10, 20);
                        } else {
                            setTarget(39, 20);
                        }
                        break;

                    case 32:
                        clearAllMotion();
                        setHitTimer(0);
                        if (isFacingRight()) {
                            setTarget(35, 22);
                        } else {
                            setTarget(45, 22);
                        }
                        applyEffect(Engine.randomRange(4, 7));
                        break;
                    case 33:
                        clearAllMotion();
                        if (OpcodeRewriter.instance2.isInFrontOf(this)) {
                            setTarget(37, 22);
                        } else {
                            setTarget(44, 22);
                        }
                        applyEffect(Engine.randomRange(4, 7));
                        break;
                    case 34:
                        clearAllMotion();
                        if (OpcodeRewriter.instance2.isInFrontOf(this)) {
                            setTarget(36, 22);
                        } else {
                            setTarget(43, 22);
                        }
                        applyEffect(Engine.randomRange(4, 7));
                        break;
                    case 20:
                        clearAllMotion();
                        if ((flags & 0xFFFF) == 19) {
                            if (hasFlag(16384)) {
                                setTarget(11, 22);
                            } else {
                                setTarget(40, 22);
                            }
                        } else if ((flags & 0xFFFF) == 23) {
                            setTarget(16, 22);
                        } else {
                            setTarget(9, 22);
                        }
                        setHitTimer(0);
                        spawnDebris(Engine.randomRange(4, 6), this);
                        break;
                    case 21:
                        clearAllMotion();
                        addStatus(2097152);
                        setHitTimer(0);
                        if (isFacingRight()) {
                            setTarget(41, 22);
                        } else {
                            setTarget(42, 22);
                        }
                        spawnDebris(Engine.randomRange(4, 6), this);
                        break;
                    case 22:
                        destroy();
                        break;
                    case 24: // posiciona-se atrás do jogador
                        clearAllMotion();
                        // Places the actor 10240 (40 << 8) on the side opposite the player's
                        // facing.
                        setPosX(OpcodeRewriter.instance2.posX + (OpcodeRewriter.instance2.isFacingRight() ? -10240 : 10240));
                        setTarget(31, 22);
                        ((Actor) OpcodeRewriter.instance2).resolveCollision(this);
                        applyEffect(Engine.randomRange(5, 8));
                        setHitTimer(0);
                        break;
                    case 54:
                        moveByOffset(-256, 0);
                        setTarget(2, 6);
                        break;
                    case 23:
                        clearAllMotion();
                        setAnimation(17, -1);
                        OpcodeRewriter.instance2.moveTo(posX, posY - (bounds[3] - bounds[1]));
                        break;
                    case 26:
                        setTarget(27, 43);
                        break;
                    case 28:
                        clearAllMotion();
                        addStatus(2097152);
                        // If both face the same way, the actor turns around, then it is placed
                        // 10240 on the side it now faces.
                        if (OpcodeRewriter.instance2.isFacingLeft() && isFacingLeft()) {
                            faceRight();
                        } else if (OpcodeRewriter.instance2.isFacingRight() && isFacingRight()) {
                            faceLeft();
                        }
                        setPosX(OpcodeRewriter.instance2.posX + (isFacingRight() ? 10240 : -10240));
                        setHold(32);
                        break;
                    case 29:
                        applyEffect(Engine.randomRange(5, 8));
                        setTarget(33, 22);
                        break;
                    case 31:
                        clearAllMotion();
                        // Pushes the actor away from the player: it moves left when it is to the
                        // player's right.
                        velocityX = isRightOf(OpcodeRewriter.instance2) ? -1280 : 1280;
                        setTarget(9, 22);
                        applyEffect(Engine.randomRange(5, 8));
                        break;
                    case 42:
                        clearAllMotion();
                        setAnimation(13, -1);
                        break;
                    case 43:
                        setAnimation(28, -1);
                        break;
                    case 44:
                        setHold(29);
                        applyEffect(Engine.randomRange(5, 8));
                        break;
                    case 48:
                        clearAllMotion();
                        setTarget(3, 0);
                        // vars[0] holds the roll taken on entering state 48.
                        vars[0] = rollValue(3, 2);
                        break;
                    case 49:
                        clearAllMotion();
                        int next = 21;
                        if (isInFrontOf(OpcodeRewriter.instance2)) {
                            next = 20;
                        }
                        setTarget(next, 22);
                        Engine.playSound(12);
                        setHitTimer(0);
                        break;
                    case 55:
                        clearAllMotion();
                        setAnimation(6, -1);
                        moveByOffset(1024, 0);
                        break;
                    case 56:
                        clearAllMotion();
                        setTarget(4, 0);
                        break;
                    case 57:
                        clearAllMotion();
                        addStatus(0x20000);
                        break;
                }
                break;
            case 5:
                initHitBox();
                break;
            default:
                if (event >= 2000) {
                    handleEvent(event);
                }
                break;
        }
    }

    /**
     * Reads its argument from Entity.eventParam, and for query events writes the answer to
     * Entity.eventResult.
     */
    private void handleEvent(int event) {
        switch (event) {
            case 2001: // recebe dano
                if (isDead() || checkSpecialState()) {
                    return;
                }
                if (action == 48 && !OpcodeRewriter.instance2.tickTargeting()) {
                    return;
                }
                if (typeId == 30 && action != 48 && !OpcodeRewriter.instance2.tickTargeting() && Engine.randomRange(0, 100) < 40) {
                    setState(54);
                    return;
                }
                // The retreat state 18 fires on the first hit below half health, while vars[1] is
                // still 0, and after that only on rolls below 5. Integer division means a max
                // health of 7 needs health of 2 or less. Eventresult 2015 tells the sender the hit
                // was turned into a retreat.
                if (typeId != 30 && kind == 1 && !OpcodeRewriter.instance2.tickTargeting() && getHealth() < getMaxHealth() / 2 && (
                        vars[1] == 0 || Engine.randomRange(0, 100) < 5)) {
                    setState(18);
                    Entity.eventResult = 2015;
                    vars[1]++;
                    return;
                }
                if (action != 18) {
                    if (!OpcodeRewriter.instance2.tickTargeting()) {
                        Engine.playSound(12);
                        addHealth((short) -Entity.eventParam);

                        if (getHealth() <= 0) {
                            setState(20);
                            break;
                        }
                    } else {
                        setHitTimer(0);
                    }
                    if (typeId == 3) {
                        int tile = Engine.tileAt(posX + (isFacingRight() ? 2560 : -2560), posY + 256);
                        // For typeId 3, a tile value below 9 just behind the hit point switches to
                        // state 16 and skips the knock-back below.
                        if (tile < 0x9) {
                            setState(16);
                            setHitTimer(0);
                            break;
                        }
                    }
                    if (typeId == 3 && ((flags & 0xFFFF) != 18 || action != 7) || typeId == 26 || typeId == 30) {
                        if (action != 65 && action != 66) {
                            // Maps the player's action onto a reaction position relative to 67;
                            // for example player action 68 gives 11. Actions 65 and 66 would give
                            // 8 and 9, so they are pinned to 10 instead.
                            setPosition(1, 10 + OpcodeRewriter.instance2.action - 67);
                        } else {
                            setPosition(1, 10);
                        }
                    }
                    if (action == 10 || action == 11 || action == 12) {
                        spawnEffect(3, 10, 4).links[0] = this;
                        // Action 10 gives child 1, 11 gives 2, and 12 gives 3.
                        ensureChild(1 + (action - 10));
                    }
                }
                break;
            case 2002: 
                if (!isDead()) {
                    // The sprite appears 25600 (100 << 8) above the actor.
                    spawnSprite(posX, posY - 20480 - 5120, 77);
                    setPosition(1, 2);
                }
                break;
            case 2003:
                setPosition(1, 19);
                setDepth(OpcodeRewriter.instance2.depth + 1);
                break;
            case 2004: 
                setPosition(2, 26);
                break;
            case 2005: 
                setPosition(2, 24);
                Engine.playSound(12);
                break;
            case 2006: 
                setPosition(2, 27);
                Engine.playSound(12);
                break;
            case 2007: 
                setPosition(2, 25);
                break;
            case 2008: 
                setPosition(2, 23);
                break;
            case 2009:
                // Falls through on purpose: 2009 plays sound 10 and then does everything 2010
                // does.
                Engine.playSound(10);
            case 2010:
                setState(20);
                break;
            case 2011:
                setPosition(3, 38);
                break;
            case 2012:
                setPosition(2, 28);
                Engine.playSound(9);
                break;
            case 2013:
                setPosition(2, 29);
                Engine.playSound(10);
                break;
            case 2014:
                if (isDead()) {
                    Entity.eventResult = 1;
                }
                break;
            case 2016:
                setState(42);
                addStatus(2097152);
                break;
            case 2017:
                setState(44);
                // Copies the player's vars 2 to 5 and 16 to 19 into this actor's vars 2 to 9, in
                // that order.
                vars[2] = OpcodeRewriter.instance2.vars[2];
                vars[3] = OpcodeRewriter.instance2.vars[3];
                vars[4] = OpcodeRewriter.instance2.vars[4];
                vars[5] = OpcodeRewriter.instance2.vars[5];
                vars[6] = OpcodeRewriter.instance2.vars[16];
                vars[7] = OpcodeRewriter.instance2.vars[17];
                vars[8] = OpcodeRewriter.instance2.vars[18];
                vars[9] = OpcodeRewriter.instance2.vars[19];
                break;
            case 2018: 
                setPosition(2, 30);
                Engine.playSound(12);
                break;
            case 2019: 
                setPosition(2, 31);
                Engine.playSound(10);
                break;
            case 2020: 
                setPosition(2, 32);
                Engine.playSound(12);
                break;
            case 2021: 
                // Only the value 1 sets the flag; any other value clears it.
                if (Entity.eventParam == 1) {
                    setFlag(0x40000);
                } else {
                    clearFlag(0x40000);
                }
                break;
            case 2022: 
                // This is a query: eventResult is 1 when the attack box for mode 1 is non-empty,
                // otherwise 0.
                fillHitBox(Entity.attackBox, 1);
                if (!Entity.isEmptyBox(Entity.attackBox)) {
                    Entity.eventResult = 1;
                } else {
                    Entity.eventResult = 0;
                }
                break;
            case 2024: 
                setPosition(2, 33);
                setDepth(OpcodeRewriter.instance2.depth + 1);
                Engine.playSound(10);
                break;
            case 2025: 
                Engine.playSound(15);
                setState(20);
                break;
            case 2026: 
                setPosition(0, 57);
                break;
            case 2027: 
                setPosition(0, 21);
                break;
            case 5001: 
                if (isDead() || checkSpecialState()) {
                    break;
                }
                if (typeId == 30) {
                    // For typeId 30, a negative vars[10] lets the first such hit turn into the
                    // dodge position 54 instead of damage, unless the player is in action 74. Both
                    // the dodge and any damaging hit set vars[10] back to 16.
                    if (vars[10] < 0 && OpcodeRewriter.instance2.action != 74) {
                        setPosition(1, 54);
                        vars[10] = 16;
                        return;
                    }
                }
                addHealth((short) -Entity.eventParam);
                if (getHealth() <= 0) {
                    Engine.playSound(12);
                    setState(20);
                    return;
                } else {
                    if (typeId == 30) {
                        vars[10] = 16;
                    }
                    if (kind == 0) {
                        setPosition(1, 10);
                    } else if (kind == 6) {
                        setPosition(6, 10);
                    } else if (kind == 5) {
                        setPosition(1, 10);
                    }
                    Engine.playSound(12);
                }
                break;
            case 5009:
                // Forces depth 0x104 (260) and marks the actor with 0x100000; event 5010 restores
                // depth params[7] and clears the mark.
                setDepth(0x104);
                setFlag(0x100000);
                break;
            case 5010: 
                setDepth(params[7]);
                clearFlag(0x100000);
                break;
            case 5018: 
                setPosition(2, 34);
                setDepth(OpcodeRewriter.instance2.depth + 1);
                Engine.playSound(10);
                break;
        }
        // Runs after the switch, so the paths above that return instead of break (the 5001 and
        // 2001 early exits) skip it. Kind-2 actors get their hit timer reset on every other event
        // unless they are in one of the listed actions; 2014 is only a query and 2001 already
        // handles the timer itself.
        if (
                (event != 2014 && event != 2001 && kind == 2 && action != 42 && action != 23 && action != 26 &&
                        action != 42 && action != 28 && action != 24)
        ) {
            setHitTimer(0);
        }
    }

    final boolean isWaiting() {
        // True only for typeId 3 whose params[16] is 5.
        return typeId == 3 && params[16] == 5;
    }

    /**
     * This has a side effect: for typeId 3 with params[16] == 2 it switches to state 2, and
     * callers then ignore the incoming hit.
     */
    private boolean checkSpecialState() {
        if (typeId == 3 && params[16] == 2) {
            setState(2);
            return true;
        }
        return false;
    }

    private void applyEffect(int effect) {
        spawnDebris(effect, this);
    }

    private static void countHit(int value) {
        OpcodeRewriter.instance2.vars[0]++;
    }

    private void finishTurn() {
        // The counter is bumped before destroy, so each finished fall is counted once.
        Engine.counters[0]++;
        destroy();
    }

    public final boolean isDead() {
        // True only at exactly zero. The damage paths in handleEvent test getHealth() <= 0
        // themselves before entering state 20.
        return getHealth() == 0;
    }
}
